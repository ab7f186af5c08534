/*
 * Stand-in for com.baidu.android.pushservice.PushManager (Baidu Push SDK, not served by any
 * registry). The push service is not rebuilt: startWork answers at once with a successful bind to
 * the app's receiver, as the service would once registered; stopWork only writes a log line.
 */
package com.baidu.android.pushservice;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.baidu.frontia.api.FrontiaPushMessageReceiver;

import java.util.UUID;

/**
 * user_id and channel_id are new random UUIDs on every startWork call, not ids assigned by a push
 * service.
 */
public class PushManager {

	private static final String TAG = "PushManager";

	public static void startWork(Context context, int loginType, String apiKey) {
		Log.i(TAG, "startWork, apiKey=" + apiKey);
		context.sendBroadcast(new Intent(FrontiaPushMessageReceiver.ACTION_RECEIVE).setPackage(context.getPackageName())
				.putExtra("method", "method_bind").putExtra("error_code", 0).putExtra("app_id", apiKey)
				.putExtra("user_id", UUID.randomUUID().toString()).putExtra("channel_id", UUID.randomUUID().toString()));
	}

	public static void stopWork(Context context) {
		Log.i(TAG, "stopWork");
	}
}
