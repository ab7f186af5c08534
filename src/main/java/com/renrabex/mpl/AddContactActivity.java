/*
 * Screen for adding a contact to a circle passed in the launch extras. The user fills in a name, a
 * main number and any number of extra number rows, and the top-right button validates the first
 * two and starts a background thread that posts them to the server. On a zero code the thread
 * writes the returned contact, its user, phones, downloaded images and name pinyin to the local
 * database in one transaction. It then sends one message to the main-thread handler, which closes
 * the progress dialog, shows a toast and, on success, finishes with result code 2301.
 */
package com.renrabex.mpl;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewStub;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.renrabex.mpl.dao.ContactDao;
import com.renrabex.mpl.dao.NamePinyinDao;
import com.renrabex.mpl.dao.UserDao;
import com.renrabex.mpl.dao.UserPhoneDao;
import com.renrabex.mpl.network.HttpClientUtils;
import com.renrabex.mpl.po.Contact;
import com.renrabex.mpl.po.SimpleCircle;
import com.renrabex.mpl.po.User;
import com.renrabex.mpl.utils.FileUtils;
import com.renrabex.mpl.utils.StringUtils;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 添加联系人页面
 */
public class AddContactActivity extends Activity {
	
	public static final String TAG = "CreateCircleActivity";
	
	/**
	 * Values for Message.what; a fresh Message starts at 0, which matches neither and falls to the
	 * handler's default branch.
	 */
	private static final int SUCCESS = 1;
	
	private static final int FAIL = -1;
	
	private View backButton;
	private Button btnRight;
	private EditText memberName, memberPhone;
	private LinearLayout llPhone;
	private LayoutInflater layoutInflater;
	private Bundle bundle;
	private SimpleCircle simpleCircle;
	
	/**
	 * Progress dialog shown while the request runs; the handler dismisses it and onDestroy clears
	 * it.
	 */
	private SweetAlertDialog sweetAlertDialog;
	/**
	 * Runs on the main thread and receives one message per createContact call, sent from the
	 * worker's finally block.
	 */
	private Handler handler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			if(sweetAlertDialog != null) 
				sweetAlertDialog.dismissWithAnimation();
			
