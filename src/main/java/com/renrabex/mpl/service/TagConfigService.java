/*
 * Downloads the tag configuration list on a background thread and inserts every configuration
 * whose configId is not yet stored locally. Rows that already exist are left as they are, and all
 * inserts share one transaction. The outcome is only logged: a completion text, the server's
 * message, or an error text.
 */
package com.renrabex.mpl.service;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.renrabex.mpl.RenraBexApplication;
import com.renrabex.mpl.dao.TagDao;
import com.renrabex.mpl.network.HttpClientUtils;
import com.renrabex.mpl.po.TagConfig;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 维护动迹标签配置信息
 * 
 *
 */
public class TagConfigService {
	private TagDao tagDao = new TagDao();
	private static final String TAG="TagConfigService";
	
	/**
	 * The Context is accepted but not stored or used.
	 */
	public TagConfigService(Context context){
	}
	
	public void synTagConfig(){
		new Thread(){
			// These are fields of the thread object so that the finally block can log whichever
			// message was last set.
			String result=null;
			String message=null;
			@Override
			public void run() {
				try {
					result=HttpClientUtils.normalPost(RenraBexApplication.URL+"/api/user/tagConfig.json");
					JSONObject jsonObject=new JSONObject(result);
					int code=jsonObject.getInt("code");
					//0表示查询成功
					if(code==0){
						JSONArray tagConfigsArray = jsonObject.getJSONArray("tagConfigs");
						SQLiteDatabase rdb=RenraBexApplication.databaseHelper.getReadableDatabase();
						SQLiteDatabase writeDB=RenraBexApplication.databaseHelper.getWritableDatabase();
						writeDB.beginTransaction();
						try {
							for(int i=0;i<tagConfigsArray.length();i++){
								JSONObject tag=tagConfigsArray.getJSONObject(i);
								int configId=tag.getInt("configId");
								// The lookup uses the readable handle, while inserts go through
								// the writable handle that holds the transaction.
								TagConfig tagConfig=tagDao.queryTagConfigById(rdb, configId);
								// Only unseen ids are inserted; for example, if the server sends
								// ids 1, 2 and 3 and 2 is already stored, only 1 and 3 are
								// inserted.
								if(tagConfig==null){
									String tagName=tag.getString("tagName");
									int dataType=tag.getInt("dataType");
									int scope=tag.getInt("scope");
									tagConfig = new TagConfig(configId, tagName, dataType, scope);
									tagDao.insertTagConfig(writeDB, tagConfig);
								}
								
							}
							// Reached only after every element has been handled; a missing field
							// throws, and endTransaction then rolls back every insert made in this
							// pass.
							writeDB.setTransactionSuccessful();
						} finally{
						writeDB.endTransaction();
						}
						message="同步标签配置信息完成";
					} else{
						message=jsonObject.getString("message");
					}
				} catch (Exception e) {
					message="同步标签配置信息出错";
					Log.e(TAG, message,e);
				}finally{
				Log.i(TAG, message);
				}
			}
			
		}.start();
	}
}
