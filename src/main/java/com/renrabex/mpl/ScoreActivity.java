/*
 * Hosts a tabbed score screen: a ViewPager filled by MyPagerAdapter with three fragments, a
 * PagerSlidingTabStrip bound to it and styled in setTabsValue, and a top bar whose left button
 * finishes the activity. onActivityResult passes one result code back to whoever started this
 * screen.
 */
package com.renrabex.mpl;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewStub;
import android.widget.TextView;

import com.astuetz.PagerSlidingTabStrip;
import com.renrabex.mpl.fragment.ScoreActivityFragment;
import com.renrabex.mpl.fragment.ScoreInfoFragment;
import com.renrabex.mpl.fragment.ScoreRuleFragment;

/**
 * 我的积分：积分信息、积分活动、积分规则三个标签页。
 * 由 MeFragment 和 RenrabexCallSetActivity 以 startActivityForResult 打开。
 */
public class ScoreActivity extends FragmentActivity {
	private DisplayMetrics dm;
	private PagerSlidingTabStrip tabs;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pager_sliding_tab);

		ViewStub topBarLeftViewStub = (ViewStub) findViewById(R.id.layout_top_bar_left_stub);
		// Inflated before ib_left is looked up, since a ViewStub's content is not in the view tree
		// until inflate.
		topBarLeftViewStub.inflate();
		findViewById(R.id.ib_left).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				ScoreActivity.this.finish();
			}
		});
		TextView titleTextView = (TextView) findViewById(R.id.tv_title);
		titleTextView.setText(R.string.my_score);

		// Cached for the dp and sp conversions in setTabsValue.
		dm = getResources().getDisplayMetrics();
		ViewPager pager = (ViewPager) findViewById(R.id.pager);
		tabs = (PagerSlidingTabStrip) findViewById(R.id.tabs);
		pager.setAdapter(new MyPagerAdapter(getSupportFragmentManager()));
		// The strip reads titles and count from the pager's adapter, so the adapter is set first.
		tabs.setViewPager(pager);
		setTabsValue();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// super 把结果交给发起请求的 Fragment
		super.onActivityResult(requestCode, resultCode, data);
		// ScoreInfoFragment 新建圈子后返回 2601，转给打开本页面的界面
		if (resultCode == RenraBexApplication.CIRCLE_AND_CONTACT_CHANGED) {
			// Other result codes are not forwarded, so the result stays as set earlier or at the
			// default RESULT_CANCELED.
			setResult(resultCode);
		}
	}

	private void setTabsValue() {
		tabs.setShouldExpand(true);
		tabs.setDividerColor(Color.TRANSPARENT);
		// Converted at the screen density and truncated by the cast; at density 2.0 the 1dp
		// underline is 2px and the 4dp indicator 8px.
		tabs.setUnderlineHeight((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, dm));
		tabs.setIndicatorHeight((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, dm));
		// setTextSize takes pixels, so 16sp is scaled here by the font-scaled density.
		tabs.setTextSize((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16, dm));
		tabs.setIndicatorColor(Color.parseColor("#45c01a"));
		tabs.setSelectedTextColor(Color.parseColor("#45c01a"));
		// 0 means no background drawable for the tabs.
		tabs.setTabBackground(0);
	}

	public class MyPagerAdapter extends FragmentPagerAdapter {

		/**
		 * Sets both the tab titles and the page count; getItem must cover every index below
		 * titles.length.
		 */
		private final String[] titles = { "积分信息", "积分活动", "积分规则" };

		public MyPagerAdapter(FragmentManager fragmentManager) {
			super(fragmentManager);
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return titles[position];
		}

		@Override
		public int getCount() {
			return titles.length;
		}

		@Override
		public Fragment getItem(int position) {
			// FragmentPagerAdapter calls getItem only when it has no fragment yet for a position;
			// position 2 falls to the default branch.
			switch (position) {
			case 0:
				return new ScoreInfoFragment();
			case 1:
				return new ScoreActivityFragment();
			default:
				return new ScoreRuleFragment();
			}
		}
	}
}
