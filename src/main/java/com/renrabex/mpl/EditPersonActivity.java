/*
 * Lets the signed-in user edit their name, sex and extra phone numbers, view their tags, and sign
 * out. onCreate fills the form from the User passed in the intent. A background thread then reads
 * the stored extra phones and tags and posts back to the main thread, which builds the rows and
 * only then wires the add-tag and save buttons. Saving sends the form as JSON to the server off
 * the main thread. On success, updateUser rewrites the local user, phone and pinyin rows in one
 * transaction, and the handler closes the progress dialog and finishes with a result code.
 */
package com.renrabex.mpl;

import android.annotation.SuppressLint;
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
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewStub;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.baidu.BaiduPushUtils;
import com.baidu.android.pushservice.PushManager;
import com.renrabex.mpl.dao.NamePinyinDao;
import com.renrabex.mpl.dao.TagDao;
import com.renrabex.mpl.dao.UserDao;
import com.renrabex.mpl.dao.UserPhoneDao;
import com.renrabex.mpl.network.HttpClientUtils;
import com.renrabex.mpl.po.User;
import com.renrabex.mpl.po.UserTag;
import com.renrabex.mpl.utils.FileUtils;
import com.renrabex.mpl.utils.StringUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.URL;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @desc   编辑个人资料Activity
 */
public class EditPersonActivity extends Activity {
	public static final String TAG = "EditPersonActivity";
	/**
	 * Message codes for the save result; if the save thread throws, what stays at 0 and the
	 * handler's default branch runs instead.
	 */
	private static final int SUCCESS = 1;
	private static final int FAIL = -1;
	private View backButton;
	private Button btnRight;// 右边按钮

	private View tvLogOff;// 退出登录
	private ImageView ivPersonSexMale;
	private ImageView ivPersonSexFemale;
	private EditText etPersonName;// 用户名称
	private TextView tvMainPhone;// 主账号
	private LinearLayout llPersonSex;
	private LinearLayout llPhone;// 联系电话布局
	private LinearLayout llTagItem;// 标签布局

	private RenraBexApplication renraBexApplication;
	private LayoutInflater layoutInflater;
	private User user;
	private long userId;
	/**
	 * Chosen sex, 1 for male and 2 for female; it stays 0 when the passed user has neither value
	 * and no icon is tapped, and it is sent as is on save.
	 */
	private int sex;// 性别
	/**
	 * Extra numbers looked up by the main login name; null means none. They are only used to seed
	 * the phone rows.
	 */
	private String[] otherPhones;
	
	private UserDao userDao;
	private UserPhoneDao userPhoneDao;
	private NamePinyinDao namePinyinDao;
	private TagDao tagDao;
	
	/**
	 * Tags from the latest setTagsValue call; AddTagActivity receives this list, so it always
	 * reflects the most recent reload.
	 */
	private List<UserTag> userTagList;
	/**
	 * Progress dialog for a save; the handler dismisses it whatever the outcome.
	 */
	private SweetAlertDialog sweetAlertDialog;
	private SharedPreferences sharedPreferences;
	
	// 异步消息处理器
	private Handler handler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			// 删除进度条对话框
			if (sweetAlertDialog != null) {
				sweetAlertDialog.dismiss();
			}

