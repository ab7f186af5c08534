/*
 * Shows a circle's contacts as one scrolling list with pinned single-character headers, and lets
 * the user accept or reject contacts waiting to join the circle. setData flattens the contact list
 * into mData, which mixes Character headers and ListViewContact rows, and records each header's
 * index in mcharMap. getView binds either kind of row from mData. allowContact and deleteContact
 * post to the server on a worker thread, update the local database through ContactDao and query
 * the circle again. They then hand the new list back through handler, which rebuilds mData and
 * shows the toasts. The progress dialog in sweetAlertDialog is shared by both operations.
 */
package com.renrabex.mpl.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.renrabex.mpl.ContactDataActivity;
import com.renrabex.mpl.RenraBexApplication;
import com.renrabex.mpl.R;
import com.renrabex.mpl.dao.ContactDao;
import com.renrabex.mpl.dao.UserDao;
import com.renrabex.mpl.network.HttpClientUtils;
import com.renrabex.mpl.po.ListViewContact;
import com.renrabex.mpl.po.SimpleCircle;
import com.renrabex.mpl.po.User;
import com.renrabex.mpl.service.PersonContactsManager;
import com.renrabex.mpl.utils.StringUtils;
import com.renrabex.mpl.view.PinnedSectionListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public final class CircleContactListAdapter extends BaseAdapter implements PinnedSectionListView.PinnedSectionListAdapter{
	private static final String TAG = "ContactListAdapter";
	/**
	 * These are Message.what codes for handler; a message left at 0 falls to the default branch.
	 */
	private static final int SUCCESS = 1;
	private static final int FAIL = -1;
	/** 代表一般数据  */
	public static final int ITEM = 0;
	/** 代表字母分组  */
	public static final int SECTION = 1;
	private Activity activity;
	private LayoutInflater layoutInflater;
	/**
	 * This holds the flattened rows: a Character marks a section header and every other element is
	 * a ListViewContact.
	 */
	private ArrayList<Object> mData;
	private ArrayList<ListViewContact> contactList;
	/**
	 * This maps each header character to its index in mData, and is rebuilt together with mData.
	 */
	private	 Map<Character, Integer> mcharMap;
	/**
	 * This Handler takes no Looper, so it runs on the thread that built the adapter; that thread
	 * must have a Looper and is normally the UI thread.
	 */
	private Handler handler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			// The dialog is dismissed first, so every message ends the progress spinner whatever
			// its outcome.
			if(sweetAlertDialog != null){
				sweetAlertDialog.dismiss();
			}
			switch (msg.what) {
			case FAIL:
				Toast.makeText(activity, msg.obj.toString(), Toast.LENGTH_SHORT).show();
				break;
			case SUCCESS:
				notifyDataSetChanged();
				Toast.makeText(activity, "该联系人加入该圈子成功", Toast.LENGTH_SHORT).show();
				activity.setResult(2601);
				break;

			// This branch handles what == 0, which is what allowContact sends when its request or
			// parsing threw.
			default:
				Toast.makeText(activity, "网络连接超时", Toast.LENGTH_SHORT).show();
				break;
			}
			return true;
		}
	});
	private long loginUserId;
	private SimpleCircle simpleCircle;
	private ContactDao contactDao;
	private User user;
	private SweetAlertDialog sweetAlertDialog;
	/**
	 * The login user id and the User row are read once here, and the invite SMS text uses them
	 * later.
	 */
	public CircleContactListAdapter(Activity activity,SQLiteDatabase db,ArrayList<ListViewContact> contactList,SimpleCircle circle){
		this.activity = activity;
		// The id is 0 when the preference is absent.
		this.loginUserId = RenraBexApplication.sharedPreferences.getLong("lastUserId", 0);
		this.layoutInflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.simpleCircle = circle;
		this.contactDao = new ContactDao();
		UserDao userDao = new UserDao();
		this.user = userDao.queryUserByUserId(db,loginUserId);
		this.contactList = contactList;
		this.setData(contactList);
	}
	
	/**
	 * Both the raw list, used by the SMS invite, and the flattened rows are replaced; callers
	 * still have to call notifyDataSetChanged.
	 */
	public void changeContactList(ArrayList<ListViewContact> contactList){
		this.contactList = contactList;
		this.setData(contactList);
	}
	/**
	 * Contacts for which StringUtils.isNull holds on the display name are skipped. Each remaining
	 * contact's catalog is the first character of its pinyin. For example, pinyin "Li", "Lu", "9x"
	 * give mData ['L', Li, Lu, '#', 9x] and mcharMap {L=0, #=3}. The input order is kept and a
	 * header is added only once, so the input must already be grouped by catalog.
	 */
	public Map<Character, Integer> setData(ArrayList<ListViewContact> contactList) {
		mcharMap = new HashMap<Character, Integer>();
		mData = new ArrayList<Object>();
		for (ListViewContact contact : contactList) {
			if(!StringUtils.isNull(contact.getDisplayName())){
				// The pinyin must be non-empty for any contact with a display name, or charAt(0)
				// throws.
				char catalog = contact.getNamePinyin().charAt(0);
				// In a real circle, a contact of type 0 is a pending member and goes under the '*'
				// header instead of its letter.
				if (simpleCircle != null && simpleCircle.getCircleId() != 0) {
					int contactType = contact.getContactType();
					// 该圈子成员的待加入成员
					if (contactType == 0){
						catalog = '*';
					}
				}
				// Any character other than an ASCII letter goes under '#'. Case is kept, so 'a'
				// and 'A' get separate headers.
				if(catalog != '*' && !String.valueOf(catalog).matches("[a-zA-Z]")){
					catalog = '#';
				}
				if (!mcharMap.containsKey(catalog)) {
					mData.add(catalog);
					mcharMap.put(catalog, mData.size() - 1);
				}
				mData.add(contact);
			}
		}
		return mcharMap;
	}

	/**
	 * This returns the header's row index, or -1 when no contact produced that character.
	 */
	public int getPositionForSection(char section) {
		return mcharMap.get(section) != null ? mcharMap.get(section) : -1;
	}

	@Override
	public int getCount() {
		return mData.size();
	}

	@Override
	public Object getItem(int position) {
		return mData.get(position);
	}

	/**
	 * The row position serves as the id, so ids change whenever setData rebuilds mData.
	 */
	@Override
	public long getItemId(int position) {
		return position;
	}

	@SuppressLint("InflateParams") @Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		// Both view types use the same layout, so one ViewHolder stored in the view's tag serves
		// every recycled row.
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = layoutInflater.inflate(
					R.layout.circle_contact_list_item, null);
			viewHolder.llPbContact = (LinearLayout) convertView
					.findViewById(R.id.ll_pb_contact);
			viewHolder.llContent = (LinearLayout) convertView
					.findViewById(R.id.ll_content);
			viewHolder.tvName = (TextView) convertView
					.findViewById(R.id.tv_name);
			viewHolder.tvCatalog = (TextView) convertView
					.findViewById(R.id.tv_catalog);
			viewHolder.tvPhone = (TextView) convertView
					.findViewById(R.id.tv_phone);
			viewHolder.bAllowContact = convertView
					.findViewById(R.id.b_allow_contact);
			viewHolder.tvAllow = convertView
					.findViewById(R.id.tv_allowed);
			viewHolder.bInvite = (Button) convertView
					.findViewById(R.id.b_invite);
			viewHolder.tvHasInvite = (TextView) convertView.findViewById(R.id.tv_has_invite);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		final Object object = mData.get(position);
		if (object instanceof Character) {
			final String catelog = object.toString();
			viewHolder.tvCatalog.setVisibility(View.VISIBLE);
			// 待同意加入圈子的联系人
			if(catelog.equals("*")){
				viewHolder.tvCatalog.setText("待同意加入的联系人");
			}else{
				viewHolder.tvCatalog.setText(catelog);
			}
			viewHolder.llContent.setVisibility(View.GONE);
		} else {
			final ListViewContact contact = (ListViewContact) object; 
			viewHolder.tvCatalog.setVisibility(View.GONE);
			if (StringUtils.isNull(contact.getDisplayName())) {
				viewHolder.llContent.setVisibility(View.GONE);
				viewHolder.llPbContact.setVisibility(View.VISIBLE);
			} else {	
				viewHolder.llPbContact.setVisibility(View.GONE);
				viewHolder.llContent.setVisibility(View.VISIBLE);
				final long contactId = contact.getContactId();
				final String name = contact.getDisplayName();
				final String mainPhone = contact.getMainPhone();
				viewHolder.tvName.setText(name);
				viewHolder.tvPhone.setText(mainPhone);
				// The accept, accepted, invite and invited controls are only set here, when the
				// adapter belongs to a circle with a non-zero id.
				if (simpleCircle != null && simpleCircle.getCircleId() != 0) {
					int contactType = contact.getContactType();
					// 该圈子成员的待加入成员
					if (contactType == 0){
						viewHolder.bInvite.setVisibility(View.GONE);
						viewHolder.tvHasInvite.setVisibility(View.GONE);
						// When getIsAllow is 0 the pending contact shows an accept button, and any
						// other value shows the accepted label.
						if (contact.getIsAllow() == 0) {
							viewHolder.tvAllow.setVisibility(View.GONE);
							viewHolder.bAllowContact.setVisibility(View.VISIBLE);
							// contactId is captured per bind, so a recycled row's listener always
							// refers to the contact bound last.
							viewHolder.bAllowContact
									.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											allowContact(contactId);
										}
									});
						} else {
							viewHolder.bAllowContact.setVisibility(View.GONE);
							viewHolder.tvAllow.setVisibility(View.VISIBLE);
						}
					} else {
						viewHolder.bAllowContact.setVisibility(View.GONE);
						viewHolder.tvAllow.setVisibility(View.GONE);
						// When getUserStatus is 0 an SMS invite button is shown; any other value
						// shows the already-invited label.
						int userStatus = contact.getUserStatus();
						if (userStatus == 0) {
							viewHolder.bInvite.setVisibility(View.VISIBLE);
							viewHolder.tvHasInvite.setVisibility(View.GONE);
							viewHolder.bInvite.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											// Any exception while building or starting the SMS
											// intent is caught and reported as the device being
											// unable to send SMS.
											try {
												Intent intent = new Intent(
														Intent.ACTION_SENDTO,
														Uri.fromParts("smsto",
																mainPhone, null));
												// size counts every contact in the raw list,
												// including the one being invited, and it goes into
												// the message text.
												int size = contactList.size();
												if(size > 1){
													ListViewContact listViewContact;
													// The named companion is the first contact in the
													// list, or the second if the clicked contact is
													// first. If that pick's _id is the login user, the
													// second is used. For example, with the login user
													// at index 0 and the clicked contact at index 2,
													// index 1 is named.
													if(contactList.indexOf(contact) != 0){
														listViewContact = contactList.get(0);
													}else{
														listViewContact = contactList.get(1);
													}
													if(Long.parseLong(listViewContact.get_id()) == loginUserId){
														listViewContact = contactList.get(1);		
													}
													intent.putExtra("sms_body", new StringBuilder().append(user.getUserName())
															.append("邀请你和").append(
																	listViewContact.getDisplayName())
															.append("等").append(size)
															.append("人加入圈子")
															.append("[").append(simpleCircle.getCircleName())
															.append("],赶快来下载懒人通讯录体验吧。http://app-download.example/get").toString());
												}else{
													// With a single contact the message names no
													// companion.
													intent.putExtra("sms_body", new StringBuilder().append(user.getUserName())
															.append("邀请你等").append(size)
															.append("人加入圈子")
															.append("[").append(simpleCircle.getCircleName())
															.append("],赶快来下载懒人通讯录体验吧。http://app-download.example/get").toString());
												}
												activity.startActivity(intent);
											} catch (Exception e) {
												Toast.makeText(activity, "此设备不支持发送短信", Toast.LENGTH_SHORT).show();
												Log.e(TAG,"此设备不支持发送短信");
											}
										}
									});
						} else {
							viewHolder.bInvite.setVisibility(View.GONE);
							viewHolder.tvHasInvite.setVisibility(View.VISIBLE);
						}
					}
				}  
				viewHolder.llContent.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// A circleId of 0 marks a phone address-book contact, whose _id holds the
						// address-book id. Otherwise getContactId is used.
						final int circleId = contact.getCircleId();
						final long contactId ;
						if(circleId == 0){
							contactId = Long.parseLong(contact.get_id());
						}else{
							contactId = contact.getContactId();
						}
						// 手机通讯录联系人点击
						if (circleId == 0) {
							PersonContactsManager personContactsManager = new PersonContactsManager(
									activity.getContentResolver());
							// The contact is looked up again because it may have been deleted
							// since the list was loaded. The cursor is closed in finally on both
							// paths.
							Cursor cursor = personContactsManager
									.queryContact(contactId);
							try {
								if (cursor.moveToFirst()) {
									Intent intent = new Intent(activity,
											ContactDataActivity.class);
									intent.putExtra("circleId", circleId);
									intent.putExtra("contactId", contactId);
									activity.startActivityForResult(intent,
											1);
								} else {
									Toast.makeText(activity, "联系人已删除，列表正在更新中，请稍后",
											Toast.LENGTH_SHORT).show();
								}
							} finally {
								if (cursor != null) {
									cursor.close();
								}
							}

							// 圈子联系人点击
						} else {
							// Circle contacts open directly, with no existence check; both paths
							// use request code 1.
							Intent intent = new Intent(activity,
									ContactDataActivity.class);
							intent.putExtra("circleId", circleId);
							intent.putExtra("contactId", contactId);
							activity.startActivityForResult(intent,
									1);
						}
					}
				});
			}
		}
		return convertView;
	}

	/**
	 * This caches a row's child views so findViewById runs only when a row is first inflated.
	 */
	private static final class ViewHolder {
		LinearLayout llPbContact;
		LinearLayout llContent;
		TextView tvCatalog;
		TextView tvName;
		TextView tvPhone;
		View bAllowContact;
		View tvAllow;
		Button bInvite;
		TextView tvHasInvite;

	}
	
	/**
	 * This accepts a pending member by id. The dialog cannot be cancelled, so it stays until
	 * handler receives the final message.
	 */
	private void allowContact(final long contactId) {
		sweetAlertDialog = new SweetAlertDialog(activity,SweetAlertDialog.PROGRESS_TYPE).setTitleText("正在验证中");
		sweetAlertDialog.setCancelable(false);
		sweetAlertDialog.show();
		new Thread() {
			// The message starts with what == 0, which is what gets sent if anything below throws.
			String result = null;
			Message message = new Message();

			public void run() {
				try {
					// The request sends a single form parameter named contactId.
					result = HttpClientUtils.sendTokenPost(activity,RenraBexApplication.URL + "/api/member/accept.json", new NameValuePair() {
								public String getValue() {
									return String.valueOf(contactId);
								}
								public String getName() {
									return "contactId";
								}
							});
					JSONObject obj = new JSONObject(result);
					Log.d(TAG, result);
					String msg = obj.getString("message");
					int code = obj.getInt("code");
					// Code 0 means success; any other code sends FAIL carrying the server's
					// message text.
					if (code == 0) {
						boolean acceptAsFormal = obj.getBoolean("acceptAsFormal");
						SQLiteDatabase readableDatabase = RenraBexApplication.databaseHelper.getReadableDatabase();
						SQLiteDatabase db = RenraBexApplication.databaseHelper.getWritableDatabase();
						ContactDao contactDao = new ContactDao();
						// acceptAsFormal only chooses the first value passed to update; the second
						// value is 1 either way.
						if (acceptAsFormal) {
							contactDao.update(db, contactId, 1, 1);
						} else {
							contactDao.update(db, contactId, 0,1);
						}
						// The rows are swapped on the adapter's thread, before the SUCCESS message
						// sent below notifies the list.
						final ArrayList<ListViewContact> newContactList = contactDao.queryContactListByCircleId(activity, readableDatabase, simpleCircle.getCircleId(), loginUserId);
						handler.post(new Runnable() {
							public void run() {
								changeContactList(newContactList);
							}
						});
						// Both the posted swap and this message go to the same handler queue in
						// that order, so the list is rebuilt before SUCCESS calls
						// notifyDataSetChanged.
						message.what = SUCCESS;	
					} else {
						message.what = FAIL;
						message.obj = msg;
					}
				} catch (Exception e) {
					// The exception is only logged; the default what of 0 then produces the
					// timeout toast.
					Log.e(TAG, "批准加入出错", e);
				} finally {
					// The message is sent in finally, so the dialog is dismissed even after a
					// failure.
					handler.sendMessage(message);
				}
			}
		}.start();
	}

	/**
	 * This rejects a pending member by contactId; the userId argument is not read. The result text
	 * is always shown through a posted Runnable rather than handler's callback codes.
	 */
	public void deleteContact(final long contactId, final long userId) {
		sweetAlertDialog = new SweetAlertDialog(activity,SweetAlertDialog.PROGRESS_TYPE).setTitleText("正在验证中");
		sweetAlertDialog.setCancelable(false);
		sweetAlertDialog.show();
		new Thread(new Runnable() {
					public void run() {
						String message = null;
						try {
							NameValuePair contactIdParam = new NameValuePair() {
								@Override
								public String getValue() {
									return String.valueOf(contactId);
								}
								@Override
								public String getName() {
									return "contactId";
								}
							};
							String res = HttpClientUtils.sendTokenPost(activity,
									RenraBexApplication.URL + "/api/member/reject.json", contactIdParam);
							JSONObject obj = new JSONObject(res);
							int code = obj.getInt("code");
							Log.d(TAG, res);
							// Code 0 means the server accepted the rejection. hasRemoved decides
							// whether the contact is deleted locally now or only reported as
							// submitted.
							if (code == 0) {
								boolean hasRemoved = obj.getBoolean("hasRemoved");
								SQLiteDatabase db = RenraBexApplication.databaseHelper.getWritableDatabase();
								SQLiteDatabase readableDatabase = RenraBexApplication.databaseHelper.getReadableDatabase();
								// 直接删除该联系人
								if (hasRemoved) {
									message = "该联系人申请加入未被批准，删除该联系人";
									// This uses the adapter's shared contactDao, while
									// allowContact creates its own instance.
									contactDao.delete(db, contactId);
									// The rows are swapped on the adapter's thread, where the list reads them.
									final ArrayList<ListViewContact> newContactList = contactDao.queryContactListByCircleId(activity, readableDatabase, simpleCircle.getCircleId(), loginUserId);
									// The swap, refresh and result code 2601 are posted before the
									// finally block posts its toast, so they run first on the
									// handler's thread.
									handler.post(new Runnable() {
										public void run() {
											changeContactList(newContactList);
											notifyDataSetChanged();
											activity.setResult(2601);
										}
									});
								} else {
									message = "申请删除该联系人已提交";		
								}
							} else {
								message = obj.getString("message");
							}
						} catch (JSONException e) {
							// Unparseable JSON and missing keys land here, and get different text
							// from the general failure below.
							message = "JSON数据解析出错";
							Log.e(TAG, "JSON数据解析出错", e);
						} catch (Exception e) {	
							message = "网络连接超时";
							Log.e(TAG, "删除联系人出错", e);
						} finally {
							// A final copy is needed because the Runnable cannot capture the
							// reassigned local.
							final String message2 = message;
							handler.post(new Runnable() {
								public void run() {
									sweetAlertDialog.dismiss();
									Toast.makeText(activity, message2,Toast.LENGTH_SHORT).show();
								}
							});
						}
					}
				}).start();
	}

	/**
	 * Only header rows are pinned to the top while scrolling.
	 */
	@Override
	public boolean isItemViewTypePinned(int viewType) {
		return viewType == SECTION;
	}

	/**
	 * Two view types match ITEM = 0 and SECTION = 1, so getItemViewType always returns a value in
	 * [0, 2).
	 */
	@Override
	public int getViewTypeCount() {
		return 2;
	}

	/**
	 * A row's type comes from its element class, which matches what getView checks when it binds.
	 */
	@Override
	public int getItemViewType(int position) {
		if (mData.get(position) instanceof Character){
			return SECTION;
		}
		else{
			return ITEM;
		}
	}

}
