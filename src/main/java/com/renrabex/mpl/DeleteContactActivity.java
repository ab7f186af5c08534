/*
 * Lists the contacts that RenraBexApplication holds, with a checkbox per row, a letter side bar
 * and a select-all row, so that many can be deleted at once. checkNum counts the ticked rows and
 * has to stay in step with the adapter's isSelected map, which both row clicks and the select-all
 * row update. After the user confirms, a background thread deletes through PersonContactsManager
 * and holds SyncContactActivity.synDownIsRunning true while it works. It then trims the shared
 * list and posts the outcome back through the handler. When the manager reports zero deletions,
 * the screen toasts a permission failure and stays open; otherwise it returns result 2801 and
 * finishes.
 */
package com.renrabex.mpl;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.renrabex.mpl.adapter.ContactSelectAdapter;
import com.renrabex.mpl.po.ListViewContact;
import com.renrabex.mpl.service.PersonContactsManager;
import com.renrabex.mpl.view.SideBarView;

import java.util.ArrayList;

public class DeleteContactActivity extends Activity {

	public static final String TAG = "InviteContactActivity";

	private ListView lvPersonContactSelect;

	private RelativeLayout rlAllSelect;
	private CheckBox cbAllSelect;
	private SideBarView sideBar;
	private TextView charDialog;
	private Button bDelete;

	/**
	 * Bound to the UI thread; the delete thread posts every dialog and toast update through it.
	 */
	private Handler handler = new Handler();

	private View backButton;

	private RenraBexApplication renraBexApplication;
	/**
	 * The number of rows currently ticked in the adapter's isSelected map.
	 */
	private int checkNum;

