/*
 * Robolectric tests for the dialer tab of ListTabActivity. Each test signs in through
 * DialerFixture, seeds call-log rows and device contacts, then reads the shared
 * ExpandableListView. That list's adapter switches from CallLogAdapter to T9ContactAdapter while
 * digits are typed, and back when they are cleared. Row and keypad buttons are clicked, and the
 * outcome is checked through the next started intent, the latest toast or the latest AlertDialog.
 * Some tests turn on checkActivities(true) last, so the same button can then be shown failing for
 * lack of a handling activity.
 */
package com.renrabex.mpl;

import static com.renrabex.mpl.testutil.DialerFixture.signIn;
import static com.renrabex.mpl.testutil.DialerFixture.child;
import static com.renrabex.mpl.testutil.DialerFixture.group;
import static com.renrabex.mpl.testutil.DialerFixture.list;
import static com.renrabex.mpl.testutil.DialerFixture.text;
import static com.renrabex.mpl.testutil.DialerFixture.type;
import static com.renrabex.mpl.testutil.DialerFixture.waitDeviceContacts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.renrabex.mpl.adapter.CallLogAdapter;
import com.renrabex.mpl.adapter.T9ContactAdapter;
import com.renrabex.mpl.testutil.DialerFixture;
import com.renrabex.mpl.testutil.Env;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.GregorianCalendar;

/**
 * 拨号页：通话记录列表、拨号盘、T9 搜索，以及列表行上的存为联系人、发短信、全部通话、删除通话记录
 */
@RunWith(RobolectricTestRunner.class)
public class DialerJobsTest {

	/**
	 * Base call time; the month argument counts from zero, so the formatted dates below read 03-05
	 * and times start at 10:00.
	 */
	private static final long T = new GregorianCalendar(2025, 2, 5, 10, 0).getTimeInMillis();

	@Before
	public void setUp() {
		Env.up();
	}

	private static int icon(View row) {
		// Returns the resource id the row's type icon was created from, which identifies the call
		// type shown.
		return shadowOf(((ImageView) row.findViewById(R.id.type)).getDrawable()).getCreatedFromResId();
	}

	// D1 通话记录按号码分组（次数、最近一次的类型和日期），名字取自圈子成员或本机联系人；通话记录变化时自动刷新，一次只展开一组
	@Test
	public void callLogGroupsByNumberWithNames() throws Exception {
		ListTabActivity a = DialerFixture.signInWithMember("13000040201", "13000040202", "王小明");
		DialerFixture.deviceContact("张三", "13000040203", null);
		DialerFixture.logCall("13000040202", CallLog.Calls.INCOMING_TYPE, T);
		DialerFixture.logCall("13000040203", CallLog.Calls.MISSED_TYPE, T + 1000);
		DialerFixture.logCall("13000040202", CallLog.Calls.OUTGOING_TYPE, T + 2000);
		// Four calls, each one second newer than the last; the member's two calls merge into one
		// group with count 2, whose icon and date come from the newer outgoing call.
		DialerFixture.logCall("13000040299", CallLog.Calls.INCOMING_TYPE, T + 3000);
		ExpandableListView list = list(a, 3);
		assertEquals("通话记录", ((TextView) a.findViewById(R.id.tv_title)).getText());
		// Groups run newest first: the unknown number (shown as the bare number), then the member,
		// then the device contact.
		View row = group(list, 0);
		assertEquals("13000040299", text(row, R.id.name));
		row = group(list, 1);
		assertEquals("王小明", text(row, R.id.name));
		assertEquals("(2)", text(row, R.id.all_count));
		assertEquals("03-05", text(row, R.id.date));
		assertEquals(R.drawable.ic_calllog_outgoing_nomal, icon(row));
		row = group(list, 2);
		assertEquals("张三", text(row, R.id.name));
		assertEquals(R.drawable.ic_calllog_missed_normal, icon(row));

		// A new call-log row refreshes the list by itself, putting the newest number first.
		DialerFixture.logCall("10086", CallLog.Calls.INCOMING_TYPE, T + 4000);
		list = list(a, 4);
		assertEquals("10086", text(group(list, 0), R.id.name));
		// Expanding a second group collapses the first, so at most one group stays open.
		list.expandGroup(0);
		list.expandGroup(1);
		assertFalse(list.isGroupExpanded(0));
		assertTrue(list.isGroupExpanded(1));
	}

