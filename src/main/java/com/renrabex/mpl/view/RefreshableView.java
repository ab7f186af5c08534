/*
 * Pull-to-refresh over a vertical LinearLayout: the header row moves only through its top margin,
 * which starts at minus its height. onInterceptTouchEvent claims a downward drag only when the
 * first visible AbsListView in the hierarchy is at its top. onTouchEvent then moves the margin and
 * switches among four states, which updateHeader turns into hint text and a spinner. A release
 * past the threshold runs onRefresh on a new thread, and the header stays open until
 * finishRefreshing posts the reset to the main thread.
 */
package com.renrabex.mpl.view;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * 下拉刷新：竖直 LinearLayout，第 0 个子 View 是代码建的刷新头（负的 topMargin 藏在上方），下面是布局里的列表。
 * 列表在顶部时下拉露出刷新头，拉过头部高度后松手即刷新：onRefresh 在子线程执行，finishRefreshing
 * 可以在任意线程调用，回到 UI 线程收起刷新头。
 */
public class RefreshableView extends LinearLayout {

	/**
	 * States: pulled but not far enough, pulled past the threshold, refresh running, and idle; the
	 * view starts idle.
	 */
	private static final int STATUS_PULL_TO_REFRESH = 0;
	private static final int STATUS_RELEASE_TO_REFRESH = 1;
	private static final int STATUS_REFRESHING = 2;
	private static final int STATUS_REFRESH_FINISHED = 3;

	private PullToRefreshListener listener;
	private int status = STATUS_REFRESH_FINISHED;
	private LinearLayout header;
	private ProgressBar progressBar;
	private TextView description;
	private int headerHeight;
	private int touchSlop;
	private float yDown;
	/**
	 * Bound to the main looper so finishRefreshing can change views whatever thread calls it.
	 */
	private Handler handler = new Handler(Looper.getMainLooper());

	public RefreshableView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		setOrientation(VERTICAL);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		// 60dp in pixels serves both as the hidden offset and as the pull distance a release must
		// exceed.
		headerHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, getResources().getDisplayMetrics());
		header = new LinearLayout(context);
		header.setGravity(Gravity.CENTER);
		progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
		progressBar.setVisibility(GONE);
		header.addView(progressBar);
		description = new TextView(context);
		description.setPadding(headerHeight / 4, 0, 0, 0);
		header.addView(description);
		LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, headerHeight);
		lp.topMargin = -headerHeight;
		// Index 0 keeps the header above the layout's own children, and the negative margin keeps
		// it out of sight until pulled.
		addView(header, 0, lp);
		updateHeader();
	}

	public void setOnRefreshListener(PullToRefreshListener listener, int id) {
		this.listener = listener;
	}

	/** 刷新完成，可在子线程调用。 */
	public void finishRefreshing() {
		// The reset is posted rather than run directly because onRefresh runs on a worker thread,
		// and views may only be changed on the main thread.
		handler.post(new Runnable() {
			@Override
			public void run() {
				status = STATUS_REFRESH_FINISHED;
				setHeaderMargin(-headerHeight);
				updateHeader();
			}
		});
	}

	/** 列表（第一个可见的 AbsListView）已在顶部时才能下拉。 */
	private boolean isAbleToPull() {
		// No list, or an empty one, counts as being at the top, so pulling is allowed.
		AbsListView list = findList(this);
		if (list == null || list.getChildCount() == 0) {
			return true;
		}
		// The first row must be position 0 with its top not above the list's top padding; a partly
		// scrolled first row blocks the pull.
		return list.getFirstVisiblePosition() == 0 && list.getChildAt(0).getTop() >= list.getPaddingTop();
	}

	/**
	 * Depth-first search that skips children not VISIBLE, so a hidden list is passed over in favor
	 * of a visible one found later.
	 */
	private AbsListView findList(ViewGroup group) {
		for (int i = 0; i < group.getChildCount(); i++) {
			View child = group.getChildAt(i);
			if (child.getVisibility() != VISIBLE) {
				continue;
			}
			if (child instanceof AbsListView) {
				return (AbsListView) child;
			}
			if (child instanceof ViewGroup) {
				AbsListView list = findList((ViewGroup) child);
				if (list != null) {
					return list;
				}
			}
		}
		return null;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			// The down position is recorded here because, when a child consumes DOWN, this view's
			// onTouchEvent never receives it.
			yDown = event.getRawY();
		} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
			// Takes over only a downward move beyond the touch slop, while no refresh is running
			// and the list is at its top; the rest of the gesture then goes to onTouchEvent.
			return status != STATUS_REFRESHING && event.getRawY() - yDown > touchSlop && isAbleToPull();
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			yDown = event.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			if (status != STATUS_REFRESHING && isAbleToPull()) {
				// 阻尼：手指移动距离的一半
				int margin = Math.max((int) (event.getRawY() - yDown) / 2, 0) - headerHeight;
				setHeaderMargin(margin);
				status = margin > 0 ? STATUS_RELEASE_TO_REFRESH : STATUS_PULL_TO_REFRESH;
				updateHeader();
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// Only the release-ready state starts a refresh: the header is held fully open at
			// margin 0 and the listener runs on a new thread. A short pull just snaps back to
			// hidden.
			if (status == STATUS_RELEASE_TO_REFRESH) {
				status = STATUS_REFRESHING;
				setHeaderMargin(0);
				updateHeader();
				new Thread(new Runnable() {
					@Override
					public void run() {
						if (listener != null) {
							listener.onRefresh();
						}
					}
				}).start();
			} else if (status == STATUS_PULL_TO_REFRESH) {
				status = STATUS_REFRESH_FINISHED;
				setHeaderMargin(-headerHeight);
				updateHeader();
			}
			break;
		}
		// Returning true keeps the MOVE and UP events of this gesture coming to this view.
		return true;
	}

	private void setHeaderMargin(int margin) {
		LayoutParams lp = (LayoutParams) header.getLayoutParams();
		lp.topMargin = margin;
		// Setting the params again is what makes the changed margin take effect in the next
		// layout.
		header.setLayoutParams(lp);
	}

	private void updateHeader() {
		if (status == STATUS_RELEASE_TO_REFRESH) {
			description.setText("释放立即刷新");
		} else if (status == STATUS_REFRESHING) {
			description.setText("正在刷新…");
		} else {
			description.setText("下拉可以刷新");
		}
		progressBar.setVisibility(status == STATUS_REFRESHING ? VISIBLE : GONE);
	}

	public interface PullToRefreshListener {
		void onRefresh();
	}
}
