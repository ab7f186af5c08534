/*
 * Backs up the device's phone contacts to a server and restores them from a local backup table,
 * showing counts and last-run times. On create, a blocking progress dialog stays up while a worker
 * thread pulls server records into the local table through BackupServiece.syncDown, or waits if a
 * pull is already running; init then wires the views and buttons on the UI thread. Backup
 * (saveAll) passes each device contact through backup, which decides whether to upload it, then
 * sends deletions through backupDelete and pulls server records again. Restore (syncDown) applies
 * changed backup rows to the device contacts. Worker threads hand UI work back through the shared
 * handler, and the sweetAlertDialog field is shared between click handlers and those threads.
 */
package com.renrabex.mpl;

import android.content.ContentResolver;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.RemoteException;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.renrabex.mpl.dao.SyncContactDao;
import com.renrabex.mpl.network.HttpClientUtils;
import com.renrabex.mpl.service.BackupServiece;
import com.renrabex.mpl.service.PersonContactsManager;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncContactActivity extends BaseActivity {
	public static final String TAG = "SyncContactActivity";
	private PersonContactsManager personContactsManager;
	private SyncContactDao syncContactDao;
	/**
	 * Read once in onCreate, defaulting to 0 when nothing is stored; every backup-table query,
	 * insert and update in this class is scoped to this user id.
	 */
	private long lastUserId;
	private TextView tvSyncCount, lastSaveTime, lastDownTime;
	private LinearLayout syncSaveAll,syncDown;
	private ImageButton backButton;
	private SweetAlertDialog sweetAlertDialog;
	/**
	 * Created while the activity is being constructed on the main thread, so runnables that worker
	 * threads post here run on the UI thread, where views and dialogs may be touched.
	 */
	private Handler handler = new Handler();
	private ContentResolver contentResolver;

	private PowerManager powerManager;
	/**
	 * Partial wake lock, acquired in onResume and released in onPause, so the CPU keeps running
	 * the backup and restore threads while the activity is in front even if the screen turns off.
	 */
	private PowerManager.WakeLock wakeLock;

	/**
	 * True only while the restore thread is inside syncDown; it is reset in finally. The restore
	 * button checks BackupServiece.syncDownIsRunning, not this field.
	 */
	public static boolean synDownIsRunning = false;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sync_contact);

		contentResolver = getContentResolver();
		personContactsManager = new PersonContactsManager(contentResolver);
		syncContactDao = new SyncContactDao();
		lastUserId = RenraBexApplication.sharedPreferences.getLong("lastUserId", 0);

		powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "同步通讯录锁");
		final SweetAlertDialog sweetAlertDialog2 = new SweetAlertDialog(SyncContactActivity.this,
				SweetAlertDialog.PROGRESS_TYPE).setTitleText("正在获取备份信息,请稍后");
		sweetAlertDialog2.setCancelable(false);
		sweetAlertDialog2.show();
		new Thread(new Runnable() {
			public void run() {
				// When another pull is already running, this thread polls every two seconds until
				// it ends instead of starting a second pull, and still goes on to call init.
				if (BackupServiece.syncDownIsRunning) {
					// another sync is in progress: wait for it to finish
					while (BackupServiece.syncDownIsRunning) {
						try {
							Thread.sleep(2000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				} else {
					// Set before pulling so the restore button and other pullers see that a pull
					// is in progress.
					BackupServiece.syncDownIsRunning = true;

					try {
						// syncDown returns true while more server records remain, so it is called
						// again until a call reports none left; any exception ends the loop and is
						// logged.
						boolean moreRecord = BackupServiece.syncDown(SyncContactActivity.this, syncContactDao);
						while (moreRecord) {
							moreRecord = BackupServiece.syncDown(SyncContactActivity.this, syncContactDao);
						}
					} catch (Exception e) {
						Log.e(TAG, "同步个人通讯录出错", e);
					} finally {
						// Cleared in finally so that a failed pull still releases threads waiting
						// in the polling loop above.
						BackupServiece.syncDownIsRunning = false;
					}
				}

				// init touches views, so it is posted to the UI thread; it runs whether the pull
				// succeeded, failed or was only waited on.
				handler.post(new Runnable() {

					@Override
					public void run() {
						init();
						if (sweetAlertDialog2 != null) {
							sweetAlertDialog2.dismiss();
						}
					}
				});

			}
		}).start();

	}

	protected void onResume() {
		super.onResume();
		// The acquire here is paired with the release in onPause, so the lock is held only while
		// the activity is resumed.
		if (wakeLock != null) {
			wakeLock.acquire();
		}

	}

	protected void onPause() {
		super.onPause();
		if (wakeLock != null) {
			wakeLock.release();
		}
	}

	protected void onDestroy() {
		super.onDestroy();
		// Worker runnables check this field for null before using it, so after destroy their
		// progress and dismiss calls are skipped.
		sweetAlertDialog = null;
	}

	/**
	 * allCount is the device contact count from queryPersonCount; it is set in init and after a
	 * restore and caps the success and failure tally in saveAll.
	 */
	private int allCount,countN;

	/**
	 * Runs once, on the UI thread, after the first pull. It binds the views, fills the title bar,
	 * shows counts and saved times, and attaches the backup and restore handlers.
	 */
	private void init() {
		tvSyncCount = findViewById(R.id.sync_count);
		lastSaveTime = findViewById(R.id.last_save_time);
		lastDownTime = findViewById(R.id.last_down_time);

		ViewStub topBarLeft = findViewById(R.id.layout_top_bar_left_stub);
		topBarLeft.inflate();
		backButton=findViewById(R.id.ib_left);
		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				SyncContactActivity.this.finish();

			}
		});
		TextView tvTitle=findViewById(R.id.tv_title);
		tvTitle.setText("备份/恢复通讯录");

		ViewStub topBarRightViewStub = findViewById(R.id.layout_top_bar_right1_stub);
		topBarRightViewStub.inflate();
		topBarRightViewStub.setVisibility(View.INVISIBLE);


		// Queried here before queryCount starts, so the background count is shown against this
		// device total.
		allCount = personContactsManager.queryPersonCount();

		// Counting runs on its own thread; the text uses whatever allCount holds when the posted
		// runnable runs.
		queryCount();

		// The fallback strings are shown when no backup or restore time has been stored yet.
		lastSaveTime.setText("最后备份通讯录时间:" + RenraBexApplication.sharedPreferences.getString("lastSaveTime", "未备份"));
		lastDownTime.setText("最后恢复通讯录时间:" + RenraBexApplication.sharedPreferences.getString("lastDownTime", "未恢复"));

		// 同步至后台
		syncSaveAll = (LinearLayout) findViewById(R.id.sync_save_all);
		// The click only opens a confirmation dialog; saveAll starts only from its confirm button.
		syncSaveAll.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				SweetAlertDialog sweetAlertDialog2 = new SweetAlertDialog(SyncContactActivity.this);
				sweetAlertDialog2.setTitleText("备份通讯录");
				sweetAlertDialog2.setContentText("使本地通讯录（不含SIM卡）与网络通讯录保持一致，备份到服务器，是否备份？");
				sweetAlertDialog2.setCancelText("取消");
				sweetAlertDialog2.setConfirmText("确定");

				sweetAlertDialog2.setCancelable(false);
				sweetAlertDialog2.setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
					@Override
					public void onClick(SweetAlertDialog sDialog) {
						sDialog.dismissWithAnimation();
					}
				});
				sweetAlertDialog2.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
					@Override
					public void onClick(SweetAlertDialog sDialog) {
						sDialog.dismiss();
						// Kept in the field, not a local, so the saveAll thread can update its
						// title and dismiss it later.
						sweetAlertDialog = new SweetAlertDialog(SyncContactActivity.this,
								SweetAlertDialog.PROGRESS_TYPE).setTitleText("正在备份中...");
						sweetAlertDialog.setCancelable(false);
						sweetAlertDialog.show();
						saveAll();

					}
				});

				sweetAlertDialog2.show();

			}
		});

		// 从后台同步
		syncDown = (LinearLayout) findViewById(R.id.sync_down);
		syncDown.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// While a server pull is running, restore is refused with a toast and the count is
				// refreshed, because restore reads the local backup table that the pull fills.
				if (BackupServiece.syncDownIsRunning) {
					Toast.makeText(SyncContactActivity.this, "正在获取备份信息中，请稍后再恢复", Toast.LENGTH_LONG).show();
					queryCount();
				} else {
					SweetAlertDialog sweetAlertDialog2 = new SweetAlertDialog(SyncContactActivity.this);
					sweetAlertDialog2.setTitleText("恢复通讯录");
					sweetAlertDialog2.setContentText("恢复通讯录将用网上联系人信息代替，是否恢复？");
					sweetAlertDialog2.setCancelText("取消");
					sweetAlertDialog2.setConfirmText("确定");
					sweetAlertDialog2.setCancelable(false);
					sweetAlertDialog2.setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
						@Override
						public void onClick(SweetAlertDialog sDialog) {
							sDialog.dismissWithAnimation();
						}
					});
					sweetAlertDialog2.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
						@Override
						public void onClick(SweetAlertDialog sDialog) {
							sDialog.dismiss();
							sweetAlertDialog = new SweetAlertDialog(SyncContactActivity.this,
									SweetAlertDialog.PROGRESS_TYPE).setTitleText("正在恢复中...");
							sweetAlertDialog.setCancelable(false);
							sweetAlertDialog.show();
							new Thread() {

								@Override
								public void run() {

									// Both handles come from the same helper; reads go through the
									// readable one and writes through the writable one.
									final SQLiteDatabase readableDatabase = RenraBexApplication.databaseHelper
											.getReadableDatabase();
									final SQLiteDatabase writeableDatabase = RenraBexApplication.databaseHelper
											.getWritableDatabase();
									String msg = "恢复通讯录成功";
									try {
										synDownIsRunning = true;
										syncDown(readableDatabase, writeableDatabase);
										// Reached only when syncDown finished without throwing;
										// the progress title changes before the summary below is
										// posted.
										handler.post(new Runnable() {

											@Override
											public void run() {
												if (sweetAlertDialog != null) {
													sweetAlertDialog.setTitleText("正在为你合并同名同号码联系人");
												}
											}
										});
									} catch (Exception e) {
										// Any exception from syncDown replaces the success message
										// with the failure text shown in the final toast.
										Log.e(TAG, "恢复通讯录出错", e);
										msg = "恢复失败，没有权限，请确认";
									} finally {
										synDownIsRunning = false;
									}
									final String msg2 = msg;
									// After a restore, whether it succeeded or failed, the device
									// contacts and backup rows are counted again and lastDownTime
									// is stored.
									allCount = personContactsManager.queryPersonCount();
									final int allCount2 = allCount;
									int syncCount = syncContactDao.queryBackupCount(readableDatabase, lastUserId);
									// In Android's DateFormat, kk gives the hour of day as 1 to
									// 24.
									final String now = DateFormat.format("yyyy-MM-dd kk:mm", new Date()).toString();
									SharedPreferences.Editor edit = RenraBexApplication.sharedPreferences.edit();
									edit.putString("lastDownTime", now);
									edit.commit();
									handler.post(new Runnable() {

										@Override
										public void run() {
											lastDownTime.setText("最后恢复通讯录时间:" + now);
											tvSyncCount.setText("已备份联系人/手机联系人:" + syncCount + "/" + allCount2 + "(人)");
											if (sweetAlertDialog != null) {
												sweetAlertDialog.dismissWithAnimation();
											}
											syncDown.setClickable(true);
											// Returns result code 2801 to an activity that started
											// this screen for a result.
											setResult(2801);
											Toast.makeText(SyncContactActivity.this, msg2, Toast.LENGTH_SHORT).show();
										}
									});
								}

							}.start();

						}
					});

					sweetAlertDialog2.show();

				}

			}
		});
	}

	/**
	 * Counts the backup rows for lastUserId on a worker thread and posts the text "backed up /
	 * device contacts", using allCount as the second figure.
	 */
	private void queryCount() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				final SQLiteDatabase readableDatabase = RenraBexApplication.databaseHelper.getReadableDatabase();
				int syncCount = syncContactDao.queryBackupCount(readableDatabase, lastUserId);
				handler.post(new Runnable() {

					@Override
					public void run() {
						tvSyncCount.setText("已备份联系人/手机联系人:" + syncCount + "/" + allCount + "(人)");
					}
				});

			}
		}).start();
	}

	/**
	 * Runs the whole backup on a new thread: it uploads each contact, then deletions, then pulls
	 * server records, and finally posts a summary. The progress dialog must already be showing,
	 * because every UI step goes through sweetAlertDialog.
	 */
	private void saveAll() {
		new Thread() {

			@Override
			public void run() {

				// All device contacts are loaded at once, on the worker thread, before the loop
				// starts.
				LinkedList<HashMap<String, Object>> personContactList = personContactsManager
						.queryAllPersonContact();
				int count = 0;
				int success = 0;
				int fail = 0;
				boolean isSuccess;
				String msg = null;
				SQLiteDatabase readableDatabase = RenraBexApplication.databaseHelper.getReadableDatabase();
				SQLiteDatabase writeableDatabase = RenraBexApplication.databaseHelper.getWritableDatabase();
				try {
					for (HashMap<String, Object> personContact : personContactList) {
						// Reset for each contact, so an exception thrown inside backup is tallied
						// as a failure.
						isSuccess = false;
						try {
							isSuccess = backup(readableDatabase, writeableDatabase, personContact);
						} catch (Exception e) {
							Log.e(TAG, "一个联系人备份失败", e);
						}
						// The tally stops once count reaches allCount. For example, with allCount
						// 100 and 102 contacts returned, all 102 are backed up but only the first
						// 100 are counted, and the progress title stays at 100.
						if (count < allCount) {
							if (isSuccess) {
								success++;
							} else {
								fail++;
							}
							count++;
						}
						final int backupCount = count;

						handler.post(new Runnable() {

							@Override
							public void run() {
								if (sweetAlertDialog != null) {
									sweetAlertDialog.setTitleText("正在备份中:" + backupCount);
								}
							}
						});
					}
					System.out.println(countN);
					// The message is built before deletions are sent; if backupDelete throws, the
					// catch below replaces it with the timeout message.
					msg = "备份成功" + success + "人，备份失败" + fail + "人";

					handler.post(new Runnable() {

						@Override
						public void run() {
							if (sweetAlertDialog != null) {
								sweetAlertDialog.setTitleText("正在备份中:备份删除的记录");
							}
						}
					});

					// Runs after the per-contact loop, so rows that the loop inserted or updated
					// are already in the table when deletions are checked.
					backupDelete(readableDatabase, writeableDatabase);
				} catch (Exception e) {
					Log.e(TAG, "备份通讯录出错", e);
					msg = "网络连接超时";
				} finally {
					try {
						// Runs in finally, so server records are pulled into the local table even
						// when the backup threw; it uses the same repeat-until-false loop as
						// onCreate.
						boolean moreRecord = BackupServiece.syncDown(SyncContactActivity.this, syncContactDao);
						while (moreRecord) {
							moreRecord = BackupServiece.syncDown(SyncContactActivity.this, syncContactDao);
						}
					} catch (Exception e) {
						Log.e(TAG, "同步个人通讯录出错", e);
					}

					final String msg2 = msg;

					// The counts are taken again on the UI thread, and lastSaveTime is stored
					// whether or not the backup succeeded.
					handler.post(new Runnable() {

						@Override
						public void run() {
							int allCount2 = personContactsManager.queryPersonCount();

							int syncCount = syncContactDao.queryBackupCount(readableDatabase, lastUserId);

							tvSyncCount.setText("已备份联系人/手机联系人:" + syncCount + "/" + allCount2 + "(人)");
							String now = DateFormat.format("yyyy-MM-dd kk:mm", new Date()).toString();
							SharedPreferences.Editor edit = RenraBexApplication.sharedPreferences.edit();
							edit.putString("lastSaveTime", now);
							edit.commit();
							lastSaveTime.setText("最后备份通讯录时间:" + now);

							if (sweetAlertDialog != null) {
								sweetAlertDialog.dismissWithAnimation();
							}
							Toast.makeText(SyncContactActivity.this, msg2, Toast.LENGTH_SHORT).show();
						}
					});

				}

			}
		}.start();

	}

	/**
	 * Backs up one contact map holding contactId, rawContactId, version and displayName. It
	 * collects up to three mobile, two home and two work numbers, finds or creates the matching
	 * backup row, and uploads only when needed. It returns true when the server accepted the
	 * upload or no upload was needed; the local table is written only after success, so a failed
	 * contact is tried again on the next run.
	 */
	private boolean backup(SQLiteDatabase readableDatabase, SQLiteDatabase writeableDatabase,
			HashMap<String, Object> personContact) throws JSONException, IOException {
		boolean isSuccess;
		long contactId = (long) personContact.get("contactId");
		long rawContactId = (long) personContact.get("rawContactId");
		int version = (int) personContact.get("version");
		String userName = (String) personContact.get("displayName");
		// All whitespace is removed from the name, in the same way as backupDelete and syncDown,
		// so name matching against backup rows compares the same form.
		userName = userName.replaceAll("\\s+", "");
		JSONObject backupJsonObject = new JSONObject();
		JSONArray backupUpdatedJsonArray = new JSONArray();
		JSONObject jsonObject = new JSONObject();
		int countMobile = 0;
		int countHome = 0;
		int countWork = 0;
		HashMap<String, String> mobileMap = new HashMap<String, String>();
		HashMap<String, String> homeMap = new HashMap<String, String>();
		HashMap<String, String> workMap = new HashMap<String, String>();
		Cursor phoneCursor = personContactsManager.queryPersonPhone(rawContactId);

		try {
			if (phoneCursor.moveToFirst()) {
				do {
					int phoneType = phoneCursor.getInt(phoneCursor.getColumnIndex(Phone.TYPE));
					// A fourth number of a given type raises its counter past the setter's cases,
					// so that number is dropped; for mobile, countMobile then becomes 4 and later
					// other-type numbers skip the mobile slots.
					if (phoneType == Phone.TYPE_MOBILE) {
						countMobile++;
						setMobilePhone(jsonObject, countMobile, phoneCursor, mobileMap);
					} else if (phoneType == Phone.TYPE_HOME) {
						countHome++;
						setHomePhone(jsonObject, countHome, phoneCursor, homeMap);
					} else if (phoneType == Phone.TYPE_WORK) {
						countWork++;
						setWorkPhone(jsonObject, countWork, phoneCursor, workMap);
					} else {
						// other phone types fill the first free mobile, home or work slot
						if (countMobile < 3) {
							countMobile++;
							setMobilePhone(jsonObject, countMobile, phoneCursor, mobileMap);
						} else if (countHome < 2) {
							countHome++;
							setHomePhone(jsonObject, countHome, phoneCursor, homeMap);
						} else if (countWork < 2) {
							countWork++;
							setWorkPhone(jsonObject, countWork, phoneCursor, workMap);
						}
					}
				} while (phoneCursor.moveToNext());
			}
		} finally {
			if (phoneCursor != null) {
				phoneCursor.close();
			}

		}
		// The first number of each kind becomes an empty string when absent, since these three are
		// passed to the fallback lookup below; the extra slots stay null.
		String mobilePhone = mobileMap.get("mobilePhone") == null ? "" : mobileMap.get("mobilePhone");
		String mobilePhone2 = mobileMap.get("mobilePhone2");
		String mobilePhone3 = mobileMap.get("mobilePhone3");
		String homePhone = homeMap.get("homePhone") == null ? "" : homeMap.get("homePhone");
		String homePhone2 = homeMap.get("homePhone2");
		String workPhone = workMap.get("workPhone") == null ? "" : workMap.get("workPhone");
		String workPhone2 = workMap.get("workPhone2");

		boolean isNew = false;
		String uuid = null;
		int backId = 0;
		int removed = 0;
		// 查询备份id
		Cursor backupCursor = syncContactDao.queryBackupContactByContactId(readableDatabase, contactId, lastUserId,
				userName);
		try {
			if (backupCursor.getCount() < 1) {
				// The first cursor is closed before the variable is replaced, because the finally
				// block closes only the cursor the variable holds at that point.
				backupCursor.close();
				backupCursor = syncContactDao.queryBackupContactByInfo(readableDatabase, userName, mobilePhone,
						homePhone, workPhone, lastUserId);
			}

			if (backupCursor.moveToFirst()) {
				uuid = backupCursor.getString(backupCursor.getColumnIndex("uuid"));
				// local_version is compared with the contact's current version below to decide
				// whether an upload is needed.
				backId = backupCursor.getInt(backupCursor.getColumnIndex("local_version"));
				removed = backupCursor.getInt(backupCursor.getColumnIndex("removed"));
			} else {
				// A new row gets a random UUID with its dashes removed, 32 hex characters.
				uuid = UUID.randomUUID().toString().replace("-", "");
				isNew = true;
			}
		} finally {
			if (backupCursor != null) {
				backupCursor.close();
			}

		}

		// The payload becomes {"updated":[{the phone fields, uuid, userName}]}, with one contact
		// in each request.
		jsonObject.put("uuid", uuid);
		jsonObject.put("userName", userName);
		backupUpdatedJsonArray.put(jsonObject);
		backupJsonObject.put("updated", backupUpdatedJsonArray);

		// There are four cases. A new row is uploaded and then inserted. A row with removed set to
		// 1 is uploaded and updated with removed 0. A row whose local_version equals version
		// counts as success without an upload and gets updateBackupContact3. Any other row is
		// uploaded and then updated.
		if (isNew) {
			isSuccess = backupNetWork(backupJsonObject);
			if (isSuccess) {
				syncContactDao.insertBackupContact2(writeableDatabase, uuid, contactId, userName, mobilePhone,
						mobilePhone2, mobilePhone3, homePhone, homePhone2, workPhone, workPhone2, version, lastUserId);
			}
		} else if (removed == 1) {
			isSuccess = backupNetWork(backupJsonObject);
			if (isSuccess) {
				syncContactDao.updateBackupContact2(writeableDatabase, contactId, uuid, userName, mobilePhone,
						mobilePhone2, mobilePhone3, homePhone, homePhone2, workPhone, workPhone2, version, lastUserId,
						0);
			}
		} else if (version == backId) {
			isSuccess = true;
			syncContactDao.updateBackupContact3(writeableDatabase, contactId, uuid);

		} else {
			isSuccess = backupNetWork(backupJsonObject);
			if (isSuccess) {
				syncContactDao.updateBackupContact2(writeableDatabase, contactId, uuid, userName, mobilePhone,
						mobilePhone2, mobilePhone3, homePhone, homePhone2, workPhone, workPhone2, version, lastUserId,
						0);
			}
		}
		return isSuccess;
	}

	/**
	 * 备份删除的记录
	 *
	 * @param readableDatabase
	 * @param writeableDatabase
	 * @throws JSONException
	 * @throws IOException
	 */
	private void backupDelete(SQLiteDatabase readableDatabase, SQLiteDatabase writeableDatabase)
			throws JSONException, IOException {
		// For each backup row of the user, checks whether the device still has a contact with that
		// id and name; the uuids of missing ones go out in a single request as "removed" with an
		// empty "updated" list, and on success each such row is marked through
		// updateBackupContactRemoved. Nothing is sent when no row is missing.
		Cursor allBackupCursor = syncContactDao.queryAllBackupContact(readableDatabase, lastUserId);
		try {
			if (allBackupCursor.moveToFirst()) {
				JSONObject backupJsonObject = new JSONObject();
				JSONArray backupRemovedJsonArray = new JSONArray();
				int len;
				Long contactId;
				String userName;
				boolean hasPerson;
				do {
					String uuid = allBackupCursor.getString(allBackupCursor.getColumnIndex("uuid"));
					contactId = allBackupCursor.getLong(allBackupCursor.getColumnIndex("contact_id"));
					userName = allBackupCursor.getString(allBackupCursor.getColumnIndex("user_name")).replaceAll("\\s+", "");
					hasPerson = personContactsManager.queryHasPerson(contactId, userName);
					if (!hasPerson) {
						backupRemovedJsonArray.put(uuid);
					}
				} while (allBackupCursor.moveToNext());
				len = backupRemovedJsonArray.length();
				if (len > 0) {
					backupJsonObject.put("removed", backupRemovedJsonArray);
					backupJsonObject.put("updated", new JSONArray());
					boolean isSuccess = backupNetWork(backupJsonObject);
					if (isSuccess) {
						for (int i = 0; i < len; i++) {
							syncContactDao.updateBackupContactRemoved(writeableDatabase,
									backupRemovedJsonArray.getString(i), 1, 0);
						}
					}
				}
			}
		} finally {
			if (allBackupCursor != null) {
				allBackupCursor.close();
			}
		}

	}

	/**
	 * Serialises the payload to UTF-8 bytes and uploads them as a stream through tokenUploadFile
	 * to the backup endpoint. The reply must be JSON with an integer code: 0 gives true; any other
	 * code logs the server message and gives false. A reply that is not JSON, or that lacks code,
	 * throws JSONException to the caller.
	 */
	private boolean backupNetWork(JSONObject backupJsonObject) throws IOException, JSONException {

		InputStream inputStream = new ByteArrayInputStream(backupJsonObject.toString().getBytes("UTF-8"));
		String result = HttpClientUtils.tokenUploadFile(SyncContactActivity.this, inputStream,
				RenraBexApplication.URL + "/api/personal/backup.json");
		JSONObject resultJson = new JSONObject(result);
		int code = resultJson.getInt("code");
		boolean isSuccess = true;
		if (code == 0) {
			isSuccess = true;
		} else {
			isSuccess = false;
			Log.i("备份失败:", resultJson.getString("message"));
		}
		return isSuccess;
	}

	/**
	 * Puts the current row's number under a key chosen by slot (1 as mobilePhone, 2 as
	 * mobilePhone2, 3 as mobilePhone3), writing the same key into both the JSON payload and the
	 * map that later fills the local row; any other slot is ignored.
	 */
	private static void setMobilePhone(JSONObject jsonObject, int countMobile, Cursor phoneCursor,
			HashMap<String, String> mobileMap) throws JSONException {
		String phoneNumber = phoneCursor.getString(phoneCursor.getColumnIndex(Phone.NUMBER));
		switch (countMobile) {
		case 1:
			jsonObject.put("mobilePhone", phoneNumber);
			mobileMap.put("mobilePhone", phoneNumber);
			break;
		case 2:
			jsonObject.put("mobilePhone2", phoneNumber);
			mobileMap.put("mobilePhone2", phoneNumber);
			break;
		case 3:
			jsonObject.put("mobilePhone3", phoneNumber);
			mobileMap.put("mobilePhone3", phoneNumber);
			break;
		default:
			break;
		}
	}

	/**
	 * Same as setMobilePhone for home numbers, with two slots: homePhone and homePhone2.
	 */
	private static void setHomePhone(JSONObject jsonObject, int countHome, Cursor phoneCursor,
			HashMap<String, String> homeMap) throws JSONException {
		String phoneNumber = phoneCursor.getString(phoneCursor.getColumnIndex(Phone.NUMBER));
		switch (countHome) {
		case 1:
			jsonObject.put("homePhone", phoneNumber);
			homeMap.put("homePhone", phoneNumber);
			break;
		case 2:
			jsonObject.put("homePhone2", phoneNumber);
			homeMap.put("homePhone2", phoneNumber);
			break;
		default:
			break;
		}
	}

	/**
	 * Same as setMobilePhone for work numbers, with two slots: workPhone and workPhone2.
	 */
	private static void setWorkPhone(JSONObject jsonObject, int countWork, Cursor phoneCursor,
			HashMap<String, String> workMap) throws JSONException {
		String phoneNumber = phoneCursor.getString(phoneCursor.getColumnIndex(Phone.NUMBER));
		switch (countWork) {
		case 1:
			jsonObject.put("workPhone", phoneNumber);
			workMap.put("workPhone", phoneNumber);
			break;
		case 2:
			jsonObject.put("workPhone2", phoneNumber);
			workMap.put("workPhone2", phoneNumber);
			break;
		default:
			break;
		}
	}

	/**
	 * Walks the rows that queryChangedBackContact returns for the user and applies each one to the
	 * device contacts by deleting, updating or adding. It returns how many contacts were updated
	 * or added; deletions are not counted.
	 */
	private int syncDown(SQLiteDatabase readableDatabase, SQLiteDatabase writeableDatabase)
			throws JSONException, RemoteException, OperationApplicationException {
		Cursor changedCursor = syncContactDao.queryChangedBackContact(readableDatabase, lastUserId);
		int count = 0;
		try {
			if (changedCursor.moveToFirst()) {
				do {

					long contactId = changedCursor.getLong(changedCursor.getColumnIndex("contact_id"));

					int removed = changedCursor.getInt(changedCursor.getColumnIndex("removed"));
					String uuid = changedCursor.getString(changedCursor.getColumnIndex("uuid"));

					String userName = changedCursor.getString(changedCursor.getColumnIndex("user_name"));
					userName = userName.replaceAll("\\s+", "");
					String mobilePhone = changedCursor.getString(changedCursor.getColumnIndex("mobile_phone"));
					String mobilePhone2 = changedCursor.getString(changedCursor.getColumnIndex("mobile_phone2"));
					String mobilePhone3 = changedCursor.getString(changedCursor.getColumnIndex("mobile_phone3"));
					String homePhone = changedCursor.getString(changedCursor.getColumnIndex("home_phone"));
					String homePhone2 = changedCursor.getString(changedCursor.getColumnIndex("home_phone2"));
					String workPhone = changedCursor.getString(changedCursor.getColumnIndex("work_phone"));
					String workPhone2 = changedCursor.getString(changedCursor.getColumnIndex("work_phone2"));

					boolean hasPerson = false;
					Cursor contactCursor = null;
					// A contact_id of 0 means the row has no linked device contact, so hasPerson
					// stays false and the name-and-number lookup below is used instead.
					if (contactId != 0) {
						hasPerson = personContactsManager.queryHasPerson(contactId, userName);
					}

					// When the linked contact exists, it is deleted if the row is marked removed;
					// otherwise it is overwritten with the stored fields, and its new version is
					// written to the row through updateBackupContact4.
					if (hasPerson) {
						if (removed == 1) {
							personContactsManager.delContact(contactId);
						} else {
							contactCursor = personContactsManager.updateContact(contactId, userName, mobilePhone,
									mobilePhone2, mobilePhone3, homePhone, homePhone2, workPhone, workPhone2);
							try {
								if (contactCursor.moveToFirst()) {
									syncContactDao.updateBackupContact4(writeableDatabase, contactId,
											contactCursor.getInt(contactCursor.getColumnIndex("version")), 1, uuid);
								}
							} finally {
								if (null != contactCursor) {
									contactCursor.close();
								}
							}
							count++;
						}
					} else {
						// no linked contact: look one up by name and numbers
						Cursor contactDelCursor = personContactsManager.queryPersonPhone(userName, mobilePhone, homePhone,
								workPhone);
						try {
							// Matches a device contact by name and first numbers, and takes its
							// contact_id for the delete or update.
							if (contactDelCursor.moveToFirst()) {
								contactId = contactDelCursor.getLong(contactDelCursor.getColumnIndex("contact_id"));
								if (removed == 1) {
									personContactsManager.delContact(contactId);
								} else {
									contactCursor = personContactsManager.updateContact(contactId, userName, mobilePhone,
											mobilePhone2, mobilePhone3, homePhone, homePhone2, workPhone, workPhone2);
									try {
										if (contactCursor.moveToFirst()) {
											syncContactDao.updateBackupContact4(writeableDatabase, contactId,
													contactCursor.getInt(contactCursor.getColumnIndex("version")), 1, uuid);
										}
									} finally {
										if (null != contactCursor) {
											contactCursor.close();
										}
									}
									count++;
								}
							} else if (removed != 1) {
								contactCursor = personContactsManager.addContact(userName, mobilePhone, mobilePhone2, mobilePhone3, homePhone, homePhone2, workPhone, workPhone2);
								try {
									if (contactCursor.moveToFirst()) {
										// The new contact's id and version are read from the
										// returned cursor and stored on the backup row.
										syncContactDao.updateBackupContact4(writeableDatabase, contactCursor.getLong(contactCursor.getColumnIndex("contact_id")), contactCursor.getInt(contactCursor.getColumnIndex("version")), 1, uuid);
									}
								} finally {
									if (null != contactCursor)
										contactCursor.close();
								}
								count++;
							}
						} finally {
							if (null != contactDelCursor) {
								contactDelCursor.close();
							}
						}

					}

					final int count2 = count;
					// Posted once per row, but the title shows the number of contacts updated or
					// added so far, not the number of rows processed.
					handler.post(new Runnable() {

						@Override
						public void run() {
							if (sweetAlertDialog != null) {
								sweetAlertDialog.setTitleText("正在恢复中:" + count2);
							}
						}
					});

				} while (changedCursor.moveToNext());
			}
		} finally {
			if (changedCursor != null) {
				changedCursor.close();
			}
		}
		return count;
	}
}
