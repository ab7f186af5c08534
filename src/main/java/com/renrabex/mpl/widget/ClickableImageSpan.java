/*
 * An image span with an abstract onClick(View) hook, so subclasses decide what a tap on the
 * embedded drawable does.
 */
package com.renrabex.mpl.widget;

import android.graphics.drawable.Drawable;
import android.text.style.ImageSpan;
import android.view.View;

public abstract class ClickableImageSpan extends ImageSpan {

	public ClickableImageSpan(Drawable b) {
		super(b);
	}
	
	/**
	 * 当{@link ImageSpan}被点击时调用
	 * @param widget
	 */
	public abstract void onClick(View widget);

}
