/*
 * Stand-in for Android's media provider (authority media); Robolectric has none. Only the
 * scan_file call: when an app with targetSdk < 30 starts an intent with a file:// EXTRA_OUTPUT
 * (the camera), Android scans the file through it and puts the content uri in its place.
 * The answer is a new content://media/external/images/media/<n> under EXTRA_STREAM.
 */
package com.renrabex.stub.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

public class MediaStubProvider extends ContentProvider {

	private int scanned;

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Bundle call(String method, String arg, Bundle extras) {
		Bundle out = new Bundle();
		if ("scan_file".equals(method))
			out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/" + ++scanned));
		return out;
	}

	/**
	 * Query always gives null here, while Android's media provider answers image uris with a
	 * cursor.
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return null;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
