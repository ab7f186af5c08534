/*
 * Binds a list of ContactInfo entries to an expandable list in which each contact is one group row
 * and has a single child row of action buttons. getGroupView fills in the name and phone and wires
 * a call button; whether it places a renrabex call, shows the call popup, dials on a default SIM
 * or calls through the DialFragment depends on the number's length and on values in
 * RenraBexApplication.sharedPreferences. getChildView wires an SMS button, a call-history button
 * that queries the system call log and shows the results via queryAllCalllogDialog, and a detail
 * button that opens ContactDataActivity. The list is shared by reference and can be replaced
 * through setContactInfoList.
 */
package com.renrabex.mpl.adapter;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CallLog;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.renrabex.mpl.ContactDataActivity;
import com.renrabex.mpl.RenraBexApplication;
import com.renrabex.mpl.R;
import com.renrabex.mpl.fragment.DialFragment;
import com.renrabex.mpl.po.ContactInfo;
import com.renrabex.mpl.service.RenrabexCallService;
import com.renrabex.mpl.service.PersonContactsManager;
import com.renrabex.mpl.utils.StringUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class T9ContactAdapter extends BaseExpandableListAdapter {
	private static final String TAG = "T9ContactAdapter";

	private LayoutInflater layoutInflater;
	private FragmentActivity context;
	private ContentResolver contentResolver;
	/**
	 * May be null: getGroupCount then reports zero groups, so the list view never asks getGroup or
	 * getGroupView for a position.
	 */
	private List<ContactInfo> contactInfoList;
	private DialFragment dialFragment;

	public T9ContactAdapter(FragmentActivity context, List<ContactInfo> contactInfoList, DialFragment dialFragment) {
		
		this.layoutInflater = LayoutInflater.from(context);
		this.context = context;
		this.contentResolver = context.getContentResolver();
		this.contactInfoList = contactInfoList;
		this.dialFragment = dialFragment;
	}
	
	
	/**
	 * Only the reference is swapped and no change notification is raised here, so the list view
	 * redraws only once notifyDataSetChanged is called on this adapter elsewhere.
	 */
	public void setContactInfoList(List<ContactInfo> contactInfoList) {
		this.contactInfoList = contactInfoList;
	}

	public int getGroupCount() {
		return contactInfoList != null ? contactInfoList.size() : 0;
	}

	/**
	 * Each contact has exactly one child, the row of action buttons, whatever the group position.
	 */
	public int getChildrenCount(int groupPosition) {
		return 1;
	}

	public Object getGroup(int groupPosition) {
		return contactInfoList.get(groupPosition);
	}

	/**
	 * No child object is exposed; getChildView reads its contact directly from contactInfoList by
	 * group position.
	 */
	public Object getChild(int groupPosition, int childPosition) {
		return null;
	}

	/**
	 * Ids are just positions, so an id follows the slot, not the contact, once the list is
	 * replaced.
	 */
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	public boolean hasStableIds() {
		return true;
	}

	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		ViewHolder holder;

		// A fresh row is inflated and its views looked up once; a recycled row brings its
		// ViewHolder back through the tag set below.
		if (convertView == null) {
			convertView = layoutInflater.inflate(R.layout.dial_contact_item, parent, false);
			holder = new ViewHolder();

			holder.name = (TextView) convertView.findViewById(R.id.tvName);
			holder.number = (TextView) convertView.findViewById(R.id.tvPhone);
			holder.belong = (TextView) convertView.findViewById(R.id.tvBelong);
			holder.call = convertView.findViewById(R.id.call);
			
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		final ContactInfo contactInfo = contactInfoList.get(groupPosition);
		final String nameFormat = contactInfo.getDisplayNameFormat(); // 名字
		final String number = contactInfo.getPhone();// 号码
		final String phoneFormat=contactInfo.getPhoneFormat();//数字格式化
		// The formatted name and phone are passed through Html.fromHtml, so they may carry HTML
		// markup rather than plain text.
		holder.name.setText(Html.fromHtml(nameFormat));

		if (!StringUtils.isNull(phoneFormat)) {
			holder.number.setText(Html.fromHtml(phoneFormat));
		} else {
			holder.number.setText(null);

		}
		// Always cleared, so a recycled row never shows text left over from an earlier contact.
		holder.belong.setText(null);
		// The listener is set again on every bind because rows are recycled; each new listener
		// captures this position's number and contact.
		holder.call.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// renrabex_call defaults to "on" and sim defaults to 1, so with nothing stored a
				// number longer than 6 characters takes the renrabex branch and a shorter one is
				// dialled through dialFragment.call.
				final String renrabexCallStatus = RenraBexApplication.sharedPreferences.getString(
						"renrabex_call", "on");
				String defaultRenrabexCallStatus=RenraBexApplication.sharedPreferences.getString("default_renrabex_call", "off");
				//SIM卡类型
				int simType = RenraBexApplication.sharedPreferences.getInt("sim", 1);				
				// A contact matched by name may have no phone; the row then only says so, as the child row does.
				if(StringUtils.isNull(number)){
					 Toast.makeText(context, "\u6b64\u8054\u7cfb\u4eba\u65e0\u53f7\u7801", Toast.LENGTH_SHORT).show();
					 return;
				}
				// 联系人号码大于6位,并且岚人电话开关为已开,则作岚人电话,其他正常拔打电话
				if (number.length() > 6&&renrabexCallStatus.equals("on")) {
					
					// Reached only when the number is longer than 6 characters and renrabex_call is
					// "on" (its default). default_renrabex_call defaults to "off", so the popup is
					// shown unless it was set to "on".
					if(defaultRenrabexCallStatus.equals("on")){
						//默认开启岚人电话，直接拨打岚人电话
						RenrabexCallService.startRenrabexCall(context,number,
								contactInfo.getDisplayName(), contactInfo.getCircleId(),
								contactInfo.getContactId(), dialFragment,null);
					}else{
						RenrabexCallService.initRenrabexCallPopWindow(context,v,number,
								contactInfo.getDisplayName(), contactInfo.getCircleId(),
								contactInfo.getContactId(), dialFragment);
					}
					
				} else {
					
					// With sim set to 2, a stored default_sim is used for a direct ACTION_CALL; a
					// value of 0 (the default) means none was chosen, so the popup is shown
					// instead.
					if(simType==2){//双卡
						//有默认SIM卡则直接用它拨打，否则弹出选择窗口
						int defaultSim=RenraBexApplication.sharedPreferences.getInt("default_sim", 0);
						if(defaultSim!=0){//默认SIM卡
							Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + number));
							for (int i = 0; i < RenraBexApplication.dualSimTypes.length; i++) {
								// The stored SIM is one-based: default_sim 2 puts the extra value
								// 1 under every key in dualSimTypes.
								intent.putExtra(RenraBexApplication.dualSimTypes[i], defaultSim - 1);
							}
							context.startActivity(intent);
							// The dial pad's entered digits are cleared only on this direct-dial
							// path; the other paths hand dialFragment to the service or to call.
							dialFragment.clearData();//清除号码
						}else{
							RenrabexCallService.initRenrabexCallPopWindow(context,v,number,
									contactInfo.getDisplayName(), contactInfo.getCircleId(),
									contactInfo.getContactId(), dialFragment);
						}
						
					}else{
						//正常拔打电话
						dialFragment.call(number);
					}					
					
				}
			}
		});
		return convertView;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		// Unlike the group row, the holder is attached to the view only at the end of this method,
		// after both branches have run.
		ChildViewHolder childViewHolder = null;
		if (convertView == null) {
			convertView = layoutInflater.inflate(R.layout.childitem, null);
			childViewHolder = new ChildViewHolder();
			childViewHolder.btnSms = convertView.findViewById(R.id.btn_sms);
			childViewHolder.btnViewMore = convertView.findViewById(R.id.btn_view_more);
			childViewHolder.btnAddContact = convertView.findViewById(R.id.btn_add_contact);
			childViewHolder.btnDetail = convertView.findViewById(R.id.btn_detail);
		} else {
			childViewHolder = (ChildViewHolder) convertView.getTag();
		}
		
		// Visibility is reset on every bind, so a recycled child row always shows the detail
		// button and hides the add-contact button.
		childViewHolder.btnDetail.setVisibility(View.VISIBLE);
		childViewHolder.btnAddContact.setVisibility(View.GONE);

		final ContactInfo contactInfo = contactInfoList.get(groupPosition);
		final String name = contactInfo.getDisplayName();
		// The location is always null, so each call-log entry gets a null location value.
		final String localtion = null;
		final String phone = contactInfo.getPhone();

		childViewHolder.btnSms.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Starting the SMS activity can throw when no app handles smsto; the catch turns
				// that into a toast and a log entry.
				try{
					if(StringUtils.isNull(phone)){
						 Toast.makeText(context, "\u6b64\u8054\u7cfb\u4eba\u65e0\u53f7\u7801", Toast.LENGTH_SHORT).show();
					}else{
						Intent smsIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("smsto", phone, null));					
						context.startActivity(smsIntent);
					}
				} catch (Exception e) {
					
					Toast.makeText(context, "\u6b64\u8bbe\u5907\u4e0d\u652f\u6301\u53d1\u9001\u77ed\u4fe1", Toast.LENGTH_SHORT).show();
					Log.e(TAG, "\u6b64\u8bbe\u5907\u4e0d\u652f\u6301\u53d1\u9001\u77ed\u4fe1");
				}
			}
		});
		
		childViewHolder.btnViewMore.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(StringUtils.isNull(phone)){
					 Toast.makeText(context, "\u6b64\u8054\u7cfb\u4eba\u65e0\u53f7\u7801", Toast.LENGTH_SHORT).show();
				}else{
					// Exact match on the stored phone string, newest first, so the dialog lists
					// this number's calls in reverse date order.
					Cursor cursor = contentResolver.query(CallLog.Calls.CONTENT_URI, null, "number = ? ", 
							new String[] { phone }, "date DESC");
					
					ArrayList<HashMap<String, Object>> callLogDetailList = new ArrayList<HashMap<String,Object>>();
					try {
						if (cursor.moveToFirst()) {
							do {
								// Each row's map keys match the from-array that
								// queryAllCalllogDialog hands to SimpleAdapter.
								HashMap<String, Object> hm = new HashMap<String, Object>();
								hm.put("name", name);
			
								// Any other type puts no "type" entry, so that row's icon is left
								// unset.
								int type = cursor.getInt(cursor.getColumnIndex("type"));
								switch (type) {
								case CallLog.Calls.INCOMING_TYPE:
									hm.put("type", R.drawable.ic_calllog_incomming_normal);
									break;
								case CallLog.Calls.OUTGOING_TYPE:
									hm.put("type", R.drawable.ic_calllog_outgoing_nomal);
									break;
								case CallLog.Calls.MISSED_TYPE:
									hm.put("type", R.drawable.ic_calllog_missed_normal);
									break;
								default:
									break;
								}
								
								hm.put("phoneNumber", phone);
								hm.put("location", localtion);
								// The call log's date column is epoch milliseconds; it is shown as
								// month, day and time of day in Locale.CHINA.
								Long d = cursor.getLong(cursor.getColumnIndex("date"));
								SimpleDateFormat sdf = new SimpleDateFormat("MM\u6708dd\u65e5 HH:mm:ss", Locale.CHINA);
								hm.put("date", sdf.format(new Date(d)));
								callLogDetailList.add(hm);
							} while (cursor.moveToNext());
						}
					} finally {
						if (cursor != null) {
							cursor.close();
						}
					}		
					// Called after the cursor is closed, with a possibly empty list; the empty
					// case gets its own message dialog.
					queryAllCalllogDialog(callLogDetailList);
				}
			}
		});
			
		childViewHolder.btnDetail.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				final int circleId = contactInfo.getCircleId();
				final long contactId = contactInfo.getContactId();
				// For circleId 0 the contact is first looked up by id through
				// PersonContactsManager; if no row is found, a toast is shown instead of opening
				// the detail screen.
				if(circleId==0){//本地数据库中的数据
					PersonContactsManager personContactsManager = new PersonContactsManager(contentResolver);
					Cursor cursor = personContactsManager.queryContact(contactId);
					try{
						if(cursor.moveToFirst()){
							Intent intent = new Intent(context, ContactDataActivity.class);
							intent.putExtra("circleId", circleId);
							intent.putExtra("contactId", contactId);
							// Request code 1 is used for both branches, so the activity's result
							// handler treats both the same.
							context.startActivityForResult(intent, 1);
						}else{
							Toast.makeText(context, "\u8054\u7cfb\u4eba\u5df2\u5220\u9664\uff0c\u5217\u8868\u6b63\u5728\u66f4\u65b0\u4e2d\uff0c\u8bf7\u7a0d\u540e", Toast.LENGTH_SHORT).show();
						}
					} finally{
						if(cursor!=null){
							cursor.close();
						}
					}
				}else{
					// Non-zero circle ids open the detail screen without checking that the contact
					// still exists.
					Intent intent = new Intent(context, ContactDataActivity.class);
					intent.putExtra("circleId", circleId);
					intent.putExtra("contactId", contactId);
					context.startActivityForResult(intent, 1);
				}
			}
		});
		convertView.setTag(childViewHolder);
		return convertView;
	}
	
	private final class ViewHolder {
		public TextView name;
		public TextView number;
		public TextView belong;
		
		View call;
	}

	private final class ChildViewHolder {
		public View btnSms;
		public View btnViewMore;
		public View btnAddContact;
		public View btnDetail;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	/**
	 * Shows every call-log entry in a list dialog, binding the five map keys in order to the five
	 * view ids of call_log_detail_item; an empty list gets a dialog with just a message. Both
	 * dialogs have one negative button that only dismisses them.
	 */
	private void queryAllCalllogDialog(ArrayList<HashMap<String, Object>> callLogDetailList) {
		if (callLogDetailList.size() > 0) {
			new AlertDialog.Builder(context).setTitle("\u5168\u90e8\u901a\u8bdd")
					.setAdapter(
							new SimpleAdapter(
									context,
									callLogDetailList,
									R.layout.call_log_detail_item,
									new String[] { "name", "type",
											"phoneNumber", "location", "date" },
									new int[] { R.id.name, R.id.type,
											R.id.phone_number, R.id.location,
											R.id.date }), null)
					.setNegativeButton("\u5173\u95ed",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							}).show();
		} else {
			new AlertDialog.Builder(context).setTitle("\u5168\u90e8\u901a\u8bdd")
					.setMessage("\u6682\u65e0\u901a\u8bdd\u8bb0\u5f55")
					.setNegativeButton("\u5173\u95ed",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							}).show();
		}
	}

}
