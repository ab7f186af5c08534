/*
 * Drives several error-prone paths, one per test, through the HTTP client, circle sync, circle
 * search, contact merging, member invitation, contact backup and the update check, using real
 * activities and services under Robolectric against the backend at RenraBexApplication.URL.
 * CircleFixture, AccountFixture and ContactsFixture create accounts, circles, members and uploads
 * on the server side. The private helpers at the bottom add device contacts, read numbers back
 * from the contacts provider and press the confirm button of the latest SweetAlert dialog. Much of
 * the work finishes asynchronously, so the tests wait with Env.idleUntil on an observable
 * condition instead of asserting right after a click.
 */
package com.renrabex.mpl;

import static com.renrabex.mpl.testutil.CircleFixture.PWD;
import static com.renrabex.mpl.testutil.CircleFixture.circle;
import static com.renrabex.mpl.testutil.CircleFixture.db;
import static com.renrabex.mpl.testutil.CircleFixture.member;
import static com.renrabex.mpl.testutil.CircleFixture.upload;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.renrabex.mpl.network.HttpClientUtils;
import com.renrabex.mpl.po.ListViewContact;
import com.renrabex.mpl.po.SimpleCircle;
import com.renrabex.mpl.service.BackupServiece;
import com.renrabex.mpl.service.CircleAndContactService;
import com.renrabex.mpl.service.PersonContactsManager;
import com.renrabex.mpl.service.UpdateService;
import com.renrabex.mpl.testutil.AccountFixture;
import com.renrabex.mpl.testutil.ContactsFixture;
import com.renrabex.mpl.testutil.Env;
import com.sun.net.httpserver.HttpServer;

import org.apache.http.message.BasicNameValuePair;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

/**
 * 修好的错误中不在各工作测试里的：每个测试走出错的那条路径，修之前失败
 */
@RunWith(RobolectricTestRunner.class)
public class FaultsTest {

	@Before
	public void setUp() {
		Env.up();
		// These two sync-running flags are static, so they survive from one test to the next;
		// clearing them keeps a value left true by an earlier test from carrying over.
		SyncContactActivity.synDownIsRunning = false;
		BackupServiece.syncDownIsRunning = false;
	}

	/** 服务器答非 200：请求报"请求失败"并把连接还给连接池，之后的请求照常；上传报 IOException 而不是空指针 */
	@Test
	public void non200AnswersFailAndReleaseConnections() throws Exception {
		// A path on the test server that does not answer 200, used for both the plain request and
		// the upload below.
		String missing = RenraBexApplication.URL + "/none";
		// The failure is repeated so that connections kept after failed answers would pile up
		// before the status request below needs one.
		for (int i = 0; i < 3; i++) {
			try {
				HttpClientUtils.normalPost(missing);
				fail();
			} catch (RuntimeException e) {
				assertEquals("请求失败", e.getMessage());
			}
		}
		// Shows the client still serves a normal request after the failures; any non-null body is
		// enough.
		assertNotNull(HttpClientUtils.normalPost(RenraBexApplication.URL + "/api/user/status.json",
				new BasicNameValuePair("phoneNumber", "13000020999")));
		try {
			// A one-byte stream is enough because only the kind of error is checked; a
			// NullPointerException would not be caught here and would fail the test.
			HttpClientUtils.tokenUploadFile(RuntimeEnvironment.getApplication(), new ByteArrayInputStream(new byte[1]), missing);
			fail();
		} catch (IOException expected) {
		}
	}

	/** 圈子同步（推送 circle_update）：新圈子存下服务器的变更时间，下次同步不再重取二维码 */
	@Test
	public void syncedCircleKeepsChangeTimes() throws Exception {
		// The signed-in account puts lastUserId into shared preferences, and the sync service
		// below is built from that id.
		AccountFixture.signedIn("13000020301", "王五", PWD);
		ContactsFixture.settle();
		circle("13000020301", "同学");
		// The service is built directly with the stored user id, so the sync runs without any
		// activity; 0 is only the fallback when no id is stored.
		CircleAndContactService sync = new CircleAndContactService(RuntimeEnvironment.getApplication(),
				RenraBexApplication.sharedPreferences.getLong("lastUserId", 0));
		sync.synCircleList();
		// The first sync writes the new circle row, including its code from the server.
		String code = db("select circle_code from t_circle");
		assertNotNull(code);
		sync.synCircleList();
		// Equal codes after a second sync show the stored change times matched the server, so the
		// code was not fetched and written again.
		assertEquals(code, db("select circle_code from t_circle"));
	}

