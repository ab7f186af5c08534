/*
 * Menu screen for contact management whose three entries open SyncContactActivity,
 * ContactArrangeActivity and DeleteContactActivity, all with request code 1. When any of them
 * returns 2801, onActivityResult reloads the person contact list from the local database on a
 * background thread into the application object. It then posts back to the main thread to dismiss
 * the progress dialog and set its own result to 2801, so its caller also learns that the contacts
 * changed.
 */
package com.renrabex.mpl;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.renrabex.mpl.dao.ContactDao;

/**
 * 通讯录管理
 */
public class ContactManageActivity extends Activity {

	private static final String TAG = "ContactManageActivity";

	private ImageButton backButton;

	private View llBackupSync;

	private View llArrangeContacts;

	private View llDeleteContacts;
	
	private SweetAlertDialog sweetAlertDialog;
	
	private RenraBexApplication renraBexApplication;

	private Handler handler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contact_manage);
		
		renraBexApplication = (RenraBexApplication) getApplicationContext();
		
		// 显示左侧返回按钮和标题
		ViewStub topBarLeftViewStub = (ViewStub) findViewById(R.id.layout_top_bar_left_stub);
		topBarLeftViewStub.inflate();
		backButton = (ImageButton) findViewById(R.id.ib_left);
		backButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// 隐藏右侧图片
		ViewStub topBarRightViewStub = (ViewStub) findViewById(R.id.layout_top_bar_right_button_stub);
		topBarRightViewStub.inflate();
		topBarRightViewStub.setVisibility(View.INVISIBLE);
		// 设置标题
		TextView tvTitle = (TextView) findViewById(R.id.tv_title);
		tvTitle.setText("通讯录管理");

		llBackupSync = findViewById(R.id.ll_backup_sync);
		llArrangeContacts = findViewById(R.id.ll_arrange_contacts);
		llDeleteContacts = findViewById(R.id.ll_delete_contacts);

		llBackupSync.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ContactManageActivity.this,
						SyncContactActivity.class);
				startActivityForResult(intent, 1);
			}
		});

		llArrangeContacts.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ContactManageActivity.this,
						ContactArrangeActivity.class);
				startActivityForResult(intent, 1);
			}
		});

		llDeleteContacts.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ContactManageActivity.this,
						DeleteContactActivity.class);
				startActivityForResult(intent, 1);
			}
		});
		
		// Created here but shown only while onActivityResult reloads contacts.
		sweetAlertDialog = new SweetAlertDialog(this, SweetAlertDialog.PROGRESS_TYPE).setTitleText("请稍后");
		sweetAlertDialog.setCancelable(false);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The request code is not checked, so 2801 from any of the three screens triggers the
		// reload.
		if (resultCode == 2801) {
			// 通讯录改变后重新获取联系人，并把结果传给调用方
			sweetAlertDialog.show();
			new Thread(new Runnable() {
				@Override
				public void run() {
					ContactDao cotactDao = new ContactDao();
					SQLiteDatabase readableDatabase = RenraBexApplication.databaseHelper.getReadableDatabase();
					// A failed query is only logged; the old cached list stays and 2801 is still
					// passed on.
					try {
						renraBexApplication.setPersonContactList(cotactDao
								.queryPersonContact(readableDatabase,
										ContactManageActivity.this));
					} catch (Exception e) {
						Log.e(TAG, "重新获取联系人出错", e);
					}
					// Posted to the Handler because the dialog and setResult are handled on the
					// main thread.
					handler.post(new Runnable() {
						@Override
						public void run() {
							if (sweetAlertDialog != null) {
								sweetAlertDialog.dismiss();
							}
							setResult(2801);
						}
					});
				}
			}).start();
		}
	}

}
