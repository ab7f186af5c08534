/*
 * Stand-in for Android's call-log provider (authority call_log, CallLog.Calls); Robolectric has
 * none. One table, calls, with the columns the app reads and the host writes: number, date,
 * duration, type, name. Every uri of the authority is that table. The host (a test) inserts calls;
 * the app queries and deletes them. Changes are notified on CallLog.Calls.CONTENT_URI.
 */
package com.renrabex.stub.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.CallLog;

public class CallLogStubProvider extends ContentProvider {

	private SQLiteDatabase database;

	@Override
	public boolean onCreate() {
		database = SQLiteDatabase.create(null);
		database.execSQL("CREATE TABLE calls (_id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT, date INTEGER, duration INTEGER, type INTEGER, name TEXT)");
		return true;
	}

	/**
	 * The uri is ignored, so calls/<id> queries every row, unlike Android, which restricts it to
	 * that one call.
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// 应用把 "limit 888" 写在排序里，SQLite 照样接受
		return database.query("calls", projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long id = database.insert("calls", null, values);
		getContext().getContentResolver().notifyChange(CallLog.Calls.CONTENT_URI, null);
		return ContentUris.withAppendedId(CallLog.Calls.CONTENT_URI, id);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int count = database.delete("calls", selection, selectionArgs);
		getContext().getContentResolver().notifyChange(CallLog.Calls.CONTENT_URI, null);
		return count;
	}

	/**
	 * Update always throws here, unlike Android's call-log provider, which updates the matching
	 * rows.
	 */
	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
