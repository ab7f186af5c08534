package com.renrabex.mpl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.renrabex.mpl.dao.CircleDao;
import com.renrabex.mpl.fragment.ScoreActivityFragment;
import com.renrabex.mpl.network.HttpClientUtils;
import com.renrabex.mpl.po.ListViewContact;
import com.renrabex.mpl.po.SimpleCircle;
import com.renrabex.mpl.service.BackupServiece;
import com.renrabex.mpl.service.CircleAndContactService;
import com.renrabex.mpl.service.PersonContactsManager;
import com.renrabex.mpl.service.UpdateService;
import com.renrabex.mpl.testutil.Env;
import com.renrabex.stub.StubServer;
import com.sun.net.httpserver.HttpServer;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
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
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.Callable;

/**
 * 第 6 步修好的错误：每个测试走出错的那条路径，修之前失败
 */
@RunWith(RobolectricTestRunner.class)
public class FaultsTest {

	@Before
	public void setUp() {
		Env.up();
		SyncContactActivity.synDownIsRunning = false;
		BackupServiece.syncDownIsRunning = false;
	}

	/** 积分活动页（MeFragment 打开 ScoreActivity）：本站链接留在页内，其他链接交给外部应用 */
	@Test
	public void scorePageKeepsOwnLinksInside() {
		RenraBexApplication.token = "t";
		ScoreActivity score = Robolectric.buildActivity(ScoreActivity.class, intent(ScoreActivity.class)).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		WebView web = null;
		for (Fragment f : score.getSupportFragmentManager().getFragments())
			if (f instanceof ScoreActivityFragment)
				web = (WebView) f.getView().findViewById(R.id.web_view);
		WebViewClient client = shadowOf(web).getWebViewClient();
		assertFalse(client.shouldOverrideUrlLoading(web, "http://www.demo-host.example/act/1"));
		assertNull(shadowOf(score).getNextStartedActivity());
		assertTrue(client.shouldOverrideUrlLoading(web, "http://other.example/x"));
		assertEquals("http://other.example/x", shadowOf(score).getNextStartedActivity().getDataString());
	}

	/** 注册第三步：注册成功后也存下密码 ppd（次日静默登录用） */
	@Test
	public void registrationStoresPassword() throws Exception {
		String phone = "13000020201";
		HttpClientUtils.normalPost(RenraBexApplication.URL + "/api/user/captcha.json",
				new BasicNameValuePair("phoneNumber", phone));
		Intent intent = intent(RegisterStep3Activity.class).putExtra("phone", phone)
				.putExtra("captcha", StubServer.lastCaptcha(phone)).putExtra("userName", "").putExtra("inviterPhone", "");
		Activity step3 = Robolectric.buildActivity(RegisterStep3Activity.class, intent).setup().get();
		((EditText) step3.findViewById(R.id.input_your_name_edit)).setText("李四");
		((EditText) step3.findViewById(R.id.set_password_edit)).setText("pw2");
		step3.findViewById(R.id.btn_right).performClick();
		Env.idleUntil(() -> shadowOf(step3).peekNextStartedActivity() != null);
		assertEquals(ListTabActivity.class.getName(), shadowOf(step3).getNextStartedActivity().getComponent().getClassName());
		assertEquals("pw2", RenraBexApplication.sharedPreferences.getString("ppd", null));
	}

	/** 圈子同步（推送 circle_update）：新圈子存下服务器的变更时间，下次同步不再重取二维码 */
	@Test
	public void syncedCircleKeepsChangeTimes() throws Exception {
		long me = signedIn("13000020301", "王五");
		createCircle();
		CircleAndContactService sync = new CircleAndContactService(RuntimeEnvironment.getApplication(), me);
		sync.synCircleList();
		String code = column("select circle_code from t_circle");
		assertNotNull(code);
		sync.synCircleList();
		assertEquals(code, column("select circle_code from t_circle"));
	}

