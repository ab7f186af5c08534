/*
 * Checks the call-settings screens: the settings menu, free-call settings with quota and card
 * recharge, and the SIM type, slot name and default SIM screens. Screens are either built directly
 * with Robolectric or reached from the dialer through Env.next. Results are handed back to the
 * calling screen with receiveResult, as the system would do. State lives in
 * RenraBexApplication.sharedPreferences, and quota on the stub server, so the assertions read
 * preferences and on-screen text. Server replies are awaited with Env.waitToast or idleUntil.
 */
package com.renrabex.mpl;

import static com.renrabex.mpl.testutil.DialerFixture.signIn;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.renrabex.mpl.testutil.DialerFixture;
import com.renrabex.mpl.testutil.Env;
import com.renrabex.stub.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

/**
 * 通话设置：设置菜单、免费电话设置与时长、充值卡充值、单双卡、卡槽名称、默认拨号卡
 */
@RunWith(RobolectricTestRunner.class)
public class CallSettingsJobsTest {

	@Before
	public void setUp() {
		Env.up();
	}

	/**
	 * Searches the whole decor view, so any view id in the activity's window is found.
	 */
	private static String text(Activity a, int id) {
		return DialerFixture.text(a.getWindow().getDecorView(), id);
	}

	/**
	 * Returns the resource the view's drawable was created from, which tells switch_on apart from
	 * switch_off.
	 */
	private static int image(Activity a, int id) {
		return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	// S1 通话设置菜单（“我”页工具“通话设置”打开它）：免费电话设置等待结果并把结果转回，单双卡设置直接打开
	@Test
	public void callSettingsMenu() {
		Activity s = Robolectric.buildActivity(CallSetActivity.class, new Intent(RuntimeEnvironment.getApplication(),
				CallSetActivity.class)).setup().get();
		assertEquals("通话设置", text(s, R.id.tv_title));
		s.findViewById(R.id.rl_renrabex_call_set).performClick();
		// Free-call settings opens for a result. Whatever code it returns, 2601 here, becomes the
		// menu's own result code.
		Intent free = shadowOf(s).getNextStartedActivityForResult().intent;
		assertEquals(RenrabexCallSetActivity.class.getName(), free.getComponent().getClassName());
		shadowOf(s).receiveResult(free, 2601, null);
		assertEquals(2601, shadowOf(s).getResultCode());
		// SIM settings opens with a plain start, not for a result.
		s.findViewById(R.id.rl_sim_set).performClick();
		assertEquals(SimSetActivity.class.getName(), shadowOf(s).getNextStartedActivity().getComponent().getClassName());
	}

	/** 从拨号页菜单“免费电话设置”打开，等时长查好 */
	private static RenrabexCallSetActivity openFreeCallSettings(ListTabActivity a) throws Exception {
		// ib_right1 opens a popup menu whose free-call settings entry starts the screen. The toast
		// marks the end of the quota query, so the screen's fields are filled by the time it
		// returns.
		a.findViewById(R.id.ib_right1).performClick();
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.tv_renrabex_call_set).performClick();
		RenrabexCallSetActivity s = Env.next(a);
		Env.waitToast("获取我的免费通话时长成功");
		return s;
	}

	// S2 免费电话设置：显示剩余、已用、积分、充值卡分钟和兑换比例；开关免费电话（关时隐藏默认开关）与默认免费电话拨号
	@Test
	public void freeCallSettingsWithQuota() throws Exception {
		ListTabActivity a = signIn("13000040402");
		RenrabexCallSetActivity s = openFreeCallSettings(a);
		// A new account has 10 minutes remaining, all from points, with 0 used and 0 card minutes;
		// the rule text gives 10 points per minute.
		assertEquals("10分钟", text(s, R.id.tv_remain_minutes));
		assertEquals("已使用0分钟", text(s, R.id.tv_used_minutes));
		assertEquals("10分钟", text(s, R.id.tv_integral_minutes));
		assertEquals("0分钟", text(s, R.id.tv_card_minutes));
		assertEquals("1、积分兑换规则：积分会自动兑换成免费电话时长，每[10]积分可兑换1分钟，打免费电话会消耗积分",
				text(s, R.id.tv_exchange_rate));
		assertEquals(R.drawable.switch_on, image(s, R.id.iv_renrabex_call));
		assertEquals(R.drawable.switch_off, image(s, R.id.iv_default_call));

		// Each switch saves on or off and shows a toast. Turning free calls off also hides the
		// default switch.
		s.findViewById(R.id.iv_default_call).performClick();
		assertEquals("打开默认免费电话拨号", ShadowToast.getTextOfLatestToast());
		assertEquals("on", RenraBexApplication.sharedPreferences.getString("default_renrabex_call", null));
		assertEquals(R.drawable.switch_on, image(s, R.id.iv_default_call));
		s.findViewById(R.id.iv_renrabex_call).performClick();
		assertEquals("关闭免费电话", ShadowToast.getTextOfLatestToast());
		assertEquals("off", RenraBexApplication.sharedPreferences.getString("renrabex_call", null));
		assertEquals(View.GONE, s.findViewById(R.id.iv_default_call).getVisibility());

		// 再次打开时按保存的状态显示
		s = Robolectric.buildActivity(RenrabexCallSetActivity.class).setup().get();
		assertEquals(R.drawable.switch_off, image(s, R.id.iv_renrabex_call));
		assertEquals(View.GONE, s.findViewById(R.id.iv_default_call).getVisibility());
		s.findViewById(R.id.iv_renrabex_call).performClick();
		assertEquals("打开免费电话", ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, s.findViewById(R.id.iv_default_call).getVisibility());
		assertEquals(R.drawable.switch_on, image(s, R.id.iv_default_call));
		s.findViewById(R.id.iv_default_call).performClick();
		assertEquals("关闭默认免费电话拨号", ShadowToast.getTextOfLatestToast());
		assertEquals("off", RenraBexApplication.sharedPreferences.getString("default_renrabex_call", null));
	}

