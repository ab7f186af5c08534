/*
 * Stores tag definitions in t_tag_config (id, name, data type, scope) and tag values in
 * t_user_tag, t_circle_tag and t_contact_tag. Each value row ties a tag id, name, data type and
 * value to one user, circle or contact. The list queries read all matching rows into po objects
 * and close their cursors, while the two filter queries return open cursors the caller must close.
 * Deletes remove all tag rows of one owner, and inserts add one row each without looking for an
 * existing one.
 */
package com.renrabex.mpl.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.renrabex.mpl.po.CircleTag;
import com.renrabex.mpl.po.ContactTag;
import com.renrabex.mpl.po.TagConfig;
import com.renrabex.mpl.po.UserTag;
import com.renrabex.mpl.utils.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TagDao {
	
	
	
	/**
	 * Binds the caller's _id rather than letting the database assign one; the compiled statement
	 * is closed in finally even when the insert throws.
	 */
	public void insertTagConfig(SQLiteDatabase wdb, TagConfig tagConfig){
		String sql = " insert into t_tag_config(_id, tag_name, data_type, scope) values(?,?,?,?)";
		SQLiteStatement sqLiteStatement = wdb.compileStatement(sql);
		try {
			sqLiteStatement.bindLong(1, tagConfig.get_id());
			sqLiteStatement.bindString(2, tagConfig.getTagName());
			sqLiteStatement.bindLong(3, tagConfig.getDataType());
			sqLiteStatement.bindLong(4, tagConfig.getScope());
			sqLiteStatement.executeInsert();
		} finally {
			sqLiteStatement.close();
		}
	}
	
	/**
	 * Returns null when no row has this _id; only the first row is ever read.
	 */
	public TagConfig queryTagConfigById(SQLiteDatabase rdb, int _id){
		TagConfig tagConfig = null;
		
		String sql = " select * from t_tag_config where _id = ? ";
		Cursor cursor = rdb.rawQuery(sql, new String[]{_id + ""});
		
		try {
			if(cursor.moveToFirst()){
				String tagName = cursor.getString(cursor.getColumnIndex("tag_name"));
				int dataType = cursor.getInt(cursor.getColumnIndex("data_type"));
				int scope = cursor.getInt(cursor.getColumnIndex("scope"));
				tagConfig = new TagConfig(_id, tagName, dataType, scope);
			}
		} finally{
			if(cursor != null){
				cursor.close();
			}
		}
		
		return tagConfig;
	}
	
	public List<TagConfig> queryTagConfigByScope(SQLiteDatabase rdb, String... scope){
		
		String sql = " select * from t_tag_config ";
		
		// For scope {"1","2"}, with StringUtils.join placing the commas, the statement ends in
		// "where scope in (?,?)" and the two values bind in order. With no arguments the where
		// clause is omitted, the args are null, and every config is returned.
		if(scope.length > 0){
			// 每个scope值用一个占位符绑定
			String[] placeholders = new String[scope.length];
			Arrays.fill(placeholders, "?");
			String selecton = "(" + StringUtils.join(placeholders, ",") + ")";
			sql += " where scope in " + selecton;
		}

		Cursor cursor = rdb.rawQuery(sql, scope.length > 0 ? scope : null);
		
		List<TagConfig> tagConfigs = new ArrayList<TagConfig>();
		
		try {
			while(cursor.moveToNext()){
				int _id = cursor.getInt(cursor.getColumnIndex("_id"));
				String tagName = cursor.getString(cursor.getColumnIndex("tag_name"));
				int dataType = cursor.getInt(cursor.getColumnIndex("data_type"));
				// Named scopez because Java forbids a local variable reusing the name of the scope
				// parameter.
				int scopez = cursor.getInt(cursor.getColumnIndex("scope"));
				TagConfig tagConfig = new TagConfig(_id, tagName, dataType, scopez);
				
				tagConfigs.add(tagConfig);
			}
		} finally{
			if(cursor != null){
				cursor.close();
			}
		}
		
		return tagConfigs;
	}
	
	/**
	 * The userId in each UserTag comes from the argument, not from a column; no matching rows
	 * gives an empty list.
	 */
	public List<UserTag> queryUserTagByUserId(SQLiteDatabase rdb, long userId){
		List<UserTag> userTags = new ArrayList<UserTag>();
		
		String sql = " select * from t_user_tag where user_id = ? ";
		
		Cursor cursor = rdb.rawQuery(sql, new String[]{userId + ""});
		
		try {
			while(cursor.moveToNext()){
				long tagId = cursor.getLong(cursor.getColumnIndex("tag_id"));
				String tagName = cursor.getString(cursor.getColumnIndex("tag_name"));
				int dataType = cursor.getInt(cursor.getColumnIndex("data_type"));
				String tagValue = cursor.getString(cursor.getColumnIndex("tag_value"));
				
				UserTag userTag = new UserTag(tagId, userId, dataType, tagName, tagValue);
				
				userTags.add(userTag);
			}
		} finally{
			if(cursor != null){
				cursor.close();
			}
		}
		
		return userTags;
	}
	
	/**
	 * Same row mapping as queryUserTagByUserId, keyed by circle_id with an int circle id.
	 */
	public List<CircleTag> queryCircleTagByCircleId(SQLiteDatabase rdb, int circleId){
		List<CircleTag> circleTags = new ArrayList<CircleTag>();
		
		String sql = " select * from t_circle_tag where circle_id = ? ";
		
		Cursor cursor = rdb.rawQuery(sql, new String[]{circleId + ""});
		
		try {
			while(cursor.moveToNext()){
				long tagId = cursor.getLong(cursor.getColumnIndex("tag_id"));
				String tagName = cursor.getString(cursor.getColumnIndex("tag_name"));
				int dataType = cursor.getInt(cursor.getColumnIndex("data_type"));
				String tagValue = cursor.getString(cursor.getColumnIndex("tag_value"));
				
				CircleTag circleTag = new CircleTag(tagId, circleId, dataType, tagName, tagValue);
				
				circleTags.add(circleTag);
			}
		} finally{
			if(cursor != null){
				cursor.close();
			}
		}
		
		return circleTags;
	}
	
	/**
	 * Same mapping keyed by contact_id, returned as an ArrayList rather than a List.
	 */
	public ArrayList<ContactTag> queryContactTagByContactId(SQLiteDatabase rdb, long contactId){
		ArrayList<ContactTag> contactTags = new ArrayList<ContactTag>();
		
		String sql = " select * from t_contact_tag where contact_id = ? ";
		
		Cursor cursor = rdb.rawQuery(sql, new String[]{contactId + ""});
		
		try {
			while(cursor.moveToNext()){
				long tagId = cursor.getLong(cursor.getColumnIndex("tag_id"));
				String tagName = cursor.getString(cursor.getColumnIndex("tag_name"));
				int dataType = cursor.getInt(cursor.getColumnIndex("data_type"));
				String tagValue = cursor.getString(cursor.getColumnIndex("tag_value"));
				
				ContactTag contactTag = new ContactTag(tagId, contactId, dataType, tagName, tagValue);
				
				contactTags.add(contactTag);
			}
		} finally{
			if(cursor != null){
				cursor.close();
			}
		}
		
		return contactTags;
	}
	
	/**
	 * Removes every tag row of the user in one statement.
	 */
	public void deleteUserTagByUserId(SQLiteDatabase wdb, long userId){
		String sql = "delete from t_user_tag where user_id = ? ";
		
		wdb.execSQL(sql, new Object[]{userId});
	}
	
	public void deleteCircleTagByCircleId(SQLiteDatabase wdb, int circleId){
		String sql = "delete from t_circle_tag where circle_id = ? ";
		
		wdb.execSQL(sql, new Object[]{circleId});
	}
	
	public void deleteContactTagByContactId(SQLiteDatabase wdb, long contactId){
		String sql = "delete from t_contact_tag where contact_id = ? ";
		
		wdb.execSQL(sql, new Object[]{contactId});
	}
	
	/**
	 * Adds one row per call and never checks for an existing row with this tag_id and user, so
	 * repeated calls can duplicate rows unless the table forbids it.
	 */
	public void insertUserTag(SQLiteDatabase wdb, long tagId, long userId, int dataType, String tagName, String tagValue){
		String sql = " insert into t_user_tag(tag_id, user_id, data_type, tag_name, tag_value) values(?,?,?,?,?)";
		wdb.execSQL(sql, new Object[]{tagId, userId, dataType, tagName, tagValue});
	}
	
	public void insertCircleTag(SQLiteDatabase wdb, long tagId, int circleId, int dataType, String tagName, String tagValue){
		String sql = " insert into t_circle_tag(tag_id, circle_id, data_type, tag_name, tag_value) values(?,?,?,?,?)";
		wdb.execSQL(sql, new Object[]{tagId, circleId, dataType, tagName, tagValue});
	}
	
	public void insertContactTag(SQLiteDatabase wdb, long tagId, long contactId, int dataType, String tagName, String tagValue){
		String sql = " insert into t_contact_tag(tag_id, contact_id, data_type, tag_name, tag_value) values(?,?,?,?,?)";
		wdb.execSQL(sql, new Object[]{tagId, contactId, dataType, tagName, tagValue});
	}
	
	/**
	 * The filter is wrapped as %filterStr%, so "ab" becomes "%ab%" and matches anywhere in
	 * tag_value. Any % or _ inside filterStr also acts as a LIKE wildcard, and group by returns
	 * each user_id once.
	 */
	public Cursor queryUserByFilterStr(SQLiteDatabase rdb, String filterStr, long loginUserId){
		String sql = "select user_id from t_user_tag where tag_value like ? group by user_id ";
		return rdb.rawQuery(sql, new String[]{"%" + filterStr + "%"});
	}
	
	/**
	 * Same substring match over contact tag values, returning each contact_id once in an open
	 * cursor.
	 */
	public Cursor queryContactByFilterStr(SQLiteDatabase rdb, String filterStr, long loginUserId){
		String sql = "select contact_id from t_contact_tag where tag_value like ? group by contact_id ";
		return rdb.rawQuery(sql, new String[]{"%" + filterStr + "%"});
	}
}
