/*
 * Stand-in for Android's contacts provider (authority com.android.contacts, ContactsContract) on a
 * Chinese-locale device; Robolectric has none. Only what the app uses: raw_contacts, data,
 * data/phones, contacts and contacts/#/photo. Every raw contact is its own contact (no aggregation),
 * so contact_id equals the raw contact's _id. version goes up with every change to the raw
 * contact's data; deleting raw contacts deletes their data. sort_key is Android's Chinese one,
 * e.g. "张三" -> "ZHANG 张 SAN 三".
 */
package com.renrabex.stub.provider;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

import java.util.ArrayList;

public class ContactsStubProvider extends ContentProvider {

	private static final int RAW_CONTACTS = 1, RAW_CONTACT_ID = 2, DATA = 3, PHONES = 4, CONTACTS = 5, CONTACT_PHOTO = 6;
	private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		String a = ContactsContract.AUTHORITY;
		MATCHER.addURI(a, "raw_contacts", RAW_CONTACTS);
		MATCHER.addURI(a, "raw_contacts/#", RAW_CONTACT_ID);
		MATCHER.addURI(a, "data", DATA);
		MATCHER.addURI(a, "data/phones", PHONES);
		MATCHER.addURI(a, "contacts", CONTACTS);
		MATCHER.addURI(a, "contacts/#/photo", CONTACT_PHOTO);
	}

	private SQLiteDatabase db;
	private boolean inBatch;

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER, account_name TEXT, account_type TEXT, version INTEGER NOT NULL DEFAULT 1)");
		// data1/2/3/5: 姓名、号码各列；data15: 头像；sort_key 只在姓名行上
		db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER NOT NULL, mimetype TEXT, data1, data2, data3, data5, data15 BLOB, sort_key TEXT)");
		db.execSQL("CREATE TRIGGER data_ins AFTER INSERT ON data BEGIN UPDATE raw_contacts SET version = version + 1 WHERE _id = NEW.raw_contact_id; END");
		db.execSQL("CREATE TRIGGER data_upd AFTER UPDATE ON data BEGIN UPDATE raw_contacts SET version = version + 1 WHERE _id = NEW.raw_contact_id; END");
		db.execSQL("CREATE TRIGGER data_del AFTER DELETE ON data BEGIN UPDATE raw_contacts SET version = version + 1 WHERE _id = OLD.raw_contact_id; END");
		db.execSQL("CREATE TRIGGER raw_del AFTER DELETE ON raw_contacts BEGIN DELETE FROM data WHERE raw_contact_id = OLD._id; END");
		String name = "n.raw_contact_id = r._id AND n.mimetype = '" + StructuredName.CONTENT_ITEM_TYPE + "'";
		db.execSQL("CREATE VIEW view_contacts AS SELECT r._id AS _id, n.data1 AS display_name, n.sort_key AS sort_key"
				+ " FROM raw_contacts r LEFT JOIN data n ON " + name);
		db.execSQL("CREATE VIEW view_data AS SELECT d._id AS _id, d.raw_contact_id AS raw_contact_id, r.contact_id AS contact_id,"
				+ " d.mimetype AS mimetype, d.data1 AS data1, d.data2 AS data2, d.data3 AS data3, d.data5 AS data5,"
				+ " d.data15 AS data15, n.data1 AS display_name FROM data d JOIN raw_contacts r ON r._id = d.raw_contact_id"
				+ " LEFT JOIN data n ON " + name);
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		switch (MATCHER.match(uri)) {
		case RAW_CONTACTS:
			return db.query("raw_contacts", projection, selection, selectionArgs, null, null, sortOrder);
		case RAW_CONTACT_ID:
			return db.query("raw_contacts", projection, "_id = ?", new String[]{uri.getLastPathSegment()}, null, null, sortOrder);
		case DATA:
			return db.query("view_data", projection, selection, selectionArgs, null, null, sortOrder);
		case PHONES:
			return db.query("view_data", projection, and("mimetype = '" + Phone.CONTENT_ITEM_TYPE + "'", selection), selectionArgs, null, null, sortOrder);
		case CONTACTS:
			return db.query("view_contacts", projection, selection, selectionArgs, null, null, sortOrder);
		case CONTACT_PHOTO:
			return db.query("view_data", projection, "contact_id = ? AND mimetype = ?",
					new String[]{uri.getPathSegments().get(1), Photo.CONTENT_ITEM_TYPE}, null, null, sortOrder);
		}
		throw new IllegalArgumentException("Unknown uri " + uri);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long id;
		switch (MATCHER.match(uri)) {
		case RAW_CONTACTS:
			id = db.insert("raw_contacts", null, values);
			db.execSQL("UPDATE raw_contacts SET contact_id = _id WHERE _id = ?", new Object[]{id});
			break;
		case DATA:
			if (StructuredName.CONTENT_ITEM_TYPE.equals(values.getAsString(ContactsContract.Data.MIMETYPE))) {
				values = new ContentValues(values);
				values.put("sort_key", sortKey(values.getAsString(StructuredName.DISPLAY_NAME)));
			}
			id = db.insert("data", null, values);
			break;
		default:
			throw new IllegalArgumentException("Unknown uri " + uri);
		}
		changed();
		return ContentUris.withAppendedId(uri, id);
	}

	/**
	 * Only the data uri can be updated here, unlike Android, which also updates raw contacts and
	 * other uris. A name change recomputes sort_key so that contact listings reorder.
	 */
	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		if (MATCHER.match(uri) != DATA) {
			throw new IllegalArgumentException("Unknown uri " + uri);
		}
		// 应用只以 "raw_contact_id = ? AND mimetype = 姓名" 改名字
		if (values.containsKey(StructuredName.DISPLAY_NAME)) {
			values = new ContentValues(values);
			values.put("sort_key", sortKey(values.getAsString(StructuredName.DISPLAY_NAME)));
		}
		int count = db.update("data", values, selection, selectionArgs);
		changed();
		return count;
	}

	/**
	 * Deleting a raw contact here removes its row, and through the raw_del trigger its data, at
	 * once. Android instead only marks it deleted for an ordinary caller until a sync adapter
	 * removes it. raw_contacts/<id> is also refused here, while Android accepts it.
	 */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		String table;
		switch (MATCHER.match(uri)) {
		case RAW_CONTACTS:
			table = "raw_contacts";
			break;
		case DATA:
			table = "data";
			break;
		default:
			throw new IllegalArgumentException("Unknown uri " + uri);
		}
		int count = db.delete(table, selection, selectionArgs);
		changed();
		return count;
	}

	/** 一批操作在一个事务里完成，完成后只通知一次，同 Android */
	@Override
	public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations) throws OperationApplicationException {
		ContentProviderResult[] results;
		db.beginTransaction();
		inBatch = true;
		try {
			results = super.applyBatch(operations);
			db.setTransactionSuccessful();
		} finally {
			inBatch = false;
			db.endTransaction();
		}
		changed();
		return results;
	}

	/**
	 * Gives null for every uri, unlike Android's contacts provider, which returns the MIME type of
	 * each uri it knows.
	 */
	@Override
	public String getType(Uri uri) {
		return null;
	}

	private void changed() {
		if (!inBatch) {
			getContext().getContentResolver().notifyChange(ContactsContract.Contacts.CONTENT_URI, null);
		}
	}

	private static String and(String where, String selection) {
		return selection == null ? where : where + " AND (" + selection + ")";
	}

	/** 汉字写作 "拼音 汉字"，其余字符按空白分段，各段以一个空格相连："张三" -> "ZHANG 张 SAN 三" */
	static String sortKey(String name) {
		if (name == null) {
			return null;
		}
		HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
		format.setCaseType(HanyuPinyinCaseType.UPPERCASE);
		format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
		format.setVCharType(HanyuPinyinVCharType.WITH_V);
		StringBuilder sb = new StringBuilder();
		boolean space = false;
		try {
			for (char c : name.toCharArray()) {
				String[] pinyin = PinyinHelper.toHanyuPinyinStringArray(c, format);
				if (pinyin != null && pinyin.length > 0) {
					if (sb.length() > 0) {
						sb.append(' ');
					}
					sb.append(pinyin[0]).append(' ').append(c);
					space = true;
				} else if (Character.isWhitespace(c)) {
					space = true;
				} else {
					if (space && sb.length() > 0) {
						sb.append(' ');
					}
					sb.append(c);
					space = false;
				}
			}
		} catch (BadHanyuPinyinOutputFormatCombination e) {
			throw new IllegalStateException(e);
		}
		return sb.toString();
	}
}
