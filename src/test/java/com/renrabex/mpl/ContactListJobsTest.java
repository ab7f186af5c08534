/*
 * Covers the relationship-circle tab and the app's cached contact lists. It tests the contact
 * service start, reloading when device contacts change, the circle strip, startup and
 * pull-to-refresh sync, relation sync, the indexed list, search and the first-run tip. There is no
 * @Before, so each test sets up its own environment. Most tests call Env.up, register and sign in,
 * create server data, then open the tab with ContactsFixture.contactTab and read the fragment's
 * private views and adapters by field name through ReflectionHelpers. Results are checked through
 * the adapters, db, the application's cached lists and toasts, and background work is awaited with
 * Env.idleUntil or ContactsFixture.settle.
 */
package com.renrabex.mpl;

import static com.renrabex.mpl.testutil.ContactsFixture.api;
import static com.renrabex.mpl.testutil.CircleFixture.db;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.renrabex.mpl.adapter.ContactListAdapter;
import com.renrabex.mpl.fragment.ContactFragment;
import com.renrabex.mpl.po.ListViewContact;
import com.renrabex.mpl.po.SimpleCircle;
import com.renrabex.mpl.service.PersonContactsManager;
import com.renrabex.mpl.testutil.CircleFixture;
import com.renrabex.mpl.testutil.ContactsFixture;
import com.renrabex.mpl.testutil.Env;
import com.renrabex.mpl.testutil.Providers;
import com.renrabex.stub.StubServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.concurrent.Callable;

/**
 * 关系圈页（ContactFragment）与本机联系人缓存：A5、A6、E1–E7
 */
@RunWith(RobolectricTestRunner.class)
public class ContactListJobsTest {

	/**
	 * Phone prefix; each test appends its own two-digit code and suffix so accounts never collide.
	 */
	private static final String P = "1300005";

	/**
	 * Casts the Robolectric application to the app class to reach its cached contact lists and
	 * preferences.
	 */
	private static RenraBexApplication app() {
		return (RenraBexApplication) RuntimeEnvironment.getApplication();
	}

	private static PersonContactsManager device() {
		return new PersonContactsManager(app().getContentResolver());
	}

