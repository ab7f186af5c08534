/*
 * Carries the sort letters by which entries are ordered alphabetically.
 */
package com.renrabex.mpl.po;

/**
 * 按首字母排序的条目（PinyinComparator 用）
 */
public class SortModel {
	private String sortLetters;

	public String getSortLetters() {
		return sortLetters;
	}
}
