/*
 * Drives the dialer and call flows. A user is registered and signed in, a circle with one member
 * is created on the stub server through CircleFixture, and CircleAndContactService pulls it into
 * the local store. Other helpers press dial-pad keys and read fresh rows from the dialer list's
 * adapter. They wait through Env.idleUntil for the list's group count or the application's device
 * contact list. They also write contacts and call-log rows through the content resolver, which
 * reaches the providers Env.up registers. The circle helpers need a signed-in user, since they
 * read lastPhone and lastUserId from shared preferences.
 */
package com.renrabex.mpl.testutil;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Looper;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.renrabex.mpl.ListTabActivity;
import com.renrabex.mpl.R;
import com.renrabex.mpl.RenraBexApplication;
import com.renrabex.mpl.dao.CircleDao;
import com.renrabex.mpl.dao.ContactDao;
import com.renrabex.mpl.network.HttpClientUtils;
import com.renrabex.mpl.service.CircleAndContactService;
import com.renrabex.mpl.service.PersonContactsManager;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

/**
 * 拨号、通话测试共用：登录后在服务器上建圈子并邀请成员（与建圈、邀请界面发的请求相同）再同步到本地；
 * 像宿主一样记通话、加本机联系人；在拨号盘上按号码；读拨号页列表的行
 */
public class DialerFixture {

	/** 注册并登录，返回主界面 */
	public static ListTabActivity signIn(String phone) throws Exception {
		// Every user made here gets the same display name and password; only the phone differs.
		Env.register(phone, "我自己", "pw123456");
		return Env.signIn(phone, "pw123456");
	}

	/** 注册并登录 me，建圈子「同事」，邀请 member（名 memberName），同步后返回主界面 */
	public static ListTabActivity signInWithMember(String me, String member, String memberName) throws Exception {
		ListTabActivity activity = signIn(me);
		// Read after signIn; if the key is absent the default 0 is passed on as the user id.
		long userId = RenraBexApplication.sharedPreferences.getLong("lastUserId", 0);
		int circleId = createCircle(activity, member, memberName);
		CircleAndContactService sync = new CircleAndContactService(activity, userId);
		// The circle list is synced first, then the contacts of the new circle.
		sync.synCircleList();
		sync.synContactList(circleId);
		return activity;
	}

	/** 在服务器上建圈子「同事」并邀请 member，只把圈子和成员同步进本地库（不刷新内存中的圈子联系人） */
	public static int circleInDatabaseOnly(Activity activity, long userId, String member, String memberName) throws Exception {
		int circleId = createCircle(activity, member, memberName);
		CircleAndContactService sync = new CircleAndContactService(activity, userId);
		sync.synCircleList();
		// Uses memberSyn on the readable database with fresh DAOs instead of synContactList, which
		// signInWithMember calls.
		sync.memberSyn(RenraBexApplication.databaseHelper.getReadableDatabase(), new CircleDao(), new ContactDao(), circleId, 0, 0, 1);
		return circleId;
	}

	/** 在拨号盘上按下这些数字 */
	public static void type(Activity activity, String digits) {
		int[] keys = { R.id.dialNum0, R.id.dialNum1, R.id.dialNum2, R.id.dialNum3, R.id.dialNum4, R.id.dialNum5,
				R.id.dialNum6, R.id.dialNum7, R.id.dialNum8, R.id.dialNum9 };
		// Each character indexes the key table by its code minus '0'. A non-digit such as '+'
		// gives 43 − 48 = −5 and throws ArrayIndexOutOfBoundsException.
		for (char d : digits.toCharArray())
			activity.findViewById(keys[d - '0']).performClick();
		// One idle after all clicks lets the UI updates the key presses posted run before the
		// caller reads the screen.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static int createCircle(Activity activity, String member, String memberName) throws Exception {
		// The circle owner is the signed-in user's phone from lastPhone.
		String me = RenraBexApplication.sharedPreferences.getString("lastPhone", null);
		int circleId = CircleFixture.circle(me, "同事");
		CircleFixture.member(me, circleId, member, memberName);
		return circleId;
	}

	/** 清空号码框，按下号码，再按呼叫 */
	public static void dial(Activity activity, String number) {
		// A long press on the delete key is relied on to clear the field, so the new number is not
		// appended to an old one.
		activity.findViewById(R.id.delete).performLongClick();
		type(activity, number);
		activity.findViewById(R.id.callp).performClick();
		// Runs whatever the call button posted to the main thread before returning.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** 拨号页的列表（通话记录或 T9 结果），等它有 n 组 */
	public static ExpandableListView list(Activity activity, final int n) throws Exception {
		final ExpandableListView list = (ExpandableListView) activity.findViewById(R.id.contactList);
		Env.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				// The group count must match exactly, so waiting for 2 while the list shows 3
				// fails after idleUntil's 20 seconds.
				return list.getExpandableListAdapter().getGroupCount() == n;
			}
		});
		return list;
	}

	public static View group(ExpandableListView list, int i) {
		// Builds a new, collapsed group view from the adapter with no convertView, rather than
		// reading an on-screen row.
		return list.getExpandableListAdapter().getGroupView(i, false, null, list);
	}

	public static View child(ExpandableListView list, int i) {
		// Always child 0 of group i, built with isLastChild true.
		return list.getExpandableListAdapter().getChildView(i, 0, true, null, list);
	}

	public static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/** 等 ContactService 重新读入本机联系人（共 n 位） */
	public static void waitDeviceContacts(final Activity activity, final int n) throws Exception {
		Env.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				RenraBexApplication app = (RenraBexApplication) activity.getApplication();
				// A null list counts as not loaded yet, and the size must match exactly; for
				// example n=1 keeps waiting while the list is empty.
				return app.getPersonContactList() != null && app.getPersonContactList().size() == n;
			}
		});
	}

	/** 服务器记下的已用免费分钟数 */
	public static int usedMinutes(Activity activity) throws Exception {
		// A reply without usedMinutes throws JSONException.
		return new JSONObject(HttpClientUtils.sendTokenPost(activity, RenraBexApplication.URL + "/api/call/quota.json"))
				.getInt("usedMinutes");
	}

	/** 像宿主的通讯录一样加一位本机联系人（可带头像） */
	public static void deviceContact(String name, String phone, byte[] photo) throws Exception {
		ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
		Cursor c = new PersonContactsManager(resolver).addContact(name, phone, null, null, null, null, null, null);
		// The first row's _id from the cursor addContact returns is used as the raw contact id for
		// the photo row.
		c.moveToFirst();
		long id = c.getLong(c.getColumnIndex("_id"));
		c.close();
		if (photo != null) {
			ContentValues values = new ContentValues();
			values.put(ContactsContract.Data.RAW_CONTACT_ID, id);
			values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE);
			values.put(ContactsContract.CommonDataKinds.Photo.PHOTO, photo);
			resolver.insert(ContactsContract.Data.CONTENT_URI, values);
		}
	}

	/** 宿主记下一次通话 */
	public static void logCall(String number, int type, long date) {
		ContentValues values = new ContentValues();
		values.put(CallLog.Calls.NUMBER, number);
		values.put(CallLog.Calls.TYPE, type);
		values.put(CallLog.Calls.DATE, date);
		// Every logged call lasts a fixed 10 seconds. type is a CallLog.Calls type such as
		// INCOMING_TYPE, and date is milliseconds since the epoch, as CallLog stores it.
		values.put(CallLog.Calls.DURATION, 10);
		RuntimeEnvironment.getApplication().getContentResolver().insert(CallLog.Calls.CONTENT_URI, values);
	}
}
