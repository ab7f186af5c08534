/*
 * Covers the score screen opened from the "me" page's tool grid: its three tabs, the info list and
 * the two web pages. The info tab shows a ListView of 11 map-backed rows, which is refreshed by a
 * synthetic pull-down gesture and read through each row's "value" entry. The web tabs are checked
 * through the shadow WebView's last loaded URL and by calling its WebViewClient directly to see
 * which links stay in the page, which go to an outside activity and what an error shows.
 */
package com.renrabex.mpl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.renrabex.mpl.fragment.ScoreActivityFragment;
import com.renrabex.mpl.fragment.ScoreRuleFragment;
import com.renrabex.mpl.network.HttpClientUtils;
import com.renrabex.mpl.po.SimpleCircle;
import com.renrabex.mpl.testutil.Env;
import com.renrabex.mpl.testutil.MeFixture;

import org.apache.http.message.BasicNameValuePair;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;
import java.util.concurrent.Callable;

/**
 * 我的积分（M1）：积分信息（M2）、积分活动页（M3）、积分规则页（M4）
 */
@RunWith(RobolectricTestRunner.class)
public class ScoreJobsTest {

	@Before
	public void setUp() {
		Env.up();
	}

	/** “我”页工具格里点“我的积分” */
	private static ScoreActivity openScore(ListTabActivity tab) {
		GridView grid = (GridView) tab.findViewById(R.id.tool_gridview);
		// Position 1 of the tool grid opens the score screen.
		grid.performItemClick(grid.getAdapter().getView(1, null, grid), 1, 1);
		return Env.next(tab);
	}

	/** 点第 i 个标签，返回该页的 Fragment */
	private static <T extends Fragment> T tab(ScoreActivity score, int i, Class<T> type) {
		((ViewGroup) ((ViewGroup) score.findViewById(R.id.tabs)).getChildAt(0)).getChildAt(i).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		for (Fragment f : score.getSupportFragmentManager().getFragments())
			if (type.isInstance(f))
				return type.cast(f);
		throw new AssertionError(type);
	}

	private static String row(ListView list, int i) {
		// Adapter items are maps; String.valueOf turns a missing value into the text "null"
		// instead of throwing.
		return String.valueOf(((Map<?, ?>) list.getAdapter().getItem(i)).get("value"));
	}

