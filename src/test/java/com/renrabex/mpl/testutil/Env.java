package com.renrabex.mpl.testutil;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.EditText;

import com.renrabex.mpl.ListTabActivity;
import com.renrabex.mpl.LoginActivity;
import com.renrabex.mpl.R;
import com.renrabex.mpl.RenraBexApplication;
import com.renrabex.mpl.network.HttpClientUtils;
import com.renrabex.mpl.service.ContactService;
import com.renrabex.stub.StubServer;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/**
 * 测试环境：启动替身服务器（每个 JVM 一次）、注册系统 provider 替身，并等待应用自己的工作线程
 */
public class Env {

	public static void up() {
		StubServer.startOnce();
		Providers.register();
		startContactService();
	}

	/** 应用启动时 startService 的 ContactService：像系统一样创建并启动它，之后的 bindService 连到它 */
	public static ContactService startContactService() {
		Application app = RuntimeEnvironment.getApplication();
		ContactService service = Robolectric.buildService(ContactService.class, new Intent(app, ContactService.class))
				.create().startCommand(0, 1).get();
		// The binder from onBind is registered for the ContactService component, so the app's
		// bindService reaches this same instance rather than a new one.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ContactService.class),
				service.onBind(new Intent(app, ContactService.class)));
		return service;
	}

	/** 在替身服务器上注册一个已激活的用户（状态、验证码、激活，与注册界面发的请求相同），返回其 userId */
	public static long register(String phone, String name, String password) throws Exception {
		String url = RenraBexApplication.URL + "/api/user/";
		// The captcha request makes the stub server issue a code for the phone, which lastCaptcha
		// reads back for activation.
		HttpClientUtils.normalPost(url + "captcha.json", new BasicNameValuePair("phoneNumber", phone));
		JSONObject result = new JSONObject(HttpClientUtils.normalPost(url + "activate.json",
				new BasicNameValuePair("loginName", phone), new BasicNameValuePair("captcha", StubServer.lastCaptcha(phone)),
				new BasicNameValuePair("userName", name), new BasicNameValuePair("password", password),
				new BasicNameValuePair("inviterPhone", "")));
		// Throws JSONException if the reply has no user object.
		return result.getJSONObject("user").getLong("userId");
	}

	/** 在 Wi-Fi 下通过登录界面登录，返回登录后打开的主界面 */
	public static ListTabActivity signIn(String phone, String password) throws Exception {
		// Wi-Fi is set before the login screen is built, so the app sees a connected network from
		// the start.
		setNetwork(ConnectivityManager.TYPE_WIFI, 0);
		final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.mobile_num_text)).setText(phone);
		((EditText) login.findViewById(R.id.password_text)).setText(password);
		login.findViewById(R.id.login_button).performClick();
		// Sign-in counts as finished once LoginActivity has asked to start another activity. peek
		// leaves that intent in place for next to consume.
		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(login).peekNextStartedActivity() != null;
			}
		});
		return next(login);
	}

	/** 设置当前网络：type 为 -1 时无网络，否则为 ConnectivityManager.TYPE_*（移动网络带 subtype） */
	public static void setNetwork(int type, int subtype) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
		// type -1 clears the active network to null, so setNetwork(-1, 0) makes the app see no
		// connection.
		NetworkInfo info = type == -1 ? null : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				type, subtype, true, NetworkInfo.State.CONNECTED);
		shadowOf(cm).setActiveNetworkInfo(info);
	}

	/** 反复让主线程处理消息，直到条件成立（应用的工作线程把结果 post 回主线程） */
	public static void idleUntil(Callable<Boolean> condition) throws Exception {
		// 20-second deadline; on timeout the test fails with AssertionError.
		long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(20);
		while (!holds(condition)) {
			if (System.nanoTime() > end) {
				throw new AssertionError("timed out waiting");
			}
			// Idle runs the main-looper tasks that are due, then the sleep gives worker threads
			// time to post more.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		// One more idle after the condition holds, so work posted alongside the awaited result
		// also runs before returning.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** 等到最近一条提示（Toast）是 text */
	public static void waitToast(final String text) throws Exception {
		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return text.equals(ShadowToast.getTextOfLatestToast());
			}
		});
	}

	/** 条件读到还没载入的数据（null）时当作还不成立 */
	private static boolean holds(Callable<Boolean> condition) throws Exception {
		try {
			return condition.call();
		} catch (NullPointerException e) {
			return false;
		}
	}

	/** 打开 activity 启动的下一个界面，如同系统启动它 */
	public static <T extends Activity> T next(Activity from) {
		// getNextStartedActivity consumes the intent, so a second call gives the activity started
		// after it, or null.
		Intent intent = shadowOf(from).getNextStartedActivity();
		if (intent == null) {
			return null;
		}
		try {
			@SuppressWarnings("unchecked")
			Class<T> c = (Class<T>) Class.forName(intent.getComponent().getClassName());
			ActivityController<T> controller = Robolectric.buildActivity(c, intent);
			// setup() takes the activity through create, start, postCreate, resume and visible.
			return controller.setup().get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}
}
