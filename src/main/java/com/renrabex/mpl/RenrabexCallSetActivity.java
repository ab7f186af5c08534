/*
 * Settings screen for free calls, with two switches and a quota display. The switches are stored
 * in the shared "renraBex" preferences: "renrabex_call" (default "on") and "default_renrabex_call"
 * (default "off"). The default-call switch is shown only while the main switch is on. Quota
 * numbers are fetched from the server on a background thread and written to the views through a
 * main-thread Handler. Score and recharge screens are opened for a result. A RECHARGE_SUCCESS
 * result refetches the quota without a toast, and CIRCLE_AND_CONTACT_CHANGED is passed back to
 * whoever opened this screen.
 */
package com.renrabex.mpl;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.renrabex.mpl.network.HttpClientUtils;

import org.json.JSONObject;

public class RenrabexCallSetActivity extends Activity {
	private static final String TAG = "RenrabexCallSetActivity";
	private ImageButton backButton;
	private ImageView ivRenrabexCall;
	/**
	 * Holds "on" or "off" and mirrors the stored preference; each click handler updates both
	 * together.
	 */
	private String renrabexCallStatus;
	private ImageView ivDefaultCall;
	private String defaultRenrabexCallStatus;
	private TextView tvRemainMinutes;
	private TextView tvUsedMinutes;
	private TextView tvIntegralMinutes;
	private TextView tvCardMinutes;
	private TextView tvExchangeRate;
	private Button bRecharge;
	private View rlScoreInfo;
	private View rlRechargeableCard;
	/**
	 * Written by the quota thread and read by the runnable it posts; all stay 0 until a request
	 * succeeds.
	 */
	private int remainMinutes;
	private int usedMinutes;
	private int integralMinutes;
	private int exchangeRate;
	private int cardMinutes;

	/**
	 * Reads the static preferences at construction, which relies on RenraBexApplication.onCreate
	 * having run; Android creates the Application before any activity.
	 */
	public RenrabexCallSetActivity() {
		this.renrabexCallStatus = RenraBexApplication.sharedPreferences.getString(
				"renrabex_call", "on");
		this.defaultRenrabexCallStatus = RenraBexApplication.sharedPreferences
				.getString("default_renrabex_call", "off");
	}