	// S3 充值卡充值：卡号必填；服务器不认识的卡被拒绝；登记过的卡加上分钟，返回后免费电话设置重新查时长
	@Test
	public void rechargeByCard() throws Exception {
		ListTabActivity a = signIn("13000040403");
		RenrabexCallSetActivity s = openFreeCallSettings(a);
		s.findViewById(R.id.b_recharge).performClick();
		assertEquals(RechargeActivity.class.getName(), shadowOf(s).getNextStartedActivityForResult().intent.getComponent().getClassName());
		s.findViewById(R.id.rl_rechargeable_card).performClick();
		// The intent is only peeked, so Env.next can still open it, and it is kept to return the
		// result later.
		Intent open = shadowOf(s).peekNextStartedActivityForResult().intent;
		RechargeActivity r = Env.next(s);
		assertEquals("充值卡充值", text(r, R.id.tv_title));
		// An empty card number stops at a toast.
		r.findViewById(R.id.b_recharge).performClick();
		assertEquals("请输入充值卡卡号", ShadowToast.getTextOfLatestToast());
		EditText code = (EditText) r.findViewById(R.id.cet_recharge_code);
		// The server rejects an unregistered card, and the screen stays open.
		code.setText("NO-SUCH-CARD");
		r.findViewById(R.id.b_recharge).performClick();
		Env.waitToast("充值卡无效");
		assertFalse(r.isFinishing());
		StubServer.registerRechargeCard("DIALER-CARD-403", 30);
		// The spaces around the number are still accepted. Success finishes the screen with result
		// 2901.
		code.setText(" DIALER-CARD-403 ");
		r.findViewById(R.id.b_recharge).performClick();
		Env.waitToast("充值成功，获得30分钟免费通话");
		assertTrue(r.isFinishing());
		assertEquals(2901, shadowOf(r).getResultCode());

		// Handing 2901 back makes the settings screen query again: card minutes become 30 and
		// remaining becomes 10 + 30 = 40.
		shadowOf(s).receiveResult(open, 2901, null);
		final Activity set = s;
		Env.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return "30分钟".equals(text(set, R.id.tv_card_minutes));
			}
		});
		assertEquals("40分钟", text(s, R.id.tv_remain_minutes));
	}

	private static SimSetActivity simSet() {
		return Robolectric.buildActivity(SimSetActivity.class).setup().get();
	}

	/**
	 * Clicks the row, checks the chooser's items in order, picks item which, and asserts the
	 * dialog closed.
	 */
	private static AlertDialog choose(Activity a, int row, CharSequence[] items, int which) {
		a.findViewById(row).performClick();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertArrayEquals(items, shadowOf(d).getItems());
		shadowOf(d).clickOnItem(which);
		assertFalse(d.isShowing());
		return d;
	}

	// S4 单双卡：选“双卡”保存 sim=2 并显示卡名与默认卡，选“单卡”保存 sim=1 并收起
	@Test
	public void simModeSingleOrDual() {
		SimSetActivity s = simSet();
		// With no sim preference the screen shows single SIM and hides the dual-SIM rows.
		assertEquals("单卡", text(s, R.id.tv_sim_type));
		assertEquals(View.GONE, s.findViewById(R.id.ll_dual_sim_name).getVisibility());
		CharSequence[] modes = { "单卡", "双卡" };
		// Picking dual SIM saves sim=2 and shows the default names, with "无" as the default card
		// while none is set.
		choose(s, R.id.rl_sim_type, modes, 1);
		assertEquals(2, RenraBexApplication.sharedPreferences.getInt("sim", 0));
		assertEquals("双卡", text(s, R.id.tv_sim_type));
		assertEquals(View.VISIBLE, s.findViewById(R.id.ll_dual_sim_name).getVisibility());
		assertEquals("卡1", text(s, R.id.tv_sim1_name));
		assertEquals("卡2", text(s, R.id.tv_sim2_name));
		assertEquals("无", text(s, R.id.tv_default_sim));
		choose(s, R.id.rl_sim_type, modes, 0);
		assertEquals(1, RenraBexApplication.sharedPreferences.getInt("sim", 0));
		assertEquals(View.GONE, s.findViewById(R.id.ll_dual_sim_name).getVisibility());
	}

	/** 点卡槽名称行，像系统一样打开名称编辑界面，填入 name 保存，再把结果交回 */
	private static SimNameSetActivity rename(SimSetActivity s, int row, String name) {
		// Builds the name editor from the queued intent, types the name and saves with btn_right.
		// The editor's result code is then passed back so the settings screen refreshes.
		s.findViewById(row).performClick();
		Intent intent = shadowOf(s).getNextStartedActivityForResult().intent;
		SimNameSetActivity edit = Robolectric.buildActivity(SimNameSetActivity.class, intent).setup().get();
		((EditText) edit.findViewById(R.id.et_value)).setText(name);
		edit.findViewById(R.id.btn_right).performClick();
		assertTrue(edit.isFinishing());
		shadowOf(s).receiveResult(intent, shadowOf(edit).getResultCode(), null);
		return edit;
	}

	// S5 卡槽名称：最多 4 个字，保存后刷新卡名（默认卡显示的名字也随之变）；清空则恢复默认名
	@Test
	public void simSlotNames() {
		// default_sim 1 makes the default-card label follow the slot 1 name.
		RenraBexApplication.sharedPreferences.edit().putInt("sim", 2).putInt("default_sim", 1).commit();
		SimSetActivity s = simSet();
		s.findViewById(R.id.rl_sim1_name).performClick();
		Intent intent = shadowOf(s).peekNextStartedActivityForResult().intent;
		// The editor receives the preference key and the current name, which falls back to the
		// default name when none is stored.
		assertEquals("sim1_name", intent.getStringExtra("key"));
		assertEquals("卡1", intent.getStringExtra("value"));
		// A five-character name is saved as its first four characters, which is the 4-character
		// limit.
		SimNameSetActivity edit = rename(s, R.id.rl_sim1_name, "中国移动卡");
		assertEquals("卡槽1名称修改", text(edit, R.id.tv_title));
		assertEquals("中国移动", RenraBexApplication.sharedPreferences.getString("sim1_name", null));
		assertEquals("中国移动", text(s, R.id.tv_sim1_name));
		assertEquals("中国移动", text(s, R.id.tv_default_sim));
		rename(s, R.id.rl_sim2_name, "联通");
		assertEquals("联通", text(s, R.id.tv_sim2_name));
		// Saving an empty name removes the key entirely, and the default name returns.
		rename(s, R.id.rl_sim1_name, "");
		assertFalse(RenraBexApplication.sharedPreferences.contains("sim1_name"));
		assertEquals("卡1", text(s, R.id.tv_sim1_name));
	}

	// S6 默认拨号卡：列出两个卡名和“无”，选中后保存 1/2/0 并显示
	@Test
	public void defaultDialSim() {
		RenraBexApplication.sharedPreferences.edit().putInt("sim", 2).putString("sim2_name", "联通").commit();
		SimSetActivity s = simSet();
		// The items list slot 1, slot 2, then none; picking index 0, 1 or 2 saves default_sim 1, 2
		// or 0.
		CharSequence[] sims = { "卡1", "联通", "无" };
		choose(s, R.id.rl_default_sim, sims, 1);
		assertEquals(2, RenraBexApplication.sharedPreferences.getInt("default_sim", -1));
		assertEquals("联通", text(s, R.id.tv_default_sim));
		choose(s, R.id.rl_default_sim, sims, 0);
		assertEquals(1, RenraBexApplication.sharedPreferences.getInt("default_sim", -1));
		choose(s, R.id.rl_default_sim, sims, 2);
		assertEquals(0, RenraBexApplication.sharedPreferences.getInt("default_sim", -1));
		assertEquals("无", text(s, R.id.tv_default_sim));
	}
}
