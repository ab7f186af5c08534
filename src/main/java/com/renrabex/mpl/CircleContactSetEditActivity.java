/*
 * Edits one text setting for a circle: the circle nickname when the "key" extra is circleNick,
 * otherwise the nickname. The caller passes the title, key, circleId and current value as extras.
 * The save button calls edit, which sends the key and the typed text to the server on a worker
 * thread. On success, update writes the local database, and the screen sets a result code and
 * closes. dispatchTouchEvent hides the soft keyboard on taps that
 * RenraBexApplication.isShouldHideInput selects.
 */
package com.renrabex.mpl;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewStub;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.renrabex.mpl.dao.CircleDao;
import com.renrabex.mpl.dao.ContactDao;
import com.renrabex.mpl.dao.NamePinyinDao;
import com.renrabex.mpl.network.HttpClientUtils;
import com.renrabex.mpl.po.Contact;
import com.renrabex.mpl.utils.StringUtils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class CircleContactSetEditActivity extends Activity {
	public static final String TAG="CircleContactSetEditActivity";
	private Button btnRight;
	private EditText etValue;	
	private SweetAlertDialog sweetAlertDialog;
	private long loginUserId;
	private int circleId;
	private Handler handler=new Handler();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.common_edit);
		
		Intent intent=getIntent();
		final String title=intent.getStringExtra("title");
		final String key=intent.getStringExtra("key");
		circleId=intent.getIntExtra("circleId", 0);
		String value=intent.getStringExtra("value");
		// Read from shared preferences with 0 as the default; update uses it to find the circle
		// row.
		loginUserId=RenraBexApplication.sharedPreferences.getLong("lastUserId", 0);
		
		ViewStub leftStub=(ViewStub) findViewById(R.id.layout_top_bar_left_stub);
		leftStub.inflate();
		ImageButton backButton=(ImageButton) findViewById(R.id.ib_left);
		backButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				back();
			}
		});
		
		ViewStub rightStub=(ViewStub) findViewById(R.id.layout_top_bar_right_button_stub);
		rightStub.inflate();
		btnRight=(Button) findViewById(R.id.btn_right);
		btnRight.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				edit(circleId,title,key);
			}
		});
		TextView tvTitle=(TextView) findViewById(R.id.tv_title);
		tvTitle.setText(title+"修改");
		etValue=(EditText) findViewById(R.id.et_value);
		// Only the hint depends on the key; the circleNick hint adds a length note.
		if (key.equals("circleNick")) {
			etValue.setHint("请输入你的"+title+"(4个汉字以内)");
		}else {
			etValue.setHint("请输入你的"+title);
		}
		
		// Prefills the current value with the cursor at its end, unless StringUtils.isNull rejects
		// it.
		if(!StringUtils.isNull(value)){
			etValue.setText(value);
			etValue.setSelection(value.length());
		}
	}
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
	    // On a touch-down, the keyboard is hidden when the helper says so, and the event is still
	    // dispatched as usual.
	    if (ev.getAction() == MotionEvent.ACTION_DOWN) {
	        View v = getCurrentFocus();
	        if (RenraBexApplication.isShouldHideInput(v, ev)) {

	            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
	            if(imm != null){
	                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
	            }
	        }
	        return super.dispatchTouchEvent( ev );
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
		// Clearing the dialog makes the dismissal posted by edit skip it after the screen is gone.
		sweetAlertDialog=null;
	}
	/**
	 * The text is read on the main thread before the worker starts. For example, typing a name
	 * with key circleNick sends {"circleNick":"<text>"} to personalConfig.json for this circle.
	 */
	private void edit(final int circleId,final String title,final String key) {
		final String value=etValue.getText().toString();
		sweetAlertDialog = new SweetAlertDialog(CircleContactSetEditActivity.this,SweetAlertDialog.PROGRESS_TYPE).setTitleText("正在验证中");
		sweetAlertDialog.setCancelable(false);
		sweetAlertDialog.show();
		new Thread(){
			String result = null;
			String message = null;

			@Override
			public void run() {
				try {
					JSONObject jsonObject=new JSONObject();
					jsonObject.put(key, value);
					InputStream jsonInputStream=new ByteArrayInputStream(jsonObject.toString().getBytes("UTF-8"));
					result=HttpClientUtils.tokenUploadFile(CircleContactSetEditActivity.this, jsonInputStream, RenraBexApplication.URL+"/api/member/personalConfig.json?circleId="+circleId);
					JSONObject responseJson=new JSONObject(result);
					Log.d(TAG, result);
					int code=responseJson.getInt("code");
					// Code 0 is success; any other code shows the server's message, and the screen
					// stays open so the user can retry.
					if (code==0) {
						update(responseJson,key,value);
						message="修改"+title+"成功";
						handler.post(new Runnable() {
							
							@Override
							public void run() {
							    // 2401 tells the caller the circle row changed and 2301 that the
							    // contact row changed; the caller reloads on either. The result is
							    // set before back() so it is delivered when the screen closes.
							    if(key.equals("circleNick")){
							    	setResult(2401);
								}else {
									setResult(2301);
								}
								back();
							}
						});
					}else {
						message=responseJson.getString("message");
					}
				} catch (Exception e) {
					Log.e(TAG, "修改"+title+"出错",e);
					message="网络连接超时";
				}finally{
					// Runs on success and failure alike, posted after the close on success, so the
					// dialog is dismissed and a toast is shown either way.
					handler.post(new Runnable() {
						
						@Override
						public void run() {
							if (sweetAlertDialog!=null) {
								sweetAlertDialog.dismissWithAnimation();
							}
							Toast.makeText(CircleContactSetEditActivity.this, message, Toast.LENGTH_SHORT).show();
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
	private void update(JSONObject responseJson,String key, String value) throws JSONException {
		// For circleNick only the circle row gets the new text. Otherwise the contact returned by
		// the server replaces the local row, and its nickname's pinyin is saved in one transaction
		// that rolls back if either write throws. Missing optional fields become 0 or an empty
		// string, and a missing contactId throws JSONException to edit.
		SQLiteDatabase dbr=RenraBexApplication.databaseHelper.getReadableDatabase();
		SQLiteDatabase dbw=RenraBexApplication.databaseHelper.getWritableDatabase();
		if (key.equals("circleNick")) {
			CircleDao circleDao=new CircleDao();
			circleDao.update(dbw, value, circleId, loginUserId);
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
	    		namePinyinDao.savePinyin(CircleContactSetEditActivity.this,dbr,dbw, userNick);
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
