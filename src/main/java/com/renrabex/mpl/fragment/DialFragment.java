/*
 * Drives the dial tab: a T9 keypad fills an input field, and the list below shows either the call
 * log or the contacts that match the typed digits. Each text change is posted to the list view.
 * The list then uses CallLogAdapter when the field is empty, or a T9ContactAdapter over the shared
 * contactInfoList otherwise, and searchContacts refills that list from the application's circle
 * and person contacts. The call log is refreshed by a content observer through callLogHandler, and
 * by a ContactService listener after the bound service finishes loading. Pressing the call view
 * chooses between the RenrabexCallService flow, a SIM popup and a direct system call, based on
 * stored preferences.
 */
package com.renrabex.mpl.fragment;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.CallLog;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.renrabex.mpl.RenraBexApplication;
import com.renrabex.mpl.ListTabActivity;
import com.renrabex.mpl.R;
import com.renrabex.mpl.adapter.CallLogAdapter;
import com.renrabex.mpl.adapter.T9ContactAdapter;
import com.renrabex.mpl.network.CallBackInterface;
import com.renrabex.mpl.observer.CallLogObserver;
import com.renrabex.mpl.po.ContactInfo;
import com.renrabex.mpl.po.ListViewContact;
import com.renrabex.mpl.service.ContactService;
import com.renrabex.mpl.service.RenrabexCallService;
import com.renrabex.mpl.utils.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;

/**
 * Implements PhoneCall and is passed as that callback to RenrabexCallService and T9ContactAdapter;
 * clearData is the interface method it provides.
 */
public class DialFragment extends Fragment implements CallBackInterface.PhoneCall {

