/*
 * Shows the call settings screen with a back button and two rows that open further settings
 * screens. onActivityResult passes on the result code from the screen opened for a result, so the
 * activity that opened this one can see it.
 */
package com.renrabex.mpl;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * Call settings menu. One row opens RenrabexCallSetActivity for a result; the other opens
 * SimSetActivity without waiting for one.
 */
public class CallSetActivity extends Activity {
	protected static final String TAG = "AboutActivity";
	private ImageButton backButton;
	private RelativeLayout renrabexCallSet,rlSimSet;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.call_set);	
		
		renrabexCallSet=(RelativeLayout) findViewById(R.id.rl_renrabex_call_set);
		rlSimSet=(RelativeLayout) findViewById(R.id.rl_sim_set);
		
		ViewStub topBarLeftViewStub = (ViewStub) findViewById(R.id.layout_top_bar_left_stub);
		topBarLeftViewStub.inflate();
		backButton = (ImageButton) findViewById(R.id.ib_left);
		backButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				CallSetActivity.this.finish();
			}
			
		});
		
		ViewStub topBarRightViewStub = (ViewStub) findViewById(R.id.layout_top_bar_right_button_stub);
		topBarRightViewStub.inflate();
		// The right stub is inflated but hidden, so this screen shows no right button.
		topBarRightViewStub.setVisibility(View.INVISIBLE);
		
		TextView mTitle = (TextView) findViewById(R.id.tv_title);
		mTitle.setText("通话设置");
		renrabexCallSet.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(CallSetActivity.this,RenrabexCallSetActivity.class);
				// Request code 1 is never checked; onActivityResult copies any result code it
				// gets.
				startActivityForResult(intent, 1);	
			}
		});
		rlSimSet.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(CallSetActivity.this,SimSetActivity.class);
				startActivity(intent);	
			}
		});
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only the result code is forwarded, without the data intent; the caller receives it when
		// this screen finishes.
		setResult(resultCode);
	}
}
