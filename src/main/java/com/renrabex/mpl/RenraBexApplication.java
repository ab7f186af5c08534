/*
 * Application object that holds process-wide state for the other screens and must be created
 * before any of them use it. onCreate publishes the instance, opens the "renraBex" and "data"
 * private preference files, builds the DatabaseHelper and then starts ContactService. The static
 * fields stay null until then, so activities read them through this class after the application is
 * up. It also keeps a soft-referenced list of activities that can be finished together, holds the
 * two in-memory contact lists, and offers device and version lookups plus a touch hit-test for
 * hiding the keyboard.
 */
package com.renrabex.mpl;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.baidu.frontia.FrontiaApplication;
import com.renrabex.mpl.dao.DatabaseHelper;
import com.renrabex.mpl.po.ListViewContact;
import com.renrabex.mpl.service.ContactService;

import java.lang.ref.SoftReference;
import java.util.ArrayList;

public class RenraBexApplication extends FrontiaApplication {

	public static final String TAG = "RenraBexApplication";
	/**
	 * Soft references let the collector reclaim an activity; an entry whose activity was reclaimed
	 * holds null and is left in place by finishActivitys.
	 */
	private ArrayList<SoftReference<Activity>> activityCache = new ArrayList<SoftReference<Activity>>();

	/**
	 * A static Handler binds to the looper of the thread that first initializes this class, and
	 * posted work runs there.
	 */
	public static final Handler handler = new Handler();

	/**
	 * Assigned in onCreate, so it is null for any code that runs before the application is
	 * created.
	 */
	public static DatabaseHelper databaseHelper;
	public static SharedPreferences sharedPreferences;
	public static SharedPreferences dataSharedPreferences;

	/**
	 * Request codes for startActivityForResult; each is distinct so a screen can tell which launch
	 * a result belongs to.
	 */
	public static final int IMAGE_REQUEST_CODE = 11;
	public static final int CAMERA_REQUEST_CODE = 12;
	public static final int CROP_CODE = 13;
	public static final int UPLOAD_PHOTO_CODE = 14;
	public static final int CIRCLE_DATA_REQUEST_CODE = 16;
	public static final int CIRCLE_DETAIL_REQUEST_CODE = 17;
	public static final int ADD_TAG_CODE = 18;
	public static final int ADD_CONTACT_CODE = 19;
	public static final int INVITE_CONTACT_CODE = 20;
	public static final int EDIT_PERSON_CODE = 21;

	/**
	 * Result codes passed to setResult; RenrabexCallSetActivity branches on RECHARGE_SUCCESS and
	 * CIRCLE_AND_CONTACT_CHANGED.
	 */
	public static final int EDIT_PERSON_SUCCESS_CODE = 2101; // 修改个人信息成功
	public static final int CIRCLE_CHANGED = 2401; // 圈子发生变化,保存
	public static final int CIRCLE_DELETE_SUCCESS = 1801; // 圈子删除成功，通知圈子列表刷新
	public static final int CIRCLE_CONTACT_CHANGED = 2301; // 圈子中联系人发生变化
	public static final int CIRCLE_PHOTO_CHANGED = 2501; // 圈子头像发生变化
	public static final int TAG_CHANGED = 2701; // 标签发生变化
	public static final int CIRCLE_AND_CONTACT_CHANGED = 2601; // 圈子和联系人发生变化
	public static final int PERSON_CONTACT_CHANGED = 2801; // 个人通讯录发生变化
	public static final int RECHARGE_SUCCESS = 2901; // 购买套餐成功

	// 结果代码
	public static final int SUCCESS = 1; // 操作成功
	public static final int FAIL = -1; // 操作失败

	/**
	 * These follow their own scheme: RESULT_OK here is 1, while Activity.RESULT_OK is -1, so the
	 * two must not be mixed when comparing results.
	 */
	public static final int RESULT_OK = 1;
	public static final int RESULT_CANCELED = 0;
	public static final int RESULT_FAIL = -1;

	// 每家单独封装参数的如下
	public static final String[] dualSimTypes = { "subscription",
			"Subscription", "com.android.phone.extra.slot", "phone",
			"com.android.phone.DialingMode", "simId", "simnum", "phone_type",
			"simSlot" };

	/**
	 * Session values that stay null until other code assigns them.
	 */
	public static String subAccountSid;
	public static String subToken;
	public static String voipAccount;
	public static String voipPwd;
	public static String token;
	/**
	 * Base address for service calls; callers append a path, for example "/api/call/quota.json".
	 */
	public static String URL = "http://service.app.example";
	public static String IMG_URL = "http://img.app.example";

	// 个人联系人列表
	public ArrayList<ListViewContact> personContactList;
	// 圈子联系人列表
	public ArrayList<ListViewContact> circleContactList;