	@Test // A5 启动时服务读入本机联系人（带拼音）并取标签配置
	public void serviceStartLoadsDeviceContactsAndTagConfig() throws Exception {
		// Env.up() 的前两步，本机先有联系人，再像宿主一样启动 ContactService
		StubServer.startOnce();
		Providers.register();
		// This number is added with spaces, and getMainPhone must later return it without them.
		device().addContact("李四", "130 0005 0001", null, null, null, null, null, null).close();
		device().addContact("阿明", "13000050002", "13000050003", null, null, null, null, null).close();
		// The service starts only after the contacts exist, so its first load must include both.
		Env.startContactService();
		Env.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				// Waits for both outcomes of the start: the device list loaded and eight
				// tag-config rows stored.
				return app().getPersonContactList() != null && "8".equals(db("select count(*) from t_tag_config"));
			}
		});
		ArrayList<ListViewContact> list = app().getPersonContactList();
		assertEquals(2, list.size());
		// The list is sorted by pinyin, so the name whose pinyin begins with A comes before the
		// one beginning with L.
		assertEquals("阿明", list.get(0).getDisplayName());
		assertEquals("A MING", list.get(0).getNamePinyin());
		assertEquals("13000050002", list.get(0).getMainPhone());
		assertEquals("LI SI", list.get(1).getNamePinyin());
		assertEquals("13000050001", list.get(1).getMainPhone());
		// Pinyin is also cached in dataSharedPreferences under the display name, as a value
		// starting with the pinyin and a bar.
		assertTrue(RenraBexApplication.dataSharedPreferences.getString("李四", "").startsWith("LI SI|"));
		assertEquals("1", db("select count(*) from t_tag_config where _id = 2 and tag_name = '公司'"));
	}

	@Test // A6 本机联系人变了，列表重读并通知关系圈页；恢复通讯录进行时不读
	public void deviceContactChangeReloadsList() throws Exception {
		Env.up();
		Env.register(P + "0601", "甲", "pw");
		ContactFragment fragment = ContactsFixture.contactTab(Env.signIn(P + "0601", "pw"), 0);
		// The adapter mixes group letters with contacts, so one new contact on an empty list gives
		// a count of 2: its letter row at 0 and the contact at 1.
		final ContactListAdapter adapter = ReflectionHelpers.getField(fragment, "contactListAdapter");
		device().addContact("王五", "13000050604", null, null, null, null, null, null).close();
		Env.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return adapter.getCount() == 2;
			}
		});
		assertEquals("王五", ((ListViewContact) adapter.getItem(1)).getDisplayName());

		// While synDownIsRunning is set, a new device contact must reach neither the cached list
		// nor the adapter; the static flag is cleared in finally so it cannot affect later tests.
		SyncContactActivity.synDownIsRunning = true;
		try {
			device().addContact("赵六", "13000050605", null, null, null, null, null, null).close();
			ContactsFixture.settle();
			assertEquals(1, app().getPersonContactList().size());
			assertEquals(2, adapter.getCount());
		} finally {
			SyncContactActivity.synDownIsRunning = false;
		}
	}

	@Test // E1 圈子条：我的通讯录（我的头像）、各圈子（头像或默认图、待审成员红点）、创建圈子；点击进入
	public void circleStrip() throws Exception {
		Env.up();
		Env.register(P + "0101", "甲", "pw");
		String token = ContactsFixture.login(P + "0101", "pw");
		// The owner's avatar is uploaded before sign-in, so the first strip entry shows an image
		// of the fixture size.
		ContactsFixture.upload(token, "user/image.json?imageFormat=jpg", ContactsFixture.jpeg());
		ListTabActivity tab = Env.signIn(P + "0101", "pw");
		int c1 = CircleFixture.circle(P + "0101", "同学会");
		int c2 = CircleFixture.circle(P + "0101", "同事");
		// Uses the token stored by sign-in; only the first circle gets an image, so the second
		// must fall back to a default drawable.
		ContactsFixture.upload(RenraBexApplication.sharedPreferences.getString("token", null),
				"circle/image.json?imageFormat=jpg&circleId=" + c1, ContactsFixture.jpeg());
		Env.register(P + "0102", "丙", "pw");
		// A second account applies to join the second circle, and that circle's entry must show
		// the pending-member dot.
		ContactsFixture.call(ContactsFixture.login(P + "0102", "pw"), "circle/apply", "circleId", "" + c2);

		ContactFragment fragment = ContactsFixture.contactTab(tab, 2);
		LinearLayout strip = ReflectionHelpers.getField(fragment, "llCircles");
		// Strip order: the own-contacts entry, then the circles in creation order, then the create
		// entry.
		String[] titles = { "我的通讯录", "同学会", "同事", "创建圈子" };
		for (int i = 0; i < titles.length; i++) {
			assertEquals(titles[i], ((TextView) strip.getChildAt(i).findViewById(R.id.circleTitle)).getText());
		}
		assertEquals(ContactsFixture.JPEG_SIZE, ContactsFixture.imageWidth(strip.getChildAt(0)));
		assertEquals(ContactsFixture.JPEG_SIZE, ContactsFixture.imageWidth(strip.getChildAt(1)));
		assertEquals(R.drawable.default_circle_2, ContactsFixture.imageRes(strip.getChildAt(2)));
		assertEquals(View.INVISIBLE, strip.getChildAt(1).findViewById(R.id.iv_notify_piont).getVisibility());
		assertEquals(View.VISIBLE, strip.getChildAt(2).findViewById(R.id.iv_notify_piont).getVisibility());

		strip.getChildAt(2).performClick();
		Intent intent = shadowOf(tab).getNextStartedActivity();
		assertEquals(CircleDetailActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(c2, ((SimpleCircle) intent.getSerializableExtra("simpleCircle")).getCircleId());
		// The position extra is the index of the strip child that was clicked, 2 here.
		assertEquals(2, intent.getIntExtra("position", -1));
		strip.getChildAt(3).performClick();
		assertEquals(CreateCircleActivity.class.getName(),
				shadowOf(tab).getNextStartedActivity().getComponent().getClassName());
	}

	@Test // E2 启动同步：圈子、成员（分页）、成员的号码，随后关系圈条和圈子联系人缓存；已存用户的创建时间不变
	public void startupSyncsCirclesAndMembers() throws Exception {
		Env.up();
		Env.register(P + "0201", "甲", "pw");
		ListTabActivity tab = Env.signIn(P + "0201", "pw");
		// Read right after sign-in so the end of the test can show that the sync left it
		// unchanged.
		String created = db("select create_time from t_user where login_name = ?", P + "0201");
		int c = CircleFixture.circle(P + "0201", "球友");
		api("member/create", "circleId", "" + c, "memberName", "乙", "memberPhone", P + "0202", "otherPhone", P + "0203");
		// Members 10 to 29 give twenty two-digit phone suffixes; with the first member and the
		// owner's own contact the circle holds 22 contacts.
		for (int i = 10; i < 30; i++) {
			api("member/create", "circleId", "" + c, "memberName", "成员" + i, "memberPhone", P + "02" + i);
		}
		ContactsFixture.contactTab(tab, 1);
		assertEquals("22", db("select count(*) from t_contact where circle_id = ?", "" + c));
		assertEquals("1", db("select count(*) from t_user_phone p join t_user u on p.user_id = u.user_id"
				+ " where u.user_name = '乙' and p.phone_number = ?", P + "0203"));
		assertEquals("1", db("select count(*) from t_circle where circle_id = ? and circle_name = '球友'"
				+ " and data_version = sync_data_version", "" + c));
		assertEquals(22, app().getCircleContactList().size());
		assertEquals(created, db("select create_time from t_user where login_name = ?", P + "0201"));
	}

	@Test // E3 关系同步：服务器上的关系存入本地
	public void relationSync() throws Exception {
		Env.up();
		long me = Env.register(P + "0301", "甲", "pw");
		ListTabActivity tab = Env.signIn(P + "0301", "pw");
		long other = Env.register(P + "0302", "乙", "pw");
		// The relation is set on the server after sign-in, so only the tab's relation sync can
		// bring it into t_user_relation.
		api("relation/set", "relationUserId", "" + other, "relation", "表哥");
		ContactsFixture.contactTab(tab, 0);
		Env.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return "1".equals(db("select count(*) from t_user_relation"));
			}
		});
		assertEquals("1", db("select count(*) from t_user_relation where user_id = ? and relation_user_id = ?"
				+ " and relation = '表哥'", "" + me, "" + other));
		// The user's last relation sync time must be non-zero afterwards.
		assertTrue(Long.parseLong(db("select last_sync_relation_time from t_user where user_id = ?", "" + me)) != 0);
	}

	@Test // E4 下拉刷新：同步圈子和成员；连不上服务器时提示失败
	public void pullToRefresh() throws Exception {
		Env.up();
		Env.register(P + "0401", "甲", "pw");
		ListTabActivity tab = Env.signIn(P + "0401", "pw");
		int c = CircleFixture.circle(P + "0401", "邻居");
		JSONObject member = api("member/create", "circleId", "" + c, "memberName", "乙", "memberPhone", P + "0402");
		ContactFragment fragment = ContactsFixture.contactTab(tab, 1);
		// Two rows after the first sync: the owner and the member.
		assertEquals("2", db("select count(*) from t_contact where circle_id = ?", "" + c));

		// After the member is removed and a second circle is created on the server, the pull must
		// drop the member locally, store the new circle and grow the strip to four entries: own
		// contacts, two circles and create.
		api("member/remove", "contactId", "" + member.getJSONObject("contact").getLong("contactId"));
		int c2 = CircleFixture.circle(P + "0401", "棋友");
		pull(fragment, "同步圈子列表完成");
		assertEquals("1", db("select count(*) from t_contact where circle_id = ?", "" + c));
		assertEquals("1", db("select count(*) from t_circle where circle_id = ?", "" + c2));
		LinearLayout strip = ReflectionHelpers.getField(fragment, "llCircles");
		assertEquals(4, strip.getChildCount());

		String url = RenraBexApplication.URL;
		// An unreachable address makes the pull fail with the network toast; the original URL is
		// restored in finally.
		RenraBexApplication.URL = "http://127.0.0.5:1";
		try {
			pull(fragment, "同步圈子列表失败，请检查网络状态");
		} finally {
			RenraBexApplication.URL = url;
		}
	}

	private static void pull(ContactFragment fragment, final String toast) throws Exception {
		// Drags the refresh view from y 10 to 600 in two moves and releases, with one timestamp
		// for all events. It then waits for the expected toast and resets toasts so a later pull
		// cannot match this one.
		View view = ReflectionHelpers.getField(fragment, "refreshableView");
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0, 10, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 0, 300, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 0, 600, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 0, 600, 0));
		Env.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return toast.equals(ShadowToast.getTextOfLatestToast());
			}
		});
		ShadowToast.reset();
	}

	@Test // E5 联系人列表：按首字母分组，侧边字母条跳到分组，点联系人进详情；已删的提示
	public void contactListWithIndex() throws Exception {
		Env.up();
		device().addContact("张三", "13000050501", null, null, null, null, null, null).close();
		device().addContact("李四", "13000050502", null, null, null, null, null, null).close();
		device().addContact("刘备", "13000050503", null, null, null, null, null, null).close();
		// A name made only of digits goes under the '#' group, which sorts first.
		device().addContact("110", "110", null, null, null, null, null, null).close();
		Env.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return app().getPersonContactList() != null && app().getPersonContactList().size() == 4;
			}
		});
		Env.register(P + "0500", "甲", "pw");
		ListTabActivity tab = Env.signIn(P + "0500", "pw");
		ContactFragment fragment = ContactsFixture.contactTab(tab, 0);
		ContactListAdapter adapter = ReflectionHelpers.getField(fragment, "contactListAdapter");
		// Group rows are Character items and contacts are ListViewContact compared by display
		// name; both L contacts share one group.
		Object[] rows = { '#', "110", 'L', "李四", "刘备", 'Z', "张三" };
		assertEquals(rows.length, adapter.getCount());
		for (int i = 0; i < rows.length; i++) {
			Object row = adapter.getItem(i);
			assertEquals(rows[i], row instanceof ListViewContact ? ((ListViewContact) row).getDisplayName() : row);
		}
		// 侧边条按下 "Z"：列表滚到 Z 分组（列表头是圈子条）
		ListView list = fragment.getListView();
		View sideBar = tab.findViewById(R.id.sidrbar);
		// y is the middle of the cell at index 25 when the bar height is split into 27 equal
		// cells, and the test expects that cell to be Z.
		float y = (25.5f / 27) * sideBar.getHeight();
		sideBar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, y, 0));
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals("Z", ((TextView) tab.findViewById(R.id.dialog)).getText());
		// Z's group row is adapter item 5, and the list header holding the circle strip shifts
		// positions by the header count.
		assertEquals(5 + list.getHeaderViewsCount(), list.getSelectedItemPosition());

		// 点 "张三" 进详情（本机联系人，circleId 0）
		View row = adapter.getView(6, null, list);
		row.findViewById(R.id.ll_content).performClick();
		Intent intent = shadowOf(tab).getNextStartedActivity();
		assertEquals(ContactDataActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(0, intent.getIntExtra("circleId", -1));
		long id = intent.getLongExtra("contactId", 0);
		assertEquals("张三", ((ListViewContact) adapter.getItem(6)).getDisplayName());
		// ListViewContact keeps the device _id as a string, and it must match the long contactId
		// extra.
		assertEquals(((ListViewContact) adapter.getItem(6)).get_id(), "" + id);

		// 别的应用刚删了 "李四"，列表还没更新
		View row2 = adapter.getView(3, null, list);
		// Item 3 is the first L contact; deleting it from the provider before the click leaves the
		// row pointing at a missing contact, so a toast shows and no activity starts.
		device().delContact(Long.parseLong(((ListViewContact) adapter.getItem(3)).get_id()));
		row2.findViewById(R.id.ll_content).performClick();
		assertEquals("联系人已删除，列表正在更新中，请稍后", ShadowToast.getTextOfLatestToast());
		assertEquals(null, shadowOf(tab).getNextStartedActivity());
	}

	@Test // E6 搜索：按姓名、号码、关系、标签、圈子名找圈子成员，按姓名、号码找本机联系人
	public void searchContacts() throws Exception {
		Env.up();
		device().addContact("张三", "13000050699", null, null, null, null, null, null).close();
		long me = Env.register(P + "0610", "甲", "pw");
		long b = Env.register(P + "0611", "乙", "pw");
		String tokenB = ContactsFixture.login(P + "0611", "pw");
		ListTabActivity tab = Env.signIn(P + "0610", "pw");
		int c = CircleFixture.circle(P + "0610", "书友");
		api("member/create", "circleId", "" + c, "memberName", "乙", "memberPhone", P + "0611");
		api("member/create", "circleId", "" + c, "memberName", "丙", "memberPhone", P + "0612");
		// The third member's user id is kept for the relation set next.
		long cUser = api("member/create", "circleId", "" + c, "memberName", "丁", "memberPhone", P + "0613")
				.getJSONObject("contact").getLong("userId");
		api("relation/set", "relationUserId", "" + cUser, "relation", "表哥");
		// 乙在自己手机上：加标签、公开全部资料
		ContactsFixture.upload(tokenB, "user/modify.json", new JSONObject().put("userTags",
				new JSONArray().put(new JSONObject().put("tagName", "公司").put("tagValue", "星河科技").put("dataType", 1))));
		ContactsFixture.upload(tokenB, "member/personalConfig.json?circleId=" + c, new JSONObject().put("shareType", 2));
		ContactFragment fragment = ContactsFixture.contactTab(tab, 1);
		// Waits until relation sync has stored the one relation, or the relation search would find
		// nothing.
		Env.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return "1".equals(db("select count(*) from t_user_relation"));
			}
		});
		TextView filter = tab.findViewById(R.id.filter_edit);

		assertEquals("[乙]", search(fragment, filter, "乙"));
		assertEquals("[丙]", search(fragment, filter, "0612"));
		assertEquals("[丁]", search(fragment, filter, "表哥"));
		assertEquals("[乙]", search(fragment, filter, "星河"));
		// A circle-name search returns every member including the owner, in the adapter's order.
		assertEquals("[丙, 丁, 甲, 乙]", search(fragment, filter, "书友"));
		assertEquals("[张三]", search(fragment, filter, "张"));
		assertEquals("[张三]", search(fragment, filter, "0699"));
		// While a search is active, the results list replaces the main content.
		assertEquals(View.VISIBLE, tab.findViewById(R.id.lv_search_list).getVisibility());
		assertEquals(View.GONE, tab.findViewById(R.id.fl_main).getVisibility());

		// 点搜索结果进成员详情
		search(fragment, filter, "乙");
		ContactListAdapter results = ReflectionHelpers.getField(fragment, "searchListAdapter");
		// With one match, item 0 is a non-contact row that search skips, so the match is item 1.
		results.getView(1, null, (ListView) tab.findViewById(R.id.lv_search_list)).findViewById(R.id.ll_content)
				.performClick();
		Intent intent = shadowOf(tab).getNextStartedActivity();
		assertEquals(c, intent.getIntExtra("circleId", 0));
		assertEquals(((ListViewContact) results.getItem(1)).getContactId(), intent.getLongExtra("contactId", 0));

		// Clearing the filter brings back the main content and hides the results.
		filter.setText("");
		ContactsFixture.settle();
		assertEquals(View.VISIBLE, tab.findViewById(R.id.fl_main).getVisibility());
		assertEquals(View.GONE, tab.findViewById(R.id.lv_search_list).getVisibility());
	}

	/**
	 * Sets the filter, waits for settle, then collects the display names of contact rows only, in
	 * adapter order, skipping group rows.
	 */
	private static String search(ContactFragment fragment, TextView filter, String text) throws Exception {
		filter.setText(text);
		ContactsFixture.settle();
		ContactListAdapter results = ReflectionHelpers.getField(fragment, "searchListAdapter");
		ArrayList<String> names = new ArrayList<String>();
		for (int i = 0; i < results.getCount(); i++) {
			if (results.getItem(i) instanceof ListViewContact) {
				names.add(((ListViewContact) results.getItem(i)).getDisplayName());
			}
		}
		return names.toString();
	}

	@Test // E7 "建立关系圈" 提示：确定只关掉，下次还提示；不再提示后不再出现
	public void circleTip() throws Exception {
		Env.up();
		Env.register(P + "0701", "甲", "pw");
		ContactsFixture.contactTab(Env.signIn(P + "0701", "pw"), 0);
		SweetAlertDialog tip = (SweetAlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("建立关系圈", ((TextView) tip.findViewById(cn.pedant.SweetAlert.R.id.title_text)).getText());
		// Cancel only dismisses, and show_tip still reads true, so the tip will return.
		tip.findViewById(cn.pedant.SweetAlert.R.id.cancel_button).performClick();
		ContactsFixture.settle();
		assertFalse(tip.isShowing());
		assertTrue(RenraBexApplication.sharedPreferences.getBoolean("show_tip", true));

		// 再次打开主界面（如从闪屏进入）
		ContactsFixture.contactTab(Robolectric.buildActivity(ListTabActivity.class).setup().get(), 0);
		tip = (SweetAlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(tip.isShowing());
		// Confirm stores show_tip as false.
		tip.findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
		assertFalse(RenraBexApplication.sharedPreferences.getBoolean("show_tip", true));

		// On this third opening the shown dialogs still include the two earlier tips, so a count
		// of exactly two proves none was shown this time.
		ContactsFixture.contactTab(Robolectric.buildActivity(ListTabActivity.class).setup().get(), 0);
		int tips = 0;
		for (android.app.Dialog d : ShadowDialog.getShownDialogs()) {
			tips += d instanceof SweetAlertDialog && "建立关系圈".equals(((TextView) d.findViewById(
					cn.pedant.SweetAlert.R.id.title_text)).getText().toString()) ? 1 : 0;
		}
		assertEquals(2, tips);
	}
}
