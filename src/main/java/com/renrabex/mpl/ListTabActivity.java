/*
 * Hosts the app's main screen: four fragments (dial, an empty placeholder, contact circle, me) are
 * handed to FragmentTabAdapter, which swaps them into R.id.content as the bottom RadioGroup
 * changes, while this activity's callback retitles the top bar and shows or hides its right
 * button. The right button and the hardware menu key share one lazily built PopupWindow whose
 * items depend on the current tab. On each start, a background thread logs in again at most once
 * per calendar day and stores the returned user, phones, tags and pictures in the local SQLite
 * database. The application's circle contact list is reloaded whenever child activities or a
 * refresh intent report changes.
 */
package com.renrabex.mpl;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.provider.CallLog;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewStub;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.baidu.BaiduPushUtils;
import com.baidu.android.pushservice.PushManager;
import com.renrabex.mpl.adapter.FragmentTabAdapter;
import com.renrabex.mpl.dao.ContactDao;
import com.renrabex.mpl.dao.NamePinyinDao;
import com.renrabex.mpl.dao.TagDao;
import com.renrabex.mpl.dao.UserDao;
import com.renrabex.mpl.dao.UserPhoneDao;
import com.renrabex.mpl.fragment.ContactFragment;
import com.renrabex.mpl.fragment.DialFragment;
import com.renrabex.mpl.fragment.MeFragment;
import com.renrabex.mpl.network.HttpClientUtils;
import com.renrabex.mpl.po.User;
import com.renrabex.mpl.service.UpdateService;
import com.renrabex.mpl.utils.FileUtils;
import com.renrabex.mpl.utils.StringUtils;

import java.io.IOException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 明片来 - 底栏Activity用来容纳其他Fragment
 * 
 */

@SuppressLint("InflateParams")
public class ListTabActivity extends BaseActivity {

	/**
	 * 日志记录类名
	 */
	public static final String TAG = "ListTabActivity";

	/**
	 * Application object; it holds the circle contact list that this activity reloads and the
	 * fragments share.
	 */
	private RenraBexApplication renraBexApplication;

	private DialFragment dialFragment;
	/**
	 * Plain empty Fragment at index 1, so the dial, contact and me fragments sit at indices 0, 2
	 * and 3, the positions the tab callback, createPopupMenu and onMenuOpened test for.
	 */
	private Fragment fragment;
	private ContactFragment contactFragment;
	private MeFragment meFragment;

	private UserDao userDao;
	private UserPhoneDao userPhoneDao;
	private ContactDao contactDao;
	private NamePinyinDao namePinyinDao;

	/**
	 * Read from "lastUserId" in onCreate, 0 when nothing is stored; every circle contact query in
	 * this class is scoped to it.
	 */
	private long loginUserId;

	/**
	 * Opened once in onCreate and reused by every later circle contact reload.
	 */
	private SQLiteDatabase readableDatabase;

	private TagDao tagDao;

	public static final int CONTACT_TAB = 0;

	private TextView titleTextView;

	private ImageButton rightImageButton;

	/**
	 * The order of insertion defines the tab indices used throughout the class.
	 */
	private List<Fragment> fragments = new ArrayList<Fragment>();

	private RadioGroup radioGroup;
	private FragmentTabAdapter fragmentTabAdapter;

	/**
	 * Null until the first createPopupMenu call; a non-null value marks popupWindow and the six
	 * item views as already built and wired.
	 */
	private View popupMenu;

	private TextView tvSearchCircle;
	private TextView tvScan;
	private TextView tvCreateCircle;
	private TextView tvRenrabexCallSet;
	private TextView tvSimSet;
	private TextView tvDeleteCallLog;

	private PopupWindow popupWindow;

	private RadioButton contactButton;
	private RadioButton meButton;

	/**
	 * dial_nor icon with its bounds already set, put back on the dial button whenever a tab other
	 * than dial is selected.
	 */
	private Drawable top;

