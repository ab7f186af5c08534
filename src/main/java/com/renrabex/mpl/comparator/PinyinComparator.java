/*
 * Orders SortModel entries by sort letter, comparing them as strings, except that any entry whose
 * letter is "#" sorts after all others.
 */
package com.renrabex.mpl.comparator;

import com.renrabex.mpl.po.SortModel;

import java.util.Comparator;

/**
 * 拼音比较器
 */
public class PinyinComparator implements Comparator<SortModel> {
	@Override
	public int compare(SortModel lhs, SortModel rhs) {
		if (rhs.getSortLetters().equals("#")) {
			return lhs.getSortLetters().equals("#") ? 0 : -1;
		} else if (lhs.getSortLetters().equals("#")) {
			return 1;
		} else {
			return lhs.getSortLetters().compareTo(rhs.getSortLetters());
		}

	}

}
