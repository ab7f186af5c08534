/*
 * Caches the pinyin spelling of display names in the lr_name_pinyin table. savePinyin checks the
 * read database for a row with the name. Only when none exists does it load the polyphonic
 * dictionary, convert the name to pinyin, map that pinyin to keypad digits with
 * getNumberFromPinyin, derive the initials digits from them, and insert one row through the write
 * database. getPinyin reads those rows back.
 */
package com.renrabex.mpl.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.renrabex.mpl.utils.ChineseToHanYuPYUtils;
import com.renrabex.mpl.utils.NameSearchUtils;
import com.renrabex.mpl.utils.StringUtils;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

public class NamePinyinDao {
	private static final String TAG = "NamePinyinDao";
	/**
	 * Returns an open cursor over the rows stored for exactly this name, and the caller must close
	 * it.
	 */
	public Cursor getPinyin(SQLiteDatabase rdb,String displayNmae){
		String sql = "select * from lr_name_pinyin where display_name = ? ";
		Cursor cursor =  rdb.rawQuery(sql, new String[]{displayNmae});
		return cursor;
	}
	
	/**
	 * Conversion and dictionary read failures are only logged, so the method returns without
	 * inserting; any other runtime exception propagates after the cursor is closed.
	 */
	public void savePinyin(Context ctx,SQLiteDatabase rdb,SQLiteDatabase wdb,String name){
		if(StringUtils.isNull(name)){
			return;
		}
		
		String sql = "select * from lr_name_pinyin where display_name = ? ";
		String sql2 = "insert into lr_name_pinyin(display_name, name_pinyin, name_digit, name_jianpin_digit) values(?, ?, ?, ?)";
		Cursor cursor =  rdb.rawQuery(sql, new String[]{name});
		try{
			// 尚未保存过该名字的拼音时才生成并写入
			if(cursor.getCount() <= 0){
				ChineseToHanYuPYUtils.initPinyin(ctx, "duoyinzi_dic.txt");
				String pinyin = ChineseToHanYuPYUtils.convertChineseToPinyin(name);
				String number = NamePinyinDao.getNumberFromPinyin(pinyin);
				String jianPinNumber = ChineseToHanYuPYUtils.getJianPinDigit(number);
				wdb.execSQL(sql2, new String[]{name, pinyin, number, jianPinNumber});
			}
		}catch(BadHanyuPinyinOutputFormatCombination e1){
			Log.e(TAG, "转换拼音出错", e1);
		}catch(IOException e2){
			Log.e(TAG, "读取多音字字典出错", e2);
		}finally{
			if(cursor != null){
				cursor.close();
			}
		}
	}
	
	/**
	 * 将字符串中的第一个字符转为大写
	 * @param str
	 * @return
	 */
	public static String toUpperCaseFirstOne(String str){
		// An empty string throws StringIndexOutOfBoundsException at charAt(0). For example, "abc"
		// becomes "Abc", while "Abc" is returned unchanged.
		if(Character.isUpperCase(str.charAt(0))){
			return str;
		}else{
			return Character.toUpperCase(str.charAt(0)) + str.substring(1);
		}
	}
	
	/**
	 * 根据汉语拼音找出对应的九宫格数字
	 * @param pinyin
	 * @return
	 */
	public static String getNumberFromPinyin(String pinyin){
		StringBuilder sb = new StringBuilder();
		char[] chars = pinyin.toCharArray();
		for(char c : chars){
			// Appends whatever getOneNumFromAlpha returns for each character, in the pinyin's
			// order.
			sb.append(NameSearchUtils.getOneNumFromAlpha(c));
		}
		return sb.toString();
	}
	
	/**
	 * 去除字符串数组中的重复部分
	 * @param strs
	 * @return
	 */
	public static Set<String> distinct(String[] strs){
		// HashSet keeps one copy of each equal string but not the input order, so {"a","b","a"}
		// gives a set holding "a" and "b".
		Set<String> set = new HashSet<String>();
		for(String str : strs){
			set.add(str);
		}
		return set;
	}
}
