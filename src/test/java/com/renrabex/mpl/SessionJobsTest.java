/*
 * Exercises session handling: a token made stale by logging in elsewhere, a silent daily re-login,
 * changing the login phone, and logging out. Each test signs a fresh number in through
 * AccountFixture, then drives screens and checks saved preferences, the static token, started
 * intents and the local user row read back through me(). Where a server reply arrives later, the
 * checks go through waitDialog, waitToast, waitStarted or Env.idleUntil; checks the client makes
 * alone read the latest toast right away.
 */
package com.renrabex.mpl;

import static com.renrabex.mpl.testutil.AccountFixture.loginElsewhere;
import static com.renrabex.mpl.testutil.AccountFixture.me;
import static com.renrabex.mpl.testutil.AccountFixture.press;
import static com.renrabex.mpl.testutil.AccountFixture.pref;
import static com.renrabex.mpl.testutil.AccountFixture.type;
import static com.renrabex.mpl.testutil.AccountFixture.waitDialog;
import static com.renrabex.mpl.testutil.AccountFixture.waitNext;
import static com.renrabex.mpl.testutil.AccountFixture.waitStarted;
import static com.renrabex.mpl.testutil.Env.waitToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.baidu.BaiduPushUtils;
import com.renrabex.mpl.dao.UserDao;
import com.renrabex.mpl.po.User;
import com.renrabex.mpl.testutil.AccountFixture;
import com.renrabex.mpl.testutil.ContactsFixture;
import com.renrabex.mpl.testutil.Env;
import com.renrabex.stub.StubServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/**
 * 会话：token 过期、每日静默登录、更换登录号码、退出登录（A8、A9、B9、B10）
 */
@RunWith(RobolectricTestRunner.class)
public class SessionJobsTest {
	/**
	 * The same expiry text is expected in the dialog, in the login intent extra and in the toast.
	 */
	private static final String EXPIRED = "登录状态已过期，请重新登录";

	@Before
	public void setUp() {
		Env.up();
		// Countdowns and the static token are static state and would otherwise carry over from an
		// earlier test.
		AccountFixture.resetCountdowns();
		RenraBexApplication.token = null;
	}

	@Test // A8 别处登录后本机 token 过期：关系圈同步答 code 2 → "下线通知"；退出→清 token、回登录页、关主界面
	public void staleTokenQuit() throws Exception {
		ListTabActivity tab = AccountFixture.signedIn("13000030020", "陈下线", "pw");
		// Signing in elsewhere makes this device's token stale, and the next relation sync opened
		// by the contact tab gets the offline dialog.
		loginElsewhere("13000030020", "pw");
		tab.findViewById(R.id.contact_button).performClick();
		SweetAlertDialog dialog = waitDialog("下线通知");
		assertEquals(EXPIRED, dialog.getContentText());
		// Choosing quit stores the text "null" as the token, clears the static token, starts login
		// and closes the main tab.
		press(dialog, false);
		assertEquals("null", pref("token"));
		assertNull(RenraBexApplication.token);
		Intent login = shadowOf(tab).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		assertTrue(tab.isFinishing());
	}

	@Test // A8 "下线通知"→重新登录：用存下的号码和密码登录，换上服务器的新 token
	public void staleTokenSignInAgain() throws Exception {
		ListTabActivity tab = AccountFixture.signedIn("13000030021", "褚重登", "pw");
		String stale = pref("token");
		String elsewhere = loginElsewhere("13000030021", "pw");
		User before = me();
		// The rename is made with the other device's token, so the server's update time differs
		// from the local row until re-login saves it.
		long updated = renamed(elsewhere, "褚改名");
		tab.findViewById(R.id.contact_button).performClick();
		press(waitDialog("下线通知"), true);
		// Re-login is done when the saved token changes; afterwards only the new token is accepted
		// and the other device's is rejected.
		Env.idleUntil(() -> !stale.equals(pref("token")));
		assertTrue(AccountFixture.accepted(pref("token")));
		assertFalse(AccountFixture.accepted(elsewhere));
		assertFalse(tab.isFinishing());
		// 别处改过的资料随重新登录存下：新的修改时间，创建时间不变
		Env.idleUntil(() -> me().getUpdateTime() == updated);
		assertEquals("褚改名", me().getUserName());
		// Re-login overwrites the name and update time but keeps the local creation time.
		assertEquals(before.getCreateTime(), me().getCreateTime());
	}