	public static final String TAG = "DialFragment";
	private View view;
	private FragmentActivity fragmentActivity;
	private View dialNum1, dialNum2, dialNum3, dialNum4, dialNum5, dialNum6,
			dialNum7, dialNum8, dialNum9, dialNum0, dialx, dialj;
	private EditText phoneText;
	private ImageButton deleteButton;
	private CallLogObserver callLogObserver;
	private CallLogAdapter callLogAdapter;
	private ContentResolver contentResolver;
	/**
	 * The service listener posts the adapter refresh and the Toast through this handler, so that
	 * view work runs on this handler's looper whatever thread calls finish.
	 */
	private Handler handler = new Handler();
	private ExpandableListView expandableListView;
	private LinearLayout t9;
	private T9ContactAdapter t9ContactAdapter;
	/**
	 * Shared with T9ContactAdapter: searchContacts clears and refills this same list in place, so
	 * the adapter sees new matches after notifyDataSetChanged without being rebuilt.
	 */
	private ArrayList<ContactInfo> contactInfoList;
	private View callp, contactButton;
	private ContactService contactService;
	private RenraBexApplication renraBexApplication;
	private RadioButton dialButton;
	private Drawable topDown, topUp;
	private TextView titleTextView;
	/**
	 * Kept so onDestroy can remove the same listener from the service; it stays null until the
	 * service connects.
	 */
	private ListTabActivity.onPersonContactLoaded onPersonContactLoaded;

	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {

		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Runs once the bind from onActivityCreated completes; until then contactService is
			// null.
			contactService = ((ContactService.ContactBinder) service).getService();
			onPersonContactLoaded = new ListTabActivity.onPersonContactLoaded() {
				@Override
				public void finish(final String message) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							// Guards against a callback that arrives before the adapter exists;
							// the T9 refresh sits inside the same guard.
							if (callLogAdapter != null) {
								callLogAdapter.updateCallLog();
								callLogAdapter.notifyDataSetChanged();
								updateT9();
							}
							// The Toast is shown only when StringUtils.isNull reports that a
							// message is present.
							if (!StringUtils.isNull(message)) {
								Toast.makeText(fragmentActivity, message,
										Toast.LENGTH_LONG).show();
							}
						}
					});
				}
			};
			contactService.addOnPersonContactLoaded(onPersonContactLoaded);
		}
	};
	/**
	 * Receives messages from CallLogObserver; only what == 1 is acted on, and every message is
	 * reported as handled by returning true.
	 */
	private Handler callLogHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				// Reloads the call log; the adapter swaps its rows and notifies the list on the main thread.
				callLogAdapter.updateCallLog();
				break;
			}
			return true;
		}
	});

	@SuppressLint("InflateParams")
	@Override
	public View onCreateView(LayoutInflater inflater,
			@Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		// Inflated with a null parent, so the root's XML layout params are not applied; the lint
		// warning for this is suppressed above.
		view = inflater.inflate(R.layout.dial, null);
		fragmentActivity = this.getActivity();
		// The title, dial tab button, call view and contact button are looked up in the host
		// activity's layout, not in this fragment's view, so that layout must contain these ids.
		titleTextView = (TextView) fragmentActivity.findViewById(R.id.tv_title);
		topUp = getResources().getDrawable(R.drawable.dial_up);
		// Bounds are set by hand because setCompoundDrawables draws a drawable at its current
		// bounds; with zero bounds the arrow would not show.
		topUp.setBounds(0, 0, topUp.getMinimumWidth(), topUp.getMinimumHeight());
		topDown = getResources().getDrawable(R.drawable.dial_down);
		topDown.setBounds(0, 0, topDown.getMinimumWidth(),
				topDown.getMinimumHeight());
		expandableListView = (ExpandableListView) view
				.findViewById(R.id.contactList);
		t9 = (LinearLayout) view.findViewById(R.id.t9);
		dialButton = (RadioButton) this.getActivity().findViewById(
				R.id.dial_button);
		phoneText = (EditText) view.findViewById(R.id.phone);// 输入框
		deleteButton = (ImageButton) view.findViewById(R.id.delete);// 删除按键
		dialNum0 = view.findViewById(R.id.dialNum0);
		dialNum1 = view.findViewById(R.id.dialNum1);
		dialNum2 = view.findViewById(R.id.dialNum2);
		dialNum3 = view.findViewById(R.id.dialNum3);
		dialNum4 = view.findViewById(R.id.dialNum4);
		dialNum5 = view.findViewById(R.id.dialNum5);
		dialNum6 = view.findViewById(R.id.dialNum6);
		dialNum7 = view.findViewById(R.id.dialNum7);
		dialNum8 = view.findViewById(R.id.dialNum8);
		dialNum9 = view.findViewById(R.id.dialNum9);
		dialx = view.findViewById(R.id.dialx);
		dialj = view.findViewById(R.id.dialj);
		callp = fragmentActivity.findViewById(R.id.callp);
		contactButton = this.getActivity().findViewById(R.id.contact_button);
		return view;
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		renraBexApplication = (RenraBexApplication) fragmentActivity
				.getApplication();
		contentResolver = fragmentActivity.getContentResolver();
		// The observer is given callLogHandler, so call log changes reach handleMessage on that
		// handler's looper.
		callLogObserver = new CallLogObserver(callLogHandler);// 通话记录观察者
		titleTextView.setText(R.string.call_log);
		// 获取通话记录
		callLogAdapter = new CallLogAdapter(this.getActivity(), callLogObserver);
		getCallLogList();
		// t9联系人
		contactInfoList = new ArrayList<ContactInfo>();
		// contactInfoList is created just above because the text watcher installed here clears and
		// fills it on the first key press.
		initT9();
		// 拨号点击事件
		dialButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tapping the dial tab toggles the keypad only while this fragment is visible.
				if (isVisible())// 判断DialFragment是否显示
					t9ShowAndHide();
			}
		});
		// 注册通话记录观察者
		contentResolver.registerContentObserver(CallLog.CONTENT_URI, true,
				callLogObserver);
		// listview滚动监听
		expandableListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Only a finger drag hides the keypad; flings and the idle state leave it
				// unchanged.
				switch (scrollState) {
				case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
					t9Hide();
					break;
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}
		});

		// 绑定ContactService,获得service对象
		Intent intent = new Intent(fragmentActivity, ContactService.class);
		// Bound last; the connection callback then registers the contact-loaded listener, and
		// onDestroy unbinds it.
		fragmentActivity.bindService(intent, serviceConnection,
				Context.BIND_AUTO_CREATE);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Ignored once the fragment is detached. The three result codes are handled identically:
		// the call log is reloaded and the current T9 search is run again.
		if (isAdded()) {
			if (resultCode == 2301) {
				if (callLogAdapter != null) {
					callLogAdapter.updateCallLog();
					callLogAdapter.notifyDataSetChanged();
				}
				updateT9();
			} else if (resultCode == 2601) {
				if (callLogAdapter != null) {
					callLogAdapter.updateCallLog();
					callLogAdapter.notifyDataSetChanged();
				}
				updateT9();
			} else if (resultCode == 2801) {
				if (callLogAdapter != null) {
					callLogAdapter.updateCallLog();
					callLogAdapter.notifyDataSetChanged();
				}
				updateT9();
			}
		}

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Undoes the registration and bind made in onActivityCreated. The service listener is
		// removed only if the connection delivered one.
		contentResolver.unregisterContentObserver(callLogObserver);
		fragmentActivity.unbindService(serviceConnection);
		if (onPersonContactLoaded != null)
			contactService.removeOnPersonContactLoaded(onPersonContactLoaded);
	}

	private void updateT9() {
		// With an empty field the list shows the call log, so there is nothing to search again.
		if (!TextUtils.isEmpty(phoneText.getText())) {
			searchContacts(phoneText.getText());
			t9ContactAdapter.notifyDataSetChanged();
		}
	}

	// 获取通话记录列表
	public void getCallLogList() {
		// Removes the default group arrow and sets the cache color hint to transparent before
		// attaching the call log adapter.
		expandableListView.setGroupIndicator(null);
		expandableListView.setCacheColorHint(0);
		expandableListView.setAdapter(callLogAdapter);
		expandableListView
				.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
					@Override
					public void onGroupExpand(int groupPosition) {
						for (int i = 0; i < callLogAdapter.getGroupCount(); i++) {
							if (groupPosition != i) {// 展开的父条目若不是被点击的父条目，则关闭
								expandableListView.collapseGroup(i);
							}
						}
					}
				});
	}

	// 初始T9
	public void initT9() {
		// TYPE_NULL stops the soft keyboard from editing the field, so text only arrives through
		// input, delete and setText.
		phoneText.setInputType(InputType.TYPE_NULL);
		phoneText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(final CharSequence charSequence,
					int start, int before, int counts) {
				// Posted to the list view so the adapter swap runs after the text change has
				// finished, on that view's UI thread.
				expandableListView.post(new Runnable() {
					@Override
					public void run() {
						// Empty text restores the call log, its title and the contact button. It
						// also reinstalls a collapse listener bound to the call log adapter,
						// because the listener set in the other branch refers to the T9 adapter.
						if (TextUtils.isEmpty(charSequence)) {
							expandableListView.setAdapter(callLogAdapter);
							titleTextView.setText("通话记录");
							hiddenAndShow();
							expandableListView
									.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
										@Override
										public void onGroupExpand(
												int groupPosition) {
											for (int i = 0; i < callLogAdapter
													.getGroupCount(); i++) {
												if (groupPosition != i) {// 展开的父条目若不是被点击的父条目，则关闭
													expandableListView
															.collapseGroup(i);
												}
											}
										}
									});
						} else {
							showAndHidden();
							searchContacts(charSequence);
							// The T9 adapter is built only when the text has length 1, such as the
							// first key press on an empty field. Longer text only refreshes it,
							// because contactInfoList was just refilled in place. Example: typing
							// 5 then 3 builds the adapter on 5 and notifies it on 53.
							if (charSequence.length() == 1) {
								titleTextView.setText("拨号");
								// 联系人适配器
								t9ContactAdapter = new T9ContactAdapter(
										getActivity(), contactInfoList,
										DialFragment.this);
								expandableListView.setAdapter(t9ContactAdapter);
								expandableListView
										.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
											@Override
											public void onGroupExpand(
													int groupPosition) {
												for (int i = 0; i < t9ContactAdapter
														.getGroupCount(); i++) {
													if (groupPosition != i) {// 展开的父条目若不是被点击的父条目，则关闭
														expandableListView
																.collapseGroup(i);
													}
												}
											}
										});
							} else {
								t9ContactAdapter.notifyDataSetChanged();
							}
						}
					}
				});
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		// All ten digit keys, the call view and the delete key share one listener class that
		// branches on the view id.
		dialNum0.setOnClickListener(new dialOnClickListener());
		dialNum1.setOnClickListener(new dialOnClickListener());
		dialNum2.setOnClickListener(new dialOnClickListener());
		dialNum3.setOnClickListener(new dialOnClickListener());
		dialNum4.setOnClickListener(new dialOnClickListener());
		dialNum5.setOnClickListener(new dialOnClickListener());
		dialNum6.setOnClickListener(new dialOnClickListener());
		dialNum7.setOnClickListener(new dialOnClickListener());
		dialNum8.setOnClickListener(new dialOnClickListener());
		dialNum9.setOnClickListener(new dialOnClickListener());
		dialx.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// Opens the system insert-contact screen with the typed number as the phone
					// extra; if startActivity throws, a Toast and a log entry are shown instead.
					Intent intent = new Intent(Intent.ACTION_INSERT);
					intent.setType("vnd.android.cursor.dir/contact");
					intent.putExtra("phone", phoneText
							.getText().toString());
					startActivity(intent);
				} catch (Exception e) {
					Toast.makeText(fragmentActivity, "此设备不支持添加联系人",
							Toast.LENGTH_SHORT).show();
					Log.e(TAG, "此设备不支持添加联系人");
				}
			}
		});
		dialj.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// An smsto URI carrying the typed number opens a messaging screen; a failure
					// is handled the same way as the add-contact key.
					Intent intent = new Intent(Intent.ACTION_SENDTO, Uri
							.fromParts("smsto", phoneText.getText().toString(),
									null));
					startActivity(intent);
				} catch (Exception e) {
					Toast.makeText(fragmentActivity, "此设备不支持发送短信",
							Toast.LENGTH_SHORT).show();
					Log.e(TAG, "此设备不支持发送短信");
				}
			}
		});
		callp.setOnClickListener(new dialOnClickListener());
		deleteButton.setOnClickListener(new dialOnClickListener());
		deleteButton.setOnLongClickListener(new View.OnLongClickListener() {// 长按清空文本框
					@Override
					public boolean onLongClick(View v) {
						// Clearing fires the text watcher, which switches the list back to the
						// call log.
						phoneText.setText("");
						return true;
					}
				});
	}
	/**
	 * EditText值改变时，调用此方法查找联系人
	 * 
	 * @param charSequence
	 */
	public void searchContacts(CharSequence charSequence) {
		// The result list is cleared first, so every search starts empty; the same list object
		// stays bound to the T9 adapter.
		contactInfoList.clear();
		String filterNum = charSequence.toString();
		// Circle and person contacts are merged through a HashSet, so entries that are equal under
		// ListViewContact's equals appear once; either source list may be null and is then
		// skipped.
		HashSet<ListViewContact> contactSet = new HashSet<ListViewContact>();
		ArrayList<ListViewContact> circleContactList = renraBexApplication
				.getCircleContactList();
		if (circleContactList != null) {
			contactSet.addAll(circleContactList);
		}
		ArrayList<ListViewContact> personContactList = renraBexApplication
				.getPersonContactList();
		if (personContactList != null) {
			contactSet.addAll(personContactList);
		}
		ArrayList<ListViewContact> allContactList = new ArrayList<ListViewContact>(
				contactSet);
		getContactInfoList(contactInfoList, filterNum, allContactList);
		// 对联系人排序
		Collections.sort(contactInfoList, new Comparator<ContactInfo>() {
			@Override
			public int compare(ContactInfo lhs, ContactInfo rhs) {
				return lhs.getSort() < rhs.getSort() ? -1 : lhs.getSort() == rhs
						.getSort() ? lhs.getNamePinyin().compareTo(
						rhs.getNamePinyin()) : 1;
			}
		});
	}
	/**
	 * 获取联系人列表数据ContactInfo
	 * 
	 * @param contactInfoList
	 *            ，将要显示在ExpandableListView的联系人列表
	 * @param filterNum
	 *            ，EditText的值
	 * @param targetArrayList
	 *            ，提供查询的联系人
	 */
	private void getContactInfoList(ArrayList<ContactInfo> contactInfoList,
			String filterNum, ArrayList<ListViewContact> targetArrayList) {
		// Each contact gets at most one match kind, tested in order, and the kind's number becomes
		// the ContactInfo sort value: 1 whole initials digits, 2 whole name digits with whitespace
		// removed, 3 initials prefix, 4 initials substring, 5 phone prefix, 6 phone substring.
		// Contacts that match none are left out.
		int length = filterNum.length();
		// Matched text is wrapped in this font tag; colorStartLength shifts the closing tag past
		// the opening tag once that has been inserted.
		String colorStart = "<font color='#1b923b'>";
		int colorStartLength = colorStart.length();
		String end = "</font>";
		if (targetArrayList != null) {
			for (ListViewContact contact : targetArrayList) {
				String displayName = contact.getDisplayName();
				String namePinyin = contact.getNamePinyin();
				String nameDigit = contact.getNameDigit();
				String nameJianpinDigit = contact.getJianpinDigit();
				String phoneNumber = contact.getMainPhone();
				int circleId = contact.getCircleId();
				long contactId;
				// Contacts with circleId 0 take their id by parsing get_id as a long; all others
				// use getContactId.
				if (circleId == 0)
					contactId = Long.parseLong(contact.get_id());
				else
					contactId = contact.getContactId();
				if (nameJianpinDigit.equals(filterNum)) {// 按姓名简拼数字全匹配
					String displayNameFormat = new StringBuilder(colorStart)
							.append(displayName).append(end).toString();
					ContactInfo contactInfo = new ContactInfo(circleId,
							contactId, filterNum, displayName,
							displayNameFormat, namePinyin, nameDigit,
							phoneNumber, phoneNumber, 1);
					contactInfoList.add(contactInfo);
				} else if (nameDigit.replaceAll("\\s+", "").equals(filterNum)) {// 按姓名数字全匹配
					String displayNameFormat = new StringBuilder(colorStart)
							.append(displayName).append(end).toString();
					ContactInfo contactInfo = new ContactInfo(circleId,
							contactId, filterNum, displayName,
							displayNameFormat, namePinyin, nameDigit,
							phoneNumber, phoneNumber, 2);
					contactInfoList.add(contactInfo);
				} else if (nameJianpinDigit.startsWith(filterNum)) {// 按拼音首字母数字开始匹配
					// The first length characters of the display name are highlighted, pairing
					// each typed digit with one character. Example: filter 52 on a three-character
					// name highlights the first two characters.
					String displayNameFormat = new StringBuilder(colorStart)
							.append(displayName.substring(0, length))
							.append(end).append(
									displayName.substring(length)).toString();
					ContactInfo contactInfo = new ContactInfo(circleId,
							contactId, filterNum, displayName,
							displayNameFormat, namePinyin, nameDigit,
							phoneNumber, phoneNumber, 3);
					contactInfoList.add(contactInfo);
				} else if (nameJianpinDigit.contains(filterNum)) {// 按拼音首字母数字包含匹配
					// The opening tag goes in at the match index, and the closing tag goes at
					// index plus the tag's 22 characters plus the filter length. Example: index 1
					// and filter length 2 on a four-character name give index2 = 1 + 22 + 2 = 25
					// in a 26-character builder, so the second and third characters are
					// highlighted. A position past the end is clamped to the end.
					int index = nameJianpinDigit.indexOf(filterNum);
					StringBuilder displayNamebBuilder = new StringBuilder(
							displayName);
					displayNamebBuilder.insert(index, colorStart);
					int index2 = index + colorStartLength + length;
					int displayNameLength = displayNamebBuilder.length();
					if (index2 > displayNameLength)// 防止下标越界
						index2 = displayNameLength;
					displayNamebBuilder.insert(index2, end);
					String displayNameFormat = displayNamebBuilder.toString();
					ContactInfo contactInfo = new ContactInfo(circleId,
							contactId, filterNum, displayName,
							displayNameFormat, namePinyin, nameDigit,
							phoneNumber, phoneNumber, 4);
					contactInfoList.add(contactInfo);
				} else if (!StringUtils.isNull(phoneNumber)) {// 按电话开始匹配
					if (phoneNumber.startsWith(filterNum)) {
						// replaceFirst reads filterNum as a regex; keypad input holds only digits,
						// which match literally, so the first occurrence is wrapped. For a prefix
						// match that occurrence is at the start.
						String phoneFormat = phoneNumber.replaceFirst(
								filterNum,
								new StringBuilder(colorStart).append(filterNum)
										.append(end).toString());
						ContactInfo contactInfo = new ContactInfo(circleId,
								contactId, filterNum, displayName, displayName,
								namePinyin, nameDigit, phoneNumber, phoneFormat,
								5);
						contactInfoList.add(contactInfo);
					} else if (phoneNumber.contains(filterNum)) {// 按电话内容匹配
						String phoneFormat = phoneNumber.replaceFirst(
								filterNum,
								new StringBuilder(colorStart).append(filterNum)
										.append(end).toString());
						ContactInfo contactInfo = new ContactInfo(circleId,
								contactId, filterNum, displayName, displayName,
								namePinyin, nameDigit, phoneNumber, phoneFormat,
								6);
						contactInfoList.add(contactInfo);
					}
				}
			}
		}
	}

	/**
	 * 点击dial按钮，切换拨号盘的显示和隐藏
	 */
	public boolean t9ShowAndHide() {
		// When text is present, the call view follows the keypad's visibility and the contact
		// button takes the opposite state. The arrow points up while the keypad is open. The
		// method always returns true.
		if (t9 != null) {
			if (t9.getVisibility() == View.VISIBLE) {
				t9.setVisibility(View.GONE);
				if (!TextUtils.isEmpty(phoneText.getText())) {
					callp.setVisibility(View.GONE);
					contactButton.setVisibility(View.VISIBLE);
				}
				dialButton.setCompoundDrawables(null, topDown, null, null);
			} else {
				t9.setVisibility(View.VISIBLE);
				if (!TextUtils.isEmpty(phoneText.getText())) {
					callp.setVisibility(View.VISIBLE);
					contactButton.setVisibility(View.GONE);
				}
				dialButton.setCompoundDrawables(null, topUp, null, null);
			}
		}
		return true;
	}

	/**
	 * 隐藏拨号盘，并更改按钮方向
	 */
	public void t9Hide() {
		// Does nothing when the keypad is already hidden, so repeated drag events cause no extra
		// work.
		if (t9 != null && t9.getVisibility() == View.VISIBLE) {
			t9.setVisibility(View.GONE);
			if (!TextUtils.isEmpty(phoneText.getText())) {
				callp.setVisibility(View.GONE);
				contactButton.setVisibility(View.VISIBLE);
			}
			dialButton.setCompoundDrawables(null, topDown, null, null);
		}
	}

	/**
	 * 根据输入框内容改变title
	 */
	public void changeTitle() {
		// Uses string resources, while the text watcher sets literal title text; both paths choose
		// the title from whether the field is empty.
		if (TextUtils.isEmpty(phoneText.getText())) {
			titleTextView.setText(R.string.call_log);
		} else {
			titleTextView.setText(R.string.dial);
		}
	}

	/**
	 * 根据拨号盘的显示状态更改按钮方向
	 */
	public boolean changeT9Drawable() {
		// Only syncs the arrow with the keypad's current visibility and leaves the visibility
		// itself unchanged.
		if (t9 != null) {
			if (t9.getVisibility() == View.VISIBLE) {
				dialButton.setCompoundDrawables(null, topUp, null, null);
			} else {
				dialButton.setCompoundDrawables(null, topDown, null, null);
			}
		}
		return true;
	}

	/**
	 * Shows the call view and hides the contact button; hiddenAndShow below does the reverse.
	 */
	private void showAndHidden() {
		callp.setVisibility(View.VISIBLE);
		contactButton.setVisibility(View.GONE);
	}

	private void hiddenAndShow() {
		callp.setVisibility(View.GONE);
		contactButton.setVisibility(View.VISIBLE);
	}

	/**
	 * tab切换时，拨号盘显示且有输入，则显示拨号按钮
	 */
	public void showAndhiddenWhenTabChanged() {
		// t9 is read without a null check, so this requires onCreateView to have run.
		if (t9.getVisibility() == View.VISIBLE
				&& !TextUtils.isEmpty(phoneText.getText())) {
			showAndHidden();
		}
	}

	/**
	 * tab切换时，有输入则隐藏拨号按钮
	 */
	public void hiddenAndShowWhenTabChanged() {
		// Unlike the show counterpart, this ignores whether the keypad is visible.
		if (!TextUtils.isEmpty(phoneText.getText())) {
			hiddenAndShow();
		}
	}

	/**
	 * 添加数字
	 * 
	 * @param digit
	 */
	private void input(String digit) {
		// Inserts at the selection start and moves the caret right by one. Example: text 138 with
		// caret 1 and digit 5 gives 1538 with caret 2. setText fires the text watcher before the
		// caret is placed.
		int cursor = phoneText.getSelectionStart();
		String text = phoneText.getText().toString();
		phoneText.setText(new StringBuilder(text.substring(0, cursor)).append(
				digit).append(
				text.substring(phoneText.getSelectionStart(), text.length()))
				.toString());
		phoneText.setSelection(cursor + 1, cursor + 1);
	}

	/**
	 * 删除数字
	 */
	private void delete() {
		// Removes the character before the caret; at caret 0 nothing happens. Example: 1538 with
		// caret 2 becomes 138 with caret 1.
		int cursor = phoneText.getSelectionStart();
		if (cursor > 0) {
			String text = phoneText.getText().toString();
			phoneText.setText(new StringBuilder(text.substring(0, cursor - 1))
					.append(
							text.substring(phoneText.getSelectionStart(), text
									.length())).toString());
			phoneText.setSelection(cursor - 1, cursor - 1);
		}
	}

	/**
	 * 直接调用系统电话拨打
	 * 
	 * @param phone
	 */
	public void call(String phone) {
		// ACTION_CALL places the call directly and needs the CALL_PHONE permission. The field is
		// then cleared, which returns the list to the call log.
		Uri uri = Uri.parse("tel:" + phone);
		Intent it = new Intent(Intent.ACTION_CALL, uri);
		startActivity(it);
		phoneText.setText("");
		hiddenAndShow();
	}

	/**
	 * 清除文本框的值。实现PhoneCall接口
	 */
	@Override
	public void clearData() {
		// Also runs after the dual-SIM direct call; clearing fires the text watcher and so
		// restores the call log view.
		phoneText.setText("");
		hiddenAndShow();
	}

	/**
	 * 点击拨号盘按键的点击事件
	 * 
	 */
	private final class dialOnClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// Each digit key adds its digit only while the field holds fewer than 12 characters,
			// which caps input at 12.
			switch (v.getId()) {
			case R.id.dialNum1:
				if (phoneText.getText().length() < 12)
					input("1");
				break;
			case R.id.dialNum2:
				if (phoneText.getText().length() < 12)
					input("2");
				break;
			case R.id.dialNum3:
				if (phoneText.getText().length() < 12)
					input("3");
				break;
			case R.id.dialNum4:
				if (phoneText.getText().length() < 12)
					input("4");
				break;
			case R.id.dialNum5:
				if (phoneText.getText().length() < 12)
					input("5");
				break;
			case R.id.dialNum6:
				if (phoneText.getText().length() < 12)
					input("6");
				break;
			case R.id.dialNum7:
				if (phoneText.getText().length() < 12)
					input("7");
				break;
			case R.id.dialNum8:
				if (phoneText.getText().length() < 12)
					input("8");
				break;
			case R.id.dialNum9:
				if (phoneText.getText().length() < 12)
					input("9");
				break;
			case R.id.dialNum0:
				if (phoneText.getText().length() < 12)
					input("0");
				break;
			case R.id.delete:
				delete();
				break;
			case R.id.callp:
				// Unset preferences take these defaults: service calls on, direct service call off
				// and single SIM (1). By default, then, a number longer than 6 characters opens
				// the popup.
				String renrabexCallStatus = RenraBexApplication.sharedPreferences
						.getString("renrabex_call", "on");
				String defaultRenrabexCallStatus = RenraBexApplication.sharedPreferences
						.getString("default_renrabex_call", "off");
				int simType = RenraBexApplication.sharedPreferences.getInt("sim",
						1);
				String phone = phoneText.getText().toString();
				// Numbers longer than 6 characters use the service only while "renrabex_call" is on.
				// "default_renrabex_call" on calls straight through; off shows the popup so the user
				// can choose.
				if (phone.length() > 6 && renrabexCallStatus.equals("on")) {
					if (defaultRenrabexCallStatus.equals("on")) {
						RenrabexCallService.startRenrabexCall(fragmentActivity,
								phone, null, null, null, DialFragment.this,
								null);
					} else {
						RenrabexCallService.initRenrabexCallPopWindow(
								fragmentActivity, v, phone, null, null, null,
								DialFragment.this);
					}
				} else {
					// Numbers of 6 characters or fewer, and any number while the service is off,
					// go through the SIM logic. A sim value of 2 reads default_sim: 0 shows the
					// popup, and any other value is stored minus 1 under each dualSimTypes key, so
					// default_sim 2 puts 1 in each extra.
					if (simType == 2) {
						int defaultSim = RenraBexApplication.sharedPreferences
								.getInt("default_sim", 0);
						if (defaultSim == 0) {
							RenrabexCallService.initRenrabexCallPopWindow(
									fragmentActivity, v, phone, null, null,
									null, DialFragment.this);
						} else {
							Intent intent = new Intent(Intent.ACTION_CALL, Uri
									.parse("tel:" + phone));
							for (int i = 0; i < RenraBexApplication.dualSimTypes.length; i++) {
								intent.putExtra(
										RenraBexApplication.dualSimTypes[i],
										defaultSim - 1);
							}
							startActivity(intent);
							clearData();
						}
					} else {
						// Any sim value other than 2 dials straight through call, which also
						// clears the field.
						call(phone);
					}
				}
				break;
			}
		}
	}
}