	// D2 拨号盘：按键在光标处插入（最多 12 位），删除键删光标前一位，长按清空；拨号按钮收起/展开拨号盘，滑动列表收起拨号盘
	@Test
	public void keypadTypesDeletesClearsAndToggles() throws Exception {
		ListTabActivity a = signIn("13000040211");
		EditText phone = (EditText) a.findViewById(R.id.phone);
		View keypad = a.findViewById(R.id.t9);
		// Thirteen digits are typed, but input stops at twelve and the last one is dropped.
		type(a, "1380013800099");
		assertEquals("138001380009", phone.getText().toString());
		assertEquals(View.VISIBLE, a.findViewById(R.id.callp).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.contact_button).getVisibility());
		assertEquals("拨号", ((TextView) a.findViewById(R.id.tv_title)).getText());
		// Trace: with the cursor after 138, delete removes the 8 before it, giving 13001380009; 5
		// is then inserted at the cursor, giving 135001380009. With the cursor at 0 there is
		// nothing before it, so delete changes nothing.
		phone.setSelection(3);
		a.findViewById(R.id.delete).performClick();
		assertEquals("13001380009", phone.getText().toString());
		type(a, "5");
		assertEquals("135001380009", phone.getText().toString());
		phone.setSelection(0);
		a.findViewById(R.id.delete).performClick();
		assertEquals("135001380009", phone.getText().toString());