	@Test // A8 改 token 的请求（我→修改密码）遇过期 token：清 token，带过期提示回登录页，关主界面
	public void staleTokenForcedLogout() throws Exception {
		ListTabActivity tab = AccountFixture.signedIn("13000030022", "卫强退", "pw");
		loginElsewhere("13000030022", "pw");
		AccountFixture.meTool(tab, R.string.change_password);
		ResetPasswordActivity reset = Env.next(tab);
		type(reset, R.id.reset_password_edit, "new");
		reset.findViewById(R.id.finish_button).performClick();
		// A request that changes the token meets the stale token and goes straight to login with
		// the expiry flag and message, without a dialog.
		Intent login = waitStarted(reset);
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		assertTrue(login.getBooleanExtra("loginIsExpire", false));
		assertEquals(EXPIRED, login.getStringExtra("pushMsg"));
		waitToast(EXPIRED);
		assertEquals("null", pref("token"));
		assertTrue(tab.isFinishing());
	}

	@Test // A9 隔天打开应用：主界面用存下的号码和密码静默登录，换新 token、记下今天；没存密码时带过期提示回登录页
	public void dailyReLogin() throws Exception {
		AccountFixture.signedIn("13000030023", "蒋每日", "pw");
		String yesterday = pref("token");
		User before = me();
		long updated = renamed(yesterday, "蒋改名");
		// A login date long past makes the main tab treat this as a new day and log in silently.
		LoginActivity.loginDate = "20000101";
		// First-run and version flags are set so the splash moves on to the main tab; the 1500 ms
		// idle lets its delay elapse.
		RenraBexApplication.sharedPreferences.edit().putBoolean("isFirstIn", false).putInt("oldVersion", 13).commit();
		MainActivity splash = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		ListTabActivity tab = Env.next(splash);
		Env.idleUntil(() -> AccountFixture.today().equals(LoginActivity.loginDate));
		// The silent login replaced yesterday's token with one the server accepts.
		assertNotEquals(yesterday, pref("token"));
		assertTrue(AccountFixture.accepted(pref("token")));
		Env.idleUntil(() -> me().getUpdateTime() == updated);
		assertEquals("蒋改名", me().getUserName());
		assertEquals(before.getCreateTime(), me().getCreateTime());

		// With the saved password removed and no login date, a new main tab cannot log in silently
		// and sends the user to login with the expiry flag.
		RenraBexApplication.sharedPreferences.edit().remove("ppd").commit();
		LoginActivity.loginDate = null;
		tab = Robolectric.buildActivity(ListTabActivity.class).setup().get();
		Intent login = waitStarted(tab);
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		assertTrue(login.getBooleanExtra("loginIsExpire", false));
		assertTrue(tab.isFinishing());
	}

