/*
 * Turns the active connection into a small integer code: none, wifi, mobile by generation, or
 * other.
 */
package com.renrabex.mpl.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

/**
 * 网络类型判断
 */
public class NetWork {

	/**
	 * 当前网络类型：-1 无网络，1 wifi，2/3/4 为 2G/3G/4G 移动网络，其他连接为0
	 */
	public static int getAPNType(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		// A network that exists but is not yet connected also counts as none.
		if (networkInfo == null || !networkInfo.isConnected()) {
			return -1;
		}
		if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
			return 1;
		}
		// Any type that is neither wifi nor mobile, such as ethernet or bluetooth, gives 0.
		if (networkInfo.getType() != ConnectivityManager.TYPE_MOBILE) {
			return 0;
		}
		// Mobile subtypes are grouped by generation, e.g. HSPA gives 3 and LTE gives 4; a subtype
		// not listed falls to default and gives 0, the same as a non-mobile link.
		switch (networkInfo.getSubtype()) {
		case TelephonyManager.NETWORK_TYPE_GPRS:
		case TelephonyManager.NETWORK_TYPE_EDGE:
		case TelephonyManager.NETWORK_TYPE_CDMA:
		case TelephonyManager.NETWORK_TYPE_1xRTT:
		case TelephonyManager.NETWORK_TYPE_IDEN:
		case TelephonyManager.NETWORK_TYPE_GSM:
			return 2;
		case TelephonyManager.NETWORK_TYPE_UMTS:
		case TelephonyManager.NETWORK_TYPE_EVDO_0:
		case TelephonyManager.NETWORK_TYPE_EVDO_A:
		case TelephonyManager.NETWORK_TYPE_HSDPA:
		case TelephonyManager.NETWORK_TYPE_HSUPA:
		case TelephonyManager.NETWORK_TYPE_HSPA:
		case TelephonyManager.NETWORK_TYPE_EVDO_B:
		case TelephonyManager.NETWORK_TYPE_EHRPD:
		case TelephonyManager.NETWORK_TYPE_HSPAP:
		case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
			return 3;
		case TelephonyManager.NETWORK_TYPE_LTE:
		case TelephonyManager.NETWORK_TYPE_IWLAN:
			return 4;
		default:
			return 0;
		}
	}
}