		// The dial button toggles the keypad and the call bar together.
		a.findViewById(R.id.dial_button).performClick();
		assertEquals(View.GONE, keypad.getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.callp).getVisibility());
		a.findViewById(R.id.dial_button).performClick();
		assertEquals(View.VISIBLE, keypad.getVisibility());
		assertEquals(View.VISIBLE, a.findViewById(R.id.callp).getVisibility());
		// Invokes AbsListView's non-public scroll-state report directly to simulate a touch
		// scroll, which must hide the keypad.
		ReflectionHelpers.callInstanceMethod(AbsListView.class, a.findViewById(R.id.contactList), "reportScrollStateChange",
				ReflectionHelpers.ClassParameter.from(int.class, AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL));
		assertEquals(View.GONE, keypad.getVisibility());

		// A long press clears the number, which brings back the call-log title, the contact button
		// and CallLogAdapter.
		a.findViewById(R.id.delete).performLongClick();
		DialerFixture.list(a, 0);
		assertEquals("", phone.getText().toString());
		assertEquals("通话记录", ((TextView) a.findViewById(R.id.tv_title)).getText());
		assertEquals(View.VISIBLE, a.findViewById(R.id.contact_button).getVisibility());
		assertTrue(((ExpandableListView) a.findViewById(R.id.contactList)).getExpandableListAdapter() instanceof CallLogAdapter);
	}

	/** 行上绿色高亮的文字 */
	private static String green(View row, int id) {
		// Joins the text under every ForegroundColorSpan in the order getSpans returns them; the
		// label must be a Spanned, or the cast fails.
		Spanned s = (Spanned) ((TextView) row.findViewById(id)).getText();
		StringBuilder b = new StringBuilder();
		for (ForegroundColorSpan span : s.getSpans(0, s.length(), ForegroundColorSpan.class))
			b.append(s.subSequence(s.getSpanStart(span), s.getSpanEnd(span)));
		return b.toString();
	}

	// D3 T9 搜索圈子成员与本机联系人：简拼全等、全拼全等、简拼开头、简拼包含、号码开头、号码包含，依次排列并高亮匹配部分
	@Test
	public void t9SearchRanksAndHighlights() throws Exception {
		ListTabActivity a = DialerFixture.signInWithMember("13000040221", "13000040222", "王晓华");
		DialerFixture.deviceContact("谢红", "13000040223", null);
		DialerFixture.deviceContact("习", "13000040224", null);
		DialerFixture.deviceContact("谢红军", "13000040225", null);
		DialerFixture.deviceContact("李四", "94123456", null);
		DialerFixture.deviceContact("赵六", "13000040394", null);
		waitDeviceContacts(a, 5);
		// Trace for 94 (9 = wxyz, 4 = ghi): 谢红 has initials xh, an exact initials match; 习 xi is
		// an exact full-pinyin match; 谢红军's initials xhj start with 94; 王晓华's initials wxh contain
		// it at 晓华. 李四 and 赵六 match only by phone, at the start and inside, so the first four are
		// highlighted in the name and the last two in the phone.
		type(a, "94");
		ExpandableListView list = list(a, 6);
		assertTrue(list.getExpandableListAdapter() instanceof T9ContactAdapter);
		assertEquals("拨号", ((TextView) a.findViewById(R.id.tv_title)).getText());
		String[] names = { "谢红", "习", "谢红军", "王晓华", "李四", "赵六" };
		String[] green = { "谢红", "习", "谢红", "晓华", "94", "94" };
		for (int i = 0; i < 6; i++) {
			View row = group(list, i);
			assertEquals(names[i], text(row, R.id.tvName));
			assertEquals(green[i], green(row, i < 4 ? R.id.tvName : R.id.tvPhone));
		}
		a.findViewById(R.id.delete).performLongClick();
		list = list(a, 0);
		assertTrue(list.getExpandableListAdapter() instanceof CallLogAdapter);
		assertEquals("通话记录", ((TextView) a.findViewById(R.id.tv_title)).getText());
	}

	// D9 存为本机联系人：陌生号码行的“添加联系人”和拨号盘的添加键打开系统的新建联系人；设备不支持时提示
	@Test
	public void saveNumberAsDeviceContact() throws Exception {
		ListTabActivity a = signIn("13000040231");
		DialerFixture.logCall("13000040239", CallLog.Calls.INCOMING_TYPE, T);
		// The stranger's row has no detail button but offers add-contact, which starts the
		// contacts Insert action carrying the number.
		View row = child(list(a, 1), 0);
		assertEquals(View.GONE, row.findViewById(R.id.btn_detail).getVisibility());
		row.findViewById(R.id.btn_add_contact).performClick();
		Intent intent = shadowOf(a).getNextStartedActivity();
		assertEquals(ContactsContract.Intents.Insert.ACTION, intent.getAction());
		assertEquals("vnd.android.cursor.dir/contact", intent.getType());
		assertEquals("13000040239", intent.getStringExtra(ContactsContract.Intents.Insert.PHONE));
		type(a, "10086");
		// The keypad add key instead uses Intent.ACTION_INSERT with a plain "phone" extra.
		a.findViewById(R.id.dialx).performClick();
		intent = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_INSERT, intent.getAction());
		assertEquals("vnd.android.cursor.dir/contact", intent.getType());
		assertEquals("10086", intent.getStringExtra("phone"));
		// From here Robolectric throws when no activity resolves an intent, so the same click
		// shows the unsupported toast.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		a.findViewById(R.id.dialx).performClick();
		assertEquals("此设备不支持添加联系人", ShadowToast.getTextOfLatestToast());
	}

	private static void assertSms(ListTabActivity a, String number) {
		// Takes the next started intent, so each call consumes one SMS launch.
		Intent intent = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, intent.getAction());
		assertEquals("smsto:" + number, intent.getDataString());
	}

	// D10 发短信：通话记录行、T9 结果行、拨号盘的短信键都打开 smsto:号码；隐藏号码的来电提示无号码，设备不支持时提示
	@Test
	public void sendSms() throws Exception {
		ListTabActivity a = signIn("13000040241");
		DialerFixture.deviceContact("孙八", "13000040248", null);
		DialerFixture.logCall("13000040249", CallLog.Calls.INCOMING_TYPE, T);
		// A call with an empty number is newer, so it takes the first row, and its SMS button
		// reports that there is no number.
		DialerFixture.logCall("", CallLog.Calls.INCOMING_TYPE, T + 1000);
		ExpandableListView list = list(a, 2);
		child(list, 1).findViewById(R.id.btn_sms).performClick();
		assertSms(a, "13000040249");
		child(list, 0).findViewById(R.id.btn_sms).performClick();
		assertEquals("此联系人无号码", ShadowToast.getTextOfLatestToast());
		waitDeviceContacts(a, 1);
		// Typing the full number switches to the T9 list, which has the single matching contact.
		type(a, "13000040248");
		child(list(a, 1), 0).findViewById(R.id.btn_sms).performClick();
		assertSms(a, "13000040248");
		// The keypad SMS key sends to the number currently typed.
		a.findViewById(R.id.dialj).performClick();
		assertSms(a, "13000040248");
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		a.findViewById(R.id.dialj).performClick();
		assertEquals("此设备不支持发送短信", ShadowToast.getTextOfLatestToast());
	}

	// D11 全部通话：通话记录行列出该号码每次通话（新的在前，“MM月dd日 HH:mm:ss”）；T9 结果里没有通话的联系人显示“暂无通话记录”
	@Test
	public void allCallsOfNumber() throws Exception {
		ListTabActivity a = signIn("13000040251");
		DialerFixture.deviceContact("钱七", "13000040258", null);
		DialerFixture.logCall("13000040259", CallLog.Calls.INCOMING_TYPE, T);
		// The second call is 61000 ms later, so the newest entry reads 10:01:01 and shows the
		// outgoing icon.
		DialerFixture.logCall("13000040259", CallLog.Calls.OUTGOING_TYPE, T + 61000);
		child(list(a, 1), 0).findViewById(R.id.btn_view_more).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("全部通话", shadowOf(dialog).getTitle());
		assertEquals(2, shadowOf(dialog).getAdapter().getCount());
		View first = shadowOf(dialog).getAdapter().getView(0, null, null);
		assertEquals("03月05日 10:01:01", text(first, R.id.date));
		assertEquals("13000040259", text(first, R.id.phone_number));
		assertEquals(R.drawable.ic_calllog_outgoing_nomal, icon(first));
		waitDeviceContacts(a, 1);
		// A contact found through T9 with no calls gets a message dialog instead of a list.
		type(a, "13000040258");
		child(list(a, 1), 0).findViewById(R.id.btn_view_more).performClick();
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("全部通话", shadowOf(dialog).getTitle());
		assertEquals("暂无通话记录", shadowOf(dialog).getMessage());
	}

	// D12 删除一个号码的通话记录：只删该号码，列表随之刷新；再点已删掉的那一行时提示删除失败
	@Test
	public void deleteOneNumbersCallLog() throws Exception {
		ListTabActivity a = signIn("13000040261");
		DialerFixture.logCall("13000040268", CallLog.Calls.INCOMING_TYPE, T);
		DialerFixture.logCall("13000040269", CallLog.Calls.INCOMING_TYPE, T + 1000);
		// The number ending in 69 has the newer calls, so its group is first; deleting it removes
		// both its rows and leaves one call in the provider.
		DialerFixture.logCall("13000040269", CallLog.Calls.MISSED_TYPE, T + 2000);
		View row = child(list(a, 2), 0);
		row.findViewById(R.id.btn_del).performClick();
		assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
		assertEquals("13000040268", text(group(list(a, 1), 0), R.id.name));
		Cursor c = a.getContentResolver().query(CallLog.Calls.CONTENT_URI, null, null, null, null);
		assertEquals(1, c.getCount());
		c.close();
		// The old row view still refers to the deleted number, so deleting again removes nothing
		// and shows the failure toast.
		row.findViewById(R.id.btn_del).performClick();
		assertEquals("删除失败，没有权限，请确认", ShadowToast.getTextOfLatestToast());
	}
}
