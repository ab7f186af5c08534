/*
 * Stores a user's phone numbers in t_user_phone, keyed by phone_id and user_id, and can delete
 * them all by user. It also lists a user's numbers other than the login name by joining t_user to
 * t_user_phone. Every database handle is supplied by the caller.
 */
package com.renrabex.mpl.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.renrabex.mpl.utils.PhoneUtil;

public class UserPhoneDao {
	public void insert(SQLiteDatabase writeDb,long phoneId,long userId,String phoneNumber,int phoneType) {
		String insertsString = "insert into t_user_phone(phone_id,user_id,phone_number,phone_type) values(?,?,?,?)";
		writeDb.execSQL(insertsString, new Object[] { phoneId, userId, phoneNumber, phoneType });
	}
	
	/**
	 * Removes every phone row for this user, so a row with any phone_id goes.
	 */
	public void deleteByUserId(SQLiteDatabase writeDb,long userId) {
		String sql = "delete from t_user_phone where user_id = ? ";
		writeDb.execSQL(sql, new Object[] { userId });
	}
	
	/**
	 * The login name is bound twice, once to find the user and once to leave out the number equal
	 * to it. The array has one slot per row from getCount, each filled by PhoneUtil.dealPhone, so
	 * no match gives an empty array.
	 */
	public String[] queryOtherPhonesByMainPhone(SQLiteDatabase readDb,String loginName) {
		String sql = "select p.phone_number from t_user u inner join t_user_phone p on u.user_id = p.user_id where u.login_name= ? and p.phone_number != ? ";
		String[] phones;
		Cursor cursor = null;
		try {
			cursor = readDb.rawQuery(sql, new String[] { loginName, loginName });
			phones = new String[cursor.getCount()];
			int i = 0;
			if (cursor.moveToFirst()) {
				do {
					phones[i] = PhoneUtil.dealPhone(cursor.getString(0));
					i++;
				} while (cursor.moveToNext());
			}
		}

		finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return phones;
	}
}
