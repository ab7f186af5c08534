/*
 * Exercises the contact detail screen for two kinds of contact. Circle members come from the
 * server through the circle sync. Device contacts come from the system contacts provider through
 * PersonContactsManager and are selected by circleId 0. Tests build state with server calls and
 * addDevice, open the screen with detail, and then act through the menu and dialogs. They check
 * toasts, result codes, the local database, device contacts and the server. The circle-based tests
 * share the circleId, memberId, myContactId and memberUserId fields, and only circleWithMember
 * fills them.
 */
package com.renrabex.mpl;

import static com.renrabex.mpl.testutil.ContactsFixture.api;
import static com.renrabex.mpl.testutil.CircleFixture.db;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.renrabex.mpl.po.User;
import com.renrabex.mpl.service.PersonContactsManager;
import com.renrabex.mpl.testutil.ContactsFixture;
import com.renrabex.mpl.testutil.Env;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.Callable;

/**
 * 联系人详情（ContactDataActivity）：G1–G8
 */
@RunWith(RobolectricTestRunner.class)
public class ContactDetailJobsTest {

	/**
	 * Phone prefix shared by all tests here; each test appends its own digits so accounts and
	 * device numbers do not overlap.
	 */
	private static final String P = "1300005";
	/**
	 * Filled by circleWithMember and read later in the same test; device-only tests leave them at
	 * their defaults.
	 */
	private int circleId;
	private long memberId, myContactId, memberUserId;

	@Before
	public void setUp() {
		Env.up();
	}

	/**
	 * Builds a manager on the application's content resolver each time it is called, so helpers
	 * can query device contacts without keeping one around.
	 */
	private static PersonContactsManager device() {
		return new PersonContactsManager(RuntimeEnvironment.getApplication().getContentResolver());
	}

	/** 甲（圈主）的圈子"同学"里有乙：乙已注册，有第二个号码、头像、标签，公开全部资料；甲登录，关系圈页同步完 */
	private void circleWithMember(String p) throws Exception {
		// The prefix gets 1 for the owner, 2 for the member and 3 for the member's second phone.
		Env.register(p + "1", "甲", "pw");
		memberUserId = Env.register(p + "2", "乙", "pw");
		// A separate login gives the member's own token, which is used for its profile uploads and
		// its per-circle config.
		String tokenB = ContactsFixture.login(p + "2", "pw");
		ContactsFixture.upload(tokenB, "user/modify.json", new JSONObject().put("userPhones",
				new JSONArray().put(new JSONObject().put("phoneNumber", p + "3"))).put("userTags",
				new JSONArray().put(new JSONObject().put("tagName", "公司").put("tagValue", "星河科技").put("dataType", 1))));
		ContactsFixture.upload(tokenB, "user/image.json?imageFormat=jpg", ContactsFixture.jpeg());
		// The owner signs in only after the member's profile uploads, then creates the circle and
		// adds the member with api.
		ListTabActivity tab = Env.signIn(p + "1", "pw");
		// The create response carries both the new circle and the owner's own contact row, whose
		// ids feed circleId and myContactId.
		JSONObject created = api("circle/create", "circleName", "同学", "relation", "朋友", "fullName", "", "defaultPassword", "");
		circleId = created.getJSONObject("circle").getInt("circleId");
		myContactId = created.getJSONObject("contact").getLong("contactId");
		// The member is added by its registered phone, and the returned contact id is the one
		// every member test opens.
		memberId = api("member/create", "circleId", "" + circleId, "memberName", "乙", "memberPhone", p + "2")
				.getJSONObject("contact").getLong("contactId");
		// Sent with the member's token once the member is in the circle, because the setting is
		// scoped to this circleId.
		ContactsFixture.upload(tokenB, "member/personalConfig.json?circleId=" + circleId,
				new JSONObject().put("shareType", 2));
		// Opening the contacts tab on the circle view runs the sync that stores the member locally
		// before any detail screen is opened.
		ContactsFixture.contactTab(tab, 1);
	}

