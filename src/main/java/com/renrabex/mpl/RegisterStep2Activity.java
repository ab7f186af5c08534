/*
 * Second registration screen: it shows the phone number passed in the intent extras, asks the
 * server to text a captcha to it, and watches the SMS store to fill that captcha in automatically.
 * A one-second tick chain counts down the resend button, and its state is held in static fields
 * shared by every instance. Network calls run on plain threads and report back to the main thread
 * through validateHandler. A successful verify opens ResetPasswordActivity for existing users or
 * RegisterStep3Activity for new ones, passing the bundle along.
 */
package com.renrabex.mpl;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.Editable;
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

import com.renrabex.mpl.network.HttpClientUtils;
import com.renrabex.mpl.utils.StringUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class RegisterStep2Activity extends Activity {
	public final static String TAG = "RegisterStep2Activity";
	/**
	 * Codes for Message.what sent from the verify thread to validateHandler; when the request or
	 * parsing throws, what keeps the new Message's default 0, which the handler's default branch
	 * reports as a timeout.
	 */
	public final static int FAIL = -1; 
	public final static int SUCCESS = 1; 
	public final static int SUCCESS_NEW_USER = 11; 
	public final static int SUCCESS_OLD_USER = 12; 
	/**
	 * Observed for changes and queried for the newest message body.
	 */
	private final static Uri SMS_URI = Uri.parse("content://sms/"); 
	/**
	 * Intent extras; must hold "phone" or onCreate fails on phone.length(), and it is extended and
	 * forwarded to the next screen.
	 */
	private Bundle bundle;
	private EditText phoneEditText;
	private EditText captchaEditText;
	private View backButton;
	private View nextButton;
	/**
	 * Static, so a countdown started by one instance keeps running if the activity is opened
	 * again; onCreate reassigns the button so ticks update the current screen.
	 */
	private static Button resendButton;
	private SweetAlertDialog sweetAlertDialog;
	private static int countdown;
	private static Handler timeHandler;
	private static Runnable runnable;
	private SmsObserver smsObserver;
	static {
		// Zero means no countdown is running and the button may be enabled.
		countdown = 0;
		timeHandler = new Handler();

		// Ticks the resend button down once a second and re-enables it at zero
		runnable = new Runnable() {
			@Override
			public void run() {
				// Starting at 59, the first tick after one second shows "59" and stores 58; the
				// tick at 60 s shows "1" and stores 0, and the one at 61 s restores the label and
				// enables the button.
				if(countdown>0) {
					resendButton.setText(""+countdown);
					countdown--;
					timeHandler.postDelayed(this, 1000); 
				}else if(countdown==0) {
					resendButton.setText(R.string.resend);
					resendButton.setEnabled(true);
				}
			}
		};
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register_step2);
		ViewStub viewStub = (ViewStub) findViewById(R.id.layout_top_bar_left_stub);
		viewStub.inflate();
		backButton = (ImageButton) findViewById(R.id.ib_left);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				back();
			}
		});
		viewStub = (ViewStub) findViewById(R.id.layout_top_bar_right1_stub);
		viewStub.inflate();
		viewStub.setVisibility(View.INVISIBLE);
		TextView titleTextView = (TextView) findViewById(R.id.tv_title);
		titleTextView.setText(R.string.input_captcha);
		Intent intent = getIntent();
		bundle = intent.getExtras();
		final String phone = bundle.getString("phone");
		phoneEditText = (EditText) findViewById(R.id.mobile_num_text);
		phoneEditText.setText(phone);
		phoneEditText.setSelection(phone.length());
		resendButton = (Button) findViewById(R.id.resend_button);
		// A code is sent only when no countdown is running; reopening mid-countdown just shows the
		// remaining seconds without texting again.
		if(countdown==0) {
			countdown = 59;
			resendButton.setText(""+countdown);
			sendMsg(phone);
			// Dropping any pending tick keeps a single chain alive, otherwise two chains would
			// decrement twice per second.
			timeHandler.removeCallbacks(runnable);
			timeHandler.postDelayed(runnable, 1000); 
		}else {
			resendButton.setText(""+countdown);
		}
		resendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The button is only enabled once the chain has stopped at zero, so restarting
				// here never doubles the chain.
				RegisterStep2Activity.countdown = 59;
				resendButton.setText(""+countdown);
				resendButton.setEnabled(false);
				timeHandler.postDelayed(runnable, 1000); 
				sendMsg(phone);
			}
		});
		// Disabled in both branches; only the runnable re-enables it.
		resendButton.setEnabled(false);
		captchaEditText = (EditText) findViewById(R.id.input_captcha_edit);
		nextButton = findViewById(R.id.next_button);
		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Editable editable = captchaEditText.getText();
				String captcha = null;
				// Assigns and tests in one step, so an empty field shows a toast instead of
				// calling the server.
				if(!TextUtils.isEmpty(captcha = editable.toString())) {
					validate(phone, captcha);
				}else {
					Toast.makeText(RegisterStep2Activity.this, "请填入短信验证码", Toast.LENGTH_SHORT).show();
				}
			}
		});
		smsObserver = new SmsObserver(this, new Handler());
		// true also reports changes to child URIs of the SMS store, so a newly arrived message
		// triggers the observer.
		getContentResolver().registerContentObserver(SMS_URI, true, smsObserver);
		RenraBexApplication app = (RenraBexApplication) getApplication();
		app.addActivityCache(this);
	}
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// On a press, the keyboard is hidden when RenraBexApplication.isShouldHideInput decides
		// the touch is outside the focused field; other actions go to the window first and then to
		// onTouchEvent.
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
		if (getWindow().superDispatchTouchEvent(ev)) {
			return true;
		}
		return onTouchEvent(ev);
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in onCreate so the observer stops once the screen is gone.
		getContentResolver().unregisterContentObserver(smsObserver);
		sweetAlertDialog = null;
	}
	private void back() {
		finish();
	}
	/**
	 * Posts the phone as "phoneNumber" and toasts the server's "message" on the main thread; any
	 * failure is only logged.
	 */
	private void sendMsg(final String phone) {
		new Thread() {
			String result = null;
			public void run() {
				try {
					result = HttpClientUtils.normalPost(RenraBexApplication.URL+"/api/user/captcha.json", new NameValuePair() {
						public String getValue() {
							return phone;
						}
						public String getName() {
							return "phoneNumber";
						}
					});
					JSONObject returnedDataJSONObject = new JSONObject(result);
					final String message = returnedDataJSONObject.getString("message");
					validateHandler.post(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(RegisterStep2Activity.this, message, Toast.LENGTH_LONG).show();
						}
					});
				}catch(Exception e) {
					Log.e(TAG, "获取动态验证码出错",e);
				}
			}
		}.start();
	}
	private void validate(final String phone, final String captcha) {
		// Not cancelable, so the user waits until validateHandler dismisses it.
		sweetAlertDialog = new SweetAlertDialog(this, SweetAlertDialog.PROGRESS_TYPE).setTitleText("正在验证中");
		sweetAlertDialog.setCancelable(false);
		sweetAlertDialog.show();
		new Thread() {
			String result = null;
			@Override
			public void run() {
				Message message = new Message();
				NameValuePair phoneNameValuePair = new NameValuePair() {
					@Override
					public String getValue() {
						return phone;
					}
					@Override
					public String getName() {
						return "loginName";
					}
				};
				NameValuePair captchaNameValuePair = new NameValuePair() {
					@Override
					public String getValue() {
						return captcha;
					}
					@Override
					public String getName() {
						return "captcha";
					}
				};
				NameValuePair appTypeNameValuePair = new NameValuePair() {
					@Override
					public String getValue() {
						return "android";
					}
					@Override
					public String getName() {
						return "appType";
					}
				};
				NameValuePair appVersionNameValuePair = new NameValuePair() {
					@Override
					public String getValue() {
						// Resolved when the pair's value is read, on the worker thread.
						return getVersionName();
					}
					@Override
					public String getName() {
						return "appVersion";
					}
				};
				NameValuePair osVersionNameValuePair = new NameValuePair() {
					@Override
					public String getValue() {
						Log.d(TAG, "SDK版本"+Build.VERSION.SDK_INT);
						return Build.VERSION.SDK_INT+"";
					}
					@Override
					public String getName() {
						return "osVersion";
					}
				};
				final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
				NameValuePair deviceIdNameValuePair = new NameValuePair() {
					@Override
					public String getValue() {
						// getDeviceId needs the READ_PHONE_STATE permission on Android.
						return telephonyManager.getDeviceId();
					}
					@Override
					public String getName() {
						return "deviceId";
					}
				};
				NameValuePair deviceNameNameValuePair = new NameValuePair() {
					@Override
					public String getValue() {
						return Build.MODEL;
					}
					@Override
					public String getName() {
						return "deviceName";
					}
				};
				try {
					result = HttpClientUtils.editTokenPost(RenraBexApplication.URL+"/api/user/verify.json",
							phoneNameValuePair,captchaNameValuePair,appTypeNameValuePair,appVersionNameValuePair,
							osVersionNameValuePair,deviceIdNameValuePair,deviceNameNameValuePair);
					JSONObject returnedData = new JSONObject(result);
					int resultCode = returnedData.getInt("code");
					message.obj = returnedData;
					// A code of 0 is success; a missing isNewUser throws JSONException, leaving
					// what at 0.
					if(resultCode == 0) {
						boolean isNewUser = returnedData.getBoolean("isNewUser");
						if(isNewUser) {
							message.what = SUCCESS_NEW_USER;
						}else {
							message.what = SUCCESS_OLD_USER;
						}
					}else {
						message.what = FAIL;
					}
				}catch(JSONException e) {
					Log.e(TAG, "JSON数据解析出错",e);
				}catch(Exception e) {
					Log.e(TAG, "用户验证出错",e);
				}finally {
					// Sent in every outcome so the progress dialog is always dismissed.
					validateHandler.sendMessage(message);
				}
			}
		}.start();
	}
	private String getVersionName() {
		PackageManager pm = getPackageManager();
		PackageInfo packInfo = null;
		try {
			packInfo = pm.getPackageInfo(getPackageName(), 0);
		}catch(PackageManager.NameNotFoundException e) {
			Log.d(TAG, "应用版本号获取出错", e);
		}
		// Fallback when the package lookup fails.
		String version = "1.0";
		if(packInfo!=null) {
			version = packInfo.versionName;
		}
		return version;
	}

	/**
	 * Built during construction on the main thread, so its messages and posts run there and may
	 * touch views.
	 */
	private Handler validateHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message message) {
			JSONObject jsonObject = (JSONObject) message.obj;
			if(sweetAlertDialog!=null) {
				sweetAlertDialog.dismissWithAnimation();
			}
			try {
				switch(message.what) {
				case SUCCESS_OLD_USER:
					Intent intentResetPass = new Intent(RegisterStep2Activity.this, ResetPasswordActivity.class);
					intentResetPass.putExtras(bundle);
					startActivity(intentResetPass);	
					break;
				case SUCCESS_NEW_USER:
					Intent intent = new Intent(RegisterStep2Activity.this, RegisterStep3Activity.class);
					String userName = jsonObject.optString("userName");
					String inviterPhone = jsonObject.optString("inviterPhone");
					// Takes the captcha from the field when the reply arrives, not the value that
					// was sent.
					bundle.putString("captcha", captchaEditText.getText().toString());
					bundle.putString("userName", userName);
					bundle.putString("inviterPhone", inviterPhone);
					intent.putExtras(bundle);
					startActivity(intent);	
					break;
				case FAIL:
					// FAIL shows the server's own message text.
					Toast.makeText(RegisterStep2Activity.this, jsonObject.getString("message"), Toast.LENGTH_SHORT).show();
					break;
				default:
					Toast.makeText(RegisterStep2Activity.this, "网络连接超时", Toast.LENGTH_SHORT).show();
					break;
				}
			}catch(JSONException e) {
				Log.e(TAG, "JSON数据解析出错",e);
			}
			return true;
		}
	});

	/**
	 * Delivers changes on the main-thread Handler given in onCreate, so setting the field text is
	 * done on the UI thread.
	 */
	class SmsObserver extends ContentObserver {
		public SmsObserver(Context context, Handler handler) {
			super(handler);
		}
		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
			getSmsFromPhone();
		}
		// Fills in the six-digit captcha from the newest SMS of the last two minutes
		public void getSmsFromPhone() {
			ContentResolver cr = getContentResolver();
			String[] projection = new String[] { "body" };
			// Only messages newer than now minus 120000 ms, that is two minutes.
			String where = " date >  "+ (System.currentTimeMillis() - 1000 * 60 * 2);
			// Newest first, so moveToFirst lands on the latest message.
			Cursor cur = cr.query(SMS_URI, projection, where, null,"date desc");
			try {
				if(null != cur && cur.moveToFirst()) {
					String smsBody = cur.getString(cur.getColumnIndex("body"));
					if(!StringUtils.isNull(smsBody) && smsBody.contains("验证码")) {
						// The first run of six digits is taken: "…验证码 1234567…" yields "123456".
						Pattern pattern = Pattern.compile("\\d{6}");
						Matcher matcher = pattern.matcher(smsBody);
						if (matcher.find()) {
							String res = matcher.group();
							captchaEditText.setText(res);
						}
					}
				}
			}finally{
				// Closes the cursor even when reading the body throws.
				if(null != cur) {
					cur.close();
				}
			}
		}
	}
}
