/*
 * Splash screen: unless it was merely brought back to front, it starts a background fetch of
 * server addresses and posts a 1.5-second delayed message that leads to the guide screen or to the
 * home route. init picks guide or home from the "renraBex" preferences, and goHome then picks
 * login or the tab screen from a stored token. Both routes finish this activity, so it leaves the
 * back stack.
 */
package com.renrabex.mpl;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.renrabex.mpl.network.HttpClientUtils;
import com.renrabex.mpl.utils.RenrabexUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity {
	private static final long SPLASH_DELAY_MILLIS = 1500;
	private static final int GO_HOME = 1000;
	private static final int GO_GUIDE = 1001;
	protected static final String TAG = null;
	private SharedPreferences preferences;
	
	private Handler mHandler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case GO_HOME:
				goHome();
				break;
			case GO_GUIDE:
				goGuide();
				break;
			}
			return true;
		}
	});

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// check activity already running,before reboot start
		if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
			// The intent brought an existing task to the front, so this splash closes at once with
			// no setup.
			finish();
	     }else{
			setContentView(R.layout.activity_main);
			setURL();
			preferences = getSharedPreferences("renraBex", MODE_PRIVATE);
			init();
		}
	}

	private void init() {
		// 读取SharedPreferences中需要的数据
		// 使用isFirstIn来判断是否为第一次登录
		boolean isFirstIn = preferences.getBoolean("isFirstIn", true);
		int oldVersion = preferences.getInt("oldVersion", 0);
		int newVersion = RenrabexUtils.getVersionCode(this);
		// A stored false flag is overridden only when the version code is exactly 13 and above the
		// stored one; for example oldVersion 0 and newVersion 13 shows the guide.
		if (newVersion > oldVersion && newVersion == 13) {
			isFirstIn = true;
		}

		if (!isFirstIn) {
			// 使用Handler的sendEmptyMessageDelayed方法，1.5秒后跳转至主页
			mHandler.sendEmptyMessageDelayed(GO_HOME, SPLASH_DELAY_MILLIS);

		} else {
			mHandler.sendEmptyMessageDelayed(GO_GUIDE, SPLASH_DELAY_MILLIS);
		}

	}

	/**
	 * 未登录时跳转到登陆页面，否则跳转到主页
	 */
	public void goHome() {
		Intent intent ;
		// A missing token yields the default text "null", which routes to login.
		if(preferences.getString("token", "null").equals("null")){
			intent = new Intent(MainActivity.this, LoginActivity.class);
		}else{
			intent = new Intent(MainActivity.this, ListTabActivity.class);	
		}
		startActivity(intent);
		finish();
	}

	/**
	 * 跳转到引导页
	 */
	public void goGuide() {
		Intent intent = new Intent(MainActivity.this, GuideActivity.class);
		startActivity(intent);
		finish();
	}
	
	
	public void setURL(){
			// The splash delay does not wait for this thread, and the two static addresses change
			// only when the reply has code 0.
			new Thread(new Runnable() {
				public void run() {
					try {
						
						String result=HttpClientUtils.normalPost("http://route.example/api/siteinfo.json");
						JSONObject resultObject = new JSONObject(result);
						int code = resultObject.getInt("code");
						String message = resultObject.getString("message");
						if (code == 0) {
							RenraBexApplication.URL  = resultObject.getString("mainSite");
							RenraBexApplication.IMG_URL  = resultObject.getString("imageSite");
						}else{
							Log.i(TAG, message);
						}
					} catch (JSONException e) {
						Log.e(TAG, "JSON数据解析出错",e);
					}catch (Exception e) {
						Log.e(TAG, "获取访问地址出错",e);
					}	
				}
			}).start();
		
	}
	
}
