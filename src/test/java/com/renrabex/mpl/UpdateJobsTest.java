/*
 * Exercises the update check against StubServer at sign-in (U1), the About screen (U2) and the
 * feature page shown in a WebView (U3). StubServer.setNewestVersion decides what the check finds.
 * The app stores the outcome in sharedPreferences under new_version_status, download_url and
 * updateDesc, and the About screen and the red dot on the "我" tab read those keys later.
 * updateDialog returns the latest dialog only when it is the "软件更新" SweetAlert, so any other
 * dialog counts as none. tearDown puts the newest version back after every test.
 */
package com.renrabex.mpl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.GridView;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.renrabex.mpl.network.HttpClientUtils;
import com.renrabex.mpl.service.UpdateService;
import com.renrabex.mpl.testutil.Env;
import com.renrabex.stub.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

/**
 * 检查更新、下载安装（U1），关于（U2），功能介绍（U3）
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateJobsTest {

	@Before
	public void setUp() {
		Env.up();
		// External storage is reported as mounted because the downloaded package is written under
		// getExternalStorageDirectory, as the first test asserts.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	@After
	public void tearDown() {
		// 服务器的最新版本整个 JVM 共用：还原为“没有新版本”
		StubServer.setNewestVersion(0, "", "", false);
	}

	/**
	 * This returns null instead of throwing when no dialog exists or the latest dialog is of
	 * another kind, so tests can assert that no update dialog appeared.
	 */
	private static SweetAlertDialog updateDialog() {
		Dialog d = ShadowDialog.getLatestDialog();
		return d instanceof SweetAlertDialog && "软件更新".equals(((SweetAlertDialog) d).getTitleText())
				? (SweetAlertDialog) d : null;
	}

	// U1 启动时检查更新：同一版本什么也不提示；有新版本弹“软件更新”，更新→下载→安装；状态存给“关于”（“我”页的红点）
	@Test
	public void updateCheckAtStartDownloadsAndInstalls() throws Exception {
		final SharedPreferences prefs = RenraBexApplication.sharedPreferences;
		Callable<Boolean> stored = new Callable<Boolean>() {
			public Boolean call() {
				// download_url appears only once a check has stored its outcome, which makes it
				// the signal that the check has finished.
				return prefs.contains("download_url");
			}
		};
		// Version 13, named 1.3.0, matches the installed name shown on the About screen, so the
		// first sign-in must store status 0 and show no dialog.
		StubServer.setNewestVersion(13, "1.3.0", "", true);
		Env.register("13000070021", "更新一", "pass1234");
		Env.signIn("13000070021", "pass1234");
		Env.idleUntil(stored);
		assertEquals(0, prefs.getInt("new_version_status", -1));
		assertNull(updateDialog());

		// The download address is a page the stub serves, so the file saved later holds that
		// page's bytes, which are compared below with HttpClientUtils.get of the same address.
		String url = RenraBexApplication.URL + "/about/ios.html";
		StubServer.setNewestVersion(14, "1.4.0", url, true);
		// download_url is removed first so that the next wait ends only when the second check has
		// stored its outcome.
		prefs.edit().remove("download_url").commit();
		final ListTabActivity tab = Env.signIn("13000070021", "pass1234");
		Env.idleUntil(stored);
		// A newer version 14 is stored as status 2 together with the address it offers.
		assertEquals(2, prefs.getInt("new_version_status", 0));
		assertEquals(url, prefs.getString("download_url", null));
		SweetAlertDialog dialog = updateDialog();
		assertEquals("发现新版本 1.4.0，立即更新吗", dialog.getContentText());

		tab.findViewById(R.id.me_button).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		GridView grid = (GridView) tab.findViewById(R.id.tool_gridview);
		// getView builds a fresh view for position 6, so the dot's visibility reflects the stored
		// status at this moment.
		assertEquals(View.VISIBLE, grid.getAdapter().getView(6, null, grid).findViewById(R.id.iv_notify_piont).getVisibility());

		// Confirming starts the download. The wait peeks without consuming until an ACTION_VIEW
		// intent is queued, and getNextStartedActivity then takes it.
		dialog.findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
		Env.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				Intent i = shadowOf(tab).peekNextStartedActivity();
				return i != null && Intent.ACTION_VIEW.equals(i.getAction());
			}
		});
		Intent install = shadowOf(tab).getNextStartedActivity();
		assertEquals("application/vnd.android.package-archive", install.getType());
		File apk = new File(install.getData().getPath());
		// The package is saved as download/renraBex under external storage, a name without a file
		// extension.
		assertEquals(new File(Environment.getExternalStorageDirectory(), "download/renraBex"), apk);
		assertEquals(HttpClientUtils.get(url), new String(Files.readAllBytes(apk.toPath()), "UTF-8"));
	}

	// U1 检查结果回来前界面已关闭：不再弹“软件更新”
	@Test
	public void updateCheckAnsweredAfterScreenClosedShowsNoDialog() throws Exception {
		StubServer.setNewestVersion(14, "1.4.0", "", true);
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
		// The screen is finished right after the check is sent and before the looper delivers the
		// answer.
		new UpdateService(about).checkUpdate();
		about.finish();
		// Waiting for status 2 proves the answer arrived and was stored, so the missing dialog is
		// not just a check that is still running.
		Env.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return RenraBexApplication.sharedPreferences.getInt("new_version_status", 0) == 2;
			}
		});
		assertNull(updateDialog());
	}

	// U2 关于：版本名；没有新版本时“已是最新版本”；有新版本时点击弹更新对话框（下载失败提示）；功能介绍
	@Test
	public void aboutShowsVersionAndOffersStoredUpdate() throws Exception {
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
		assertEquals("懒人通讯录1.3.0", ((TextView) about.findViewById(R.id.tv_app_name)).getText().toString());
		assertEquals("已是最新版本", ((TextView) about.findViewById(R.id.tv_version_value)).getText().toString());
		// With no newer version stored, set_more is hidden and rl_new_version gets no click
		// listener.
		assertEquals(View.GONE, about.findViewById(R.id.set_more).getVisibility());
		assertFalse(about.findViewById(R.id.rl_new_version).hasOnClickListeners());
		about.findViewById(R.id.rl_introduce).performClick();
		assertEquals(IntroduceActivity.class.getName(), shadowOf(about).getNextStartedActivity().getComponent().getClassName());

		// 启动时的检查（U1）存下的状态：有新版本，下载地址已失效
		RenraBexApplication.sharedPreferences.edit().putInt("new_version_status", 1)
				.putString("download_url", RenraBexApplication.URL + "/download/gone.apk").putString("updateDesc", "").commit();
		// A new AboutActivity is built because the row's behaviour follows the status stored when
		// the screen is set up; the earlier instance does not pick up the new values.
		about = Robolectric.buildActivity(AboutActivity.class).setup().get();
		about.findViewById(R.id.rl_new_version).performClick();
		SweetAlertDialog dialog = updateDialog();
		// Opened from a stored status, the dialog text names no version, unlike the dialog shown
		// at sign-in.
		assertEquals("检测到新版本，立即更新吗", dialog.getContentText());
		dialog.findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
		// The gone.apk address fails at the stub, so the wait ends on the timeout toast and no
		// install intent may be queued.
		Env.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return "下载安装包连接超时".equals(ShadowToast.getTextOfLatestToast());
			}
		});
		assertNull(shadowOf(about).getNextStartedActivity());
	}

	// U3 功能介绍：从服务器载入 /about/ios.html；本站链接留在页内，返回键先退页内历史；外站交给浏览器；出错时显示提示
	@Test
	public void introducePageLoadsAndWalksBack() throws Exception {
		IntroduceActivity intro = Robolectric.buildActivity(IntroduceActivity.class).setup().get();
		assertEquals("功能介绍", ((TextView) intro.findViewById(R.id.tv_title)).getText().toString());
		WebView web = (WebView) intro.findViewById(R.id.web_view);
		String url = shadowOf(web).getLastLoadedUrl();
		assertEquals(RenraBexApplication.URL + "/about/ios.html", url);
		assertTrue(HttpClientUtils.get(url).contains("功能介绍"));
		WebViewClient client = shadowOf(web).getWebViewClient();
		// Returning false keeps links on the intro site inside the WebView.
		assertFalse(client.shouldOverrideUrlLoading(web, "http://www.intro-site.example/circle.html"));
		// Two history entries let a back press go back exactly once.
		shadowOf(web).pushEntryToHistory(url);
		shadowOf(web).pushEntryToHistory("http://www.intro-site.example/circle.html");
		// 按键由浏览器内核交给 OnKeyListener，Robolectric 的 WebView 没有内核：像 View 一样直接交给它
		View.OnKeyListener keys = ReflectionHelpers.getField(ReflectionHelpers.getField(web, "mListenerInfo"), "mOnKeyListener");
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		// The first back press is consumed with one goBack; the second returns false, which leaves
		// it to the activity.
		assertTrue(keys.onKey(web, KeyEvent.KEYCODE_BACK, back));
		assertEquals(1, shadowOf(web).getGoBackInvocations());
		assertFalse(keys.onKey(web, KeyEvent.KEYCODE_BACK, back));
		// Links to other hosts are overridden and handed on as an intent whose data is the link
		// itself.
		assertTrue(client.shouldOverrideUrlLoading(web, "http://www.other.example/c"));
		assertEquals(Uri.parse("http://www.other.example/c"), shadowOf(intro).getNextStartedActivity().getData());
		// After a connection error, the WebView's last load contains the timeout message in place
		// of the page.
		client.onReceivedError(web, WebViewClient.ERROR_CONNECT, "", url);
		assertTrue(shadowOf(web).getLastLoadedUrl().contains("网络连接超时,请检查网络"));
	}
}
