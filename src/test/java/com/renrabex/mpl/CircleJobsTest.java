/*
 * Robolectric tests that drive the circle screens end to end: creating, searching and joining, the
 * circle screen and its menu, sharing, quitting, dismissing, and push-driven sync. Each test
 * registers its own users through Env and builds circles and members on the server with the
 * CircleFixture helpers. It then opens screens from the contacts tab and clicks real views.
 * Outcomes are checked through toasts, activity result codes, server replies from as, and the
 * local database read with db, which returns the first column as a string or null when no row
 * matches.
 */
package com.renrabex.mpl;

import static com.renrabex.mpl.testutil.CircleFixture.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.renrabex.mpl.po.SimpleCircle;
import com.renrabex.mpl.service.ContactService;
import com.renrabex.mpl.testutil.ContactsFixture;
import com.renrabex.mpl.testutil.Env;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** 圈子：建圈、搜索与申请、圈子界面与菜单、分享、退出、解散、推送同步 */
@RunWith(RobolectricTestRunner.class)
public class CircleJobsTest {

	/**
	 * Env.up runs before every test; each test then uses its own block of phone numbers for the
	 * users it registers.
	 */
	@Before
	public void setUp() {
		Env.up();
	}

	/** F1 建圈：简称、关系必填；成功后存圈子和圈主，打开邀请成员 */
	@Test
	public void createCircle() throws Exception {
		long me = Env.register("13000060101", "甲一", PWD);
		// In every test the second argument equals the number of circles the logged-in user
		// belongs to at that moment: zero here, one in circleScreen, two in quitCircle.
		ListTabActivity tab = contacts("13000060101", 0);
		menu(tab).findViewById(R.id.tv_create_circle).performClick();
		CreateCircleActivity create = Env.next(tab);
		// Validation runs in a fixed order: the short name is checked before the relation, so the
		// first empty submit reports only the missing name. The full name is never required.
		create.findViewById(R.id.btn_right).performClick();
		toast("请输入圈子名称");
		((EditText) create.findViewById(R.id.circle_short_name)).setText("一号圈");
		create.findViewById(R.id.btn_right).performClick();
		toast("请输入圈子关系");
		((EditText) create.findViewById(R.id.circle_relation)).setText("同学");
		((EditText) create.findViewById(R.id.circle_full_name)).setText("第一中学");
		create.findViewById(R.id.btn_right).performClick();
		toast("圈子创建成功，请邀请成员");
		// Quitting and dismissing finish with the same result code 2601.
		assertEquals(2601, shadowOf(create).getResultCode());
		assertTrue(create.isFinishing());
		String id = db("select circle_id from t_circle where circle_name='一号圈' and full_name='第一中学' and relation='同学' and owner_id=?", me);
		assertNotNull(id);
		// The creator is stored as a contact of the new circle with contact_type "1"; the id from
		// the previous query is reused as a string parameter.
		assertEquals("1", db("select contact_type from t_contact where circle_id=? and user_id=?", id, me));
		// The invite screen is started by the create screen, not the tab, and it receives the new
		// circle plus position 1.
		InviteContactActivity invite = Env.next(create);
		assertEquals("一号圈", ((SimpleCircle) invite.getIntent().getSerializableExtra("simpleCircle")).getCircleName());
		assertEquals(1, invite.getIntent().getIntExtra("position", 0));
	}

