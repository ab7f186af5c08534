/*
 * Edits one string preference chosen by the starting screen, such as a SIM slot name. The caller
 * passes "title", "key" and "value" extras. The title labels the top bar and the hint, and value
 * prefills a field capped at 4 characters. The right top-bar button calls edit(key), which saves
 * the text under key in RenraBexApplication.sharedPreferences, sets RESULT_OK and finishes. The
 * back button finishes without setting a result.
 */
package com.renrabex.mpl;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewStub;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.renrabex.mpl.utils.StringUtils;

public class SimNameSetActivity extends Activity {

	private EditText etValue;
	public static final String TAG = "CircleContactSetEditActivity";
	private Button btnRight;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.common_edit);
		
		Intent intent = getIntent();
		final String title = intent.getStringExtra("title");
		final String key = intent.getStringExtra("key");
		// value must not be null, since its length places the cursor below. SimSetActivity always
		// passes the current label text.
		String value = intent.getStringExtra("value");
		
		// 设置顶部条左侧布局
		ViewStub viewStub = (ViewStub) findViewById(R.id.layout_top_bar_left_stub);
		viewStub.inflate();
		ImageButton backButton = (ImageButton) findViewById(R.id.ib_left);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				back();
			}
		});

		// 设置顶部条右侧布局
		ViewStub viewStubRight = (ViewStub) findViewById(R.id.layout_top_bar_right_button_stub);
		viewStubRight.inflate();
		btnRight = (Button) findViewById(R.id.btn_right);
		btnRight.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				edit(key);
			}
		});

		// 设置顶部条标题
		TextView tvTitle = (TextView) findViewById(R.id.tv_title);
		tvTitle.setText(title+"修改");
		
		etValue = (EditText) findViewById(R.id.et_value);
		etValue.setHint("请输入"+title);
		// Caps typed input at 4 characters.
		InputFilter[] filters = {new InputFilter.LengthFilter(4)};
		etValue.setFilters(filters);
		etValue.setText(value);
		//将光标移动到编辑框文本的末尾
		etValue.setSelection(value.length());
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// Same keyboard handling as SearchCircleActivity: on a press, hides the keyboard when
		// RenraBexApplication.isShouldHideInput approves, and sends other events to the window
		// first.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			View v = getCurrentFocus();
			if (RenraBexApplication.isShouldHideInput(v, event)) {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				if (imm != null) {
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				}
			}
			return super.dispatchTouchEvent(event);
		}
		// 必不可少，否则所有的组件都不会有TouchEvent了
		if (getWindow().superDispatchTouchEvent(event)) {
			return true;
		}
		return onTouchEvent(event);
	}

	private void edit(String key) {
		String value = etValue.getText().toString();
		SharedPreferences.Editor editor = RenraBexApplication.sharedPreferences
				.edit();
		// When StringUtils.isNull accepts the text, null is stored, which SharedPreferences treats
		// as removing the key. SimSetActivity then reads its default, so clearing slot 1's name
		// shows "卡1" again.
		if (StringUtils.isNull(value)) {
			editor.putString(key, null);
		} else {
			editor.putString(key, value);
		}
		// commit writes synchronously before setResult and finish, so the caller's
		// onActivityResult reads the new value.
		editor.commit();
		// SimSetActivity refreshes its labels only when it receives RenraBexApplication.RESULT_OK.
		SimNameSetActivity.this.setResult(RenraBexApplication.RESULT_OK);
		finish();
	}

	// 返回
	private void back() {
		// No result is set on this path.
		finish();
	}
}
