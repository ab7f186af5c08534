package com.renrabex.mpl.service;

import android.app.Activity;
import android.content.Context;
import android.view.inputmethod.InputMethodManager;

public class InputMethodManagerService {

	public static void closeImm(Context context) {
		InputMethodManager imm = (InputMethodManager) context
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		// hideSoftInputFromWindow only hides, so a keyboard that is already hidden stays hidden.
		// The window token comes from the activity.
		if (imm.isActive() && context instanceof Activity)
			imm.hideSoftInputFromWindow(((Activity) context).getWindow().getDecorView().getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
	}
}
