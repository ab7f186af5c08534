/*
 * Converts names to space-separated uppercase pinyin. Runs of ASCII letters and digits pass
 * through uppercased, dictionary words found by longest match supply their fixed readings, and any
 * other character takes its first pinyin4j reading. initPinyin publishes the dictionary through
 * two volatile fields that convertChineseToPinyin copies before its loop; until loading finishes,
 * no dictionary word matches.
 */
package com.renrabex.mpl.utils;

import android.content.Context;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Locale;

/**
 * 汉字转拼音（pinyin4j），多音字按 assets 中的多音字词典取读音
 */
public class ChineseToHanYuPYUtils {

	// 多音字词典：词 -> 每个字的读音（大写）
	private static volatile HashMap<String, String[]> dictionary = new HashMap<String, String[]>();
	/**
	 * Length of the longest dictionary word, which bounds the longest-match search; 0 turns
	 * dictionary lookups off.
	 */
	private static volatile int maxWordLength = 0;
	/**
	 * Read and written only inside the synchronized initPinyin.
	 */
	private static boolean loaded = false;

	/**
	 * 加载多音字词典（只加载一次）。每行一个词和它每个字的读音，以空白分隔，如 "单 shan"、"尉迟 yu chi"
	 */
	public static synchronized void initPinyin(Context ctx, String assetName) throws IOException {
		if (loaded) {
			return;
		}
		HashMap<String, String[]> dic = new HashMap<String, String[]>();
		int maxLength = 0;
		BufferedReader in = new BufferedReader(new InputStreamReader(ctx.getAssets().open(assetName), "UTF-8"));
		try {
			String line;
			while ((line = in.readLine()) != null) {
				// Blank lines and lines with a word but no reading are skipped; a repeated word
				// keeps the readings from its last line.
				String[] parts = line.trim().split("\\s+");
				if (parts.length < 2) {
					continue;
				}
				String[] readings = new String[parts.length - 1];
				for (int i = 1; i < parts.length; i++) {
					readings[i - 1] = parts[i].toUpperCase(Locale.US);
				}
				dic.put(parts[0], readings);
				maxLength = Math.max(maxLength, parts[0].length());
			}
		} finally {
			in.close();
		}
		// The map is stored before the length, so a reader that sees the new length also sees the
		// new map.
		dictionary = dic;
		maxWordLength = maxLength;
		loaded = true;
	}

	/**
	 * 姓名转拼音：每个汉字一个音节（大写、无声调、ü 写作 V），连续的英文字母和数字为一段，
	 * 各段以一个空格分隔。如 "张三" -> "ZHANG SAN"，"Tom张" -> "TOM ZHANG"
	 */
	public static String convertChineseToPinyin(String name) throws BadHanyuPinyinOutputFormatCombination {
		HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
		format.setCaseType(HanyuPinyinCaseType.UPPERCASE);
		format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
		format.setVCharType(HanyuPinyinVCharType.WITH_V);
		// 先读词长再读词典，与 initPinyin 的写入顺序相反
		int maxLength = maxWordLength;
		HashMap<String, String[]> dic = dictionary;
		StringBuilder sb = new StringBuilder();
		int length = name.length();
		int i = 0;
		while (i < length) {
			if (isAsciiLetterOrDigit(name.charAt(i))) {
				int start = i;
				while (i < length && isAsciiLetterOrDigit(name.charAt(i))) {
					i++;
				}
				append(sb, name.substring(start, i).toUpperCase(Locale.US));
				continue;
			}
			// 从当前位置起在词典中找最长的词
			String[] readings = null;
			// Longest candidate first: with maxLength 2 and "尉迟恭" at i=0, "尉迟" is looked up before
			// "尉", so the word reading wins.
			for (int n = Math.min(maxLength, length - i); n > 0 && readings == null; n--) {
				readings = dic.get(name.substring(i, i + n));
			}
			if (readings != null) {
				for (String reading : readings) {
					append(sb, reading);
				}
				// Skips one character per reading, relying on the dictionary giving exactly one
				// reading per character of the word.
				i += readings.length;
				continue;
			}
			String[] pinyins = PinyinHelper.toHanyuPinyinStringArray(name.charAt(i), format);
			// pinyin4j gives null for characters that are not Chinese, so spaces and punctuation
			// are dropped without a token.
			if (pinyins != null && pinyins.length > 0) {
				append(sb, pinyins[0]);
			}
			i++;
		}
		return sb.toString();
	}

	/**
	 * 取数字拼音每段的首位，如 "94264 726" -> "97"
	 */
	public static String getJianPinDigit(String digits) {
		StringBuilder sb = new StringBuilder();
		// Trimming first stops a leading blank from making an empty first part; empty or all-blank
		// input returns an empty string.
		for (String part : digits.trim().split("\\s+")) {
			if (part.length() > 0) {
				sb.append(part.charAt(0));
			}
		}
		return sb.toString();
	}

	private static boolean isAsciiLetterOrDigit(char c) {
		return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9');
	}

	private static void append(StringBuilder sb, String token) {
		if (sb.length() > 0) {
			sb.append(' ');
		}
		sb.append(token);
	}
}