	/** 像列表那样打开详情（circleId 0 为本机联系人），等资料读完 */
	private static ContactDataActivity detail(int circleId, long contactId) throws Exception {
		// Same extras the list sends: an int circleId and a long contactId.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ContactDataActivity.class)
				.putExtra("circleId", circleId).putExtra("contactId", contactId);
		final ContactDataActivity activity = Robolectric.buildActivity(ContactDataActivity.class, intent).setup().get();
		// The activity loads its data after setup; a non-null popupWindow is the readiness signal,
		// and menu relies on that field.
		Env.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return ReflectionHelpers.getField(activity, "popupWindow") != null;
			}
		});
		return activity;
	}

	/** 点右上角菜单，返回菜单中的一项 */
	private static View menu(ContactDataActivity activity, int id) {
		// Each call opens the popup again and then looks up the item in its content view.
		activity.findViewById(R.id.ib_right1).performClick();
		return ((PopupWindow) ReflectionHelpers.getField(activity, "popupWindow")).getContentView().findViewById(id);
	}

	private static String text(ContactDataActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * Adds a device contact with up to two numbers and returns contact_id from the cursor
	 * addContact returns; phone2 may be null, and the cursor is closed even if the read throws.
	 */
	private static long addDevice(String name, String phone, String phone2) throws Exception {
		Cursor c = device().addContact(name, phone, phone2, null, null, null, null, null);
		try {
			c.moveToFirst();
			return c.getLong(c.getColumnIndex("contact_id"));
		} finally {
			c.close();
		}
	}

	@Test // G1 圈子成员详情：头像、号码、圈子、标签、关系、昵称（圈主可设）；本人的资料不能设关系
	public void memberDetail() throws Exception {
		circleWithMember(P + "110");
		ContactDataActivity detail = detail(circleId, memberId);
		assertEquals("乙", text(detail, R.id.tv_name));
		assertEquals("同学", text(detail, R.id.tv_circle_name));
		assertEquals(P + "1102", text(detail, R.id.tv_phone));
		LinearLayout phones = detail.findViewById(R.id.ll_phone_item);
		// Two phone rows, the main number and the one uploaded through user/modify, so index 1 is
		// the second phone.
		assertEquals(2, phones.getChildCount());
		assertEquals(P + "1103", ((TextView) phones.getChildAt(1).findViewById(R.id.tv_phone)).getText());
		// The avatar bitmap's width must match the fixture JPEG, showing the uploaded image
		// reached this screen.
		assertEquals(ContactsFixture.JPEG_SIZE, ((BitmapDrawable) ((ImageView) detail.findViewById(R.id.display_photo))
				.getDrawable()).getBitmap().getWidth());
		assertEquals(View.VISIBLE, detail.findViewById(R.id.ll_tag).getVisibility());
		LinearLayout tag = detail.findViewById(R.id.ll_tag_item);
		assertEquals("公司", ((TextView) tag.getChildAt(0).findViewById(R.id.tv_tag_key)).getText());
		assertEquals("星河科技", ((TextView) tag.getChildAt(0).findViewById(R.id.tv_tag_value)).getText());
		assertEquals(View.VISIBLE, detail.findViewById(R.id.ll_relation).getVisibility());
		assertEquals("朋友", text(detail, R.id.tv_relation_value));
		assertEquals(View.VISIBLE, detail.findViewById(R.id.ll_user_nick).getVisibility());
		// Save-to-local is offered for a circle member, and deviceContactDetail checks it is
		// hidden for device contacts.
		assertEquals(View.VISIBLE, menu(detail, R.id.tv_save_to_local).getVisibility());

		// Opening the owner's own contact hides the relation row and the delete menu item.
		ContactDataActivity mine = detail(circleId, myContactId);
		assertEquals("甲", text(mine, R.id.tv_name));
		assertEquals(View.GONE, mine.findViewById(R.id.ll_relation).getVisibility());
		assertEquals(View.GONE, menu(mine, R.id.tv_delete).getVisibility());
	}

	@Test // G2 本机联系人详情："本机"、主号码与其他号码、编辑/删除菜单
	public void deviceContactDetail() throws Exception {
		long id = addDevice("张三", "13000051201", "13000051202");
		// circleId 0 selects the device path, so the circle label shows the device wording.
		ContactDataActivity detail = detail(0, id);
		assertEquals("张三", text(detail, R.id.tv_name));
		assertEquals("本机", text(detail, R.id.tv_circle_name));
		assertEquals("13000051201", text(detail, R.id.tv_phone));
		LinearLayout phones = detail.findViewById(R.id.ll_phone_item);
		assertEquals("13000051202", ((TextView) phones.getChildAt(1).findViewById(R.id.tv_phone)).getText());
		assertEquals(View.GONE, menu(detail, R.id.tv_save_to_local).getVisibility());
		assertEquals(View.VISIBLE, menu(detail, R.id.tv_edit).getVisibility());
		// For device contacts the delete item carries the contact-deletion wording.
		assertEquals("删除联系人", ((TextView) menu(detail, R.id.tv_delete)).getText());
	}

	@Test // G3 设置关系：存到服务器和本地；空的只提示
	public void setRelation() throws Exception {
		circleWithMember(P + "130");
		ContactDataActivity detail = detail(circleId, memberId);
		detail.findViewById(R.id.ll_relation).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// In this dialog the negative button confirms; with the field empty it only toasts and
		// closes, leaving the relation unchanged.
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("请输入你们的关系", ShadowToast.getTextOfLatestToast());
		assertFalse(dialog.isShowing());

		// 连不上服务器
		String url = RenraBexApplication.URL;
		// Points the app at an unreachable address so the save fails; the finally block restores
		// the URL so later steps and tests reach the stub server again.
		RenraBexApplication.URL = "http://127.0.0.5:1";
		try {
			relation(detail, "同桌");
			Env.waitToast("网络连接超时");
		} finally {
			RenraBexApplication.URL = url;
		}
		// A failed save must keep the relation set when the circle was created.
		assertEquals("朋友", text(detail, R.id.tv_relation_value));

		relation(detail, "同桌");
		Env.waitToast("设置关系成功");
		assertEquals("同桌", text(detail, R.id.tv_relation_value));
		// The new relation is stored locally under the member's user id and comes back from the
		// server's relation sync from time 0.
		assertEquals("1", db("select count(*) from t_user_relation where relation_user_id = ? and relation = '同桌'",
				"" + memberUserId));
		assertEquals("同桌", api("relation/sync", "lastSyncTime", "0").getJSONArray("updated").getJSONObject(0)
				.getString("relation"));
	}

	private static void relation(ContactDataActivity detail, String value) {
		// Each call opens a fresh dialog, fills et_relation_value and confirms with the negative
		// button; callers check the outcome by toast.
		detail.findViewById(R.id.ll_relation).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.et_relation_value)).setText(value);
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
	}

	@Test // G4 圈主设置成员昵称；成员已不在圈子里时服务器拒绝
	public void setMemberNick() throws Exception {
		circleWithMember(P + "140");
		ContactDataActivity detail = detail(circleId, memberId);
		detail.findViewById(R.id.ll_user_nick).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		EditText nick = (EditText) dialog.findViewById(R.id.et_user_nick);
		// The field starts with the member's current display name.
		assertEquals("乙", nick.getText().toString());
		nick.setText("小乙");
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		Env.waitToast("设置昵称成功");
		assertEquals("小乙", text(detail, R.id.tv_name));
		assertEquals("小乙", text(detail, R.id.tv_user_nick));
		// After a nickname change the detail screen sets result code 2301 for its caller.
		assertEquals(2301, shadowOf(detail).getResultCode());
		assertEquals("1", db("select count(*) from t_contact where contact_id = ? and user_nick = '小乙'", "" + memberId));
		// The pinyin table also gains a row for the new display name.
		assertEquals("1", db("select count(*) from lr_name_pinyin where display_name = '小乙'"));

		// 圈主在另一台手机上已把乙移出圈子
		api("member/remove", "contactId", "" + memberId);
		detail.findViewById(R.id.ll_user_nick).performClick();
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.et_user_nick)).setText("乙乙");
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		Env.waitToast("你不是该圈子的正式成员");
		assertEquals("小乙", text(detail, R.id.tv_name));
	}

	@Test // G5 成员保存到本机：没有时新建，同名同号的已有联系人则更新
	public void saveMemberToDevice() throws Exception {
		circleWithMember(P + "150");
		ContactDataActivity detail = detail(circleId, memberId);
		menu(detail, R.id.tv_save_to_local).performClick();
		assertEquals("联系人[乙]保存到本机成功", ShadowToast.getTextOfLatestToast());
		// Exactly one device contact after the first save, with the main and second phones copied.
		assertEquals(1, device().queryPersonCount());
		String id = "" + contactId("乙");
		assertEquals(P + "1502", device().queryMainPhone(id));
		// queryOtherPhones is given the main number to exclude, so index 0 is the second phone.
		assertEquals(P + "1503", device().queryOtherPhones(id, P + "1502")[0]);

		// 本机已有同名同号的乙（只有主号码）：更新它，不再新建
		device().delContact(Long.parseLong(id));
		long old = addDevice("乙", P + "1502", null);
		menu(detail, R.id.tv_save_to_local).performClick();
		assertEquals(1, device().queryPersonCount());
		assertEquals(P + "1503", device().queryOtherPhones("" + old, P + "1502")[0]);
	}

	private static long contactId(String name) {
		// Looks the device contact up by display name and returns the first match's _id, so test
		// names must be unique among device contacts.
		Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,
				null, "display_name = ?", new String[] { name }, null);
		try {
			c.moveToFirst();
			return c.getLong(c.getColumnIndex("_id"));
		} finally {
			c.close();
		}
	}

	@Test // G6 编辑本机联系人：交给系统通讯录编辑，本页关闭
	public void editDeviceContact() throws Exception {
		long id = addDevice("张三", "13000051601", null);
		ContactDataActivity detail = detail(0, id);
		menu(detail, R.id.tv_edit).performClick();
		Intent intent = shadowOf(detail).getNextStartedActivity();
		assertEquals(Intent.ACTION_EDIT, intent.getAction());
		// The edit intent targets this contact's URI in the contacts provider, and the detail
		// screen finishes at once.
		assertEquals("content://com.android.contacts/contacts/" + id, intent.getDataString());
		assertTrue(detail.isFinishing());
	}

	@Test // G7 删除本机联系人（确认后）；已被别处删掉时提示失败
	public void deleteDeviceContact() throws Exception {
		final RenraBexApplication app = (RenraBexApplication) RuntimeEnvironment.getApplication();
		long id = addDevice("张三", "13000051701", null);
		long gone = addDevice("李四", "13000051702", null);
		// Waits until the app's cached device list holds both contacts, so the later size check
		// measures the deletion rather than a load still running.
		Env.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return app.getPersonContactList() != null && app.getPersonContactList().size() == 2;
			}
		});
		ContactDataActivity detail = detail(0, id);
		menu(detail, R.id.tv_delete).performClick();
		// Nothing is deleted until the SweetAlertDialog's confirm button is clicked.
		SweetAlertDialog confirm = (SweetAlertDialog) ShadowDialog.getLatestDialog();
		confirm.findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
		assertEquals("此联系人删除成功", ShadowToast.getTextOfLatestToast());
		assertEquals(2801, shadowOf(detail).getResultCode());
		assertTrue(detail.isFinishing());
		assertEquals(1, device().queryPersonCount());
		// The app-wide cached list drops the deleted entry as well, leaving only the other
		// contact.
		assertEquals(1, app.getPersonContactList().size());
		assertEquals("李四", app.getPersonContactList().get(0).getDisplayName());

		ContactDataActivity other = detail(0, gone);
		// The contact is deleted behind the open screen, so the screen's own delete fails, shows
		// the failure toast and leaves the screen open.
		device().delContact(gone);
		menu(other, R.id.tv_delete).performClick();
		((SweetAlertDialog) ShadowDialog.getLatestDialog()).findViewById(cn.pedant.SweetAlert.R.id.confirm_button)
				.performClick();
		assertEquals("删除失败，没有权限，请确认", ShadowToast.getTextOfLatestToast());
		assertFalse(other.isFinishing());
		// A failed delete must leave synDownIsRunning cleared.
		assertFalse(SyncContactActivity.synDownIsRunning);
	}

	@Test // G8 二维码：成员带着用户资料、本机联系人带着姓名和号码打开二维码页
	public void contactQrCode() throws Exception {
		circleWithMember(P + "180");
		ContactDataActivity detail = detail(circleId, memberId);
		detail.findViewById(R.id.rl_qrcode).performClick();
		// peekNextStartedActivity leaves the intent queued, so Env.next can still start the QR
		// screen from it and check its title.
		Intent intent = shadowOf(detail).peekNextStartedActivity();
		User user = (User) intent.getSerializableExtra("user");
		assertEquals("乙", user.getUserName());
		assertEquals(P + "1802", user.getLoginName());
		assertEquals("乙的二维码", ((TextView) Env.next(detail).findViewById(R.id.tv_title)).getText());

		// Device contacts pass only the name and main phone as string extras instead of a User.
		long id = addDevice("张三", "13000051801", null);
		ContactDataActivity device = detail(0, id);
		device.findViewById(R.id.rl_qrcode).performClick();
		intent = shadowOf(device).peekNextStartedActivity();
		assertEquals("张三", intent.getStringExtra("userName"));
		assertEquals("13000051801", intent.getStringExtra("mainPhone"));
		assertEquals("张三的二维码", ((TextView) Env.next(device).findViewById(R.id.tv_title)).getText());
	}
}
