/*
 * Drives the main tabbed screen ListTabActivity after a real sign-in: switching tabs, the popup
 * and hardware menus of each tab, the first-run SIM dialog, clearing the call log, the back key,
 * and delivery of results and new intents to the tab fragments. Each test registers a new account
 * and signs in through Env, then checks the visible fragment, the title text and the latest popup
 * or dialog that Robolectric recorded. Clicks that switch fragments are followed by idling the
 * main looper, so the fragment transactions have run before anything is checked.
 */
package com.renrabex.mpl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.Intent;
import android.database.Cursor;
import android.provider.CallLog;
import android.view.KeyEvent;
import android.view.View;
import android.support.v4.app.Fragment;
import android.widget.ExpandableListView;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.renrabex.mpl.fragment.ContactFragment;
import com.renrabex.mpl.fragment.DialFragment;
import com.renrabex.mpl.fragment.MeFragment;
import com.renrabex.mpl.testutil.DialerFixture;
import com.renrabex.mpl.testutil.Env;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.Callable;

/**
 * 主界面 ListTabActivity：标签页、菜单、首次单双卡选择、清空通话记录、返回键、结果分发
 */
@RunWith(RobolectricTestRunner.class)
public class MainShellJobsTest {

	@Before
	public void setUp() {
		Env.up();
	}

	private static String title(ListTabActivity a) {
		return ((TextView) a.findViewById(R.id.tv_title)).getText().toString();
	}

