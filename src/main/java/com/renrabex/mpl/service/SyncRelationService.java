/*
 * Pulls changes to user relations from the server on a background thread and applies them to the
 * local database. syncRelation reads the logged-in user's last relation sync time and posts it as
 * lastSyncTime. On a response code of 0 it hands the JSON to saveOrUpdate, which stores the new
 * sync time, upserts each "updated" entry and deletes each "removed" id inside one write
 * transaction. Any other code only logs the server message, and every exception is logged and
 * swallowed, so callers get no result back.
 */
package com.renrabex.mpl.service;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.renrabex.mpl.RenraBexApplication;
import com.renrabex.mpl.dao.UserDao;
import com.renrabex.mpl.dao.UserRelationDao;
import com.renrabex.mpl.network.HttpClientUtils;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 同步用户之间的关系
 * 
 * 
 */
public class SyncRelationService {
	protected static final String TAG = "SyncRelationService";
	private Context context;
	private UserDao userDao = new UserDao();
	private UserRelationDao userRelationDao = new UserRelationDao();
	/**
	 * Read once when the service is built, so a different user logging in afterwards is not picked
	 * up; 0 is used when no lastUserId is stored.
	 */
	private long loginUserId = RenraBexApplication.sharedPreferences.getLong(
			"lastUserId", 0);

	public SyncRelationService(Context context) {
		super();
		this.context = context;
	}

	/**
	 * 更新用户关系
	 */
	public void syncRelation() {
		new Thread() {
			public void run() {
				try {
					SQLiteDatabase db = RenraBexApplication.databaseHelper
							.getReadableDatabase();
					// Final so the anonymous NameValuePair below can capture it; the server
					// receives it as a decimal string.
					final long lastSyncRelationTime = userDao
							.queryLastSyncRelationTime(db, loginUserId);
					NameValuePair pair = new NameValuePair() {
						@Override
						public String getValue() {
							return lastSyncRelationTime + "";
						}

						@Override
						public String getName() {
							return "lastSyncTime";
						}
					};
					String result = HttpClientUtils.sendTokenPost(context,
							RenraBexApplication.URL + "/api/relation/sync.json",
							pair);
					JSONObject jsonObject = new JSONObject(result);
					Log.d(TAG, result);
					int code = jsonObject.getInt("code");
					if (code == 0) {
						SQLiteDatabase sqLiteDatabase = RenraBexApplication.databaseHelper
								.getWritableDatabase();
						// The readable handle goes to saveOrUpdateRelation alongside the writable
						// one, which carries the transaction.
						saveOrUpdate(jsonObject, db, sqLiteDatabase);
					} else {
						String message = jsonObject.getString("message");
						Log.i(TAG, message);
					}
				} catch (JSONException e) {
					// Caught before the general Exception so that JSON parse failures get their
					// own log message.
					Log.e(TAG, "JSON数据解析出错", e);
				} catch (Exception e) {
					Log.e(TAG, "同步用户关系出错", e);
				}
			};
		}.start();
	}

	/**
	 * 存储或更新关系
	 * 
	 * @param jsonObject
	 * @param readDB
	 * @param writeDB
	 * @throws JSONException
	 */
	private void saveOrUpdate(JSONObject jsonObject, SQLiteDatabase readDB,
			SQLiteDatabase writeDB) throws JSONException {
		// The new sync time and all relation changes commit together; if any field read throws,
		// setTransactionSuccessful is skipped and endTransaction in finally rolls everything back,
		// so the stored sync time never advances past changes that were not applied.
		writeDB.beginTransaction();
		try {
			long lastSyncTime = jsonObject.getLong("lastSyncTime");
			userDao.updateLastSyncRelationTime(writeDB, loginUserId,
					lastSyncTime);
			// 更新的关系
			JSONArray updatedJsonArray = jsonObject.getJSONArray("updated");
			int updateLength = updatedJsonArray.length();
			for (int i = 0; i < updateLength; i++) {
				JSONObject updatedJsonObject = updatedJsonArray.getJSONObject(i);
				// Each element needs all four fields; one missing field throws and aborts the
				// whole batch.
				long relationId = updatedJsonObject.getLong("relationId");
				long userId = updatedJsonObject.getLong("userId");
				long relationUserId = updatedJsonObject.getLong("relationUserId");
				String relation = updatedJsonObject.getString("relation");
				userRelationDao.saveOrUpdateRelation(readDB, writeDB,
						relationId, userId, relationUserId, relation);
			}
			// 删除的关系
			JSONArray removedJsonArray = jsonObject.optJSONArray("removed");
			if (removedJsonArray != null) {
			int removedLength = removedJsonArray.length();
			for (int i = 0; i < removedLength; i++) {
				// "removed" holds plain relation ids, not objects.
				long relationId = removedJsonArray.getLong(i);
				userRelationDao.deleteRelation(writeDB, relationId);
			}
			}
			writeDB.setTransactionSuccessful();
		} finally {
			writeDB.endTransaction();
		}
	}
}
