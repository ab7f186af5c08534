/*
 * onCreate reads the stored values to fill the labels, showing the dual-SIM rows only when "sim"
 * is not 1. Tapping the type or default row opens a list dialog that saves the choice and updates
 * the labels at once. Tapping a name row starts SimNameSetActivity for a result, and
 * onActivityResult rereads both names and the default label when it gets RESULT_OK. The default
 * slot is stored as 1 or 2 for that slot and 0 for none. Its label is looked up from the current
 * slot names each time it is shown.
 */
package com.renrabex.mpl;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * Settings screen for single or dual SIM mode, the two slot names and the default dialing slot.
 * All of them are stored in RenraBexApplication.sharedPreferences.
 */
public class SimSetActivity extends Activity {

	private ImageButton backButton;
	private RelativeLayout rlSimType;
	private TextView tvSimType;
	private RelativeLayout rlSim1Name;
	private TextView tvSim1Name;
	private RelativeLayout rlSim2Name;
	private TextView tvSim2Name;
	private RelativeLayout rlDefaultSim;
	private TextView tvDefaultSim;
	protected static final String TAG = "AboutActivity";
	private LinearLayout llDualSimName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sim_set);
		// 设置顶部条左侧布局
		ViewStub viewStub = (ViewStub) findViewById(R.id.layout_top_bar_left_stub);
		viewStub.inflate();
		backButton = (ImageButton) findViewById(R.id.ib_left);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});

		// 设置顶部条右侧布局
		ViewStub viewStubRight = (ViewStub) findViewById(R.id.layout_top_bar_right_button_stub);
		viewStubRight.inflate();
		viewStubRight.setVisibility(View.INVISIBLE);

		// 设置顶部条标题
		TextView tvTitle = (TextView) findViewById(R.id.tv_title);
		tvTitle.setText("单双卡设置");
		rlSimType = (RelativeLayout) findViewById(R.id.rl_sim_type);
		tvSimType = (TextView) findViewById(R.id.tv_sim_type);
		llDualSimName = (LinearLayout) findViewById(R.id.ll_dual_sim_name);
		rlSim1Name = (RelativeLayout) findViewById(R.id.rl_sim1_name);
		tvSim1Name = (TextView) findViewById(R.id.tv_sim1_name);
		rlSim2Name = (RelativeLayout) findViewById(R.id.rl_sim2_name);
		tvSim2Name = (TextView) findViewById(R.id.tv_sim2_name);
		rlDefaultSim = (RelativeLayout) findViewById(R.id.rl_default_sim);
		tvDefaultSim = (TextView) findViewById(R.id.tv_default_sim);

		// "sim" defaults to 1, meaning single SIM. Any other stored value is shown as dual.
		int sim = RenraBexApplication.sharedPreferences.getInt("sim", 1);
		if (sim == 1) {
			tvSimType.setText("单卡");
			llDualSimName.setVisibility(View.GONE);
		} else {
			tvSimType.setText("双卡");
			String sim1Name = RenraBexApplication.sharedPreferences.getString(
					"sim1_name", "卡1");
			String sim2Name = RenraBexApplication.sharedPreferences.getString(
					"sim2_name", "卡2");
			
			// Example: with default_sim 2 and no sim2_name stored, the label shows "卡2". A value
			// of 0, or any number other than 1 or 2, shows "无".
			int defaultSim = RenraBexApplication.sharedPreferences
					.getInt("default_sim", 0);
			String defaultSimName = null;
			if (defaultSim == 1) {
				defaultSimName = sim1Name;
			} else if (defaultSim == 2) {
				defaultSimName = sim2Name;
			} else {
				defaultSimName = "无";
			}
			tvSim1Name.setText(sim1Name);
			tvSim2Name.setText(sim2Name);
			tvDefaultSim.setText(defaultSimName);
			llDualSimName.setVisibility(View.VISIBLE);
		}
		rlSimType.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setSimType();
			}
		});
		rlSim1Name.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(SimSetActivity.this,
						SimNameSetActivity.class);
				intent.putExtra("title", "卡槽1名称");
				intent.putExtra("key", "sim1_name");
				// Passes the current label as the value, so the editor opens prefilled with
				// non-null text.
				intent.putExtra("value", tvSim1Name.getText().toString());
				// Both name rows use request code 1. onActivityResult does not check it and
				// refreshes all three labels either way.
				startActivityForResult(intent, 1);
			}
		});
		rlSim2Name.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(SimSetActivity.this,
						SimNameSetActivity.class);
				intent.putExtra("title", "卡槽2名称");
				intent.putExtra("key", "sim2_name");
				intent.putExtra("value", tvSim2Name.getText().toString());
				startActivityForResult(intent, 1);
			}
		});
		rlDefaultSim.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setDefaultSim();
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Also refreshes the default label, because it shows a slot name that may just have
		// changed.
		if (resultCode == RenraBexApplication.RESULT_OK) {
			String sim1Name = RenraBexApplication.sharedPreferences.getString(
					"sim1_name", "卡1");
			String sim2Name = RenraBexApplication.sharedPreferences.getString(
					"sim2_name", "卡2");
			int defaultSim = RenraBexApplication.sharedPreferences
					.getInt("default_sim", 0);
			String defaultSimName = null;
			if (defaultSim == 1) {
				defaultSimName = sim1Name;
			} else if (defaultSim == 2) {
				defaultSimName = sim2Name;
			} else {
				defaultSimName = "无";
			}
			tvSim1Name.setText(sim1Name);
			tvSim2Name.setText(sim2Name);
			tvDefaultSim.setText(defaultSimName);
		}
	}

	// 设置单双卡属性
	private void setSimType() {
		new AlertDialog.Builder(this).setTitle("单双卡设置")
				.setItems(new String[] { "单卡", "双卡" },
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								SharedPreferences.Editor editor = RenraBexApplication.sharedPreferences
										.edit();
								switch (which) {
								case 0:
									// Switching to single only hides the dual rows. The stored
									// names and default slot are kept and reappear when dual is
									// chosen again.
									editor.putInt("sim", 1);
									tvSimType.setText("单卡");
									llDualSimName.setVisibility(View.GONE);
									break;
								case 1:
									// Switching to dual rereads the names and the default from
									// preferences, so the revealed rows show the stored values.
									editor.putInt("sim", 2);
									tvSimType.setText("双卡");
									String sim1Name = RenraBexApplication.sharedPreferences
											.getString("sim1_name", "卡1");
									String sim2Name = RenraBexApplication.sharedPreferences
											.getString("sim2_name", "卡2");
									
									int defaultSim = RenraBexApplication.sharedPreferences.getInt("default_sim", 0);
									String defaultSimName = null;
									if (defaultSim == 1) {
										defaultSimName = sim1Name;
									} else if (defaultSim == 2) {
										defaultSimName = sim2Name;
									} else {
										defaultSimName = "无";
									}
									tvSim1Name.setText(sim1Name);
									tvSim2Name.setText(sim2Name);
									tvDefaultSim.setText(defaultSimName);
									llDualSimName.setVisibility(View.VISIBLE);
									break;
								}
								// Saves after either choice. The labels were already updated
								// above.
								editor.commit();
								dialog.dismiss();
							}
						})
				.setNeutralButton("取消", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).show();
	}

	// 设置默认拨号卡
	private void setDefaultSim() {
		// Names are read when the dialog opens, so the list items match the stored names, falling
		// back to "卡1" and "卡2".
		final String sim1Name = RenraBexApplication.sharedPreferences.getString(
				"sim1_name", "卡1");
		final String sim2Name = RenraBexApplication.sharedPreferences.getString(
				"sim2_name", "卡2");
		new AlertDialog.Builder(this)
				.setTitle("默认拨号卡设置")
				.setItems(new String[] { sim1Name, sim2Name, "无" },
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								SharedPreferences.Editor editor = RenraBexApplication.sharedPreferences
										.edit();
								// Maps the list index to the stored value: 0 → 1, 1 → 2, and 2
								// ("无") → 0. These are the same numbers that onCreate and
								// onActivityResult decode.
								switch (which) {
								case 0:
									editor.putInt("default_sim", 1);
									tvDefaultSim.setText(sim1Name);
									break;
								case 1:
									editor.putInt("default_sim", 2);
									tvDefaultSim.setText(sim2Name);
									break;
								case 2:
									editor.putInt("default_sim", 0);
									tvDefaultSim.setText("无");
									break;
								}
								editor.commit();
								dialog.dismiss();
							}
						})
				.setNeutralButton("取消", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Closes without changing the default slot.
						dialog.dismiss();
					}
				}).show();
	}
}