	private static PopupWindow popup() {
		// Robolectric records the latest popup window for the whole application; the menu test
		// relies on the same window object being shown again on another tab.
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	// C1 三个标签：拨号（通话记录）、关系圈、我，标题随之改变，“我”页没有菜单按钮
	@Test
	public void tabsShowTheirFragmentsAndTitles() throws Exception {
		Env.register("13000040101", "标签", "pw123456");
		ListTabActivity a = Env.signIn("13000040101", "pw123456");
		assertEquals("通话记录", title(a));
		assertTrue(shown(a) instanceof DialFragment);
		tab(a, R.id.contact_button);
		assertEquals("关系圈", title(a));
		assertTrue(shown(a) instanceof ContactFragment);
		tab(a, R.id.me_button);
		assertEquals("我", title(a));
		assertTrue(shown(a) instanceof MeFragment);
		// On the "me" tab the menu button is INVISIBLE, so it keeps its space; it becomes VISIBLE
		// again when the dial tab returns.
		assertEquals(View.INVISIBLE, a.findViewById(R.id.ib_right1).getVisibility());
		tab(a, R.id.dial_button);
		assertEquals("通话记录", title(a));
		assertTrue(shown(a) instanceof DialFragment);
		assertEquals(View.VISIBLE, a.findViewById(R.id.ib_right1).getVisibility());
	}

	private static void tab(ListTabActivity a, int button) {
		a.findViewById(button).performClick();
		// Fragment switches are committed asynchronously, so the main looper is drained before the
		// new fragment can be seen.
		shadowOf(a.getMainLooper()).idle();
	}

	private static Fragment shown(ListTabActivity a) {
		// Returns the single visible fragment; a second visible one resets the result to null so
		// the caller's assertion fails (a third would set it again).
		Fragment shown = null;
		for (Fragment f : a.getSupportFragmentManager().getFragments())
			if (f.isVisible())
				shown = shown == null ? f : null;
		return shown;
	}

	// C2 右上角菜单与硬件菜单键：拨号页是通话设置、单双卡设置、清空通话记录，关系圈页是搜索、扫一扫、创建圈子；“我”页无菜单
	@Test
	public void menuOffersEachTabsEntries() throws Exception {
		Env.register("13000040102", "菜单", "pw123456");
		ListTabActivity a = Env.signIn("13000040102", "pw123456");
		a.findViewById(R.id.ib_right1).performClick();
		PopupWindow menu = popup();
		assertTrue(menu.isShowing());
		View v = menu.getContentView();
		// On the dial tab the circle-search entry is GONE from the shared menu layout.
		assertEquals(View.GONE, v.findViewById(R.id.tv_search_circle).getVisibility());
		v.findViewById(R.id.tv_renrabex_call_set).performClick();
		// Choosing an entry dismisses the popup.
		assertFalse(menu.isShowing());
		// Call settings are started for a result, while SIM settings below are started plainly.
		assertEquals(RenrabexCallSetActivity.class.getName(), shadowOf(a).getNextStartedActivityForResult().intent.getComponent().getClassName());
		v.findViewById(R.id.tv_sim_set).performClick();
		assertEquals(SimSetActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

		tab(a, R.id.contact_button);
		// The hardware menu path reopens the same popup on the circle tab; the looper has to run
		// before the popup shows.
		a.openOptionsMenu();
		shadowOf(a.getMainLooper()).idle();
		assertTrue(menu.isShowing());
		assertEquals(View.GONE, v.findViewById(R.id.tv_sim_set).getVisibility());
		v.findViewById(R.id.tv_search_circle).performClick();
		assertEquals(SearchCircleActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		v.findViewById(R.id.tv_scan).performClick();
		assertEquals(ScanActivity.class.getName(), shadowOf(a).getNextStartedActivityForResult().intent.getComponent().getClassName());
		v.findViewById(R.id.tv_create_circle).performClick();
		assertEquals(CreateCircleActivity.class.getName(), shadowOf(a).getNextStartedActivityForResult().intent.getComponent().getClassName());

		tab(a, R.id.me_button);
		a.openOptionsMenu();
		shadowOf(a.getMainLooper()).idle();
		// On the "me" tab the menu does not open at all.
		assertFalse(menu.isShowing());
	}

	// C3 首次进入选择单卡/双卡：选定前“开始使用”不可点，选双卡后保存 sim=2
	@Test
	public void firstRunAsksSingleOrDualSim() throws Exception {
		Env.register("13000040103", "单双卡", "pw123456");
		Env.signIn("13000040103", "pw123456");
		// The SIM dialog appears on the first sign-in without any click.
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		View begin = dialog.findViewById(R.id.b_begin);
		assertFalse(begin.isEnabled());
		RadioGroup group = (RadioGroup) dialog.findViewById(R.id.rg_sim);
		// Child 1 of the group is the dual-SIM option; checking it enables the start button.
		group.check(group.getChildAt(1).getId());
		assertTrue(begin.isEnabled());
		begin.performClick();
		assertFalse(dialog.isShowing());
		// 0 is only the default used when nothing was saved.
		assertEquals(2, RenraBexApplication.sharedPreferences.getInt("sim", 0));
	}

	// C4 清空所有通话记录：确认后通话记录表为空，列表随之清空
	@Test
	public void clearAllCallLogs() throws Exception {
		Env.register("13000040104", "清空", "pw123456");
		ListTabActivity a = Env.signIn("13000040104", "pw123456");
		// Two entries with the current time; DialerFixture.list is then given the row count the
		// dial list should reach.
		DialerFixture.logCall("13000040198", CallLog.Calls.INCOMING_TYPE, System.currentTimeMillis());
		DialerFixture.logCall("10086", CallLog.Calls.OUTGOING_TYPE, System.currentTimeMillis());
		DialerFixture.list(a, 2);
		a.findViewById(R.id.ib_right1).performClick();
		popup().getContentView().findViewById(R.id.tv_delete_call_log).performClick();
		// The confirmation is a SweetAlertDialog, and its confirm button reads "清空".
		SweetAlertDialog confirm = (SweetAlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("清空", ((TextView) confirm.findViewById(cn.pedant.SweetAlert.R.id.confirm_button)).getText());
		confirm.findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
		assertEquals("清空所有通话记录成功", ShadowToast.getTextOfLatestToast());
		// Queries the provider directly to prove the log itself is empty, not only the list view.
		Cursor c = a.getContentResolver().query(CallLog.Calls.CONTENT_URI, null, null, null, null);
		assertEquals(0, c.getCount());
		c.close();
		DialerFixture.list(a, 0);
	}

	// C5 返回键把应用移到后台，主界面不关闭
	@Test
	public void backMovesTaskToBack() throws Exception {
		Env.register("13000040105", "返回", "pw123456");
		ListTabActivity a = Env.signIn("13000040105", "pw123456");
		// Only ACTION_DOWN is sent; the activity must move its task back in response instead of
		// finishing.
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(shadowOf(a).isTaskMovedToBack());
		assertFalse(a.isFinishing());
	}

	// C6 结果分发：2301 重新载入圈子联系人并转给各页（拨号页的 T9 结果随之刷新）；refreshMe 刷新“我”页
	@Test
	public void resultsReachFragmentsAndRefreshMe() throws Exception {
		// register returns the new user id, which is used below to insert circle data and to
		// rename the user.
		long me = Env.register("13000040106", "结果", "pw123456");
		final ListTabActivity a = Env.signIn("13000040106", "pw123456");
		// 关系圈页菜单“创建圈子”等待结果；其间圈子和成员在服务器上建好并写入本地库
		tab(a, R.id.contact_button);
		final Fragment circles = shown(a);
		// Reads ContactFragment's private fields by reflection: the version map is set and
		// synIsRunning is false once its first sync is done, so that sync is no longer running
		// when data is inserted below.
		Env.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				// 关系圈页自己的首次同步已完成
				return ReflectionHelpers.getField(circles, "circleDataVersionChangedMap") != null
						&& !(Boolean) ReflectionHelpers.getField(circles, "synIsRunning");
			}
		});
		a.findViewById(R.id.ib_right1).performClick();
		popup().getContentView().findViewById(R.id.tv_create_circle).performClick();
		// The create-circle request is kept so a result can later be delivered against it.
		Intent create = shadowOf(a).getNextStartedActivityForResult().intent;
		tab(a, R.id.dial_button);
		// The circle member is written only to the local database, so the dial tab has not loaded
		// it yet.
		DialerFixture.circleInDatabaseOnly(a, me, "13000040196", "王小明");
		DialerFixture.type(a, "996");
		ExpandableListView list = (ExpandableListView) a.findViewById(R.id.contactList);
		// T9 digits typed before the reload find nothing, because the loaded contacts do not
		// include the new member yet.
		assertEquals(0, list.getExpandableListAdapter().getGroupCount());
		// Result code 2301 makes the activity reload circle contacts and pass them to the tabs, so
		// the same T9 input now lists the member.
		shadowOf(a).receiveResult(create, 2301, null);
		assertEquals(1, list.getExpandableListAdapter().getGroupCount());
		assertEquals("王小明", DialerFixture.text(DialerFixture.group(list, 0), R.id.tvName));

		tab(a, R.id.me_button);
		final TextView name = (TextView) a.findViewById(R.id.tv_person_name);
		Env.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return "结果".equals(name.getText().toString());
			}
		});
		// The user is renamed directly in the database; only the refreshMe intent below should
		// make the "me" tab read it again.
		RenraBexApplication.databaseHelper.getWritableDatabase().execSQL("update t_user set user_name = ? where user_id = ?",
				new Object[] { "新名字", me });
		// The intent is delivered through onNewIntent, as it would be for a relaunch of the
		// running activity.
		new Instrumentation().callActivityOnNewIntent(a, new Intent(a, ListTabActivity.class).putExtra("refreshMe", true));
		Env.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return "新名字".equals(name.getText().toString());
			}
		});
	}
}
