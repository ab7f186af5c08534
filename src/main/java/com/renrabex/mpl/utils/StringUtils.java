/*
 * String helpers for emptiness checks and joining.
 */
package com.renrabex.mpl.utils;

import android.text.TextUtils;

/**
 * 字符串工具类
 */
public class StringUtils {

	/**
	 * null、空白串以及"null"（服务器返回的空值、未登录时保存的token）都视为空
	 */
	public static boolean isNull(String s) {
		if (s == null) {
			return true;
		}
		String str = s.trim();
		// Trimming first means "  NULL " also counts as empty.
		return str.length() == 0 || "null".equalsIgnoreCase(str);
	}

	/**
	 * 用分隔符连接字符串数组，如 {"?","?"} 和 "," 得到 "?,?"
	 */
	public static String join(String[] parts, String sep) {
		// Delegates to TextUtils.join, which calls toString on each element in order.
		return TextUtils.join(sep, parts);
	}
}
