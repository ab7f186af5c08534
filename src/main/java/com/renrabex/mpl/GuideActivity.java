/*
 * Shows three swipeable intro pages with a row of dots kept in step with the selected page. The
 * pages are inflated up front and handed to ToolPagerAdapter as fixed views, so the list order is
 * the page order. The skip button and the last page's begin button both lead to goHome.
 */
package com.renrabex.mpl;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.renrabex.mpl.adapter.ToolPagerAdapter;
import com.renrabex.mpl.utils.RenrabexUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 引导页：首次运行（或升级到新版本）时由 MainActivity 打开。
 * 离开时记下 isFirstIn=false 和当前版本号 oldVersion，MainActivity 下次就直接进主页。
 */
public class GuideActivity extends Activity {
	private LinearLayout dotLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.guide);

		LayoutInflater inflater = getLayoutInflater();
		ViewPager viewPager = (ViewPager) findViewById(R.id.viewpager);
		List<View> views = new ArrayList<View>();
		views.add(inflater.inflate(R.layout.what_new_one, viewPager, false));
		views.add(inflater.inflate(R.layout.what_new_two, viewPager, false));
		views.add(inflater.inflate(R.layout.what_new_three, viewPager, false));
		viewPager.setAdapter(new ToolPagerAdapter(views));

		// 当前页的圆点为白色，其余为深色
		dotLayout = (LinearLayout) findViewById(R.id.dot_ll);
		viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// Assumes every child of dot_ll is an ImageView, one per page; no page change
				// fires for the first page, so its starting dot look comes from the layout.
				for (int i = 0; i < dotLayout.getChildCount(); i++) {
					((ImageView) dotLayout.getChildAt(i)).setImageResource(i == position ? R.drawable.white_dot : R.drawable.dark_dot);
				}
			}
		});

		View.OnClickListener goHomeListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goHome();
			}
		};
		findViewById(R.id.guide_skip).setOnClickListener(goHomeListener);
		// Index 2 is the third inflated page, the one that holds b_begin.
		views.get(2).findViewById(R.id.b_begin).setOnClickListener(goHomeListener);
	}

	/**
	 * 记下已看过引导页，再像 MainActivity.goHome 一样：未登录去登录页，否则去主页
	 */
	private void goHome() {
		SharedPreferences preferences = getSharedPreferences("renraBex", MODE_PRIVATE);
		// The flags are committed before navigation starts, so they are on disk when the next
		// screen opens.
		preferences.edit().putBoolean("isFirstIn", false)
				.putInt("oldVersion", RenrabexUtils.getVersionCode(this)).commit();
		Intent intent;
		// The default is the literal "null", so a missing token and a stored "null" string both go
		// to login.
		if (preferences.getString("token", "null").equals("null")) {
			intent = new Intent(GuideActivity.this, LoginActivity.class);
		} else {
			intent = new Intent(GuideActivity.this, ListTabActivity.class);
		}
		startActivity(intent);
		// finish drops the guide from the back stack, so back on the next screen does not return
		// here.
		finish();
	}
}
