/*
 * Converts dp to pixels, rounding to nearest: at density 1.5, 3dp gives 4.5 + 0.5 = 5px.
 */
package com.renrabex.mpl.utils;

import android.content.Context;

public class DensityUtil {

	/**
	 * dp 转 px，如 density 为 2.0 时 220dp = 440px
	 */
	public static int dip2px(Context context, float dpValue) {
		float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
	}
}
