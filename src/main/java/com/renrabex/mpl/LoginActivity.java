/*
 * Runs the login screen: it prefills the phone number, shows the matching saved avatar as the
 * number is typed, checks the network type, and sends the credentials to the server on a
 * background thread. On success, that thread saves preferences and mirrors the returned user,
 * phones and tags into the local SQLite database through the DAOs. It then posts a Message to the
 * main-thread handler. The handler dismisses the progress dialog, starts one contact sync-down
 * loop if none is running, records the login date and opens ListTabActivity. The shared fields
 * tying these steps together are the progress dialog and the handler.
 */
package com.renrabex.mpl;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.baidu.BaiduPushUtils;
import com.baidu.android.pushservice.PushManager;
import com.renrabex.mpl.dao.NamePinyinDao;
import com.renrabex.mpl.dao.SyncContactDao;
import com.renrabex.mpl.dao.TagDao;
import com.renrabex.mpl.dao.UserDao;
import com.renrabex.mpl.dao.UserPhoneDao;
import com.renrabex.mpl.network.HttpClientUtils;
import com.renrabex.mpl.network.NetWork;
import com.renrabex.mpl.po.User;
import com.renrabex.mpl.service.BackupServiece;
import com.renrabex.mpl.utils.FileUtils;
import com.renrabex.mpl.utils.RenrabexUtils;
import com.renrabex.mpl.utils.StringUtils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends Activity {
	public static final String TAG = "LoginActivity";

	/**
	 * Values placed in Message.what by the login thread; a message that keeps the default 0 falls
	 * to the handler's default branch.
	 */
	public static final int SUCCESS = 1;
	public static final int FAIL = -1;

	private ImageView loginPhoto;
	private EditText mobilNumText;
	private EditText passwordText;
	private Button loginButton;
	private View unableLogButton;
	private View newUserButton;

	private PopupWindow popupWindow;
	/**
	 * Holds only the progress dialog created in login(); the dialog methods declare locals of the
	 * same name that shadow it.
	 */
	private SweetAlertDialog sweetAlertDialog;

	private SharedPreferences sharedPreferences;

	private UserDao userDao;
	private UserPhoneDao userPhoneDao;
	private TagDao tagDao;
	private NamePinyinDao namePinyinDao;

	/**
	 * Static, so it is shared by all instances; each successful login overwrites it in the handler
	 * with an eight-digit yyyyMMdd string.
	 */
	public static String loginDate;// 登录日期

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.login);
		// 获取SharedPreferences
		sharedPreferences = this.getSharedPreferences(
				"renraBex", Context.MODE_PRIVATE);

		userDao = new UserDao();
		userPhoneDao = new UserPhoneDao();
		tagDao = new TagDao();
		namePinyinDao = new NamePinyinDao();

		loginPhoto = (ImageView) findViewById(R.id.login_photo);
		mobilNumText = (EditText) findViewById(R.id.mobile_num_text);
		passwordText = (EditText) findViewById(R.id.password_text);

		// 获取传入手机号
		String lastUserPhone = null;
		Intent intent = this.getIntent();
		Bundle bundle = intent.getExtras();
		if (bundle != null) {
			lastUserPhone = bundle.getString("phone");
		}
		// 如果传入手机号为空，获取上次登录手机号
		if (StringUtils.isNull(lastUserPhone)) {
			lastUserPhone = sharedPreferences.getString(
					"lastPhone", null);
		}
		
		// Registered before the prefill below, so setting the default number already triggers the
		// avatar lookup.
		mobilNumText.addTextChangedListener(new numTextChangeListener());
		// 设置默认手机号
		if (!StringUtils.isNull(lastUserPhone)) {
			mobilNumText.setText(lastUserPhone);
		}
		// Moves the cursor to the end of the text; with no text the length is 0 and the cursor
		// stays at the start.
		mobilNumText.setSelection(mobilNumText.getText().length());

		loginButton = (Button) findViewById(R.id.login_button);
		// The click listener is attached on a later pass of the main message queue, so a tap
		// before that pass does nothing.
		loginButton.post(new Runnable() {
			@Override
			public void run() {
				loginButton.setOnClickListener(new LoginOnClickListener());
			}
		});

		unableLogButton = findViewById(R.id.unable_log_button);
		unableLogButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getBackPassword();
			}
		});

		newUserButton = findViewById(R.id.new_user_button);
		newUserButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				register();
			}
		});

		// Registers this activity in the application's activity cache.
		RenraBexApplication renraBexApplication = (RenraBexApplication) this
				.getApplication();
		renraBexApplication.addActivityCache(this);// 添加到缓存
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// For an intent delivered to this existing instance, a non-empty phone extra replaces the
		// number and clears the password; the cursor is moved to the end whenever extras are
		// present.
		Bundle bundle = intent.getExtras();
		if(bundle!=null ){
			String lastUserPhone = bundle.getString("phone");
			if(!StringUtils.isNull(lastUserPhone)){
				mobilNumText.setText(lastUserPhone);
				passwordText.setText("");
			}
			mobilNumText.setSelection(mobilNumText.getText().length());
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// On ACTION_DOWN the keyboard is hidden when the application helper decides the touch is
		// outside the focused input, and normal dispatch follows; every other event goes straight
		// to the window and then to onTouchEvent.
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
		if (popupWindow != null) {
			popupWindow.dismiss();
		}
		// With the field null, the handler's null check skips dismissing the progress dialog if
		// the login thread reports after destruction.
		sweetAlertDialog = null;
	}

	/** 登录事件 */
	private class LoginOnClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// Whitespace-only input counts as empty here, but later code sends and looks up the
			// untrimmed text.
			if (mobilNumText.getText().toString().trim().length() == 0) {
				Toast.makeText(LoginActivity.this, "请输入账号",
						Toast.LENGTH_SHORT).show();
				return;
			}

			if (passwordText.getText().toString().trim().length() == 0) {
				Toast.makeText(LoginActivity.this, "请输入密码",
						Toast.LENGTH_SHORT).show();
				return;
			}

			// Branches on the network type: -1 shows the settings dialog and 1 logs in at once.
			// For 4, login happens at once only if a local user row exists for the number. Every
			// other value asks for confirmation first.
			if (-1 == NetWork
					.getAPNType(LoginActivity.this)) {// 判断是否有网络

				setNetWorkDialog(LoginActivity.this);

			} else if (1 == NetWork
					.getAPNType(LoginActivity.this)) {// 判断是否为wifi
				login();
			} else if (4 == NetWork
					.getAPNType(LoginActivity.this)) {

				// The lookup uses the raw text, so a number with surrounding spaces finds no user
				// and leads to the confirmation dialog.
				SQLiteDatabase db = RenraBexApplication.databaseHelper
						.getReadableDatabase();
				String userId = userDao.queryUserIdByNum(
						db,
						mobilNumText.getText()
								.toString());
				if (StringUtils.isNull(userId)) {
					confirmLoginDialog(LoginActivity.this);
				} else {
					login();
				}
			} else {
				confirmLoginDialog(LoginActivity.this);
			}
		}
	}

	/** 手机设置网络对话框 */
	private void setNetWorkDialog(final Context ctx) {
		SweetAlertDialog sweetAlertDialog = new SweetAlertDialog(ctx);
		sweetAlertDialog.setTitleText("设置网络");
		sweetAlertDialog.setContentText("亲，网络不给力啊，请确认是否打开wifi或数据网络哦。");
		sweetAlertDialog.setCancelText("取消");
		sweetAlertDialog.setConfirmText("设置网络");
		sweetAlertDialog.setCanceledOnTouchOutside(true);
		sweetAlertDialog.setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {

			@Override
			public void onClick(SweetAlertDialog dialog) {
				dialog.dismissWithAnimation();
			}
		});
		sweetAlertDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {

			@Override
			public void onClick(SweetAlertDialog dialog) {
				Intent intent = null;
				// Below API 11 the intent targets the settings component by explicit class name;
				// from API 11 on it uses the general settings action.
				if (Build.VERSION.SDK_INT < 11) {
					intent = new Intent();
					intent.setClassName("com.android.settings",
							"com.android.settings.WirelessSettings");
				} else {
					intent = new Intent(Settings.ACTION_SETTINGS);
				}
				// 页面跳转
				LoginActivity.this.startActivity(intent);
				dialog.dismiss();
			}
		});

		sweetAlertDialog.show();
	}

	/** 非wifi，验证登录用户对话框 */
	private void confirmLoginDialog(final Context ctx) {
		SweetAlertDialog sweetAlertDialog = new SweetAlertDialog(ctx);
		sweetAlertDialog.setTitleText("确认登录");
		sweetAlertDialog.setContentText("亲，当前不是wifi网络哦，同步通讯录需要一些流量，你确定要登录吗？");
		sweetAlertDialog.setCancelText("取消");
		sweetAlertDialog.setConfirmText("确定");
		sweetAlertDialog.setCanceledOnTouchOutside(true);
		sweetAlertDialog.setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {

			@Override
			public void onClick(SweetAlertDialog dialog) {
				dialog.dismissWithAnimation();
			}
		});
		sweetAlertDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {

			@Override
			public void onClick(SweetAlertDialog dialog) {
				// login() only shows the progress dialog and starts the thread, so this dialog is
				// dismissed right after the request begins.
				login();
				dialog.dismiss();
			}
		});

		sweetAlertDialog.show();
	}

	/**
	 * 登陆方法
	 * 
	 */
	private void login() {
		// Hides the keyboard and shows a non-cancelable progress dialog, so the user cannot start
		// a second login until the handler dismisses it.
		InputMethodManager imm = (InputMethodManager) this
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mobilNumText.getWindowToken(), 0);

		sweetAlertDialog = new SweetAlertDialog(LoginActivity.this,
				SweetAlertDialog.PROGRESS_TYPE).setTitleText("正在验证中");
		sweetAlertDialog.setCancelable(false);
		sweetAlertDialog.show();

		new Thread() {
			// The message starts with what = 0. If any exception escapes before what is set, the
			// finally block still sends it and the handler shows the default timeout toast.
			String result = null;
			Message message = new Message();

			@Override
			public void run() {
				try {
					// 登录名
					NameValuePair loginName = new NameValuePair() {

						@Override
						public String getValue() {
							return mobilNumText.getText().toString();
						}

						@Override
						public String getName() {
							return "loginName";
						}
					};
					// 登录密码
					NameValuePair password = new NameValuePair() {

						@Override
						public String getValue() {
							return passwordText
									.getText().toString();
						}

						@Override
						public String getName() {
							return "password";
						}
					};
					// 应用类型
					NameValuePair appType = new NameValuePair() {

						@Override
						public String getValue() {
							return "android";
						}

						@Override
						public String getName() {
							return "appType";
						}
					};
					// 应用程序版本
					NameValuePair appVersion = new NameValuePair() {

						@Override
						public String getValue() {
							// The version code is sent as its decimal string, for example 12
							// becomes "12".
							return RenrabexUtils.getVersionCode(LoginActivity.this)
									+ "";
						}

						@Override
						public String getName() {
							return "appVersion";
						}
					};
					// 操作系统版本
					NameValuePair osVersion = new NameValuePair() {

						@Override
						public String getValue() {
							return Build.VERSION.SDK_INT + "";
						}

						@Override
						public String getName() {
							return "osVersion";
						}
					};
					// 设备唯一标识
					NameValuePair deviceId = new NameValuePair() {

						@Override
						public String getValue() {
							return Build.SERIAL;
						}

						@Override
						public String getName() {
							return "deviceId";
						}
					};

					NameValuePair deviceName = new NameValuePair() {

						@Override
						public String getValue() {
							return Build.BRAND + "-" + Build.MODEL;
						}

						@Override
						public String getName() {
							return "deviceName";
						}
					};

					// Posts all seven pairs to the server's /api/user/login.json path; the
					// response body is expected to be a JSON object.
					result = HttpClientUtils.editTokenPost(
							RenraBexApplication.URL
									+ "/api/user/login.json",
							loginName, password, appType, appVersion,
							osVersion, deviceId, deviceName);
					// 得到服务器返回JSON数据
					JSONObject jsonObject = new JSONObject(result);

					// A code of 0 means success and carries a "user" object with "userId". Any
					// other code sends FAIL with the server's message text, which the handler
					// toasts.
					String msg = jsonObject.getString("message");
					int code = jsonObject.getInt("code");
					if (code == 0) {// 验证成功进入
						JSONObject child = jsonObject
								.getJSONObject("user");

						// 保存登录信息
						SharedPreferences.Editor editor = sharedPreferences.edit();
						editor.putString("lastPhone",
								mobilNumText.getText().toString());
						editor.putString("ppd", passwordText
								.getText().toString());
						// 最后一次登陆用户Id
						editor.putLong("lastUserId",
								child.getLong("userId"));
						// commit writes the preferences synchronously on this background thread,
						// before the local user data is saved.
						editor.commit();

						// An IOException or JSONException thrown here skips the SUCCESS
						// assignment, so the handler shows the timeout toast even though the
						// preferences were already saved.
						saveOrUpdateUser(child);

						// 注册百度推送
						PushManager.startWork(LoginActivity.this, 0,
								BaiduPushUtils.getMetaValue(LoginActivity.this, "api_key"));

						message.what = LoginActivity.SUCCESS;
					} else {
						message.what = LoginActivity.FAIL;
						message.obj = msg;
					}

				} catch (JSONException e) {
					Log.e(TAG, "JSON数据解析出错", e);
				} catch (Exception e) {
					Log.e(TAG, "登录出错", e);
				} finally {
					handler.sendMessage(message);
				}
			}
		}.start();
	}

	/** 保存或更新用户信息 */
	private void saveOrUpdateUser(JSONObject child) throws JSONException,
			IOException {
		Log.d(TAG, "开始保存或更新用户信息");
		SQLiteDatabase linkReader = RenraBexApplication.databaseHelper
				.getReadableDatabase();
		SQLiteDatabase linkWriter = RenraBexApplication.databaseHelper
				.getWritableDatabase();
		long userID = child.getLong("userId");// 用户ID

		// optLong and optInt return 0 for missing keys, so an absent timestamp is compared as 0
		// against the stored value.
		long updateTime = child.optLong("updateTime");
		long imageChangeTime = child
				.optLong("imageChangeTime");
		long codeChangeTime = child.optLong("codeChangeTime");
		String loginName = child.optString("loginName");
		int sex = child.optInt("sex");
		String userName = child.optString("userName");
		String userImage = child.optString("userImage");
		String userCode = child.optString("userCode");
		long createTime = child.optLong("createTime");
		int status = child.optInt("status");
		JSONArray userPhones = child.optJSONArray("userPhones");
		// A missing array leaves existing phone rows untouched, while an empty array deletes them
		// all and inserts none.
		if (userPhones != null) {
			userPhoneDao.deleteByUserId(linkWriter, userID);
			long phoneID = -1;
			String phoneNum = null;
			int phoneType = 1;

			for (int j = 0; j < userPhones.length(); j++) {
				JSONObject perPhone = userPhones.getJSONObject(j);
				phoneID = perPhone.getLong("phoneId");
				phoneNum = perPhone.getString("phoneNumber");
				phoneType = perPhone.optInt("phoneType");
				userPhoneDao.insert(linkWriter, phoneID, userID, phoneNum,
						phoneType);

			}
		}

		JSONArray userTags = child.optJSONArray("userTags");
		// Tags follow the same rule: replaced only when the array is present.
		// getLong/getInt/getString throw if a tag lacks tagId, dataType or tagValue, aborting the
		// rest of the save.
		if (userTags != null) {
			tagDao.deleteUserTagByUserId(linkWriter, userID);

			long tagId = -1;
			int dataType = 1;
			String dataTypeName = null;
			String tagValue = null;
			for (int j = 0; j < userTags.length(); j++) {
				JSONObject perTag = userTags.getJSONObject(j);
				tagId = perTag.getLong("tagId");
				dataType = perTag.getInt("dataType");
				dataTypeName = perTag
						.optString("tagName");
				tagValue = perTag.getString("tagValue");
				tagDao.insertUserTag(linkWriter, tagId, userID, dataType,
						dataTypeName, tagValue);
			}
		}

		// 判断是否已经为登录用户，更新用户信息
		User user = userDao.queryUserByUserId(linkReader, userID);

		// 用户已经登录过，更新用户信息
		if (user != null) {
			boolean userChanged = false;
			// Profile fields are copied only when updateTime differs; for example, a local 100
			// against a server 100 leaves loginName, sex and userName as stored.
			if (user.getUpdateTime() != updateTime) {
				userChanged = true;
				user.setUpdateTime(updateTime);
				user.setLoginName(loginName);
				user.setSex(sex);
				user.setUserName(userName);
			}

			boolean photoChanged = false;
			// When imageChangeTime differs and an image path is given, the image is downloaded
			// under a random UUID .jpg name and the old file is deleted. An empty path stores a
			// null photo name.
			if (user.getPhotoChangeTime() != imageChangeTime) {
				photoChanged = true;
				String fileName = null;
				if (!StringUtils.isNull(userImage)) {
					Bitmap bitmap = FileUtils.downloadPhoto(new URL(RenraBexApplication.IMG_URL + userImage));

					fileName = UUID.randomUUID() + ".jpg";// 生成随机文件名
					FileUtils.savePhoto(this, bitmap, fileName);

					FileUtils.deletePhoto(this, user.getUserPhoto());// 删除原文件
				}
				user.setPhotoChangeTime(imageChangeTime);
				user.setUserPhoto(fileName);
			}

			boolean codeChanged = false;
			// Same scheme as the photo, applied to the userCode image and its own change
			// timestamp.
			if (user.getCodeChangeTime() != codeChangeTime) {
				codeChanged = true;
				String codeName = null;
				if (!StringUtils.isNull(userCode)) {
					Bitmap bitmap = FileUtils.downloadPhoto(new URL(RenraBexApplication.IMG_URL + userCode));

					codeName = UUID.randomUUID() + ".jpg";// 生成随机文件名
					FileUtils.savePhoto(this, bitmap, codeName);

					FileUtils.deletePhoto(this, user.getUserCode());// 删除原文件
				}
				user.setCodeChangeTime(codeChangeTime);
				user.setUserCode(codeName);
			}
			user.setStatus(status);
			if (userChanged || photoChanged || codeChanged)
				userDao.update(linkWriter, user);
		} else {

			// A first-time user gets both images downloaded under fresh UUID names; an empty path
			// leaves that name null.
			String fileName = null;
			if (!StringUtils.isNull(userImage)) {
				Bitmap bitmap = FileUtils.downloadPhoto(new URL(RenraBexApplication.IMG_URL + userImage));
				fileName = UUID.randomUUID() + ".jpg";// 生成随机文件名
				FileUtils.savePhoto(this, bitmap, fileName);
			}

			String codeName = null;
			if (!StringUtils.isNull(userCode)) {
				Bitmap bitmap = FileUtils.downloadPhoto(new URL(RenraBexApplication.IMG_URL + userCode));
				codeName = UUID.randomUUID() + ".jpg";// 生成随机文件名
				FileUtils.savePhoto(this, bitmap, codeName);
			}
			User newUser = new User(userID, loginName, userName, fileName,
					codeName, sex, createTime, updateTime, imageChangeTime,
					codeChangeTime);
			newUser.setStatus(status);
			userDao.insert(linkWriter, newUser);
		}
		
		// Runs for both the update and the insert path, passing the server's userName.
		namePinyinDao.savePinyin(this,linkReader,linkWriter, userName);
	}

	/**
	 * Created during construction on the main thread, so the callback runs there; the progress
	 * dialog is dismissed before any branch.
	 */
	private Handler handler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message message) {

			if (sweetAlertDialog != null) {
				sweetAlertDialog.dismissWithAnimation();
			}

			switch (message.what) {

			case LoginActivity.SUCCESS:
				// The static flag keeps a second login from starting another sync-down thread;
				// finally clears it even after an exception.
				if (!BackupServiece.syncDownIsRunning) {

					BackupServiece.syncDownIsRunning = true;
					new Thread(new Runnable() {

						@Override
						public void run() {
							SyncContactDao syncContact = new SyncContactDao();
							try {
								// syncDown is always called once and then repeated while it
								// returns true.
								boolean isMore = BackupServiece.syncDown(
										LoginActivity.this, syncContact);
								while (isMore) {
									isMore = BackupServiece.syncDown(
											LoginActivity.this, syncContact);
								}
							} catch (Exception e) {
								Log.e(TAG, "同步个人通讯录出错", e);
							} finally {
								BackupServiece.syncDownIsRunning = false;
							}
						}
					}).start();

				}

				SimpleDateFormat simpleDate = new SimpleDateFormat("yyyyMMdd",
						Locale.CHINA);
				loginDate = simpleDate.format(new Date());

				// Opens the tab screen without finishing this activity.
				startActivity(new Intent(LoginActivity.this, ListTabActivity.class));
				break;
			case LoginActivity.FAIL:
				Toast.makeText(LoginActivity.this, message.obj.toString(),
						Toast.LENGTH_SHORT).show();
				break;
			default:
				Toast.makeText(LoginActivity.this, "网络连接超时",
						Toast.LENGTH_SHORT).show();

			}
			return true;
		}
	});

	/**
	 * Only afterTextChanged does work: on every edit it refreshes the avatar for the number typed
	 * so far.
	 */
	private class numTextChangeListener implements TextWatcher {

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

		}

		@Override
		public void afterTextChanged(final Editable s) {
			// Posted to the UI queue. It looks up a stored photo file name for the full current
			// text and loads it from the app's private files, else it shows the default photo.
			loginPhoto.post(new Runnable() {
				@Override
				public void run() {
					SQLiteDatabase readLink = RenraBexApplication.databaseHelper
							.getReadableDatabase();
					String fileName = userDao.queryPhotoByNum(
							readLink, s.toString());
					if (!StringUtils.isNull(fileName)) {
						InputStream is = null;
						try {
							is = openFileInput(fileName);
						} catch (FileNotFoundException e) {
							Log.e(TAG, "用户头像读取出错", e);
						}
						Drawable drawable = Drawable.createFromStream(is,
								fileName);
						loginPhoto.setImageDrawable(drawable);
						if (is != null) {
							try {
								is.close();
							} catch (IOException e) {
								Log.e(TAG, "用户头像读取出错", e);
							}
						}
					} else {
						loginPhoto.setImageResource(R.drawable.default_photo);
					}
				}
			});
		}
	}

	/** 弹出注册界面 */
	private void register() {
		// The trimmed number is passed as the phone extra only when the field is non-empty.
		Intent intent = new Intent(this, RegisterStep1Activity.class);
		Editable editable = mobilNumText.getText();
		if(!TextUtils.isEmpty(editable)){
			Bundle bundle = new Bundle();
			bundle.putString("phone", editable.toString().trim());
			intent.putExtras(bundle);
		}
		startActivity(intent);
	}

	private void getBackPassword(){
		Intent intent = new Intent(this, RegisterStep1Activity.class);
		Bundle bundle = new Bundle();
		// Opens the same first registration screen, but always attaches a bundle with
		// getBackPassword set to true; the phone is added only when the field is non-empty.
		bundle.putBoolean("getBackPassword", true);
		Editable editable = mobilNumText.getText();
		if(!TextUtils.isEmpty(editable)){
			bundle.putString("phone", editable.toString().trim());
		}
		intent.putExtras(bundle);
		startActivity(intent);
	}
}
