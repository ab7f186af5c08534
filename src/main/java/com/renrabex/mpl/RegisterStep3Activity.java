/*
 * Finishes sign-up by collecting a name, password and optional inviter phone, and posting them
 * with the phone and captcha from the launching Intent's extras to the activate endpoint on a
 * worker thread. On a success code the worker first copies the returned user into the local SQLite
 * tables in one transaction and stores login details in the shared preferences. It then hands a
 * result code to a main-thread Handler. The Handler closes the progress dialog and opens the list
 * screen, opens the login screen, or shows a toast. The launching Intent must carry extras, since
 * onCreate reads from them directly.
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
import android.widget.Button;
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

public class RegisterStep3Activity extends Activity {

	public static final String TAG = "RegisterStep3Activity";
	private EditText etInviterPhone;
	
	private View backButton;
	private Button btnRight;
	
	private EditText userNameEditText;
	private EditText passwordEditText;
	/**
	 * Extras of the launching Intent. They are read in onCreate and by the worker thread, and are
	 * forwarded unchanged to LoginActivity when the number is already activated.
	 */
	private Bundle bundle;
	
	/**
	 * Result codes placed in Message.what by the worker. A Message whose what was never set keeps
	 * 0, which matches none of them and reaches the Handler's default branch.
	 */
	public static final int SUCCESS = 1;	//注册成功，并登录
	public static final int ACTIVATED = 2;	//用户已经激活
	public static final int FAIL		= -1;	//注册失败
	
	/**
	 * Created anew on each valid submit. It is nulled in onDestroy, so a result arriving after
	 * destruction skips the dismiss call.
	 */
	private SweetAlertDialog sweetAlertDialog ;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.register_step3);
		Intent intent = getIntent();
		bundle = intent.getExtras();
		userNameEditText = ((EditText)findViewById(R.id.input_your_name_edit));
		// Prefills the name when an earlier step passed one. The inviter phone below is prefilled
		// the same way.
		String userName = bundle.getString("userName");
		if(!StringUtils.isNull(userName)){
			userNameEditText.setText(userName);
		}
		
		passwordEditText = ((EditText)findViewById(R.id.set_password_edit));
		
		//邀请人手机号码
		etInviterPhone = ((EditText)findViewById(R.id.et_inviter_phone));
		String inviterPhone = bundle.getString("inviterPhone");
		if(!StringUtils.isNull(inviterPhone)){
			etInviterPhone.setText(inviterPhone);
		}
		
		//返回按钮
		ViewStub leftStub  = (ViewStub)findViewById(R.id.layout_top_bar_left_stub); 
		// The stub must be inflated before the lookup, because ib_left only exists in the
		// hierarchy after inflation. The right-button stub follows the same rule.
		leftStub.inflate();
		backButton = (ImageButton) findViewById(R.id.ib_left);
		
		backButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				back();
			}
		});
		
		//完成按钮
		ViewStub rightButtonStub  = (ViewStub)findViewById(R.id.layout_top_bar_right_button_stub); 
		rightButtonStub.inflate();
		btnRight = (Button) findViewById(R.id.btn_right);
		btnRight.setText("完成");
		btnRight.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finishRegister();
			}
		});
		
		
		//标题
		TextView tvTitle = (TextView) findViewById(R.id.tv_title);
		tvTitle.setText(R.string.input_your_data);
		
		RenraBexApplication renraBexApplication = (RenraBexApplication) getApplication();
		// Registers this screen in the application's activity cache.
		renraBexApplication.addActivityCache(this);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// On a finger-down event the keyboard is hidden when RenraBexApplication.isShouldHideInput
		// decides the touch is outside the focused view. The event is then dispatched normally, so
		// the touched view still receives it.
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			View v = getCurrentFocus();
			if (RenraBexApplication.isShouldHideInput(v, ev)) {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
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
		this.sweetAlertDialog = null;
	}

	/**
	 * 完成注册
	 */
	private void finishRegister() {
		// Name is checked before password, so an empty form reports only the missing name. The
		// inviter phone is optional and never checked.
		if(TextUtils.isEmpty(userNameEditText.getText())){
			Toast.makeText(this, "请输入你的姓名", Toast.LENGTH_SHORT).show();
		}else if(TextUtils.isEmpty(passwordEditText.getText())){
			Toast.makeText(this, "请输入密码", Toast.LENGTH_SHORT).show();
		}else{
			sweetAlertDialog = new SweetAlertDialog(this,SweetAlertDialog.PROGRESS_TYPE).setTitleText("正在验证中");
			sweetAlertDialog.setCancelable(false);
			sweetAlertDialog.show();
			// The HTTP call, JSON parsing, image downloads and database writes all run on this
			// thread. Only the Handler touches the UI afterwards.
			new Thread() {
				

				@Override
				public void run() {
					final String phone = bundle.getString("phone");
					// msg.what stays 0 unless a branch below sets it. If the post, parsing or
					// updateUser throws, the finally block still sends it, and the user sees the
					// timeout toast.
					Message msg = new Message();
					NameValuePair loginNameParam = new NameValuePair() {
						
						@Override
						public String getValue() {
							return phone;
						}
						
						@Override
						public String getName() {
							return "loginName";
						}
					};
					NameValuePair captchaParam = new NameValuePair() {
						
						@Override
						public String getValue() {
							return bundle.getString("captcha");
						}
						
						@Override
						public String getName() {
							return "captcha";
						}
					};
					NameValuePair userName = new NameValuePair() {
						
						@Override
						public String getValue() {
							// The value is read from the EditText when the HTTP helper calls
							// getValue, not captured at click time. The password and inviter pairs
							// behave the same way.
							return userNameEditText.getText().toString();
						}
						
						@Override
						public String getName() {
							return "userName";
						}
					};
					NameValuePair password = new NameValuePair() {
						
						@Override
						public String getValue() {
							return passwordEditText.getText().toString();
						}
						
						@Override
						public String getName() {
							return "password";
						}
					};
					NameValuePair inviterPhone = new NameValuePair() {
						
						@Override
						public String getValue() {
							return etInviterPhone.getText().toString();
						}
						
						@Override
						public String getName() {
							return "inviterPhone";
						}
					};
					String url = RenraBexApplication.URL
							+ "/api/user/activate.json";
					try {
						// The response must be a JSON object with an int "code" and a string
						// "message", otherwise the catch blocks leave msg.what at 0.
						String result = HttpClientUtils.editTokenPost(url, loginNameParam,captchaParam,userName,password,inviterPhone);
						Log.d(TAG, result);
						
						JSONObject jsonObject = new JSONObject(result);
						int code = jsonObject.getInt("code");
						String message = jsonObject.getString("message");
						// Code 0 means activated and logged in, and 1004 means the number was
						// already activated. Any other code is a failure whose server message is
						// passed to the Handler as msg.obj.
						if(code == 0){
							// Local data is saved before the preferences. If updateUser throws, no
							// preference is written and the Handler shows the timeout toast.
							updateUser(jsonObject);
							JSONObject object = jsonObject.getJSONObject("user");
							
							//登录成功，保存loginName和userId
							SharedPreferences.Editor editor = RenraBexApplication.sharedPreferences.edit();
							//保存登陆日期
							SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd", Locale.CHINA);
							// Stores today's date as eight digits, year then month then day, in a
							// static field of LoginActivity.
							LoginActivity.loginDate = dateFormat.format(new Date());
							editor.putString("lastPhone",phone);
							editor.putString("ppd", passwordEditText.getText().toString());
							editor.putLong("lastUserId", object.getLong("userId"));
							// commit writes synchronously, which is acceptable here because this
							// runs off the main thread.
							editor.commit();
							
							msg.what = SUCCESS;
						}else if(code == 1004){
							msg.what = ACTIVATED;
						}else{
							msg.what = FAIL;
							msg.obj = message;
						}
						
					} catch (JSONException e) {
						Log.e(TAG, "JSON数据解析出错",e);
					} catch (Exception e) {
						Log.e(TAG, "激活用户出错",e);
					}finally{
						handler.sendMessage(msg);
					}
				}

				
			}.start();
		}
	}
	
	/**
	 * 更新用户的个人信息
	 * @param jsonObject
	 * @throws JSONException
	 * @throws IOException
	 */
	private void updateUser(JSONObject jsonObject) throws JSONException,
			IOException {
		Log.d(TAG,"开始修改个人信息");
		//查询
		SQLiteDatabase readDatabase = RenraBexApplication.databaseHelper.getReadableDatabase();
		SQLiteDatabase writeableDatabase = RenraBexApplication.databaseHelper.getWritableDatabase();
		//开启事务
		writeableDatabase.beginTransaction();
		try {
			
			JSONObject userJson = jsonObject.getJSONObject("user");
			long userId = userJson.getLong("userId");
			// optLong and optInt return 0 for absent keys, so a missing timestamp compares as 0
			// against the stored value.
			long updateTime = userJson.optLong("updateTime");
			long photoChangeTime = userJson.optLong("imageChangeTime");
			long codeChangeTime = userJson.optLong("codeChangeTime");
			String loginName = userJson.optString("loginName");
			int sex = userJson.optInt("sex");
			String userName = userJson.optString("userName");
			String userPhoto = userJson.optString("userImage");
			String userCode = userJson.optString("userCode");
			long createTime = userJson.optLong("createTime");
			int status = userJson.optInt("status");
			//保存用户的电话
			JSONArray userPhoneArray = userJson.optJSONArray("userPhones");
			// Phones are replaced only when the array is present. An absent array keeps the
			// existing rows, while an empty array deletes them all.
			if(userPhoneArray != null){
				UserPhoneDao userPhoneDao = new UserPhoneDao();
				//先删除已经有的数据
				userPhoneDao.deleteByUserId(writeableDatabase, userId);
				//然后重新插入一遍
				for (int i = 0; i < userPhoneArray.length(); i++) {
					JSONObject phoneJson = userPhoneArray.getJSONObject(i);
					long phoneId = phoneJson.getLong("phoneId");
					String phoneNumber = phoneJson.getString("phoneNumber");
					int phoneType = phoneJson.optInt("phoneType");
					userPhoneDao.insert(writeableDatabase, phoneId, userId, phoneNumber, phoneType);
				}
			}
			
			//保存用户标签
			JSONArray tagsArray = userJson.optJSONArray("userTags");
			// Tags follow the same rule as phones: delete all, then reinsert, and only when the
			// array is present.
			if(tagsArray != null){
				TagDao tagDao = new TagDao();
				//先删除
				tagDao.deleteUserTagByUserId(writeableDatabase, userId);
				//然后重新插入一遍
				for (int i = 0; i < tagsArray.length(); i++) {
					JSONObject tagJson = tagsArray.getJSONObject(i);
					long tagId = tagJson.getLong("tagId");
					int dataType = tagJson.getInt("dataType");
					String tagName = tagJson.optString("tagName");
					String tagValue = tagJson.getString("tagValue");
					tagDao.insertUserTag(writeableDatabase, tagId, userId, dataType, tagName, tagValue);
				}
				
			}
			
			UserDao userDao = new UserDao();
			User user = userDao.queryUserByUserId(readDatabase, userId);
			
			
			//如果本地user不为空,则需要判断
			//判断用户属性是否被修改
			if(user != null){
				boolean updateUser = false;
				boolean updatePhoto = false;
				boolean updateCode = false;
				//判断修改时间是否相等
				if(user.getUpdateTime() != updateTime){//当修改时间不相等的时候
						//保存属性
						updateUser = true;
						user.setUpdateTime(updateTime);
						user.setLoginName(loginName);
						user.setSex(sex);
						user.setUserName(userName);
				}
				
				//判断头像修改时间是否相等
				if(user.getPhotoChangeTime() != photoChangeTime ){
					//修改头像
					updatePhoto = true;
					String photoName = null;
					// With an empty image path, photoName stays null, so the stored photo name is
					// cleared and no download happens.
					if(!StringUtils.isNull(userPhoto)){//不为空则网络获取
						//从网络中获取
						URL fileUrl = new URL(RenraBexApplication.IMG_URL
								+ userPhoto  );
		
						// 调用BitmapFactory的decodeStream()函数进行解析得到bitmap对象
						Bitmap bitmap = FileUtils.downloadPhoto(fileUrl);
						//保存该头像
						photoName = UUID.randomUUID() +".jpg";
						FileUtils.savePhoto(this, bitmap, photoName);
						//删除之前的
						FileUtils.deletePhoto(this, user.getUserPhoto());
					}
					user.setPhotoChangeTime(photoChangeTime);
					user.setUserPhoto(photoName);
				}
				//判断二维码的修改时间是否相等
				if(user.getCodeChangeTime() != codeChangeTime){
					updateCode = true;
					String photoCode = null;
					if(!StringUtils.isNull(userCode)){//不为空则网络获取
						//从网络中获取
						URL fileUrl = new URL(RenraBexApplication.IMG_URL
								+ userCode  );
		
						// 调用BitmapFactory的decodeStream()函数进行解析得到bitmap对象
						Bitmap bitmap = FileUtils.downloadPhoto(fileUrl);
						photoCode = UUID.randomUUID()+".jpg";
						FileUtils.savePhoto(this, bitmap, photoCode);
						//删除之前的
						FileUtils.deletePhoto(this, user.getUserCode());
						
					}
					user.setCodeChangeTime(codeChangeTime);
					user.setUserCode(photoCode);
				}
				// Status is always set on the object, but the row is written only when one of the
				// three flags is true.
				user.setStatus(status);
				if(updateUser || updatePhoto || updateCode){
					userDao.update(writeableDatabase, user);
				}
			}else{//当user不存在时
				//从网络中获取
				String photoName = null;
				if(!StringUtils.isNull(userPhoto)){
					URL fileUrl = new URL(RenraBexApplication.IMG_URL
							+ userPhoto  );
					Bitmap bitmap = FileUtils.downloadPhoto(fileUrl);
					photoName = UUID.randomUUID()+".jpg";
					FileUtils.savePhoto(this, bitmap, photoName);
				}
				
				String photoCode = null;
				if(!StringUtils.isNull(userCode)){
					//从网络中获取
					URL fileUrl2 = new URL(RenraBexApplication.IMG_URL
							+ userCode);
	
					// 调用BitmapFactory的decodeStream()函数进行解析得到bitmap对象
					Bitmap bitmap = FileUtils.downloadPhoto(fileUrl2);
					photoCode = UUID.randomUUID()+".jpg";
					FileUtils.savePhoto(this, bitmap, photoCode);
				}
				user = new User(userId, loginName, userName, photoName, photoCode, sex, createTime, updateTime, photoChangeTime, codeChangeTime);
				user.setStatus(status);
				userDao.insert(writeableDatabase, user);
			}
			
			
			//保存拼音数据表
			NamePinyinDao namePinyinDao = new NamePinyinDao();
			// Saves the pinyin data for the server-side userName inside the same transaction, so
			// it is rolled back with the other writes.
			namePinyinDao.savePinyin(this,readDatabase, writeableDatabase, userName);
			writeableDatabase.setTransactionSuccessful();
		} finally {
			writeableDatabase.endTransaction();
		}
		Log.d(TAG,"保存个人信息完成");
	}
	
	/**
	 * Built during field initialisation on the main thread, so its callback runs on the UI thread
	 * no matter which thread sends the message.
	 */
	private Handler handler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			//取消进度窗口
			if(sweetAlertDialog != null){
				sweetAlertDialog.dismissWithAnimation();
			}
			switch (msg.what) {
			case SUCCESS:
				Toast.makeText(RegisterStep3Activity.this, "注册成功，自动登录通讯录", Toast.LENGTH_LONG).show();
				Intent intent = new Intent(RegisterStep3Activity.this,ListTabActivity.class);
				startActivity(intent);
				break;
			case ACTIVATED:
				Toast.makeText(RegisterStep3Activity.this, "此号码已注册成功，请登录", Toast.LENGTH_LONG).show();
				intent = new Intent(RegisterStep3Activity.this,LoginActivity.class);
				// Passes the same extras, including the phone, on to the login screen.
				intent.putExtras(bundle);
				startActivity(intent);
				break;
			case FAIL:
				// Only FAIL messages carry msg.obj, which holds the server's message string.
				Toast.makeText(RegisterStep3Activity.this, msg.obj.toString(),
						Toast.LENGTH_SHORT).show();
				break;
			// Reached when msg.what stayed 0 because an exception interrupted the worker.
			default:
				Toast.makeText(RegisterStep3Activity.this, "网络连接超时", Toast.LENGTH_SHORT).show();
				break;
			}
			return true;
		}
	});

	/**
	 * 后退
	 */
	private void back(){
		// Closes only this screen; the activity stays registered in the application's cache.
		finish();
	}
}
