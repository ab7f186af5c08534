/*
 * Switches fragments in one container when a RadioGroup selection changes. The constructor adds
 * the starting fragment and registers itself as the group's listener; each change adds the chosen
 * fragment on first use and shows it, hides all others already added, then calls the optional
 * extra listener. The fragments list must be in the same order as the buttons among the group's
 * children.
 */
package com.renrabex.mpl.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.widget.RadioGroup;

import java.util.List;

/**
 * 底部 RadioGroup 切换 Fragment：选中项对应的 Fragment 显示，其余隐藏（不替换，已加入的 Fragment 保留视图）。
 * 选中项的下标是被选中的按钮在 RadioGroup 子 View 中的位置。
 */
public class FragmentTabAdapter implements RadioGroup.OnCheckedChangeListener {
	private List<Fragment> fragments;
	private RadioGroup rgs;
	private FragmentActivity fragmentActivity;
	private int fragmentContentId;
	/**
	 * Index of the last chosen fragment, as computed in onCheckedChanged.
	 */
	private int currentTab;
	private OnRgsExtraCheckedChangedListener onRgsExtraCheckedChangedListener;

	public FragmentTabAdapter(FragmentActivity fragmentActivity, List<Fragment> fragments,
			int fragmentContentId, RadioGroup rgs, int currentTab) {
		this.fragmentActivity = fragmentActivity;
		this.fragments = fragments;
		this.fragmentContentId = fragmentContentId;
		this.rgs = rgs;
		this.currentTab = currentTab;

		// 默认显示的 Fragment
		FragmentTransaction ft = fragmentActivity.getSupportFragmentManager().beginTransaction();
		ft.add(fragmentContentId, fragments.get(currentTab));
		ft.commit();

		rgs.setOnCheckedChangeListener(this);
	}

	@Override
	public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
		// A cleared selection (checkedId -1) or an id that is not a direct child gives index -1,
		// so every added fragment is hidden and none shown.
		int index = rgs.indexOfChild(rgs.findViewById(checkedId));
		FragmentTransaction ft = fragmentActivity.getSupportFragmentManager().beginTransaction();
		for (int i = 0; i < fragments.size(); i++) {
			Fragment fragment = fragments.get(i);
			if (i == index) {
				if (!fragment.isAdded()) {
					ft.add(fragmentContentId, fragment);
				}
				ft.show(fragment);
			} else if (fragment.isAdded()) {
				ft.hide(fragment);
			}
		}
		// All add, show and hide steps go into one transaction, so the switch is applied together.
		ft.commit();
		currentTab = index;

		if (onRgsExtraCheckedChangedListener != null) {
			// Runs after currentTab is updated, so the listener can rely on getCurrentTab.
			onRgsExtraCheckedChangedListener.OnRgsExtraCheckedChanged(radioGroup, checkedId, index);
		}
	}

	public int getCurrentTab() {
		return currentTab;
	}

	public void setOnRgsExtraCheckedChangedListener(OnRgsExtraCheckedChangedListener onRgsExtraCheckedChangedListener) {
		this.onRgsExtraCheckedChangedListener = onRgsExtraCheckedChangedListener;
	}

	/**
	 * 切换完成后的额外回调
	 */
	public interface OnRgsExtraCheckedChangedListener {
		void OnRgsExtraCheckedChanged(RadioGroup radioGroup, int checkedId, int index);
	}
}
