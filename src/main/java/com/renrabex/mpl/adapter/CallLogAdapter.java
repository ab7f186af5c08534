/*
 * Shows the phone's recent call log as an expandable list with one group row per phone number. A
 * background thread reads the newest calls, folds repeat calls from the same number into one entry
 * with a count, and looks up a name first in the app's circle contacts database and then in the
 * device contacts. The finished list is handed to the UI thread, where getGroupView draws the
 * summary row with a call button and getChildView draws one row of actions: SMS, all calls, add or
 * open contact, and delete. Deleting pauses the call-log observer, removes every call for the
 * number, then reloads the list and resumes observing.
 */
package com.renrabex.mpl.adapter;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Handler;
import android.provider.CallLog;
import android.provider.CallLog.Calls;
import android.provider.ContactsContract;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.renrabex.mpl.ContactDataActivity;
import com.renrabex.mpl.RenraBexApplication;
import com.renrabex.mpl.R;
import com.renrabex.mpl.dao.ContactDao;
import com.renrabex.mpl.observer.CallLogObserver;
import com.renrabex.mpl.po.CallLogPo;
import com.renrabex.mpl.service.RenrabexCallService;
import com.renrabex.mpl.service.PersonContactsManager;
import com.renrabex.mpl.utils.StringUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;

public class CallLogAdapter extends BaseExpandableListAdapter {
	/**
	 * Kept as a FragmentActivity rather than a plain Context because the detail button needs
	 * startActivityForResult.
	 */
	private FragmentActivity context;
	private ContentResolver contentResolver;
	private CallLogObserver callLogObserver;
	private PersonContactsManager personContactsManager;
	private LayoutInflater layoutInflater;
	/**
	 * Read by the view methods on the UI thread; it is only replaced inside the handler post at
	 * the end of queryCallLog.
	 */
	private ArrayList<CallLogPo> callLogList = new ArrayList<CallLogPo>();
	/**
	 * Created with no Looper argument, so it posts to the thread that built the adapter, which
	 * must have a Looper.
	 */
	private Handler handler = new Handler();
	/**
	 * Falls back to 0 when no "lastUserId" was saved; queryCallLog passes it to limit circle
	 * contact lookups to this user.
	 */
	private long loginUserId;
	private ContactDao contactDao;
	private SQLiteDatabase readableDatabase;
	public static final String TAG = "CallLogAdapter";

	public CallLogAdapter(FragmentActivity context,
			CallLogObserver callLogObserver) {
		this.context = context;
		layoutInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// 获取登陆的用户id
		loginUserId = RenraBexApplication.sharedPreferences.getLong("lastUserId",
				0);
		contentResolver = context.getContentResolver();
		this.callLogObserver = callLogObserver;
		personContactsManager = new PersonContactsManager(contentResolver);
		readableDatabase = RenraBexApplication.databaseHelper
				.getReadableDatabase();
		contactDao = new ContactDao();
		// Runs last because the loader thread uses contactDao, readableDatabase and
		// personContactsManager, which must already be set.
		queryCallLog();
	}

	/**
	 * 
	 * 更新通话记录
	 */
	public void updateCallLog() {
		// Each call starts a new loader thread, so the list repaints only after the query
		// finishes, not on return.
		queryCallLog();
	}

