/*
 * Shows the logged-in user's settings for one circle and lets the user change them. The settings
 * are nickname, circle nickname, how much information is shared, whether syncing is on, and tags.
 * onCreate starts a worker thread that reads the local database through setValue and setTagsValue.
 * Both store what they read in fields and post view updates through handler. A toggle click calls
 * edit, which sends the one key and value to the server on a worker thread, saves the server's
 * answer locally through update, and then sets the field, the background and the result code on
 * the main thread. Nickname and tag edits open other screens, and onActivityResult reloads the
 * part that changed.
 */
package com.renrabex.mpl;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.renrabex.mpl.dao.CircleDao;
import com.renrabex.mpl.dao.ContactDao;
import com.renrabex.mpl.dao.NamePinyinDao;
import com.renrabex.mpl.dao.TagDao;
import com.renrabex.mpl.network.HttpClientUtils;
import com.renrabex.mpl.po.Circle;
import com.renrabex.mpl.po.Contact;
import com.renrabex.mpl.po.ContactTag;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class CircleContactSetActivity extends Activity {
	private static final String TAG="CircleContactSetActivity.this";
	private ImageButton backButton;
	private TextView tvNicknameValue;
	private LinearLayout llInfoValue;
	private TextView tvInfoBase;
	private TextView tvInfoAll;
	private TextView tvCircleNicknameValue;
	private LinearLayout llSynValue;
	private TextView tvSyncTrue;
	private TextView tvSyncFalse;
	private LinearLayout llTagItem;
	
	private RelativeLayout rlNickname;
	private RelativeLayout rlCircleNickname;

	/**
	 * 1 is the choice behind tvInfoBase and 2 the one behind tvInfoAll; set_select_back1 marks 1
	 * and set_select_back2 marks 2.
	 */
	private int shareType;
	/**
	 * 1 is the choice behind tvSyncTrue and 0 the one behind tvSyncFalse; set_select_back1 marks 1
	 * and set_select_back2 marks 0.
	 */
	private int syncStatus;
	private String circleNickname;
	private String contactNickname;
	private int circleId;
	/**
	 * Read from shared preferences with 0 as the default when no user is stored.
	 */
	private long loginUserId;
	private SweetAlertDialog sweetAlertDialog;
	private ContactDao contactDao;
	private CircleDao circleDao;
	private TagDao tagDao;
	private LayoutInflater layoutInflater;
	/**
	 * Replaced on each setTagsValue run and handed to AddTagActivity as a serializable extra.
	 */
	private ArrayList<ContactTag> contactTagList;
	/**
	 * Created while the activity is built on the main thread, so every Runnable posted to it runs
	 * on the main thread, where views may be touched.
	 */
	private Handler handler=new Handler();
	/**
	 * Set by setValue from the contact row; setTagsValue and AddTagActivity depend on it, and it
	 * stays 0 until a row has been read.
	 */
	private long contactId;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.circle_contact_set);
		ViewStub leftStub=(ViewStub) findViewById(R.id.layout_top_bar_left_stub);
		leftStub.inflate();
		backButton=(ImageButton) findViewById(R.id.ib_left);
		backButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				back();
			}
		});
		ViewStub rightStub=(ViewStub) findViewById(R.id.layout_top_bar_right1_stub);
		rightStub.inflate();
		// Once a stub is inflated, setVisibility applies to the inflated view, so the right slot
		// is built but not shown.
		rightStub.setVisibility(View.INVISIBLE);
		
		TextView tvTltle=(TextView) findViewById(R.id.tv_title);
		tvTltle.setText("圈子个人设置");
		layoutInflater=getLayoutInflater();
		
		Intent intent=getIntent();
		loginUserId=RenraBexApplication.sharedPreferences.getLong("lastUserId", 0);
		// Defaults to 0 when the caller passed no circleId.
		circleId=intent.getIntExtra("circleId", 0);
		contactDao=new ContactDao();
		circleDao=new CircleDao();
		tagDao=new TagDao();
		rlNickname=(RelativeLayout) findViewById(R.id.rl_nickname);
		tvNicknameValue=(TextView) findViewById(R.id.tv_nickname_value);
		llInfoValue=(LinearLayout) findViewById(R.id.ll_info_value);
		tvInfoBase=(TextView) findViewById(R.id.tv_info_base);
		tvInfoAll=(TextView) findViewById(R.id.tv_info_all);
		rlCircleNickname=(RelativeLayout) findViewById(R.id.rl_circle_nickname);
		tvCircleNicknameValue=(TextView) findViewById(R.id.tv_circle_nickname_value);
		llSynValue=(LinearLayout) findViewById(R.id.ll_sync_value);
		tvSyncTrue=(TextView) findViewById(R.id.tv_sync_true);
		tvSyncFalse=(TextView) findViewById(R.id.tv_sync_false);
		
		llTagItem=(LinearLayout) findViewById(R.id.ll_tag_item);
		// The database reads run off the main thread. setValue must run before setTagsValue
		// because it fills contactId, which the tag query uses.
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				SQLiteDatabase db=RenraBexApplication.databaseHelper.getReadableDatabase();
				setValue(db);
				setTagsValue(db);
			}
		}).start();
		
		rlNickname.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent=new Intent(CircleContactSetActivity.this,CircleContactSetEditActivity.class);
				intent.putExtra("title", "昵称");
				intent.putExtra("key", "userNick");
				intent.putExtra("circleId", circleId);
				intent.putExtra("value", contactNickname);
				// Every child screen uses request code 1, so onActivityResult tells the cases
				// apart by result code only.
				startActivityForResult(intent, 1);
			}
		});
		rlCircleNickname.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent=new Intent(CircleContactSetActivity.this,CircleContactSetEditActivity.class);
				intent.putExtra("title", "圈子备注名");
				intent.putExtra("key", "circleNick");
				intent.putExtra("circleId", circleId);
				intent.putExtra("value", circleNickname);
				startActivityForResult(intent, 1);
			}
		});
		tvInfoBase.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// A request is sent only when the choice actually changes. The field takes the new
				// value only once the server accepts it, so a failed change can be tried again.
				if (shareType!=1) {
					edit("公开信息", "shareType", 1);
				}
			}
		});
		tvInfoAll.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (shareType!=2) {
					edit("公开信息", "shareType", 2);
				}
			}
		});
		tvSyncTrue.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (syncStatus!=1) {
					edit("同步设置", "syncStatus", 1);
				}
			}
		});
		tvSyncFalse.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (syncStatus!=0) {
					edit("同步设置", "syncStatus", 0);
				}
			}
		});
		findViewById(R.id.add_tag).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent=new Intent(CircleContactSetActivity.this,AddTagActivity.class);
				Bundle bundle=new Bundle();
				bundle.putSerializable("contactTagList",contactTagList);
				bundle.putLong("contactId", contactId);
				bundle.putInt("circleId", circleId);
				intent.putExtras(bundle);
				startActivityForResult(intent, 1);
			}
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The edit screen returns 2401 for the circle nickname and 2301 for the nickname, and edit
		// here returns the same codes; both reload the contact and circle values.
		if (resultCode==2301 || resultCode==2401) {
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					SQLiteDatabase db=RenraBexApplication.databaseHelper.getReadableDatabase();
					setValue(db);
				}
			}).start();
			
		}
		// 2701 reloads only the tag list.
		if (resultCode==2701) {
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					SQLiteDatabase db=RenraBexApplication.databaseHelper.getReadableDatabase();
					setTagsValue(db);
				}
			}).start();
		}
		// Every result code but a cancel is passed on as this screen's own result, so the caller
		// sees the latest change and a cancel does not hide an earlier one.
		if (resultCode!=RESULT_CANCELED) {
			setResult(resultCode);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clearing the dialog makes the dismissal posted by edit skip it after the screen is gone.
		sweetAlertDialog=null;
	}
	
    /**
     * If the contact query finds no row, shareType stays at 1 while contactNickname and contactId
     * keep their previous values.
     */
    private void setValue(SQLiteDatabase db) {
    	Cursor contactCursor=contactDao.queryContactByInfo(db, circleId, loginUserId);
    	//默认公开信息
    	shareType=1;
    	try {
    		if (contactCursor.moveToFirst()) {
    			contactNickname=contactCursor.getString(contactCursor.getColumnIndex("user_nick"));
    			shareType=contactCursor.getInt(contactCursor.getColumnIndex("share_type"));
    			contactId=contactCursor.getLong(contactCursor.getColumnIndex("contact_id"));
			}
		}finally{
			if (contactCursor!=null) {
				contactCursor.close();
			}
		}
    	
    	// Circle nickname and sync status come from the circle row for the same circle and user.
    	Circle circle=circleDao.queryCircleByCircleId(db, circleId, loginUserId);
    	circleNickname=circle.getCircleNick();
    	syncStatus=circle.getSyncStatus();
    	
    	// Values are read into fields on the worker thread and applied here on the main thread. A
    	// shareType other than 1 or 2, or a syncStatus other than 0 or 1, leaves the background as
    	// it was.
    	handler.post(new Runnable() {
			
			@Override
			public void run() {
		    	tvNicknameValue.setText(contactNickname);
		    	if (shareType==1) {
		    		llInfoValue.setBackgroundResource(R.drawable.set_select_back1);
				}else if (shareType==2) {
					llInfoValue.setBackgroundResource(R.drawable.set_select_back2);
				}
		    	tvCircleNicknameValue.setText(circleNickname);
		    	if(syncStatus==0){
		    		llSynValue.setBackgroundResource(R.drawable.set_select_back2);
				}else if (syncStatus==1) {
					llSynValue.setBackgroundResource(R.drawable.set_select_back1);
				}
			}
		});
	}
    
    @SuppressLint("InflateParams")
	private void setTagsValue(SQLiteDatabase db) {
    	// Uses the contactId left by the latest setValue run, so it is 0 on a first load that
    	// found no contact.
    	contactTagList=tagDao.queryContactTagByContactId(db,contactId);
		
		// The old rows are removed first so a reload does not duplicate them; an empty list leaves
		// the container empty.
		handler.post(new Runnable() {
			
			@Override
			public void run() {
				llTagItem.removeAllViews();
				if (contactTagList.size()>0) {
					for (ContactTag contactTag : contactTagList) {
					    // With a null parent, the item's root layout attributes are not applied;
					    // the suppressed lint warning is about this call.
					    View item = layoutInflater.inflate(R.layout.tag_item2, null);
					    TextView tagKey=(TextView) item.findViewById(R.id.tv_tag_key);
					    TextView tagValue=(TextView) item.findViewById(R.id.tv_tag_value);
					    tagKey.setText(contactTag.getTagName());
					    tagValue.setText(contactTag.getTagValue());
					    llTagItem.addView(item);
					}
				} 
			}
		});
	}
	
	/**
	 * For example, tapping tvInfoAll while shareType is 1 calls edit("公开信息", "shareType", 2). That
	 * sends {"shareType":2} to personalConfig.json for this circle and, on code 0, sets shareType
	 * to 2, shows set_select_back2 and sets result 2301.
	 */
	private void edit(final String title,final String key,final int type) {
		// The progress dialog cannot be cancelled, so it stays until the finally block posts its
		// dismissal.
		sweetAlertDialog = new SweetAlertDialog(CircleContactSetActivity.this,SweetAlertDialog.PROGRESS_TYPE).setTitleText("正在验证中");
		sweetAlertDialog.setCancelable(false);
		sweetAlertDialog.show();
		new Thread(){
			// result and message are written on the worker thread and read by the Runnables it
			// posts.
			String result = null;
			String message = null;

			@Override
			public void run() {
				try {
					JSONObject jsonObject=new JSONObject();
					jsonObject.put(key, type);
					InputStream jsonInputStream=new ByteArrayInputStream(jsonObject.toString().getBytes("UTF-8"));
					result=HttpClientUtils.tokenUploadFile(CircleContactSetActivity.this, jsonInputStream, RenraBexApplication.URL+"/api/member/personalConfig.json?circleId="+circleId);
					JSONObject responseJson=new JSONObject(result);
					Log.d(TAG, result);
					int code=responseJson.getInt("code");
					// Code 0 means the server accepted the change; any other code shows the
					// server's own message text instead.
					if (code==0) {
						// The local database is written on the worker thread before the view
						// update is posted, so a reload from another screen sees the new value.
						update(responseJson,key,type);
						message="修改"+title+"成功";
						handler.post(new Runnable() {
							
							@Override
							public void run() {
								if(key.equals("syncStatus")){
									syncStatus=type;
									if (type==1) {
										llSynValue.setBackgroundResource(R.drawable.set_select_back1);
									}else {
										llSynValue.setBackgroundResource(R.drawable.set_select_back2);
									}
									setResult(2401);
								}else {
									shareType=type;
						    		if(type==1){
						    			llInfoValue.setBackgroundResource(R.drawable.set_select_back1);
									}else {
										llInfoValue.setBackgroundResource(R.drawable.set_select_back2);
									}
						    		setResult(2301);
								}
							}
						});
					}else {
						message=responseJson.getString("message");
					}
				} catch (Exception e) {
					Log.e(TAG, "修改"+title+"出错",e);
					message="网络连接超时";
				}finally{
					// Runs on success and failure alike, so the toast shows either the success
					// text, the server message or the timeout text.
					handler.post(new Runnable() {
						
						@Override
						public void run() {
							if (sweetAlertDialog!=null) {
								sweetAlertDialog.dismissWithAnimation();
							}
							Toast.makeText(CircleContactSetActivity.this, message, Toast.LENGTH_SHORT).show();
						}
					});
				}
			}
		}.start();
	}
	
	
	/**
	 * 更新数据库
	 * @param responseJson
	 * @throws JSONException 
	 */
	private void update(JSONObject responseJson,String key, int type) throws JSONException {
		// For syncStatus only the circle row is rewritten with the new value. For shareType the
		// contact returned by the server replaces the local row, and its nickname's pinyin is
		// saved in the same transaction. Missing optional fields become 0 or an empty string,
		// while a missing contactId throws JSONException back to edit. If either write throws,
		// endTransaction runs without setTransactionSuccessful and rolls both back.
		SQLiteDatabase dbr=RenraBexApplication.databaseHelper.getReadableDatabase();
		SQLiteDatabase dbw=RenraBexApplication.databaseHelper.getWritableDatabase();
		if (key.equals("syncStatus")) {
			CircleDao circleDao=new CircleDao();
			circleDao.update(dbw, type, circleId, loginUserId);
		}else {
			ContactDao contactDao=new ContactDao();
			JSONObject contactJSONObject=responseJson.getJSONObject("contact");
			long contactId=contactJSONObject.getLong("contactId");
	    	int contactType=contactJSONObject.optInt("contactType");
	    	int shareType=contactJSONObject.optInt("shareType");
	    	long joinTime=contactJSONObject.optLong("joinTime");
	    	long updateTime=contactJSONObject.optLong("updateTime");
	    	String dataVersion=contactJSONObject.optString("dataVersion");
	    	String userNick=contactJSONObject.optString("userNick");
	    	Contact contact=new Contact(contactId, contactType, shareType, joinTime, updateTime, dataVersion,userNick);
	    	dbw.beginTransaction();
	    	try {
	    		contactDao.update(dbw, contact);
	    		NamePinyinDao namePinyinDao=new NamePinyinDao();
	    		namePinyinDao.savePinyin(CircleContactSetActivity.this,dbr,dbw, userNick);
	    		dbw.setTransactionSuccessful();
			}finally{
				dbw.endTransaction();
			}
		}
	}
	
	private void back(){
		finish();
	}
}