	/**
	 * Created when the activity is constructed on the main thread, so posted runnables can touch
	 * the views.
	 */
	private Handler handler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.renrabex_call_set);
		ViewStub vs = (ViewStub) findViewById(R.id.layout_top_bar_left_stub);
		// The stub must be inflated before findViewById can return the back button inside it.
		vs.inflate();
		this.backButton = (ImageButton) findViewById(R.id.ib_left);
		this.backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				RenrabexCallSetActivity.this.finish();
			}
		});
		vs = (ViewStub) findViewById(R.id.layout_top_bar_right_button_stub);
		vs.inflate();
		// After inflation, setVisibility on a ViewStub applies to the inflated view; INVISIBLE
		// hides the right button but keeps its space in the bar.
		vs.setVisibility(View.INVISIBLE);
		TextView tvTitle = (TextView) findViewById(R.id.tv_title);
		tvTitle.setText("免费电话");
		ivRenrabexCall = (ImageView) findViewById(R.id.iv_renrabex_call);
		ivDefaultCall = (ImageView) findViewById(R.id.iv_default_call);
		tvRemainMinutes = (TextView) findViewById(R.id.tv_remain_minutes);
		tvUsedMinutes = (TextView) findViewById(R.id.tv_used_minutes);
		tvIntegralMinutes = (TextView) findViewById(R.id.tv_integral_minutes);
		tvExchangeRate = (TextView) findViewById(R.id.tv_exchange_rate);
		tvCardMinutes = (TextView) findViewById(R.id.tv_card_minutes);
		rlScoreInfo = findViewById(R.id.rl_score_info);
		rlRechargeableCard = findViewById(R.id.rl_rechargeable_card);
		bRecharge = (Button) findViewById(R.id.b_recharge);
		// Even when the main switch is off, the hidden default switch still gets the right icon,
		// so it is correct when it is shown again.
		if (renrabexCallStatus.equals("on")) {
			ivRenrabexCall.setImageResource(R.drawable.switch_on);
			ivDefaultCall.setVisibility(View.VISIBLE);
			if (defaultRenrabexCallStatus.equals("on")) {
				ivDefaultCall.setImageResource(R.drawable.switch_on);
			} else {
				ivDefaultCall.setImageResource(R.drawable.switch_off);
			}
		} else {
			ivRenrabexCall.setImageResource(R.drawable.switch_off);
			ivDefaultCall.setVisibility(View.GONE);
			if (defaultRenrabexCallStatus.equals("on")) {
				ivDefaultCall.setImageResource(R.drawable.switch_on);
			} else {
				ivDefaultCall.setImageResource(R.drawable.switch_off);
			}
		}
		// 获取我的免费通话时长，我的可兑换通话时长
		quota(true);
		// 事件
		ivRenrabexCall.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// commit writes synchronously before returning, so the new value is stored when
				// the toast appears.
				SharedPreferences.Editor editor = RenraBexApplication.sharedPreferences.edit();
				// Turning the main switch off hides the default switch but leaves its stored value
				// unchanged.
				if (renrabexCallStatus.equals("on")) {
					editor.putString("renrabex_call", "off");
					ivRenrabexCall.setImageResource(R.drawable.switch_off);
					renrabexCallStatus = "off";
					ivDefaultCall.setVisibility(View.GONE);
					Toast.makeText(RenrabexCallSetActivity.this, "关闭免费电话",
							Toast.LENGTH_SHORT).show();
				} else {
					editor.putString("renrabex_call", "on");
					ivRenrabexCall.setImageResource(R.drawable.switch_on);
					renrabexCallStatus = "on";
					ivDefaultCall.setVisibility(View.VISIBLE);
					Toast.makeText(RenrabexCallSetActivity.this, "打开免费电话",
							Toast.LENGTH_SHORT).show();
				}
				editor.commit();
			}
		});
		ivDefaultCall.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SharedPreferences.Editor editor = RenraBexApplication.sharedPreferences.edit();
				// Toggles only the default-call preference; it is independent of the main switch's
				// value.
				if (defaultRenrabexCallStatus.equals("on")) {
					editor.putString("default_renrabex_call", "off");
					ivDefaultCall.setImageResource(R.drawable.switch_off);
					defaultRenrabexCallStatus = "off";
					Toast.makeText(RenrabexCallSetActivity.this, "关闭默认免费电话拨号",
							Toast.LENGTH_SHORT).show();
				} else {
					editor.putString("default_renrabex_call", "on");
					ivDefaultCall.setImageResource(R.drawable.switch_on);
					defaultRenrabexCallStatus = "on";
					Toast.makeText(RenrabexCallSetActivity.this, "打开默认免费电话拨号",
							Toast.LENGTH_SHORT).show();
				}
				editor.commit();
			}
		});
		rlScoreInfo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(RenrabexCallSetActivity.this,
						ScoreActivity.class);
				// All three launches use request code 1, so onActivityResult ignores requestCode
				// and branches only on resultCode.
				startActivityForResult(intent, 1);
			}
		});
		rlRechargeableCard.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(RenrabexCallSetActivity.this,
						RechargeActivity.class);
				startActivityForResult(intent, 1);
			}
		});
		bRecharge.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(RenrabexCallSetActivity.this,
						RechargeActivity.class);
				startActivityForResult(intent, 1);
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// After a purchase, the quota is refetched with showMessage false, so the numbers update
		// without a toast.
		if (resultCode == RenraBexApplication.RECHARGE_SUCCESS) {
			quota(false);
		} else if (resultCode == RenraBexApplication.CIRCLE_AND_CONTACT_CHANGED) {
			// Sets this screen's result so the screen that opened it learns of the change when
			// this one finishes.
			this.setResult(resultCode);
		}
	}

	/**
	 * Fetches the quota off the main thread. The finally block always posts a UI update, whether
	 * the request succeeds, the server returns an error or an exception occurs.
	 */
	private void quota(final boolean showMessage) {
		new Thread() {
			// Fields of the thread object so the posted runnable can read the outcome after run()
			// has set them.
			String result = null;
			String message = null;

			@Override
			public void run() {
				try {
					result = HttpClientUtils
							.sendTokenPost(RenrabexCallSetActivity.this,
									RenraBexApplication.URL
											+ "/api/call/quota.json");
					// A null or non-JSON reply throws here and is handled by the catch below.
					JSONObject resultObject = new JSONObject(result);
					int code = resultObject.getInt("code");
					// 服务端返回0表示成功
					if (code == 0) {
						// Each key is required; a missing one throws partway through, so fields
						// read before it keep their new values.
						remainMinutes = resultObject.getInt("remainMinutes");
						usedMinutes = resultObject.getInt("usedMinutes");
						integralMinutes = resultObject
								.getInt("integralMinutes");
						exchangeRate = resultObject.getInt("exchangeRate");
						cardMinutes = resultObject.getInt("cardMinutes");
						message = "获取我的免费通话时长成功";
					} else {
						message = resultObject.getString("message");
					}
				} catch (Exception e) {
					// Every exception, including JSON parse errors, is reported with the same
					// timeout message.
					message = "网络连接超时";
					Log.e(TAG, "获取免费电话信息出错", e);
				} finally {
					// Runs on every path; after a failure the views show the last stored numbers,
					// 0 on the first load.
					handler.post(new Runnable() {
						@Override
						public void run() {
							// 还可以拨打免费电话，单位分钟
							tvRemainMinutes.setText(remainMinutes + "分钟");
							// 已使用分钟，单位分钟
							tvUsedMinutes.setText("已使用" + usedMinutes + "分钟");
							// 我的积分可兑换分钟数，单位分钟
							tvIntegralMinutes.setText(integralMinutes + "分钟");
							// 我的充值卡可用分钟数，单位分钟
							tvCardMinutes.setText(cardMinutes + "分钟");
							// 兑换比例，单位积分
							tvExchangeRate
									.setText("1、积分兑换规则：积分会自动兑换成免费电话时长，每["
											+ exchangeRate
											+ "]积分可兑换1分钟，打免费电话会消耗积分");
							// Only the first load from onCreate shows the toast.
							if (showMessage) {
								Toast.makeText(RenrabexCallSetActivity.this,
										message, Toast.LENGTH_SHORT).show();
							}
						}
					});
				}
			}
		}.start();
	}

}
