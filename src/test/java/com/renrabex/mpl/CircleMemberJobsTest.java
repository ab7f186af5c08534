/*
 * Robolectric tests for managing a circle's members: the member list, approving applicants, SMS
 * invites, the invite screen, manual adding, ownership transfer, removal and removal requests.
 * circleWithMembers and inviteOther build fixed sets of users from a phone prefix, so each test's
 * logins stay distinct and its expected numbers can be written out. Most steps click real views
 * and then check toasts, result codes, server replies from as, or local rows read through db. pick
 * selects a person in the invite list by display name. The transfer helper fills and submits the
 * password dialog on the member screen.
 */
package com.renrabex.mpl;

import static com.renrabex.mpl.testutil.CircleFixture.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.renrabex.mpl.po.ListViewContact;
import com.renrabex.mpl.service.PersonContactsManager;
import com.renrabex.mpl.testutil.Env;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** 圈子成员：列表、批准、短信邀请、邀请、手动添加、移交圈主、移出与申请移出 */
@RunWith(RobolectricTestRunner.class)
public class CircleMemberJobsTest {

	@Before
	public void setUp() {
		Env.up();
	}

	/** 圈主甲一（p01）的“成员圈”：正式成员丁一（p02），邀请而未注册的戊一（p03），申请加入的己一（p04）；圈主登录后打开它 */
	private static CircleDetailActivity circleWithMembers(String p) throws Exception {
		// The number ending 03 is never registered, so 戊一 is an invited but unregistered member.
		// 己一 (04) applies through the server and stays pending until the owner acts.
		Env.register(p + "01", "甲一", PWD);
		Env.register(p + "02", "丁一", PWD);
		Env.register(p + "04", "己一", PWD);
		int id = circle(p + "01", "成员圈");
		member(p + "01", id, p + "02", "丁一");
		member(p + "01", id, p + "03", "戊一");
		as(p + "04", "circle/apply", "circleId", "" + id);
		return openCircle(contacts(p + "01", 1), 1);
	}

	/** F10 成员列表：待同意的在最前，其后按字母；未注册的有邀请按钮，复用它的行不留邀请按钮；点行打开成员资料 */
	@Test
	public void memberList() throws Exception {
		CircleDetailActivity c = circleWithMembers("130000611");
		ListView lv = c.findViewById(R.id.lv_contact_circle_list);
		member(c, "己一");
		// Section headers and people take separate list positions: 0 is the pending header, 1 the
		// applicant, 2 the "D" header and 3 丁一.
		assertEquals("待同意加入的联系人", text(row(lv, 0), R.id.tv_catalog));
		assertEquals("己一", text(row(lv, 1), R.id.tv_name));
		assertEquals(View.VISIBLE, row(lv, 1).findViewById(R.id.b_allow_contact).getVisibility());
		assertEquals("D", text(row(lv, 2), R.id.tv_catalog));
		assertEquals("丁一", text(row(lv, 3), R.id.tv_name));
		assertEquals(View.VISIBLE, member(c, "丁一").findViewById(R.id.tv_has_invite).getVisibility());
		assertEquals(View.VISIBLE, member(c, "戊一").findViewById(R.id.b_invite).getVisibility());
		assertEquals("13000061103", text(member(c, "戊一"), R.id.tv_phone));
		// Feeding 戊一's row, which shows an invite button, back in as the convertView for the
		// applicant's position checks that the adapter resets the button's visibility instead of
		// keeping the recycled state.
		View recycled = lv.getAdapter().getView(1, member(c, "戊一"), lv);
		assertEquals(View.GONE, recycled.findViewById(R.id.b_invite).getVisibility());
		member(c, "丁一").findViewById(R.id.ll_content).performClick();
		Intent i = shadowOf(c).getNextStartedActivity();
		assertEquals(ContactDataActivity.class.getName(), i.getComponent().getClassName());
		// The test has only one circle, so an unfiltered query returns its id.
		assertEquals(db("select circle_id from t_circle"), "" + i.getIntExtra("circleId", 0));
		assertEquals(db("select contact_id from t_contact k join t_user u on k.user_id=u.user_id where login_name='13000061102'"),
				"" + i.getLongExtra("contactId", 0));
	}