	/** F2 搜索圈子（关键字必填、加载更多，加载到空页时脚部不再停在加载中）；F3 在结果中申请加入（服务器拒绝时提示其消息） */
	@Test
	public void searchAndApply() throws Exception {
		Env.register("13000060201", "乙二", PWD);
		// Eleven circles are created so the first search page holds ten results and the eleventh
		// is left for "load more".
		int[] ids = new int[11];
		for (int i = 0; i < 11; i++)
			ids[i] = circle("13000060201", "寻圈" + i);
		Env.register("13000060202", "甲二", PWD);
		ListTabActivity tab = contacts("13000060202", 0);
		menu(tab).findViewById(R.id.tv_search_circle).performClick();
		SearchCircleActivity s = Env.next(tab);
		ListView lv = s.findViewById(R.id.mListView);
		s.findViewById(R.id.b_search).performClick();
		toast("请输入关键字");
		((EditText) s.findViewById(R.id.et_keyword)).setText("无此圈");
		s.findViewById(R.id.b_search).performClick();
		toast("暂无此圈子信息");
		((EditText) s.findViewById(R.id.et_keyword)).setText("寻圈");
		s.findViewById(R.id.b_search).performClick();
		// A count of 11 means 10 result rows plus the footer row at position 10.
		Env.idleUntil(() -> lv.getAdapter().getCount() == 11);
		View footer = ((android.view.ViewGroup) row(lv, 10)).getChildAt(0);
		assertEquals(View.VISIBLE, footer.getVisibility());
		footer.performClick();
		// The second page brings only one circle, giving 11 results plus the footer, so the footer
		// hides itself.
		Env.idleUntil(() -> lv.getAdapter().getCount() == 12);
		assertEquals(View.GONE, footer.getVisibility());
		View r = row(lv, 0);
		assertEquals("寻圈0公司", text(r, R.id.tv_circle_name));
		assertEquals("同事", text(r, R.id.tv_relation));
		assertEquals("乙二", text(r, R.id.tv_owner_name));
		r.findViewById(R.id.b_join_in).performClick();
		toast("申请加入圈子请求已发送");
		assertEquals("审批中", text(row(lv, 0), R.id.tv_join_status));
		assertEquals(View.GONE, row(lv, 0).findViewById(R.id.b_join_in).getVisibility());
		// as calls the server directly as the given user, so circle 1 disappears while the result
		// list still shows it.
		as("13000060201", "circle/dismiss", "circleId", "" + ids[1], "password", PWD);
		row(lv, 1).findViewById(R.id.b_join_in).performClick();
		toast("圈子不存在");
		s.findViewById(R.id.b_search).performClick();
		// Re-searching now returns the 10 remaining circles plus the footer. Row 0 keeps its
		// pending status, which comes from the server and not from the earlier click.
		Env.idleUntil(() -> lv.getAdapter().getCount() == 11);
		assertEquals("审批中", text(row(lv, 0), R.id.tv_join_status));
		// An eleventh circle fills the first page again so the footer comes back; dismissing it
		// before the footer click makes the next page empty.
		int last = circle("13000060201", "寻圈11");
		s.findViewById(R.id.b_search).performClick();
		Env.idleUntil(() -> footer.getVisibility() == View.VISIBLE);
		as("13000060201", "circle/dismiss", "circleId", "" + last, "password", PWD);
		footer.performClick();
		toast("暂无此圈子信息");
		// Child 1 of the footer is its label; after an empty page it must show the idle text, not
		// the loading text.
		assertEquals("查看更多", ((TextView) ((android.view.ViewGroup) footer).getChildAt(1)).getText().toString());
	}

	/** F8 圈子界面：我的联系人只有“联系人”页和“管理”；圈子有两页和菜单 */
	@Test
	public void circleScreen() throws Exception {
		Env.register("13000060301", "甲三", PWD);
		circle("13000060301", "三号圈");
		ListTabActivity tab = contacts("13000060301", 1);
		// Strip position 0 is the user's own contact list and position 1 is the circle.
		CircleDetailActivity mine = openCircle(tab, 0);
		ViewPager pager = mine.findViewById(R.id.pager);
		assertEquals(1, pager.getAdapter().getCount());
		assertEquals("联系人", pager.getAdapter().getPageTitle(0));
		Button manage = mine.findViewById(R.id.btn_right);
		assertEquals("管理", manage.getText().toString());
		manage.performClick();
		assertEquals(ContactManageActivity.class.getName(), shadowOf(mine).getNextStartedActivity().getComponent().getClassName());
		CircleDetailActivity c = openCircle(tab, 1);
		assertEquals("三号圈", text(c.getWindow().getDecorView(), R.id.tv_title));
		pager = c.findViewById(R.id.pager);
		assertEquals(2, pager.getAdapter().getCount());
		assertEquals("圈子资料", pager.getAdapter().getPageTitle(1));
		// On a circle screen the right button is absent from the layout, not merely hidden.
		assertNull(c.findViewById(R.id.btn_right));
	}