	/** 关系圈搜索：成员公开全部信息（shareType 2）时，按其圈内标签能搜到 */
	@Test
	public void searchFindsMemberBySharedTag() throws Exception {
		// The member account is registered first, so both accounts exist before the owner adds the
		// member to the circle.
		Env.register("13000020402", "周二", PWD);
		Env.register("13000020401", "孙一", PWD);
		int circle = circle("13000020401", "同学");
		member("13000020401", circle, "13000020402", "周二");
		// shareType 2 opens all of the member's information to the circle, including the company
		// tag that the search below looks for.
		upload("13000020402", "member/personalConfig.json?circleId=" + circle,
				"{\"shareType\":2,\"contactTags\":[{\"dataType\":1,\"tagName\":\"公司\",\"tagValue\":\"星河科技\"}]}");
		Activity tab = Env.signIn("13000020401", PWD);
		tab.findViewById(R.id.contact_button).performClick();
		RenraBexApplication application = (RenraBexApplication) tab.getApplication();
		// Search works on the contacts already loaded into the application, so the test waits
		// until the member is there before typing.
		Env.idleUntil(() -> names(application.getCircleContactList()).contains("周二"));
		((EditText) tab.findViewById(R.id.filter_edit)).setText("星河");
		ListView found = (ListView) tab.findViewById(R.id.lv_search_list);
		// The search list gets its adapter asynchronously after the text changes.
		Env.idleUntil(() -> found.getAdapter() != null);
		List<String> names = new ArrayList<String>();
		// Rows that are not ListViewContact are skipped, so only contact names are compared.
		for (int i = 0; i < found.getAdapter().getCount(); i++)
			if (found.getAdapter().getItem(i) instanceof ListViewContact)
				names.add(((ListViewContact) found.getAdapter().getItem(i)).getDisplayName());
		assertEquals("[周二]", names.toString());
	}

	/** 整理通讯录：同名合并、同号码合并时，主号码的另一种写法（queryOtherPhones 的 null 项）不成为没有号码的行 */
	@Test
	public void arrangeMergeAddsNoEmptyPhone() throws Exception {
		// Each merge pair includes one contact that carries a +86 spelling of its own main number;
		// this is the case that must not produce a phone row without a number.
		addContact("赵六", "13000020501", "+86 13000020501");
		addContact("赵六", "13000020502");
		addContact("孙七", "13000020503", "+8613000020503");
		addContact("李八", "13000020503");
		// The arrange screen lists one duplicate group by name and one by number, hence the wait
		// for two rows.
		Activity arrange = Robolectric.buildActivity(ContactArrangeActivity.class, intent(ContactArrangeActivity.class)).setup().get();
		LinearLayout items = (LinearLayout) arrange.findViewById(R.id.ll_arrange);
		Env.idleUntil(() -> items.getChildCount() == 2);
		// Merging the first group removes its row and leaves one.
		items.getChildAt(0).findViewById(R.id.b_oper).performClick();
		Env.idleUntil(() -> items.getChildCount() == 1);
		// The second merge opens a choice dialog, and item 0 is taken.
		items.getChildAt(0).findViewById(R.id.b_oper).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals("合并成功", ShadowToast.getTextOfLatestToast());
		// The numbers come back sorted; exactly three distinct numbers remain, with neither the
		// +86 spellings nor an empty entry among them.
		assertEquals("[13000020501, 13000020502, 13000020503]", numbers().toString());
	}

	/** 邀请成员：本机联系人主号码的另一种写法不作为空的 otherPhone 发出 */
	@Test
	public void inviteSendsNoEmptyOtherPhone() throws Exception {
		AccountFixture.signedIn("13000020511", "钱一", PWD);
		int circle = circle("13000020511", "同学");
		// The local contact has its main number plus a +86 spelling of that same number.
		addContact("钱七", "13000020512", "+8613000020512");
		// The invite screen reads its target circle from the simpleCircle extra.
		Intent intent = intent(InviteContactActivity.class).putExtra("simpleCircle", new SimpleCircle(circle, "同学", null));
		Activity invite = Robolectric.buildActivity(InviteContactActivity.class, intent).setup().get();
		shadowOf((ListView) invite.findViewById(R.id.lv_person_contact_select)).performItemClick(1);
		invite.findViewById(R.id.btn_right).performClick();
		// The invitation is sent asynchronously; the toast confirms that one member was added.
		Env.idleUntil(() -> "成功添加1人".equals(ShadowToast.getTextOfLatestToast()));
		// Joins with ';' every phone row of users other than the signed-in one; only the plain
		// main number may appear, with no empty or second otherPhone entry.
		assertEquals("13000020512", db("select group_concat(phone_number, ';') from t_user_phone where user_id != ?",
				RenraBexApplication.sharedPreferences.getLong("lastUserId", 0)));
	}