	private RadioButton dialButton;

	/**
	 * Produces an eight-digit yyyyMMdd string, compared as text with LoginActivity.loginDate to
	 * decide whether today's login has already happened.
	 */
	private SimpleDateFormat simpleDateFormat;

	private UpdateService updateService;

	/**
	 * Chosen SIM mode, 1 for single and 2 for dual, set by the first-run dialog and saved under
	 * the "sim" preference; stays 1 if the dialog is never answered.
	 */
	public static int sim = 1;
	
	/**
	 * Static handle to the most recently created instance, reassigned on every onCreate.
	 */
	public static Activity instance;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 引入自定义的布局
		setContentView(R.layout.tablist);

		instance = this;
		
		renraBexApplication = (RenraBexApplication) getApplication();

		// Database handle and user id must be ready before the first circle query below.
		readableDatabase = RenraBexApplication.databaseHelper
				.getReadableDatabase();
		loginUserId = RenraBexApplication.sharedPreferences.getLong("lastUserId",
				0L);

		contactDao = new ContactDao();
		// Loaded before the fragments are created so that they find the circle list already in the
		// application.
		renraBexApplication.setCircleContactList(contactDao.queryCircleContact(
				this, readableDatabase, loginUserId));

		simpleDateFormat = new SimpleDateFormat("yyyyMMdd", Locale.CHINA);

		titleTextView = (TextView) findViewById(R.id.tv_title);

		// Each add fixes a tab index: dial 0, placeholder 1, contact 2, me 3.
		dialFragment = new DialFragment();
		fragments.add(dialFragment);

		fragment = new Fragment();
		fragments.add(fragment);

		contactFragment = new ContactFragment();
		fragments.add(contactFragment);

		meFragment = new MeFragment();
		fragments.add(meFragment);

		// 底部导航部分
		radioGroup = (RadioGroup) findViewById(R.id.rg_tab);

		// The checked-change callback below treats index 0 as dial, 2 as contact and 3 as me,
		// matching the list order.
		fragmentTabAdapter = new FragmentTabAdapter(ListTabActivity.this,
				fragments, R.id.content, radioGroup, 0);

		ViewStub topBarLeftViewStub = (ViewStub) findViewById(R.id.layout_top_bar_left_stub);
		topBarLeftViewStub.inflate();
		final ViewStub topBarRightViewStub = (ViewStub) findViewById(R.id.layout_top_bar_right1_stub);
		topBarRightViewStub.inflate();

		// INVISIBLE rather than GONE keeps the left slot's space so the title stays in place.
		topBarLeftViewStub.setVisibility(View.INVISIBLE);