	/** F9 圈子菜单：圈主看到解散而不是退出；邀请、添加转到各自界面并带上圈子 */
	@Test
	public void circleMenu() throws Exception {
		Env.register("13000060401", "甲四", PWD);
		circle("13000060401", "四号圈");
		CircleDetailActivity c = openCircle(contacts("13000060401", 1), 1);
		View m = menu(c);
		assertEquals(View.GONE, m.findViewById(R.id.tv_out_circle).getVisibility());
		assertEquals(View.VISIBLE, m.findViewById(R.id.tv_dissolve_circle).getVisibility());
		m.findViewById(R.id.tv_invite_contact).performClick();
		Intent i = shadowOf(c).getNextStartedActivity();
		assertEquals(InviteContactActivity.class.getName(), i.getComponent().getClassName());
		assertEquals("四号圈", ((SimpleCircle) i.getSerializableExtra("simpleCircle")).getCircleName());
		// The menu is opened again because the previous item click has already acted; each action
		// needs a fresh menu.
		menu(c).findViewById(R.id.tv_add_contact).performClick();
		i = shadowOf(c).getNextStartedActivity();
		assertEquals(AddContactActivity.class.getName(), i.getComponent().getClassName());
		assertEquals("四号圈", ((SimpleCircle) i.getSerializableExtra("simpleCircle")).getCircleName());
	}

