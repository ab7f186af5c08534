package com.renrabex.mpl;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.CallLog;
import android.support.v4.app.FragmentActivity;

import com.renrabex.mpl.adapter.CallLogAdapter;
import com.renrabex.mpl.dao.ContactDao;
import com.renrabex.mpl.observer.CallLogObserver;
import com.renrabex.mpl.po.CallLogPo;
import com.renrabex.mpl.po.ListViewContact;
import com.renrabex.mpl.service.PersonContactsManager;
import com.renrabex.mpl.testutil.Providers;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;

/**
 * 系统 provider 替身：本机联系人写入后能按拼音读回；宿主写入的通话记录能被通话记录列表读到
 */
@RunWith(RobolectricTestRunner.class)
public class ProvidersTest {

	@Before
	public void setUp() {
		Providers.register();
	}

	@Test
	public void deviceContactIsReadBackWithPinyinAndPhone() throws Exception {
		ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
		new PersonContactsManager(resolver).addContact("张三", "138 0013 8000", null, null, null, null, null, null).close();

		ArrayList<ListViewContact> list = new ContactDao().queryPersonContact(null, RuntimeEnvironment.getApplication());
		assertEquals(1, list.size());
		assertEquals("张三", list.get(0).getDisplayName());
		assertEquals("ZHANG SAN", list.get(0).getNamePinyin());
		assertEquals("13800138000", list.get(0).getMainPhone());
	}

	@Test
	public void hostCallIsReadByCallLogAdapter() throws Exception {
		ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
		final int[] changes = {0};
		resolver.registerContentObserver(CallLog.CONTENT_URI, true, new CallLogObserver(new Handler() {
			@Override
			public void handleMessage(Message msg) {
				changes[0]++;
			}
		}));
		// 宿主记下一次来电
		ContentValues values = new ContentValues();
		values.put(CallLog.Calls.NUMBER, "13800138000");
		values.put(CallLog.Calls.TYPE, CallLog.Calls.INCOMING_TYPE);
		values.put(CallLog.Calls.DATE, System.currentTimeMillis());
		values.put(CallLog.Calls.DURATION, 30);
		resolver.insert(CallLog.Calls.CONTENT_URI, values);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, changes[0]);

		FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		CallLogAdapter adapter = new CallLogAdapter(activity, new CallLogObserver(new Handler()));
		for (int i = 0; i < 500 && adapter.getGroupCount() == 0; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		ArrayList<CallLogPo> calls = ReflectionHelpers.getField(adapter, "callLogList");
		assertEquals(1, calls.size());
		assertEquals("13800138000", calls.get(0).getPhoneNumber());
		assertEquals(CallLog.Calls.INCOMING_TYPE, calls.get(0).getType());
		assertEquals(1, calls.get(0).getAllCount());
	}
}
