/*
 * Keeps the rows of t_user_relation, which link user_id to relation_user_id with a relation text
 * and are keyed by relation_id. It can insert or update a row by relation_id, or delete one.
 * Lookups return a single relation text, falling back to the t_circle table, or an open cursor of
 * matching relation_user_id values.
 */
package com.renrabex.mpl.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class UserRelationDao {
	
	/**
	 * 插入或更新用户联系人信息
	 * @param readDb
	 * @param writeDb
	 * @param relationId
	 * @param userId
	 * @param relationUserId
	 * @param relation
	 */
	public void saveOrUpdateRelation(SQLiteDatabase readDb,SQLiteDatabase writeDb,long relationId,long userId,long relationUserId,String relation) {
		// The existence check runs on readDb, and the insert or update then runs on writeDb.
		String queryString = "select * from t_user_relation where relation_id = ? ";
		Cursor cursor = readDb.rawQuery(queryString,new String[]{relationId+""});
		try {
			// If the relation_id exists, every column except the key is overwritten; otherwise a
			// new row is inserted under the given relation_id.
			if (cursor.moveToFirst()) {
				String updateString = "update t_user_relation set user_id = ? , relation_user_id=?,relation=? where relation_id = ? ";
				writeDb.execSQL(updateString, new Object[]{userId,relationUserId,relation,relationId});
			}else {
				String insertString = "insert into t_user_relation(relation_id,user_id,relation_user_id,relation) values(?,?,?,?)";
				writeDb.execSQL(insertString, new Object[]{relationId,userId,relationUserId,relation});
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}
	
	public void deleteRelation(SQLiteDatabase writeDb,long relationId) {
		String deleteString = "delete from t_user_relation where relation_id = ? ";
		writeDb.execSQL(deleteString, new Object[]{relationId});
	}
	
	/**
	 * 根据群名片id和联系人id查询当前联系人与所属群组的备注名
	 * @param readableDatabase
	 * @param circleId
	 * @param loginUserId
	 * @param userId
	 * @return
	 */
	public String queryUserRelation(SQLiteDatabase readableDatabase, int circleId, long loginUserId, long userId){
		// First looks for a relation on the pair (loginUserId, userId), and only if there is none
		// reads the relation column of t_circle for circleId; null when both miss.
		String relation = null;
		String queryString = "select relation from t_user_relation where user_id = ? and relation_user_id = ? ";
		Cursor cursor = readableDatabase.rawQuery(queryString,new String[]{loginUserId+"",userId+""});
		try {
			if(cursor.moveToFirst()){
				relation = cursor.getString(0);
			}else{
				// For example, with no row for login 3 and user 7, a call with circleId 5 returns
				// the relation of circle 5.
				String queryString2 = "select relation from t_circle where circle_id = ? ";
				Cursor cursor2 = readableDatabase.rawQuery(queryString2,new String[]{circleId+""});
				if(cursor2.moveToFirst()){
					relation = cursor2.getString(0);
				}
				cursor2.close();
			}
		}finally {
			if (cursor != null){
				cursor.close();
			}
		}
		return relation;
	}

	/**
	 * @param readableDatabase
	 * @param filterString
	 * @param loginUserId
	 * @return
	 */
	public Cursor queryUserByFilterStr(SQLiteDatabase readableDatabase, String filterString,long loginUserId) {
		// The pattern is wrapped in % on both sides, so it matches the filter anywhere in
		// relation, and group by returns each relation_user_id once. The cursor is returned open,
		// so the caller must close it.
		String queryString = "select relation_user_id from t_user_relation where user_id = ? and relation like ? group by relation_user_id ";
		Cursor cursor = readableDatabase.rawQuery(queryString,new String[] { loginUserId+"","%"+filterString+"%"});
		return cursor;
	}
}
