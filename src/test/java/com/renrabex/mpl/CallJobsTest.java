/*
 * Drives the dialer end to end under Robolectric and checks each outcome: a started ACTION_CALL
 * intent, a popup, an AlertDialog, a toast or a newly started screen. Each test signs in through
 * DialerFixture, then dials or taps list rows. Routing settings such as free calls on or off,
 * single or dual SIM and the default slot are written straight into
 * RenraBexApplication.sharedPreferences between steps, so later dials in the same test read the
 * new values. Work that finishes later, such as server requests, is awaited with Env.idleUntil
 * polling helpers that return once a UI condition holds.
 */
package com.renrabex.mpl;

import static com.renrabex.mpl.testutil.DialerFixture.signIn;
import static com.renrabex.mpl.testutil.DialerFixture.dial;
import static com.renrabex.mpl.testutil.DialerFixture.group;
import static com.renrabex.mpl.testutil.DialerFixture.list;
import static com.renrabex.mpl.testutil.DialerFixture.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.provider.CallLog;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;


import com.renrabex.mpl.network.HttpClientUtils;
import com.renrabex.mpl.service.RenrabexCallService;
import com.renrabex.mpl.testutil.DialerFixture;
import com.renrabex.mpl.testutil.Env;

import org.apache.http.message.BasicNameValuePair;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

/**
 * 拨出电话：拨号规则、拨打方式弹窗、免费回拨电话及其等待界面、默认拨号方式的建议；来电浮窗
 */
@RunWith(RobolectricTestRunner.class)
public class CallJobsTest {

	/**
	 * Fixed timestamp given to logCall, so call-log rows always carry the same time.
	 */
	private static final long T = new GregorianCalendar(2025, 2, 5, 10, 0).getTimeInMillis();

	@Before
	public void setUp() {
		Env.up();
	}

	/**
	 * Integers go through putInt and every other value is cast to String for putString, so any
	 * other type fails the cast. commit writes synchronously, so the very next dial already reads
	 * the new value.
	 */
	private static void pref(String key, Object value) {
		if (value instanceof Integer)
			RenraBexApplication.sharedPreferences.edit().putInt(key, (Integer) value).commit();
		else
			RenraBexApplication.sharedPreferences.edit().putString(key, (String) value).commit();
	}

