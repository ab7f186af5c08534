/*
 * Finds duplicate contacts in the application's cached contact list and lets the user merge them.
 * onCreate shows a progress dialog and starts a background thread that waits for the cached list,
 * copies it into tempList and calls setView. setView runs arrange on that thread, then posts to
 * the Handler to rebuild the group cards and dismiss the dialog. arrange fills three shared lists:
 * groups with the same display name, groups sharing a main phone among the contacts that are left,
 * and remaining contacts with no phone. A card's button calls mergeByName or mergeByPhone, which
 * delete every contact but the first through PersonContactsManager, update the first, remove the
 * deleted ones from tempList, set result 2801 and run setView again on a new thread.
 */
package com.renrabex.mpl;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.renrabex.mpl.po.ListViewContact;
import com.renrabex.mpl.service.PersonContactsManager;
import com.renrabex.mpl.utils.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

/**
 * 整理通讯录
 */
public class ContactArrangeActivity extends Activity {

	private static final String TAG = "ContactArrangeActivity";

	private ImageButton backButton;

	private View tvTip;
	private LinearLayout llArrange;

	private LayoutInflater layoutInflater;

	/**
	 * Groups of two or more contacts sharing a display name, cleared and refilled by arrange on
	 * each setView pass and then read on the UI thread.
	 */
	private ArrayList<ArrayList<ListViewContact>> nameRepeatedList = new ArrayList<ArrayList<ListViewContact>>();

	/**
	 * Groups of two or more contacts sharing a main phone, built only from contacts that did not
	 * land in a name group.
	 */
	private ArrayList<ArrayList<ListViewContact>> phoneRepeatedList = new ArrayList<ArrayList<ListViewContact>>();

	/**
	 * Contacts left after both grouping passes whose main phone StringUtils.isNull reports as
	 * empty; setView reads only its size.
	 */
	ArrayList<ListViewContact> incompleteList = new ArrayList<ListViewContact>();

	/**
	 * Working copy of the application's contact list; merges remove deleted contacts from it so
	 * the next arrange pass no longer groups them.
	 */
	private ArrayList<ListViewContact> tempList;

	private PersonContactsManager personContactsManager;

	private RenraBexApplication renraBexApplication;

	private SweetAlertDialog sweetAlertDialog;