			// 操作完成，处理结果信息
			switch(msg.what) {
				case SUCCESS:
					Toast.makeText(AddContactActivity.this, "添加联系人成功", Toast.LENGTH_LONG).show();
					// 返回结果code，让上级页面刷新
					setResult(2301);
					finish();
					break;
				// msg.obj holds the server's message text, which is set only together with FAIL.
				case FAIL: 
					// 依据服务器返回的异常提示处理
					Toast.makeText(AddContactActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
					break;
				// Reached with what still 0, when the request or parsing threw before what was
				// set, or when saveContact threw after a zero code.
				default:
					Toast.makeText(AddContactActivity.this, "网络连接超时", Toast.LENGTH_SHORT).show();
			}
			
			return true;
		}
		
	});
	
	private ContactDao contactDao;
	private NamePinyinDao namePinyinDao;
	private UserDao userDao;
	private UserPhoneDao userPhoneDao;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_contact);
		
		layoutInflater = getLayoutInflater();
		bundle = getIntent().getExtras();
		// The launching screen must pass a SimpleCircle under simpleCircle; its id is the circleId
		// sent with the request.
		simpleCircle = (SimpleCircle)bundle.getSerializable("simpleCircle");
		
		// 顶部条，左边
		ViewStub topBarLeftViewStub = (ViewStub)
				findViewById(R.id.layout_top_bar_left_stub);
		topBarLeftViewStub.inflate();
		backButton = (ImageButton)findViewById(R.id.ib_left);
		backButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
			
		});
		
		// 顶部条，右边按钮
		ViewStub topBarRightViewStub = (ViewStub)
				findViewById(R.id.layout_top_bar_right_button_stub);
		topBarRightViewStub.inflate();
		btnRight = (Button)findViewById(R.id.btn_right);
		btnRight.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				createContact();
			}
			
		});
		((TextView)findViewById(R.id.tv_title)).setText("添加联系人");
		
		memberName = (EditText)findViewById(R.id.member_name);
		memberPhone = (EditText)findViewById(R.id.member_phone);
		llPhone = (LinearLayout)findViewById(R.id.ll_phone);
		// The add_item view inside llPhone appends one empty extra-number row each time it is
		// tapped.
		llPhone.findViewById(R.id.add_item).setOnClickListener(
				new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						addPhoneItem(null);
					}
					
				});
		
		// The shown DAO calls take the database as an argument, so saveContact can run them all
		// inside one transaction.
		contactDao = new ContactDao();
		namePinyinDao = new NamePinyinDao();
		userDao = new UserDao();
		userPhoneDao = new UserPhoneDao();
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// 判断触动是否要隐藏键盘
		if(ev.getAction() == MotionEvent.ACTION_DOWN) {
			View v = getCurrentFocus();
			if(RenraBexApplication.isShouldHideInput(v, ev)) {
				// 隐藏输入法
				InputMethodManager imm = (InputMethodManager)
						getSystemService(Context.INPUT_METHOD_SERVICE);
				if(imm != null) {
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				}
			}
			
			return super.dispatchTouchEvent(ev);
		}
		
		// Other actions go to the window first and fall back to onTouchEvent when nothing consumed
		// them.
		if(getWindow().superDispatchTouchEvent(ev)) {
			return true;
		}
		return onTouchEvent(ev);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A result arriving after destroy then skips the dismiss, because the handler checks for
		// null.
		sweetAlertDialog = null;
	}
	
	@SuppressLint("InflateParams")
	private void addPhoneItem(String otherPhone) {
		final View editLabel = layoutInflater.inflate(R.layout.item_label_edit, null);
		((TextView)editLabel.findViewById(R.id.label_type)).setText("其他号码");
		TextView labelContent = (TextView)editLabel.findViewById(R.id.label_content);
		labelContent.setHint("请输入其他号码");
		if(!StringUtils.isNull(otherPhone)) 
			labelContent.setText(otherPhone);
		View del = editLabel.findViewById(R.id.contact_edit_del);
		del.setVisibility(View.VISIBLE);
		// Removing the row from llPhone also drops it from the numbers createContact collects.
		del.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				llPhone.removeView(editLabel);
			}
			
		});
		llPhone.addView(editLabel);
	}
	
	/**
	 * 发送请求，请求创建联系人
	 */
	private void createContact() {
		// 先判断输入值合法性
		
		if(TextUtils.isEmpty(memberName.getText())) {
			Toast.makeText(this, "请输入联系人姓名", Toast.LENGTH_SHORT).show();
			return;
		}
		if(TextUtils.isEmpty(memberPhone.getText())) {
			Toast.makeText(this, "请输入联系人主号码", Toast.LENGTH_SHORT).show();
			return;
		}
		
		// 显示提示信息
		sweetAlertDialog = new SweetAlertDialog(this, SweetAlertDialog.PROGRESS_TYPE)
								.setTitleText("正在添加联系人中");
		// Not cancelable, so the dialog stays until the handler dismisses it.
		sweetAlertDialog.setCancelable(false);
		sweetAlertDialog.show();
		
		// 创建线程开始异步请求信息
		new Thread() {
			
			String result = null;
			
			@Override
			public void run() {
				// Sent in finally whatever happens, so the dialog is always closed; what stays 0
				// unless a result code was handled.
				Message msg = new Message();
				
				try {
					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
					
					// Each pair reads its source in getValue, so values are taken when the pair is
					// read, not when it is created.
					NameValuePair nvp = new NameValuePair() {

						@Override
						public String getValue() {
							return String.valueOf(simpleCircle.getCircleId());
						}

						@Override
						public String getName() {
							return "circleId";
						}
						
					};
					nameValuePairs.add(nvp);
					
					nvp = new NameValuePair() {

						@Override
						public String getValue() {
							return memberName.getText().toString();
						}

						@Override
						public String getName() {
							return "memberName";
						}
						
					};
					nameValuePairs.add(nvp);
					
					nvp = new NameValuePair() {

						@Override
						public String getValue() {
							return memberPhone.getText().toString();
						}

						@Override
						public String getName() {
							return "memberPhone";
						}
						
					};
					nameValuePairs.add(nvp);
					
					// Every non-empty label_content field among llPhone's children becomes its own
					// otherPhone pair, so the key repeats once per number; children without that
					// field give null and are skipped.
					for(int i=0; i<llPhone.getChildCount(); i++) {
						final EditText otherPhone = (EditText)llPhone.
								getChildAt(i).findViewById(R.id.label_content);
						if(otherPhone != null && !TextUtils.isEmpty(otherPhone.getText())) {
							nvp = new NameValuePair() {

								@Override
								public String getValue() {
									return otherPhone.getText().toString();
								}

								@Override
								public String getName() {
									return "otherPhone";
								}
								
							};
							nameValuePairs.add(nvp);
						}
					}
					
					// 发送申请
					result = HttpClientUtils.sendTokenPost(AddContactActivity.this, 
							RenraBexApplication.URL + "/api/member/create.json", 
							nameValuePairs.toArray(new NameValuePair[nameValuePairs.size()]));
					// 解析返回的JSON
					JSONObject resultObject = new JSONObject(result);
					Log.d(TAG, result);
					int code = resultObject.getInt("code");
					String message = resultObject.getString("message");
					
					// Code 0 means created; the contact is saved locally before SUCCESS is set, so
					// a save failure leaves what at 0 and shows the default toast.
					if(code == 0) {
						// 将联系人信息保存到本地
						saveContact(resultObject);
						msg.what = SUCCESS;
					
					} else {
						msg.what = FAIL;
						msg.obj = message;
					}
					
				} catch (JSONException e) {
					Log.e(TAG, "JSON数据解析出错", e);
				} catch(Exception e) {
					Log.e(TAG, "添加联系人出错", e);
				} finally {
					handler.sendMessage(msg);
				}
				
			}
			
		}.start();
		
	}
	
	/**
	 * 将联系人信息保存到本地
	 */
	private void saveContact(JSONObject resultObject) 
			throws JSONException, IOException {
		Log.d(TAG, "开始保存联系人信息");
		SQLiteDatabase readabledDatabase = RenraBexApplication.databaseHelper.getReadableDatabase();
		SQLiteDatabase writeableDatabase = RenraBexApplication.databaseHelper.getWritableDatabase();
		// All writes below share this transaction; setTransactionSuccessful is reached only when
		// nothing threw, so endTransaction in finally rolls back a partial save.
		writeableDatabase.beginTransaction();
		try {
			// Expected shape is contact with contactId, circleId and the other fields plus a user
			// object holding userId, names, images, times and userPhones entries of phoneId,
			// phoneNumber and phoneType; missing optional fields default to 0 or an empty string,
			// while contact, user, phoneId and phoneNumber throw JSONException when absent.
			JSONObject contactJsonObject = resultObject.getJSONObject("contact");
			long contactId = contactJsonObject.optLong("contactId"), joinTime = contactJsonObject.optLong("joinTime"),
					updateTime = contactJsonObject.optLong("updateTime");
			int circleId = contactJsonObject.optInt("circleId"), contactType = contactJsonObject.optInt("contactType"),
					shareType = contactJsonObject.optInt("shareType");
			String userNick = contactJsonObject.optString("userNick"), dataVersion = contactJsonObject.optString("dataVersion");
			JSONObject userJsonObject = contactJsonObject.getJSONObject("user");
			// 联系人用户的信息
			int status = userJsonObject.optInt("status"), sex = userJsonObject.optInt("sex");
			String userName = userJsonObject.optString("userName"), loginName = userJsonObject.optString("loginName"),
					userPhoto = userJsonObject.optString("userImage"), userCode = userJsonObject.optString("userCode");
			long userId = userJsonObject.optLong("userId"), 
					userCreateTime = userJsonObject.optLong("createTime"),
					userUpdateTime = userJsonObject.optLong("updateTime"),
					codeChangeTime = userJsonObject.optLong("codeChangeTime"),
					photoChangeTime = userJsonObject.optLong("imageChangeTime");
			
			JSONArray userPhones = userJsonObject.optJSONArray("userPhones");
			// 先删除，然后再保存
			userPhoneDao.deleteByUserId(writeableDatabase, userId);
			for(int i=0; i<userPhones.length(); i++) {
				JSONObject userPhone = userPhones.getJSONObject(i);
				long phoneId = userPhone.getLong("phoneId");
				String phoneNumber = userPhone.getString("phoneNumber");
				int phoneType = userPhone.optInt("phoneType");
				userPhoneDao.insert(writeableDatabase, phoneId, userId, phoneNumber, phoneType);
			}
			
			// 联系人
			Contact contact = new Contact(
					contactId, userId, 
					circleId, contactType, 
					shareType, joinTime, 
					updateTime, dataVersion, 
					userNick);
			contactDao.insert(writeableDatabase, contact);
			// 保存联系人，处理用户
			User user = userDao.queryUserByUserId(readabledDatabase, userId);
			if(user != null) {
				// 先判断用户信息是否要修改并更新
				boolean updateNeeded = false;
				
				// 判断用户基本信息是否要修改
				if(user.getUpdateTime() != userUpdateTime) {
					updateNeeded = true;
					user.setUpdateTime(userUpdateTime);
					user.setLoginName(loginName);
					user.setSex(sex);
					user.setUserName(userName);
				}
				
				// 判断用户头像是否要修改
				if(user.getPhotoChangeTime() != photoChangeTime) {
					updateNeeded = true;
					String path = null;
					if(!StringUtils.isNull(userPhoto)) {
						URL imageUrl = new URL(RenraBexApplication.IMG_URL + userPhoto);
						Bitmap bitmap = FileUtils.downloadPhoto(imageUrl);
						path = UUID.randomUUID().toString() + ".jpg";
						FileUtils.savePhoto(this, bitmap, path);
						FileUtils.deletePhoto(this, user.getUserPhoto());
					}
					user.setPhotoChangeTime(photoChangeTime);
					user.setUserPhoto(path);
				}
				
				// 判断用户名片是否要修改
				if(user.getCodeChangeTime() != codeChangeTime) {
					updateNeeded = true;
					String path = null;
					if(!StringUtils.isNull(userCode)) {
						URL imageUrl = new URL(RenraBexApplication.IMG_URL + userCode);
						Bitmap bitmap = FileUtils.downloadPhoto(imageUrl);
						path = UUID.randomUUID().toString() + ".jpg";
						FileUtils.savePhoto(this, bitmap, path);
						FileUtils.deletePhoto(this, user.getUserCode());
					}
					user.setCodeChangeTime(codeChangeTime);
					user.setUserCode(path);
				}
				
				user.setStatus(status);
				
				// The row is written only if at least one of the three timestamps differed.
				if(updateNeeded) 
					userDao.update(writeableDatabase, user);
				
			} else {
				// Each image is downloaded only when its name is present; otherwise its path stays
				// null in the new user row.
				String path = null;
				if(!StringUtils.isNull(userPhoto)) {
					URL imageUrl = new URL(RenraBexApplication.IMG_URL + userPhoto);
					Bitmap bitmap = FileUtils.downloadPhoto(imageUrl);
					path = UUID.randomUUID().toString() + ".jpg";
					FileUtils.savePhoto(this, bitmap, path);
				}
				String codePath = null;
				if(!StringUtils.isNull(userCode)) {
					URL imageUrl = new URL(RenraBexApplication.IMG_URL + userCode);
					Bitmap bitmap = FileUtils.downloadPhoto(imageUrl);
					codePath = UUID.randomUUID().toString() + ".jpg";
					FileUtils.savePhoto(this, bitmap, codePath);
				}
				// 加入新用户
				user = new User(userId, loginName, userName, path, 
						codePath, sex, 
						userCreateTime, userUpdateTime, 
						photoChangeTime, codeChangeTime);
				user.setStatus(status);
				userDao.insert(writeableDatabase, user);
			}
			
			// 保存拼音
			namePinyinDao.savePinyin(this, readabledDatabase, writeableDatabase, userNick);
			namePinyinDao.savePinyin(this, readabledDatabase, writeableDatabase, userName);
			
			writeableDatabase.setTransactionSuccessful();
		} finally {
			writeableDatabase.endTransaction();
		}
		
		Log.d(TAG, "保存联系人信息完成");
	}
	
}
