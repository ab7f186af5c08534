/*
 * Helpers for matching typed keys against romanized names: one maps a letter to its phone keypad
 * digit, the other builds a case-insensitive regex from typed letters.
 */
package com.renrabex.mpl.utils;

/**
 * 拼音搜索工具类
 */
public class NameSearchUtils {

	/**
	 * 字母对应的九宫格数字（不区分大小写），其他字符（空格、数字、#）原样返回
	 */
	public static char getOneNumFromAlpha(char c) {
		char ch = Character.toLowerCase(c);
		if (ch < 'a' || ch > 'z') {
			return c;
		}
		// Each branch catches a letter range; 'p' through 's' falls to '7', and whatever passes
		// 'v' reaches the final '9', so 'Z' lowers to 'z' and returns '9'.
		if (ch <= 'c') {
			return '2';
		} else if (ch <= 'f') {
			return '3';
		} else if (ch <= 'i') {
			return '4';
		} else if (ch <= 'l') {
			return '5';
		} else if (ch <= 'o') {
			return '6';
		} else if (ch <= 's') {
			return '7';
		} else if (ch <= 'v') {
			return '8';
		}
		return '9';
	}

	/**
	 * 拼音搜索的正则：输入的字母按顺序出现在拼音中即匹配（不区分大小写），
	 * 各字母前后和之间可以有 fill 匹配的内容。如 "zs" 匹配 "ZHANG SAN"
	 */
	public static String getPYSearchRegExp(String letters, String fill) {
		// With letters "zs" and fill ".*" the result is "(?i).*z.*s.*".
		StringBuilder sb = new StringBuilder("(?i)").append(fill);
		for (int i = 0; i < letters.length(); i++) {
			sb.append(letters.charAt(i)).append(fill);
		}
		return sb.toString();
	}
}
