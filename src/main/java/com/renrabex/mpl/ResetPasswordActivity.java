/*
 * Lets a user set a new password, sends it to the server on a worker thread and, when the reply's
 * code is 0, refreshes the locally cached profile and logs the user straight in. resetPassword
 * shows a progress dialog that cannot be cancelled and starts the thread. The thread runs
 * updateUser inside one database transaction, records the login in shared preferences, and always
 * ends by sending a Message to handler. handler runs on the main thread, dismisses the dialog, and
 * then opens ListTabActivity, shows the server's message, or shows a timeout toast. The phone
 * number comes from the launching Intent's extras under "phone".
 */
package com.renrabex.mpl;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.renrabex.mpl.dao.NamePinyinDao;
import com.renrabex.mpl.dao.TagDao;
import com.renrabex.mpl.dao.UserDao;
import com.renrabex.mpl.dao.UserPhoneDao;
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

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResetPasswordActivity extends Activity {
	public static final String TAG = "ResetPasswordActivity";
	/**
	 * These are values for Message.what. Any other value, including the default 0 of a Message
	 * whose worker thread threw, falls to the default branch.
	 */
	public static final int SUCCESS = 1;
	public static final int FAIL = -1;
	private View backButton;
	private View finishButton;
	private EditText passwordEditText;
	private SweetAlertDialog sweetAlertDialog;
	/**
	 * The extras of the launching Intent, read in onCreate. The worker thread reads "phone" from
	 * them only after updateUser has committed, so missing extras throw at that point and end in
	 * the default branch.
	 */
	private Bundle bundle;
	/**
	 * This handler is built during field initialisation on the main thread, so handleMessage runs
	 * there and may touch views and start activities.
	 */
	private Handler handler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			// The field is null when no request has run or after onDestroy, so the dismiss call is
			// skipped in those cases.
			if(sweetAlertDialog != null){
				sweetAlertDialog.dismissWithAnimation();
			}
			switch (msg.what) {
			case SUCCESS:
				Toast.makeText(ResetPasswordActivity.this,
						"重置密码成功，自动登录通讯录", Toast.LENGTH_LONG)
						.show();
				Intent intent = new Intent(ResetPasswordActivity.this, ListTabActivity.class);
				startActivity(intent);
				break;
			case FAIL:
				// For FAIL, the worker thread has set msg.obj to the server's "message" string.
				Toast.makeText(ResetPasswordActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT)
						.show();
				break;
			// Reached when the thread threw before it set msg.what, which leaves the value at 0.
			default:
				Toast.makeText(ResetPasswordActivity.this, "网络连接超时", Toast.LENGTH_SHORT)
						.show();
				break;
			}
			return true;
		}
	});

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.reset_password);
		Intent intent = this.getIntent();
		bundle = intent.getExtras();
		ViewStub topBarLeftViewStub = (ViewStub) findViewById(R.id.layout_top_bar_left_stub);
		topBarLeftViewStub.inflate();
		backButton = (ImageButton) findViewById(R.id.ib_left);
		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				back();
			}
		});
		ViewStub topBarRightViewStub = (ViewStub) findViewById(R.id.layout_top_bar_right1_stub);
		topBarRightViewStub.inflate();
		// After inflation, ViewStub forwards visibility to the view it inflated, so the right-hand
		// button stays hidden but keeps its space.
		topBarRightViewStub.setVisibility(View.INVISIBLE);
		TextView tvTitle = (TextView) findViewById(R.id.tv_title);
		tvTitle.setText(R.string.change_password);
		passwordEditText = (EditText) findViewById(R.id.reset_password_edit);
		finishButton = findViewById(R.id.finish_button);
		finishButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				resetPassword();
			}
		});
		RenraBexApplication application = (RenraBexApplication) getApplication();
		application.addActivityCache(this);
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// On a press, the keyboard is hidden when the shared helper decides the touch is away from
		// the focused input. The event is still dispatched normally afterwards.
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			View v = getCurrentFocus();
			if (RenraBexApplication.isShouldHideInput(v, ev)) {
		           
		           InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		           if(imm != null) {
				  imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
		           }
		       }
		       return super.dispatchTouchEvent( ev );
		   }
		   // 必不可少，否则所有的组件都不会有 TouchEvent 了
		   if (getWindow().superDispatchTouchEvent( ev )) {
		       return true;
		   }
		   return onTouchEvent(ev);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// handler checks this field before dismissing, so a reply that arrives after destruction
		// leaves the dialog alone.
		sweetAlertDialog = null;
	}

	private void resetPassword() {
		
		// An empty field only shows a toast; no request or dialog is created.
		if(TextUtils.isEmpty(passwordEditText.getText())){
			Toast.makeText(this, "请输入密码", Toast.LENGTH_SHORT).show();
		} else {
			sweetAlertDialog = new SweetAlertDialog(this,SweetAlertDialog.PROGRESS_TYPE).setTitleText("正在验证中");
			// The dialog cannot be cancelled, so it covers the finish button until handler
			// dismisses it.
			sweetAlertDialog.setCancelable(false);
			sweetAlertDialog.show();
			new Thread() {
				String result = null;

				@Override
				public void run() {
					// The Message is created before the try block so that the finally block always
					// has one to send, whatever fails.
					Message msg = new Message();
					try {
						// getValue reads the EditText from the worker thread at the moment the
						// request builds its body.
						NameValuePair nameValuePair = new NameValuePair() {
							@Override
							public String getValue() {
								return passwordEditText.getText().toString();
							}

							@Override
							public String getName() {
								return "password";
							}
						};
						result = HttpClientUtils.sendAndEditTokenPost(
								ResetPasswordActivity.this, RenraBexApplication.URL
										+ "/api/user/setPassword.json", nameValuePair);
						// A reply that is not JSON, or lacks "code" or "message", throws
						// JSONException, which leaves msg.what at 0.
						JSONObject jsonObject = new JSONObject(result);
						int code = jsonObject.getInt("code");
						String message = jsonObject.getString("message");
						if (code == 0) {
							// The profile is stored first; if this throws, the preferences below
							// are not written.
							updateUser(jsonObject);
							//登录成功
							jsonObject = jsonObject.getJSONObject("user");
							SharedPreferences.Editor editor = RenraBexApplication.sharedPreferences.edit();
						    // loginDate is set to today's date as an eight-digit year-month-day
						    // string.
						    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.CHINA);
							LoginActivity.loginDate = sdf.format(new Date());
							editor.putString("lastPhone", bundle.getString("phone"));
							// The entered password text is stored under "ppd", next to the last
							// phone and user id.
							editor.putString("ppd", passwordEditText.getText().toString());
							editor.putLong("lastUserId", jsonObject.getLong("userId"));
							editor.commit();
							msg.what = SUCCESS;
							
						} else {
							msg.what = FAIL;
							msg.obj = message;
						}
					} catch (JSONException e) {
						Log.e(TAG, "JSON数据解析出错",e);
					} catch(Exception e){
						Log.e(TAG, "激活用户出错",e);
					} finally {
						// The message is always sent, so the progress dialog is always dismissed.
						handler.sendMessage(msg);
					}
				}
			}.start();
		}
	}
	
	/**
	 * Mirrors the reply's "user" object into the local tables for phones, tags, users and pinyin,
	 * all in one transaction. It is called from the worker thread, so its downloads block that
	 * thread and not the UI. Any exception rolls back the database writes and propagates to run().
	 */
	private void updateUser(JSONObject jsonObject) throws JSONException, IOException {
		Log.d(TAG, "开始修改个人信息");
		SQLiteDatabase readDB = RenraBexApplication.databaseHelper.getReadableDatabase();
		SQLiteDatabase writeDB = RenraBexApplication.databaseHelper.getWritableDatabase();
		writeDB.beginTransaction();
		try {
			JSONObject userJsonObject = jsonObject.getJSONObject("user");
			long userId = userJsonObject.getLong("userId");
			// optLong and optInt return 0 for missing keys, so an absent timestamp compares as 0
			// against the stored value.
			long updateTime = userJsonObject.optLong("updateTime");
			long photoChangeTime = userJsonObject.optLong("imageChangeTime");
			long codeChangeTime = userJsonObject.optLong("codeChangeTime");
			String userLoginName = userJsonObject.optString("loginName");
			int sex = userJsonObject.optInt("sex");
			String userName = userJsonObject.optString("userName");
			String userPhoto = userJsonObject.optString("userImage");
			String userCode = userJsonObject.optString("userCode");
			long createTime = userJsonObject.optLong("createTime");
			int status = userJsonObject.optInt("status");
			
			//更新手机号
			JSONArray phoneJsonArray = userJsonObject.optJSONArray("userPhones");
			int i;
			// A missing array leaves the stored phones untouched, while an empty array deletes
			// them all.
			if(phoneJsonArray != null){
				UserPhoneDao userPhoneDao = new UserPhoneDao();
				//删除用户所有手机号，这里统一重新插入
				userPhoneDao.deleteByUserId(writeDB, userId);
				for(i=0;i<phoneJsonArray.length();i++){
					JSONObject phoneJsonObject = phoneJsonArray.getJSONObject(i);
					long phoneId = phoneJsonObject.getLong("phoneId");
					String phoneNumber = phoneJsonObject.getString("phoneNumber");
					int phoneType = phoneJsonObject.optInt("phoneType");
					userPhoneDao.insert(writeDB, phoneId, userId, phoneNumber, phoneType);
				}
			}
			//更新用户标签，注意这里的标签是用户标签，而非标签库
			JSONArray tagJsonArray = userJsonObject.optJSONArray("userTags");
			// Tags follow the same rule: delete all, then reinsert; a missing array leaves them
			// untouched.
			if(tagJsonArray != null){
				TagDao tagDao = new TagDao();
				//删除用户所有标签
				tagDao.deleteUserTagByUserId(writeDB, userId);
				JSONObject tagJsonObject;
				for(i=0;i<tagJsonArray.length();i++){
					tagJsonObject = tagJsonArray.getJSONObject(i);
					long id = tagJsonObject.getLong("tagId");
					int dataType = tagJsonObject.getInt("dataType");
					String tagName = tagJsonObject.optString("tagName");
					String tagValue = tagJsonObject.getString("tagValue");
					tagDao.insertUserTag(writeDB, id, userId, dataType, tagName, tagValue);
				}
			}
			
			boolean updateFlag = false;
			UserDao userDao = new UserDao();
			User user = userDao.queryUserByUserId(readDB, userId);
			if(user != null){
				// The name, login name and sex are copied only when updateTime differs. For
				// example, stored 5 and received 5 keeps the old values even if the received name
				// differs.
				if(user.getUpdateTime() != updateTime){
					updateFlag = true;
					user.setUpdateTime(updateTime);
					user.setLoginName(userLoginName);
					user.setSex(sex);
					user.setUserName(userName);
				}
				// The new photo is saved under a fresh random name before the old file is deleted.
				// An empty userPhoto sets the stored name to null.
				if(user.getPhotoChangeTime() != photoChangeTime){
					updateFlag = true;
					String picName = null;
					if(!StringUtils.isNull(userPhoto)){
						URL pictureUrl = new URL(RenraBexApplication.IMG_URL+userPhoto);
						Bitmap bitmap = FileUtils.downloadPhoto(pictureUrl);
						picName = UUID.randomUUID()+".jpg";
						FileUtils.savePhoto(this, bitmap, picName);
						FileUtils.deletePhoto(this, user.getUserPhoto());
					}
					user.setPhotoChangeTime(photoChangeTime);
					user.setUserPhoto(picName);
				}
				// The code image follows the same steps as the photo, keyed on codeChangeTime.
				if(user.getCodeChangeTime() != codeChangeTime){
					updateFlag = true;
					String picName = null;
					if(!StringUtils.isNull(userCode)){
						URL pictureUrl = new URL(RenraBexApplication.IMG_URL+userCode);
						Bitmap bitmap = FileUtils.downloadPhoto(pictureUrl);
						picName = UUID.randomUUID()+".jpg";
						FileUtils.savePhoto(this, bitmap, picName);
						FileUtils.deletePhoto(this, user.getUserCode());
					}
					user.setCodeChangeTime(codeChangeTime);
					user.setUserCode(picName);
				}
				user.setStatus(status);
				if(updateFlag) {
					userDao.update(writeDB, user);
				}
			} else {
				// A user not yet stored locally is inserted with both images downloaded where
				// their paths are non-empty.
				String picName = null;
				if(!StringUtils.isNull(userPhoto)){
					URL pictureUrl = new URL(RenraBexApplication.IMG_URL+userPhoto);
					Bitmap bitmap = FileUtils.downloadPhoto(pictureUrl);
					picName = UUID.randomUUID()+".jpg";
					FileUtils.savePhoto(this, bitmap, picName);
				}
				String codeName = null;
				if(!StringUtils.isNull(userCode)){
					URL pictureUrl = new URL(RenraBexApplication.IMG_URL+userCode);
					Bitmap bitmap = FileUtils.downloadPhoto(pictureUrl);
					codeName = UUID.randomUUID()+".jpg";
					FileUtils.savePhoto(this, bitmap, codeName);
				}
				user = new User(userId, userLoginName, userName, picName, codeName, sex, 
						createTime, updateTime, photoChangeTime, codeChangeTime);
				user.setStatus(status);
				userDao.insert(writeDB, user);
			}
			//保存拼音信息
			NamePinyinDao pinyinDao = new NamePinyinDao();
			// The pinyin rows are written inside the same transaction, so they roll back together
			// with the profile.
			pinyinDao.savePinyin(this, readDB, writeDB, userName);
			// This line is reached only when nothing above threw; without it, endTransaction
			// discards every write.
			writeDB.setTransactionSuccessful();
		}finally{
			writeDB.endTransaction();
		}
		Log.d(TAG, "保存个人信息完成");
	}
	
	private void back(){
		finish();
	}
	
}
