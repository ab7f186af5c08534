/*
 * The activity reads a scanned code string from its launching intent and tries three readings in
 * order: a vCard contact, then a circle, then plain text. For a vCard with a name and phone, it
 * shows them with an optional photo, and the save button offers the device phone book plus the
 * user's circles. Picking the phone book adds the contact locally. Picking a circle posts to the
 * server, and on success saveContact writes contact, phones, user and pinyin rows in one
 * transaction before handler closes the screen. For a circle, the button posts a join request
 * whose outcome applyHandler reports; for plain text, it restarts scanning.
 */
package com.renrabex.mpl;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.renrabex.mpl.dao.CircleDao;
import com.renrabex.mpl.dao.ContactDao;
import com.renrabex.mpl.dao.NamePinyinDao;
import com.renrabex.mpl.dao.UserDao;
import com.renrabex.mpl.dao.UserPhoneDao;
import com.renrabex.mpl.network.HttpClientUtils;
import com.renrabex.mpl.po.Circle;
import com.renrabex.mpl.po.Contact;
import com.renrabex.mpl.po.SimpleCircle;
import com.renrabex.mpl.po.User;
import com.renrabex.mpl.po.VCardContact;
import com.renrabex.mpl.service.PersonContactsManager;
import com.renrabex.mpl.utils.CircleUtils;
import com.renrabex.mpl.utils.FileUtils;
import com.renrabex.mpl.utils.StringUtils;
import com.renrabex.mpl.utils.VCardUtils;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScanInviteActivity extends Activity {
	
	/**
	 * Log tag passed to every Log call in this class.
	 */
	public static final String TAG = "CreateCircleActivity";
	/**
	 * Values for Message.what sent by the request threads; a message whose what stays 0 because of
	 * an exception falls to the default branch of both handlers.
	 */
	private static final int SUCCESS = 1;
	private static final int FAIL = -1;
	/**
	 * Read from the "lastUserId" preference, defaulting to 0, and used only to load the circles
	 * offered in the save dialog.
	 */
	private long loginUserId;
	private View backButton ;
	/**
	 * Kept so the rescan button can forward the same extras to ScanActivity.
	 */
	private Bundle bundle;
	private Button bSave;
	private LinearLayout llCode;
	private LinearLayout llCode2;
	private TextView tvCodeText;
	private ImageView ivUserPhoto;
	private TextView tvName;
	private TextView tvPhone;
	private SimpleAdapter circleSimpleAdapter;
	/**
	 * Row 0 is the device phone book entry with circleId 0, and later rows are the user's circles
	 * in DAO order, so the dialog's row index maps straight onto this list.
	 */
	private ArrayList<HashMap<String,Object>> simpleCircleData;
	/**
	 * One progress dialog per request: createContact or joinInCircle assigns it, the handlers
	 * dismiss it, and onDestroy drops the reference.
	 */
	private SweetAlertDialog sweetAlertDialog;
	private ContactDao contactDao;
	private NamePinyinDao namePinyinDao;
	private UserDao userDao;
	private UserPhoneDao userPhoneDao;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		 setContentView(R.layout.scan_code_result);
		 
		 
		 
		 SharedPreferences sharedPreferences = RenraBexApplication.sharedPreferences;
		 loginUserId = sharedPreferences.getLong("lastUserId", 0l);
		 bundle = this.getIntent().getExtras();
		 // The scanned text arrives under the "result" extra and drives all three branches below.
		 String result = bundle.getString("result");
		 // 头部
		 ViewStub topBarLeftViewStub = (ViewStub) findViewById(R.id.layout_top_bar_left_stub);
		 // The back button exists only after the stub is inflated, so inflation must come before
		 // the findViewById call.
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
		// 右侧按钮隐藏
		topBarRightViewStub.setVisibility(View.INVISIBLE);

		TextView titleTextView = (TextView) findViewById(R.id.tv_title);
		titleTextView.setText("扫描二维码");
		 // 视图
		 llCode = (LinearLayout) findViewById(R.id.ll_code);
		 llCode2 = (LinearLayout) findViewById(R.id.ll_code2);
		 tvCodeText = (TextView) findViewById(R.id.tv_code_text);
		 ivUserPhoto = (ImageView) findViewById(R.id.iv_user_photo);
		 tvName = (TextView) findViewById(R.id.tv_name);
		 tvPhone = (TextView) findViewById(R.id.tv_phone);
		 bSave = (Button) findViewById(R.id.b_save);
		 contactDao = new ContactDao();
		 namePinyinDao = new NamePinyinDao();
		 userDao = new UserDao();
		 userPhoneDao = new UserPhoneDao();
		 
		 // The vCard reading is tried first and wins only when both the full name and the cell
		 // number are non-empty; otherwise control falls through to circle parsing.
		 final VCardContact vCardContact = VCardUtils.parseVCardContact(result);
		 if(vCardContact != null && !StringUtils.isNull(vCardContact.getFullName()) 
				 && !StringUtils.isNull(vCardContact.getCell())) {
			 final String photoString = vCardContact.getUserImg();
			 if(!StringUtils.isNull(photoString)) {
				 // The photo is downloaded off the main thread, and the bitmap is handed back
				 // through post because views may only be touched on the UI thread; download
				 // errors are only printed, leaving the default image.
				 new Thread() {
					 public void run() {
						 try {
							// The card carries a path that is appended to the image host prefix.
							URL photoUrl = new URL(RenraBexApplication.IMG_URL + photoString);
							final Bitmap bitmap = FileUtils.downloadPhoto(photoUrl);
							ivUserPhoto.post(new Runnable() {
								
								@Override
								public void run() {
									ivUserPhoto.setImageBitmap(bitmap);
								}
							});
						} catch (MalformedURLException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
					 }
				 }.start();
			 }
			 tvName.setText(vCardContact.getFullName());
			 tvPhone.setText(vCardContact.getCell());
			 
			 SQLiteDatabase readableDatabase = RenraBexApplication.databaseHelper.getReadableDatabase();
			 CircleDao circleDao = new CircleDao();
			 ArrayList<SimpleCircle> simpleCircleList = circleDao.queryAllSimpleCircle(readableDatabase, loginUserId);
			 simpleCircleData = new ArrayList<HashMap<String,Object>>();
			 // The synthetic device entry is prepended with circleId 0, which the click handler
			 // uses to tell it apart from real circles.
			 HashMap<String,Object> hashMap = new HashMap<String, Object>();
			 hashMap.put("circleId", 0);
			 hashMap.put("circleName", "本机");
			 simpleCircleData.add(hashMap);
			 for(SimpleCircle simpleCircle : simpleCircleList) {
				 hashMap = new HashMap<String, Object>();
				 hashMap.put("circleId", simpleCircle.getCircleId());
				 hashMap.put("circleName", simpleCircle.getCircleName());
				 simpleCircleData.add(hashMap);
			 }
			 // Each row binds only circleName into tv_circle_name; circleId stays in the map for
			 // the click handler.
			 circleSimpleAdapter = new SimpleAdapter(this, simpleCircleData, 
					 R.layout.circle_list_item2, 
					 new String[]{"circleName"}, 
					 new int[]{R.id.tv_circle_name});
			 
			 
			 bSave.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					new AlertDialog.Builder(ScanInviteActivity.this).setTitle("选择圈子")  
						.setAdapter(circleSimpleAdapter, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// which is the tapped row index, so row 0 gives circleId 0 and
								// takes the device phone book path.
								int circleId = (int) simpleCircleData.get(which).get("circleId");
								if(circleId == 0) {
									ContentResolver cr = getContentResolver();
									PersonContactsManager personContactsManager = new PersonContactsManager(cr);
									// The lookup uses the name with all whitespace removed, so "Li
									// Ming" is searched as "LiMing", while addContact below stores
									// the name unchanged; any matching row counts as already
									// present.
									Cursor pernsonCursor = personContactsManager.queryPersonPhone(
											vCardContact.getFullName().replaceAll("\\s+", ""), vCardContact.getCell(), "", "");
									try {
										if (pernsonCursor.moveToFirst()) {
											Toast.makeText(ScanInviteActivity.this, "此联系人已在本机中，不需要重复添加", Toast.LENGTH_SHORT).show();
										} else {
											Cursor addPersonInfo = personContactsManager.addContact(vCardContact.getFullName(), 
													vCardContact.getCell(), null, null, null, null,
													null,null);
											// The cursor from addContact is closed straight away;
											// reaching this line is taken as success.
											addPersonInfo.close();
											Toast.makeText(ScanInviteActivity.this, "添加联系人成功", Toast.LENGTH_SHORT).show();
										}
									} catch (RemoteException e) {
										Log.e(TAG, "添加到本机联系人出错", e);
									} catch (OperationApplicationException e) {
										Log.e(TAG, "添加到本机联系人出错", e);
									} finally {
										// Runs on every path, including the two caught exceptions,
										// so the lookup cursor is always released.
										if (pernsonCursor != null) {
											pernsonCursor.close();
										} 
									}
									
								} else {
									// Real circles go through the server, and the result is
									// reported asynchronously via handler.
									createContact(circleId,vCardContact.getFullName(),vCardContact.getCell());
								}
							}
						}).setNegativeButton("关闭", new DialogInterface.OnClickListener() {  
							public void onClick(DialogInterface dialog, int whichButton) {
								dialog.dismiss();
							}
						})
						.show();
				}
			});
			// Returning here keeps a valid vCard from also being parsed as a circle.
			return;
		 }
		 
		 final Circle circle = CircleUtils.parseCircle(result) ;
		 // A circle counts only with a non-zero id and a non-empty name; anything else falls
		 // through to the plain text view.
		 if(circle!= null && !(circle.getCircleId() == 0) && !StringUtils.isNull(circle.getCircleName())) {
			 final String photoString = circle.getCircleImage();
			 if(!StringUtils.isNull(photoString)) {
				 new Thread() {
					 public void run() {
						 try {
							URL photoUrl = new URL(RenraBexApplication.IMG_URL + photoString);
							final Bitmap bitmap = FileUtils.downloadPhoto(photoUrl);
							ivUserPhoto.post(new Runnable() {
								
								@Override
								public void run() {
									ivUserPhoto.setImageBitmap(bitmap);
								}
							});
						} catch (MalformedURLException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
					 }
				 }.start();
			 }
			 // The name and phone views are reused to show the circle number and circle name.
			 tvName.setText("圈子号：" + circle.getCircleId());
			 tvPhone.setText(circle.getCircleName());
			 bSave.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					joinInCircle(circle.getCircleId());
				}
			});
			return;
		 }
		 
		 // Fallback for unrecognised codes: the contact card is hidden and the raw text is shown
		 // instead.
		 llCode.setVisibility(View.GONE);
		 llCode2.setVisibility(View.VISIBLE);
		 tvCodeText.setText(result);
		 bSave.setText("重新扫描");
		 bSave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Rescanning forwards the original extras to ScanActivity and then finishes this
				// screen, so the new scan starts fresh.
				Intent intent = new Intent(ScanInviteActivity.this, ScanActivity.class);
				intent.putExtras(bundle);
				ScanInviteActivity.this.startActivityForResult(intent, 20);
				ScanInviteActivity.this.finish();
			}
		});
	}
	
	 @Override
	 public boolean onTouchEvent(MotionEvent event) {
		 // Only delegates to the default touch handling.
		 return super.onTouchEvent(event);
	 }
	 
	 @Override
	protected void onDestroy() {
		 super.onDestroy();
		 
			// Both handlers check for null before dismissing, so a message arriving after this
			// line skips the dismiss.
			sweetAlertDialog = null;
			
			
	 }
	
	/***
	  * 创建联系人
	  * 
	  * @param circleId
	  * @param name
	  * @param phone
	  */
	 private void createContact(final int circleId, final String name, final String phone) {
		 // Non-cancelable so the user cannot leave the progress state while the request and the
		 // local save are running.
		 sweetAlertDialog = new SweetAlertDialog(ScanInviteActivity.this, SweetAlertDialog.PROGRESS_TYPE)
		 	.setTitleText("正在验证中");
		 sweetAlertDialog.setCancelable(false);
		 sweetAlertDialog.show();
		 
		 new Thread() {
			String result = null;

			@Override
			public void run() {
				// Created before the try so the finally block always sends it; if any exception
				// occurs, what stays 0 and the user sees the timeout toast.
				Message msg = new Message();
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				try {
					// Three form fields are posted: circleId, memberName and memberPhone, each
					// captured from the method's final parameters.
					NameValuePair circleIdPair = new NameValuePair() {
						public String getValue() {
							return String.valueOf(circleId);
						}

						public String getName() {
							return "circleId";
						}
					};
					nameValuePairs.add(circleIdPair);
					NameValuePair memberNamePair = new NameValuePair() {
						public String getValue() {
							return name;
						}

						public String getName() {
							return "memberName";
						}
					};
					nameValuePairs.add(memberNamePair);
					NameValuePair memberPhonePair = new NameValuePair() {
						public String getValue() {
							return phone;
						}

						public String getName() {
							return "memberPhone";
						}
					};
					nameValuePairs.add(memberPhonePair);
					result = HttpClientUtils.sendTokenPost(ScanInviteActivity.this,
							RenraBexApplication.URL + "/api/member/create.json",
						 nameValuePairs.toArray(new NameValuePair[nameValuePairs.size()]));
					JSONObject resultObject = new JSONObject(result);
					Log.d(TAG, result);
					// Server code 0 means success; any other code sends the server's message text
					// to the FAIL toast.
					int code = resultObject.getInt("code");
					String message = resultObject.getString("message");
					if(code == 0) {	
						// The local save runs on this background thread before SUCCESS is set, so
						// if it throws, the message keeps what 0 and the default toast is shown
						// even though the server already answered 0.
						saveContact(resultObject);
						msg.what = SUCCESS;
					} else {
						msg.what = FAIL;
						msg.obj = message;
					}
				} catch (JSONException e) {
					Log.e(TAG, "JSON数据解析出错", e);
				} catch (Exception e) {
					Log.e(TAG, "添加联系人出错", e);
				} finally {
					// handler was built on the main thread, so its callback, and with it the
					// dialog and Toast calls, runs there.
					handler.sendMessage(msg);
				}
			}

		  }.start();
	 }
	 
	 /**
	  * 保存联系人信息
	  * @param resultObject
	  * @throws JSONException 
	  * @throws IOException 
	  */
	 private void saveContact(JSONObject resultObject) throws JSONException, IOException {
		 Log.d(TAG, "开始保存联系人信息");
		 SQLiteDatabase readabledDatabase = RenraBexApplication.databaseHelper.getReadableDatabase();
		 SQLiteDatabase writeableDatabase = RenraBexApplication.databaseHelper.getWritableDatabase();
		 // Everything below commits together: an exception before setTransactionSuccessful makes
		 // endTransaction roll back every insert and update, and the exception propagates to
		 // createContact's catch blocks.
		 writeableDatabase.beginTransaction();
		 try {
			 // getJSONObject throws when "contact" or "user" is missing, while the opt calls fall
			 // back to 0 or an empty string for absent fields.
			 JSONObject contactJsonObject = resultObject.getJSONObject("contact");
			 long contactId = contactJsonObject.optLong("contactId");
			 int circleId = contactJsonObject.optInt("circleId");
			 int contactType = contactJsonObject.optInt("contactType");
			 int shareType = contactJsonObject.optInt("shareType");
			 long joinTime = contactJsonObject.optLong("joinTime");
			 long updateTime = contactJsonObject.optLong("updateTime");
			 String userNick = contactJsonObject.optString("userNick");
			 String dataVersion = contactJsonObject.optString("dataVersion");
			 JSONObject userJsonObject = contactJsonObject.getJSONObject("user");
			 String userName = userJsonObject.optString("userName");
			 long userId = userJsonObject.optLong("userId");
			 String loginName = userJsonObject.optString("loginName");
			 long createTime = userJsonObject.optLong("createTime");
			 long userUpdateTime = userJsonObject.optLong("updateTime");
			 String userCode = userJsonObject.optString("userCode");
			 long codeChangeTime = userJsonObject.optLong("codeChangeTime");
			 String userPhoto = userJsonObject.optString("userImage");
			 long photoChangeTime = userJsonObject.optLong("imageChangeTime");
			 int sex = userJsonObject.optInt("sex");
			 int status = userJsonObject.optInt("status");
			 
			 // optJSONArray yields null when "userPhones" is absent, and the loop then throws,
			 // rolling the transaction back.
			 JSONArray userPhones = userJsonObject.optJSONArray("userPhones");
			 //删除原来的userPhone
			 userPhoneDao.deleteByUserId(writeableDatabase, userId);
			 for(int i=0;i<userPhones.length();i++) {
				 JSONObject userPhoneItemObject = userPhones.getJSONObject(i);
				 long phoneId = userPhoneItemObject.getLong("phoneId");
				 String phoneNumber = userPhoneItemObject.getString("phoneNumber");
				 int phoneType = userPhoneItemObject.optInt("phoneType");
				 userPhoneDao.insert(writeableDatabase, phoneId, userId, phoneNumber, phoneType);
			 }
			 
			 Contact contact = new Contact(contactId, userId, circleId, contactType, shareType, joinTime, updateTime, dataVersion, userNick);
			 contactDao.insert(writeableDatabase, contact);
			 
			 // An existing user is refreshed part by part, using the server's timestamps to decide
			 // which parts changed.
			 User user = userDao.queryUserByUserId(readabledDatabase, userId);
			 if(user != null) {
				 boolean isUpdate = false;
				 // Profile fields are copied only when updateTime differs; for example, stored 100
				 // and server 120 copies loginName, sex and userName and sets the time to 120.
				 if(user.getUpdateTime() != userUpdateTime) {
					 isUpdate = true;
					 user.setUpdateTime(userUpdateTime);
					 user.setLoginName(loginName);
					 user.setSex(sex);
					 user.setUserName(userName);
				 }
				 boolean isUpdatePhoto = false;
				 // A changed photo time downloads the new image under a fresh random file name and
				 // deletes the old file; an empty server path just sets the stored name to null
				 // without downloading.
				 if(user.getPhotoChangeTime() != photoChangeTime) {
					 isUpdatePhoto = true;
					String photo = null;
					if (!StringUtils.isNull(userPhoto)) {
						URL photoUrl = new URL(RenraBexApplication.IMG_URL + userPhoto);
						Bitmap bitmap = FileUtils.downloadPhoto(photoUrl);
						photo = UUID.randomUUID() + ".jpg";
						FileUtils.savePhoto(ScanInviteActivity.this, bitmap, photo);
						FileUtils.deletePhoto(ScanInviteActivity.this, user.getUserPhoto());
					}
					user.setPhotoChangeTime(photoChangeTime);
					user.setUserPhoto(photo);
				 }
				 boolean isUpdateCode = false;
				 // Same scheme as the photo, applied to the user's code image and its own change
				 // time.
				 if(user.getCodeChangeTime() != codeChangeTime) {
					 isUpdateCode = true;
					String code = null;
					if (!StringUtils.isNull(userCode)) {
						URL codeUrl = new URL(RenraBexApplication.IMG_URL + userCode);
						Bitmap bitmap = FileUtils.downloadPhoto(codeUrl);
						code = UUID.randomUUID() + ".jpg";
						FileUtils.savePhoto(ScanInviteActivity.this, bitmap, code);
						FileUtils.deletePhoto(ScanInviteActivity.this, user.getUserCode());
					}
					user.setCodeChangeTime(codeChangeTime);
					user.setUserCode(code);
				 }
				 // status is set on the object every time, but it is written only when one of the
				 // three flags is true, so a status change on its own is not persisted.
				 user.setStatus(status);
				 if(isUpdate || isUpdatePhoto || isUpdateCode) {
					userDao.update(writeableDatabase, user); 
				 }
			 } else {
					// Unknown user: both images are downloaded when the server gives paths, and a
					// new row is inserted with every server timestamp.
					String photo = null;
					if (!StringUtils.isNull(userPhoto)) {
						URL photoUrl = new URL(RenraBexApplication.IMG_URL + userPhoto);
						Bitmap bitmap = FileUtils.downloadPhoto(photoUrl);
						photo = UUID.randomUUID() + ".jpg";
						FileUtils.savePhoto(ScanInviteActivity.this, bitmap, photo);
					}
					String code = null;
					if (!StringUtils.isNull(userCode)) {
						URL codeUrl = new URL(RenraBexApplication.IMG_URL + userCode);
						Bitmap bitmap = FileUtils.downloadPhoto(codeUrl);
						code = UUID.randomUUID() + ".jpg";
						FileUtils.savePhoto(ScanInviteActivity.this, bitmap, code);
					}
					user = new User(userId, loginName, userName, photo, code, sex,
							createTime, userUpdateTime, photoChangeTime, codeChangeTime);
					user.setStatus(status);
					userDao.insert(writeableDatabase, user); 
			 }
			 
			 // Pinyin entries for both the nickname and the real name are saved inside the same
			 // transaction.
			 namePinyinDao.savePinyin(ScanInviteActivity.this, readabledDatabase, writeableDatabase, userNick);
			 namePinyinDao.savePinyin(ScanInviteActivity.this, readabledDatabase, writeableDatabase, userName);
			 
			 writeableDatabase.setTransactionSuccessful();
		 } finally {
			writeableDatabase.endTransaction(); 
		 }
		 Log.d(TAG, "保存联系人信息完成");
	 }
	 
	 /**
	  * Handles createContact results on the main thread: SUCCESS shows a toast, sets result code
	  * 2301 and closes the screen; FAIL shows the server message; what 0 shows the timeout toast.
	  */
	 private Handler handler = new Handler(new Handler.Callback() {
		 
		@Override
		public boolean handleMessage(android.os.Message msg) {
			if(sweetAlertDialog != null) {
				sweetAlertDialog.dismissWithAnimation();
			}
			switch(msg.what) {
			case SUCCESS:
			    Toast.makeText(ScanInviteActivity.this, "添加联系人成功", Toast.LENGTH_LONG).show();
				ScanInviteActivity.this.setResult(2301);
			    finish();
			    break;
			case FAIL:
			    Toast.makeText(ScanInviteActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
				break;
			default:
			    Toast.makeText(ScanInviteActivity.this, "网络连接超时", Toast.LENGTH_SHORT).show();
			}
			return true;
		}
	 });
	 
	 
	 /**
	  * 申请加入圈子
	  * @param circleId
	  */
	 public void joinInCircle (final int circleId) {
		 // Same progress dialog pattern as createContact, but applyHandler receives the result.
		 sweetAlertDialog = new SweetAlertDialog(ScanInviteActivity.this, SweetAlertDialog.PROGRESS_TYPE)
		 	.setTitleText("正在验证中");
		 sweetAlertDialog.setCancelable(false);
		 sweetAlertDialog.show();
		 
		 new Thread() {
			String result = null;

			@Override
			public void run() {
				// Left with what 0 on any exception, which applyHandler reports as a timeout.
				Message msg = new Message();
				try {
					NameValuePair circleIdPair = new NameValuePair() {
						public String getValue() {
							return String.valueOf(circleId);
						}

						public String getName() {
							return "circleId";
						}
					};
					// Only circleId is posted; nothing is saved locally on success.
					result = HttpClientUtils.sendTokenPost(ScanInviteActivity.this,
							RenraBexApplication.URL + "/api/circle/apply.json", circleIdPair);
					JSONObject resultObject = new JSONObject(result);
					Log.d(TAG, result);
					int code = resultObject.getInt("code");
					String message = resultObject.getString("message");
					if(code == 0) {	
						msg.what = SUCCESS;
					} else {
						msg.what = FAIL;
						msg.obj = message;
					}
				} catch (JSONException e) {
					Log.e(TAG, "JSON数据解析出错", e);
				} catch (Exception e) {
					Log.e(TAG, "申请加入圈子出错", e);
				} finally {
					applyHandler.sendMessage(msg);
				}
			}

		  }.start();
		 
	 }
	 
	 /**
	  * Unlike handler, success here only shows a toast and leaves the activity open.
	  */
	 private Handler applyHandler = new Handler(new Handler.Callback() {
		 
			@Override
			public boolean handleMessage(android.os.Message msg) {
				if(sweetAlertDialog != null) {
					sweetAlertDialog.dismissWithAnimation();
				}
				switch(msg.what) {
				case SUCCESS:
				    Toast.makeText(ScanInviteActivity.this, "申请加入圈子请求已发送", Toast.LENGTH_SHORT).show();
				    break;
				case FAIL:
				    Toast.makeText(ScanInviteActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
					break;
				default:
				    Toast.makeText(ScanInviteActivity.this, "网络连接超时", Toast.LENGTH_SHORT).show();
				}
				return true;
			}
	 });
	 
	 /**
	  * The back button just finishes the activity without setting a result.
	  */
	 private void back() {
		 finish();
	 }
}
