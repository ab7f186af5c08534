/*
 * Stand-in for cn.sharesdk.framework.ShareSDK (ShareSDK, not served by any registry).
 * OnekeyShare here uses Android's own share chooser, so there is nothing to initialise.
 */
package cn.sharesdk.framework;

import android.content.Context;

/**
 * initSDK has an empty body here, whereas the real ShareSDK initialises its sharing platforms.
 */
public class ShareSDK {

	public static void initSDK(Context context) {
	}
}
