/*
 * Reads and writes rows of the t_user table through a SQLiteDatabase that the caller passes in, so
 * the class keeps no state of its own. Each query binds its key as a text argument to rawQuery,
 * reads at most the first matching row and closes the cursor in a finally block. Writes go through
 * execSQL, with the bound values in the same order as the SQL column list. The
 * last_sync_relation_time column is set only by updateLastSyncRelationTime, because insert and
 * update leave it out.
 */
package com.renrabex.mpl.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.renrabex.mpl.po.User;

public class UserDao {
	/**
	 * 根据userid查询出用户信息
	 * @param db
	 * @param userId
	 * @return user
	 */
	public User queryUserByUserId(SQLiteDatabase db,long userId) {
		// Stays null when no row has this user_id, so callers must check for null.
		User user = null;
		Cursor cursor = null;
		try {
			String sql = " select * from t_user where user_id = ? ";
			// rawQuery only accepts String selection arguments, so the long is turned into its
			// decimal text, for example 42 becomes "42".
			cursor = db.rawQuery(sql, new String[] { userId+"" });
			// Only the first row is read, so any further rows with the same user_id are ignored.
			if (cursor.moveToFirst()) {
				 // Columns are looked up by name because select * leaves their order to the table
				 // definition.
				 int nameIndex = cursor.getColumnIndex("login_name");
	             String login_name = cursor.getString(nameIndex); 
	             int user_nameIndex = cursor.getColumnIndex("user_name");
	             String user_name = cursor.getString(user_nameIndex); 
	             int avatarIndex = cursor.getColumnIndex("user_photo");
	             String user_photo = cursor.getString(avatarIndex);
	             int user_codeIndex = cursor.getColumnIndex("user_code");
	             String user_code = cursor.getString(user_codeIndex);
	             int sexIndex = cursor.getColumnIndex("sex");
	             int sex = cursor.getInt(sexIndex);
	             int createtimeIndex = cursor.getColumnIndex("create_time");
	             long create_time = cursor.getLong(createtimeIndex);
	             int updatetimeIndex = cursor.getColumnIndex("update_time");
	             long update_time = cursor.getLong(updatetimeIndex);
	             int photo_change_timeIndex = cursor.getColumnIndex("photo_change_time");
	             long photo_change_time = cursor.getLong(photo_change_timeIndex);
	             int code_change_timeIndex = cursor.getColumnIndex("code_change_time");
	             long code_change_time = cursor.getLong(code_change_timeIndex);
	             
	             // The id comes from the parameter rather than the row, and the status and
	             // last_sync_relation_time columns are not read into the User.
	             user = new User(userId, login_name, user_name, user_photo, user_code, sex, create_time, update_time, photo_change_time,code_change_time);
			}
		}

		finally {
			// The cursor is null here only when rawQuery threw, and closing it in finally covers
			// both the found and not-found paths.
			if (cursor != null) {
				cursor.close();
			}
		}
		return user;
	}
	
	/**
	 * 根据登录名查询用户的头像名称
	 * @param db
	 * @param loginName
	 * @return user_photo
	 */
	public String queryPhotoByNum(SQLiteDatabase db,String loginName) {
		// Returns null when no row has this login name.
		String userphoto = null;
		Cursor cursor = null;
		try {
			String sql = " select user_photo from t_user where login_name = ? ";
			cursor = db.rawQuery(sql, new String[] { loginName });
			if (cursor.moveToFirst()) {
				// Index 0 is user_photo, the only column that the select lists.
				userphoto = cursor.getString(0);
			}
		}

		finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return userphoto;
	}
	
	/**
	 * 插入本地用户信息
	 * 
	 * @param writeDb
	 * @param user
	 */
	public void insert(SQLiteDatabase writeDb, User user) {
		// The eleven placeholders must match the array below position by position, and
		// last_sync_relation_time is not set, so it takes the column default.
		String sql = " insert into t_user(user_id, login_name, user_name, user_photo, user_code, sex, create_time, update_time, photo_change_time, code_change_time, status) values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) ";
		writeDb.execSQL(sql, new Object[] { user.getUserId(), user.getLoginName(), user.getUserName(), user.getUserPhoto(), user.getUserCode(), user.getSex(), user.getCreateTime(), user.getUpdateTime(), user.getPhotoChangeTime(), user.getCodeChangeTime(), user.getStatus() });
	}
	
	/**
	 * 修改本地用户信息
	 * @param writeDb
	 * @param user
	 */
	public void update(SQLiteDatabase writeDb, User user) {
		// user_id is bound last because it fills the where clause, and if no row has that id the
		// statement changes nothing and raises no error.
		String sql = " update t_user set login_name = ?, user_name = ?, user_photo = ?, user_code = ?, sex = ?, create_time = ?, update_time = ?, photo_change_time = ?, code_change_time = ?, status = ? where user_id = ? ";
		writeDb.execSQL(sql, new Object[] { user.getLoginName(), user.getUserName(), user.getUserPhoto(), user.getUserCode(), user.getSex(), user.getCreateTime(), user.getUpdateTime(), user.getPhotoChangeTime(), user.getCodeChangeTime(), user.getStatus(), user.getUserId() });
	}
	
	/**
	 * 修改本地用户头像信息
	 * @param writeDb
	 * @param user_photo
	 * @param photo_change_time
	 * @param login_name
	 */
	public void updatePhoto(SQLiteDatabase writeDb, String user_photo, long photo_change_time, String login_name) {
		// Matched by login_name rather than user_id, so every row with that login name gets the
		// new photo and change time.
		String sql = " update t_user set user_photo = ?, photo_change_time = ? where login_name = ? ";
		writeDb.execSQL(sql, new Object[] { user_photo,  photo_change_time,login_name });
	}
	
	/**
	 * 根据登录名查询用户的id
	 * @param db
	 * @param loginName
	 * @return user_id
	 */
	public String queryUserIdByNum(SQLiteDatabase db,String loginName) {
		// The id is returned as text through getString, for example a stored 42 comes back as
		// "42", or null when the login name is not found.
		String userId = null;
		Cursor cursor = null;
		try {
			String sql = " select user_id from t_user where login_name = ? ";
			cursor = db.rawQuery(sql, new String[] { loginName });
			if (cursor.moveToFirst()) {
				userId = cursor.getString(0);
			}
		}

		finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return userId;
	}
	
	/**
	 * 根据登录userId查询最新的联系人同步时间
	 * @param db
	 * @param userId
	 * @return lastSyncRelationTime
	 */
	public long queryLastSyncRelationTime(SQLiteDatabase db,long userId) {
		// Returns 0 when no row has this user_id.
		long lastSyncRelationTime = 0;
		Cursor cursor = null;
		try {
			String sql = " select last_sync_relation_time from t_user where user_id = ? ";
			cursor = db.rawQuery(sql, new String[] { userId+"" });
			if (cursor.moveToFirst()) {
				lastSyncRelationTime = cursor.getLong(0);
			}
		}

		finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return lastSyncRelationTime;
	}
	
	/**
	 * 更新联系人同步时间
	 * @param writeDb
	 * @param userId
	 * @param lastSyncRelationTime
	 */
	public void updateLastSyncRelationTime(SQLiteDatabase writeDb,long userId,long lastSyncRelationTime) {
		// Only this one column changes, and the other user fields are left as they were.
		String sql = "update t_user set last_sync_relation_time = ? where user_id = ? ";
		writeDb.execSQL(sql, new Object[] {lastSyncRelationTime ,userId});
	}
}
