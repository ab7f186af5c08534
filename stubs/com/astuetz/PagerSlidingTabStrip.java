/*
 * Stand-in for com.astuetz.PagerSlidingTabStrip (astuetz/PagerSlidingTabStrip). The served
 * 1.0.1 has no setSelectedTextColor, which CircleDetailActivity calls, so this is a small tab
 * strip bound to a ViewPager with only the members the app calls. Sizes are in pixels.
 */
package com.astuetz;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * XML attributes reach only HorizontalScrollView, so styling comes only from the setters. The
 * indicator jumps to the selected tab in onPageSelected instead of sliding with the page offset
 * while scrolling, as astuetz's strip does. A pager without an adapter throws
 * NullPointerException, not the library's IllegalStateException. Only the two-argument constructor
 * exists.
 */
public class PagerSlidingTabStrip extends HorizontalScrollView {

	private static final int UNDERLINE_COLOR = 0x1A000000;
	private static final int TEXT_COLOR = 0xFF666666;

	private LinearLayout tabsContainer;
	private ViewPager pager;
	private int selected;
	private final Paint paint = new Paint();

	private boolean shouldExpand;
	private int selectedTextColor = TEXT_COLOR;
	private int indicatorColor = 0xFF666666;
	private int dividerColor = UNDERLINE_COLOR;
	private int underlineHeight;
	private int indicatorHeight;
	private int textSize;
	private int tabPadding;
	private int dividerPadding;
	private int tabBackground;

	public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		setFillViewport(true);
		setWillNotDraw(false);
		setHorizontalScrollBarEnabled(false);
		tabsContainer = new LinearLayout(context);
		addView(tabsContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		underlineHeight = dp(2);
		indicatorHeight = dp(8);
		tabPadding = dp(24);
		dividerPadding = dp(12);
		textSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics());
	}

	private int dp(int dp) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
	}

	public void setViewPager(ViewPager pager) {
		this.pager = pager;
		pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				selected = position;
				updateTabStyles();
				smoothScrollTo(tabsContainer.getChildAt(position).getLeft(), 0);
			}
		});
		selected = pager.getCurrentItem();
		tabsContainer.removeAllViews();
		PagerAdapter adapter = pager.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			final int position = i;
			TextView tab = new TextView(getContext());
			tab.setText(adapter.getPageTitle(i));
			tab.setGravity(Gravity.CENTER);
			tab.setSingleLine();
			tab.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					PagerSlidingTabStrip.this.pager.setCurrentItem(position);
				}
			});
			tabsContainer.addView(tab);
		}
		updateTabStyles();
	}

	private void updateTabStyles() {
		for (int i = 0; i < tabsContainer.getChildCount(); i++) {
			TextView tab = (TextView) tabsContainer.getChildAt(i);
			tab.setLayoutParams(shouldExpand ? new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f)
					: new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
			tab.setPadding(shouldExpand ? 0 : tabPadding, 0, shouldExpand ? 0 : tabPadding, 0);
			tab.setBackgroundResource(tabBackground);
			tab.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
			tab.setTextColor(i == selected ? selectedTextColor : TEXT_COLOR);
		}
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int count = tabsContainer.getChildCount();
		if (count == 0) {
			return;
		}
		int height = getHeight();
		// 底线、选中标签下的指示线、标签间的分隔线
		paint.setColor(UNDERLINE_COLOR);
		canvas.drawRect(0, height - underlineHeight, tabsContainer.getWidth(), height, paint);
		View tab = tabsContainer.getChildAt(selected);
		paint.setColor(indicatorColor);
		canvas.drawRect(tab.getLeft(), height - indicatorHeight, tab.getRight(), height, paint);
		paint.setColor(dividerColor);
		for (int i = 0; i < count - 1; i++) {
			int right = tabsContainer.getChildAt(i).getRight();
			canvas.drawRect(right, dividerPadding, right + 1, height - dividerPadding, paint);
		}
	}

	public void setShouldExpand(boolean shouldExpand) {
		this.shouldExpand = shouldExpand;
		updateTabStyles();
	}

	public void setDividerColor(int dividerColor) {
		this.dividerColor = dividerColor;
		invalidate();
	}

	public void setUnderlineHeight(int underlineHeightPx) {
		this.underlineHeight = underlineHeightPx;
		invalidate();
	}

	public void setIndicatorHeight(int indicatorLineHeightPx) {
		this.indicatorHeight = indicatorLineHeightPx;
		invalidate();
	}

	public void setTextSize(int textSizePx) {
		this.textSize = textSizePx;
		updateTabStyles();
	}

	public void setIndicatorColor(int indicatorColor) {
		this.indicatorColor = indicatorColor;
		invalidate();
	}

	public void setSelectedTextColor(int selectedTextColor) {
		this.selectedTextColor = selectedTextColor;
		updateTabStyles();
	}

	public void setTabBackground(int resId) {
		this.tabBackground = resId;
		updateTabStyles();
	}
}