	/** F15 分享圈子：交给系统的分享选择器 */
	@Test
	public void shareCircle() throws Exception {
		Env.register("13000060501", "甲五", PWD);
		circle("13000060501", "五号圈");
		CircleDetailActivity c = openCircle(contacts("13000060501", 1), 1);
		// Each poll clicks share again until an activity has been started, so the test does not
		// depend on how many idle cycles the screen needs before it launches the chooser.
		Env.idleUntil(() -> {
			menu(c).findViewById(R.id.tv_share_to).performClick();
			return shadowOf(c).peekNextStartedActivity() != null;
		});
		Intent chooser = shadowOf(c).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("加入[五号圈]", send.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("甲五邀请您加入[五号圈]，下载懒人，使用[扫一扫]即可加入 五号圈公司 http://www.circleshare.example",
				send.getStringExtra(Intent.EXTRA_TEXT));
		// The send intent carries text extras but still declares an image type.
		assertEquals("image/*", send.getType());
	}

	/** F16 退出圈子：成员确认后退出；已不在圈中时提示服务器的消息 */
	@Test
	public void quitCircle() throws Exception {
		Env.register("13000060601", "乙六", PWD);
		long me = Env.register("13000060602", "甲六", PWD);
		// Both circles are owned by 乙六, and 甲六 is added to each; k2 is 甲六's contact id in the
		// second circle.
		int c1 = circle("13000060601", "六号圈"), c2 = circle("13000060601", "六B圈");
		member("13000060601", c1, "13000060602", "甲六");
		long k2 = member("13000060601", c2, "13000060602", "甲六");
		ListTabActivity tab = contacts("13000060602", 2);
		// Strip position 2 is the second circle, created last. 甲六 is then removed from it on the
		// server, so quitting from this stale screen gets the server's refusal and the screen
		// stays open.
		CircleDetailActivity c = openCircle(tab, 2);
		as("13000060601", "member/remove", "contactId", "" + k2);
		View m = menu(c);
		assertEquals(View.GONE, m.findViewById(R.id.tv_dissolve_circle).getVisibility());
		m.findViewById(R.id.tv_out_circle).performClick();
		confirm();
		toast("你不在该圈子中");
		assertFalse(c.isFinishing());
		c = openCircle(tab, 1);
		menu(c).findViewById(R.id.tv_out_circle).performClick();
		confirm();
		toast("退出圈子成功");
		assertEquals(2601, shadowOf(c).getResultCode());
		assertTrue(c.isFinishing());
		// After a successful quit, the circle and 甲六's contact row are gone locally. The server
		// sync is empty too, because the other circle was already left through the removal.
		assertNull(db("select 1 from t_circle where circle_id=?", c1));
		assertNull(db("select 1 from t_contact where circle_id=? and user_id=?", c1, me));
		assertEquals(0, as("13000060602", "circle/sync").getJSONArray("circles").length());
	}

	/** F17 解散圈子：密码必填、错误时提示，正确时圈子和成员都删掉 */
	@Test
	public void dismissCircle() throws Exception {
		Env.register("13000060701", "甲七", PWD);
		Env.register("13000060702", "乙七", PWD);
		int id = circle("13000060701", "七号圈");
		member("13000060701", id, "13000060702", "乙七");
		CircleDetailActivity c = openCircle(contacts("13000060701", 1), 1);
		// Waits until both members are stored locally, so the later check that the circle's
		// contacts are deleted has rows to lose.
		Env.idleUntil(() -> db("select count(*) from t_contact where circle_id=?", id).equals("2"));
		dismiss(c, "");
		toast("请输入你的密码");
		dismiss(c, "wrong");
		toast("密码错误");
		dismiss(c, PWD);
		toast("解散圈子成功");
		assertEquals(2601, shadowOf(c).getResultCode());
		assertTrue(c.isFinishing());
		assertNull(db("select 1 from t_circle where circle_id=?", id));
		assertNull(db("select 1 from t_contact where circle_id=?", id));
		assertEquals(0, as("13000060702", "circle/sync").getJSONArray("circles").length());
	}

	private static void dismiss(CircleDetailActivity c, String password) {
		menu(c).findViewById(R.id.tv_dissolve_circle).performClick();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) d.findViewById(R.id.et_password)).setText(password);
		// In this password dialog, the submit action is wired to the negative button.
		d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
	}

	private static void confirm() {
		// Presses the confirm button of the most recent SweetAlert dialog.
		ShadowDialog.getLatestDialog().findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
	}

	/** A7 推送：像推送服务那样把消息广播给应用的接收器，它交给 ContactService；只处理发给登录用户的；circle_update 同步圈子并刷新圈子条，member_update 再同步该圈成员，已存用户的创建时间不变 */
	@Test
	public void pushUpdates() throws Exception {
		long me = Env.register("13000060801", "甲八", PWD);
		Env.register("13000060802", "乙八", PWD);
		ListTabActivity tab = contacts("13000060801", 0);
		// The creation time is captured before any sync, so the last assertion can show that later
		// member syncs do not rewrite an existing user.
		String created = db("select create_time from t_user where user_id=?", me);
		int id = circle("13000060802", "八号圈");
		member("13000060802", id, "13000060801", "甲八");
		ContactService[] service = new ContactService[1];
		Context app = RuntimeEnvironment.getApplication();
		app.bindService(new Intent(app, ContactService.class), new ServiceConnection() {
			public void onServiceConnected(ComponentName name, IBinder b) {
				service[0] = ((ContactService.ContactBinder) b).getService();
			}

			public void onServiceDisconnected(ComponentName name) {
			}
		}, Context.BIND_AUTO_CREATE);
		// bindService completes asynchronously, so the test idles until the binder has handed over
		// the running service instance.
		Env.idleUntil(() -> service[0] != null);
		// The target id is 1000 above the logged-in user's id, so the message is ignored and no
		// circle reaches the local database.
		push(service[0], "{\"toUserId\":" + (me + 1000) + ",\"pushType\":\"circle_update\"}");
		ContactsFixture.settle();
		assertNull(db("select 1 from t_circle where circle_id=?", id));
		push(service[0], "{\"toUserId\":" + me + ",\"pushType\":\"circle_update\"}");
		// With one circle, the strip holds three children, and the circle's entry is child 1.
		Env.idleUntil(() -> strip(tab).getChildCount() == 3);
		assertEquals("八号圈", text(strip(tab).getChildAt(1), R.id.circleTitle));
		member("13000060802", id, "13000060803", "丙八");
		// member_update carries a circleId, so only that circle's members are fetched; the newly
		// added 丙八 must appear in both the database and the app's in-memory list.
		push(service[0], "{\"toUserId\":" + me + ",\"pushType\":\"member_update\",\"circleId\":" + id + "}");
		Env.idleUntil(() -> db("select 1 from t_contact c join t_user u on c.user_id=u.user_id where c.circle_id=? and u.login_name='13000060803'", id) != null);
		Env.idleUntil(() -> ((RenraBexApplication) app).getCircleContactList().stream().anyMatch(k -> "丙八".equals(k.getDisplayName())));
		assertEquals(created, db("select create_time from t_user where user_id=?", me));
	}

	/** 推送服务广播一条消息；接收器启动 ContactService，系统把它交给正在运行的服务 */
	private static void push(ContactService service, String message) {
		android.app.Application app = RuntimeEnvironment.getApplication();
		// Old start records are cleared, so the next started service is the one this broadcast
		// produced.
		shadowOf(app).clearStartedServices();
		app.sendBroadcast(new Intent("com.baidu.android.pushservice.action.MESSAGE").putExtra("message_string", message));
		// Running the main looper delivers the broadcast to the receiver, which then asks for
		// ContactService to be started.
		ShadowLooper.idleMainLooper();
		// Robolectric records the start intent without running the service, so the test hands it
		// to the bound instance itself, using flags 0 and start id 2.
		service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
	}
}
