/*
 * Scans vCard text line by line and keeps the last FN, mobile TEL and PHOTO values seen. It
 * returns null unless some line was BEGIN:VCARD, wherever that line appears.
 */
package com.renrabex.mpl.utils;

import com.renrabex.mpl.po.VCardContact;

import java.util.Locale;

/**
 * 解析个人二维码中的vCard（QrcodeActivity.getQrcodeString 生成的格式）
 */
public class VCardUtils {

	/**
	 * 取 FN（姓名）、TEL;CELL 或 TEL;TYPE=CELL（手机）、PHOTO（头像路径）。
	 * 没有 BEGIN:VCARD 时不是vCard，返回null
	 */
	public static VCardContact parseVCardContact(String text) {
		boolean isVCard = false;
		String fullName = null;
		String cell = null;
		String userImg = null;
		// Lines without a colon are skipped, and a later line with the same property overwrites an
		// earlier value.
		for (String line : text.split("\r?\n")) {
			int colon = line.indexOf(':');
			if (colon < 0) {
				continue;
			}
			// Property names are upper-cased with Locale.US so "tel;type=cell" also matches;
			// values keep their case and are only trimmed.
			String name = line.substring(0, colon).trim().toUpperCase(Locale.US);
			String value = line.substring(colon + 1).trim();
			// For a line such as "TEL;TYPE=CELL:...", property becomes "TEL" and the full name
			// still contains "CELL", so it counts as the mobile number.
			String property = name.split(";")[0];
			if ("BEGIN".equals(property) && "VCARD".equalsIgnoreCase(value)) {
				isVCard = true;
			} else if ("FN".equals(property)) {
				fullName = value;
			} else if ("TEL".equals(property) && name.contains("CELL")) {
				cell = value;
			} else if ("PHOTO".equals(property)) {
				userImg = value;
			}
		}
		return isVCard ? new VCardContact(fullName, cell, userImg) : null;
	}
}
