/*
 * Normalizes phone numbers into one digit form for comparison.
 */
package com.renrabex.mpl.utils;

/**
 * 电话号码工具类
 */
public class PhoneUtil {

	/**
	 * 号码规范化：去掉空格、"-"、括号，手机号去掉 +86/0086/86 前缀。
	 * 对已处理过的号码再处理结果不变。
	 */
	public static String dealPhone(String phone) {
		if (phone == null) {
			return null;
		}
		String p = phone.replaceAll("[\\s\\-()]", "");
		// The prefix is dropped only when exactly eleven digits starting with 1 follow, so "+86
		// 130-0000-0000" becomes "13000000000".
		return p.replaceFirst("^(\\+86|0086|86)(1\\d{10})$", "$2");
	}
}
