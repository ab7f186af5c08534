/*
 * Creates each of the four provider classes with Robolectric and binds it to the contacts, call
 * log, SMS and media authorities, so a resolver query in a test reaches it; call register before
 * the code under test touches those URIs.
 */
package com.renrabex.mpl.testutil;

import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.MediaStore;

import com.renrabex.stub.provider.CallLogStubProvider;
import com.renrabex.stub.provider.MediaStubProvider;
import com.renrabex.stub.provider.ContactsStubProvider;
import com.renrabex.stub.provider.SmsStubProvider;

import org.robolectric.Robolectric;

/**
 * 把联系人、通话记录、短信、媒体四个系统 provider 的替身注册到 Robolectric（每个测试一次，数据在内存中）
 */
public class Providers {

	public static void register() {
		Robolectric.buildContentProvider(ContactsStubProvider.class).create(ContactsContract.AUTHORITY);
		Robolectric.buildContentProvider(CallLogStubProvider.class).create(CallLog.AUTHORITY);
		// The SMS provider is bound to the literal authority "sms" rather than to a platform
		// constant.
		Robolectric.buildContentProvider(SmsStubProvider.class).create("sms");
		Robolectric.buildContentProvider(MediaStubProvider.class).create(MediaStore.AUTHORITY);
	}
}