			// SUCCESS returns EDIT_PERSON_SUCCESS_CODE to the caller and closes the screen. FAIL
			// shows the server message carried in msg.obj. Any other value, including a message
			// whose what was never set because the save threw, is reported as a network timeout.
			switch (msg.what) {
			case SUCCESS:
				Toast.makeText(EditPersonActivity.this, "修改个人信息成功", Toast.LENGTH_LONG).show();
				setResult(RenraBexApplication.EDIT_PERSON_SUCCESS_CODE);
				finish();
				break;
			case FAIL:
				Toast.makeText(EditPersonActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
				break;
			default:
				Toast.makeText(EditPersonActivity.this, "网络连接超时", Toast.LENGTH_SHORT).show();
				break;
			}
			return true;
		}
	});

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.person_edit);
		
		renraBexApplication = (RenraBexApplication) getApplication();
		layoutInflater = getLayoutInflater();
		sharedPreferences = getSharedPreferences("renraBex", MODE_PRIVATE);
		namePinyinDao = new NamePinyinDao();
		userDao = new UserDao();
		userPhoneDao = new UserPhoneDao();
		tagDao = new TagDao();

		// The caller must put a Serializable User under "user"; its id and login name drive every
		// later query.
		user = (User) this.getIntent().getExtras().getSerializable("user");
		userId = user.getUserId();

		ViewStub topBarLeftViewStub = (ViewStub) findViewById(R.id.layout_top_bar_left_stub);
		// Each stub must be inflated before findViewById can find the back button and right button
		// it contains.
		topBarLeftViewStub.inflate();

		backButton = (ImageButton) findViewById(R.id.ib_left);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				back();
			}
		});

		ViewStub topBarRightViewStub = (ViewStub) findViewById(R.id.layout_top_bar_right_button_stub);
		topBarRightViewStub.inflate();

		btnRight = (Button) findViewById(R.id.btn_right);

		TextView tvTitle = (TextView) findViewById(R.id.tv_title);
		tvTitle.setText("编辑个人资料");
		etPersonName = (EditText) findViewById(R.id.et_person_name);
		etPersonName.setText(user.getUserName());// 默认姓名
		// Puts the cursor after the existing name so typing appends; getUserName must not return
		// null here.
		etPersonName.setSelection(user.getUserName().length());// 将光标移至文字末尾
		llPersonSex = (LinearLayout) findViewById(R.id.ll_person_sex);
		ivPersonSexMale = (ImageView) findViewById(R.id.iv_person_sex_male);
		ivPersonSexFemale = (ImageView) findViewById(R.id.iv_person_sex_female);

		// Highlights the stored sex; for any value other than 1 or 2, neither icon is highlighted
		// and sex stays 0.
		if (user.getSex() == 1) {// 男
			llPersonSex.setBackgroundResource(R.drawable.set_select_back1);
			ivPersonSexMale.setImageResource(R.drawable.set_male_1);
			sex = 1;
		}else if (user.getSex() == 2) {// 女
			llPersonSex.setBackgroundResource(R.drawable.set_select_back2);
			ivPersonSexFemale.setImageResource(R.drawable.set_female_1);
			sex = 2;
		}

		// Each tap swaps the background and both icons so only the chosen side looks selected, and
		// records the choice for the next save.
		ivPersonSexMale.setOnClickListener(new View.OnClickListener() {// 设置男

					@Override
					public void onClick(View v) {
						llPersonSex.setBackgroundResource(R.drawable.set_select_back1);
						ivPersonSexMale.setImageResource(R.drawable.set_male_1);
						ivPersonSexFemale.setImageResource(R.drawable.set_female_2);

						sex = 1;
					}
				});

		ivPersonSexFemale.setOnClickListener(new View.OnClickListener() {// 设置女

					@Override
					public void onClick(View v) {
						llPersonSex.setBackgroundResource(R.drawable.set_select_back2);
						ivPersonSexMale.setImageResource(R.drawable.set_male_2);
						ivPersonSexFemale.setImageResource(R.drawable.set_female_1);

						sex = 2;
					}
				});

		tvMainPhone = (TextView) findViewById(R.id.tv_main_phone);
		tvMainPhone.setText(user.getLoginName());

		llPhone = (LinearLayout) findViewById(R.id.ll_phone);
		llTagItem = (LinearLayout) findViewById(R.id.ll_tag_item);

		// Reads the stored phones off the main thread, then posts all view work to the handler,
		// whose queue runs on the main thread where views may be touched.
		new Thread(new Runnable() {

			@Override
			public void run() {
				final SQLiteDatabase readableDatabase = RenraBexApplication.databaseHelper.getReadableDatabase();
				otherPhones = userPhoneDao.queryOtherPhonesByMainPhone(readableDatabase, user.getLoginName());
				// 应该给主线程发送消息，更新设置页面内容
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (otherPhones != null) {
							for (String otherPhone : otherPhones) {
								addPhoneItem(otherPhone);
							}
						}
						// The tag query runs here on the main thread, using the database handle
						// opened by the worker thread.
						setTagsValue(readableDatabase);
						
						// The add-tag and save listeners are attached only after the stored phone
						// rows are in llPhone, so a save always sends the numbers already listed.
						findViewById(R.id.add_tag).setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										Intent intent = new Intent(EditPersonActivity.this, AddTagActivity.class);
										Bundle bundle = new Bundle();
										bundle.putSerializable("userTagList", (Serializable)userTagList);
										bundle.putLong("userId", userId);
										intent.putExtras(bundle);
										// Request code 1; onActivityResult checks only the result
										// code.
										startActivityForResult(intent, 1);
									}
								});
						
						btnRight.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								updatePerson();
							}
						});
					}
				});
			}
		}).start();

		llPhone.findViewById(R.id.add_item).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Null gives a blank row for a new number.
				addPhoneItem(null);
			}
		});

		tvLogOff = findViewById(R.id.tv_log_off);
		tvLogOff.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// This local dialog shadows the field, so the handler never touches it.
				final SweetAlertDialog sweetAlertDialog = new SweetAlertDialog(EditPersonActivity.this);
				sweetAlertDialog.setTitleText("退出登录");
				sweetAlertDialog.setContentText("亲，你确定要退出登录吗？");
				sweetAlertDialog.setCancelText("取消");
				sweetAlertDialog.setConfirmText("确定");
				sweetAlertDialog.setCancelable(false);
				sweetAlertDialog.setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
					@Override
					public void onClick(SweetAlertDialog sweetAlertDialog) {
						sweetAlertDialog.dismissWithAnimation();
					}
				});
				sweetAlertDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
					@Override
					public void onClick(SweetAlertDialog sweetAlertDialog) {
						sweetAlertDialog.dismiss();
						// Stores the text "null" as the token; commit writes it synchronously
						// before the login screen opens.
						SharedPreferences.Editor editor = sharedPreferences.edit();
		       			editor.putString("token", "null");
		       			editor.commit();
		       			
		       			Intent intent = new Intent(EditPersonActivity.this, LoginActivity.class);
		       			startActivity(intent);
		                //停止推送服务
		                if (BaiduPushUtils.hasBind(renraBexApplication)) {
		                    PushManager.stopWork(renraBexApplication);
		                    BaiduPushUtils.setBind(renraBexApplication, false);
		                }
		                // Also closes the tab screen, so back from login does not return into the
		                // signed-in screens.
		                if (ListTabActivity.instance != null) {
							ListTabActivity.instance.finish();
						}
		       			finish();
					}
				});
				sweetAlertDialog.show();
			}
		});
	}

	// 获取修改后返回的数据
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only a TAG_CHANGED result reloads the tags; the database is opened on a worker thread,
		// and the query and row rebuild run on the main thread.
		if (resultCode == RenraBexApplication.TAG_CHANGED) {
			new Thread(new Runnable() {

				@Override
				public void run() {
					final SQLiteDatabase readableDatabase = RenraBexApplication.databaseHelper.getReadableDatabase();
					// 应该给主线程发送消息，更新设置页面内容
					handler.post(new Runnable() {
						@Override
						public void run() {
							setTagsValue(readableDatabase);
						}
					});
				}
			}).start();
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// On each press, hides the soft keyboard when RenraBexApplication.isShouldHideInput
		// accepts the focused view and touch, then dispatches the press normally.
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			// 获得当前得到焦点的View
			View currentFocusView = getCurrentFocus();
			if (RenraBexApplication.isShouldHideInput(currentFocusView, ev)) {
				InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				if (inputMethodManager != null) {
					inputMethodManager.hideSoftInputFromWindow(currentFocusView.getWindowToken(), 0);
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
		sweetAlertDialog = null;
	}

	@SuppressLint("InflateParams")
	private void setTagsValue(SQLiteDatabase readableDatabase) {
		// Clears and rebuilds the tag rows so a reload does not duplicate them; the query must
		// return a non-null list.
		userTagList = tagDao.queryUserTagByUserId(readableDatabase, userId);
		llTagItem.removeAllViews();
		if(userTagList.size()>0){
			for (UserTag userTag : userTagList) {
				View tagItem = layoutInflater.inflate(R.layout.tag_item2, null);
				TextView tvTagKey = (TextView) tagItem.findViewById(R.id.tv_tag_key);
				TextView tvTagValue = (TextView) tagItem.findViewById(R.id.tv_tag_value);
				tvTagKey.setText(userTag.getTagName());
				tvTagValue.setText(userTag.getTagValue());
				llTagItem.addView(tagItem);
			}
		}
	}

	@SuppressLint("InflateParams")
	private void addPhoneItem(String otherPhone) {
		// Inflates one editable phone row; text that StringUtils.isNull rejects leaves the row
		// blank with a hint. The delete button removes only this row, so the rows in llPhone at
		// save time are exactly the numbers sent.
		final View editLabel = layoutInflater.inflate(R.layout.item_label_edit, null);

		((TextView) editLabel.findViewById(R.id.label_type)).setText("其他号码");
		TextView labelContent = (TextView) editLabel.findViewById(R.id.label_content);
		labelContent.setHint("请输入其他号码");
		if (!StringUtils.isNull(otherPhone)) {
			labelContent.setText(otherPhone);
		}
		View del = editLabel.findViewById(R.id.contact_edit_del);
		del.setVisibility(View.VISIBLE);
		del.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				llPhone.removeView(editLabel);
			}
		});
		llPhone.addView(editLabel);
	}

	/**
	 * 修改个人信息
	 */
	private void updatePerson() {
		// An empty name stops the save with a toast; otherwise a non-cancelable progress dialog
		// blocks input until the handler dismisses it.
		if (TextUtils.isEmpty(etPersonName.getText())) {
			Toast.makeText(this, "请输入用户姓名", Toast.LENGTH_SHORT).show();
		}else {
			sweetAlertDialog = new SweetAlertDialog(EditPersonActivity.this, SweetAlertDialog.PROGRESS_TYPE).setTitleText("正在验证中");
			sweetAlertDialog.setCancelable(false);
			sweetAlertDialog.show();

			new Thread() {
				JSONObject personJsonObject = new JSONObject();
				String result = null;

				@Override
				public void run() {
					// 准备往主线程发送消息
					Message msg = new Message();
					try {
						personJsonObject.put("userName", etPersonName.getText().toString());
						personJsonObject.put("sex", sex);
						JSONArray otherPhoneJsonArray = new JSONArray();
						// Collects each non-empty phone row; any child without a label_content
						// field gives null and is skipped. For example, rows "123", "" and "456"
						// give [{"phoneNumber":"123"},{"phoneNumber":"456"}].
						for (int i = 0; i < llPhone.getChildCount(); i++) {
							View llItemView = llPhone.getChildAt(i);
							EditText otherPhone = (EditText) llItemView.findViewById(R.id.label_content);
							if(otherPhone!=null&&!TextUtils.isEmpty(otherPhone.getText())){
								JSONObject otherPhoneJsonObject = new JSONObject();
								otherPhoneJsonObject.put("phoneNumber", otherPhone.getText().toString());
								otherPhoneJsonArray.put(otherPhoneJsonObject);
							}
						}
						personJsonObject.put("userPhones", otherPhoneJsonArray);
						Log.d(TAG, personJsonObject.toString());
						// The body is the JSON text encoded as UTF-8, posted through
						// HttpClientUtils.tokenUploadFile to the modify endpoint.
						InputStream inputStream = new ByteArrayInputStream(personJsonObject.toString().getBytes("UTF-8"));
						String requestURL = RenraBexApplication.URL + "/api/user/modify.json";
						result = HttpClientUtils.tokenUploadFile(EditPersonActivity.this, inputStream, requestURL);
						JSONObject resultObject = new JSONObject(result);
						Log.d(TAG, result);

						// The reply must hold an integer code and a string message. Code 0 runs
						// updateUser before SUCCESS is sent, so local data is saved before the
						// screen closes; any other code sends FAIL with the server message.
						int code = resultObject.getInt("code");
						String message = resultObject.getString("message");
						if (code == 0) {
							// 修改个人资料成功
							updateUser(resultObject);
							msg.what = SUCCESS;
						}else {
							msg.what = FAIL;
							msg.obj = message;
						}
						
					} catch (JSONException e) {
						Log.e(TAG, "JSON数据解析出错", e);
					}catch (Exception e) {
						Log.e(TAG, "添加联系人出错", e);
					}finally {
						handler.sendMessage(msg);
					}
				}
			}.start();
		}
	}

	// 修改登录人信息保存至本地数据库
	private void updateUser(JSONObject jsonObject) throws JSONException, IOException {
		// Runs on the save thread and wraps every write in one transaction on the writable handle.
		// Any exception, including a failed image download, skips setTransactionSuccessful, so
		// endTransaction rolls back and the exception reaches updatePerson's catch.
		final SQLiteDatabase readableDatabase = RenraBexApplication.databaseHelper.getReadableDatabase();
		final SQLiteDatabase writeableDatabase = RenraBexApplication.databaseHelper.getWritableDatabase();
		// 开始事务
		writeableDatabase.beginTransaction();
		try {
			JSONObject userJsonObject = jsonObject.getJSONObject("user");
			long userId = userJsonObject.getLong("userId");
			// userId is required, while the opt getters give 0 or an empty string for missing
			// fields.
			long updateTime = userJsonObject.optLong("updateTime");
			long imageChangeTime = userJsonObject.optLong("imageChangeTime");
			long codeChangeTime = userJsonObject.optLong("codeChangeTime");
			String loginName = userJsonObject.optString("loginName");
			int sex = userJsonObject.optInt("sex");
			String userName = userJsonObject.optString("userName");
			String _userImage = userJsonObject.optString("userImage");
			String _userCode = userJsonObject.optString("userCode");
			long createTime = userJsonObject.optLong("createTime");
			int status = userJsonObject.optInt("status");
			
			JSONArray userPhones = userJsonObject.optJSONArray("userPhones");
			// Phones are replaced rather than merged: every row for the user is deleted, then each
			// phone in the reply is inserted with its server id. The reply must include a
			// userPhones array.
			userPhoneDao.deleteByUserId(writeableDatabase, userId);
			for (int i = 0; i < userPhones.length(); i++) {
				JSONObject userPhone = userPhones.getJSONObject(i);
				long phoneId = userPhone.getLong("phoneId");
				String phoneNumber = userPhone.getString("phoneNumber");
				int phoneType = userPhone.optInt("phoneType");
				userPhoneDao.insert(writeableDatabase, phoneId, userId, phoneNumber, phoneType);
			}
			
			// An existing row is patched field group by field group; otherwise a new user row is
			// built from the reply.
			User localhost_user = userDao.queryUserByUserId(readableDatabase, userId);
			// 查询数据库，如果数据库存在该用户
			if (localhost_user != null) {
				boolean needUpdate = false;
				
				// 如果记录信息有变化
				if (localhost_user.getUpdateTime() != updateTime) {
					needUpdate = true;
					localhost_user.setUpdateTime(updateTime);
					localhost_user.setLoginName(loginName);// 登录名
					localhost_user.setSex(sex);// 性别
					localhost_user.setUserName(userName);// 用户姓名
				}
				
				// A new image time downloads the image under a fresh random .jpg name and deletes
				// the old file. An empty image name sets the photo to null without deleting the
				// old file.
				if (localhost_user.getPhotoChangeTime() != imageChangeTime) {
					needUpdate = true;
					String photoName = null;
					if (!StringUtils.isNull(_userImage)) {
						URL url = new URL(RenraBexApplication.IMG_URL + _userImage);
						Bitmap bitmap = FileUtils.downloadPhoto(url);
						photoName = UUID.randomUUID() + ".jpg";
						FileUtils.savePhoto(EditPersonActivity.this, bitmap, photoName);
						// 删除原有头像
						FileUtils.deletePhoto(this, localhost_user.getUserPhoto());
					}
					localhost_user.setPhotoChangeTime(imageChangeTime);
					localhost_user.setUserPhoto(photoName);
				}
				// Same rule as the photo, applied to the code image and its change time.
				if (localhost_user.getCodeChangeTime() != codeChangeTime) {
					needUpdate = true;
					String userCode = null;
					if (!StringUtils.isNull(_userCode)) {
						URL url = new URL(RenraBexApplication.IMG_URL + _userCode);
						Bitmap bitmap = FileUtils.downloadPhoto(url);
						// 保存本地
						userCode = UUID.randomUUID() + ".jpg";
						FileUtils.savePhoto(EditPersonActivity.this, bitmap, userCode);
						FileUtils.deletePhoto(this, localhost_user.getUserCode());
					}
					localhost_user.setCodeChangeTime(codeChangeTime);
					localhost_user.setUserCode(userCode);
				}
				// Status is always set on the object, but it is only written when some change time
				// differed.
				localhost_user.setStatus(status);
				
				if(needUpdate){
					// 保存
					userDao.update(writeableDatabase, localhost_user);
				}
			} else {// 否则新增用户
				// A new user gets both images downloaded under fresh random names when the reply
				// names them; there is no old file to delete.
				String userImage = null;
				if (!StringUtils.isNull(_userImage)) {
					URL url = new URL(RenraBexApplication.IMG_URL + _userImage);
					Bitmap bitmap = FileUtils.downloadPhoto(url);
					userImage = UUID.randomUUID() + ".jpg";
					FileUtils.savePhoto(EditPersonActivity.this, bitmap, userImage);
				}

				String userCode = null;
				if (!StringUtils.isNull(_userCode)) {
					URL url = new URL(RenraBexApplication.IMG_URL + _userCode);
					Bitmap bitmap = FileUtils.downloadPhoto(url);
					// 保存本地
					userCode = UUID.randomUUID() + ".jpg";
					FileUtils.savePhoto(EditPersonActivity.this, bitmap, userCode);
				}

				localhost_user = new User(userId, loginName, userName, userImage, userCode, sex, createTime, updateTime, imageChangeTime, codeChangeTime);
				localhost_user.setStatus(status);
				userDao.insert(writeableDatabase, localhost_user);
			}

			// 更新拼音库
			namePinyinDao.savePinyin(this, readableDatabase, writeableDatabase, userName);

			// 数据库操作
			writeableDatabase.setTransactionSuccessful();
		} finally {
			// 结束事务
			writeableDatabase.endTransaction();
		}
	}

	// 返回
	private void back() {
		finish();
	}
}
