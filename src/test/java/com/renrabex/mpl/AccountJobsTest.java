/*
 * Robolectric tests driving the account screens end to end against a stub server. Each test builds
 * activities, types into fields through the AccountFixture helpers and clicks buttons. It then
 * waits on toasts, dialogs or the next started activity. Results are checked through the UI,
 * shared preferences, local SQLite tables and the captchas recorded by StubServer. setUp resets
 * the shared static state first, so no test depends on state left by another.
 */
package com.renrabex.mpl;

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
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.renrabex.mpl.dao.TagDao;
import com.renrabex.mpl.dao.UserDao;
import com.renrabex.mpl.network.HttpClientUtils;
import com.renrabex.mpl.po.User;
import com.renrabex.mpl.service.BackupServiece;
import com.renrabex.mpl.testutil.AccountFixture;
import com.renrabex.mpl.testutil.CircleFixture;
import com.renrabex.mpl.testutil.Env;
import com.renrabex.stub.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.time.Duration;

import javax.imageio.ImageIO;

/**
 * 账号：登录、注册、验证码、找回和修改密码（B1–B8）
 */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
	/**
	 * Toast text every successful captcha request must show; shared by several tests.
	 */
	private static final String SENT = "验证码已发送，请注意查收短信";
	private final Context app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		Env.up();
		AccountFixture.resetCountdowns();
		// Static fields keep their values across tests in one process, so the sync flag and the
		// token are cleared here.
		BackupServiece.syncDownIsRunning = false;
		RenraBexApplication.token = null;
	}

	@Test // B1 登录：两项必填；无网络→"设置网络"；连不上服务器→超时；Wi-Fi 下登录，存下用户、电话、标签、拼音、头像和二维码，拉备份，进主界面
	public void login() throws Exception {
		long id = registerWithAvatar("13000030001", "李登录", "pw1");
		// Starting with both fields empty checks the required-field toasts in order: account
		// first, then password.
		LoginActivity login = loginScreen("", "");
		login.findViewById(R.id.login_button).performClick();
		assertEquals("请输入账号", ShadowToast.getTextOfLatestToast());
		type(login, R.id.mobile_num_text, "13000030001");
		login.findViewById(R.id.login_button).performClick();
		assertEquals("请输入密码", ShadowToast.getTextOfLatestToast());
		type(login, R.id.password_text, "pw1");
		Env.setNetwork(-1, 0);
		login.findViewById(R.id.login_button).performClick();
		// With the network switched off, confirming the dialog must start the system settings
		// screen.
		press(waitDialog("设置网络"), true);
		assertEquals(Settings.ACTION_SETTINGS, shadowOf(login).getNextStartedActivity().getAction());

		Env.setNetwork(ConnectivityManager.TYPE_WIFI, 0);
		String url = RenraBexApplication.URL;
		// The base URL is pointed elsewhere so the request fails with the timeout toast; it is
		// restored before the next click so later steps reach the stub server.
		RenraBexApplication.URL = "http://127.0.0.3:9";
		login.findViewById(R.id.login_button).performClick();
		waitToast("网络连接超时");
		RenraBexApplication.URL = url;
		login.findViewById(R.id.login_button).performClick();
		assertEquals(ListTabActivity.class.getName(), waitStarted(login).getComponent().getClassName());
		// A successful login stores phone, password, user id and an accepted token in preferences,
		// and records today's date.
		assertEquals("13000030001", pref("lastPhone"));
		assertEquals("pw1", pref("ppd"));
		assertEquals(id, RenraBexApplication.sharedPreferences.getLong("lastUserId", 0));
		assertTrue(AccountFixture.accepted(pref("token")));
		assertEquals(AccountFixture.today(), LoginActivity.loginDate);
		SQLiteDatabase db = RenraBexApplication.databaseHelper.getReadableDatabase();
		User user = new UserDao().queryUserByUserId(db, id);
		assertEquals("李登录", user.getUserName());
		// The avatar and QR image files must have been saved in app storage under the names stored
		// on the user row.
		assertTrue(app.getFileStreamPath(user.getUserPhoto()).exists());
		assertTrue(app.getFileStreamPath(user.getUserCode()).exists());
		assertEquals(1, DatabaseUtils.queryNumEntries(db, "t_user_phone", "user_id=" + id));
		assertEquals("甲", new TagDao().queryUserTagByUserId(db, id).get(0).getTagValue());
		assertEquals(1, DatabaseUtils.queryNumEntries(db, "lr_name_pinyin", "display_name='李登录'"));
		// The address-book row is written asynchronously, so the test idles until it appears
		// instead of asserting at once.
		Env.idleUntil(() -> DatabaseUtils.queryNumEntries(db, "t_address_book", "owner_id=" + id) == 1);
	}

	@Test // B1 移动网络：4G 下没登录过的号码先确认，登录过的直接登；3G 总要确认；密码错显示服务器的消息
	public void loginOnMobileNetwork() throws Exception {
		Env.register("13000030002", "王移动", "pw2");
		LoginActivity login = loginScreen("13000030002", "bad");
		// On LTE a number that has never logged in needs confirmation; the first try uses a wrong
		// password to check the server's error message.
		Env.setNetwork(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE);
		login.findViewById(R.id.login_button).performClick();
		press(waitDialog("确认登录"), true);
		waitToast("用户名或密码错误");
		type(login, R.id.password_text, "pw2");
		login.findViewById(R.id.login_button).performClick();
		press(waitDialog("确认登录"), true);
		assertEquals(ListTabActivity.class.getName(), waitStarted(login).getComponent().getClassName());

		// The same number after one successful login skips the confirmation and shows the progress
		// dialog at once.
		login = loginScreen("13000030002", "pw2");
		login.findViewById(R.id.login_button).performClick();
		assertEquals("正在验证中", ((cn.pedant.SweetAlert.SweetAlertDialog) ShadowDialog.getLatestDialog()).getTitleText());
		assertEquals(ListTabActivity.class.getName(), waitStarted(login).getComponent().getClassName());
		// Switching to UMTS brings the confirmation back even for this known number.
		Env.setNetwork(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_UMTS);
		login.findViewById(R.id.login_button).performClick();
		waitDialog("确认登录");
	}

	@Test // B2 输入登录过的号码时显示其头像，别的号码显示默认头像
	public void avatarOfKnownNumber() throws Exception {
		registerWithAvatar("13000030003", "孙头像", "pw3");
		// Signing in once saves this number's avatar locally, so a fresh login screen can show it.
		Env.signIn("13000030003", "pw3");
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		ImageView photo = (ImageView) login.findViewById(R.id.login_photo);
		// The main looper is idled so the avatar lookup finishes before the drawable is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertNotEquals(R.drawable.default_photo, shadowOf(photo.getDrawable()).getCreatedFromResId());
		// An unknown number switches the photo back to the default drawable.
		type(login, R.id.mobile_num_text, "13000030009");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(R.drawable.default_photo, shadowOf(photo.getDrawable()).getCreatedFromResId());
	}

	@Test // B3 注册第一步：号码取自本机；已注册→提示并回登录页；不支持短信的号码、空号码→提示
	public void registerNumberChecks() throws Exception {
		Env.register("13000030004", "赵已注", "pw4");
		// The device line number carries a country code and dashes; the first step must show it
		// reduced to the bare eleven digits.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number("+86 130-0003-0004");
		RegisterStep1Activity step1 = Robolectric.buildActivity(RegisterStep1Activity.class).setup().get();
		assertEquals("13000030004", text(step1, R.id.input_mobile_num));
		step1.findViewById(R.id.next_button).performClick();
		Intent back = waitStarted(step1);
		assertEquals(LoginActivity.class.getName(), back.getComponent().getClassName());
		assertEquals("13000030004", back.getStringExtra("phone"));
		assertEquals("此用户已注册，直接登录", ShadowToast.getTextOfLatestToast());
		// A short all-digit number and a dashed one give different messages, and an empty field
		// shows the string resource's prompt.
		type(step1, R.id.input_mobile_num, "1300003");
		step1.findViewById(R.id.next_button).performClick();
		waitToast("此号码不支持短信或语音验证注册，无法进行下一步操作，请重新输入");
		type(step1, R.id.input_mobile_num, "130-0003");
		step1.findViewById(R.id.next_button).performClick();
		waitToast("手机号码格式不正确");
		type(step1, R.id.input_mobile_num, "");
		step1.findViewById(R.id.next_button).performClick();
		assertEquals(app.getString(R.string.input_user_name), ShadowToast.getTextOfLatestToast());
	}

	@Test // B4 打开第二步即发验证码，59 秒倒计时后才能重发；收到含"验证码"的短信时自动填入
	public void captchaResendAndSms() throws Exception {
		String phone = "13000030005";
		Activity step2 = Robolectric.buildActivity(RegisterStep2Activity.class,
				new Intent(app, RegisterStep2Activity.class).putExtra("phone", phone)).setup().get();
		waitToast(SENT);
		Button resend = (Button) step2.findViewById(R.id.resend_button);
		// The countdown starts at 59 when the screen opens; after 30 seconds the button is still
		// disabled, and after 61 in all it is enabled with the resend label.
		assertEquals("59", resend.getText().toString());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		assertFalse(resend.isEnabled());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
		assertTrue(resend.isEnabled());
		assertEquals(app.getString(R.string.resend), resend.getText().toString());
		// Toast history is cleared so waitToast must see a new toast from the resend, not the
		// first one.
		ShadowToast.reset();
		resend.performClick();
		assertFalse(resend.isEnabled());
		waitToast(SENT);

		// An SMS without the keyword leaves the field empty; one containing the keyword and the
		// real captcha fills it in.
		AccountFixture.sms("你好 123456");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("", text(step2, R.id.input_captcha_edit));
		String code = StubServer.lastCaptcha(phone);
		AccountFixture.sms("【明片来】你的验证码是" + code + "，请勿告诉他人");
		Env.idleUntil(() -> code.equals(text(step2, R.id.input_captcha_edit)));
	}

	@Test // B3→B5→B6 新号码注册：第一步→第二步（空或错的验证码被拒）→第三步（姓名、密码必填）→自动登录进主界面
	public void registerNewNumber() throws Exception {
		String phone = "13000030006";
		// A second registered account supplies the inviter number typed in step three.
		Env.register("13000030007", "钱邀请", "pw7");
		LoginActivity login = loginScreen(phone, "");
		login.findViewById(R.id.new_user_button).performClick();
		// Step one opens prefilled with the number typed on the login screen.
		RegisterStep1Activity step1 = Env.next(login);
		assertEquals(phone, text(step1, R.id.input_mobile_num));
		step1.findViewById(R.id.next_button).performClick();
		RegisterStep2Activity step2 = waitNext(step1);
		waitToast(SENT);
		step2.findViewById(R.id.next_button).performClick();
		assertEquals("请填入短信验证码", ShadowToast.getTextOfLatestToast());
		// A made-up code must be rejected with the wrong-code toast before the real one from
		// StubServer is entered.
		type(step2, R.id.input_captcha_edit, "0000000");
		step2.findViewById(R.id.next_button).performClick();
		waitToast("验证码错误");
		type(step2, R.id.input_captcha_edit, StubServer.lastCaptcha(phone));
		step2.findViewById(R.id.next_button).performClick();
		RegisterStep3Activity step3 = waitNext(step2);

		// Step three checks its required fields in order: name first, then password.
		step3.findViewById(R.id.btn_right).performClick();
		assertEquals("请输入你的姓名", ShadowToast.getTextOfLatestToast());
		type(step3, R.id.input_your_name_edit, "吴新人");
		step3.findViewById(R.id.btn_right).performClick();
		assertEquals("请输入密码", ShadowToast.getTextOfLatestToast());
		type(step3, R.id.set_password_edit, "pw6");
		type(step3, R.id.et_inviter_phone, "13000030007");
		step3.findViewById(R.id.btn_right).performClick();
		assertEquals(ListTabActivity.class.getName(), waitStarted(step3).getComponent().getClassName());
		assertEquals("注册成功，自动登录通讯录", ShadowToast.getTextOfLatestToast());
		assertEquals(phone, pref("lastPhone"));
		assertEquals("pw6", pref("ppd"));
		assertTrue(AccountFixture.accepted(pref("token")));
		// The new user's id is read back from preferences and must match a local user row with the
		// entered name.
		long id = RenraBexApplication.sharedPreferences.getLong("lastUserId", 0);
		assertEquals("吴新人", new UserDao().queryUserByUserId(RenraBexApplication.databaseHelper.getReadableDatabase(), id).getUserName());
		assertEquals(AccountFixture.today(), LoginActivity.loginDate);
	}

	@Test // B6 圈子里被邀请的号码：第三步已填好姓名和邀请人；完成前号码已在别处激活（1004）→提示后带号码回登录页
	public void registerInvitedNumberActivatedElsewhere() throws Exception {
		String phone = "13000030008";
		Env.register("13000030012", "许圈主", CircleFixture.PWD);
		// Adding the number to a circle as a member makes it an invited number, so step three
		// opens with the name and inviter already filled.
		CircleFixture.member("13000030012", CircleFixture.circle("13000030012", "同学"), phone, "郑受邀");
		RegisterStep3Activity step3 = invitedStep3(phone);
		assertEquals("郑受邀", text(step3, R.id.input_your_name_edit));
		assertEquals("13000030012", text(step3, R.id.et_inviter_phone));
		// Registering the same number through Env while step three is open stands in for
		// activation on another device, so the final submit gets the already-registered result.
		Env.register(phone, "郑别处", "pw8");
		type(step3, R.id.set_password_edit, "pw8");
		step3.findViewById(R.id.btn_right).performClick();
		Intent back = waitStarted(step3);
		assertEquals(LoginActivity.class.getName(), back.getComponent().getClassName());
		assertEquals(phone, back.getStringExtra("phone"));
		assertEquals("此号码已注册成功，请登录", ShadowToast.getTextOfLatestToast());
	}

	@Test // B6 被邀请的号码在本机已存为用户：注册后本机那条用户记下服务器的新修改时间，创建时间不变
	public void registerInvitedNumberStoredHere() throws Exception {
		String phone = "13000030014";
		Env.register("13000030015", "孔圈主", CircleFixture.PWD);
		// Creating the member returns the contact's user id, which the local row reuses so that
		// registration updates that same row.
		long userId = CircleFixture.as("13000030015", "member/create", "circleId", "" + CircleFixture.circle("13000030015", "同事"),
				"memberName", "孔受邀", "memberPhone", phone).getJSONObject("contact").getLong("userId");
		SQLiteDatabase db = RenraBexApplication.databaseHelper.getWritableDatabase();
		// The asserts below expect this row's create and update times to start at 1, so an update
		// time other than 1 shows the server's value was written.
		new UserDao().insert(db, new User(userId, phone, "孔受邀", null, null, 0, 1, 1, 0, 0));
		RegisterStep3Activity step3 = invitedStep3(phone);
		type(step3, R.id.set_password_edit, "pw9");
		step3.findViewById(R.id.btn_right).performClick();
		assertEquals(ListTabActivity.class.getName(), waitStarted(step3).getComponent().getClassName());
		User stored = new UserDao().queryUserByUserId(db, userId);
		assertNotEquals(1, stored.getUpdateTime());
		assertEquals(1, stored.getCreateTime());
	}

	@Test // B7 忘记密码：登录页→第一步（已注册的号码直接往下）→验证码→重设密码（B8）→主界面，新密码能登录
	public void forgotPassword() throws Exception {
		String phone = "13000030010";
		Env.register(phone, "周忘记", "old");
		LoginActivity login = loginScreen(phone, "");
		// The can't-log-in button reuses the registration steps; for a registered number step one
		// moves on instead of returning to login.
		login.findViewById(R.id.unable_log_button).performClick();
		RegisterStep1Activity step1 = Env.next(login);
		step1.findViewById(R.id.next_button).performClick();
		RegisterStep2Activity step2 = waitNext(step1);
		waitToast(SENT);
		type(step2, R.id.input_captcha_edit, StubServer.lastCaptcha(phone));
		step2.findViewById(R.id.next_button).performClick();
		ResetPasswordActivity reset = waitNext(step2);
		type(reset, R.id.reset_password_edit, "new");
		reset.findViewById(R.id.finish_button).performClick();
		assertEquals(ListTabActivity.class.getName(), waitStarted(reset).getComponent().getClassName());
		assertEquals("重置密码成功，自动登录通讯录", ShadowToast.getTextOfLatestToast());
		assertEquals(phone, pref("lastPhone"));
		assertEquals("new", pref("ppd"));
		// Logging in elsewhere with the new password shows the server accepted the change, not
		// just the local preferences.
		assertNotNull(AccountFixture.loginElsewhere(phone, "new"));
	}

	@Test // B8 我→修改密码：空密码提示；设好后存新密码、换新 token，回主界面
	public void changePasswordFromMe() throws Exception {
		String phone = "13000030011";
		ListTabActivity tab = AccountFixture.signedIn(phone, "冯改密", "old");
		AccountFixture.meTool(tab, R.string.change_password);
		ResetPasswordActivity reset = Env.next(tab);
		// Submitting with an empty field first checks the required-password toast.
		reset.findViewById(R.id.finish_button).performClick();
		assertEquals("请输入密码", ShadowToast.getTextOfLatestToast());
		// The token saved before the change must be replaced by a different one that the server
		// still accepts.
		String before = pref("token");
		type(reset, R.id.reset_password_edit, "new");
		reset.findViewById(R.id.finish_button).performClick();
		assertEquals(ListTabActivity.class.getName(), waitStarted(reset).getComponent().getClassName());
		assertEquals("new", pref("ppd"));
		assertNotEquals(before, pref("token"));
		assertTrue(AccountFixture.accepted(pref("token")));
		assertEquals(phone, pref("lastPhone"));
	}

	/** 被邀请的号码打开第二步，填入短信验证码，进到第三步 */
	private RegisterStep3Activity invitedStep3(String phone) throws Exception {
		Activity step2 = Robolectric.buildActivity(RegisterStep2Activity.class,
				new Intent(app, RegisterStep2Activity.class).putExtra("phone", phone)).setup().get();
		// Waits for the captcha toast so StubServer has recorded a code before it is read.
		waitToast(SENT);
		type(step2, R.id.input_captcha_edit, StubServer.lastCaptcha(phone));
		step2.findViewById(R.id.next_button).performClick();
		return waitNext(step2);
	}

	private LoginActivity loginScreen(String phone, String password) {
		// Builds and fully sets up a fresh login activity, then types the given phone and password
		// into it.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(login, R.id.mobile_num_text, phone);
		type(login, R.id.password_text, password);
		return login;
	}

	private static String text(Activity a, int id) {
		// Reads a TextView's current text, including an EditText's, as a String.
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** 注册用户，给他传一张头像、设一个标签（服务器上的数据） */
	private long registerWithAvatar(String phone, String name, String password) throws Exception {
		long id = Env.register(phone, name, password);
		// The token from a separate login goes into the static field so the upload calls below are
		// authenticated.
		RenraBexApplication.token = AccountFixture.loginElsewhere(phone, password);
		ByteArrayOutputStream jpg = new ByteArrayOutputStream();
		// A blank 8x8 JPEG is enough for the server to store an avatar for this user.
		ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", jpg);
		HttpClientUtils.tokenUploadFile(app, new ByteArrayInputStream(jpg.toByteArray()),
				RenraBexApplication.URL + "/api/user/image.json?imageFormat=jpg");
		// Posts a single-tag modify request; the login test later expects this tag's value in the
		// local database.
		HttpClientUtils.tokenUploadFile(app, new ByteArrayInputStream(
				"{\"userTags\":[{\"dataType\":1,\"tagName\":\"公司\",\"tagValue\":\"甲\"}]}".getBytes("UTF-8")),
				RenraBexApplication.URL + "/api/user/modify.json");
		return id;
	}
}