	/**
	 * Each distinct number becomes one CallLogPo whose type and date come from its newest call.
	 * For example, rows ordered A (newest), B, A give entries A with count 2 and B with count 1,
	 * in that order.
	 */
	private void queryCallLog() {
		new Thread(new Runnable() {
			public void run() {
				
				// Insertion order is kept, so groups appear newest first by each number's latest
				// call.
				final LinkedHashMap<String, CallLogPo> callLogMap = new LinkedHashMap<String, CallLogPo>();
				Cursor callsCursor = null;
				try {
					callsCursor = contentResolver.query(
							CallLog.Calls.CONTENT_URI, new String[] { "number",
									"type", "date" }, null, null,
							"date DESC limit 888 ");// 查询前888条数据
					while (callsCursor.moveToNext()) {
						String phoneNumber = callsCursor.getString(callsCursor
								.getColumnIndex("number"));
						CallLogPo nowCallLogPo = callLogMap.get(phoneNumber);
						// The first row seen for a number is its newest, because rows arrive
						// sorted by date descending.
						if (nowCallLogPo ==null) {
							// 如果callLogMap中无此联系人
							CallLogPo newCallLogPo =  new CallLogPo();
							// If neither lookup finds the number, the entry keeps a null name,
							// circle id 0 and contact id 0.
							String name = null;
							int circleId = 0;
							long contactId = 0;

							// 查询蓝人通里面是否有此联系人
							Cursor cursor = contactDao.queryCircleContactByNumberCursor(readableDatabase, phoneNumber, loginUserId);
							try {
								if (cursor.moveToFirst() ) {
									name = cursor.getString(cursor.getColumnIndex("user_nick"));
									circleId = cursor.getInt(cursor.getColumnIndex("circle_id"));
									contactId = cursor.getLong(cursor.getColumnIndex("contact_id"));
									// An empty nickname falls back to the user_name column of the
									// same circle contact row.
									if (StringUtils.isNull(name)) {
										name =cursor.getString(cursor.getColumnIndex("user_name"));
									}
								} 
							} finally {
								if ( cursor!= null) {
									cursor.close();
								}
							}
							
							// Device contacts are searched only when the circle lookup gave no
							// usable name.
							if (StringUtils.isNull(name)) {
								// 查询是否有此联系人
								Cursor cursor2 = personContactsManager
										.queryContact(phoneNumber);
								try {
									if ((cursor2.moveToFirst())) {
										name = cursor2.getString(cursor2
												.getColumnIndex(android.provider.ContactsContract.Data.DISPLAY_NAME));
										// Circle id 0 marks the entry as a device contact, which
										// the detail button in getChildView checks for.
										circleId = 0;
										contactId = cursor2.getLong(cursor2
												.getColumnIndex("contact_id"));
									}
								
								} finally {
									if ( cursor2!= null) {
										cursor2.close();
									}
								}
							}
							int type = callsCursor.getInt(callsCursor
									.getColumnIndex("type"));
							Long date = callsCursor.getLong(callsCursor
									.getColumnIndex("date"));
							// Only month and day are kept, so a call on 5 March shows as "03-05";
							// the Long is formatted as epoch milliseconds.
							SimpleDateFormat format = new SimpleDateFormat(
									"MM-dd", Locale.CHINA);
							newCallLogPo.setCircleId(circleId);
							newCallLogPo.setContactId(contactId);
							newCallLogPo.setName(name);
							newCallLogPo.setPhoneNumber(phoneNumber);
							newCallLogPo.setType(type);
							newCallLogPo.setDate(format.format(date));
							// Later rows for the same number only raise this count; they never
							// replace type or date.
							newCallLogPo.setAllCount(1);
							callLogMap.put(phoneNumber, newCallLogPo);
						
						} else {
							// 更新此条数据的总数
							nowCallLogPo.setAllCount(nowCallLogPo.getAllCount() + 1);
						}
					}
				} finally {
					if (callsCursor!=null) {
						callsCursor.close();
					}
				}
				// The list is swapped only after the whole query finishes, through the handler on
				// the thread that constructed the adapter, so two queries never mix their rows.
				handler.post(new Runnable() {
					public void run() {
						callLogList.clear();
						callLogList.addAll(callLogMap.values());
						notifyDataSetChanged();
					}
				});
			}
		}).start();
	}

	@Override
	public int getGroupCount() {
		// One group per distinct number gathered by the last finished query.
		return callLogList.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// Every group has exactly one child, the action row built by getChildView.
		return 1;
	}

	@Override
	public Object getGroup(int groupPosition) {
		return null;
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return null;
	}

