/*
 * Shows a screen of app info with a back button, the installed version name, an update row and an
 * introduction row. Whether the update row does anything depends on an integer flag in the
 * application's shared preferences. If it is set, a tap passes the stored download URL and
 * description to an UpdateService dialog.
 */
package com.renrabex.mpl;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renrabex.mpl.service.UpdateService;

public class AboutActivity extends Activity{
	
	protected static final String TAG = "AboutActivity";
	private ImageButton backButton;
	private TextView tvAppName;
	private RelativeLayout rlNewVersion;
	private RelativeLayout rlIntroduce;
	private TextView tvVersionValue;
	private View setMore;
	
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
		ViewStub topBarLeftViewStub = (ViewStub) findViewById(R.id.layout_top_bar_left_stub);
		// The back button only exists once the stub is inflated, so findViewById for ib_left must
		// come after this call or it returns null.
		topBarLeftViewStub.inflate();
		backButton = (ImageButton) findViewById(R.id.ib_left);
		backButton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				finish();
				
			}
		});
		ViewStub topBarRightViewStub = (ViewStub) findViewById(R.id.layout_top_bar_right_button_stub);
		topBarRightViewStub.inflate();
		// After inflation the stub forwards visibility to its inflated view, so the right button
		// is hidden but still takes its space.
		topBarRightViewStub.setVisibility(View.INVISIBLE);
		TextView tvTitle = (TextView) findViewById(R.id.tv_title);
		tvTitle.setText("关于懒人");
		
		tvAppName = (TextView) findViewById(R.id.tv_app_name);
		String pkName = this.getPackageName();
		try {
			// If the lookup fails, the error is only logged and the app-name label keeps its
			// layout text.
			String versionName = this.getPackageManager().getPackageInfo(pkName, 0).versionName;
			tvAppName.setText("懒人通讯录"+versionName);
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, "找不到versionName");
		}
		
		rlNewVersion = (RelativeLayout) findViewById(R.id.rl_new_version);
		tvVersionValue = (TextView) findViewById(R.id.tv_version_value);
		setMore = findViewById(R.id.set_more);
		// The flag defaults to 0 when absent, and 0 means no update. Any other value leaves the
		// row tappable.
		int hasNewVersion = RenraBexApplication.sharedPreferences.getInt("new_version_status", 0);
		if (hasNewVersion == 0) {
			tvVersionValue.setText("已是最新版本");
			// Clears every compound drawable so the label shows text only.
			tvVersionValue.setCompoundDrawables(null, null, null, null);
			setMore.setVisibility(View.GONE);
		}else {
			rlNewVersion.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
					// A new UpdateService is built on each tap. Both preference values are read at
					// that moment and may be null if never stored.
					UpdateService updateService = new UpdateService(AboutActivity.this);
					updateService.setAppName("renraBex");
					String downloadUrl = RenraBexApplication.sharedPreferences.getString("download_url", null);
					String updateDesc = RenraBexApplication.sharedPreferences.getString("updateDesc", null);
					updateService.setDownloadUrl(downloadUrl);
					updateService.showNoticeDialog(updateDesc);
				}
			});
		}
		
		rlIntroduce = (RelativeLayout) findViewById(R.id.rl_introduce);
		rlIntroduce.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				Intent intent = new Intent(AboutActivity.this, IntroduceActivity.class);
				startActivity(intent);
			}
		});
	}
}