	/**
	 * Set in onCreate; getInstance returns null before that.
	 */
	private static RenraBexApplication instance;

	public static RenraBexApplication getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Set before the service starts, so code running in that service can already reach the
		// instance.
		instance = this;
		sharedPreferences = this.getSharedPreferences("renraBex",
				Context.MODE_PRIVATE);
		dataSharedPreferences = this.getSharedPreferences("data",
				Context.MODE_PRIVATE);
		databaseHelper = new DatabaseHelper(this);
		// Started last, so the preference and database fields are already set when the service
		// runs.
		Intent intent = new Intent(RenraBexApplication.this, ContactService.class);
		startService(intent);
	}

	/**
	 * No duplicate check: adding the same activity twice stores two entries.
	 */
	public void addActivityCache(Activity activity) {
		SoftReference<Activity> softRef = new SoftReference<Activity>(activity);
		activityCache.add(softRef);
	}

	/**
	 * Walks by index and steps i back after each removal so the element shifted into slot i is not
	 * skipped. With [A, B], A is removed at i = 0, i becomes -1, the loop raises it to 0 and then
	 * B is checked.
	 */
	public void finishActivitys() {
		for (int i = 0; i < activityCache.size(); i++) {
			SoftReference<Activity> softRef = activityCache.get(i);
			Activity activity = softRef.get();
			if (activity != null) {
				activityCache.remove(i--);
				activity.finish();
			}
		}
	}

	public int getSDKVersion() {
		return Build.VERSION.SDK_INT;
	}

	public String getOSVersion() {
		return Build.VERSION.RELEASE;
	}

	/**
	 * Returns the manifest versionName, or "0.0.0" if the package lookup throws.
	 */
	public String getVersion() {
		String version = "0.0.0";
		try {
			// 获取packagemanager的实例
			PackageManager packageManager = getPackageManager();
			// getPackageName()是当前应用的包名
			PackageInfo packInfo = packageManager.getPackageInfo(
					getPackageName(), 0);
			version = packInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return version;
	}

	/**
	 * Tries the telephony device id first, then the Wi-Fi MAC, and otherwise returns a single
	 * space, so the result is never null or empty.
	 */
	public String getDevicNO() {
		return !TextUtils.isEmpty(getTelephonyDeviceId()) ? getTelephonyDeviceId()
				: !TextUtils.isEmpty(getMacAddress()) ? getMacAddress() : " ";
	}

	/**
	 * Returns null when there is no Wi-Fi service, no connection info or no address.
	 */
	public String getMacAddress() {
		WifiManager wifiMan = (WifiManager) this
				.getSystemService(Context.WIFI_SERVICE);
		if (wifiMan != null) {
			WifiInfo wifiInf = wifiMan.getConnectionInfo();
			return wifiInf != null && wifiInf.getMacAddress() != null ? wifiInf
					.getMacAddress() : null;
		} else {
			return null;
		}
	}

	/**
	 * Returns null when there is no telephony service; otherwise it returns whatever getDeviceId
	 * gives.
	 */
	public String getTelephonyDeviceId() {
		TelephonyManager telephonyManager = (TelephonyManager) this
				.getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null) {
			return telephonyManager.getDeviceId();
		} else {
			return null;
		}
	}

	public String getDevice() {
		return Build.MODEL;
	}

	public String getVendor() {
		return Build.BRAND;
	}

	/**
	 * Returns the stored list itself, so any change a caller makes is seen by every other user of
	 * it.
	 */
	public ArrayList<ListViewContact> getCircleContactList() {
		return circleContactList;
	}

	public void setCircleContactList(
			ArrayList<ListViewContact> circleContactList) {
		this.circleContactList = circleContactList;
	}

	public ArrayList<ListViewContact> getPersonContactList() {
		return personContactList;
	}

	public void setPersonContactList(
			ArrayList<ListViewContact> personContactList) {
		this.personContactList = personContactList;
	}

	/**
	 * 判断触摸控件以外区域应该隐藏键盘
	 */
	public static boolean isShouldHideInput(View v, MotionEvent event) {
		// Only an EditText can trigger hiding; a null view or any other view returns false. The
		// field's window location plus its size gives its box. Bounds are strict: with left 10 and
		// width 100, right is 110, so a touch at x = 110 counts as outside and returns true.
		if (v != null && (v instanceof EditText)) {
			int[] leftTop = { 0, 0 };
			// 获取输入框当前的location位置
			v.getLocationInWindow(leftTop);
			int left = leftTop[0];
			int top = leftTop[1];
			int bottom = top + v.getHeight();
			int right = left + v.getWidth();
			if (event.getX() > left && event.getX() < right
					&& event.getY() > top && event.getY() < bottom) {
				// 点击的是输入框区域，保留点击EditText的事件
				return false;
			} else {
				return true;
			}
		}
		return false;
	}
}
