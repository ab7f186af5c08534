/*
 * Reads the running app's version code from the package manager.
 */
package com.renrabex.mpl.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

public class RenrabexUtils {
	private static final String TAG = "RenrabexUtils";

	/**
	 * 当前应用的版本号，取不到时返回0
	 */
	public static int getVersionCode(Context ctx) {
		try {
			return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, "获取版本号出错", e);
			return 0;
		}
	}
}
