/*
 * Stand-in for com.baidu.android.pushservice.PushManager (Baidu Push SDK, not served by any
 * registry). The push service is not rebuilt: both calls only write a log line.
 */
package com.baidu.android.pushservice;

import android.content.Context;
import android.util.Log;

public class PushManager {

	private static final String TAG = "PushManager";

	public static void startWork(Context context, int loginType, String apiKey) {
		Log.i(TAG, "startWork (no push service here), apiKey=" + apiKey);
	}

	public static void stopWork(Context context) {
		Log.i(TAG, "stopWork (no push service here)");
	}
}
