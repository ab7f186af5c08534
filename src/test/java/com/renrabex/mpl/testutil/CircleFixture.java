/*
 * Shared steps for the circle, tag and QR code tests. Other users act on the server directly
 * through as and upload. These pick a token with token(): the app's own stored token when the
 * phone is the signed-in one, otherwise a fresh login with PWD. contacts signs in and opens the
 * 关系圈 tab. strip finds the circle strip in the ContactFragment list header, and openCircle,
 * member, profile and openMember walk from there into a circle and a member's screen. back, row,
 * text, toast, menu and db pass results back, read views and query the local database.
 */
package com.renrabex.mpl.testutil;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.Cursor;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.renrabex.mpl.ListTabActivity;
import com.renrabex.mpl.R;
import com.renrabex.mpl.RenraBexApplication;
import com.renrabex.mpl.fragment.ContactFragment;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;


/**
 * 圈子、标签、二维码测试共用：别的用户直接调服务器、打开“关系圈”页和圈子、把子界面的结果交回、查本地库
 */
public class CircleFixture {

	public static final String PWD = "pass1234";

	/** 以某用户身份调用 /api/&lt;path&gt;.json */
	public static JSONObject as(String phone, String path, String... kv) throws Exception {
		return ContactsFixture.call(token(phone), path, kv);
	}

	/** 同上，请求体为 JSON（如 circle/modify.json?circleId=1） */
	public static JSONObject upload(String phone, String pathAndQuery, String json) throws Exception {
		return ContactsFixture.upload(token(phone), pathAndQuery, json.getBytes("UTF-8"));
	}

	/** 应用里已登录的那位用应用的 token（再登录会换掉它），别人以密码 PWD 登录 */
	private static String token(String phone) throws Exception {
		// "null" is both the default and a value treated as absent. For example, with lastPhone
		// 13000063401 and token "t", that phone gets "t", while any other phone logs in with PWD.
		String token = RenraBexApplication.sharedPreferences.getString("token", "null");
		return phone.equals(RenraBexApplication.sharedPreferences.getString("lastPhone", null)) && !"null".equals(token)
				? token : ContactsFixture.login(phone, PWD);
	}

	/** owner 建圈子（关系“同事”，全名 name+“公司”），返回 circleId */
	public static int circle(String owner, String name) throws Exception {
		// The circle is created with an empty defaultPassword, and the id is read from the circle
		// object in the answer.
		return as(owner, "circle/create", "circleName", name, "relation", "同事", "fullName", name + "公司",
				"defaultPassword", "").getJSONObject("circle").getInt("circleId");
	}

	/** by 把号码加进圈子（圈主加的是正式成员），返回 contactId */
	public static long member(String by, int circleId, String phone, String name) throws Exception {
		// The id is read from the contact object in the answer as a long.
		return as(by, "member/create", "circleId", "" + circleId, "memberName", name, "memberPhone", phone)
				.getJSONObject("contact").getLong("contactId");
	}

	/** 登录并切到“关系圈”页，等圈子与成员同步完、圈子条上有 circles 个圈子 */
	public static ListTabActivity contacts(String phone, final int circles) throws Exception {
		final ListTabActivity tab = Env.signIn(phone, PWD);
		tab.findViewById(R.id.contact_button).performClick();
		// The strip holds one view per circle plus the first and last fixed items, so one circle
		// means three children.
		Env.idleUntil(() -> strip(tab) != null && strip(tab).getChildCount() == circles + 2);
		return tab;
	}

	/** 关系圈页表头的圈子条：第 0 项“我的联系人”，然后各圈子，最后“创建圈子” */
	public static LinearLayout strip(ListTabActivity tab) {
		// Only a ContactFragment whose view exists counts, and the header is list row 0, built
		// fresh by the adapter. Until the adapter is set, the method returns null, which the wait
		// in contacts allows for.
		for (Object f : tab.getSupportFragmentManager().getFragments())
			if (f instanceof ContactFragment && ((ContactFragment) f).getView() != null) {
				ListView lv = ((ContactFragment) f).getListView();
				if (lv.getAdapter() != null)
					return (LinearLayout) lv.getAdapter().getView(0, null, lv).findViewById(R.id.ll_circles);
			}
		return null;
	}