	/**
	 * Created during construction on the main thread, so runnables posted to it may touch views.
	 */
	private Handler handler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contact_arrange);
		renraBexApplication = (RenraBexApplication) getApplicationContext();

		layoutInflater = getLayoutInflater();
		personContactsManager = new PersonContactsManager(getContentResolver());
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
		tvTitle.setText("整理通讯录");

		tvTip = findViewById(R.id.tv_tip);
		llArrange = (LinearLayout) findViewById(R.id.ll_arrange);

		sweetAlertDialog = new SweetAlertDialog(this,
				SweetAlertDialog.PROGRESS_TYPE).setTitleText("请稍后");
		sweetAlertDialog.setCancelable(false);
		// Not cancelable; it is dismissed at the end of the runnable that setView posts.
		sweetAlertDialog.show();

		new Thread(new Runnable() {

			@Override
			public void run() {
				// 为避免通讯录数据还没获取到时就进行整理
				int i = 1;
				while (renraBexApplication.getPersonContactList() == null) {
					try {
						Thread.sleep(i * 1000);
						if (i != 3) {
							i++;
						} else {
							break;
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
						break;
					}
				}
				// 通讯录数据确定获取不到
				if (renraBexApplication.getPersonContactList() == null) {
					tempList = new ArrayList<ListViewContact>();
				} else {
					// A new ArrayList is used so that removing merged contacts changes this copy
					// and not the application's list.
					tempList = new ArrayList<ListViewContact>(
							renraBexApplication.getPersonContactList());
				}
				setView();
				// Raised after the first arrange pass is posted and lowered again in onDestroy;
				// mergeByPhone also sets and clears it.
				SyncContactActivity.synDownIsRunning = true;
			}
		}).start();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		SyncContactActivity.synDownIsRunning = false;
	}

	@SuppressLint("InflateParams")
	private void setView() {
		// arrange runs on the calling background thread; only the view work below is posted to the
		// main thread.
		arrange(tempList);

		handler.post(new Runnable() {

			@Override
			public void run() {
				// 以免先前设置的view还在
				llArrange.removeAllViews();

				// The tip appears only when all three lists are empty.
				if (nameRepeatedList.size() < 1 && phoneRepeatedList.size() < 1
						&& incompleteList.size() < 1) {
					tvTip.setVisibility(View.VISIBLE);
				} else {
					int j = 0;
					for (final ArrayList<ListViewContact> contactList : nameRepeatedList) {
						View arrangeItem = layoutInflater.inflate(
								R.layout.contact_arrange_item, null);
						LinearLayout llContactItem = (LinearLayout) arrangeItem
								.findViewById(R.id.ll_contact_item);
						// Only the first card of each section shows the catalog heading, so each
						// heading appears once above its groups.
						if (j == 0) {
							TextView tvCatalog = (TextView) arrangeItem
									.findViewById(R.id.tv_catalog);
							tvCatalog.setVisibility(View.VISIBLE);
							tvCatalog.setText("姓名相同的联系人");
						}
						int i = 0;
						for (ListViewContact contact : contactList) {
							View arrangeItemIt = layoutInflater.inflate(
									R.layout.contact_arrange_item_it, null);
							TextView tvName = (TextView) arrangeItemIt
									.findViewById(R.id.tv_name);
							TextView tvPhone = (TextView) arrangeItemIt
									.findViewById(R.id.tv_phone);
							View vSpace = arrangeItemIt
									.findViewById(R.id.v_space);
							// Every contact row after the first in a card shows the spacer above
							// it.
							if (i > 0) {
								vSpace.setVisibility(View.VISIBLE);
							}
							tvName.setText(contact.getDisplayName());
							tvPhone.setText(contact.getMainPhone());
							llContactItem.addView(arrangeItemIt);
							i++;
						}
						View bOper = arrangeItem.findViewById(R.id.b_oper);
						// The listener captures this card's own group list, so the button merges
						// exactly the contacts shown in the card.
						bOper.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								mergeByName(contactList);
							}
						});
						llArrange.addView(arrangeItem);
						j++;
					}

					int m = 0;
					for (final ArrayList<ListViewContact> contactList : phoneRepeatedList) {
						View arrangeItem = layoutInflater.inflate(
								R.layout.contact_arrange_item, null);
						LinearLayout llContactItem = (LinearLayout) arrangeItem
								.findViewById(R.id.ll_contact_item);
						if (m == 0) {
							TextView tvCatalog = (TextView) arrangeItem
									.findViewById(R.id.tv_catalog);
							tvCatalog.setVisibility(View.VISIBLE);
							tvCatalog.setText("号码相同的联系人");
						}
						int i = 0;
						for (ListViewContact contact : contactList) {
							View arrangeItemIt = layoutInflater.inflate(
									R.layout.contact_arrange_item_it, null);
							TextView tvName = (TextView) arrangeItemIt
									.findViewById(R.id.tv_name);
							TextView tvPhone = (TextView) arrangeItemIt
									.findViewById(R.id.tv_phone);
							View vSpace = arrangeItemIt
									.findViewById(R.id.v_space);
							if (i > 0) {
								vSpace.setVisibility(View.VISIBLE);
							}
							tvName.setText(contact.getDisplayName());
							tvPhone.setText(contact.getMainPhone());
							llContactItem.addView(arrangeItemIt);
							i++;
						}
						View bOper = arrangeItem.findViewById(R.id.b_oper);
						bOper.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								mergeByPhone(contactList);
							}
						});
						llArrange.addView(arrangeItem);
						m++;
					}

				}

				// Also closes the dialog that a merge shows again before calling setView.
				if (sweetAlertDialog != null) {
					sweetAlertDialog.dismiss();
				}
			}
		});

	}

	/**
	 * Three passes, so a contact lands in at most one list. Example: A(Ann,111), B(Ann,222),
	 * C(Bob,111), D(Cid,111) gives name group {A,B}; C and D remain and share 111, giving phone
	 * group {C,D}; A is not grouped with C despite the shared number.
	 */
	private void arrange(ArrayList<ListViewContact> personContactList) {
		nameRepeatedList.clear();
		phoneRepeatedList.clear();
		incompleteList.clear();
		// 同名的收集集中
		HashMap<String, ArrayList<ListViewContact>> nameMap = new HashMap<String, ArrayList<ListViewContact>>();
		// 同号码的收集集中
		HashMap<String, ArrayList<ListViewContact>> phoneMap = new HashMap<String, ArrayList<ListViewContact>>();
		for (ListViewContact personContact : personContactList) {
			String name = personContact.getDisplayName();
			String phone = personContact.getMainPhone();
			// Such contacts are left out of the name pass only; they stay in the copy below and
			// can still join a phone group.
			if (name.equals(phone)) {
				// 只有号码无姓名的不加入
				continue;
			}
			if (nameMap.containsKey(name)) {
				ArrayList<ListViewContact> contactList = nameMap.get(name);
				contactList.add(personContact);
			} else {
				ArrayList<ListViewContact> contactList = new ArrayList<ListViewContact>();
				contactList.add(personContact);
				nameMap.put(name, contactList);
			}
		}
		// This local copy shadows the field and is pruned of every name-grouped contact before the
		// phone pass.
		ArrayList<ListViewContact> tempList = new ArrayList<ListViewContact>(
				personContactList);
		Iterator<String> names = nameMap.keySet().iterator();
		while (names.hasNext()) {
			String key = names.next();
			ArrayList<ListViewContact> contactList = nameMap.get(key);
			if (contactList.size() > 1) {
				nameRepeatedList.add(contactList);
				// 集中已同名的从通讯录中移除，用于筛选同号码
				tempList.removeAll(contactList);
			}
		}
		for (ListViewContact contact : tempList) {
			String mainPhone = contact.getMainPhone();
			// Contacts with no main phone are left out of phone grouping and checked again in the
			// last pass.
			if (StringUtils.isNull(mainPhone)) {
				continue;
			}
			if (phoneMap.containsKey(mainPhone)) {
				ArrayList<ListViewContact> contactList = phoneMap
						.get(mainPhone);
				contactList.add(contact);
			} else {
				ArrayList<ListViewContact> contactList = new ArrayList<ListViewContact>();
				contactList.add(contact);
				phoneMap.put(mainPhone, contactList);
			}
		}
		// Second copy, pruned of phone-grouped contacts, so the last pass sees only contacts in
		// neither kind of group.
		ArrayList<ListViewContact> tempList2 = new ArrayList<ListViewContact>(
				tempList);
		Iterator<String> phones = phoneMap.keySet().iterator();
		while (phones.hasNext()) {
			String key = phones.next();
			ArrayList<ListViewContact> contactList = phoneMap.get(key);
			if (contactList.size() > 1) {
				phoneRepeatedList.add(contactList);
				// 集中已同号码的从通讯录中移除，用于筛选无号码联系人
				tempList2.removeAll(contactList);
			}
		}
		// Collects the contacts still left that have no main phone.
		for (ListViewContact contact : tempList2) {
			String mainPhone = contact.getMainPhone();
			if (StringUtils.isNull(mainPhone)) {
				// 未判断姓名是否有效
				incompleteList.add(contact);
			}
		}
	}

	/**
	 * Puts each contact's main phone and the other phones queried for it into one set, keeps the
	 * contact at index 0, deletes the rest, then updates the kept contact with its own name and
	 * the whole set. Any exception, such as a refused contacts write or an id that fails
	 * Long.parseLong, shows a toast and is logged.
	 */
	private void mergeByName(ArrayList<ListViewContact> contactList) {
		ListViewContact contact;
		String contactId;
		String mainPhone;
		HashSet<String> phoneSet = new HashSet<String>();
		String[] otherPhones;
		ListViewContact currentContact = null;
		try {
			int i = 0;
			for (; i < contactList.size(); ++i) {
				contact = contactList.get(i);
				contactId = contact.get_id();
				mainPhone = contact.getMainPhone();
				if (!StringUtils.isNull(mainPhone)) {
					otherPhones = personContactsManager.queryOtherPhones(contactId,
							mainPhone);
					// Only non-empty main phones are added, and queryOtherPhones is called only
					// for those contacts.
					phoneSet.add(mainPhone);
					for (String op : otherPhones) {
						if (op != null) {
							phoneSet.add(op);
						}
					}
				}
				// 保留第一个联系人，其余的删除
				if (i == 0) {
					currentContact = contact;
				} else {
					// Each contact after index 0 is deleted by its numeric id and taken out of
					// tempList so the next arrange pass does not group it again.
					personContactsManager
							.delContact(Long.parseLong(contactId));
					tempList.remove(contact);
				}
			}

			personContactsManager.updateContact(
					Long.parseLong(currentContact.get_id()),
					currentContact.getDisplayName(), phoneSet);

			// HashSet order is undefined, so the cached main phone becomes some member of the set,
			// not necessarily the old one; an empty set leaves it unchanged.
			Iterator<String> iterator = phoneSet.iterator();
			if (iterator.hasNext()) {
				currentContact.setMainPhone(iterator.next());
			}

			// 2801 tells ContactManageActivity to reload the contact list.
			setResult(2801);
			Toast.makeText(this, "合并成功", Toast.LENGTH_SHORT).show();

			// Shown again here and closed by the runnable that setView posts.
			sweetAlertDialog.show();
			new Thread(new Runnable() {
				@Override
				public void run() {
					setView();
				}
			}).start();

		} catch (Exception e) {
			Toast.makeText(this, "无修改联系人权限，请确认", Toast.LENGTH_SHORT).show();
			Log.e(TAG, "姓名相同联系人合并出错", e);
		}
	}

	/**
	 * Collects every distinct display name and every phone of the group. With one distinct name it
	 * merges at once into the contact at index 0; with more, it asks the user which name to keep
	 * and merges in the dialog's click handler. synDownIsRunning is raised at the start and
	 * lowered in the finally of whichever merge path runs.
	 */
	private void mergeByPhone(final ArrayList<ListViewContact> contactList) {
		ListViewContact contact;
		String contactId;
		String mainPhone;
		String name;
		final HashSet<String> names = new HashSet<String>();
		// 号码
		final HashSet<String> phones = new HashSet<String>();
		String[] otherPhones;
		final ListViewContact currentContact;
		SyncContactActivity.synDownIsRunning = true;
		int i = 0;
		for (; i < contactList.size(); ++i) {
			contact = contactList.get(i);
			contactId = contact.get_id();
			mainPhone = contact.getMainPhone();
			name = contact.getDisplayName();
			names.add(name);
			// A contact with no main phone still adds its name, so it can trigger the name choice.
			if (StringUtils.isNull(mainPhone)) {
				continue;
			}
			otherPhones = personContactsManager.queryOtherPhones(contactId,
					mainPhone);
			phones.add(mainPhone);
			for (String op : otherPhones) {
				if (op != null) {
					phones.add(op);
				}
			}
		}

		currentContact = contactList.get(0);
		// For example {Ann,111} and {Anne,111} give two names, so a choice dialog opens.
		if (names.size() > 1) {
			// 存在多个不同姓名的联系人，需要重新选择联系的姓名
			final CharSequence[] items = names
					.toArray(new CharSequence[] {});
			new AlertDialog.Builder(this).setTitle("请选择要保留的姓名")
					.setItems(items, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int which) {
							dialog.dismiss();
							// 合并号码集中的号码到第一个联系人下，其余的删除
							try {
								// Starts at 1 because index 0, currentContact, is the contact that
								// survives.
								int i = 1;
								ListViewContact contact;
								for (; i < contactList.size(); ++i) {
									contact = contactList.get(i);
									personContactsManager.delContact(Long
											.parseLong(contact.get_id()));
									tempList.remove(contact);
								}

								personContactsManager.updateContact(
										Long.parseLong(currentContact
												.get_id()),
										items[which].toString(), phones);

								Iterator<String> iterator = phones
										.iterator();
								if (iterator.hasNext()) {
									currentContact.setMainPhone(iterator
											.next());
								}

								// The cached object gets the chosen name so the next arrange pass
								// groups it under that name.
								currentContact.setDisplayName(items[which]
										.toString());

								setResult(2801);
								Toast.makeText(ContactArrangeActivity.this,
										"合并成功", Toast.LENGTH_SHORT).show();

								sweetAlertDialog.show();
								new Thread(new Runnable() {
									@Override
									public void run() {
										setView();
									}
								}).start();
							} catch (Exception e) {
								Toast.makeText(ContactArrangeActivity.this,
										"无修改联系人权限，请确认",
										Toast.LENGTH_SHORT).show();
								Log.e(TAG, "号码相同联系人合并出错", e);
							} finally {
								// Lowered whether the merge succeeded or threw.
								SyncContactActivity.synDownIsRunning = false;
							}
						}

					})
					.setNegativeButton("取消",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							}).create().show();
		} else {
			// 合并号码集中的号码到第一个联系人下，其余的删除
			try {
				// Same merge as in the dialog handler, but keeping the first contact's own name.
				i = 1;
				for (; i < contactList.size(); ++i) {
					contact = contactList.get(i);
					personContactsManager.delContact(Long.parseLong(contact
							.get_id()));
					tempList.remove(contact);
				}

				personContactsManager.updateContact(
						Long.parseLong(currentContact.get_id()),
						currentContact.getDisplayName(), phones);

				Iterator<String> iterator = phones.iterator();
				if (iterator.hasNext()) {
					currentContact.setMainPhone(iterator.next());
				}

				setResult(2801);
				Toast.makeText(ContactArrangeActivity.this, "合并成功",
						Toast.LENGTH_SHORT).show();

				sweetAlertDialog.show();
				new Thread(new Runnable() {
					@Override
					public void run() {
						setView();
					}
				}).start();
			} catch (Exception e) {
				Toast.makeText(ContactArrangeActivity.this, "无修改联系人权限，请确认",
						Toast.LENGTH_SHORT).show();
				Log.e(TAG, "号码相同联系人合并出错", e);
			} finally {
				SyncContactActivity.synDownIsRunning = false;
			}
		}
	}
}
