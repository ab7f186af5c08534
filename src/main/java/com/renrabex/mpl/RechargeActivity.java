/*
 * Recharge-card screen: a back button closes it, and the recharge button hands the code typed in
 * the clearable field, trimmed, to RenrabexCallService.rechargeByCard with this activity as
 * context. An empty entry only shows a toast.
 */
package com.renrabex.mpl;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.renrabex.mpl.service.RenrabexCallService;
import com.renrabex.mpl.utils.StringUtils;
import com.renrabex.mpl.widget.ClearEditText;

public class RechargeActivity extends Activity {
	protected static final String TAG = "AboutActivity";
	private ImageButton backButton;
	private Button bRecharge;
	private ClearEditText cetRechargeCode;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.recharge);
		ViewStub topBarLeftViewStub =  (ViewStub)findViewById(R.id.layout_top_bar_left_stub);
		topBarLeftViewStub.inflate();
		backButton = (ImageButton)findViewById(R.id.ib_left);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				RechargeActivity.this.finish();
			}
		});
		ViewStub topBarRightViewStub =  (ViewStub)findViewById(R.id.layout_top_bar_right_button_stub);
		topBarRightViewStub.inflate();
		// The right-side button is inflated but made invisible, so it still takes its place in the
		// title bar.
		topBarRightViewStub.setVisibility(View.INVISIBLE);
		TextView titleTextView = (TextView)findViewById(R.id.tv_title);
		titleTextView.setText("充值卡充值");
		cetRechargeCode = (ClearEditText)findViewById(R.id.cet_recharge_code);
		bRecharge = (Button)findViewById(R.id.b_recharge);
		bRecharge.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String rechargeCode = cetRechargeCode.getText().toString();
				// The check runs on the raw text; only the value sent is trimmed.
				if(StringUtils.isNull(rechargeCode)){
					Toast.makeText(RechargeActivity.this, "请输入充值卡卡号", Toast.LENGTH_SHORT).show();
					return ;
				}
				RenrabexCallService.rechargeByCard(RechargeActivity.this, rechargeCode.trim());
			}
		});
		
		
	}
}
