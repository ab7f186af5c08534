/*
 * Robolectric tests that drive the contact-management screens end to end: backup and restore
 * against the server, merging same-name contacts, and batch deletion. Each test seeds the device
 * contacts provider and waits until the application's cached contact list catches up. It then
 * opens an activity, clicks through its SweetAlert confirmations and waits for the resulting
 * toast. Finally it checks the UI text, the local t_backup_contact table, the server's records via
 * personal/sync and the provider itself. The static flags SyncContactActivity.synDownIsRunning and
 * BackupServiece.syncDownIsRunning are shared across screens; tests set them to simulate a restore
 * or pull already in progress and clear them again afterwards.
 */
package com.renrabex.mpl;

import static com.renrabex.mpl.testutil.ContactsFixture.api;
import static com.renrabex.mpl.testutil.CircleFixture.db;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.renrabex.mpl.po.ListViewContact;
import com.renrabex.mpl.service.BackupServiece;
import com.renrabex.mpl.service.PersonContactsManager;
import com.renrabex.mpl.testutil.AccountFixture;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashSet;
import java.util.concurrent.Callable;

/**
 * 通讯录管理：K1–K6（备份、恢复、整理、批量删除）
 */
@RunWith(RobolectricTestRunner.class)
public class ContactManageJobsTest {

	/**
	 * Number prefix; each test appends its own four-digit block (21xx, 22xx, …), so the full
	 * numbers never overlap between tests.
	 */
	private static final String P = "1300005";

	@Before
	public void setUp() {
		Env.up();
	}

	private static RenraBexApplication app() {
		return (RenraBexApplication) RuntimeEnvironment.getApplication();
	}

	private static PersonContactsManager device() {
		// Builds a fresh manager over the application's content resolver on every call, so it
		// reads and writes the same provider the app observes and keeps no state between calls.
		return new PersonContactsManager(app().getContentResolver());
	}