	/** F11 批准待加入的成员 */
	@Test
	public void acceptPending() throws Exception {
		CircleDetailActivity c = circleWithMembers("130000612");
		member(c, "己一").findViewById(R.id.b_allow_contact).performClick();
		toast("该联系人加入该圈子成功");
		assertEquals(2601, shadowOf(c).getResultCode());
		String sql = "select contact_type||is_allow from t_contact k join t_user u on k.user_id=u.user_id where login_name='13000061204'";
		// contact_type and is_allow are concatenated, so "11" means both flags are now 1.
		assertEquals("11", db(sql));
		// With no applicant left, the pending section disappears and row 0 becomes the "D" header.
		assertEquals("D", text(row(c.findViewById(R.id.lv_contact_circle_list), 0), R.id.tv_catalog));
		assertEquals(1, as("13000061204", "circle/sync").getJSONArray("circles").length());
	}

	/** F12 短信邀请未注册的成员：正文里“邀请你和 X”的 X 是另一位成员，收信人排在成员最前时也一样 */
	@Test
	public void smsInvite() throws Exception {
		String p = "130000613";
		Env.register(p + "01", "甲一", PWD);
		Env.register(p + "02", "丁一", PWD);
		int id = circle(p + "01", "成员圈");
		member(p + "01", id, p + "02", "丁一");
		// 艾一 sorts before 丁一, so the SMS recipient is the first member. The body must still name
		// the other member, 丁一.
		member(p + "01", id, p + "03", "艾一");
		CircleDetailActivity c = openCircle(contacts(p + "01", 1), 1);
		member(c, "艾一").findViewById(R.id.b_invite).performClick();
		Intent i = shadowOf(c).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, i.getAction());
		assertEquals("smsto:13000061303", i.getDataString());
		assertEquals("甲一邀请你和丁一等3人加入圈子[成员圈],赶快来下载懒人通讯录体验吧。http://app-download.example/get",
				i.getStringExtra("sms_body"));
	}

	/** F13 从本机和其他圈子邀请成员：按字母过滤、名片、计数，失败的计入，之后发短信邀请 */
	@Test
	public void inviteMembers() throws Exception {
		String p = "130000614";
		PersonContactsManager device = new PersonContactsManager(RuntimeEnvironment.getApplication().getContentResolver());
		// These go into the device contacts through the content resolver; the test waits until the
		// app's device-contact list shows both.
		device.addContact2("张三", p + "05", new String[] { "02188880001" });
		device.addContact2("李四", p + "06", new String[0]);
		Env.idleUntil(() -> ((RenraBexApplication) RuntimeEnvironment.getApplication()).getPersonContactList().size() == 2);
		Env.register(p + "01", "甲三", PWD);
		Env.register(p + "02", "丁三", PWD);
		Env.register(p + "07", "乙三", PWD);
		Env.register(p + "08", "庚三", PWD);
		int id = circle(p + "01", "邀请圈"), other = circle(p + "07", "他人圈");
		member(p + "01", id, p + "02", "丁三");
		member(p + "07", other, p + "01", "甲三");
		member(p + "07", other, p + "08", "庚三");
		CircleDetailActivity c = openCircle(contacts(p + "01", 2), 1);
		menu(c).findViewById(R.id.tv_invite_contact).performClick();
		InviteContactActivity inv = Env.next(c);
		EditText filter = inv.findViewById(R.id.filter_edit);
		LinearLayout chips = inv.findViewById(R.id.ll_contacts);
		// Initially, only the two device contacts not yet in the circle are listed.
		assertEquals("2联系人未加入圈子", filter.getHint().toString());
		inv.findViewById(R.id.btn_right).performClick();
		toast("请选择联系人");
		// "zs" filters by initials, leaving 张三 to pick.
		filter.setText("zs");
		pick(inv, "张三");
		assertEquals("确定(1)", text(inv.getWindow().getDecorView(), R.id.btn_right));
		assertEquals("张三", text(chips.getChildAt(0), R.id.tv_contact_name));
		// Clicking a selected chip unselects that contact and lowers the count to 0.
		chips.getChildAt(0).performClick();
		assertEquals("确定(0)", text(inv.getWindow().getDecorView(), R.id.btn_right));
		pick(inv, "张三");
		filter.setText("");
		// With the filter empty, a delete key press removes the last chip.
		filter.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
		assertEquals(0, chips.getChildCount());
		// Shows all candidates, including people from the user's other circle, which raises the
		// hint to four.
		inv.findViewById(R.id.ll_show_part).performClick();
		assertEquals("共4联系人", filter.getHint().toString());
		pick(inv, "张三");
		pick(inv, "李四");
		pick(inv, "庚三");
		assertEquals("确定(3)", text(inv.getWindow().getDecorView(), R.id.btn_right));
		// 李四 is added by another member first, so one of the three invites fails.
		member(p + "02", id, p + "06", "李四");
		inv.findViewById(R.id.btn_right).performClick();
		toast("成功添加2人,添加失败1人");
		// Adding members from the invite screen and from the add screen ends with result code
		// 2301.
		assertEquals(2301, shadowOf(inv).getResultCode());
		ShadowDialog.getLatestDialog().findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
		Intent sms = shadowOf(inv).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		for (String n : new String[] { "05", "06", "08" })
			assertTrue(sms.getDataString().contains(p + n));
		// The circle now holds 甲三, 丁三, 张三, 李四 and 庚三, which gives "等5人".
		assertEquals("甲三邀请你和丁三等5人加入圈子[邀请圈],赶快来下载懒人通讯录体验吧。http://invite.example/app",
				sms.getStringExtra("sms_body"));
		assertTrue(inv.isFinishing());
		// 张三's second device number is stored as an extra phone beside the login number.
		assertEquals("02188880001", db("select phone_number from t_user_phone f join t_user u on f.user_id=u.user_id"
				+ " where login_name=? and phone_number<>login_name", p + "05"));
		assertNotNull(db("select 1 from t_contact k join t_user u on k.user_id=u.user_id where circle_id=? and login_name=?", id, p + "08"));
		back(c, inv);
		member(c, "张三");
	}

	/** 甲九（p01）的“邀请圈”，乙九（p02）的“他圈”里有甲九和丙九（p03）；甲九打开邀请界面，列出全部，选中丙九 */
	private static ActivityController<InviteContactActivity> inviteOther(String p) throws Exception {
		Env.register(p + "01", "甲九", PWD);
		Env.register(p + "02", "乙九", PWD);
		circle(p + "01", "邀请圈");
		int other = circle(p + "02", "他圈");
		member(p + "02", other, p + "01", "甲九");
		member(p + "02", other, p + "03", "丙九");
		CircleDetailActivity c = openCircle(contacts(p + "01", 2), 1);
		menu(c).findViewById(R.id.tv_invite_contact).performClick();
		// The screen is built through a controller rather than Env.next, so a test can drive its
		// lifecycle. It receives the intent the menu started.
		ActivityController<InviteContactActivity> inv = Robolectric.buildActivity(InviteContactActivity.class,
				shadowOf(c).getNextStartedActivity()).setup();
		// 丙九 belongs only to the other circle, so the full list must be shown before he can be
		// picked.
		inv.get().findViewById(R.id.ll_show_part).performClick();
		pick(inv.get(), "丙九");
		return inv;
	}

	/** F13 全部邀请失败后再点确定：短信只发给这次的号码；已存的用户留着他自己的更新时间 */
	@Test
	public void inviteAgainAfterFailure() throws Exception {
		String p = "130000619";
		InviteContactActivity inv = inviteOther(p).get();
		int id = Integer.parseInt(db("select circle_id from t_circle where circle_name='邀请圈'"));
		String updated = db("select update_time from t_user where login_name=?", p + "03");
		// Putting 丙九 into the circle first makes the first attempt fail with 0 added and 1 failed.
		// Removing him lets the retry succeed.
		long k = member(p + "01", id, p + "03", "丙九");
		inv.findViewById(R.id.btn_right).performClick();
		toast("成功添加0人,添加失败1人");
		as(p + "01", "member/remove", "contactId", "" + k);
		inv.findViewById(R.id.btn_right).performClick();
		toast("成功添加1人");
		ShadowDialog.getLatestDialog().findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
		// Only the retry's number is texted, not numbers left over from the failed attempt.
		assertEquals("smsto:" + p + "03", shadowOf(inv).getNextStartedActivity().getDataString());
		assertEquals(updated, db("select update_time from t_user where login_name=?", p + "03"));
	}

	/** F13 邀请进行中界面被销毁（如旋转）：不在销毁了的界面上弹短信对话框 */
	@Test
	public void inviteWhileDestroyed() throws Exception {
		ActivityController<InviteContactActivity> inv = inviteOther("130000620");
		inv.get().findViewById(R.id.btn_right).performClick();
		// The screen is destroyed while the invite request is still running.
		inv.pause().stop().destroy();
		toast("成功添加1人");
		// The newest dialog is still the progress dialog, which shows that no SMS prompt was
		// opened on the destroyed screen.
		assertEquals("正在验证中", ((SweetAlertDialog) ShadowDialog.getLatestDialog()).getTitleText());
	}

	/** 在当前列表里点名为 name 的联系人 */
	private static void pick(InviteContactActivity inv, String name) {
		ListView lv = inv.findViewById(R.id.lv_person_contact_select);
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			Object o = lv.getAdapter().getItem(i);
			// Items that are not ListViewContact, such as section headers, are skipped.
			if (o instanceof ListViewContact && name.equals(((ListViewContact) o).getDisplayName())) {
				// Clicking through performItemClick with the row view follows the same path a tap
				// on that row takes.
				lv.performItemClick(row(lv, i), i, i);
				return;
			}
		}
		fail("no " + name);
	}

	/** F14 手动添加成员：姓名、主号码必填，可加其他号码；已在圈中时提示服务器的消息 */
	@Test
	public void addMember() throws Exception {
		String p = "130000615";
		Env.register(p + "01", "甲五", PWD);
		int id = circle(p + "01", "添加圈");
		CircleDetailActivity c = openCircle(contacts(p + "01", 1), 1);
		menu(c).findViewById(R.id.tv_add_contact).performClick();
		AddContactActivity add = Env.next(c);
		add.findViewById(R.id.btn_right).performClick();
		toast("请输入联系人姓名");
		((EditText) add.findViewById(R.id.member_name)).setText("辛五");
		add.findViewById(R.id.btn_right).performClick();
		toast("请输入联系人主号码");
		((EditText) add.findViewById(R.id.member_phone)).setText(p + "01");
		add.findViewById(R.id.btn_right).performClick();
		toast("该联系人已在圈子中");
		((EditText) add.findViewById(R.id.member_phone)).setText(p + "02");
		LinearLayout phones = add.findViewById(R.id.ll_phone);
		// Two extra phone rows are added and both are filled; the last one is then deleted, so
		// only the first extra number is saved.
		add.findViewById(R.id.add_item).performClick();
		add.findViewById(R.id.add_item).performClick();
		int n = phones.getChildCount();
		((EditText) phones.getChildAt(n - 2).findViewById(R.id.label_content)).setText("02155550001");
		((EditText) phones.getChildAt(n - 1).findViewById(R.id.label_content)).setText("02155550002");
		phones.getChildAt(n - 1).findViewById(R.id.contact_edit_del).performClick();
		add.findViewById(R.id.btn_right).performClick();
		toast("添加联系人成功");
		assertEquals(2301, shadowOf(add).getResultCode());
		assertTrue(add.isFinishing());
		assertNotNull(db("select 1 from t_contact k join t_user u on k.user_id=u.user_id where circle_id=? and login_name=?", id, p + "02"));
		// group_concat returning a single number confirms that the deleted row left nothing
		// behind.
		assertEquals("02155550001", db("select group_concat(phone_number) from t_user_phone f join t_user u on f.user_id=u.user_id"
				+ " where login_name=? and phone_number<>login_name", p + "02"));
		back(c, add);
		member(c, "辛五");
	}

	/** F14 添加本地已有的用户：他的更新时间仍是服务器上他自己的，不换成新联系人的 */
	@Test
	public void addKnownMember() throws Exception {
		String p = "130000690";
		Env.register(p + "01", "甲九", PWD);
		Env.register(p + "02", "丁九", PWD);
		circle(p + "01", "添加圈");
		// 丁九 is already stored locally through the older circle; that is why the strip count is 2.
		member(p + "01", circle(p + "01", "旧圈"), p + "02", "丁九");
		CircleDetailActivity c = openCircle(contacts(p + "01", 2), 1);
		String updated = db("select update_time from t_user where login_name=?", p + "02");
		menu(c).findViewById(R.id.tv_add_contact).performClick();
		AddContactActivity add = Env.next(c);
		((EditText) add.findViewById(R.id.member_name)).setText("丁九");
		((EditText) add.findViewById(R.id.member_phone)).setText(p + "02");
		add.findViewById(R.id.btn_right).performClick();
		toast("添加联系人成功");
		assertEquals(updated, db("select update_time from t_user where login_name=?", p + "02"));
	}

	/** F23 把圈子移交给正式成员：密码必填，错误时提示 */
	@Test
	public void transferOwner() throws Exception {
		String p = "130000616";
		Env.register(p + "01", "甲六", PWD);
		long m = Env.register(p + "02", "丁六", PWD);
		int id = circle(p + "01", "移交圈");
		member(p + "01", id, p + "02", "丁六");
		ContactDataActivity d = openMember(openCircle(contacts(p + "01", 1), 1), "丁六");
		transfer(d, "");
		toast("请输入你的密码");
		transfer(d, "wrong");
		toast("密码错误");
		transfer(d, PWD);
		toast("管理员已移交成功");
		// A transfer ends with result code 2401. The new owner is checked both locally and in the
		// server's sync reply.
		assertEquals(2401, shadowOf(d).getResultCode());
		assertTrue(d.isFinishing());
		assertEquals("" + m, db("select owner_id from t_circle where circle_id=?", id));
		assertEquals(m, as(p + "02", "circle/sync").getJSONArray("circles").getJSONObject(0).getLong("ownerId"));
	}

	private static void transfer(ContactDataActivity d, String password) {
		menu(d).findViewById(R.id.tv_transfer_manager).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.et_password)).setText(password);
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
	}

	/** F24 圈主移出成员：待加入的直接移出，正式成员先确认 */
	@Test
	public void removeMember() throws Exception {
		CircleDetailActivity c = circleWithMembers("130000617");
		ContactDataActivity d = openMember(c, "己一");
		// A pending applicant is removed at once, with no confirmation dialog.
		menu(d).findViewById(R.id.tv_delete).performClick();
		toast("移出圈子成功");
		assertEquals(2301, shadowOf(d).getResultCode());
		assertTrue(d.isFinishing());
		d = openMember(c, "丁一");
		View m = menu(d);
		// The owner is offered direct removal, not a removal request.
		assertEquals(View.GONE, m.findViewById(R.id.tv_apply_delete).getVisibility());
		m.findViewById(R.id.tv_delete).performClick();
		ShadowDialog.getLatestDialog().findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
		toast("移出圈子成功");
		assertTrue(d.isFinishing());
		String sql = "select count(*) from t_contact k join t_user u on k.user_id=u.user_id where login_name in (?,?)";
		// Neither removed login keeps any contact row, and the server lists no circle for 丁一.
		assertEquals("0", db(sql, "13000061702", "13000061704"));
		assertEquals(0, as("13000061702", "circle/sync").getJSONArray("circles").length());
	}

	/** F25 成员申请移出另一成员：未过半时已提交，过半时移出 */
	@Test
	public void applyRemove() throws Exception {
		String p = "130000618";
		Env.register(p + "01", "甲八", PWD);
		Env.register(p + "02", "乙八", PWD);
		Env.register(p + "03", "丙八", PWD);
		Env.register(p + "04", "丁八", PWD);
		int id = circle(p + "01", "申请圈");
		// Members are added with empty names; the member screens are later found by their
		// registered names.
		member(p + "01", id, p + "02", "");
		long y = member(p + "01", id, p + "03", "");
		member(p + "01", id, p + "04", "");
		// Here 丁八 files a removal request against 丙八 ahead of time.
		as(p + "04", "member/reject", "contactId", "" + y);
		CircleDetailActivity c = openCircle(contacts(p + "02", 1), 1);
		ContactDataActivity d = openMember(c, "丁八");
		View m = menu(d);
		// An ordinary member sees neither direct removal nor transfer.
		assertEquals(View.GONE, m.findViewById(R.id.tv_delete).getVisibility());
		assertEquals(View.GONE, m.findViewById(R.id.tv_transfer_manager).getVisibility());
		m.findViewById(R.id.tv_apply_delete).performClick();
		ShadowDialog.getLatestDialog().findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
		// 丁八 has no earlier request against him, so 乙八's request is only recorded and the screen
		// stays open.
		toast("申请移出圈子已提交，请等待其他人申请");
		assertFalse(d.isFinishing());
		d = openMember(c, "丙八");
		menu(d).findViewById(R.id.tv_apply_delete).performClick();
		ShadowDialog.getLatestDialog().findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
		// 丙八 already had 丁八's request, so 乙八's request passes and 丙八's contact row is deleted.
		toast("申请移出圈子已通过");
		assertEquals(2301, shadowOf(d).getResultCode());
		assertNull(db("select 1 from t_contact k join t_user u on k.user_id=u.user_id where login_name=?", p + "03"));
	}
}
