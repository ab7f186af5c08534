/*
 * Keeps contact and circle data current for bound screens. On creation it loads the device's
 * personal contacts on a worker thread, syncs tag settings and watches the system contacts table.
 * On each start it reads a pushed JSON message and resyncs circles or circle members. Each sync
 * runs on a new thread, and its result is posted back through a main-thread handler to the
 * matching listener list, so listeners are added, removed and called on one thread. Screens reach
 * the listener methods by binding and calling getService on the returned binder.
 */
package com.renrabex.mpl.service;

import android.app.Service;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.ContactsContract;
import android.util.Log;

import com.renrabex.mpl.RenraBexApplication;
import com.renrabex.mpl.ListTabActivity.onCircleContactLoaded;
import com.renrabex.mpl.ListTabActivity.onCircleLoaded;
import com.renrabex.mpl.ListTabActivity.onPersonContactLoaded;
import com.renrabex.mpl.dao.ContactDao;
import com.renrabex.mpl.observer.PersonContactObserver;
import com.renrabex.mpl.utils.StringUtils;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ContactService extends Service {

	private RenraBexApplication renraBexApplication;
	private ContactDao contactDao;
	private final IBinder mBinder = new ContactBinder();
	private ContentResolver contentResolver;
	private PersonContactObserver personContactObserver;
	private ArrayList<onPersonContactLoaded> onPersonContactLoadedList = new ArrayList<onPersonContactLoaded>();
	private ArrayList<onCircleLoaded> onCircleLoadedList = new ArrayList<onCircleLoaded>();
	private ArrayList<onCircleContactLoaded> onCircleContactLoadedList = new ArrayList<onCircleContactLoaded>();
	/**
	 * Created while the service is constructed, so it posts to the main thread's looper; worker
	 * threads use it to call listeners there.
	 */
	private Handler handler = new Handler();
	/**
	 * Handed to the contacts observer. A message with what 1 tells every person-contact listener
	 * to finish with no error, and any other code is consumed and ignored.
	 */
	private Handler personContactHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				for (onPersonContactLoaded onContactLoaded : onPersonContactLoadedList) {
					onContactLoaded.finish(null);
				}
				break;
			default:
				break;
			}
			return true;
		}
	});

	private static final String TAG = "ContactService";

	/**
	 * setPersonContact returns at once because its query runs on its own thread. The false flag
	 * limits notifications to the contacts URI itself, not its descendants.
	 */
	public void onCreate() {
		contentResolver = getContentResolver();
		personContactObserver = new PersonContactObserver(this,
				personContactHandler);
		renraBexApplication = (RenraBexApplication) getApplication();
		contactDao = new ContactDao();
		setPersonContact();
		TagConfigService tagConfigService = new TagConfigService(this);
		tagConfigService.synTagConfig();
		contentResolver.registerContentObserver(ContactsContract.Contacts.CONTENT_URI, false,
				personContactObserver);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_STICKY lets the system restart the service with a null intent, so the intent is
		// checked first.
		if (intent != null) {
			String message = intent.getStringExtra("message");
			if (!StringUtils.isNull(message)) {
				// Both ids fall back to 0: lastUserId when no user is stored, and optLong when
				// toUserId is absent. So a message for user 42 is acted on only while 42 is the
				// stored user.
				long loginUserId = RenraBexApplication.sharedPreferences.getLong(
						"lastUserId", 0);
				try {
					JSONObject jsonObject = new JSONObject(message);
					long toUserId = jsonObject.optLong("toUserId");
					if (loginUserId == toUserId) {
						final CircleAndContactService circleAndContactService = new CircleAndContactService(
								this, loginUserId);
						String pushType = jsonObject.optString("pushType");
						// circle_update refreshes only the circle list; any pushType other than
						// these two is ignored.
						if (pushType.equals("circle_update")) {
							new Thread(new Runnable() {
								@Override
								public void run() {
									circleAndContactService.synCircleList();
									handler.post(new Runnable() {

										@Override
										public void run() {
											for (onCircleLoaded onCircleLoaded : onCircleLoadedList) {
												onCircleLoaded.finish();
											}
										}
									});
								}
							}).start();
						} else if (pushType.equals("member_update")) {
							// getInt throws JSONException when circleId is missing or not numeric,
							// which drops the whole message before any thread starts.
							final int circleId = jsonObject.getInt("circleId");
							new Thread(new Runnable() {
								@Override
								public void run() {
									circleAndContactService.synCircleList();
									handler.post(new Runnable() {

										@Override
										public void run() {
											for (onCircleLoaded onCircleLoaded : onCircleLoadedList) {
												onCircleLoaded.finish();
											}
										}
									});
									// Circles are synced and announced before the members of
									// circleId, and posts to one handler run in order, so circle
									// listeners always finish before circle-contact listeners.
									circleAndContactService
											.synContactList(circleId);
									handler.post(new Runnable() {

										@Override
										public void run() {
											for (onCircleContactLoaded onCircleContactLoaded : onCircleContactLoadedList) {
												onCircleContactLoaded.finish();
											}
										}
									});
								}
							}).start();
						}
					}
				} catch (JSONException e) {
					Log.e(TAG, "解析消息出错", e);
				}
			}
		}
		return START_STICKY;
	}

	public void onDestroy() {
		// Pairs with the registration in onCreate, so the observer stops receiving changes once
		// the service is gone.
		contentResolver.unregisterContentObserver(personContactObserver);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	/**
	 * Local binder: clients in the same process cast the IBinder from onBind and call getService
	 * to reach the listener methods.
	 */
	public class ContactBinder extends Binder {
		public ContactService getService() {
			return ContactService.this;
		}
	}

	/**
	 * Listener lists are plain ArrayLists with no duplicate check, so a listener added twice
	 * finishes twice, and each removal takes out one entry.
	 */
	public void addOnPersonContactLoaded(onPersonContactLoaded onContactLoaded) {
		onPersonContactLoadedList.add(onContactLoaded);
	}

	public void removeOnPersonContactLoaded(
			onPersonContactLoaded onContactLoaded) {
		onPersonContactLoadedList.remove(onContactLoaded);
	}

	public void addOnCircleLoaded(onCircleLoaded onCircleLoaded) {
		onCircleLoadedList.add(onCircleLoaded);
	}

	public void removeOnCircleLoaded(onCircleLoaded onCircleLoaded) {
		onCircleLoadedList.remove(onCircleLoaded);
	}

	public void addOnCircleContactLoaded(
			onCircleContactLoaded onCircleContactLoaded) {
		onCircleContactLoadedList.add(onCircleContactLoaded);
	}

	public void removeOnCircleContactLoaded(
			onCircleContactLoaded onCircleContactLoaded) {
		onCircleContactLoadedList.remove(onCircleContactLoaded);
	}

	private void setPersonContact() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				String message = null;
				// The query runs only when the application holds no list yet. Otherwise listeners
				// are still told to finish with a null message, reporting success for the list
				// already held.
				if (renraBexApplication.getPersonContactList() == null) {
					SQLiteDatabase sqLiteDatabase = RenraBexApplication.databaseHelper
							.getReadableDatabase();
					try {
						renraBexApplication.setPersonContactList(contactDao
								.queryPersonContact(sqLiteDatabase,
										ContactService.this));
					} catch (Exception e) {
						Log.e(TAG, "获取个人联系人出错", e);
						message = e.getMessage();
					}
				}
				// Posted to the main thread, where listeners are added and removed; a non-null
				// message carries the load error.
				final String message2 = message;
				handler.post(new Runnable() {

					@Override
					public void run() {
						for (onPersonContactLoaded onContactLoaded : onPersonContactLoadedList) {
							onContactLoaded.finish(message2);
						}
					}
				});
			}
		}).start();
	}
}