	private ContactSelectAdapter contactSelectAdapter;
	private SweetAlertDialog sweetAlertDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.delete_contact);
		renraBexApplication = (RenraBexApplication) this.getApplication();

		ViewStub topBarLeftViewStub = (ViewStub) findViewById(R.id.layout_top_bar_left_stub);
		topBarLeftViewStub.inflate();
		backButton = (ImageButton) findViewById(R.id.ib_left);

		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		ViewStub topBarRightViewStub = (ViewStub) findViewById(R.id.layout_top_bar_right_button_stub);
		topBarRightViewStub.inflate();
		// ViewStub.setVisibility after inflation applies to the inflated button, so it is hidden
		// but still takes up its space.
		topBarRightViewStub.setVisibility(View.INVISIBLE);
		((TextView) findViewById(R.id.tv_title)).setText("批量删除");

		lvPersonContactSelect = (ListView) findViewById(R.id.lv_person_contact_select);
		bDelete = (Button) findViewById(R.id.b_delete);
		rlAllSelect = (RelativeLayout) findViewById(R.id.rl_all_select);
		cbAllSelect = (CheckBox) findViewById(R.id.cb_all_select);
		sideBar = (SideBarView) findViewById(R.id.sidrbar);
		charDialog = (TextView) findViewById(R.id.dialog);
		final ArrayList<ListViewContact> personContactList = renraBexApplication
				.getPersonContactList();
		// When the list is null, no adapter or listener is attached, and every button on the
		// screen does nothing.
		if (personContactList != null) {
			contactSelectAdapter = new ContactSelectAdapter(this,
					personContactList);
			lvPersonContactSelect.setAdapter(contactSelectAdapter);
			// 添加索引字母功能
			sideBar.setTextView(charDialog);
			// 设置右方触摸监听
			sideBar.setOnTouchingLetterChangedListener(new SideBarView.OnTouchingLetterChangedListener() {

				@Override
				public void onTouchingLetterChanged(String s) {
					// 该字母首次出现的位置
					int position = contactSelectAdapter.getPositionForSection(s
							.charAt(0));
					if (position != -1) {
						lvPersonContactSelect.setSelection(position);
					}
				}
			});
			lvPersonContactSelect.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					Object object = parent.getItemAtPosition(position);
					// Character items are letter headers and cannot be selected.
					if (object instanceof Character) {
						return;
					}
					// The row's ViewHolder is stored as the view's tag. Toggling its checkbox and
					// then writing the new state into the map keeps the row and the map in
					// agreement.
					ContactSelectAdapter.ViewHolder holder = (ContactSelectAdapter.ViewHolder) view.getTag();
					holder.cbItem.toggle();
					// 将CheckBox的选中状况记录下来
					ListViewContact contact = (ListViewContact) object;
					contactSelectAdapter.getIsSelected().put(contact,
							holder.cbItem.isChecked());
					// 调整选定条目
					if (holder.cbItem.isChecked()) {
						checkNum++;
					} else {
						checkNum--;
					}
					// 用户选择了所有的Item
					if (checkNum == personContactList.size()) {
						cbAllSelect.setChecked(true);
					} else {
						cbAllSelect.setChecked(false);
					}
					// 数量设置
					bDelete.setText("确定" + "(" + checkNum + ")");
				}
			});

			// 全选和全不选的回调
			cbAllSelect
					.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

						@Override
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {

						}
					});

			// 全选和全不选触发
			rlAllSelect.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The box is read before toggle() below, so its old state chooses the
					// direction. For example, with 10 contacts, 3 ticked and the box clear, 7
					// entries are set and checkNum becomes 10.
					if (cbAllSelect.isChecked()) {
						for (int i = 0; i < personContactList.size(); i++) {
							if (contactSelectAdapter.getIsSelected().get(
									personContactList.get(i))) {
								contactSelectAdapter.getIsSelected().put(
										personContactList.get(i), false);
								checkNum--;
							}
						}
					} else {
						for (int i = 0; i < personContactList.size(); i++) {
							if (!contactSelectAdapter.getIsSelected().get(
									personContactList.get(i))) {
								contactSelectAdapter.getIsSelected().put(
										personContactList.get(i), true);
								checkNum++;
							}
						}
					}
					// Toggled after the loops so that the loops act on its previous state.
					cbAllSelect.toggle();
					// 更新数据
					dataChanged();
				}
			});

			// 点击删除
			bDelete.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// With nothing ticked, no confirmation dialog is shown.
					if (checkNum == 0) {
						Toast.makeText(DeleteContactActivity.this,
								"请选择要删除的联系人", Toast.LENGTH_LONG).show();
					} else {
						SweetAlertDialog sweetDialog = new SweetAlertDialog(
								DeleteContactActivity.this);
						sweetDialog.setTitleText("删除确认");
						sweetDialog.setContentText("你确定要删除选中的联系人吗?");
						sweetDialog.setCancelText("取消");
						sweetDialog.setConfirmText("确定");
						sweetDialog.setCancelable(true);

						sweetDialog
								.setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {

									@Override
									public void onClick(SweetAlertDialog dialog) {
										dialog.dismissWithAnimation();
									}
								});

						sweetDialog
								.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {

									@Override
									public void onClick(SweetAlertDialog dialog) {
										// The confirm dialog is closed, a progress dialog that
										// cannot be cancelled is shown, and the deletion runs off
										// the UI thread.
										dialog.dismiss();
										// 显示进度条
										sweetAlertDialog = new SweetAlertDialog(
												DeleteContactActivity.this,
												SweetAlertDialog.PROGRESS_TYPE)
												.setTitleText("正在验证中");
										sweetAlertDialog.setCancelable(false);
										sweetAlertDialog.show();
										// 等待结果
										new Thread(new Runnable() {

											public void run() {
												// Set for the whole deletion and cleared in finally,
												// including on the early returns below.
												SyncContactActivity.synDownIsRunning = true;
												try {
													PersonContactsManager personContactsManager = new PersonContactsManager(
															getContentResolver());
													// A ticked select-all box deletes through the single
													// delContacts call instead of one call per entry; a
													// result of 0 is treated as a permission failure.
													if (cbAllSelect.isChecked()) {
														// 全部选中
														int delContacts = personContactsManager
																.delContacts();
														if (delContacts == 0) {
															handler.post(new Runnable() {

																@Override
																public void run() {
																	if (sweetAlertDialog != null) {
																		sweetAlertDialog
																				.dismissWithAnimation();
																	}
																	Toast.makeText(
																			DeleteContactActivity.this,
																			"删除失败，没有权限，请确认",
																			Toast.LENGTH_LONG)
																			.show();
																}
															});
															return;
														}
														// Clears the list object held by the application, so
														// other screens that read it see it emptied.
														personContactList
																.clear();

													} else {
														// 部分删除
														// 用来存放删除的
														ArrayList<ListViewContact> lists = new ArrayList<ListViewContact>();
														// The counts from each delContact call are summed. A
														// total of 0 means failure and leaves the list
														// unchanged; otherwise every selected entry is
														// removed, whatever its own call returned.
														int contactNum = 0;
														for (int i = 0; i < personContactList
																.size(); i++) {
															if (contactSelectAdapter
																	.getIsSelected()
																	.get(personContactList
																			.get(i))) {
																ListViewContact listViewContact = personContactList
																		.get(i);
																String _id = listViewContact
																		.get_id();
																int delContact = personContactsManager
																		.delContact(Long
																				.parseLong(_id));
																contactNum = contactNum
																		+ delContact;
																lists.add(listViewContact);
															}
														}
														if (contactNum == 0) {
															handler.post(new Runnable() {

																@Override
																public void run() {
																	if (sweetAlertDialog != null) {
																		sweetAlertDialog
																				.dismissWithAnimation();
																	}
																	Toast.makeText(
																			DeleteContactActivity.this,
																			"删除失败，没有权限，请确认",
																			Toast.LENGTH_LONG)
																			.show();
																}
															});
															return;
														}
														personContactList
																.removeAll(lists);
													}
												} finally {
													SyncContactActivity.synDownIsRunning = false;
												}
												// Runs only when neither early return was taken; it
												// reports success with result code 2801.
												handler.post(new Runnable() {

													@Override
													public void run() {
														if (sweetAlertDialog != null) {
															sweetAlertDialog
																	.dismissWithAnimation();
														}
														setResult(2801);
														Toast.makeText(
																DeleteContactActivity.this,
																"批量删除成功",
																Toast.LENGTH_LONG)
																.show();
														finish();
													}
												});
											}
										}).start();
									}
								});
						sweetDialog.show();

					}
				}
			});
		}

	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return super.onTouchEvent(event);
	}

	/**
	 * Redraws the checkboxes from the map and shows the new count on the delete button.
	 */
	private void dataChanged() {
		contactSelectAdapter.notifyDataSetChanged();
		bDelete.setText("删    除" + "(" + checkNum + ")");
	}
}
