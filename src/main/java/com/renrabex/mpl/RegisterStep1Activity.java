/*
 * First step of phone-number entry, shared by registration, password recovery and number change,
 * which are told apart by the "getBackPassword" and "operation" extras. The next button shows a
 * non-cancelable progress dialog and posts the number to the status endpoint on a worker thread.
 * The worker turns the reply into exactly one message code for the handler. The handler closes the
 * dialog and then moves on through next, routes a registered number to login, or shows a toast.
 * The field is pre-filled from the extras, or else from the SIM line number.
 */
package com.renrabex.mpl;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.renrabex.mpl.network.HttpClientUtils;
import com.renrabex.mpl.utils.PhoneUtil;
import com.renrabex.mpl.utils.StringUtils;

import org.apache.http.NameValuePair;
import org.json.JSONObject;

public class RegisterStep1Activity extends Activity{
	public static final String TAG=  "RegisterStep1Activity";
	/**
	 * Message codes sent from the worker thread to the handler; ERROR has no case of its own and
	 * falls to the default timeout toast.
	 */
	public static final int FAIL=-1;
	public static final int SUCCESS=1;
	private static final int USER_NORMAL=3;
	private static final int ERROR = -18;
	private static final int USER_FORBIDDEN = 4;
	private static final int NOT_SUPPORT = 5;
	private View backButton;
	private SweetAlertDialog sweetAlertDialog;
	/**
	 * Holds the live Editable from the field at the last click; the request, next and
	 * confirmUserNormal all read it again.
	 */
	private Editable phone;
	private Boolean getBackPassword = false;  //找回密码时，该值为true
	private EditText phoneEditText;
	private View nextButton;
	private String operation;
			