	/**
	 * The latest popup stays the same object after dismiss, so isShowing reads false until a new
	 * dial shows a new one.
	 */
	private static PopupWindow popup() {
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	/**
	 * The tests expect this field to be emptied after a call is placed or a free call succeeds.
	 */
	private static String phoneText(ListTabActivity a) {
		return ((EditText) a.findViewById(R.id.phone)).getText().toString();
	}

	/** 拨出的电话：ACTION_CALL tel:号码，双卡时每个卡槽键都是 slot（单卡为 -1，即没有） */
	private static void assertCall(ListTabActivity a, String number, int slot) {
		// getNextStartedActivity removes the intent from the queue, so each assertCall checks
		// exactly one new activity start.
		Intent call = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:" + number, call.getDataString());
		// Every dual-SIM extra key must carry the same slot. A missing key reads back as -1, which
		// is how calls with no slot are checked.
		for (String key : RenraBexApplication.dualSimTypes)
			assertEquals(slot, call.getIntExtra(key, -1));
	}

	// D4 拨号规则：短号码直接拨打；长号码且开着免费电话时弹出选择；关了免费电话的双卡有默认卡时带卡槽拨打、无默认卡时弹出选择；通话记录行、T9 行同样
	@Test
	public void placeCallFollowsRoutingRule() throws Exception {
		ListTabActivity a = signIn("13000040301");
		// A short number is dialed at once, with no slot extras, and the field is cleared.
		dial(a, "10086");
		assertCall(a, "10086", -1);
		assertEquals("", phoneText(a));
		// A long number with free calls left at their default shows the popup with the free-call
		// row visible.
		dial(a, "13000040309");
		assertTrue(popup().isShowing());
		assertEquals(View.VISIBLE, popup().getContentView().findViewById(R.id.ll_renrabex_call).getVisibility());
		popup().dismiss();
		// With free calls off, dual SIM and default_sim 2, the call goes out directly on slot 1.
		// The stored default_sim is therefore one higher than the slot index.
		pref("renrabex_call", "off");
		pref("sim", 2);
		pref("default_sim", 2);
		dial(a, "13000040309");
		assertCall(a, "13000040309", 1);
		assertEquals("", phoneText(a));
		// default_sim 0 means no default card, so the popup returns, but with the free-call row
		// hidden.
		pref("default_sim", 0);
		dial(a, "13000040309");
		assertTrue(popup().isShowing());
		assertEquals(View.GONE, popup().getContentView().findViewById(R.id.ll_renrabex_call).getVisibility());
		popup().dismiss();

		// With default_sim 1, the call buttons on list rows dial on slot 0, both for the call-log
		// row and for the contact row.
		pref("default_sim", 1);
		a.findViewById(R.id.delete).performLongClick();
		DialerFixture.logCall("13000040308", CallLog.Calls.INCOMING_TYPE, T);
		group(list(a, 1), 0).findViewById(R.id.call).performClick();
		assertCall(a, "13000040308", 0);
		DialerFixture.deviceContact("吴十", "13000040307", null);
		DialerFixture.waitDeviceContacts(a, 1);
		// The typed digits leave the device contact as the first row of list 1.
		DialerFixture.type(a, "97");
		group(list(a, 1), 0).findViewById(R.id.call).performClick();
		assertCall(a, "13000040307", 0);
		// The field is cleared by work queued on the main looper, so the looper is drained before
		// the check.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("", phoneText(a));
		// 按名字匹配到的联系人没有号码：只提示，不拨
		DialerFixture.deviceContact("吴九", null, null);
		DialerFixture.waitDeviceContacts(a, 2);
		DialerFixture.type(a, "95");
		group(list(a, 1), 0).findViewById(R.id.call).performClick();
		assertEquals("此联系人无号码", ShadowToast.getTextOfLatestToast());
	}

	// D5 拨打方式弹窗：显示号码和剩余免费分钟，背景变暗；单卡为“普通电话”，双卡按默认卡显示卡名按钮并带卡槽拨打；取消关闭弹窗
	@Test
	public void callTypePopup() throws Exception {
		ListTabActivity a = signIn("13000040311");
		dial(a, "13000040319");
		final View v = popup().getContentView();
		assertEquals("13000040319", text(v, R.id.name));
		// Opening the popup dims the activity window to alpha 0.5, and closing it in any way must
		// restore 1.
		assertEquals(0.5f, a.getWindow().getAttributes().alpha, 0);
		// The remaining-minutes line fills in only after a reply arrives, so the test polls until
		// it has text; a new account shows 10 minutes.
		Env.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return text(v, R.id.tv_remain_minutes).length() > 0;
			}
		});
		assertEquals("你还剩余10分钟免费电话（每次呼叫仅需不到1KB流量）", text(v, R.id.tv_remain_minutes));
		// Single SIM shows only button 1, labeled as an ordinary call. Clicking it dials with no
		// slot, closes the popup and clears the field.
		assertEquals("普通电话", text(v, R.id.b_phone1_call));
		assertEquals(View.GONE, v.findViewById(R.id.b_phone2_call).getVisibility());
		v.findViewById(R.id.b_phone1_call).performClick();
		assertCall(a, "13000040319", -1);
		assertFalse(popup().isShowing());
		assertEquals(1f, a.getWindow().getAttributes().alpha, 0);
		assertEquals("", phoneText(a));

		// Dual SIM with no default shows both buttons: sim1_name where set, and the default name
		// for card 2. Button 2 dials slot 1.
		pref("sim", 2);
		pref("sim1_name", "移动");
		dial(a, "13000040319");
		View w = popup().getContentView();
		assertEquals("移动", text(w, R.id.b_phone1_call));
		assertEquals("卡2", text(w, R.id.b_phone2_call));
		w.findViewById(R.id.b_phone2_call).performClick();
		assertCall(a, "13000040319", 1);
		// default_sim 1 hides button 2, and button 1 dials slot 0. default_sim 2 hides button 1
		// instead.
		pref("default_sim", 1);
		dial(a, "13000040319");
		w = popup().getContentView();
		assertEquals(View.GONE, w.findViewById(R.id.b_phone2_call).getVisibility());
		w.findViewById(R.id.b_phone1_call).performClick();
		assertCall(a, "13000040319", 0);
		pref("default_sim", 2);
		dial(a, "13000040319");
		w = popup().getContentView();
		assertEquals(View.GONE, w.findViewById(R.id.b_phone1_call).getVisibility());
		assertEquals("卡2", text(w, R.id.b_phone2_call));
		// Cancel closes the popup and restores alpha, and no activity is started.
		w.findViewById(R.id.cancel_button).performClick();
		assertFalse(popup().isShowing());
		assertEquals(1f, a.getWindow().getAttributes().alpha, 0);
		assertEquals(null, shadowOf(a).getNextStartedActivity());
	}

	/**
	 * Polls until the latest AlertDialog is showing with exactly this title, then returns it. A
	 * dialog with any other title keeps it waiting.
	 */
	private static AlertDialog waitDialog(final String title) throws Exception {
		Env.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
				return d != null && d.isShowing() && title.equals(shadowOf(d).getTitle());
			}
		});
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/**
	 * Peeks instead of taking the intent, so it stays queued for a later getNextStartedActivity or
	 * Env.next.
	 */
	private static Intent waitStarted(final ListTabActivity a) throws Exception {
		Env.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(a).peekNextStartedActivity() != null;
			}
		});
		return shadowOf(a).peekNextStartedActivity();
	}

	/** 等免费电话请求的结果回到主线程：成功时号码框被清空 */
	private static void waitCleared(final ListTabActivity a) throws Exception {
		Env.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return phoneText(a).isEmpty();
			}
		});
	}

	/** 等应用启动下一个界面，并像系统一样打开它 */
	private static <T extends android.app.Activity> T waitAndOpen(ListTabActivity a) throws Exception {
		waitStarted(a);
		return Env.next(a);
	}

	// D6 免费回拨电话：打给自己、无网络、分钟不足时改提供普通电话（无网络时还可去设置）；成功则打开等待界面并清空号码；服务器拒绝时显示其消息并可重拨
	@Test
	public void freeCallBackCall() throws Exception {
		ListTabActivity a = signIn("13000040321");
		// With default_renrabex_call on, dialing skips the popup and tries a free call at once.
		// Each outcome then appears as a dialog or a started screen.
		pref("default_renrabex_call", "on");
		// Dialing the signed-in number itself is refused, and only an ordinary call is offered.
		dial(a, "13000040321");
		AlertDialog d = waitDialog("免费电话不能呼叫当前登录号码");
		assertArrayEquals(new CharSequence[] { "普通电话" }, shadowOf(d).getItems());
		shadowOf(d).clickOnItem(0);
		assertCall(a, "13000040321", -1);

		// With no network, the dialog also offers network settings, and item 1 opens the system
		// settings action.
		Env.setNetwork(-1, 0);
		dial(a, "13000040329");
		d = waitDialog("网络连接未开启，请检查你的网络设置");
		assertArrayEquals(new CharSequence[] { "普通电话", "设置网络" }, shadowOf(d).getItems());
		shadowOf(d).clickOnItem(1);
		assertEquals(Settings.ACTION_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());

		Env.setNetwork(android.net.ConnectivityManager.TYPE_WIFI, 0);
		dial(a, "13000040329");
		// On Wi-Fi the waiting screen starts with the dialed number as its name extra. The next
		// line removes it from the queue so later checks do not see it.
		Intent screen = waitStarted(a);
		shadowOf(a).getNextStartedActivity();
		assertEquals(RenrabexCallActivity.class.getName(), screen.getComponent().getClassName());
		assertEquals("13000040329", screen.getStringExtra("name"));
		waitCleared(a);
		// One successful free call uses one of the 10 starting minutes.
		assertEquals(1, DialerFixture.usedMinutes(a));

		// 用完其余 9 分钟
		for (int i = 0; i < 9; i++)
			HttpClientUtils.sendTokenPost(a, RenraBexApplication.URL + "/api/call/requestCall.json",
					new BasicNameValuePair("targetPhone", "13000040328"));
		// Nine more direct requests use up the remaining minutes, so this dial gets the
		// insufficient-minutes dialog.
		dial(a, "13000040329");
		d = waitDialog("免费电话时长不足一分钟，无法呼叫");
		assertArrayEquals(new CharSequence[] { "普通电话" }, shadowOf(d).getItems());

		// An invalid token makes the server reject the request. The dialog shows the server's
		// message and adds a redial item.
		RenraBexApplication.token = "expired";
		dial(a, "13000040329");
		d = waitDialog("登录状态已过期，请重新登录");
		assertArrayEquals(new CharSequence[] { "普通电话", "重拨" }, shadowOf(d).getItems());
	}

	/**
	 * Encodes a blank RGB image of the given size as PNG bytes. It serves as the contact photo, so
	 * its width of 7 identifies it on the waiting screen.
	 */
	private static byte[] png(int width, int height) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
		return out.toByteArray();
	}

	// D7 免费电话等待界面：名字、本机联系人头像、播放等待音；取消则停止播放、关闭并通知服务器取消；30 秒没有接通则提示失败并关闭
	@Test
	public void waitingScreenPlaysCancelsAndTimesOut() throws Exception {
		// Collects every MediaPlayer shadow as it is created: index 0 belongs to the first waiting
		// screen and index 1 to the second.
		final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
		ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
			public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
				players.add(shadow);
			}
		});
		ListTabActivity a = signIn("13000040341");
		// 宿主的播放器：等待音当作与等待一样长
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + a.getPackageName() + "/"
				+ R.raw.renrabex_call_waiting), new ShadowMediaPlayer.MediaInfo(30000, 0));
		// A device contact with a photo plus a call-log row for the same number, so tapping the
		// row's call button starts a free call to a known contact.
		DialerFixture.deviceContact("周九", "13000040349", png(7, 5));
		DialerFixture.logCall("13000040349", CallLog.Calls.INCOMING_TYPE, T);
		pref("default_renrabex_call", "on");
		group(list(a, 1), 0).findViewById(R.id.call).performClick();
		RenrabexCallActivity screen = waitAndOpen(a);
		// The screen shows the contact's name instead of the number, and the drawable width of 7
		// proves the contact photo was loaded.
		assertEquals("周九", ((TextView) screen.findViewById(R.id.tv_call_name)).getText());
		assertEquals(7, ((ImageView) screen.findViewById(R.id.civ_display_photo)).getDrawable().getIntrinsicWidth());
		ShadowMediaPlayer player = players.get(0);
		assertEquals(R.raw.renrabex_call_waiting, player.getSourceResId());
		assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
		assertEquals(1, DialerFixture.usedMinutes(a));
		// Closing stops playback and finishes the screen. The cancel request then returns the
		// minute, so used minutes drop back to 0 once the success toast appears.
		screen.findViewById(R.id.b_close).performClick();
		assertEquals(ShadowMediaPlayer.State.STOPPED, player.getState());
		assertTrue(screen.isFinishing());
		Env.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return "取消免费通话成功".equals(ShadowToast.getTextOfLatestToast());
			}
		});
		assertEquals(0, DialerFixture.usedMinutes(a));

		group(list(a, 1), 0).findViewById(R.id.call).performClick();
		// The second screen is built by hand so its controller can later drive pause, stop and
		// destroy. The queued intent is then removed.
		ActivityController<RenrabexCallActivity> second = Robolectric.buildActivity(RenrabexCallActivity.class, waitStarted(a)).setup();
		shadowOf(a).getNextStartedActivity();
		screen = second.get();
		assertFalse(screen.isFinishing());
		// Advancing the main looper by 30 seconds with no answer triggers the timeout: a failure
		// toast, and the screen finishes.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		assertEquals("拨号失败，请重试", ShadowToast.getTextOfLatestToast());
		assertTrue(screen.isFinishing());
		// 系统随后销毁这个界面：等待音停下，播放器释放
		second.pause().stop().destroy();
		assertEquals(ShadowMediaPlayer.State.END, players.get(1).getState());
	}

	/**
	 * The suggestion dialog uses the SweetAlert layout, so its title is read from that library's
	 * title_text view in the dialog's decor view.
	 */
	private static String dialogTitle() {
		return text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), cn.pedant.SweetAlert.R.id.title_text);
	}

	// D8 同一方式连续拨三次后建议设为默认：免费电话“是”→ 默认免费电话拨号；普通电话“否”→ 只记下已问过，免费电话仍开着
	@Test
	public void suggestDefaultDialModeAfterThreeCalls() throws Exception {
		// The dial counters are static fields of RenrabexCallService and outlive a single test, so
		// they are set back to 0 before counting to three.
		ReflectionHelpers.setStaticField(RenrabexCallService.class, "renrabexCallTimes", 0);
		ReflectionHelpers.setStaticField(RenrabexCallService.class, "simTimes", 0);
		ListTabActivity a = signIn("13000040351");
		// Each round picks the popup's free-call button, waits for the waiting screen and removes
		// it from the queue, then waits for the field to clear before dialing again.
		for (int i = 0; i < 3; i++) {
			dial(a, "13000040359");
			popup().getContentView().findViewById(R.id.b_renrabex_call).performClick();
			waitStarted(a);
			shadowOf(a).getNextStartedActivity();
			waitCleared(a);
		}
		Env.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return "默认免费电话拨号".equals(dialogTitle());
			}
		});
		// Confirming stores default_renrabex_call as on and sets setted_default_sim.
		ShadowDialog.getLatestDialog().findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
		assertEquals("on", RenraBexApplication.sharedPreferences.getString("default_renrabex_call", null));
		assertTrue(RenraBexApplication.sharedPreferences.getBoolean("setted_default_sim", false));

		// Clearing every preference brings back the defaults, so the popup appears again for the
		// ordinary-call round.
		RenraBexApplication.sharedPreferences.edit().clear().commit();
		for (int i = 0; i < 3; i++) {
			dial(a, "13000040359");
			popup().getContentView().findViewById(R.id.b_phone1_call).performClick();
			assertCall(a, "13000040359", -1);
		}
		// Declining still sets setted_default_sim and leaves renrabex_call at its default of on.
		assertEquals("默认普通电话拨号", dialogTitle());
		ShadowDialog.getLatestDialog().findViewById(cn.pedant.SweetAlert.R.id.cancel_button).performClick();
		assertTrue(RenraBexApplication.sharedPreferences.getBoolean("setted_default_sim", false));
		assertEquals("on", RenraBexApplication.sharedPreferences.getString("renrabex_call", "on"));
	}

	// X2 来电浮窗：来电状态广播响铃时，圈子成员的号码在系统窗口显示“圈子名  成员名”，陌生号码不显示；挂断时移除
	@Test
	public void incomingCallOverlayNamesCircleMember() throws Exception {
		DialerFixture.signInWithMember("13000040361", "13000040362", "王小明");
		Context app = RuntimeEnvironment.getApplication();
		// The window manager's view count is taken first, so the overlay is measured as exactly
		// one added view.
		ShadowWindowManagerImpl windows = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
		int before = windows.getViews().size();
		// A stranger's number adds no view. A member's number adds one, showing the circle name
		// and the member name separated by two spaces. The idle state removes it again.
		phoneState(TelephonyManager.EXTRA_STATE_RINGING, "13000040369");
		assertEquals(before, windows.getViews().size());
		phoneState(TelephonyManager.EXTRA_STATE_RINGING, "13000040362");
		assertEquals(before + 1, windows.getViews().size());
		assertEquals("同事  王小明", text(windows.getViews().get(before), R.id.tv_info));
		phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);
		assertEquals(before, windows.getViews().size());
	}

	/**
	 * Broadcasts the phone-state change with the state and incoming number, then drains the main
	 * looper so the receiver has run before any assertion.
	 */
	private static void phoneState(String state, String number) {
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
				.putExtra(TelephonyManager.EXTRA_STATE, state).putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number));
		shadowOf(Looper.getMainLooper()).idle();
	}
}