	@Test // B9 我→更换手机号：不能同原号码；新号码的验证码由短信填入，原密码必填且要对；成功后存新号码、刷新"我"页
	public void changeLoginPhone() throws Exception {
		String old = "13000030024", neu = "13000030025";
		ListTabActivity tab = AccountFixture.signedIn(old, "沈换号", "pw");
		User before = me();
		AccountFixture.meTool(tab, R.string.change_phone);
		RegisterStep1Activity step1 = Env.next(tab);
		type(step1, R.id.input_mobile_num, old);
		step1.findViewById(R.id.next_button).performClick();
		// The same number is rejected before any code is sent.
		waitToast("修改登录号码不能跟原号码一样");
		type(step1, R.id.input_mobile_num, neu);
		step1.findViewById(R.id.next_button).performClick();
		ResetNumActivity reset = waitNext(step1);
		waitToast("验证码已发送，请注意查收短信");
		reset.findViewById(R.id.finish_button).performClick();
		// Missing captcha and missing password are reported on the click itself, while
		// wrong-password and success need the server, so those are awaited.
		assertEquals("请输入验证码", ShadowToast.getTextOfLatestToast());
		// The SMS holds the server's last captcha for the new number, and the app copies it into
		// the captcha field.
		AccountFixture.sms("验证码：" + StubServer.lastCaptcha(neu));
		Env.idleUntil(() -> StubServer.lastCaptcha(neu).equals(text(reset, R.id.input_captcha_edit)));
		reset.findViewById(R.id.finish_button).performClick();
		assertEquals("请输入原账号密码", ShadowToast.getTextOfLatestToast());
		type(reset, R.id.password, "bad");
		reset.findViewById(R.id.finish_button).performClick();
		waitToast("原账号密码错误");
		type(reset, R.id.password, "pw");
		reset.findViewById(R.id.finish_button).performClick();
		Intent home = waitStarted(reset);
		// Success reopens the main tab with refreshMe; that intent is delivered by hand so the
		// "me" page shows the new number.
		assertTrue(home.getBooleanExtra("refreshMe", false));
		assertEquals("修改号码成功，自动登录通讯录", ShadowToast.getTextOfLatestToast());
		assertEquals(neu, pref("lastPhone"));
		assertNotNull(new UserDao().queryUserIdByNum(RenraBexApplication.databaseHelper.getReadableDatabase(), neu));
		assertNotEquals(before.getUpdateTime(), me().getUpdateTime()); // 换号改了资料的修改时间
		assertEquals(before.getCreateTime(), me().getCreateTime());
		tab.onNewIntent(home);
		Env.idleUntil(() -> neu.equals(text(tab, R.id.tv_phone)));
	}

	@Test // B10 我→个人资料→退出登录：确认后清 token（密码和用户留着），停止推送，回登录页，关主界面和资料页
	public void logout() throws Exception {
		ListTabActivity tab = AccountFixture.signedIn("13000030026", "韩退出", "pw");
		// Push is bound after sign-in, so the later unbinding and the logged stopWork call come
		// from logout.
		assertTrue(BaiduPushUtils.hasBind(tab)); // 登录后推送绑定成功
		tab.findViewById(R.id.me_button).performClick();
		Env.idleUntil(() -> tab.findViewById(R.id.rl_contact_data) != null
				&& tab.findViewById(R.id.rl_contact_data).hasOnClickListeners());
		tab.findViewById(R.id.rl_contact_data).performClick();
		EditPersonActivity edit = Env.next(tab);
		edit.findViewById(R.id.tv_log_off).performClick();
		press(waitDialog("退出登录"), true);
		// Logout clears only the token: the saved password stays, and both the profile screen and
		// the main tab close.
		assertEquals("null", pref("token"));
		assertEquals("pw", pref("ppd"));
		assertFalse(BaiduPushUtils.hasBind(tab));
		assertTrue(ShadowLog.getLogsForTag("PushManager").stream().anyMatch(l -> "stopWork".equals(l.msg)));
		assertEquals(LoginActivity.class.getName(), shadowOf(edit).getNextStartedActivity().getComponent().getClassName());
		assertTrue(edit.isFinishing());
		assertTrue(tab.isFinishing());
	}

	/** 以 token 在服务器上改名，返回服务器记下的修改时间 */
	private static long renamed(String token, String name) throws Exception {
		// The update time is read from the user object in the server's reply, so tests can wait
		// for the local row to match it.
		return ContactsFixture.upload(token, "user/modify.json", new JSONObject().put("userName", name))
				.getJSONObject("user").getLong("updateTime");
	}

	private static String text(android.app.Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}
}
