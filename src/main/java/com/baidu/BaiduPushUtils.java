/*
 * Static helpers for push setup: getMetaValue reads a string from the application's manifest
 * meta-data, and hasBind/setBind keep a flag in the default SharedPreferences under "bind_flag".
 */
package com.baidu;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

/**
 * 百度推送辅助类
 */
public class BaiduPushUtils {
	private static final String TAG = "BaiduPushUtils";

	/**
	 * 读取 AndroidManifest 中 application 的 meta-data 值（如 api_key），没有时返回null
	 */
	public static String getMetaValue(Context context, String metaKey) {
		try {
			ApplicationInfo ai = context.getPackageManager().getApplicationInfo(
					context.getPackageName(), PackageManager.GET_META_DATA);
			Bundle metaData = ai.metaData;
			// Bundle.getString gives null both for a missing key and for a value stored with
			// another type, so numeric meta-data also comes back null.
			return metaData == null ? null : metaData.getString(metaKey);
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, "读取meta-data出错", e);
			return null;
		}
	}

	/**
	 * 是否已绑定推送
	 */
	public static boolean hasBind(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("bind_flag", false);
	}

	public static void setBind(Context context, boolean flag) {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		editor.putBoolean("bind_flag", flag);
		// commit writes synchronously, so a hasBind call right after this sees the new value.
		editor.commit();
	}
}
