/*
 * Reacts to phone-state broadcasts by showing CallShowView for the ringing number with a
 * one-minute limit, and removing it for every other state.
 */
package com.renrabex.mpl.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.renrabex.mpl.view.CallShowView;

/**
 * 来电状态：响铃时显示来电浮窗（圈子成员的圈子名和名字），接听或挂断时移除
 */
public class PhoneStateReceiver extends BroadcastReceiver {

	// 浮窗最长显示一分钟，接听或挂断时提前移除
	private static final long SHOW_MILLIS = 60000;

	@Override
	public void onReceive(Context context, Intent intent) {
		String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
		if (TelephonyManager.EXTRA_STATE_RINGING.equals(state)) {
			CallShowView.showInfo(context, intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER), SHOW_MILLIS);
		} else {
			// Covers off-hook, idle and a missing state alike, so any broadcast that is not
			// ringing clears the view.
			CallShowView.removeInfo();
		}
	}
}
