/*
 * Shared steps for the account and session tests. Waits go through Env.idleUntil, which runs the
 * app until a condition holds: waitDialog waits for a SweetAlert with a given title, while
 * waitStarted and waitNext wait for the next activity. Other helpers reach the stub server
 * directly through HttpClientUtils, put an incoming SMS into the content provider, and read the
 * signed-in user and preferences from the app's static storage. resetCountdowns sets the static
 * code countdowns to zero.
 */
package com.renrabex.mpl.testutil;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.GridView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.renrabex.mpl.ListTabActivity;
import com.renrabex.mpl.R;
import com.renrabex.mpl.RenraBexApplication;
import com.renrabex.mpl.dao.UserDao;
import com.renrabex.mpl.network.HttpClientUtils;
import com.renrabex.mpl.po.User;
import com.renrabex.mpl.service.BackupServiece;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 账号与会话测试共用：等 toast、对话框和下一个界面，按 SweetAlert 的按钮，在别处登录，打开"我"页的工具
 */
public class AccountFixture {

	public static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/** 等到标题为 title 的 SweetAlert 对话框显示 */
	public static SweetAlertDialog waitDialog(String title) throws Exception {
		// The dialog must also be showing, so an earlier dismissed dialog with the same title does
		// not end the wait. The return reads the latest dialog again.
		Env.idleUntil(() -> {
			Dialog d = ShadowDialog.getLatestDialog();
			return d instanceof SweetAlertDialog && d.isShowing() && title.equals(((SweetAlertDialog) d).getTitleText());
		});
		return (SweetAlertDialog) ShadowDialog.getLatestDialog();
	}

	public static void press(Dialog d, boolean confirm) {
		// Buttons are found by the SweetAlert library's own ids, and the confirm flag chooses
		// between confirm and cancel.
		d.findViewById(confirm ? cn.pedant.SweetAlert.R.id.confirm_button : cn.pedant.SweetAlert.R.id.cancel_button)
				.performClick();
	}

	/** 等 from 启动下一个界面，返回其 intent（不打开） */
	public static Intent waitStarted(Activity from) throws Exception {
		// Peeking waits without consuming, and getNextStartedActivity then pops the intent so the
		// same start is not returned twice.
		Env.idleUntil(() -> shadowOf(from).peekNextStartedActivity() != null);
		return shadowOf(from).getNextStartedActivity();
	}

	/** 等 from 启动下一个界面并打开它 */
	public static <T extends Activity> T waitNext(Activity from) throws Exception {
		Env.idleUntil(() -> shadowOf(from).peekNextStartedActivity() != null);
		return Env.next(from);
	}

	/** 注册并在 Wi-Fi 下登录，等登录后的备份拉取结束，返回主界面 */
	public static ListTabActivity signedIn(String phone, String name, String password) throws Exception {
		Env.register(phone, name, password);
		ListTabActivity tab = Env.signIn(phone, password);
		// The wait holds until BackupServiece's static syncDownIsRunning flag is false, so the
		// caller gets the main screen with no pull still running.
		Env.idleUntil(() -> !BackupServiece.syncDownIsRunning);
		return tab;
	}

	/** 像系统收到短信时那样写入短信 provider */
	public static void sms(String body) {
		// The row carries a sender address, a body, the current time and type 1, the SMS
		// provider's inbox message type.
		ContentValues v = new ContentValues();
		v.put("address", "10690000");
		v.put("body", body);
		v.put("date", System.currentTimeMillis());
		v.put("type", 1);
		RuntimeEnvironment.getApplication().getContentResolver().insert(Uri.parse("content://sms/inbox"), v);
	}

	/** 同一账号在别处登录：服务器发新 token，本机存的那个就过期了 */
	public static String loginElsewhere(String phone, String password) throws Exception {
		// The login is posted straight to the server, not through the app, and the token field of
		// the JSON answer is returned. getString throws if that field is missing.
		return new JSONObject(HttpClientUtils.normalPost(RenraBexApplication.URL + "/api/user/login.json",
				new BasicNameValuePair("loginName", phone), new BasicNameValuePair("password", password)))
				.getString("token");
	}

	/** 服务器是否接受这个 token */
	public static boolean accepted(String token) throws Exception {
		// Only code 0 in the answer counts as accepted.
		return new JSONObject(HttpClientUtils.normalPost(RenraBexApplication.URL + "/api/user/ext.json",
				new BasicNameValuePair("token", token))).getInt("code") == 0;
	}

	/** 本机存的登录用户 */
	public static User me() {
		// The user is looked up by the lastUserId preference, with 0 when none is stored.
		return new UserDao().queryUserByUserId(RenraBexApplication.databaseHelper.getReadableDatabase(),
				RenraBexApplication.sharedPreferences.getLong("lastUserId", 0));
	}

	public static String pref(String key) {
		return RenraBexApplication.sharedPreferences.getString(key, null);
	}

	public static String today() {
		// The current day is written as eight digits: year, then month, then day.
		return new SimpleDateFormat("yyyyMMdd", Locale.CHINA).format(new Date());
	}

	/** 验证码倒计时是静态的，跨测试留存：归零，打开界面时才会发验证码 */
	public static void resetCountdowns() {
		// The two screens keep their counters in static fields with different names, so each is
		// cleared by its own name.
		ReflectionHelpers.setStaticField(com.renrabex.mpl.RegisterStep2Activity.class, "countdown", 0);
		ReflectionHelpers.setStaticField(com.renrabex.mpl.ResetNumActivity.class, "countdownSeconds", 0);
	}

	/** 切到"我"页，点工具格子里文字为 text 的一项 */
	public static void meTool(Activity tab, int text) throws Exception {
		tab.findViewById(R.id.me_button).performClick();
		Env.idleUntil(() -> tab.findViewById(R.id.tool_gridview) != null);
		GridView grid = (GridView) tab.findViewById(R.id.tool_gridview);
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			// Each grid item is compared with the text resource id through equals, so only items
			// equal to that int match. The click is given a freshly built view for that position.
			if (grid.getAdapter().getItem(i).equals(text)) {
				grid.performItemClick(grid.getAdapter().getView(i, null, grid), i, i);
			}
		}
	}
}
