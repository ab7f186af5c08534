/*
 * Adds a load-more footer to a ListView and calls onLoadMore when the footer is tapped, or when a
 * gesture that ends with the last row visible has moved up more than 50dp. The loading flag blocks
 * further calls until stopLoadMore or setPullLoadEnable clears it. The footer's spinner and hint
 * text always follow that flag through setFooterState.
 */
package com.renrabex.mpl.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * 带“加载更多”脚部的 ListView。脚部在 setPullLoadEnable(true) 后显示，点击它或在列表底部上拉后松手时
 * （UI 线程）调用 onLoadMore，直到 stopLoadMore。唯一的调用方关闭了下拉刷新，所以没有做刷新头。
 */
public class XListView extends ListView {

	private IXListViewListener listener;
	private boolean pullLoadEnable;
	private boolean loading;
	private LinearLayout footerContent;
	private ProgressBar footerProgress;
	private TextView footerHint;
	private float yDown;
	/**
	 * 50dp in pixels: the upward drag needed to trigger loading; a fifth of it pads the footer
	 * above and below.
	 */
	private int pullDistance;

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		pullDistance = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics());
		footerContent = new LinearLayout(context);
		footerContent.setGravity(Gravity.CENTER);
		footerContent.setPadding(0, pullDistance / 5, 0, pullDistance / 5);
		footerProgress = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
		footerHint = new TextView(context);
		footerContent.addView(footerProgress);
		footerContent.addView(footerHint);
		footerContent.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startLoadMore();
			}
		});
		// The content sits in an extra wrapper, so hiding it with GONE collapses the footer row
		// while the wrapper stays registered with the list.
		LinearLayout footer = new LinearLayout(context);
		footer.addView(footerContent, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		// Passing false makes the row unselectable, but it still counts in getCount, so a last
		// visible position of getCount() - 1 means this footer is on screen.
		addFooterView(footer, null, false);
		setPullLoadEnable(false);
	}

	/** 唯一的调用方传 false，没有下拉刷新。 */
	public void setPullRefreshEnable(boolean enable) {
	}

	public void setPullLoadEnable(boolean enable) {
		pullLoadEnable = enable;
		// Enabling or disabling also drops any load in progress and resets the footer text.
		loading = false;
		footerContent.setVisibility(enable ? VISIBLE : GONE);
		setFooterState();
	}

	public void setXListViewListener(IXListViewListener listener) {
		this.listener = listener;
	}

	public void stopLoadMore() {
		if (loading) {
			loading = false;
			setFooterState();
		}
	}

	private void startLoadMore() {
		// While loading, taps and pulls do nothing, so one batch is never requested twice; when
		// disabled, nothing happens at all.
		if (pullLoadEnable && !loading) {
			loading = true;
			setFooterState();
			if (listener != null) {
				listener.onLoadMore();
			}
		}
	}

	private void setFooterState() {
		footerProgress.setVisibility(loading ? VISIBLE : GONE);
		footerHint.setText(loading ? "正在加载..." : "查看更多");
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			yDown = ev.getRawY();
		} else if (ev.getAction() == MotionEvent.ACTION_UP && getLastVisiblePosition() == getCount() - 1
				&& yDown - ev.getRawY() > pullDistance) {
			startLoadMore();
		}
		return super.dispatchTouchEvent(ev);
	}

	public interface IXListViewListener {
		void onRefresh();

		void onLoadMore();
	}
}
