/*
 * Lets the user enter a new circle's full name, short name, relation and default password, and
 * creates that circle on the server. The top-bar right button checks the short name and relation,
 * then shows a progress dialog that cannot be cancelled. A background thread then posts the four
 * fields and parses the JSON reply. On code 0 it stores the returned circle and the owner's
 * contact row in one SQLite transaction and hands a SimpleCircle to the main-thread handler. The
 * handler dismisses the dialog, then either opens InviteContactActivity with that circle or toasts
 * the error. A thread exception leaves the message's what at 0, which the handler reports as a
 * network timeout.
 */
package com.renrabex.mpl;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewStub;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.renrabex.mpl.dao.CircleDao;
import com.renrabex.mpl.dao.ContactDao;
import com.renrabex.mpl.network.HttpClientUtils;
import com.renrabex.mpl.po.Circle;
import com.renrabex.mpl.po.Contact;
import com.renrabex.mpl.po.SimpleCircle;
import com.renrabex.mpl.utils.FileUtils;
import com.renrabex.mpl.utils.StringUtils;

import java.io.IOException;
import java.net.URL;
import java.util.UUID;

import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class CreateCircleActivity extends Activity {

	public static final String TAG = "CreateCircleActivity";

	private EditText circleFullNameEditText;
	private EditText circleShortNameEditText;
	private EditText circlePasswordEditText;
	private AutoCompleteTextView circleRelationEditText;

	private ContactDao contactDao;
	private CircleDao circleDao;

	private SweetAlertDialog sweetAlertDialog;

	/**
	 * Created on the activity's thread, so handleMessage runs on the UI thread. The progress
	 * dialog is dismissed first for every outcome; it is skipped only when onDestroy has already
	 * nulled the field.
	 */
	private Handler handler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			if (sweetAlertDialog != null) {
				sweetAlertDialog.dismiss();
			}
			switch (msg.what) {
			case SUCCESS:
				Toast.makeText(CreateCircleActivity.this, "圈子创建成功，请邀请成员", Toast.LENGTH_LONG).show();
				// Result code 2601 is set for the caller before this activity finishes below.
				setResult(2601);
				SQLiteDatabase db = RenraBexApplication.databaseHelper
						.getReadableDatabase();

				// The user id saved as lastUserId, or 0 when none is stored.
				long lastUserId = RenraBexApplication.sharedPreferences.getLong(
						"lastUserId", 0l);
				// Counted after saveCircle has committed its transaction, and passed to the invite
				// screen as position.
				int position = circleDao.queryAllSimpleCircleCount(db,
						lastUserId);
				Intent intent = new Intent(CreateCircleActivity.this,
						InviteContactActivity.class);
				Bundle bundle = new Bundle();

				bundle.putSerializable("simpleCircle", (SimpleCircle) msg.obj);
				bundle.putInt("position", position);
				intent.putExtras(bundle);
				startActivity(intent);
				finish();
				break;
			// On this branch msg.obj holds the server's message string.
			case FAIL:
				Toast.makeText(CreateCircleActivity.this, msg.obj.toString(),
						Toast.LENGTH_SHORT).show();
				break;
			// Reached when the worker thread caught an exception, because a new Message's what
			// stays 0 and neither constant is 0.
			default:
				Toast.makeText(CreateCircleActivity.this, "网络连接超时",
						Toast.LENGTH_SHORT).show();
				break;
			}
			return true;
		}
	});

	private Button btnRight;

	private View backButton;

	private static final int FAIL = -1;
	private static final int SUCCESS = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.create_circle);

		circleDao = new CircleDao();
		contactDao = new ContactDao();
		// Each stub must be inflated before its child ids exist; without this, findViewById
		// returns null for the button.
		ViewStub viewStub = (ViewStub) findViewById(R.id.layout_top_bar_left_stub);
		viewStub.inflate();
		backButton = (ImageButton) findViewById(R.id.ib_left);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				back();
			}
		});

		ViewStub viewStub2 = (ViewStub) findViewById(R.id.layout_top_bar_right_button_stub);
		viewStub2.inflate();
		btnRight = (Button) findViewById(R.id.btn_right);
		btnRight.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				createCircle();
			}
		});
		((TextView) findViewById(R.id.tv_title)).setText(R.string.create_circle);

		circleFullNameEditText = (EditText) findViewById(R.id.circle_full_name);
		circleShortNameEditText = (EditText) findViewById(R.id.circle_short_name);
		circleRelationEditText = (AutoCompleteTextView) findViewById(R.id.circle_relation);
		// The array only supplies drop-down suggestions; any typed text is still accepted as the
		// relation.
		String[] array = getResources().getStringArray(R.array.relation_array1);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_dropdown_item_1line, array);
		circleRelationEditText.setAdapter(adapter);
		circlePasswordEditText = (EditText) findViewById(R.id.circle_password);

	}

	/**
	 * Hides the soft keyboard on a press where RenraBexApplication.isShouldHideInput says so. The
	 * press itself is still dispatched normally.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// On a press, the keyboard is hidden when the helper says so, and the event then goes
		// through the normal Activity dispatch.
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			View v = getCurrentFocus();
			if (RenraBexApplication.isShouldHideInput(v, ev)) {

				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				if (imm != null) {
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				}
			}
			return super.dispatchTouchEvent(ev);
		}
		// 必不可少，否则所有的组件都不会有TouchEvent了
		if (getWindow().superDispatchTouchEvent(ev)) {
			return true;
		}
		return onTouchEvent(ev);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Nulled so that a message arriving after destruction does not dismiss a dialog whose
		// window is gone.
		sweetAlertDialog = null;
	}

	/**
	 * 发送建圈请求到服务器上
	 */
	private void createCircle() {

		// Only the short name and relation are required; the full name and password may be sent
		// empty.
		if (TextUtils.isEmpty(circleShortNameEditText.getText())) {
			Toast.makeText(this, "请输入圈子名称", Toast.LENGTH_SHORT).show();
			return;
		}

		if (TextUtils.isEmpty(circleRelationEditText.getText())) {
			Toast.makeText(this, "请输入圈子关系", Toast.LENGTH_SHORT).show();
			return;
		}

		// 显示进度条
		sweetAlertDialog = new SweetAlertDialog(this,
				SweetAlertDialog.PROGRESS_TYPE).setTitleText("正在验证中");
		// Not cancellable, so the user cannot start a second request while one is running. The
		// handler uses this same field to dismiss it.
		sweetAlertDialog.setCancelable(false);
		sweetAlertDialog.show();
		new Thread() {
			String result = null;

			public void run() {
				Message msg = new Message();
				try {

					// Each pair reads its widget when getValue is called during the post, not when
					// the pair is built.
					NameValuePair fullNamePair = new NameValuePair() {

						public String getValue() {
							return circleFullNameEditText.getText().toString();
						}

						public String getName() {
							return "fullName";
						}
					};

					NameValuePair circleNamePair = new NameValuePair() {

						public String getValue() {
							return circleShortNameEditText.getEditableText()
									.toString();
						}

						public String getName() {
							return "circleName";
						}
					};

					NameValuePair relationPair = new NameValuePair() {

						public String getValue() {
							return circleRelationEditText.getText().toString();
						}

						public String getName() {
							return "relation";
						}
					};
					NameValuePair defaultPasswordPair = new NameValuePair() {

						public String getValue() {
							return circlePasswordEditText.getText().toString();
						}

						public String getName() {
							return "defaultPassword";
						}
					};
					result = HttpClientUtils.sendTokenPost(
							CreateCircleActivity.this,
							RenraBexApplication.URL + "/api/circle/create.json",
							fullNamePair, circleNamePair, relationPair, defaultPasswordPair);

					// A non-JSON reply throws JSONException here and ends in the timeout toast.
					JSONObject jsonObject = new JSONObject(result);
					// The message is read before the code is checked, so a success reply without a
					// message key also fails parsing.
					int code = jsonObject.getInt("code");
					String message = jsonObject.getString("message");
					if (code == 0) {
						SimpleCircle simpleCircle = saveCircle(jsonObject);
						msg.what = SUCCESS;
						msg.obj = simpleCircle;
					} else {
						msg.what = FAIL;
						msg.obj = message;
					}
				} catch (JSONException e) {
					Log.e(TAG, "JSON数据解析出错", e);
					// The return still runs the finally block, which sends a message with what 0.
					return;
				} catch (Exception e) {
					Log.e(TAG, "创建圈子出错", e);
					return;
				} finally {
					// Exactly one message is sent per run, whether the run succeeded, failed or
					// threw.
					handler.sendMessage(msg);
				}
			}

		}.start();
	}

	/**
	 * 保存圈子信息和圈子联系人信息
	 */
	private SimpleCircle saveCircle(JSONObject jsonObject) throws JSONException,
			IOException {

		SQLiteDatabase db = RenraBexApplication.databaseHelper
				.getWritableDatabase();
		// Both inserts share one transaction. If anything throws before setTransactionSuccessful,
		// endTransaction rolls back the circle insert as well.
		db.beginTransaction();
		try {
			JSONObject circleJson = jsonObject.getJSONObject("circle");

			// The circle fields use opt*, so missing keys become 0 or an empty string. The contact
			// fields below use get*, which throw and roll the work back.
			long ownerId = circleJson.optLong("ownerId");
			int circleId = circleJson.optInt("circleId");
			String circleName = circleJson.optString("circleName");
			String relation = circleJson.optString("relation");
			String fullName = circleJson.optString("fullName");
			int maxMemberCount = circleJson.optInt("maxMemberCount");
			int memberCount = circleJson.optInt("memberCount");
			long createTime = circleJson.optLong("createTime");
			long updateTime = circleJson.optLong("updateTime");
			long codeChangeTime = circleJson.optLong("codeChangeTime");

			String circleCode = circleJson.optString("circleCode");
			String dataVersion = circleJson.optString("dataVersion");
			String defaultPassword = circleJson.optString("defaultPassword");

			String filePath = null;
			// A photo is fetched only for a non-null code and saved under a random name such as
			// "<uuid>.jpg". Otherwise filePath stays null. An IOException from the download aborts
			// the whole save.
			if (!StringUtils.isNull(circleCode)) {
				Bitmap bitmap = FileUtils.downloadPhoto(new URL(
						RenraBexApplication.IMG_URL + circleCode));
				filePath = UUID.randomUUID() + ".jpg";
				FileUtils.savePhoto(this, bitmap, filePath);
			}

			Circle circle = new Circle(circleId, null, circleName, relation,
					fullName, maxMemberCount, memberCount, ownerId, createTime,
					updateTime, filePath, null, codeChangeTime, 0L, ownerId,
					dataVersion);
			circle.setDefaultPassword(defaultPassword);
			circleDao.insert(db, circle);

			JSONObject contactJson = jsonObject.getJSONObject("contact");

			long userId = contactJson.getLong("userId");
			long contactId = contactJson.getLong("contactId");
			int contactType = contactJson.getInt("contactType");
			int shareType = contactJson.getInt("shareType");
			long joinTime = contactJson.getLong("joinTime");
			// updateTime and dataVersion are reused here; the circle has already been inserted
			// with its own values, so overwriting them is harmless.
			updateTime = contactJson.getLong("updateTime");
			dataVersion = contactJson.getString("dataVersion");

			Contact contact = new Contact(contactId, userId, circleId,
					contactType, shareType, joinTime, updateTime, dataVersion,
					"");
			contactDao.insert(db, contact);

			// The list entry carries the circle id, name, local photo path and owner; its other
			// fields are zero or null.
			SimpleCircle simpleCircle = new SimpleCircle(circleId, circleName,
					null, filePath, 0, 0L, 0, ownerId);

			db.setTransactionSuccessful();
			return simpleCircle;
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Finishes without setting a result.
	 */
	private void back() {
		finish();
	}

}
