/*
 * Registers and signs in a new user with a fixed password, taps the me tab, and waits until
 * tv_person_name shows the given name. A test can then read the profile screen knowing it has
 * loaded.
 */
package com.renrabex.mpl.testutil;

import android.widget.TextView;

import com.renrabex.mpl.ListTabActivity;
import com.renrabex.mpl.R;

import java.util.concurrent.Callable;

/**
 * “我”标签：注册并登录一个新用户，像用户一样点底部的“我”，等资料从数据库读出显示
 */
public class MeFixture {

	public static ListTabActivity meTab(String phone, final String name) throws Exception {
		Env.register(phone, name, "pass1234");
		final ListTabActivity tab = Env.signIn(phone, "pass1234");
		tab.findViewById(R.id.me_button).performClick();
		Env.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				TextView tv = (TextView) tab.findViewById(R.id.tv_person_name);
				return tv != null && name.equals(tv.getText().toString());
			}
		});
		return tab;
	}
}