	/** 关系圈搜索：成员公开全部信息（shareType 2）时，按其圈内标签能搜到 */
	@Test
	public void searchFindsMemberBySharedTag() throws Exception {
		signedIn("13000020402", "周二");
		signedIn("13000020401", "孙一");
		int circle = createCircle();
		tok("member/create", "circleId", "" + circle, "memberName", "周二", "memberPhone", "13000020402");
		token("13000020402");
		upload("member/personalConfig.json?circleId=" + circle,
				"{\"shareType\":2,\"contactTags\":[{\"dataType\":1,\"tagName\":\"公司\",\"tagValue\":\"星河科技\"}]}");
		Activity tab = Env.signIn("13000020401", "pw");
		tab.findViewById(R.id.contact_button).performClick();
		RenraBexApplication application = (RenraBexApplication) tab.getApplication();
		Env.idleUntil(() -> names(application.getCircleContactList()).contains("周二"));
		((EditText) tab.findViewById(R.id.filter_edit)).setText("星河");
		ListView found = (ListView) tab.findViewById(R.id.lv_search_list);
		Env.idleUntil(() -> found.getAdapter() != null);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < found.getAdapter().getCount(); i++)
			if (found.getAdapter().getItem(i) instanceof ListViewContact)
				names.add(((ListViewContact) found.getAdapter().getItem(i)).getDisplayName());
		assertEquals("[周二]", names.toString());
	}

	/** 整理通讯录：同名合并、同号码合并时，主号码的另一种写法（queryOtherPhones 的 null 项）不成为没有号码的行 */
	@Test
	public void arrangeMergeAddsNoEmptyPhone() throws Exception {
		addContact("赵六", "13000020501", "+86 13000020501");
		addContact("赵六", "13000020502");
		addContact("孙七", "13000020503", "+8613000020503");
		addContact("李八", "13000020503");
		Activity arrange = Robolectric.buildActivity(ContactArrangeActivity.class, intent(ContactArrangeActivity.class)).setup().get();
		LinearLayout items = (LinearLayout) arrange.findViewById(R.id.ll_arrange);
		Env.idleUntil(() -> items.getChildCount() == 2);
		items.getChildAt(0).findViewById(R.id.b_oper).performClick();
		Env.idleUntil(() -> items.getChildCount() == 1);
		items.getChildAt(0).findViewById(R.id.b_oper).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals("合并成功", ShadowToast.getTextOfLatestToast());
		assertEquals("[13000020501, 13000020502, 13000020503]", numbers().toString());
	}

	/** 邀请成员：本机联系人主号码的另一种写法不作为空的 otherPhone 发出 */
	@Test
	public void inviteSendsNoEmptyOtherPhone() throws Exception {
		signedIn("13000020511", "钱一");
		int circle = createCircle();
		addContact("钱七", "13000020512", "+8613000020512");
		Intent intent = intent(InviteContactActivity.class).putExtra("simpleCircle", new SimpleCircle(circle, "同学", null));
		Activity invite = Robolectric.buildActivity(InviteContactActivity.class, intent).setup().get();
		shadowOf((ListView) invite.findViewById(R.id.lv_person_contact_select)).performItemClick(1);
		invite.findViewById(R.id.btn_right).performClick();
		Env.idleUntil(() -> "成功添加1人".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("13000020512", column("select group_concat(phone_number, ';') from t_user_phone"));
	}

	/** 备份通讯录：备份里带空格的姓名（他处备份、已恢复到本机）不被当成已删除 */
	@Test
	public void backupKeepsRestoredNameWithSpace() throws Exception {
		signedIn("13000020601", "吴一");
		upload("personal/backup.json", "{\"updated\":[{\"uuid\":\"u601\",\"userName\":\"Tom Lee\",\"mobilePhone\":\"13000020609\"}]}");
		Activity sync = Robolectric.buildActivity(SyncContactActivity.class, intent(SyncContactActivity.class)).setup().get();
		Env.idleUntil(() -> sync.findViewById(R.id.sync_down).hasOnClickListeners());
		sync.findViewById(R.id.sync_down).performClick();
		confirm();
		Env.idleUntil(() -> "恢复通讯录成功".equals(ShadowToast.getTextOfLatestToast()));
		sync.findViewById(R.id.sync_save_all).performClick();
		confirm();
		Env.idleUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("备份成功"));
		assertEquals("0", column("select removed from t_backup_contact where uuid = 'u601'"));
	}

	/** 扫描名片存到本机：姓名带空格的同一张名片扫两次只存一次 */
	@Test
	public void scannedCardWithSpaceIsSavedOnce() throws Exception {
		Intent intent = intent(ScanInviteActivity.class).putExtra("result", "\nBEGIN:VCARD\nFN:Tom Lee\nTEL;CELL:13000020611\nEND:VCARD\n");
		Activity scan = Robolectric.buildActivity(ScanInviteActivity.class, intent).setup().get();
		for (int i = 0; i < 2; i++) {
			scan.findViewById(R.id.b_save).performClick();
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		}
		assertEquals("此联系人已在本机中，不需要重复添加", ShadowToast.getTextOfLatestToast());
		assertEquals("[13000020611]", numbers().toString());
	}

	/** 版本检查（ListTabActivity 启动时）发送 appVersion=13，不是 13.0 */
	@Test
	public void updateCheckSendsIntegerVersion() throws Exception {
		String[] sent = new String[1];
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.2", 0), 0);
		server.createContext("/", ex -> {
			sent[0] = new Scanner(ex.getRequestBody(), "UTF-8").useDelimiter("\\A").next();
			byte[] reply = "{\"code\":0,\"status\":0,\"appClient\":{\"downloadUrl\":\"\"}}".getBytes("UTF-8");
			ex.sendResponseHeaders(200, reply.length);
			ex.getResponseBody().write(reply);
			ex.close();
		});
		server.start();
		String url = RenraBexApplication.URL;
		RenraBexApplication.URL = "http://127.0.0.2:" + server.getAddress().getPort();
		try {
			new UpdateService(Robolectric.buildActivity(Activity.class).setup().get()).checkUpdate();
			Env.idleUntil(() -> sent[0] != null);
		} finally {
			RenraBexApplication.URL = url;
			server.stop(0);
		}
		assertTrue(sent[0], ("&" + sent[0] + "&").contains("&appVersion=13&"));
	}

	/** 圈子成员列表的短信邀请：正文里“邀请你和 X”的 X 是另一位成员，不是收信人 */
	@Test
	public void inviteSmsNamesAnotherMember() throws Exception {
		long me = signedIn("13000020801", "赵钱");
		int circle = createCircle();
		tok("member/create", "circleId", "" + circle, "memberName", "白冰", "memberPhone", "13000020802");
		tok("member/create", "circleId", "" + circle, "memberName", "陈晨", "memberPhone", "13000020803");
		CircleAndContactService sync = new CircleAndContactService(RuntimeEnvironment.getApplication(), me);
		sync.synCircleList();
		sync.synContactList(circle);
		SimpleCircle simpleCircle = new CircleDao().queryAllSimpleCircle(RenraBexApplication.databaseHelper.getReadableDatabase(), me).get(0);
		Intent intent = intent(CircleDetailActivity.class).putExtra("simpleCircle", simpleCircle).putExtra("position", 1);
		Activity detail = Robolectric.buildActivity(CircleDetailActivity.class, intent).setup().get();
		ListView list = (ListView) detail.findViewById(R.id.lv_contact_circle_list);
		Env.idleUntil(() -> list.getAdapter() != null);
		BaseAdapter adapter = (BaseAdapter) list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			View row = adapter.getView(i, null, list);
			TextView name = (TextView) row.findViewById(R.id.tv_name);
			if (name != null && "白冰".equals(name.getText().toString()))
				row.findViewById(R.id.b_invite).performClick();
		}
		Intent sms = shadowOf(detail).getNextStartedActivity();
		assertEquals("smsto:13000020802", sms.getDataString());
		assertTrue(sms.getStringExtra("sms_body"), sms.getStringExtra("sms_body").startsWith("赵钱邀请你和陈晨等3人"));
	}

	private static Intent intent(Class<?> c) {
		return new Intent(RuntimeEnvironment.getApplication(), c);
	}

	/** 在服务器上注册并登录（取得 token），记下 lastUserId */
	private static long signedIn(String phone, String name) throws Exception {
		long id = Env.register(phone, name, "pw");
		token(phone);
		RenraBexApplication.sharedPreferences.edit().putLong("lastUserId", id).putString("lastPhone", phone).commit();
		return id;
	}

	private static void token(String phone) throws Exception {
		HttpClientUtils.editTokenPost(RenraBexApplication.URL + "/api/user/login.json",
				new BasicNameValuePair("loginName", phone), new BasicNameValuePair("password", "pw"));
	}

	private static JSONObject tok(String api, String... kv) throws Exception {
		BasicNameValuePair[] pairs = new BasicNameValuePair[kv.length / 2];
		for (int i = 0; i < pairs.length; i++)
			pairs[i] = new BasicNameValuePair(kv[2 * i], kv[2 * i + 1]);
		return new JSONObject(HttpClientUtils.sendTokenPost(RuntimeEnvironment.getApplication(),
				RenraBexApplication.URL + "/api/" + api + ".json", pairs));
	}

	private static void upload(String api, String json) throws Exception {
		HttpClientUtils.tokenUploadFile(RuntimeEnvironment.getApplication(),
				new ByteArrayInputStream(json.getBytes("UTF-8")), RenraBexApplication.URL + "/api/" + api);
	}

	private static int createCircle() throws Exception {
		return tok("circle/create", "circleName", "同学", "relation", "同学", "fullName", "", "defaultPassword", "")
				.getJSONObject("circle").getInt("circleId");
	}

	/** 加一个本机联系人，等 ContactService 的联系人列表跟上 */
	private static void addContact(String name, String phone, String... others) throws Exception {
		RenraBexApplication application = (RenraBexApplication) RuntimeEnvironment.getApplication();
		int n = application.getPersonContactList() == null ? 0 : application.getPersonContactList().size();
		new PersonContactsManager(application.getContentResolver()).addContact2(name, phone, others);
		Env.idleUntil(() -> application.getPersonContactList() != null && application.getPersonContactList().size() == n + 1);
	}

	private static List<String> numbers() {
		Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(Phone.CONTENT_URI,
				new String[] { Phone.NUMBER }, null, null, Phone.NUMBER);
		List<String> l = new ArrayList<String>();
		while (c.moveToNext())
			l.add(c.getString(0));
		c.close();
		return l;
	}

	private static String column(String sql) {
		Cursor c = RenraBexApplication.databaseHelper.getReadableDatabase().rawQuery(sql, null);
		try {
			return c.moveToFirst() ? c.getString(0) : null;
		} finally {
			c.close();
		}
	}

	private static List<String> names(List<ListViewContact> list) {
		List<String> l = new ArrayList<String>();
		if (list != null)
			for (ListViewContact c : list)
				l.add(c.getDisplayName());
		return l;
	}

	private static void confirm() {
		ShadowDialog.getLatestDialog().findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
	}
}