	/** 点圈子条上第 i 项，打开它的圈子界面 */
	public static <T extends Activity> T openCircle(ListTabActivity tab, int i) {
		// The click goes to the inner ll_circle_item, because the circle's click listener is on
		// that view.
		strip(tab).getChildAt(i).findViewById(R.id.ll_circle_item).performClick();
		return Env.next(tab);
	}

	/** 圈子界面“联系人”页中名为 name 的成员行（等成员列表载入） */
	public static View member(Activity circle, String name) throws Exception {
		ListView lv = circle.findViewById(R.id.lv_contact_circle_list);
		// A one-element array lets the lambda store the match. When several rows carry the name,
		// the last one wins.
		View[] found = new View[1];
		Env.idleUntil(() -> {
			for (int i = 0; lv.getAdapter() != null && i < lv.getAdapter().getCount(); i++) {
				View r = row(lv, i);
				// Only rows whose ll_content is visible are considered.
				if (r.findViewById(R.id.ll_content).getVisibility() == View.VISIBLE && name.equals(text(r, R.id.tv_name)))
					found[0] = r;
			}
			return found[0] != null;
		});
		return found[0];
	}

	/** 等圈子界面“圈子资料”页载入（圈子名已显示） */
	public static void profile(Activity circle) throws Exception {
		// The view is checked for existence first, because text would fail on a missing view
		// before the page has loaded.
		Env.idleUntil(() -> circle.findViewById(R.id.tv_circle_name) != null
				&& text(circle.getWindow().getDecorView(), R.id.tv_circle_name).length() > 0);
	}

	/** 点成员行，打开他的资料界面，等资料载入、菜单按钮出现 */
	public static <T extends Activity> T openMember(Activity circle, String name) throws Exception {
		member(circle, name).findViewById(R.id.ll_content).performClick();
		T data = Env.next(circle);
		// isShown is true only when the button and all of its parents are visible.
		Env.idleUntil(() -> data.findViewById(R.id.ib_right1).isShown());
		return data;
	}

	/** 子界面结束后，像系统一样把它的结果交给启动它的界面 */
	public static void back(Activity from, Activity child) {
		// receiveResult uses the child's own intent to find the request that started it and
		// delivers the child's result code and data to from.
		shadowOf(from).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
	}

	/** 列表第 i 行（经适配器生成，带着它的点击监听） */
	public static View row(ListView lv, int i) {
		// Each call builds a new view, so changes made to a returned view are not seen by later
		// calls.
		return lv.getAdapter().getView(i, null, lv);
	}

	public static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** 等到出现这条提示（之后清掉，下一条相同的提示也要重新等） */
	public static void toast(final String text) throws Exception {
		Env.waitToast(text);
		// Clearing the recorded toasts means a later wait for the same text needs a new toast.
		ShadowToast.reset();
	}

	/** 点界面右上角的菜单按钮，返回弹出的菜单 */
	public static View menu(Activity a) {
		a.findViewById(R.id.ib_right1).performClick();
		// The menu is the application's latest popup window, so this relies on no other popup
		// opening after the click.
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
	}

	/** 本地库查询的第一行第一列（没有行时 null） */
	public static String db(String sql, Object... args) {
		// Arguments are bound as strings through String.valueOf, so int and long ids can be passed
		// directly.
		String[] a = new String[args.length];
		for (int i = 0; i < args.length; i++)
			a[i] = String.valueOf(args[i]);
		try (Cursor c = RenraBexApplication.databaseHelper.getReadableDatabase().rawQuery(sql, a)) {
			// The cursor is closed by try-with-resources. The result is null both when there are
			// no rows and when the first column is NULL.
			return c.moveToFirst() ? c.getString(0) : null;
		}
	}
}