		rightImageButton = (ImageButton) findViewById(R.id.ib_right1);
		rightImageButton.setImageResource(R.drawable.menu);
		rightImageButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// createPopupMenu must run before showAsDropDown because popupWindow stays null
				// until its first call.
				int position = fragmentTabAdapter.getCurrentTab();
				createPopupMenu(rightImageButton, position);
				popupWindow.showAsDropDown(v);
			}
		});

		dialButton = (RadioButton) findViewById(R.id.dial_button);
		contactButton = (RadioButton) findViewById(R.id.contact_button);
		meButton = (RadioButton) findViewById(R.id.me_button);

		top = getResources().getDrawable(R.drawable.dial_nor);
		// setCompoundDrawables draws a drawable with the bounds it already has, so bounds are set
		// once here to the icon's natural size.
		top.setBounds(0, 0, top.getMinimumWidth(), top.getMinimumHeight());

		namePinyinDao = new NamePinyinDao();
		userDao = new UserDao();
		userPhoneDao = new UserPhoneDao();
		tagDao = new TagDao();

		fragmentTabAdapter
				.setOnRgsExtraCheckedChangedListener(new FragmentTabAdapter.OnRgsExtraCheckedChangedListener() {

					@Override
					public void OnRgsExtraCheckedChanged(RadioGroup radioGroup,
							int checkedId, int index) {
						// Dial tab: the dial fragment updates the title and its own icons itself.
						// Any other tab resets the dial icon to dial_nor and tells the dial
						// fragment to hide its parts; index 1 takes the else branch without
						// changing the title or the right button.
						if (index == 0) {
							dialFragment.changeTitle();
							dialFragment.changeT9Drawable();
							dialFragment.showAndhiddenWhenTabChanged();
							topBarRightViewStub.setVisibility(View.VISIBLE);
						} else {
							if (index == 2) {
								// The contact tab keeps the menu button visible because it has
								// popup items; the me tab hides it.
								titleTextView.setText("关系圈");
								topBarRightViewStub.setVisibility(View.VISIBLE);
							} else if (index == 3) {
								titleTextView.setText(R.string.me);
								topBarRightViewStub.setVisibility(View.INVISIBLE);
							}
							dialButton.setCompoundDrawables(null, top, null,
									null);
							dialFragment.hiddenAndShowWhenTabChanged();
						}
					}
				});

		// 关闭所有的上下文
		renraBexApplication.finishActivitys();

		this.contactButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
			}
		});

		this.meButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
			}
		});

		// The SIM dialog appears only while the "sim" preference is unset (0); pressing its Begin
		// button stores 1 or 2, so it runs once per install.
		if (RenraBexApplication.sharedPreferences.getInt("sim", 0) == 0)
			setSingleDualSim(this);

		updateService = new UpdateService(this);
		// An update check is started on every creation of this activity.
		updateService.checkUpdate();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// LoginActivity.loginDate is static and shared; it is empty or from an earlier day until a
		// login succeeds, so a failed attempt is retried at the next onStart.
		String dateToday = simpleDateFormat.format(new Date());
		Log.d(TAG, "当前日期:" + dateToday);
		if (StringUtils.isNull(LoginActivity.loginDate)
				|| !LoginActivity.loginDate.equals(dateToday)) {
			login(dateToday);
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		boolean dispatch;
		// On a finger-down, the keyboard is hidden when RenraBexApplication.isShouldHideInput
		// reports the touch should close it; the event is then dispatched normally.
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			View v = getCurrentFocus();
			if (RenraBexApplication.isShouldHideInput(v, ev)) {

				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				if (imm != null) {
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				}
			}
			return super.dispatchTouchEvent(ev);
		}
		// 必不可少，否则所有的组件都不会有TouchEvent了
		if (getWindow().superDispatchTouchEvent(ev)) {
			dispatch = true;
		} else {
			dispatch = onTouchEvent(ev);
		}
		return dispatch;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Both result codes lead to the same reload of the circle contact list from the database.
		if (resultCode == RenraBexApplication.CIRCLE_CONTACT_CHANGED) {
			renraBexApplication.setCircleContactList(contactDao
					.queryCircleContact(this, readableDatabase, loginUserId));
		}
		if (resultCode == RenraBexApplication.CIRCLE_AND_CONTACT_CHANGED) {
			renraBexApplication.setCircleContactList(contactDao
					.queryCircleContact(this, readableDatabase, loginUserId));
		}
		// Results of activities started from this activity, such as the popup's request 1
		// launches, arrive here, so they are forwarded to every fragment, the placeholder
		// included.
		for (Fragment f1 : fragments) {
			f1.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add("menu");// 必须创建一个items，否则onMenuOpened不会被调用
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onMenuOpened(int featureId, Menu menu) {
		// The hardware menu key opens the same popup as the top-right button, except on the me tab
		// (index 3), which has no menu items.
		int position = fragmentTabAdapter.getCurrentTab();
		if (position != 3) {
			createPopupMenu(rightImageButton, position);
			if (!popupWindow.isShowing()) {
				popupWindow.showAsDropDown(rightImageButton);
			}
		}
		return false;// 返回为true则显示系统menu
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// 不保存界面状态
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Sent with "refreshMe" true, the intent makes the me fragment redraw and the circle list
		// reload; without the extra nothing changes.
		boolean refreshMe = intent.getBooleanExtra("refreshMe", false);
		if (refreshMe) {
			meFragment.refreshMe();
			renraBexApplication.setCircleContactList(contactDao
					.queryCircleContact(this, readableDatabase, loginUserId));
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	// 按返回键时将程序移到后台
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back sends the whole task to the background instead of finishing, so this activity and
		// its fragments stay alive.
		boolean action = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			moveTaskToBack(false);
			action = true;
		} else {
			action = super.onKeyDown(keyCode, event);
		}
		return action;
	}

	private void createPopupMenu(View v, int position) {
		// The popup and its listeners are built once and reused; later calls only change which
		// items are visible.
		if (popupMenu == null) {
			popupMenu = getLayoutInflater().inflate(
					R.layout.pupup_list_tab_menu, null);
			popupWindow = new PopupWindow(popupMenu, LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT);
			popupWindow.setFocusable(true);
			popupWindow.setOutsideTouchable(true);
			// A background drawable, here fully transparent, lets the outside-touchable popup
			// close when the user taps outside it.
			popupWindow.setBackgroundDrawable(new ColorDrawable(0));
			// Taking focus in touch mode lets the key listener receive the menu key, so pressing
			// menu again closes the open popup instead of stacking another.
			popupMenu.setFocusableInTouchMode(true);
			popupMenu.setOnKeyListener(new View.OnKeyListener() {
				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					boolean action = false;
					if ((keyCode == KeyEvent.KEYCODE_MENU)
							&& popupWindow.isShowing()) {
						popupWindow.dismiss();
						action = true;
					}
					return action;
				}
			});

			tvSearchCircle = (TextView) popupMenu
					.findViewById(R.id.tv_search_circle);
			tvScan = (TextView) popupMenu.findViewById(R.id.tv_scan);
			tvCreateCircle = (TextView) popupMenu
					.findViewById(R.id.tv_create_circle);
			tvRenrabexCallSet = (TextView) popupMenu
					.findViewById(R.id.tv_renrabex_call_set);
			tvSimSet = (TextView) popupMenu.findViewById(R.id.tv_sim_set);
			tvDeleteCallLog = (TextView) popupMenu
					.findViewById(R.id.tv_delete_call_log);

			tvSearchCircle.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(ListTabActivity.this,
							SearchCircleActivity.class);
					ListTabActivity.this.startActivity(intent);
					popupWindow.dismiss();
				}
			});

			tvScan.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(ListTabActivity.this,
							ScanActivity.class);
					// Scan, create circle and call settings are started with request code 1 so
					// their result codes reach onActivityResult; search circle and SIM settings
					// are started without a result.
					ListTabActivity.this.startActivityForResult(intent, 1);
					popupWindow.dismiss();
				}
			});

			tvCreateCircle.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(ListTabActivity.this,
							CreateCircleActivity.class);
					ListTabActivity.this.startActivityForResult(intent, 1);
					popupWindow.dismiss();
				}
			});

			tvRenrabexCallSet.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(ListTabActivity.this,
							RenrabexCallSetActivity.class);
					ListTabActivity.this.startActivityForResult(intent, 1);
					popupWindow.dismiss();
				}
			});

			tvSimSet.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(ListTabActivity.this,
							SimSetActivity.class);
					ListTabActivity.this.startActivity(intent);
					popupWindow.dismiss();
				}
			});

			tvDeleteCallLog.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The confirmation dialog is shown first and the popup is dismissed behind it.
					deleteCallLogDialog();
					popupWindow.dismiss();
				}
			});

		}

		// Contact tab (2) shows the circle items and dial tab (0) shows the call items; any other
		// position leaves the visibility from the previous call.
		if (position == 2) {
			tvSearchCircle.setVisibility(View.VISIBLE);
			tvScan.setVisibility(View.VISIBLE);
			tvCreateCircle.setVisibility(View.VISIBLE);
			tvRenrabexCallSet.setVisibility(View.GONE);
			tvSimSet.setVisibility(View.GONE);
			tvDeleteCallLog.setVisibility(View.GONE);
		} else if (position == 0) {
			tvSearchCircle.setVisibility(View.GONE);
			tvScan.setVisibility(View.GONE);
			tvCreateCircle.setVisibility(View.GONE);
			tvRenrabexCallSet.setVisibility(View.VISIBLE);
			tvSimSet.setVisibility(View.VISIBLE);
			tvDeleteCallLog.setVisibility(View.VISIBLE);
		}

	}

	/**
	 * Asks for confirmation and, on confirm, deletes every row of the system call log through the
	 * content resolver; a null selection matches all rows.
	 */
	private void deleteCallLogDialog() {
		final ContentResolver contentResolver = this.getContentResolver();
		SweetAlertDialog dialog = new SweetAlertDialog(this);

		dialog.setTitleText("清空通话记录");
		dialog.setContentText("亲，你是否要清空所有通话记录？");
		dialog.setCancelText("取消");
		dialog.setConfirmText("清空");
		// Back key and cancel button both close the dialog without deleting anything.
		dialog.setCancelable(true);// 允许点击返回键关闭dialog

		dialog.setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
			@Override
			public void onClick(SweetAlertDialog dialog) {
				dialog.dismissWithAnimation();
			}
		});

		dialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
			@Override
			public void onClick(SweetAlertDialog sweetAlertDialog) {
				contentResolver.delete(CallLog.Calls.CONTENT_URI, null, null);
				Toast.makeText(ListTabActivity.this, "清空所有通话记录成功", Toast.LENGTH_SHORT)
						.show();
			}
		});
		dialog.show();
	}

	/**
	 * 登录
	 * 
	 * @param dateToday
	 *            当前日期
	 */
	private void login(final String dateToday) {
		// The network call and database writes run on this worker thread, away from the UI thread.
		Thread thread = new Thread() {
			String result = null;

			@Override
			public void run() {
				try {
					String currPpd = RenraBexApplication.sharedPreferences
							.getString("ppd", "");
					// No stored "ppd" value means no credentials: the user is sent to
					// LoginActivity with an expiry message, this activity finishes, and the push
					// service is stopped and marked unbound if it was bound.
					if (StringUtils.isNull(currPpd)) {
						Intent intent = new Intent(ListTabActivity.this,
								LoginActivity.class);
						intent.putExtra("loginIsExpire", true);
						intent.putExtra("pushMsg", "登录状态已过期，请重新登录");
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						ListTabActivity.this.startActivity(intent);
						ListTabActivity.this.finish();
						if (BaiduPushUtils.hasBind(ListTabActivity.this)) {
							PushManager.stopWork(ListTabActivity.this);
							BaiduPushUtils.setBind(ListTabActivity.this, false);
						}
					} else {
						// Each parameter reads its value when HttpClientUtils asks for it, not
						// when it is created, so current preference values are sent.
						NameValuePair loginNameParam = new NameValuePair() {

							@Override
							public String getValue() {
								return RenraBexApplication.sharedPreferences
										.getString("lastPhone", "");
							}

							@Override
							public String getName() {
								return "loginName";
							}
						};

						NameValuePair passwordParam = new NameValuePair() {

							@Override
							public String getValue() {
								return RenraBexApplication.sharedPreferences
										.getString("ppd", "");
							}

							@Override
							public String getName() {
								return "password";
							}
						};

						NameValuePair appTypeParam = new NameValuePair() {
							@Override
							public String getValue() {
								return "android";
							}

							@Override
							public String getName() {
								return "appType";
							}
						};

						NameValuePair appVersionParam = new NameValuePair() {

							@Override
							public String getValue() {
								// Sent as the integer versionCode, or 1 when the package lookup
								// fails.
								return String.valueOf(getVersionCode());
							}

							@Override
							public String getName() {
								return "appVersion";
							}
						};

						NameValuePair osVersionParam = new NameValuePair() {

							@Override
							public String getValue() {
								Log.d(TAG, "SDK版本" + android.os.Build.VERSION.SDK_INT);
								return String
										.valueOf(android.os.Build.VERSION.SDK_INT);
							}

							@Override
							public String getName() {
								return "osVersion";
							}
						};

						NameValuePair deviceIdParam = new NameValuePair() {

							@Override
							public String getValue() {
								return Build.SERIAL;
							}

							@Override
							public String getName() {
								return "deviceId";
							}
						};

						NameValuePair deviceNameParam = new NameValuePair() {

							@Override
							public String getValue() {
								return Build.BRAND + "-" + Build.MODEL;
							}

							@Override
							public String getName() {
								return "deviceName";
							}
						};

						// All seven parameters go to /api/user/login.json on the configured server
						// URL.
						result = HttpClientUtils.editTokenPost(RenraBexApplication.URL
								+ "/api/user/login.json", loginNameParam,
								passwordParam, appTypeParam, appVersionParam,
								osVersionParam, deviceIdParam, deviceNameParam);

						JSONObject resultObject = new JSONObject(result);

						int code = resultObject.getInt("code");

						// Only code 0 counts as success; any other code is ignored and loginDate
						// stays unchanged, so the login repeats at the next onStart.
						if (code == 0) {

							// Saving runs on this thread and may throw IOException from picture
							// downloads, which the generic catch logs; in that case push setup and
							// the loginDate update are skipped.
							ListTabActivity.this.saveOrUpdateUser(resultObject);

							PushManager
									.startWork(
											ListTabActivity.this.renraBexApplication,
											0,
											BaiduPushUtils.getMetaValue(
													ListTabActivity.this,
													"api_key"));

							// Set last, so the date is recorded only after user data and push
							// setup went through.
							LoginActivity.loginDate = dateToday;
						}
					}
				} catch (JSONException e) {
					Log.e(TAG, "JSON数据解析出错", e);
				} catch (Exception e) {
					Log.e(TAG, "登录出错", e);
				}
			}
		};
		thread.start();
	}

	/**
	 * 更新用户信息
	 * 
	 * @param jsonObject
	 *            json数据对象
	 */
	private void saveOrUpdateUser(JSONObject jsonObject) throws JSONException,
			IOException {
		// Copies the server's user record into local tables: phones and tags are replaced, the
		// user row is updated or inserted, and the name's pinyin is saved.
		Log.d(TAG, "开始保存或更新用户信息");
		SQLiteDatabase readableDatabase = RenraBexApplication.databaseHelper
				.getReadableDatabase();
		SQLiteDatabase writeableDatabase = RenraBexApplication.databaseHelper
				.getWritableDatabase();

		JSONObject userJsonObject = jsonObject.getJSONObject("user");

		long userId = userJsonObject.getLong("userId");
		// optLong and optInt give 0 for missing keys, so an absent timestamp compares as 0 against
		// the stored value.
		long updateTime = userJsonObject.optLong("updateTime");
		long photoChangeTime = userJsonObject.optLong("imageChangeTime");
		long codeChangeTime = userJsonObject.optLong("codeChangeTime");

		String loginName = userJsonObject.optString("loginName");
		int sex = userJsonObject.optInt("sex");
		String userName = userJsonObject.optString("userName");
		String userImage = userJsonObject.optString("userImage");
		String userCode = userJsonObject.optString("userCode");
		long createTime = userJsonObject.optLong("createTime");
		int status = userJsonObject.optInt("status");

		JSONArray userPhoneArray = userJsonObject.optJSONArray("userPhones");

		// Phones are replaced as a whole only when the array is present: a missing array leaves
		// stored rows untouched, an empty one deletes them all.
		if (userPhoneArray != null) {
			userPhoneDao.deleteByUserId(writeableDatabase, userId);
			for (int i = 0; i < userPhoneArray.length(); i++) {
				JSONObject userPhoneObject = userPhoneArray.getJSONObject(i);
				long phoneId = userPhoneObject.getLong("phoneId");
				String phoneNumber = userPhoneObject.getString("phoneNumber");
				int phoneType = userPhoneObject.optInt("phoneType");
				userPhoneDao.insert(writeableDatabase, phoneId, userId,
						phoneNumber, phoneType);
			}
		}

		JSONArray userTagArray = userJsonObject.optJSONArray("userTags");

		// Tags follow the same rule as phones; tagId, dataType and tagValue are required and throw
		// JSONException when absent, aborting the save partway.
		if (userTagArray != null) {
			tagDao.deleteUserTagByUserId(writeableDatabase, userId);
			for (int i = 0; i < userTagArray.length(); i++) {
				JSONObject userTagObject = userTagArray.getJSONObject(i);
				long tagId = userTagObject.getLong("tagId");
				int dataType = userTagObject.getInt("dataType");
				String tagName = userTagObject.optString("tagName");
				String tagValue = userTagObject.getString("tagValue");
				tagDao.insertUserTag(writeableDatabase, tagId, userId,
						dataType, tagName, tagValue);
			}
		}

		// For an existing user, each group is refreshed only when its timestamp differs. For
		// example, with a stored photoChangeTime of 100 and a server value of 120, the new image
		// is downloaded, saved under a random UUID ".jpg" name, the old file is deleted and the
		// new name and time are stored.
		User user = userDao.queryUserByUserId(readableDatabase, userId);
		if (user != null) {
			boolean userUpdateFlag = false;
			if (user.getUpdateTime() != updateTime) {
				userUpdateFlag = true;
				user.setUpdateTime(updateTime);
				user.setLoginName(loginName);
				user.setSex(sex);
				user.setUserName(userName);
			}

			boolean photoUpdateFlag = false;
			if (user.getPhotoChangeTime() != photoChangeTime) {
				photoUpdateFlag = true;

				String newPhoto = null;
				// When the server sends no image name, the stored picture name becomes null while
				// the change time is still updated.
				if (!StringUtils.isNull(userImage)) {
					URL url = new URL(RenraBexApplication.IMG_URL + userImage);
					Bitmap bitmap = FileUtils.downloadPhoto(url);
					newPhoto = UUID.randomUUID() + ".jpg";
					FileUtils.savePhoto(this, bitmap, newPhoto);
					FileUtils.deletePhoto(this, user.getUserPhoto());
				}
				user.setPhotoChangeTime(photoChangeTime);
				user.setUserPhoto(newPhoto);
			}

			boolean codeUpdateFlag = false;
			if (user.getCodeChangeTime() != codeChangeTime) {
				codeUpdateFlag = true;

				String newCode = null;
				if (!StringUtils.isNull(userCode)) {
					URL url = new URL(RenraBexApplication.IMG_URL + userCode);
					Bitmap bitmap = FileUtils.downloadPhoto(url);
					newCode = UUID.randomUUID() + ".jpg";
					FileUtils.savePhoto(this, bitmap, newCode);
					FileUtils.deletePhoto(this, user.getUserCode());
				}
				user.setCodeChangeTime(codeChangeTime);
				user.setUserCode(newCode);
			}
			// Status is copied onto the object, but the row is written only when at least one of
			// the three timestamp checks found a difference.
			user.setStatus(status);
			if (userUpdateFlag || photoUpdateFlag || codeUpdateFlag) {
				userDao.update(writeableDatabase, user);
			}
		} else {
			// A user not yet stored gets both pictures downloaded, when named, before the row is
			// inserted.
			String newPhoto = null;
			if (!StringUtils.isNull(userImage)) {
				URL url = new URL(RenraBexApplication.IMG_URL + userImage);
				Bitmap bitmap = FileUtils.downloadPhoto(url);
				newPhoto = UUID.randomUUID() + ".jpg";
				FileUtils.savePhoto(this, bitmap, newPhoto);
			}

			String newCode = null;
			if (!StringUtils.isNull(userCode)) {
				URL url = new URL(RenraBexApplication.IMG_URL + userCode);
				Bitmap bitmap = FileUtils.downloadPhoto(url);
				newCode = UUID.randomUUID() + ".jpg";
				FileUtils.savePhoto(this, bitmap, newCode);
			}
			user = new User(userId, loginName, userName, newPhoto, newCode,
					sex, createTime, updateTime, photoChangeTime, codeChangeTime);
			user.setStatus(status);
			userDao.insert(writeableDatabase, user);
		}
		// The pinyin record for the user name is saved on every successful login, new user or not.
		namePinyinDao.savePinyin(this, readableDatabase, writeableDatabase,
				userName);
	}

	/**
	 * 获取当前版本号
	 * 
	 * @return int类型的当前版本号
	 */
	private int getVersionCode() {
		// Defaults to 1 when the package lookup fails, so the login request always carries a
		// number.
		int versionCode = 1;
		PackageManager pm = ListTabActivity.this.getPackageManager();// 获得PackageManager对象
		PackageInfo packinfo = null;
		try {
			packinfo = pm.getPackageInfo(ListTabActivity.this.getPackageName(),
					0);
		} catch (PackageManager.NameNotFoundException ex) {
			Log.d(TAG, "应用版本号获取出错", ex);
		}
		if (packinfo != null) {
			versionCode = packinfo.versionCode;
		}

		return versionCode;
	}

	/**
	 * 单卡双卡选择对话框
	 * 
	 */
	private void setSingleDualSim(Context context) {
		// 创建对话框
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		View view = LayoutInflater.from(context).inflate(
				R.layout.single_dual_sim_choose, null);
		// The dialog is created first so the Begin listener below can dismiss it.
		final AlertDialog alertDialog = builder.create();
		RadioGroup radioGroup = (RadioGroup) view.findViewById(R.id.rg_sim);
		final Button bBegin = (Button) view.findViewById(R.id.b_begin);

		radioGroup
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						// The first radio child selects single SIM (1) and the second dual SIM
						// (2); any other id keeps the previous value.
						if (group.getChildAt(0).getId() == checkedId) {
							sim = 1;
						} else if (group.getChildAt(1).getId() == checkedId) {
							sim = 2;
						}

						// Choosing an option recolors and enables Begin, so it can be pressed only
						// after a choice.
						bBegin.setTextColor(getResources().getColor(
								R.color.default_color));
						bBegin.setEnabled(true);

					}
				});

		bBegin.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 将单双卡选择储存至本地后关闭对话框
				SharedPreferences.Editor edit = RenraBexApplication.sharedPreferences.edit();
				// commit writes synchronously, so the choice is on disk before the dialog closes
				// and the next onCreate skips the dialog.
				edit.putInt("sim", sim);
				edit.commit();

				alertDialog.dismiss();
			}
		});
		// Zero padding lets the custom layout fill the dialog.
		alertDialog.setView(view, 0, 0, 0, 0);
		// Not cancelable, so the dialog closes only through Begin.
		alertDialog.setCancelable(false);

		alertDialog.show();
	}

	/**
	 * Callback with a single argument-free finish() method.
	 */
	public interface onCircleLoaded {
		public void finish();
	}

	/**
	 * Callback with a single argument-free finish() method.
	 */
	public interface onCircleContactLoaded {
		public void finish();
	}

	/**
	 * Callback whose finish method receives a personId string.
	 */
	public interface onPersonContactLoaded {
		public void finish(String personId);
	}

}
