package com.renrabex.mpl.service;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;

public class InputMethodManagerService {

	public static void closeImm(Context context) {
		InputMethodManager imm = (InputMethodManager) context
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		// toggleSoftInput flips the keyboard state, and only while input is active.
		if (imm.isActive())
			imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT,
					InputMethodManager.HIDE_NOT_ALWAYS);
	}
}
