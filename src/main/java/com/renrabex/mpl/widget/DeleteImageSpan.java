/*
 * A concrete ClickableImageSpan over a given drawable; its onClick body is empty.
 */
package com.renrabex.mpl.widget;

import android.graphics.drawable.Drawable;
import android.view.View;

public class DeleteImageSpan extends ClickableImageSpan {

	public DeleteImageSpan(Drawable b) {
		super(b);
	}

	@Override
	public void onClick(View widget) {

	}

}