	/** 手指在列表顶部向下拉 300 像素再松开 */
	private static void pull(View view) {
		// Four events 50 ms apart: down at y 100, moves to 250 and 400, then up at 400, a
		// 300-pixel drag downwards.
		long t = SystemClock.uptimeMillis();
		int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP };
		int[] ys = { 100, 250, 400, 400 };
		for (int i = 0; i < actions.length; i++) {
			MotionEvent e = MotionEvent.obtain(t, t + i * 50, actions[i], 100, ys[i], 0);
			view.dispatchTouchEvent(e);
			e.recycle();
		}
	}

	private static void waitRow(final ListView list, final int i, final String value) throws Exception {
		Env.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				// The wait ends only when the list holds all 11 rows and row i has the expected
				// value, so a partly filled list is not mistaken for a result.
				return list.getAdapter() != null && list.getAdapter().getCount() == 11 && row(list, i).equals(value);
			}
		});
	}

	// M1 我的积分：从“我”页打开，三个标签，点标签换页，返回键关闭
	@Test
	public void scoreScreenOpensWithThreeTabs() throws Exception {
		ScoreActivity score = openScore(MeFixture.meTab("13000070010", "积分零"));
		assertEquals("我的积分", ((TextView) score.findViewById(R.id.tv_title)).getText().toString());
		ViewGroup tabs = (ViewGroup) ((ViewGroup) score.findViewById(R.id.tabs)).getChildAt(0);
		assertEquals("积分信息 积分活动 积分规则", ((TextView) tabs.getChildAt(0)).getText() + " "
				+ ((TextView) tabs.getChildAt(1)).getText() + " " + ((TextView) tabs.getChildAt(2)).getText());
		tab(score, 2, ScoreRuleFragment.class);
		// Clicking tab 2 moves the pager to page 2.
		assertEquals(2, ((android.support.v4.view.ViewPager) score.findViewById(R.id.pager)).getCurrentItem());
		score.findViewById(R.id.ib_left).performClick();
		assertTrue(score.isFinishing());
	}

	// M2 积分信息：打开即取；创建圈子后下拉刷新；邀请时选圈子；在别处登录后刷新显示“未获取”
	@Test
	public void scoreInfoLoadsRefreshesAndLeadsToCircles() throws Exception {
		ListTabActivity tab = MeFixture.meTab("13000070011", "积分一");
		ScoreActivity score = openScore(tab);
		ListView list = (ListView) score.findViewById(R.id.lv_score);
		// A new user's first fetch shows 100 in row 1 and 0 in row 6.
		waitRow(list, 1, "100");
		assertEquals("获取积分信息成功", ShadowToast.getTextOfLatestToast());
		assertEquals("0", row(list, 6));

		score.findViewById(R.id.b_create_circle).performClick();
		// The start intent is kept because the creation screen's result is delivered back to the
		// score screen by hand below.
		Intent create = shadowOf(score).peekNextStartedActivity();
		final CreateCircleActivity circle = Env.next(score);
		((EditText) circle.findViewById(R.id.circle_short_name)).setText("积分圈");
		((EditText) circle.findViewById(R.id.circle_relation)).setText("同事");
		circle.findViewById(R.id.btn_right).performClick();
		Env.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return circle.isFinishing();
			}
		});
		shadowOf(score).receiveResult(create, shadowOf(circle).getResultCode(), null);
		// Receiving the creation result makes the score screen set its own result to 2601.
		assertEquals(2601, shadowOf(score).getResultCode());
		pull(score.findViewById(R.id.refreshable_view));
		// After the circle is created, a pull refresh shows 50 in row 6 and 152 in row 10.
		waitRow(list, 6, "50");
		assertEquals("152", row(list, 10));

		ScoreActivity again = openScore(tab);
		again.findViewById(R.id.b_invite_contacts).performClick();
		AlertDialog choose = ShadowAlertDialog.getLatestAlertDialog();
		// The choose dialog lists exactly the one circle just created, and picking it starts the
		// invite screen with that circle as an extra.
		assertEquals(1, choose.getListView().getAdapter().getCount());
		shadowOf(choose).clickOnItem(0);
		Intent invite = shadowOf(again).getNextStartedActivity();
		assertEquals(InviteContactActivity.class.getName(), invite.getComponent().getClassName());
		assertEquals("积分圈", ((SimpleCircle) invite.getSerializableExtra("simpleCircle")).getCircleName());

		// Logging the same user in again over HTTP leaves the app's stored token stale, so the
		// next refresh shows "未获取" in row 0 and the expired-login toast.
		HttpClientUtils.normalPost(RenraBexApplication.URL + "/api/user/login.json",
				new BasicNameValuePair("loginName", "13000070011"), new BasicNameValuePair("password", "pass1234"));
		ListView list2 = (ListView) again.findViewById(R.id.lv_score);
		pull(again.findViewById(R.id.refreshable_view));
		waitRow(list2, 0, "未获取");
		assertEquals("登录状态已过期，请重新登录", ShadowToast.getTextOfLatestToast());
	}

	// M3 积分活动页：带令牌从服务器的 /integral/home 载入本人积分页；本站链接留在页内，外站交给浏览器；出错时页面显示提示
	@Test
	public void scoreActivityPageLoadsWithToken() throws Exception {
		ScoreActivity score = openScore(MeFixture.meTab("13000070012", "积分二"));
		WebView web = (WebView) tab(score, 1, ScoreActivityFragment.class).getView().findViewById(R.id.web_view);
		String url = shadowOf(web).getLastLoadedUrl();
		// The page URL carries the current token as a query parameter; fetching it directly must
		// return the page titled with this user's name.
		assertEquals(RenraBexApplication.URL + "/integral/home?token=" + RenraBexApplication.token, url);
		assertTrue(HttpClientUtils.get(url).contains("积分二的积分"));
		WebViewClient client = shadowOf(web).getWebViewClient();
		// A same-site link returns false, so the WebView loads it itself and no activity is
		// started.
		assertFalse(client.shouldOverrideUrlLoading(web, "http://www.demo-host.example/act/1"));
		assertNull(shadowOf(score).peekNextStartedActivity());
		// An outside link returns true and is handed to an intent whose data is that URI.
		assertTrue(client.shouldOverrideUrlLoading(web, "http://www.other.example/a"));
		Intent out = shadowOf(score).getNextStartedActivity();
		assertEquals(Uri.parse("http://www.other.example/a"), out.getData());
		// 没有应用能打开的链接（如没装邮件应用时的 mailto:）不使页面崩溃
		shadowOf(score.getApplication()).checkActivities(true);
		assertTrue(client.shouldOverrideUrlLoading(web, "mailto:service@demo-host.example"));
		// After a connection error the last loaded URL carries the timeout message, meaning an
		// error page replaced the content.
		client.onReceivedError(web, WebViewClient.ERROR_CONNECT, "", url);
		assertTrue(shadowOf(web).getLastLoadedUrl().contains("网络连接超时,请检查网络"));
	}

	// M4 积分规则页：从服务器的 /integral/ruledesc 载入；本站链接留在页内，外站交给浏览器；出错时页面显示提示
	@Test
	public void scoreRulePageLoads() throws Exception {
		ScoreActivity score = openScore(MeFixture.meTab("13000070013", "积分三"));
		WebView web = (WebView) tab(score, 2, ScoreRuleFragment.class).getView().findViewById(R.id.web_view);
		String url = shadowOf(web).getLastLoadedUrl();
		assertEquals(RenraBexApplication.URL + "/integral/ruledesc?token=" + RenraBexApplication.token, url);
		assertTrue(HttpClientUtils.get(url).contains("积分规则"));
		WebViewClient client = shadowOf(web).getWebViewClient();
		// The rule page treats its own host as local in the same way as the activity page.
		assertFalse(client.shouldOverrideUrlLoading(web, "http://www.app-site.example/rule/2"));
		assertTrue(client.shouldOverrideUrlLoading(web, "http://www.other.example/b"));
		assertEquals(Uri.parse("http://www.other.example/b"), shadowOf(score).getNextStartedActivity().getData());
		shadowOf(score.getApplication()).checkActivities(true);
		assertTrue(client.shouldOverrideUrlLoading(web, "mailto:service@app-site.example"));
		client.onReceivedError(web, WebViewClient.ERROR_CONNECT, "", url);
		assertTrue(shadowOf(web).getLastLoadedUrl().contains("网络连接超时,请检查网络"));
	}
}