	/** 备份通讯录：备份里带空格的姓名（他处备份、已恢复到本机）不被当成已删除 */
	@Test
	public void backupKeepsRestoredNameWithSpace() throws Exception {
		AccountFixture.signedIn("13000020601", "吴一", PWD);
		// Puts a backup on the server whose name contains a space, as if it came from another
		// device.
		upload("13000020601", "personal/backup.json", "{\"updated\":[{\"uuid\":\"u601\",\"userName\":\"Tom Lee\",\"mobilePhone\":\"13000020609\"}]}");
		Activity sync = Robolectric.buildActivity(SyncContactActivity.class, intent(SyncContactActivity.class)).setup().get();
		// The sync-down button only gets its listener once the screen has finished its own
		// loading.
		Env.idleUntil(() -> sync.findViewById(R.id.sync_down).hasOnClickListeners());
		sync.findViewById(R.id.sync_down).performClick();
		// Both restore and backup ask for confirmation in a SweetAlert dialog before they run.
		confirm();
		Env.idleUntil(() -> "恢复通讯录成功".equals(ShadowToast.getTextOfLatestToast()));
		// Backing up after the restore compares the local contacts with the backup, and the spaced
		// name has to match its restored copy.
		sync.findViewById(R.id.sync_save_all).performClick();
		confirm();
		// startsWith is used because the success toast carries more text after this prefix;
		// valueOf turns a missing toast into "null" rather than throwing.
		Env.idleUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("备份成功"));
		// A removed value of 0 means the backup entry still counts as present.
		assertEquals("0", db("select removed from t_backup_contact where uuid = 'u601'"));
	}

	/** 版本检查（ListTabActivity 启动时）发送 appVersion=13，不是 13.0 */
	@Test
	public void updateCheckSendsIntegerVersion() throws Exception {
		// A one-slot array lets the server lambda hand the request body back to the test thread.
		String[] sent = new String[1];
		// Binds a loopback address on a free port (0), so this test alone decides the reply.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.2", 0), 0);
		server.createContext("/", ex -> {
			// With the \A delimiter, next() returns the whole body up to the end of the input.
			sent[0] = new Scanner(ex.getRequestBody(), "UTF-8").useDelimiter("\\A").next();
			byte[] reply = "{\"code\":0,\"status\":0,\"appClient\":{\"downloadUrl\":\"\"}}".getBytes("UTF-8");
			ex.sendResponseHeaders(200, reply.length);
			ex.getResponseBody().write(reply);
			ex.close();
		});
		server.start();
		String url = RenraBexApplication.URL;
		// The static base URL is swapped to send the check to the local server; the finally block
		// restores it so later tests reach the usual backend.
		RenraBexApplication.URL = "http://127.0.0.2:" + server.getAddress().getPort();
		try {
			// Any running Activity serves as the context; the request completes asynchronously, so
			// the test waits until the handler has recorded a body.
			new UpdateService(Robolectric.buildActivity(Activity.class).setup().get()).checkUpdate();
			Env.idleUntil(() -> sent[0] != null);
		} finally {
			RenraBexApplication.URL = url;
			server.stop(0);
		}
		// Wrapping the body in & lets the match find the parameter in first, middle or last
		// position while rejecting 13.0 or 130; the body itself is the failure message.
		assertTrue(sent[0], ("&" + sent[0] + "&").contains("&appVersion=13&"));
	}

	/**
	 * An explicit intent for the given activity class, used to build the screens under test.
	 */
	private static Intent intent(Class<?> c) {
		return new Intent(RuntimeEnvironment.getApplication(), c);
	}

	/** 加一个本机联系人，等 ContactService 的联系人列表跟上 */
	private static void addContact(String name, String phone, String... others) throws Exception {
		RenraBexApplication application = (RenraBexApplication) RuntimeEnvironment.getApplication();
		// The count is taken first so the wait below ends exactly when the new contact reaches the
		// application's list; a null list counts as zero.
		int n = application.getPersonContactList() == null ? 0 : application.getPersonContactList().size();
		// The extra numbers in others are stored on the same contact as the main phone.
		new PersonContactsManager(application.getContentResolver()).addContact2(name, phone, others);
		Env.idleUntil(() -> application.getPersonContactList() != null && application.getPersonContactList().size() == n + 1);
	}

	private static List<String> numbers() {
		// Sorted by number so the assertion can compare a fixed order.
		Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(Phone.CONTENT_URI,
				new String[] { Phone.NUMBER }, null, null, Phone.NUMBER);
		List<String> l = new ArrayList<String>();
		while (c.moveToNext())
			l.add(c.getString(0));
		c.close();
		return l;
	}

	private static List<String> names(List<ListViewContact> list) {
		List<String> l = new ArrayList<String>();
		// A null list gives an empty result, so callers can poll before the list exists.
		if (list != null)
			for (ListViewContact c : list)
				l.add(c.getDisplayName());
		return l;
	}

	private static void confirm() {
		// Presses confirm on whichever dialog was shown last; it throws if no dialog has been
		// shown.
		ShadowDialog.getLatestDialog().findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
	}
}