	/** 本机联系人，并等应用的联系人列表读到它们 */
	private static void deviceContacts(final String... namePhone) throws Exception {
		// Arguments come in name/phone pairs; an odd count would index past the end, and every
		// other contact field is passed as null.
		for (int i = 0; i < namePhone.length; i += 2) {
			device().addContact(namePhone[i], namePhone[i + 1], null, null, null, null, null, null).close();
		}
		// Compares the app's total list size with the number of pairs, so the device must start
		// empty and all needed contacts must go in one call; three pairs wait for exactly three
		// entries.
		Env.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return app().getPersonContactList() != null && app().getPersonContactList().size() == namePhone.length / 2;
			}
		});
	}

	/** 打开备份/恢复页（如通讯录管理所开），等它取完服务器上的备份 */
	private static SyncContactActivity syncScreen() throws Exception {
		final SyncContactActivity sync = Robolectric.buildActivity(SyncContactActivity.class).setup().get();
		// The count label starts with 已备份 only after the page has finished fetching the server
		// backups, so returning earlier would read stale counts.
		Env.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				TextView count = sync.findViewById(R.id.sync_count);
				return count.getText().toString().startsWith("已备份");
			}
		});
		return sync;
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static void confirm() {
		// Clicks the confirm button of whichever dialog was shown last, so a SweetAlertDialog must
		// already be open.
		ShadowDialog.getLatestDialog().findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
	}

	/** 服务器上本人的备份：uuid → 备份内容，已删的为 "removed" */
	private static JSONObject serverBackups() throws Exception {
		// Version 0 with an empty UUID asks for the full history rather than the changes since an
		// earlier sync.
		JSONObject r = api("personal/sync", "lastSyncVersion", "0", "lastSyncUUID", "");
		JSONObject all = new JSONObject();
		for (int i = 0; i < r.getJSONArray("updated").length(); i++) {
			all.put(r.getJSONArray("updated").getJSONObject(i).getString("uuid"), r.getJSONArray("updated").get(i));
		}
		// Removed uuids are written after the updated ones, so a uuid listed in both ends up as
		// "removed".
		for (int i = 0; i < r.getJSONArray("removed").length(); i++) {
			all.put(r.getJSONArray("removed").getString(i), "removed");
		}
		return all;
	}

	private static String uuid(String name) {
		// Looks up the uuid the app stored for a contact name in its local backup table; if
		// several rows share a name, the first returned row is used.
		android.database.Cursor c = RenraBexApplication.databaseHelper.getReadableDatabase()
				.rawQuery("select uuid from t_backup_contact where user_name = ?", new String[] { name });
		try {
			c.moveToFirst();
			return c.getString(0);
		} finally {
			c.close();
		}
	}

	@Test // K1 通讯录管理：从"我"页的工具格进入，三项各开各的页；子页报通讯录变了就重读本机联系人并往上报
	public void manageMenu() throws Exception {
		ListTabActivity tab = AccountFixture.signedIn(P + "2101", "甲", "pw");
		deviceContacts("张三", P + "2102");
		tab.findViewById(R.id.me_button).performClick();
		ContactsFixture.settle();
		GridView grid = tab.findViewById(R.id.tool_gridview);
		// Position 5 of the tool grid is the contact-management entry; its label is checked before
		// clicking, so a reordered grid fails here.
		View item = grid.getAdapter().getView(5, null, grid);
		assertEquals("通讯录管理", ((TextView) item.findViewById(R.id.tool_gridview_item)).getText());
		grid.performItemClick(item, 5, 5);
		ContactManageActivity manage = Env.next(tab);

		int[] rows = { R.id.ll_backup_sync, R.id.ll_arrange_contacts, R.id.ll_delete_contacts };
		Class<?>[] screens = { SyncContactActivity.class, ContactArrangeActivity.class, DeleteContactActivity.class };
		Intent started = null;
		// Each row click must start its own screen; after the loop, started holds the
		// DeleteContactActivity intent, which is later used to deliver a result back.
		for (int i = 0; i < rows.length; i++) {
			manage.findViewById(rows[i]).performClick();
			started = shadowOf(manage).getNextStartedActivity();
			assertEquals(screens[i].getName(), started.getComponent().getClassName());
		}
		// 通讯录在别处变了（恢复进行时列表没跟着读），批量删除页返回 2801
		SyncContactActivity.synDownIsRunning = true;
		device().addContact("李四", P + "2103", null, null, null, null, null, null).close();
		ContactsFixture.settle();
		SyncContactActivity.synDownIsRunning = false;
		assertEquals(1, app().getPersonContactList().size());
		// Delivering result code 2801 makes the management page show a wait dialog, reload the
		// device contacts (now two), pass 2801 on as its own result and dismiss the dialog.
		shadowOf(manage).receiveResult(started, 2801, null);
		assertEquals("请稍后", ((TextView) ShadowDialog.getLatestDialog().findViewById(
				cn.pedant.SweetAlert.R.id.title_text)).getText());
		ContactsFixture.settle();
		assertEquals(2, app().getPersonContactList().size());
		assertEquals(2801, shadowOf(manage).getResultCode());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test // K2 备份页：先取回服务器上的备份（另一次拉取在进行时等它），再显示已备份/手机联系人数和时间
	public void backupStatusAndPull() throws Exception {
		AccountFixture.signedIn(P + "2201", "甲", "pw");
		deviceContacts("张三", P + "2202");
		String token = RenraBexApplication.sharedPreferences.getString("token", null);
		ContactsFixture.upload(token, "personal/backup.json", new JSONObject().put("updated", new JSONArray()
				.put(new JSONObject().put("uuid", "k2a").put("userName", "王五").put("mobilePhone", P + "2203"))
				.put(new JSONObject().put("uuid", "k2b").put("userName", "赵六").put("mobilePhone", P + "2204"))));

		// With another pull marked as running, the new page waits behind a progress dialog instead
		// of pulling itself, so the local backup table stays empty.
		BackupServiece.syncDownIsRunning = true;
		final SyncContactActivity sync = Robolectric.buildActivity(SyncContactActivity.class).setup().get();
		ContactsFixture.settle();
		SweetAlertDialog wait = (SweetAlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("正在获取备份信息,请稍后", ((TextView) wait.findViewById(cn.pedant.SweetAlert.R.id.title_text)).getText());
		assertEquals("0", db("select count(*) from t_backup_contact"));
		BackupServiece.syncDownIsRunning = false; // 那次拉取结束（它没取到新的），本页接着显示
		// Once released, the page shows counts without pulling: zero backed up against one device
		// contact.
		Env.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return text(sync, R.id.sync_count).startsWith("已备份");
			}
		});
		assertEquals("已备份联系人/手机联系人:0/1(人)", text(sync, R.id.sync_count));

		// A second page performs its own pull and now stores the two uploaded backups, giving 2/1.
		SyncContactActivity again = syncScreen();
		assertEquals("已备份联系人/手机联系人:2/1(人)", text(again, R.id.sync_count));
		assertEquals("1", db("select count(*) from t_backup_contact where uuid = 'k2b' and user_name = '赵六'"
				+ " and mobile_phone = ?", P + "2204"));
		assertEquals("最后备份通讯录时间:未备份", text(again, R.id.last_save_time));
		assertEquals("最后恢复通讯录时间:未恢复", text(again, R.id.last_down_time));
	}

	@Test // K3 备份到服务器：新加的上传，改过的重传，没变的不传，删掉的报删除
	public void backupToServer() throws Exception {
		AccountFixture.signedIn(P + "2301", "甲", "pw");
		deviceContacts("张三", P + "2302", "李四", P + "2303", "王五", P + "2304");
		SyncContactActivity sync = syncScreen();
		// 连不上服务器：一个也没备份
		String url = RenraBexApplication.URL;
		// Points the shared base URL at an address the test treats as unreachable, so all three
		// uploads fail and nothing is recorded locally; the finally block restores it for the rest
		// of the test.
		RenraBexApplication.URL = "http://127.0.0.5:1";
		try {
			sync.findViewById(R.id.sync_save_all).performClick();
			confirm();
			Env.waitToast("备份成功0人，备份失败3人");
		} finally {
			RenraBexApplication.URL = url;
		}
		assertEquals("0", db("select count(*) from t_backup_contact"));

		sync.findViewById(R.id.sync_save_all).performClick();
		confirm();
		Env.waitToast("备份成功3人，备份失败0人");
		assertEquals("已备份联系人/手机联系人:3/3(人)", text(sync, R.id.sync_count));
		// The last backup time is shown as yyyy-MM-dd HH:mm.
		assertTrue(text(sync, R.id.last_save_time).matches("最后备份通讯录时间:\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d"));
		JSONObject server = serverBackups();
		assertEquals(3, server.length());
		assertEquals(P + "2302", server.getJSONObject(uuid("张三")).getString("mobilePhone"));
		// Each backed-up row keeps a positive contact_id linking it to the device contact, and
		// removed = 0.
		assertEquals("3", db("select count(*) from t_backup_contact where contact_id > 0 and removed = 0"));
		// The dataVersion of an untouched contact is kept, to show later that the next backup does
		// not re-upload it.
		int liSi = server.getJSONObject(uuid("李四")).getInt("dataVersion");

		// 张三 多了一个号码，王五 删掉了
		long zhang = Long.parseLong(app().getPersonContactList().get(2).get_id());
		device().updateContact(zhang, "张三", P + "2302", P + "2305", null, null, null, null, null).close();
		device().delContact(Long.parseLong(app().getPersonContactList().get(1).get_id()));
		// Clears earlier toasts, so the wait below only matches a toast raised by this backup.
		ShadowToast.reset();
		sync.findViewById(R.id.sync_save_all).performClick();
		confirm();
		Env.waitToast("备份成功2人，备份失败0人");
		assertEquals("已备份联系人/手机联系人:2/2(人)", text(sync, R.id.sync_count));
		server = serverBackups();
		// The added number is stored in mobilePhone2 of the same backup record.
		assertEquals(P + "2305", server.getJSONObject(uuid("张三")).getString("mobilePhone2"));
		assertEquals("removed", server.getString(uuid("王五")));
		assertEquals(liSi, server.getJSONObject(uuid("李四")).getInt("dataVersion"));
		assertEquals("1", db("select count(*) from t_backup_contact where user_name = '王五' and removed = 1"));

		// 备份进行中本页被销毁（如转屏）：之后送来的进度不再让应用崩溃
		final ActivityController<SyncContactActivity> gone = Robolectric.buildActivity(SyncContactActivity.class).setup();
		Env.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return text(gone.get(), R.id.sync_count).startsWith("已备份");
			}
		});
		gone.get().findViewById(R.id.sync_save_all).performClick();
		confirm();
		gone.pause().stop().destroy();
		// The same toast text was already shown above; resetting keeps that old toast from
		// satisfying this wait.
		ShadowToast.reset();
		Env.waitToast("备份成功2人，备份失败0人");
	}

	@Test // K4 从服务器恢复：改过的更新、删掉的删除、新的添加；取备份时不能恢复；同一页接着备份，按恢复后的人数计
	public void restoreFromServer() throws Exception {
		AccountFixture.signedIn(P + "2401", "甲", "pw");
		deviceContacts("张三", P + "2402", "王五", P + "2403");
		String token = RenraBexApplication.sharedPreferences.getString("token", null);
		// 另一台手机上的备份，本机先取回一次
		ContactsFixture.upload(token, "personal/backup.json", new JSONObject().put("updated", new JSONArray()
				.put(new JSONObject().put("uuid", "k4a").put("userName", "张三").put("mobilePhone", P + "2402"))
				.put(new JSONObject().put("uuid", "k4b").put("userName", "王五").put("mobilePhone", P + "2403"))));
		// The first pull stores k4a and k4b locally, so the later server changes arrive as one
		// update, one removal and two additions.
		syncScreen();
		// 之后那台手机上：张三 加了号码，王五 删了，新加 李四
		ContactsFixture.upload(token, "personal/backup.json", new JSONObject().put("removed", new JSONArray().put("k4b"))
				.put("updated", new JSONArray()
						.put(new JSONObject().put("uuid", "k4a").put("userName", "张三").put("mobilePhone", P + "2402")
								.put("mobilePhone2", P + "2404"))
						.put(new JSONObject().put("uuid", "k4c").put("userName", "李四").put("mobilePhone", P + "2405"))
						.put(new JSONObject().put("uuid", "k4d").put("userName", "赵六").put("mobilePhone", P + "2406"))));
		SyncContactActivity sync = syncScreen();

		// Restore is refused while a pull is running; the click is handled synchronously, so the
		// flag is cleared right after it and the toast is checked at once.
		BackupServiece.syncDownIsRunning = true;
		sync.findViewById(R.id.sync_down).performClick();
		BackupServiece.syncDownIsRunning = false;
		assertEquals("正在获取备份信息中，请稍后再恢复", ShadowToast.getTextOfLatestToast());

		sync.findViewById(R.id.sync_down).performClick();
		confirm();
		Env.waitToast("恢复通讯录成功");
		// Restore sets result 2801 on the page, the same code the management page reacts to by
		// reloading contacts.
		assertEquals(2801, shadowOf(sync).getResultCode());
		assertTrue(text(sync, R.id.last_down_time).startsWith("最后恢复通讯录时间:20"));
		assertEquals("已备份联系人/手机联系人:3/3(人)", text(sync, R.id.sync_count));
		// Trace: 张三 is kept and gains a second number, 王五 is deleted with k4b, and 李四 and 赵六 are
		// added, giving three people and four phone rows.
		assertEquals(3, device().queryPersonCount());
		HashSet<String> phones = new HashSet<String>();
		android.database.Cursor c = app().getContentResolver().query(
				android.provider.ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, null, null, null);
		while (c.moveToNext()) {
			phones.add(c.getString(c.getColumnIndex("display_name")) + c.getString(c.getColumnIndex("data1")));
		}
		c.close();
		assertEquals(new HashSet<String>(java.util.Arrays.asList("张三" + P + "2402", "张三" + P + "2404",
				"李四" + P + "2405", "赵六" + P + "2406")), phones);
		// The restore must clear its static flag when done, or the app's list reloads would stay
		// suppressed as in K1.
		assertFalse(SyncContactActivity.synDownIsRunning);
		// Backing up from the same page counts the three restored contacts, not the two the page
		// loaded with.
		sync.findViewById(R.id.sync_save_all).performClick();
		confirm();
		Env.waitToast("备份成功3人，备份失败0人");
	}

	@Test // K5 整理通讯录：同名的合并成一个（号码合在一起）
	public void mergeDuplicatesByName() throws Exception {
		deviceContacts("张三", P + "2501", "张三", P + "2502", "李四", P + "2503");
		ActivityController<ContactArrangeActivity> controller = Robolectric.buildActivity(ContactArrangeActivity.class)
				.setup();
		final ContactArrangeActivity arrange = controller.get();
		final LinearLayout groups = arrange.findViewById(R.id.ll_arrange);
		// Waits until exactly one group appears: only the two 张三 entries share a name.
		Env.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return groups.getChildCount() == 1;
			}
		});
		View group = groups.getChildAt(0);
		assertEquals("姓名相同的联系人", ((TextView) group.findViewById(R.id.tv_catalog)).getText());
		assertEquals(2, ((LinearLayout) group.findViewById(R.id.ll_contact_item)).getChildCount());
		// Merging reports at once (toast and result 2801), while the group list refreshes later
		// and then shows the empty tip.
		group.findViewById(R.id.b_oper).performClick();
		assertEquals("合并成功", ShadowToast.getTextOfLatestToast());
		assertEquals(2801, shadowOf(arrange).getResultCode());
		Env.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return arrange.findViewById(R.id.tv_tip).getVisibility() == View.VISIBLE;
			}
		});
		assertEquals(0, groups.getChildCount());
		assertEquals(2, device().queryPersonCount());
		// Index 1 is 张三 because 李四 comes first in the app list; the merged contact must hold both
		// former numbers.
		String zhang = app().getPersonContactList().get(1).get_id();
		HashSet<String> phones = new HashSet<String>(java.util.Arrays.asList(device().queryOtherPhones(zhang, "")));
		assertEquals(new HashSet<String>(java.util.Arrays.asList(P + "2501", P + "2502")), phones);
		// Destroying the page must leave the shared restore flag cleared.
		controller.destroy();
		assertFalse(SyncContactActivity.synDownIsRunning);
	}

	@Test // K6 批量删除：未选时提示；选中的删除（已被别处删掉的不算）；全选删除全部
	public void deleteChosenContacts() throws Exception {
		deviceContacts("张三", P + "2601", "李四", P + "2602", "王五", P + "2603");
		DeleteContactActivity delete = Robolectric.buildActivity(DeleteContactActivity.class).setup().get();
		// With nothing chosen, the delete button only shows a toast.
		delete.findViewById(R.id.b_delete).performClick();
		assertEquals("请选择要删除的联系人", ShadowToast.getTextOfLatestToast());

		ListView list = delete.findViewById(R.id.lv_person_contact_select);
		choose(list, 1); // 李四
		// The button label tracks the number of chosen rows.
		assertEquals("确定(1)", text(delete, R.id.b_delete));
		delete.findViewById(R.id.b_delete).performClick();
		assertEquals("删除确认", ((TextView) ShadowDialog.getLatestDialog().findViewById(
				cn.pedant.SweetAlert.R.id.title_text)).getText());
		confirm();
		Env.waitToast("批量删除成功");
		// A successful delete sets result 2801 and finishes the page.
		assertEquals(2801, shadowOf(delete).getResultCode());
		assertTrue(delete.isFinishing());
		assertEquals(2, device().queryPersonCount());
		assertEquals("[王五, 张三]", names());

		// 选中的 王五 刚被别的应用删掉：一个也没删成
		DeleteContactActivity again = Robolectric.buildActivity(DeleteContactActivity.class).setup().get();
		list = again.findViewById(R.id.lv_person_contact_select);
		choose(list, 1);
		// The chosen contact is removed from the provider behind the page's back, using the id
		// held by its adapter row, so the delete removes nothing and the page reports failure and
		// stays open.
		device().delContact(Long.parseLong(((ListViewContact) list.getAdapter().getItem(1)).get_id()));
		again.findViewById(R.id.b_delete).performClick();
		confirm();
		Env.waitToast("删除失败，没有权限，请确认");
		assertFalse(again.isFinishing());

		// 全选后删除：删掉本机全部联系人
		again.findViewById(R.id.rl_all_select).performClick();
		assertEquals("删    除(2)", text(again, R.id.b_delete));
		again.findViewById(R.id.b_delete).performClick();
		confirm();
		Env.waitToast("批量删除成功");
		assertEquals(0, device().queryPersonCount());
	}

	/**
	 * Names in the app's list order, as List.toString renders them.
	 */
	private static String names() {
		java.util.ArrayList<String> names = new java.util.ArrayList<String>();
		for (ListViewContact c : app().getPersonContactList()) {
			names.add(c.getDisplayName());
		}
		return names.toString();
	}

	private static void choose(ListView list, int position) {
		// Builds a detached row view and fires the list's item-click listener with it, as a tap
		// would.
		View row = list.getAdapter().getView(position, null, list);
		list.performItemClick(row, position, position);
	}
}
