/*
 * Edits one field of a circle: the Intent names the field (key), its label (title), the circle id
 * and the current value, and the user edits that value. The right top-bar button starts
 * modifyCircle, which posts a one-key JSON body to the server on a worker thread. On success,
 * updateCircle writes the server's returned circle into the local database and the activity's
 * result is set to 2401. Either way, a posted UI runnable closes the progress dialog, shows a
 * toast and finishes the activity.
 */
package com.renrabex.mpl;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewStub;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.renrabex.mpl.dao.CircleDao;
import com.renrabex.mpl.network.HttpClientUtils;
import com.renrabex.mpl.po.Circle;
import com.renrabex.mpl.utils.FileUtils;
import com.renrabex.mpl.utils.StringUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 圈子资料eidt Activity
 */
public class CircleDataEditActivity extends Activity {

	public static final String TAG = "CircleDataEditActivity";

	/**
	 * Filled from the launching Intent in onCreate and read by the right-button click handler.
	 */
	private String title;
	private String key;
	private int circleId;

	private EditText etValue;
	private Button btnRight;
	private SweetAlertDialog sweetAlertDialog;
	/**
	 * Id of the last logged-in user from shared preferences, or 0 if none is stored; used with
	 * circleId to find the local row.
	 */
	private long loginUserId;
	/**
	 * Created as a field so it is bound to the main thread; worker-thread code posts UI work
	 * through it.
	 */
	private Handler handler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.common_edit);

		loginUserId = RenraBexApplication.sharedPreferences.getLong("lastUserId", 0);

		Intent intent = getIntent();
		title = intent.getStringExtra("title");
		key = intent.getStringExtra("key");
		circleId = intent.getIntExtra("circleId", 0);
		String value = intent.getStringExtra("value");

		ViewStub viewStub = (ViewStub) findViewById(R.id.layout_top_bar_left_stub);
		viewStub.inflate();
		ImageButton ibLeft = (ImageButton) findViewById(R.id.ib_left);
		ibLeft.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				back();
			}
		});

		viewStub = (ViewStub) findViewById(R.id.layout_top_bar_right_button_stub);
		viewStub.inflate();
		btnRight = (Button) findViewById(R.id.btn_right);
		btnRight.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				modifyCircle(circleId, title, key);
			}
		});

		TextView tvTitle = (TextView) findViewById(R.id.tv_title);
		tvTitle.setText(title + "修改");

		etValue = (EditText) findViewById(R.id.et_value);
		// The key and value extras are used without null checks, so callers must supply both.
		if (key.equals("circleName")) {
			etValue.setHint("请输入你的" + title + "(4个汉字以内)");
		} else {
			etValue.setHint("请输入你的" + title);
		}
		etValue.setText(value);
		// Puts the cursor after the preset text.
		etValue.setSelection(value.length());

	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {

		boolean handled = false;

		// On a finger-down, the soft keyboard is hidden if the application helper decides the
		// touch calls for it, and the event is then dispatched normally.
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			View v = getCurrentFocus();
			if (RenraBexApplication.isShouldHideInput(v, ev)) {
				InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
				if (imm != null) {
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				}
			}
			handled = super.dispatchTouchEvent(ev);
		} else {
			// Other actions go straight to the window, falling back to onTouchEvent when the
			// window does not consume them.
			handled = getWindow().superDispatchTouchEvent(ev) || onTouchEvent(ev);
		}
		return handled;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cleared so that a completion runnable arriving after destruction skips the dismiss.
		sweetAlertDialog = null;
	}

	/**
	 * An empty input only shows a toast; otherwise a non-cancelable progress dialog blocks the
	 * screen until the worker's final runnable closes it.
	 */
	private void modifyCircle(final int circleId, final String title, final String key) {

		final String value = etValue.getText().toString();
		if (StringUtils.isNull(value)) {

			Toast.makeText(this, "请输入" + title, Toast.LENGTH_SHORT).show();

		} else {

			sweetAlertDialog = new SweetAlertDialog(this, SweetAlertDialog.PROGRESS_TYPE).setTitleText("正在验证中");
			sweetAlertDialog.setCancelable(false);
			sweetAlertDialog.show();

			new Thread() {

				// Written on the worker thread and read by the runnable posted from finally.
				String result = null;
				String message = null;

				@Override
				public void run() {

					JSONObject circleDataJsonObject = new JSONObject();
					try {
						// For example, key "circleName" and value "abc" give the body
						// {"circleName":"abc"}, sent to modify.json?circleId=7 for circle 7.
						circleDataJsonObject.put(key, value);

						InputStream is = new ByteArrayInputStream(circleDataJsonObject.toString().getBytes("UTF-8"));

						result = HttpClientUtils.tokenUploadFile(
								CircleDataEditActivity.this,
								is,
								RenraBexApplication.URL + "/api/circle/modify.json?circleId=" + circleId);

						Log.d(TAG, result);

						JSONObject resultJsonObject = new JSONObject(result);
						int code = resultJsonObject.getInt("code");
						// A code of 0 means success; otherwise the server's own message is shown.
						if (code == 0) {

							updateCircle(resultJsonObject, circleId);

							message = "修改" + title + "成功";

							// Posted before the finally runnable, so on the main queue setResult
							// runs before back() finishes the activity.
							handler.post(new Runnable() {

								@Override
								public void run() {
									setResult(2401);
								}
							});
						} else {
							message = resultJsonObject.getString("message");
						}

					} catch (Exception e) {
						// Any failure, including a bad response, a JSON error or a failure thrown
						// from updateCircle, shows the fixed timeout message.
						Log.e(TAG, "修改" + title + "出错", e);
						message = "网络连接超时";
					} finally {

						handler.post(new Runnable() {

							@Override
							public void run() {

								if (sweetAlertDialog != null) {
									sweetAlertDialog.dismissWithAnimation();
								}
								Toast.makeText(CircleDataEditActivity.this, message, Toast.LENGTH_LONG).show();
								back();
							}
						});

					}
				}
			}.start();
		}
	}

	/**
	 * Loads the existing row by circle id and user, then overwrites it inside one transaction;
	 * missing fields fall back to the optString and optLong defaults.
	 */
	private void updateCircle(JSONObject jsonObject, int circleId) throws JSONException, IOException {

		Log.d(TAG, "开始修改圈子信息");

		SQLiteDatabase readableDatabase = RenraBexApplication.databaseHelper.getReadableDatabase();
		SQLiteDatabase writeableDatabase = RenraBexApplication.databaseHelper.getWritableDatabase();

		JSONObject jsonObjectCircle = jsonObject.getJSONObject("circle");
		CircleDao circleDao = new CircleDao();
		Circle circle = circleDao.queryCircleByCircleId(readableDatabase, circleId, loginUserId);

		// If the image download or save throws, setTransactionSuccessful is skipped, so
		// endTransaction rolls back the update and the exception reaches modifyCircle.
		writeableDatabase.beginTransaction();
		try {

			String circleName = jsonObjectCircle.optString("circleName");
			String relation = jsonObjectCircle.optString("relation");
			String fullName = jsonObjectCircle.optString("fullName");
			long updateTime = jsonObjectCircle.optLong("updateTime");
			long codeChangeTime = jsonObjectCircle.optLong("codeChangeTime");
			String imgName = jsonObjectCircle.optString("circleCode");
			String dataVersion = jsonObjectCircle.optString("dataVersion");
			String defaultPassword = jsonObjectCircle.optString("defaultPassword");

			circle.setCircleName(circleName);
			circle.setRelation(relation);
			circle.setFullName(fullName);
			circle.setUpdateTime(updateTime);
			circle.setDataVersion(dataVersion);

			// stays null when the server sends no code image
			String uniqueName = null;
			if (!StringUtils.isNull(imgName)) {

				// The new image is saved under a fresh random name before the old file is deleted.
				Bitmap bitmap = FileUtils.downloadPhoto(new URL(RenraBexApplication.IMG_URL + imgName));
				uniqueName = UUID.randomUUID() + ".jpg";
				FileUtils.savePhoto(this, bitmap, uniqueName);

				FileUtils.deletePhoto(this, circle.getCircleCode());
			}

			circle.setCodeChangeTime(codeChangeTime);
			circle.setCircleCode(uniqueName);
			circle.setDefaultPassword(defaultPassword);

			circleDao.update(writeableDatabase, circle);

			writeableDatabase.setTransactionSuccessful();
		} finally {
			writeableDatabase.endTransaction();
		}

		Log.d(TAG, "修改圈子信息完成");
	}

	/**
	 * The shared exit path for the back button and for the end of every modify attempt.
	 */
	private void back() {
		finish();
	}

}
