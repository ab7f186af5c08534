/*
 * Runs the screen that confirms a new phone number. On open it requests an SMS captcha for the
 * number passed in the "phone" extra and starts a shared one-second countdown that keeps the
 * resend button disabled. An SMS content observer fills the captcha field from a recent message.
 * Submitting posts the captcha, old-account password and new number on a worker thread. A zero
 * response code records the login date and last phone and stores the returned user locally, and a
 * main-thread handler then shows the outcome.
 */
package com.renrabex.mpl;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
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

import com.renrabex.mpl.dao.UserDao;
import com.renrabex.mpl.network.HttpClientUtils;
import com.renrabex.mpl.po.User;
import com.renrabex.mpl.utils.FileUtils;
import com.renrabex.mpl.utils.StringUtils;

import java.io.IOException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class ResetNumActivity extends Activity {
	public static final String TAG = "ResetNumActivity";
	/**
	 * Zero means no countdown is running. Being static, it outlives a single activity instance, so
	 * reopening the screen mid-countdown resumes the count instead of requesting another SMS.
	 */
	private static int countdownSeconds = 0;
	private static Handler timeHandler = new Handler();
	private UserDao userDao;
	/**
	 * Static because the static runnable updates it; each onCreate points it at the newest
	 * screen's button.
	 */
	private static Button resendButton;
	private View backButton;
	private View finishButton;
	private EditText mobileNumEditText;
	private EditText captchaEditText;
	private EditText passwordEditText;
	private SweetAlertDialog sweetAlertDialog;
	private Bundle bundle;
	private String num;
	public static final int SUCCESS = 1;
	public static final int FAIL = -1;
	/**
	 * Receives results from the worker thread in resetNum. It dismisses the progress dialog first,
	 * then branches on what: SUCCESS opens the tab screen, FAIL shows the server message carried
	 * in obj, and anything else shows the timeout toast.
	 */
	private Handler handler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			if (sweetAlertDialog != null) {
				sweetAlertDialog.dismissWithAnimation();
			}
			switch (msg.what) {
			case SUCCESS:
				Toast.makeText(ResetNumActivity.this, "修改号码成功，自动登录通讯录",
						Toast.LENGTH_LONG).show();
				Intent intent = new Intent(ResetNumActivity.this,
						ListTabActivity.class);
				intent.putExtra("refreshMe", true);
				startActivity(intent);
				break;
			case FAIL:
				Toast.makeText(ResetNumActivity.this, msg.obj.toString(),
						Toast.LENGTH_SHORT).show();
				break;
			// what stays 0 when resetNum's thread threw before setting it, so any network, parse
			// or storage failure lands here.
			default:
				Toast.makeText(ResetNumActivity.this, "网络连接超时",
						Toast.LENGTH_SHORT).show();
				break;
			}
			return true;
		}
	});
	/**
	 * Registered with descendants enabled, so a change under any SMS sub-URI also triggers the
	 * observer.
	 */
	private static final Uri SMS_URI = Uri.parse("content://sms/");
	private SmsObserver smsObserver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.reset_num);
		Intent intent = getIntent();
		// Without extras num stays null, and num is the value used both for the captcha request
		// and for the newPhone field.
		bundle = intent.getExtras();
		userDao = new UserDao();
		ViewStub viewStub = (ViewStub) findViewById(R.id.layout_top_bar_left_stub);
		viewStub.inflate();

		backButton = (ImageButton) findViewById(R.id.ib_left);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				back();
			}
		});

		viewStub = (ViewStub) findViewById(R.id.layout_top_bar_right1_stub);
		viewStub.inflate();
		viewStub.setVisibility(View.INVISIBLE);

		((TextView) findViewById(R.id.tv_title)).setText(R.string.change_phone);
		mobileNumEditText = ((EditText) findViewById(R.id.mobile_num_text));

		if (bundle != null) {
			num = bundle.getString("phone");
			mobileNumEditText.setText(num);
		}
		resendButton = (Button) findViewById(R.id.resend_button);
		// A new SMS and countdown start only when none is running. Otherwise the remaining value
		// is shown; for example, reopening after 20 ticks shows 39 and the existing chain keeps
		// ticking.
		if (countdownSeconds == 0) {
			countdownSeconds = 59;
			resendButton.setText("" + countdownSeconds);
			sendMsg(num);
			timeHandler.postDelayed(runnable, 1000);
		} else {
			resendButton.setText("" + countdownSeconds);
		}
		resendButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Reachable only after the runnable re-enables the button at zero, so at most one
				// tick chain runs at a time.
				countdownSeconds = 59;
				resendButton.setText("" + countdownSeconds);
				resendButton.setEnabled(false);
				timeHandler.postDelayed(runnable, 1000);
				sendMsg(num);
			}
		});
		// Disabled in both branches; only the runnable's zero tick enables it.
		resendButton.setEnabled(false);
		captchaEditText = (EditText) findViewById(R.id.input_captcha_edit);
		passwordEditText = (EditText) findViewById(R.id.password);
		finishButton = findViewById(R.id.finish_button);
		finishButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				resetNum();
			}
		});
		// The observer's handler is created on the main thread, so its callbacks run there and can
		// set the captcha text directly.
		smsObserver = new SmsObserver(this, new Handler());
		getContentResolver().registerContentObserver(SMS_URI, true, smsObserver);
		RenraBexApplication myApp = (RenraBexApplication) getApplication();
		myApp.addActivityCache(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops SMS changes from reaching this destroyed activity's views.
		getContentResolver().unregisterContentObserver(smsObserver);
		// A result arriving after destroy then skips the dismiss call.
		sweetAlertDialog = null;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// Only ACTION_DOWN can hide the keyboard and uses the normal dispatch; other actions go to
		// the window first and fall back to onTouchEvent.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			View v = getCurrentFocus();
			if (RenraBexApplication.isShouldHideInput(v, event)) {
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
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

	/**
	 * Both fields are checked locally before any request. The progress dialog cannot be cancelled,
	 * so it stays until the handler dismisses it.
	 */
	private void resetNum() {
		if (TextUtils.isEmpty(captchaEditText.getText())) {
			Toast.makeText(this, "请输入验证码", Toast.LENGTH_SHORT).show();
			return;
		}
		if (TextUtils.isEmpty(passwordEditText.getText())) {
			Toast.makeText(this, "请输入原账号密码", Toast.LENGTH_SHORT).show();
			return;
		}
		sweetAlertDialog = new SweetAlertDialog(this,
				SweetAlertDialog.PROGRESS_TYPE).setTitleText("正在验证中");
		sweetAlertDialog.setCancelable(false);
		sweetAlertDialog.show();
		new Thread() {
			String result = null;

			@Override
			public void run() {
				// Created before the try so the finally block always delivers it; if an exception
				// skips the assignments, what stays 0.
				Message msg = new Message();

				// The values are read when the request reads these pairs, on this worker thread,
				// not when the pairs are created.
				NameValuePair passwordPair = new NameValuePair() {

					@Override
					public String getValue() {
						return passwordEditText.getText().toString();
					}

					@Override
					public String getName() {
						return "password";
					}
				};
				NameValuePair numPair = new NameValuePair() {

					@Override
					public String getValue() {
						return num;
					}

					@Override
					public String getName() {
						return "newPhone";
					}
				};
				NameValuePair captchaPair = new NameValuePair() {

					@Override
					public String getValue() {
						return captchaEditText.getText().toString();
					}

					@Override
					public String getName() {
						return "captcha";
					}
				};
				try {
					result = HttpClientUtils.sendAndEditTokenPost(
							ResetNumActivity.this, RenraBexApplication.URL
									+ "/api/user/changePhone.json",
							passwordPair, numPair, captchaPair);
					JSONObject jsonObject = new JSONObject(result);
					int code = jsonObject.getInt("code");
					String message = jsonObject.getString("message");
					Log.d(TAG, result);
					// Code 0 means the change was accepted. loginDate becomes today as eight
					// digits, year then month then day, and lastPhone is committed before the user
					// is stored.
					if (code == 0) {
						SharedPreferences.Editor loginEditor = RenraBexApplication.sharedPreferences
								.edit();
						SimpleDateFormat format = new SimpleDateFormat(
								"yyyyMMdd", Locale.CHINA);
						LoginActivity.loginDate = format
								.format(new Date());
						loginEditor.putString("lastPhone", num);
						loginEditor.commit();
						// Runs before what is set, so if it throws, the preferences are already
						// committed but the user sees the timeout toast.
						saveOrUpdateUser(jsonObject);
						msg.what = SUCCESS;
					} else {
						msg.what = FAIL;
						msg.obj = message;
					}

				} catch (JSONException e) {
					Log.e(TAG, "JSON数据解析出错", e);
				} catch (Exception e) {
					Log.e(TAG, "激活用户出错", e);
				} finally {
					handler.sendMessage(msg);
				}

			}
		}.start();
	}

	/**
	 * getInt makes userId mandatory and throws if it is absent. The other fields use opt getters,
	 * so missing ones become 0 or an empty string. An existing local row is updated; otherwise a
	 * new row is inserted.
	 */
	private void saveOrUpdateUser(JSONObject jsonObject)
			throws JSONException, IOException {
		Log.d(TAG, "开始保存或更新用户信息");
		SQLiteDatabase sReadableDatabase = RenraBexApplication.databaseHelper
				.getReadableDatabase();
		SQLiteDatabase sWritableDatabase = RenraBexApplication.databaseHelper
				.getWritableDatabase();
		jsonObject = jsonObject.getJSONObject("user");
		long userId = jsonObject.getInt("userId");
		Log.d(TAG, "userId|" + userId);
		User user = userDao.queryUserByUserId(sReadableDatabase, userId);
		long updateTime = jsonObject.optLong("updateTime");
		long photoChangeTime = jsonObject.optLong("imageChangeTime");
		long codeChangeTime = jsonObject.optLong("codeChangeTime");
		String loginName = jsonObject.optString("loginName");
		int sex = jsonObject.optInt("sex");
		String userName = jsonObject.optString("userName");
		String photo = jsonObject.optString("userImage");
		String code = jsonObject.optString("userCode");
		long createTime = jsonObject.optLong("createTime");
		int status = jsonObject.optInt("status");
		if (user != null) {
			boolean isUpdate = false;
			// Each group has its own timestamp. Name and sex fields are rewritten only when
			// updateTime differs, and each image is downloaded only when its own change time
			// differs.
			if (user.getUpdateTime() != updateTime) {
				isUpdate = true;
				user.setUpdateTime(updateTime);
				user.setLoginName(loginName);
				user.setSex(sex);
				user.setUserName(userName);
			}
			boolean isPhotoUpdate = false;
			if (user.getPhotoChangeTime() != photoChangeTime) {
				isPhotoUpdate = true;
				String changedPhoto = null;
				// An empty photo path skips the download and stores a null file name.
				if (!StringUtils.isNull(photo)) {
					URL url = new URL(RenraBexApplication.IMG_URL + photo);
					Bitmap avatorBitmap = FileUtils.downloadPhoto(url);
					// The new image is saved under a random name before the old file is deleted.
					changedPhoto = UUID.randomUUID() + ".jpg";
					FileUtils.savePhoto(ResetNumActivity.this, avatorBitmap,
							changedPhoto);
					FileUtils.deletePhoto(ResetNumActivity.this,
							user.getUserPhoto());
				}
				user.setPhotoChangeTime(photoChangeTime);
				user.setUserPhoto(changedPhoto);
			}
			boolean isCodeUpdate = false;
			if (user.getCodeChangeTime() != codeChangeTime) {
				isCodeUpdate = true;
				String changedCode = null;
				if (!StringUtils.isNull(code)) {
					URL url = new URL(RenraBexApplication.IMG_URL + code);
					Bitmap codeBitmap = FileUtils.downloadPhoto(url);
					changedCode = UUID.randomUUID() + ".jpg";
					FileUtils.savePhoto(ResetNumActivity.this, codeBitmap,
							changedCode);
					FileUtils.deletePhoto(ResetNumActivity.this,
							user.getUserCode());
				}
				user.setCodeChangeTime(codeChangeTime);
				user.setUserCode(changedCode);
			}
			// Status is set on the object every time, but the row is written only when at least
			// one of the three timestamps differed.
			user.setStatus(status);
			if (isUpdate || isPhotoUpdate || isCodeUpdate) {
				userDao.update(sWritableDatabase, user);
			}
		} else {
			// New user: each image with a non-empty path is downloaded and saved under a random
			// file name before the row is inserted.
			String filePhoto = null;
			if (!StringUtils.isNull(photo)) {
				URL url = new URL(RenraBexApplication.IMG_URL + photo);
				Bitmap photoBitmap = FileUtils.downloadPhoto(url);
				filePhoto = UUID.randomUUID() + ".jpg";
				FileUtils.savePhoto(ResetNumActivity.this, photoBitmap,
						filePhoto);
			}
			String fileCode = null;
			if (!StringUtils.isNull(code)) {
				URL url = new URL(RenraBexApplication.IMG_URL + code);
				Bitmap codeBitmap = FileUtils.downloadPhoto(url);
				fileCode = UUID.randomUUID() + ".jpg";
				FileUtils.savePhoto(ResetNumActivity.this, codeBitmap, fileCode);
			}
			user = new User(userId, loginName, userName, filePhoto, fileCode,
					sex, createTime, updateTime, photoChangeTime, codeChangeTime);
			user.setStatus(status);
			userDao.insert(sWritableDatabase, user);
		}
	}

	// Counts the resend button down once per second, then re-enables it
	private static Runnable runnable = new Runnable() {
		@Override
		public void run() {
			// Each tick shows the current value, then decrements and reposts. Starting from 59,
			// the first tick shows 59 and leaves 58. The tick that finds 0 shows the resend label,
			// enables the button and does not repost, which ends the chain.
			if (countdownSeconds > 0) {
				resendButton.setText(countdownSeconds + "");
				countdownSeconds--;
				timeHandler.postDelayed(this, 1000);
			} else if (countdownSeconds == 0) {
				resendButton.setText(R.string.resend);
				resendButton.setEnabled(true);
			}
		}
	};

	/**
	 * Failures are only logged, and the countdown started by the caller keeps running either way.
	 */
	private void sendMsg(final String phone) {
		new Thread() {
			String result = null;

			@Override
			public void run() {
				try {
					NameValuePair nvPair = new NameValuePair() {

						@Override
						public String getValue() {
							return phone;
						}

						@Override
						public String getName() {
							return "phoneNumber";
						}
					};
					result = HttpClientUtils.normalPost(RenraBexApplication.URL
							+ "/api/user/captcha.json", nvPair);
					JSONObject jsonObject = new JSONObject(result);
					final String message = jsonObject.getString("message");
					// post runs this runnable directly instead of going through handleMessage, so
					// no dialog is dismissed here.
					handler.post(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(ResetNumActivity.this, message,
									Toast.LENGTH_LONG).show();
						}
					});
				} catch (Exception e) {
					Log.e(TAG, "获取动态验证码出错", e);
				}
			}
		}.start();
	}

	private void back() {
		finish();
	}

	class SmsObserver extends ContentObserver {
		public SmsObserver(Context context, Handler handler) {
			super(handler);
		}

		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
			getSmsFromPhone();
		}

		// Fills the captcha field with a 6-digit code from a recent SMS
		public void getSmsFromPhone() {
			ContentResolver cr = getContentResolver();
			String[] projection = new String[] { "body" };
			// Only messages dated within the last 120000 ms (2 × 60 × 1000) qualify. With
			// newest-first order, only the newest qualifying message is examined.
			String where = "date >  "
					+ (System.currentTimeMillis() - 2 * 60 * 1000);
			Cursor cur = cr.query(SMS_URI, projection, where, null,
					"date desc");
			try {
				if (cur != null && cur.moveToFirst()) {
					String body = cur
							.getString(cur.getColumnIndex("body"));
					// The body must contain the captcha keyword; otherwise the field is left as it
					// is.
					if (!StringUtils.isNull(body) && body.contains("验证码")) {
						// Takes the first six consecutive digits; a body containing "1234567"
						// yields "123456".
						Pattern pattern = Pattern.compile("\\d{6}");
						Matcher matcher = pattern.matcher(body);
						if (matcher.find()) {
							String res = matcher.group();
							captchaEditText.setText(res);
						}
					}
				}
			} finally {
				// Closed in finally so the cursor is released even if reading the body throws.
				if (cur != null) {
					cur.close();
				}
			}
		}
	}
}
