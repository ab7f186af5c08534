/*
 * Pulls contact changes down from the server into the local database, using a saved version number
 * and UUID as a bookmark so each request returns only newer changes. syncDown reads that bookmark
 * from the current user's address-book row and posts it to the sync endpoint. On a zero response
 * code it hands the JSON to saveOrUpdate, which applies the removals and then the updates. Only
 * after that does it store the new bookmark. Lookups go through the readable database and writes
 * through the writable one. The returned flag tells the caller whether another round is needed.
 */
package com.renrabex.mpl.service;

import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.RemoteException;
import android.util.Log;

import com.renrabex.mpl.RenraBexApplication;
import com.renrabex.mpl.dao.NamePinyinDao;
import com.renrabex.mpl.dao.SyncContactDao;
import com.renrabex.mpl.network.HttpClientUtils;

import java.io.IOException;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BackupServiece {
	public static final String TAG = "BackupServiece";
	
	public static boolean syncDownIsRunning = false;

	/**
	 * 从服务器端同步数据到本地
	 * 
	 * @return true表示还有需要同步的数据
	 */
	public static boolean syncDown(Context ctx, SyncContactDao contactDao)
			throws JSONException, RemoteException,
			OperationApplicationException, IOException {
		boolean moreRecord = false;
		int lastSyncVersion = 0;
		String lastSyncUUID = "";
		String serviceName = "/api/personal/sync.json";
		// With no stored user the id falls back to 0, and that value is used both to find the
		// bookmark row and to save it.
		long lastUserId = RenraBexApplication.sharedPreferences.getLong("lastUserId", 0l);
		// 获取数据库操作对象
		SQLiteDatabase querydb = RenraBexApplication.databaseHelper
				.getReadableDatabase();
		// 获取最后一次同步的版本
		Cursor addressbook = contactDao.queryAddressBookByOwnerId(querydb, lastUserId);

		try {
			if (addressbook.moveToFirst()) {
				lastSyncVersion = addressbook.getInt(addressbook
						.getColumnIndex("last_sync_version"));
				lastSyncUUID = addressbook.getString(addressbook
						.getColumnIndex("last_sync_uuid"));
			}
			// The anonymous NameValuePair classes below can only capture final locals, so the
			// bookmark is copied here before the request is built.
			final int nowLastSyncVersion = lastSyncVersion;
			final String nowLastSyncUUID = lastSyncUUID;

			NameValuePair pair1 = new NameValuePair() {
				public String getValue() {
					// The int is sent as its decimal text, so a version of 0 goes out as "0".
					return new StringBuilder().append(nowLastSyncVersion)
							.toString();
				}

				public String getName() {
					return "lastSyncVersion";
				}
			};

			NameValuePair pair2 = new NameValuePair() {
				public String getValue() {
					return nowLastSyncUUID;
				}

				public String getName() {
					return "lastSyncUUID";
				}
			};
			//发送备份数据的同步请求
			String result = HttpClientUtils.sendTokenPost(ctx, RenraBexApplication.URL
					+ serviceName, pair1, pair2);
			Log.d(TAG, result);
			JSONObject jo = new JSONObject(result);
			int code = jo.getInt("code");
			String message = jo.getString("message");
			// Any non-zero code only logs the server message, leaves the bookmark as it was and
			// returns false.
			if (code == 0) {
				SQLiteDatabase db = RenraBexApplication.databaseHelper
						.getWritableDatabase();
				moreRecord = jo.getBoolean("moreRecord");
				
				saveOrUpdate(ctx, contactDao, querydb, db, jo, lastUserId);

				// The new bookmark is read and stored only after saveOrUpdate returns. If applying
				// the batch throws, the old version stays saved and the next call asks for the
				// same changes again.
				lastSyncVersion = jo.getInt("lastSyncVersion");
				lastSyncUUID = jo.getString("lastSyncUUID");

				// The cursor is still open at this point, so its row count tells whether this
				// owner already has a bookmark row: none means insert, otherwise update.
				if (addressbook.getCount() < 1) {
					contactDao.insertAddressBook(db, lastUserId, lastSyncVersion,
							lastSyncUUID);
				} else {
					contactDao.updateAddressBook(db, lastUserId, lastSyncVersion,
							lastSyncUUID);
				}

			} else {
				Log.d(TAG, message);
			}
		} finally {
			if (addressbook != null) {
				addressbook.close();
			}
		}
		return moreRecord;
	}


	public static void saveOrUpdate(Context ctx, SyncContactDao contactDao,
			SQLiteDatabase querydb, SQLiteDatabase db, JSONObject jo, long ownerId)
			throws JSONException, RemoteException,
			OperationApplicationException {
		// 服务器端针对本次同步的所有被更新
		JSONArray updated = jo.getJSONArray("updated");
		// 服务器端针对本次同步被删除的数据 UUID
		JSONArray removed = jo.getJSONArray("removed");

		// Removals are applied before updates, so a UUID listed in both arrays ends up handled by
		// the update loop last.
		for (int i = 0; i < removed.length(); i++) {
			String UUID = removed.getString(i);
			contactDao.updateBackupContactRemoved(db, UUID, 1, 1);
		}

		for (int i = 0; i < updated.length(); i++) {
			JSONObject contactJson = updated.getJSONObject(i);
			String UUID = contactJson.getString("uuid");
			// The name is required (getString throws if it is absent) and trimmed before use. The
			// optString, optLong and optInt calls give an empty string or 0 for missing fields
			// instead.
			String userName = contactJson.getString("userName").trim();
			String mPhone = contactJson.optString("mobilePhone");
			String mPhone2 = contactJson.optString("mobilePhone2");
			String mPhone3 = contactJson.optString("mobilePhone3");
			String hPhone = contactJson.optString("homePhone");
			String hPhone2 = contactJson.optString("homePhone2");
			String wPhone = contactJson.optString("workPhone");
			String wPhone2 = contactJson.optString("workPhone2");
			long createTime = contactJson.optLong("createTime");
			long updateTime = contactJson.optLong("updateTime");
			int dataVersion = contactJson.optInt("dataVersion");
			long recordOwnerId = contactJson.optLong("ownerId");
			
			//保存联系人姓名的拼音信息
			NamePinyinDao namePinyinDao = new NamePinyinDao();
			namePinyinDao.savePinyin(ctx, querydb, db, userName);
			
			Cursor c = contactDao.queryBackupContactByUUID(querydb,
					UUID);
			try {
				// If no row has this UUID, the code falls back to matching by name, the three main
				// phones and owner. A match is rewritten under the server UUID; otherwise a new
				// row is inserted.
				if (c.getCount() < 1) {
					Cursor infoCursor = contactDao.queryBackupContactByInfo(querydb,
							userName, mPhone, hPhone, wPhone, ownerId);
					try {
						if (infoCursor.getCount() < 1) {
							contactDao.insertBackupContact(db, UUID, userName,
									mPhone, mPhone2, mPhone3, hPhone, hPhone2,
									wPhone, wPhone2, createTime, updateTime,
									dataVersion, recordOwnerId, 1);
						} else {
							// When several rows match, only the first one is reused.
							if (infoCursor.moveToFirst()) {
								String oldUUID = infoCursor.getString(infoCursor
										.getColumnIndex("uuid"));
								contactDao.updateBackupContact(db, oldUUID, UUID,
										userName, mPhone, mPhone2, mPhone3,
										hPhone, hPhone2, wPhone, wPhone2,
										createTime, updateTime, dataVersion,
										recordOwnerId, 1, 0);
							}
						}
					} finally {
						if (infoCursor != null) {
							infoCursor.close();
						}
					}
				} else {
					contactDao.updateBackupContact(db, UUID, userName, mPhone,
							mPhone2, mPhone3, hPhone, hPhone2, wPhone, wPhone2,
							createTime, updateTime, dataVersion, recordOwnerId, 1, 0);
				}
			} finally {
				if (c != null) {
					c.close();
				}
			}
		}
	}

}