	private Handler handler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			// Every outcome, success or failure, closes the progress dialog first; after onDestroy
			// the reference is null and this step is skipped.
			if (sweetAlertDialog!=null) {
				sweetAlertDialog.dismissWithAnimation();
			}
			switch (msg.what) {
			case FAIL:
				Toast.makeText(RegisterStep1Activity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
				break;
			case SUCCESS:
				next();
				break;
			case USER_NORMAL:
				// Recovery and number change need an already registered number, so status 1 lets
				// them continue; plain registration goes to login instead.
				if (getBackPassword || 
						(!StringUtils.isNull(operation) && operation.equals("changeNum"))) {//找回密码或修改号码
					next();
				}else{
					confirmUserNormal(RegisterStep1Activity.this);
				}
				break;
			case USER_FORBIDDEN:
				Toast.makeText(RegisterStep1Activity.this, "该号码有不当的行为被系统禁止访问，请更换注册号码", Toast.LENGTH_SHORT).show();
				break;
			case NOT_SUPPORT:
				Toast.makeText(RegisterStep1Activity.this, "此号码不支持短信或语音验证注册，无法进行下一步操作，请重新输入", Toast.LENGTH_SHORT).show();
				break;
			default:
				Toast.makeText(RegisterStep1Activity.this, "网络连接超时", Toast.LENGTH_SHORT).show();
				break;
			}
			return true;
		}
	});
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register_step1);
		
		TextView titleTextView = (TextView) findViewById(R.id.tv_title);
		titleTextView.setText(R.string.input_user_name);
		phoneEditText = (EditText) findViewById(R.id.input_mobile_num);
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		if (bundle!=null) {
			// getBoolean gives false when the key is absent, so a bundle without it means normal
			// registration.
			getBackPassword = bundle.getBoolean("getBackPassword");
			operation = bundle.getString("operation");  //判断是否是修改手机号码
			if(!StringUtils.isNull(operation) && operation.equals("changeNum")){
				titleTextView.setText(R.string.change_phone);
				phoneEditText.setHint(R.string.input_new_num);
			}
			String phone = bundle.getString("phone");
			if(!StringUtils.isNull(phone)){
				phoneEditText.setText(phone);
				phoneEditText.setSelection(phone.length());
			}
		}
		
	
		ViewStub topBarLeftViewStub =  (ViewStub)findViewById(R.id.layout_top_bar_left_stub);
		topBarLeftViewStub.inflate();
		backButton = (ImageButton)findViewById(R.id.ib_left);
		
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				back();
			}
		});
		
		ViewStub topBarRightViewStub =  (ViewStub)findViewById(R.id.layout_top_bar_right1_stub);
		topBarRightViewStub.inflate();
		topBarRightViewStub.setVisibility(View.INVISIBLE);
		nextButton = findViewById(R.id.next_button);
		nextButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				phone = phoneEditText.getText();
				
				if (TextUtils.isEmpty(phone)) {
					Toast.makeText(RegisterStep1Activity.this, R.string.input_user_name, Toast.LENGTH_SHORT).show();
				}else{
					sweetAlertDialog = new SweetAlertDialog(RegisterStep1Activity.this, 
							SweetAlertDialog.PROGRESS_TYPE).setTitleText("正在验证中");
					sweetAlertDialog.setCancelable(false);
					sweetAlertDialog.show();
					new Thread(){
						String result=null;
						Message message = new Message();
						public void run() {
							try {
								result=HttpClientUtils.normalPost(RenraBexApplication.URL + "/api/user/status.json",
									new NameValuePair() {
										
										@Override
										public String getValue() {
											// Reads the field's current text at send time rather
											// than a copy taken at the click.
											return phone.toString();
										}

										@Override
										public String getName() {
											return "phoneNumber";
										}
									});
							JSONObject resultObject = new JSONObject(result);
							Log.d(TAG, result);
							String msg = resultObject.getString("message");
							int code = resultObject.getInt("code");
							// Mapping: a code other than 0 gives FAIL with the server message;
							// supports false gives NOT_SUPPORT; status 0 gives SUCCESS, 1 gives
							// USER_NORMAL, and any other value gives USER_FORBIDDEN.
							if (code == 0) {
								boolean supports = resultObject.getBoolean("supports");
								if (supports) {
									int status = resultObject.getInt("status");
									if (status == 0) {//可以注册
										message.what = SUCCESS;
									}else if(status == 1){	//号码已注册
										message.what = USER_NORMAL;
									}else {
										message.what = USER_FORBIDDEN;
									}
								}else {
									message.what = NOT_SUPPORT;
								}
							}else{
								message.what = FAIL;
								message.obj = msg;
							}
							}catch (Exception e) {
									Log.e(TAG, "验证账号出现异常情况", e);
									message.what = ERROR;
								}
								finally {
										handler.sendMessage(message);	
								}
						}
					}.start();
				}
				
				
			}
		});
		// Falls back to the SIM number only when the extras left the field empty.
		if (TextUtils.isEmpty(phoneEditText.getText())) {
			findNumber();
		}
		
		RenraBexApplication renraBexApplication = (RenraBexApplication) getApplication();
		renraBexApplication.addActivityCache(this);
		
	}
	
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        boolean ret = false;
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            // On a press, the keyboard is hidden when RenraBexApplication.isShouldHideInput
            // decides so for the focused view, before normal dispatch.
            if (RenraBexApplication.isShouldHideInput(v, ev)) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
            ret = super.dispatchTouchEvent(ev);
        } else {
			// For other actions this repeats Activity's own dispatch order, window first and then
			// onTouchEvent, without calling super.
			ret = getWindow().superDispatchTouchEvent(ev) || onTouchEvent(ev);
		}
        return ret;
    }

	protected void onDestroy() {
		super.onDestroy();
		sweetAlertDialog = null;
	}
	
	private void next(){
		String phoneString = phone.toString().trim();
		
		Intent intent = null;
		Bundle bundle = new Bundle();
		bundle.putString("phone", phoneString);
		// For a number change, the trimmed new number is compared with the stored "lastPhone"; a
		// match stops here with a toast.
		if (!StringUtils.isNull(operation) && operation.equals("changeNum")) {
			String lastPhone = RenraBexApplication.sharedPreferences.getString("lastPhone", "");
			if(phoneString.equals(lastPhone)){
				Toast.makeText(RegisterStep1Activity.this, "修改登录号码不能跟原号码一样", Toast.LENGTH_SHORT).show();
				return ;
			}
			bundle.putString("operation", "changeNum");
			intent = new Intent(RegisterStep1Activity.this, ResetNumActivity.class);
		}else {
			// This activity stays on the back stack after moving on, since next does not finish
			// it.
			intent = new Intent(RegisterStep1Activity.this, RegisterStep2Activity.class);
		}
		intent.putExtras(bundle);
		startActivity(intent);
	}
	
	private void confirmUserNormal(Context context){
		Toast.makeText(this, "此用户已注册，直接登录", Toast.LENGTH_SHORT).show();
		Bundle bundle = new Bundle();
		// Unlike next, this passes the phone without trimming.
		bundle.putString("phone", phone.toString());
		Intent intent = new Intent(RegisterStep1Activity.this, LoginActivity.class);
		intent.putExtras(bundle);
		startActivity(intent);
	}
	
	private void findNumber(){
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// getLine1Number may return null or empty, in which case the field is left empty;
		// otherwise PhoneUtil.dealPhone reformats it and the cursor goes to its end.
		String phone = telephonyManager.getLine1Number();
		if (!StringUtils.isNull(phone)) {
			phone = PhoneUtil.dealPhone(phone);
			phoneEditText.setText(phone);
			phoneEditText.setSelection(phone.length());
		}
	}
	
	private void back(){
		finish();
	}
	
}
