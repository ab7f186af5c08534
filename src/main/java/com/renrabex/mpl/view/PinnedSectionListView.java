/*
 * Extends ListView to paint a copy of the current section's header row over the top of the list
 * after the normal drawing. Each draw searches backward from the first visible position for a row
 * the adapter marks as pinned. It then binds a view for that row, measures it to the inner width
 * and paints it at the top padding, shifted up when the next header row closes in. The cached view
 * is passed back as convertView only while the view type is unchanged.
 */
package com.renrabex.mpl.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.WrapperListAdapter;

/**
 * 分组标题吸顶的 ListView：第一行可见项所属分组的标题行画在列表顶部，下一个分组标题到达时把它往上推。
 * 吸顶的标题只画出来，不接收点击。哪些行是分组标题由 PinnedSectionListAdapter.isItemViewTypePinned 决定。
 */
public class PinnedSectionListView extends ListView {

	private View pinnedView;
	private int pinnedType = -1;

	public PinnedSectionListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	private boolean isPinned(int position) {
		// 有 header 时 getAdapter 是包装过的，类型按它取（header 为负数），判断交给原 adapter
		ListAdapter adapter = getAdapter();
		ListAdapter inner = adapter instanceof WrapperListAdapter ? ((WrapperListAdapter) adapter).getWrappedAdapter() : adapter;
		if (!(inner instanceof PinnedSectionListAdapter)) {
			return false;
		}
		int type = adapter.getItemViewType(position);
		return type >= 0 && ((PinnedSectionListAdapter) inner).isItemViewTypePinned(type);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (getChildCount() == 0) {
			return;
		}
		int first = getFirstVisiblePosition();
		int section = first;
		// Steps back one position at a time; when no pinned row exists at or above the first
		// visible one, section ends at -1 and nothing is drawn.
		while (section >= 0 && !isPinned(section)) {
			section--;
		}
		// 分组标题本身正好完整显示在顶部时不用再画
		if (section < 0 || (section == first && getChildAt(0).getTop() >= getPaddingTop())) {
			return;
		}
		int type = getAdapter().getItemViewType(section);
		// Reusing pinnedView only for the same view type keeps the adapter from receiving a
		// convertView built for a different layout.
		pinnedView = getAdapter().getView(section, type == pinnedType ? pinnedView : null, this);
		pinnedType = type;
		int width = getWidth() - getPaddingLeft() - getPaddingRight();
		ViewGroup.LayoutParams lp = pinnedView.getLayoutParams();
		// Width is forced to the list's inner width; the height is exact when the row's layout
		// params give a positive height, otherwise the row picks its own.
		pinnedView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), lp != null && lp.height > 0
				? MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY) : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		pinnedView.layout(0, 0, width, pinnedView.getMeasuredHeight());

		int offset = 0;
		// Checks only rows whose top still overlaps the pinned copy. The first pinned row among
		// them sets a negative offset: with a 40 px copy and the next header's top at 25, offset
		// is -15 and the copy slides up.
		for (int i = 1; i < getChildCount(); i++) {
			int top = getChildAt(i).getTop() - getPaddingTop();
			if (top >= pinnedView.getHeight()) {
				break;
			}
			if (isPinned(first + i)) {
				offset = top - pinnedView.getHeight();
				break;
			}
		}
		canvas.save();
		canvas.translate(getPaddingLeft(), getPaddingTop() + offset);
		pinnedView.draw(canvas);
		canvas.restore();
	}

	public interface PinnedSectionListAdapter extends ListAdapter {
		boolean isItemViewTypePinned(int viewType);
	}
}
