/*
 * Shows a clear icon as the right compound drawable only while the field is focused and has text,
 * and empties the field when a touch is released over it. Focus and text callbacks both recompute
 * the icon, and the left, top and bottom drawables are always kept.
 */
package com.renrabex.mpl.widget;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

import com.renrabex.mpl.R;

/**
 * 带清除按钮的输入框：有焦点且有内容时在右侧显示清除图标（布局未给右侧图标时用
 * emotionstore_progresscancelbtn），点击图标 setText("")，调用方的 TextWatcher 随之触发。
 * 不占用调用方的监听器，只覆写回调方法。
 */
public class ClearEditText extends EditText {

	private Drawable clearDrawable;

	public ClearEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	@SuppressWarnings("deprecation")
	private void init() {
		Drawable right = getCompoundDrawables()[2];
		// A right drawable from the layout is captured once and then managed here. Bounds are set
		// because setCompoundDrawables uses a drawable's existing bounds, unlike the
		// WithIntrinsicBounds variant.
		clearDrawable = right != null ? right : getResources().getDrawable(R.drawable.emotionstore_progresscancelbtn);
		clearDrawable.setBounds(0, 0, clearDrawable.getIntrinsicWidth(), clearDrawable.getIntrinsicHeight());
		updateClearIcon();
	}

	private void updateClearIcon() {
		Drawable[] d = getCompoundDrawables();
		setCompoundDrawables(d[0], d[1], isFocused() && length() > 0 ? clearDrawable : null, d[3]);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The hit area is the strip between the end of the text area (width minus total right
		// padding) and the plain right padding. The event still goes to super, so cursor and focus
		// handling carry on as usual.
		if (event.getAction() == MotionEvent.ACTION_UP && getCompoundDrawables()[2] != null
				&& event.getX() > getWidth() - getTotalPaddingRight() && event.getX() < getWidth() - getPaddingRight()) {
			setText("");
		}
		return super.onTouchEvent(event);
	}

	@Override
	protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
		super.onFocusChanged(focused, direction, previouslyFocusedRect);
		updateClearIcon();
	}

	@Override
	protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
		super.onTextChanged(text, start, lengthBefore, lengthAfter);
		// 父类构造时也会回调，那时还没有图标
		if (clearDrawable != null) {
			updateClearIcon();
		}
	}
}