	@Override
	public long getGroupId(int groupPosition) {
		// Ids are plain positions, and hasStableIds returns false to match, since positions change
		// after each reload.
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	/**
	 * Builds the summary row for one number, using a ViewHolder stored in the view's tag so a
	 * recycled row skips the findViewById calls.
	 */
	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			convertView = layoutInflater.inflate(R.layout.call_log_item,
					parent, false);
			holder = new ViewHolder();
			holder.name = (TextView) convertView.findViewById(R.id.name);
			holder.allCount = (TextView) convertView.findViewById(R.id.all_count);
			holder.type = (ImageView) convertView.findViewById(R.id.type);
			holder.phoneNumber = (TextView) convertView
					.findViewById(R.id.phone_number);
			holder.localtion = (TextView) convertView
					.findViewById(R.id.localtion);
			holder.date = (TextView) convertView.findViewById(R.id.date);
			holder.call = convertView.findViewById(R.id.call);
			holder.circleId = (TextView) convertView.findViewById(R.id.circle_id);
			holder.contactId = (TextView) convertView.findViewById(R.id.contact_id);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		CallLogPo callLogPo = callLogList.get(groupPosition);
		final int circleId = callLogPo.getCircleId();
		final long contactId = callLogPo.getContactId();
		final String name = callLogPo.getName();
		final String number = callLogPo.getPhoneNumber();
		int  allCount = callLogPo.getAllCount();
		int type = callLogPo.getType();
		String date = callLogPo.getDate();
		holder.phoneNumber.setText(number);
		// The count is shown in parentheses, e.g. three calls from a number give "(3)".
		holder.allCount.setText("(" + allCount + ")");
		switch (type) {
		
		case Calls.MISSED_TYPE:
			holder.type
					.setImageResource(R.drawable.ic_calllog_missed_normal);
			break;
		case Calls.INCOMING_TYPE:
			holder.type
					.setImageResource(R.drawable.ic_calllog_incomming_normal);
			break;
		case Calls.OUTGOING_TYPE:
			holder.type
					.setImageResource(R.drawable.ic_calllog_outgoing_nomal);
			break;
		// Other call types set no icon, so a recycled row keeps whatever icon it showed before.
		default:
			break;
		}
		// With no resolved name the number is shown in the name field; the circle and contact ids
		// are written only for named entries.
		if (StringUtils.isNull(name)) {
			holder.name.setText(number);
		} else {
			holder.name.setText(name);
			holder.circleId.setText(circleId+"");
			holder.contactId.setText(contactId+"");
		}
		holder.date.setText(date);

		
		// Copied into final locals because the click listener below reads them after this method
		// returns.
		final String mobile = number;
		holder.call.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				String renrabexCallStatus = RenraBexApplication.sharedPreferences
						.getString("renrabex_call", "on");
				String defaultRenrabexCallStatus = RenraBexApplication.sharedPreferences
						.getString("default_renrabex_call", "off");
				// The "sim" setting defaults to 1; only the value 2 selects the dual-SIM branch
				// below.
				int simType = RenraBexApplication.sharedPreferences.getInt("sim",1);
					// Routing rule: a number longer than 6 characters with renrabex_call on (the
					// default) goes through the Renrabex call service. It calls at once if
					// default_renrabex_call is on, otherwise it shows the choice popup. Anything
					// else is a plain phone call.
					if (mobile.length() > 6 && renrabexCallStatus.equals("on")) {
						if (defaultRenrabexCallStatus.equals("on")) {
							RenrabexCallService.startRenrabexCall(context, mobile,
									name, circleId, contactId, null, null);
							// 用户设置无默认蓝仁通起打电话时弹框选择
						} else {
							RenrabexCallService.initRenrabexCallPopWindow(context,
									v, mobile, name, circleId, contactId, null);
						}
					} else {
						// These branches handle the non-Renrabex path: numbers of 6 characters or
						// fewer, or any number when renrabex_call is not "on".
						if(simType ==2) {
							int defaultSim = RenraBexApplication.sharedPreferences.getInt("default_sim", 0);
							// A default_sim of 0 opens the same choice popup as the Renrabex path
							// instead of dialing directly.
							if(defaultSim ==0) {
								RenrabexCallService.initRenrabexCallPopWindow(context,
										v, mobile, name, circleId, contactId, null);
							} else {
								Intent intent = new Intent(Intent.ACTION_CALL,Uri.parse("tel:"+mobile));
								// The slot index is default_sim minus one, so a default_sim of 2
								// puts 1 under every key listed in dualSimTypes.
								for(int i = 0;i<RenraBexApplication.dualSimTypes.length;i++) {
									intent.putExtra(RenraBexApplication.dualSimTypes[i], defaultSim -1);
								}
								context.startActivity(intent);
							}
						} else {
							Intent intent = new Intent(Intent.ACTION_CALL,Uri.parse("tel:"+mobile));
							context.startActivity(intent);
						}
						
					}
			}
		});
		return convertView;
	}

	/**
	 * Builds the action row for one number and rebinds every click listener on each call, so a
	 * recycled row's buttons act on the current group's number and contact.
	 */
	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		ChildViewHolder childViewHolder = null;
		if (convertView == null) {
			convertView = layoutInflater.inflate(R.layout.childitem, null);
			childViewHolder = new ChildViewHolder();
			childViewHolder.btnSms = convertView.findViewById(R.id.btn_sms);
			childViewHolder.btnViewMore = convertView
					.findViewById(R.id.btn_view_more);
			childViewHolder.btnAddContact = convertView.findViewById(R.id.btn_add_contact);
			childViewHolder.btnDetail =  convertView.findViewById(R.id.btn_detail);
			childViewHolder.btnDelete = convertView.findViewById(R.id.btn_del);
			childViewHolder.divierline1 = convertView
					.findViewById(R.id.divierline1);
			childViewHolder.divierline2 = convertView
					.findViewById(R.id.divierline2);
			childViewHolder.divierline3 = convertView
					.findViewById(R.id.divierline3);
			// Delete and its divider are made visible once, when the row is inflated; recycled
			// rows keep that state.
			childViewHolder.btnDelete.setVisibility(View.VISIBLE);
			childViewHolder.divierline1.setVisibility(View.VISIBLE);
			convertView.setTag(childViewHolder);
		} else {
			childViewHolder = (ChildViewHolder) convertView.getTag();
		}

		CallLogPo callLogPo = callLogList.get(groupPosition);
		final String name = callLogPo.getName();
		final String localtion = callLogPo.getLocaltion();
		final String phone = callLogPo.getPhoneNumber();
		// The ids are turned into strings here and parsed back in the detail listener.
		final String circleId = callLogPo.getCircleId()+"";
		final String contactId = callLogPo.getContactId()+"";
		
		// Unnamed numbers get an add-contact button; named ones get a detail button instead.
		if (StringUtils.isNull(name)) {
			childViewHolder.btnAddContact.setVisibility(View.VISIBLE);
			childViewHolder.btnDetail.setVisibility(View.GONE);
			
			childViewHolder.btnAddContact.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The catch shows a toast and logs when starting the insert activity throws,
					// for example when no app on the device handles it.
					try {
						Intent intent = new Intent(  
								ContactsContract.Intents.Insert.ACTION);  
								intent.setType("vnd.android.cursor.dir/contact");  
								intent.putExtra(ContactsContract.Intents.Insert.PHONE, phone); 
								context.startActivity(intent);  
					} catch (Exception e) {
						Toast.makeText(context, "此设备不支持添加联系人", Toast.LENGTH_SHORT).show();
						Log.e(TAG, "此设备不支持添加联系人");
					}
				}
			});
		} else {
			childViewHolder.btnAddContact.setVisibility(View.GONE);
			childViewHolder.btnDetail.setVisibility(View.VISIBLE);
			
			childViewHolder.btnDetail.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// "0" is the circle id for device contacts or unresolved numbers. The contact
					// is checked again first, since it may have been deleted after the list was
					// built.
					if(circleId.equals("0")) {
						final Cursor contactCursor = personContactsManager
								.queryContact(Long.parseLong(contactId));
						try {
							if (contactCursor.moveToFirst()) {
								Intent intent = new Intent(context,
										ContactDataActivity.class);
								intent.putExtra("circleId", Integer.parseInt(circleId));
								intent.putExtra("contactId", Long.parseLong(contactId));
								// Request code 1 is used for both detail paths, so the activity's
								// result handling sees the same code either way.
								context.startActivityForResult(intent, 1);
							
							}else {
								Toast.makeText(context, "联系人已删除，列表正在更新中，请稍后", Toast.LENGTH_SHORT).show();
							}
						} finally {
							if (contactCursor!=null) {
								contactCursor.close();
							}
						}
					} else {
						// Circle contacts open the detail screen directly, without re-checking
						// that they still exist.
						Intent intent = new Intent(context,
								ContactDataActivity.class);
						intent.putExtra("circleId", Integer.parseInt(circleId));
						intent.putExtra("contactId", Long.parseLong(contactId));
						context.startActivityForResult(intent, 1);
					}
				}
			});
		}
		// An empty number shows a toast instead of opening the messaging app; a failure to start
		// it is caught and reported.
		childViewHolder.btnSms.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				try {
					
					if(StringUtils.isNull(phone)) {
						Toast.makeText(context, "此联系人无号码", Toast.LENGTH_SHORT).show();
					} else {
						Intent intent = new Intent(
								Intent.ACTION_SENDTO,
								Uri.fromParts("smsto", phone,
										null));
						context.startActivity(intent);
					}} catch (Exception e) {
					Toast.makeText(context, "此设备不支持发送短信", Toast.LENGTH_SHORT).show();
					Log.e(TAG, "此设备不支持发送短信");
				}
			}
		});
		
		childViewHolder.btnViewMore.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(StringUtils.isNull(phone)) {
					Toast.makeText(context, "此联系人无号码", Toast.LENGTH_SHORT).show();
				} else {
					// Unlike queryCallLog, this query has no row limit and reads every logged call
					// for this exact number string, newest first.
					Cursor groupCursor = contentResolver.query(CallLog.Calls.CONTENT_URI, null,  "number = ? ",
							new String[] {phone}, "date DESC");
					ArrayList<HashMap<String, Object>> callLogDetailList = new ArrayList<HashMap<String, Object>>();
					try {
						if (groupCursor.moveToFirst()) {
							do {
								// Each map's keys match the "from" names that
								// queryAllCalllogDialog gives SimpleAdapter.
								HashMap<String, Object> hashMap = new HashMap<String, Object>();
								hashMap.put("name", name);
								int type = groupCursor.getInt(groupCursor
										.getColumnIndex("type"));
								switch (type) {
								case Calls.MISSED_TYPE:
									// The value is a drawable resource id, which SimpleAdapter
									// binds to the ImageView as an image resource.
									hashMap.put("type", R.drawable.ic_calllog_missed_normal);
									break;
								case Calls.INCOMING_TYPE:
									hashMap.put("type", R.drawable.ic_calllog_incomming_normal);
									break;
								case Calls.OUTGOING_TYPE:
									hashMap.put("type", R.drawable.ic_calllog_outgoing_nomal);
									break;
								// Unknown call types leave "type" out of the map, so that row
								// shows no icon.
								default:
									break;
								}
								hashMap.put("phoneNumber", phone);
								hashMap.put("location", localtion);
								Long date = groupCursor.getLong(groupCursor
										.getColumnIndex("date"));
								
								SimpleDateFormat format = new SimpleDateFormat(
										"MM月dd日 HH:mm:ss", Locale.CHINA);
								// This dialog shows month, day and time to the second, for example
								// "03月05日 14:07:09".
								hashMap.put("date",format.format(new Date(date)));
								
								callLogDetailList.add(hashMap);
								
							} while (groupCursor.moveToNext());
						}
					} finally {
						if (groupCursor!=null) {
							groupCursor.close();
						}
					}
					queryAllCalllogDialog(callLogDetailList);
				}
			}
		});
		
		// Removes every logged call for this number, not just the newest.
		childViewHolder.btnDelete.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// 删除期间暂停监听，避免自身删除触发刷新
				contentResolver.unregisterContentObserver(callLogObserver);
				int delCount = contentResolver
						.delete(CallLog.Calls.CONTENT_URI, "number = ? ", new String[]{phone});
				// A count of zero is reported to the user as missing permission; no rows are
				// refreshed then.
				if (delCount == 0) {
					Toast.makeText(context, "删除失败，没有权限，请确认", Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(context, "删除成功", Toast.LENGTH_SHORT).show();
					// The list is reloaded explicitly because the observer is detached at this
					// point and won't report the delete.
					updateCallLog();
				}
				// The observer is re-registered in both branches, on the call log URI including
				// descendants.
				contentResolver
						.registerContentObserver(CallLog.CONTENT_URI,
								true, callLogObserver);
			}
		});
		return convertView;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		// Child rows are not selectable; their buttons handle their own clicks.
		return false;
	}

	/**
	 * Views of one group row, cached in the row's tag by getGroupView; localtion is looked up but
	 * never filled there.
	 */
	class ViewHolder {
		public TextView name;
		public TextView allCount;
		public ImageView type;
		public TextView phoneNumber;
		public TextView localtion;
		public TextView date;
		public View call;
		TextView  circleId;
		TextView  contactId;
	}

	/**
	 * Views of one action row, cached in the row's tag by getChildView; only the first divider is
	 * made visible there.
	 */
	class ChildViewHolder {
		public View btnAddContact;
		public View btnViewMore;
		public View btnDetail;
		public View btnDelete;
		public View btnSms;
		View divierline1;
		View divierline2;
		View divierline3;
	}

	/**
	 * 全部呼叫记录
	 * 
	 * @param callLogDetailList
	 */
	private void queryAllCalllogDialog(
			ArrayList<HashMap<String, Object>> callLogDetailList) {
		// The list items get a null click listener, so tapping a call does nothing; the negative
		// button only dismisses the dialog.
		new AlertDialog.Builder(context)
				.setTitle("全部通话")
				.setAdapter(
						new SimpleAdapter(context, callLogDetailList,
								R.layout.call_log_detail_item, new String[] {
										"name", "type", "phoneNumber",
										"location", "date" }, new int[] {
										R.id.name, R.id.type, R.id.phone_number,
										R.id.location, R.id.date }), null)
				.setNegativeButton("关闭", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).show();
	}
	
}
