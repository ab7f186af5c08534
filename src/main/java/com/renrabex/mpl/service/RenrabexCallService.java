/*
 * Shows a bottom popup for calling a contact, dims the activity behind it, and offers a free call
 * through the server (when enabled) plus ordinary calls on one or two SIM cards. The remaining
 * free minutes and recharge-card redemption each run on a background thread and post results back
 * through a Handler created on the calling thread. Two static counters, shared by every popup,
 * track runs of free calls and single-SIM ordinary calls. When either run reaches three, and no
 * choice has been stored yet, a dialog asks whether to make that method the default and saves the
 * answer in shared preferences.
 */
package com.renrabex.mpl.service;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences.Editor;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.TextView;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetAlertDialog;
import cn.pedant.SweetAlert.SweetAlertDialog.OnSweetClickListener;

import com.renrabex.mpl.RenraBexApplication;
import com.renrabex.mpl.R;
import com.renrabex.mpl.network.CallBackInterface;
import com.renrabex.mpl.network.CallBackInterface.PhoneCall;
import com.renrabex.mpl.network.HttpClientUtils;
import com.renrabex.mpl.utils.StringUtils;

import org.apache.http.NameValuePair;
import org.json.JSONObject;

public class RenrabexCallService {
	private static final String TAG = "RenrabexCallService";
	/**
	 * Number of free calls in a row. It is static, so it outlives each popup for the life of the
	 * process, and addNormalCallTimes resets it to zero.
	 */
	private static int renrabexCallTimes = 0;
	/**
	 * Number of single-SIM ordinary calls in a row. Each counter resets the other, so switching
	 * methods, for example free, free, ordinary, never reaches 3.
	 */
	private static int simTimes = 0;
	/**
	 * The label shows name, or phone when StringUtils.isNull(name) is true. phone must not be null
	 * because its length is read. phoneCall may be null; its clearData is called only after an
	 * ordinary call.
	 */
	@SuppressLint("InflateParams")
	public static void initRenrabexCallPopWindow(
			final Activity activity, 
			View parent, 
			String phone, 
			String name,
			Integer circleId,
			final Long contactId,
			final PhoneCall phoneCall
			){
		View renrabexCallPopup = LayoutInflater.from(activity).inflate(R.layout.renrabex_call_popup, null);
		final PopupWindow popupWindow=new PopupWindow(renrabexCallPopup, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		popupWindow.setFocusable(true);
		popupWindow.setOutsideTouchable(false);
		popupWindow.showAtLocation(parent, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
		// Dims the whole window to half opacity while the popup is open. The dismiss listener puts
		// it back to 1 however the popup closes.
		backgroundAlpha(activity, 0.5f);
		popupWindow.setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss() {
				backgroundAlpha(activity, 1f);
			}
		});
		final LinearLayout llRenrabexCall = (LinearLayout)renrabexCallPopup.findViewById(R.id.ll_renrabex_call);
		TextView tvName = (TextView)renrabexCallPopup.findViewById(R.id.name);
		tvName.setText(StringUtils.isNull(name)?phone:name);
		// The free call row is shown only while "renrabex_call" is "on" (the default) and the number
		// is longer than 6 characters. Confirming the plain call prompt turns it "off".
		final String renrabexCallStatus = RenraBexApplication.sharedPreferences.getString("renrabex_call", "on");
		if(renrabexCallStatus.equals("on")&&phone.length()>6){
			TextView tvRemainMinutes = (TextView)renrabexCallPopup.findViewById(R.id.tv_remain_minutes);
			// Starts the quota request in the background; the minutes label is filled in later on
			// this thread.
			quota(activity, tvRemainMinutes);
			Button bRenrabexCall = (Button)renrabexCallPopup.findViewById(R.id.b_renrabex_call);
			// Created on the UI thread and passed to requestCall. A message with what == 1 counts
			// one free call toward the default prompt; other values are ignored.
			final Handler handler = new Handler(new Handler.Callback() {
				@Override
				public boolean handleMessage(Message msg) {
					if(msg.what==1){
						RenrabexCallService.addRenrabexCallTimes(activity);
					}
					return true;
				}
			});
			bRenrabexCall.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					startRenrabexCall(activity, phone, name,circleId, contactId, phoneCall,handler);
					if(activity!=null)
					popupWindow.dismiss();
				}
			});
		}else{
			llRenrabexCall.setVisibility(View.GONE);
		}
		// A "sim" of 1 gives one plain call button, the only one that feeds the ordinary-call
		// counter. A value of 2 lays out by "default_sim": 0 shows both cards, 1 only card 1, any
		// other value only card 2. Any other "sim" value leaves both buttons with their layout
		// text and no click handler.
		int simType = RenraBexApplication.sharedPreferences.getInt("sim", 1);
		Button bPhone1Call = (Button)renrabexCallPopup.findViewById(R.id.b_phone1_call);
		Button bPhone2Call = (Button)renrabexCallPopup.findViewById(R.id.b_phone2_call);
		View ivDividing = renrabexCallPopup.findViewById(R.id.iv_dividing);
		if(simType==1){
			bPhone1Call.setText("普通电话");
			bPhone2Call.setVisibility(View.GONE);
			ivDividing.setVisibility(View.GONE);
			bPhone1Call.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(
							Intent.ACTION_CALL, 
							Uri.parse("tel:" + phone));
					// ACTION_CALL places the call directly instead of opening the dialer, so the
					// app needs the call-phone permission.
					activity.startActivity(intent);
					if(activity!=null)
					popupWindow.dismiss();
					if(phoneCall!=null)
					phoneCall.clearData();
					RenrabexCallService.addNormalCallTimes(activity);
				}
			});
		}else if (simType==2){
			int defaultSim = RenraBexApplication.sharedPreferences.getInt("default_sim", 0);
			if(defaultSim==0){
				bPhone1Call.setText(RenraBexApplication.sharedPreferences.getString("sim1_name", "卡1"));
				bPhone2Call.setText(RenraBexApplication.sharedPreferences.getString("sim2_name", "卡2"));
				bPhone1Call.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(
								Intent.ACTION_CALL, 
								Uri.parse("tel:" + phone));
						// The same slot index 0, meaning card 1, is written under every key listed
						// in dualSimTypes.
						for (int i = 0; i < RenraBexApplication.dualSimTypes.length; i++) {
							intent.putExtra(RenraBexApplication.dualSimTypes[i], 0);
						}
						activity.startActivity(intent);
						if(activity!=null)
						popupWindow.dismiss();
						if(phoneCall!=null)
						phoneCall.clearData();
					}
				});
				bPhone2Call.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(
								Intent.ACTION_CALL, 
								Uri.parse("tel:" + phone));
						for (int i = 0; i < RenraBexApplication.dualSimTypes.length; i++) {
							// Slot index 1 selects card 2 under every key in dualSimTypes.
							intent.putExtra(RenraBexApplication.dualSimTypes[i], 1);
						}
						activity.startActivity(intent);
						if(activity!=null)
						popupWindow.dismiss();
						if(phoneCall!=null)
						phoneCall.clearData();
					}
				});
			}else if(defaultSim==1){
				bPhone1Call.setText(RenraBexApplication.sharedPreferences.getString("sim1_name", "卡1"));
				bPhone2Call.setVisibility(View.GONE);
				ivDividing.setVisibility(View.GONE);
				bPhone1Call.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(
								Intent.ACTION_CALL, 
								Uri.parse("tel:" + phone));
						for (int i = 0; i < RenraBexApplication.dualSimTypes.length; i++) {
							intent.putExtra(RenraBexApplication.dualSimTypes[i], 0);
						}
						activity.startActivity(intent);
						if(activity!=null)
						popupWindow.dismiss();
						if(phoneCall!=null)
						phoneCall.clearData();
					}
				});
			}else{
				bPhone2Call.setText(RenraBexApplication.sharedPreferences.getString("sim2_name", "卡2"));
				bPhone1Call.setVisibility(View.GONE);
				ivDividing.setVisibility(View.GONE);
				bPhone2Call.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(
								Intent.ACTION_CALL, 
								Uri.parse("tel:" + phone));
						for (int i = 0; i < RenraBexApplication.dualSimTypes.length; i++) {
							intent.putExtra(RenraBexApplication.dualSimTypes[i], 1);
						}
						activity.startActivity(intent);
						if(activity!=null)
						popupWindow.dismiss();
						if(phoneCall!=null)
						phoneCall.clearData();
					}
				});
			}
		}
		// Cancel only closes the popup; neither counter changes.
		Button cancelButton = (Button) renrabexCallPopup.findViewById(R.id.cancel_button);
		cancelButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(activity!=null)
				popupWindow.dismiss();
			}
		});
	}
	
	/**
	 * 设置添加屏幕的背景透明度
	 * @param bgAlpha 屏幕透明度0.0-1.0 1表示完全不透明
	 */
	public static void backgroundAlpha(Activity activity,float bgAlpha)
	{
		// The attributes are read, changed and set back because the new alpha takes effect only
		// through setAttributes.
		LayoutParams lp = activity.getWindow().getAttributes();
		lp.alpha = bgAlpha;
		activity.getWindow().setAttributes(lp);
	}
	/**
	 * 获取剩余免费电话时长
	 */
	public static void quota(final Activity activity, final TextView tvRemainMinutes){
		// Binds to the calling thread's Looper (the UI thread here), so the posted update may
		// touch the TextView.
		final Handler handler = new Handler();
		new Thread(){
			String message = null;
			int remainMinutes = 0;
			@Override
			public void run() {
				try {
					// The reply is JSON whose "code" is 0 on success. In that case "remainMinutes"
					// is read; otherwise the server's "message" is shown.
					String result = HttpClientUtils.sendTokenPost(activity, 
							RenraBexApplication.URL +
							"/api/call/quota.json");

					JSONObject resultObject = new JSONObject(result);
					int code = resultObject.getInt("code");
					if(code==0){
						// For example, remainMinutes 30 makes the label read 你还剩余30分钟免费电话 followed
						// by the traffic note.
						remainMinutes = resultObject.getInt("remainMinutes");
						message = "你还剩余"+remainMinutes+"分钟免费电话（每次呼叫仅需不到1KB流量）";
					}else{
						message = resultObject.getString("message");
					}
				} catch (Exception e) {
					Log.e(TAG, "获取免费电话信息出错", e);
					message = "获取剩余免费通话时长出错了";
				}finally{
					// Posting from finally means the label is set on success, on a server error
					// and on an exception alike.
					handler.post(new Runnable() {
						@Override
						public void run() {
							tvRemainMinutes.setText(message);
						}
					});
				}
			}
		}.start();
	}
	/**
	 * 开始拨打蓝人电话
	 */
	public static void startRenrabexCall(Activity activity, String phone, String name,Integer circleId,Long contactId,PhoneCall phoneCall,Handler handler){
		// A new CallBackInterface is built for each call, tied to this activity and the phoneCall
		// hooks.
		CallBackInterface callBackInterface = new CallBackInterface(activity,phoneCall);
		callBackInterface.requestCall(phone,name,circleId,contactId,handler);
	}
	
	/**
	 * Shows a progress dialog that cannot be cancelled, then posts the card number from a
	 * background thread and shows the server's message in a toast. On code 0 it also sets result
	 * 2901 and finishes the activity.
	 */
	public static void rechargeByCard(final Activity activity, final String cardNumber){
		final SweetAlertDialog sweetAlertDialog = new SweetAlertDialog(activity,
				SweetAlertDialog.PROGRESS_TYPE);
		sweetAlertDialog.setTitleText("正在充值中，请稍后");
		sweetAlertDialog.setCancelable(false);
		sweetAlertDialog.show();
		final Handler handler = new Handler();
		new Thread(){
			String message = null;
			@Override
			public void run() {
				// Sends the card under the form field name "cardNumber".
				NameValuePair cardNumberPair = new NameValuePair() {
					
					@Override
					public String getValue() {
						return cardNumber;
					}
					
					@Override
					public String getName() {
						return "cardNumber";
					}
				};
				try {
					String result = HttpClientUtils.sendTokenPost(activity, 
							RenraBexApplication.URL +
							"/api/call/rechargeByCard.json",cardNumberPair);
					JSONObject resultObject = new JSONObject(result);
					int code = resultObject.getInt("code");
					// The message is kept whatever the code, so the toast reports both success and
					// refusal.
					message = resultObject.getString("message");
					// Keeps the progress dialog up for 1.5 seconds before any result is acted on.
					Thread.sleep(1500);
					if (code==0) {
						// This post is queued before the one in finally, so on success the
						// activity finishes first. After that the dialog is dismissed and the
						// toast is shown.
						handler.post(new Runnable() {
							@Override
							public void run() {
								activity.setResult(2901);
								activity.finish();
							}
						});
					}
				} catch (Exception e) {
					Log.e(TAG, "充值卡充值出错", e);
					message = "充值卡充值出错了，请检查网络";
				}finally{
					handler.post(new Runnable() {
						@Override
						public void run() {
							if(sweetAlertDialog!=null){
								sweetAlertDialog.dismiss();
							}
							Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
						}
					});
				}
			}
		}.start();
	}
	/**
	 * Synchronized on the class, together with addNormalCallTimes, so the two counters change as a
	 * pair. Nothing is counted once "setted_default_sim" is true. Example: three free calls take
	 * the count 1, 2, 3, and the third shows the prompt. Until it is answered, each further free
	 * call raises the count and prompts again.
	 */
	public synchronized static void addRenrabexCallTimes(Activity activity){
		boolean settedDefaultSim = RenraBexApplication.sharedPreferences.getBoolean("setted_default_sim", false);
		if(!settedDefaultSim){
			renrabexCallTimes++;
			simTimes = 0;
			if (renrabexCallTimes >= 3) {
				SweetAlertDialog sweetAlertDialog = new SweetAlertDialog(activity);
				sweetAlertDialog.setTitleText("默认免费电话拨号");
				sweetAlertDialog.setContentText("亲，你频繁的使用【免费电话】来拨号，是否把它设置为你的默认拨号方式？");
				sweetAlertDialog.setCancelText("否");
				sweetAlertDialog.setConfirmText("是");
				sweetAlertDialog.setCancelable(false);
				// Either answer sets "setted_default_sim", which stops all later counting and
				// prompts. "No" changes nothing else.
				sweetAlertDialog.setCancelClickListener(new OnSweetClickListener() {
					@Override
					public void onClick(SweetAlertDialog dialog) {
						Editor editor = RenraBexApplication.sharedPreferences.edit();
						editor.putBoolean("setted_default_sim", true);
						editor.commit();
						renrabexCallTimes = 0;
						dialog.dismissWithAnimation();
					}
				});
				sweetAlertDialog.setConfirmClickListener(new OnSweetClickListener() {
					@Override
					public void onClick(SweetAlertDialog dialog) {
						Editor editor = RenraBexApplication.sharedPreferences.edit();
						// "Yes" stores a "default_renrabex_call" flag and leaves "renrabex_call" as it
						// is.
						editor.putString("default_renrabex_call", "on");
						editor.putBoolean("setted_default_sim", true);
						editor.commit();
						renrabexCallTimes = 0;
						dialog.dismissWithAnimation();
					}
				});
				sweetAlertDialog.show();
			}
		}
	}
	/**
	 * Mirror of addRenrabexCallTimes for single-SIM ordinary calls: it raises simTimes, clears the
	 * free-call run and prompts once simTimes reaches 3.
	 */
	public synchronized static void addNormalCallTimes(Activity activity){
		boolean settedDefaultSim = RenraBexApplication.sharedPreferences.getBoolean("setted_default_sim", false);
		if(!settedDefaultSim){
			simTimes++;
			renrabexCallTimes = 0;
			if(simTimes >= 3){
				SweetAlertDialog sweetAlertDialog = new SweetAlertDialog(activity);
				sweetAlertDialog.setTitleText("默认普通电话拨号");
				sweetAlertDialog.setContentText("亲，你频繁的使用【普通电话】拨号，是否把它设置为你的默认拨号方式？");
				sweetAlertDialog.setCancelText("否");
				sweetAlertDialog.setConfirmText("是");
				sweetAlertDialog.setCancelable(false);
				sweetAlertDialog.setCancelClickListener(new OnSweetClickListener() {
					@Override
					public void onClick(SweetAlertDialog dialog) {
						Editor editor = RenraBexApplication.sharedPreferences.edit();
						// "No" only stops further prompts; the free call row stays available.
						editor.putBoolean("setted_default_sim", true);
						editor.commit();
						simTimes = 0;
						dialog.dismissWithAnimation();
					}
				});
				sweetAlertDialog.setConfirmClickListener(new OnSweetClickListener() {
					@Override
					public void onClick(SweetAlertDialog dialog) {
						Editor editor = RenraBexApplication.sharedPreferences.edit();
						editor.putString("renrabex_call", "off");
						editor.putBoolean("setted_default_sim", true);
						editor.commit();
						simTimes = 0;
						dialog.dismissWithAnimation();
					}
				});
				sweetAlertDialog.show();
			}
		}
	}
}
