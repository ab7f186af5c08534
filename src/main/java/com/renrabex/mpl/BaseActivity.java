package com.renrabex.mpl;

import android.support.v4.app.FragmentActivity;

/**
 * 公共父类：ListTabActivity、SyncContactActivity 继承它，只使用 FragmentActivity 自身的方法。
 */
public class BaseActivity extends FragmentActivity {
}
