/*
 * Lets the user edit the tag list of one user, circle or contact and send it to the server.
 * onCreate reads whichever of the three serializable tag lists came in the intent extras. It
 * copies that list's entries into tagDatas as JSONObjects and points the right top-bar button at
 * the matching update method. The tag-type drop-down is built only after the window first gains
 * focus, with tag configs loaded from SQLite on a worker thread. The shared handler applies
 * drop-down choices and row deletions. Each update method uploads tagDatas, rewrites the local tag
 * rows on success and finishes with RenraBexApplication.TAG_CHANGED.
 */
package com.renrabex.mpl;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewStub;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.renrabex.mpl.adapter.TagListAdapter;
import com.renrabex.mpl.adapter.TagTypeOptionsAdapter;
import com.renrabex.mpl.dao.TagDao;
import com.renrabex.mpl.network.HttpClientUtils;
import com.renrabex.mpl.po.CircleTag;
import com.renrabex.mpl.po.ContactTag;
import com.renrabex.mpl.po.TagConfig;
import com.renrabex.mpl.po.UserTag;
import com.renrabex.mpl.utils.StringUtils;
import com.renrabex.mpl.utils.constant.Constant;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddTagActivity extends Activity {
	private static final String TAG = "AddTagActivity";
	private ImageButton backButton;
	private ImageView image;
	private PopupWindow selectPopupWindow = null;
	/**
	 * Tag types offered in the drop-down; initDatas replaces this reference on a worker thread,
	 * and the handler indexes into it by selIndex.
	 */
	private List<TagConfig> datas = new ArrayList<TagConfig>();
	/**
	 * Working tag list shown by tagListAdapter and sent as-is by the update methods; each entry
	 * holds dataType, tagName and tagValue keys.
	 */
	private List<JSONObject> tagDatas = new ArrayList<JSONObject>();
	private TagListAdapter tagListAdapter;
	private TagTypeOptionsAdapter tagTypeOptionsAdapter;
	private ListView listView = null;
	private Button btnRight;
	private List<UserTag>userTagList;
	private List<CircleTag>circleTagList;
	private List<ContactTag>contactTagList;
	private ListView tagList;
	private Bundle bundle;
	/**
	 * Ids read from the extras for the entity being edited; they go into request URLs or select
	 * the local rows to delete and reinsert.
	 */
	private long userId,contactId;
	private int circleId;
	private EditText tagName,tagValue;
	private View addTag;
	/**
	 * Set once initWedget has run; it stops the drop-down from being built twice and gates showing
	 * it.
	 */
	private boolean flag = false;
	/**
	 * Popup width, copied from the tag name field so the drop-down lines up under it.
	 */
	private int pwidth;
	private SweetAlertDialog sweetAlertDialog;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_tag);
		bundle = getIntent().getExtras();
		// Only one list is acted on: initDatas and initTagDatas test them in the same order, user,
		// circle, contact, so if several are present the user list wins.
		if (bundle != null) {
			userTagList = (List<UserTag>) bundle.getSerializable("userTagList");
			circleTagList = (List<CircleTag>) bundle.getSerializable("circleTagList");
			contactTagList = (List<ContactTag>) bundle.getSerializable("contactTagList");
        }
		ViewStub topBarLeftViewStub = (ViewStub) findViewById(R.id.layout_top_bar_left_stub);
		topBarLeftViewStub.inflate();
		backButton = (ImageButton) findViewById(R.id.ib_left);
		backButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				AddTagActivity.this.finish();
			}
		});
		ViewStub topBarRightViewStub = (ViewStub) findViewById(R.id.layout_top_bar_right_button_stub);
		topBarRightViewStub.inflate();
		btnRight = (Button) findViewById(R.id.btn_right);
		TextView mTitle = (TextView) findViewById(R.id.tv_title);
		mTitle.setText("添加标签");
		// initTagList wires btnRight, so it must come after the right top-bar stub is inflated
		// above.
		try {
			initTagList();
		} catch (JSONException e) {
			Log.e(TAG,"Json数据出错", e);
		}
		tagValue=(EditText) findViewById(R.id.tag_value);
		addTag=findViewById(R.id.add_tag);
		// tagName is bound only in initWedget after the first window focus, so this listener
		// relies on that having run.
		addTag.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String name=tagName.getText().toString();
			    String value=tagValue.getText().toString();
			    // The tag holds the dataType of the type picked from the drop-down; a name typed
			    // by hand has no tag and is saved as type 1, and nothing clears the tag if the
			    // text is later edited.
			    Object type=tagName.getTag();
				if (StringUtils.isNull(name)) {
                	Toast.makeText(AddTagActivity.this, "请输入标签类型", Toast.LENGTH_SHORT).show();
                }else if (StringUtils.isNull(value)) {
                	Toast.makeText(AddTagActivity.this, "请输入标签值", Toast.LENGTH_SHORT).show();
                }else {
					JSONObject jsonObject=new JSONObject();
					try {
						jsonObject.put("dataType", type==null?1:type);
						jsonObject.put("tagName", name);
						jsonObject.put("tagValue", value);
						// Added locally only; nothing reaches the server until the right top-bar
						// button runs an update method. Entries loaded at start store dataType as
						// a string, while new ones use the tag's value as it is.
						tagDatas.add(jsonObject);
						tagListAdapter.notifyDataSetChanged();
						// Only the value is cleared, so several values of the same type can be
						// entered in a row.
						tagValue.setText("");
					} catch (JSONException e) {
						Log.e(TAG,"Json数据出错", e);
					}
				}
			}
		});
	}
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Runs initWedget once, on the first focus change, because tagName has a width only after
		// layout; earlier, getWidth would give 0 and the popup would have no width.
		while (!flag) {
			initWedget();
			flag = true;
		}
	}
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// On a touch-down, hides the soft keyboard when RenraBexApplication.isShouldHideInput
		// reports the touch should hide it for the focused view, then dispatches as usual.
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			View v = getCurrentFocus();
			if (RenraBexApplication.isShouldHideInput(v, ev)) {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				if(imm != null) {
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
		// Cleared so that a worker thread finishing after destruction skips the dismiss call in
		// its posted runnable.
		sweetAlertDialog = null;
	}
	// 初始化控件
	private void initWedget() {
		tagName=(EditText) findViewById(R.id.tag_name);
		image = (ImageView) findViewById(R.id.btn_select);
		pwidth = tagName.getWidth();
		image.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// flag is set just after initWedget returns, so by the time a click arrives the
				// popup built by initPopuWindow exists.
				if (flag) {
					selectPopupWindow.showAsDropDown(tagName, 0, -3);
				}
			}
		});
		initPopuWindow();
	}
	@SuppressLint("InflateParams") private void initPopuWindow() {
		View optionsView = getLayoutInflater().inflate(R.layout.tag_type_options, null);
		listView = (ListView) optionsView.findViewById(R.id.tag_type_list);

		// Tag configs are read off the main thread; the adapter is created and attached back on
		// the main thread through handler, so the drop-down list stays empty until the query
		// finishes.
		new Thread(new Runnable() {
			@Override
			public void run() {
				initDatas();

				handler.post(new Runnable() {
					@Override
					public void run() {
						tagTypeOptionsAdapter = new TagTypeOptionsAdapter(AddTagActivity.this, handler, datas);
						listView.setAdapter(tagTypeOptionsAdapter);
					}
				});
			}
		}).start();
		// 创建PopupWindow对象
		selectPopupWindow = new PopupWindow(optionsView, pwidth, LayoutParams.WRAP_CONTENT, true);
		// The popup is focusable and as wide as the tag field; with outside touches enabled and
		// the background set below, a tap outside dismisses it.
		selectPopupWindow.setOutsideTouchable(true);
		// 需要设置一下此参数，点击外边可消失
		selectPopupWindow.setBackgroundDrawable(new ColorDrawable(0));
}
	private void initDatas() {
		// Clearing first leaves datas empty when no tag list arrived; otherwise the DAO's list
		// replaces it. The query passes TAG_GENERAL with TAG_USER for user and contact lists, or
		// with TAG_CIRCLE for circle lists.
		datas.clear();
		TagDao tagDao = new TagDao();
		SQLiteDatabase db = RenraBexApplication.databaseHelper.getReadableDatabase();
		if (userTagList!=null) {
			datas=tagDao.queryTagConfigByScope(db, Constant.TAG_GENERAL, Constant.TAG_USER);	
		}else if (circleTagList!=null) {
			datas=tagDao.queryTagConfigByScope(db, Constant.TAG_GENERAL, Constant.TAG_CIRCLE);
		}else if (contactTagList!=null) {
			datas=tagDao.queryTagConfigByScope(db, Constant.TAG_GENERAL, Constant.TAG_USER);
		}
	}
	/**
	 * Runs on the main thread and is also handed to both adapters; it handles two message codes
	 * and ignores others.
	 */
	private Handler handler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			Bundle b = msg.getData();
			switch (msg.what) {
			// Code 1, a type chosen in the drop-down: fills the name field, stores the dataType as
			// its tag and puts the cursor at the end. dataType 1, 2 and 3 switch the value field
			// to text, number or date-time input; any other value leaves the input type unchanged.
			case 1:
				int selIndex = b.getInt("selIndex");
				tagName.setText(datas.get(selIndex).getTagName());
				tagName.setTag(datas.get(selIndex).getDataType());
				tagName.setSelection(datas.get(selIndex).getTagName().length());
				if (datas.get(selIndex).getDataType()==1) {
					tagValue.setInputType(InputType.TYPE_CLASS_TEXT);
				}else if(datas.get(selIndex).getDataType()==2){
					tagValue.setInputType(InputType.TYPE_CLASS_NUMBER);
				}else if(datas.get(selIndex).getDataType()==3){
					tagValue.setInputType(InputType.TYPE_CLASS_DATETIME);
				}
				selectPopupWindow.dismiss();
				break;
			// Code 2: removes the row at delIndex from tagDatas and refreshes the list; the
			// removal stays local until an update is sent.
			case 2:
				int delIndex =b.getInt("delIndex");
				tagDatas.remove(delIndex); 
				tagListAdapter.notifyDataSetChanged();
			}
			return true;
		}
	});
	private void initTagList() throws JSONException {
		// tagDatas is filled before the adapter is created, so the first draw already shows the
		// existing tags.
		initTagDatas();	
		tagList = (ListView) findViewById(R.id.tag_list);
		tagListAdapter=new TagListAdapter(AddTagActivity.this, handler, tagDatas);
		tagList.setAdapter(tagListAdapter);
	}
	private void initTagDatas() throws JSONException{
		// Each branch copies its list into tagDatas, reads the ids it needs from the same bundle
		// and wires btnRight to its update method; with no list present, tagDatas starts empty and
		// btnRight gets no listener.
		if (userTagList!=null) {
			userId=bundle.getLong("userId");
			for (UserTag userTag : userTagList) {
				JSONObject jsonObject=new JSONObject();
				jsonObject.put("dataType", String.valueOf(userTag.getDataType()));
				jsonObject.put("tagName", userTag.getTagName());
				jsonObject.put("tagValue", userTag.getTagValue());
				tagDatas.add(jsonObject);
			}
			btnRight.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					updateUserTags();
				}
			});
		}else if (circleTagList!=null) {
			circleId=bundle.getInt("circleId");
			for (CircleTag circleTag : circleTagList) {
				JSONObject jsonObject=new JSONObject();
				jsonObject.put("dataType", String.valueOf(circleTag.getDataType()));
				jsonObject.put("tagName", circleTag.getTagName());
				jsonObject.put("tagValue", circleTag.getTagValue());
				tagDatas.add(jsonObject);
			}
			btnRight.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					updateCircleTags();
				}
			});
		}else if (contactTagList!=null) {
			// Contact edits need both ids: circleId goes into the request URL and contactId
			// selects the local rows to replace.
			circleId=bundle.getInt("circleId");
			contactId=bundle.getLong("contactId");
			for (ContactTag contactTag : contactTagList) {
				JSONObject jsonObject=new JSONObject();
				jsonObject.put("dataType", String.valueOf(contactTag.getDataType()));
				jsonObject.put("tagName", contactTag.getTagName());
				jsonObject.put("tagValue", contactTag.getTagValue());
				tagDatas.add(jsonObject);
			}
			btnRight.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					updateContactTags();
				}
			});
		}
	}
	private void updateUserTags() {
		 //验证对话框
	     sweetAlertDialog = new SweetAlertDialog(AddTagActivity.this, SweetAlertDialog.PROGRESS_TYPE);
	     sweetAlertDialog.setTitleText("正在验证中");
	     sweetAlertDialog.setCancelable(false);
	     sweetAlertDialog.show();
		// Sends the whole tagDatas list, not only the changes. message is written on this thread
		// and read by the runnable posted in finally, which the handler runs on the main thread.
		new Thread(){
			String message = null;
			String result = null;
			public void run() {
				// 手拼JSON字符串
				JSONObject tagsJsonObject = new JSONObject();
				try{
					// 用户标签
					JSONArray tagsJsonArray = new JSONArray(tagDatas);
	
					// Body shape: {"userTags":[{"dataType":..,"tagName":..,"tagValue":..},...]},
					// uploaded as a UTF-8 byte stream.
					tagsJsonObject.put("userTags", tagsJsonArray);
	
					Log.d(TAG,tagsJsonObject.toString());
					InputStream tagsStream = new ByteArrayInputStream(tagsJsonObject.toString().getBytes("UTF-8"));
	
					result = HttpClientUtils.tokenUploadFile(AddTagActivity.this,tagsStream,RenraBexApplication.URL + "/api/user/modify.json");
	
					JSONObject resultObject = new JSONObject(result);
					Log.d(TAG,result);
					int code = resultObject.getInt("code");
					// Code 0 means success; the response's user object carries the server's tag
					// list with tagIds, which replaces every local tag of userId.
					if(code == 0){
						JSONObject userObject = resultObject.getJSONObject("user");
						JSONArray userTagsJSONArray = userObject.optJSONArray("userTags");

						TagDao tagDao = new TagDao();

						SQLiteDatabase db = RenraBexApplication.databaseHelper.getWritableDatabase();

						// The delete and all inserts share one transaction, so a JSON error
						// partway through, such as a missing tagId, rolls back and the old local
						// rows stay.
						db.beginTransaction();
						try {
							// 删除本地用户标签数据
							tagDao.deleteUserTagByUserId(db, userId);
								// 插入标签数据
							for (int j = 0; j < userTagsJSONArray.length();j++) {
								JSONObject tagJSONobject = userTagsJSONArray.getJSONObject(j);
								long tagId = tagJSONobject.getLong("tagId");
								int  dataType = tagJSONobject.getInt("dataType");
								String tagName = tagJSONobject.optString("tagName");
								String tagValue = tagJSONobject.getString("tagValue");
									tagDao.insertUserTag(db,tagId,userId,dataType,tagName,tagValue);
							}
							db.setTransactionSuccessful();
						} finally {
							db.endTransaction();
						}
						message = "用户标签修改成功";
						// Posted before the finally runnable, so setResult and finish run first
						// and the toast appears after.
						handler.post(new Runnable() {
							@Override
							public void run() {
								setResult(RenraBexApplication.TAG_CHANGED);// resultCode设置返回码
								finish();
							}
						});
					} else {
						message = resultObject.getString("message");
					}
				} catch (Exception e) {
					// Any failure, including a response that does not parse, reports this same
					// timeout message.
					message = "网络连接超时";
					Log.e(TAG,"修改标签出错", e);
				}finally{
					handler.post(new Runnable(){
						@Override
						public void run() {
							if (sweetAlertDialog!=null) {
								sweetAlertDialog.dismissWithAnimation();
							}
							Toast.makeText(AddTagActivity.this, message, Toast.LENGTH_LONG).show();
						}
					});
				}
			};
		}.start();
	}
	private void updateCircleTags() {
	     //验证对话框
	     sweetAlertDialog = new SweetAlertDialog(AddTagActivity.this, SweetAlertDialog.PROGRESS_TYPE);
	     sweetAlertDialog.setTitleText("正在验证中");
	     sweetAlertDialog.setCancelable(false);
	     sweetAlertDialog.show();
		// Same flow as updateUserTags, with the list sent under circleTags and circleId in the
		// URL.
		new Thread() {
			String message = null;
			String result = null;
			public void run() {
				// 手拼JSON字符串
				JSONObject tagsJsonObject = new JSONObject();
				try {
					// 圈子标签
					JSONArray tagsJsonArray = new JSONArray(tagDatas);
	
					tagsJsonObject.put("circleTags", tagsJsonArray);
	
					Log.d(TAG, tagsJsonObject.toString());
					InputStream tagsStream = new ByteArrayInputStream(tagsJsonObject.toString().getBytes("UTF-8"));
	
					result = HttpClientUtils.tokenUploadFile(AddTagActivity.this,tagsStream,RenraBexApplication.URL+ "/api/circle/modify.json?circleId=" + circleId);
					Log.d(TAG, result);
					JSONObject resultObject = new JSONObject(result);
					int code = resultObject.getInt("code");
					// On code 0 the response's circle object carries circleTags, and the local
					// rows for circleId are deleted and reinserted in one transaction.
					if (code == 0) {
						JSONObject circleJsonObject = resultObject.getJSONObject("circle");
						JSONArray circleTagsJSONArray = circleJsonObject.optJSONArray("circleTags");
	
						TagDao tagDao = new TagDao();
						SQLiteDatabase db = RenraBexApplication.databaseHelper.getWritableDatabase();
	
						db.beginTransaction();
						try {
							// 删除本地圈子标签数据
							tagDao.deleteCircleTagByCircleId(db, circleId);
								// 插入标签数据
							for (int j = 0; j < circleTagsJSONArray.length();j++) {
								JSONObject tagJSONobject = circleTagsJSONArray.getJSONObject(j);
								long tagId = tagJSONobject.getLong("tagId");
								int dataType =tagJSONobject.getInt("dataType");
								String tagName = tagJSONobject.optString("tagName");
								String tagValue =tagJSONobject.getString("tagValue");
								tagDao.insertCircleTag(db, tagId,circleId,dataType,tagName,tagValue);
							}

							db.setTransactionSuccessful();
						} finally {
							db.endTransaction();
						}
						message = "圈子标签修改成功";
						handler.post(new Runnable() {
							@Override
							public void run() {
								setResult(RenraBexApplication.TAG_CHANGED);// resultCode设置返回码
								finish();
							}
						});
					} else {
						message = resultObject.getString("message");
					}
				} catch (Exception e) {
					message = "网络连接超时";
					Log.e(TAG, "修改标签出错", e);
				}finally{
					handler.post(new Runnable(){
						@Override
						public void run() {
							if (sweetAlertDialog!=null) {
								sweetAlertDialog.dismissWithAnimation();
							}
							Toast.makeText(AddTagActivity.this, message, Toast.LENGTH_LONG).show();
						}
					});
				}
			};
		}.start();
	}
	private void updateContactTags() {
	     //验证对话框
	     sweetAlertDialog = new SweetAlertDialog(AddTagActivity.this, SweetAlertDialog.PROGRESS_TYPE);
	     sweetAlertDialog.setTitleText("正在验证中");
	     sweetAlertDialog.setCancelable(false);
	     sweetAlertDialog.show();
		// Same flow again under contactTags; circleId goes into the URL, while the response's
		// contact object supplies the rows stored for contactId.
		new Thread() {
			String message = null;
			String result = null;
			public void run() {
				// 手拼JSON字符串
				JSONObject tagsJsonObject = new JSONObject();
				try {
					// 联系人标签
					JSONArray tagsJsonArray = new JSONArray(tagDatas);
	
					tagsJsonObject.put("contactTags", tagsJsonArray);
	
					Log.d(TAG, tagsJsonObject.toString());
					InputStream tagsStream = new ByteArrayInputStream(tagsJsonObject.toString().getBytes("UTF-8"));
	
					result = HttpClientUtils.tokenUploadFile(AddTagActivity.this,tagsStream,RenraBexApplication.URL + "/api/member/personalConfig.json?circleId=" + circleId);
					Log.d(TAG, result);
					JSONObject resultObject = new JSONObject(result);
					int code = resultObject.getInt("code");
					if (code == 0) {
						JSONObject contactJsonObject = resultObject.getJSONObject("contact");
						JSONArray contactTagsJSONArray = contactJsonObject.optJSONArray("contactTags");
		
						TagDao tagDao = new TagDao();

						SQLiteDatabase db = RenraBexApplication.databaseHelper.getWritableDatabase();
	
						db.beginTransaction();
						try {
							// 删除本地联系人标签数据
							tagDao.deleteContactTagByContactId(db, contactId);
								// 插入标签数据
							for (int j = 0; j < contactTagsJSONArray.length();j++) {
								JSONObject tagJSONobject = contactTagsJSONArray.getJSONObject(j);
								long tagId = tagJSONobject.getLong("tagId");
								int dataType =tagJSONobject.getInt("dataType");
								String tagName = tagJSONobject.optString("tagName");
								String tagValue =  tagJSONobject.getString("tagValue");
											tagDao.insertContactTag(db, tagId,contactId,dataType,tagName,tagValue);
							}
							db.setTransactionSuccessful();
						} finally {
							db.endTransaction();
						}
						message = "联系人标签修改成功";
						// The TAG_CHANGED result code tells the calling activity that the
						// contact's tags were rewritten.
						handler.post(new Runnable() {
							@Override
							public void run() {
								setResult(RenraBexApplication.TAG_CHANGED);// resultCode设置返回码
								finish();
							}
						});
					} else {
						message = resultObject.getString("message");
					}
				} catch (Exception e) {
					message = "网络连接超时";
					Log.e(TAG, "修改标签出错", e);
				}finally{
					handler.post(new Runnable(){
						@Override
						public void run() {
							if (sweetAlertDialog!=null) {
								sweetAlertDialog.dismissWithAnimation();
							}
							Toast.makeText(AddTagActivity.this, message, Toast.LENGTH_LONG).show();
						}
					});
				}
			};
		}.start();
	}
}
