/*
 * Test helpers that act as any server user and drive the contact tab of a Robolectric-built
 * ListTabActivity. call and upload hit the stub server directly with a chosen token. api reuses
 * the token a real sign-in left in shared preferences, and login fetches another user's token, so
 * one test can act as several users. contactTab and settle make the test wait for the app's worker
 * threads: contactTab polls through Env.idleUntil, and settle pumps the main looper until app
 * threads end. The remaining helpers build a small JPEG and read back what a circle item shows.
 */
package com.renrabex.mpl.testutil;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.renrabex.mpl.ListTabActivity;
import com.renrabex.mpl.R;
import com.renrabex.mpl.RenraBexApplication;
import com.renrabex.mpl.fragment.ContactFragment;
import com.renrabex.mpl.network.HttpClientUtils;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

/**
 * 联系人各测试共用：以某个 token 调服务器接口（如同该用户在自己手机上的操作），打开"关系圈"页并等它的启动同步做完
 */
public class ContactsFixture {

	/** 登录用户（本机 prefs 里的 token）调一个接口，参数成对给出 */
	public static JSONObject api(String path, String... kv) throws Exception {
		return call(RenraBexApplication.sharedPreferences.getString("token", null), path, kv);
	}

	public static JSONObject call(String token, String path, String... kv) throws Exception {
		// Slot 0 holds the token, then one pair per key/value. For example ("circleId", "5") gives
		// token, circleId=5. kv must have even length: with length 3 the array has 2 slots and the
		// second pair throws ArrayIndexOutOfBoundsException.
		NameValuePair[] pairs = new NameValuePair[kv.length / 2 + 1];
		pairs[0] = new BasicNameValuePair("token", token);
		for (int i = 0; i < kv.length; i += 2) {
			pairs[i / 2 + 1] = new BasicNameValuePair(kv[i], kv[i + 1]);
		}
		// The reply is parsed as one JSON object, so a reply that is not a JSON object throws
		// JSONException.
		return new JSONObject(HttpClientUtils.normalPost(RenraBexApplication.URL + "/api/" + path + ".json", pairs));
	}

	/** 另一个用户登录，返回其 token */
	public static String login(String phone, String password) throws Exception {
		return new JSONObject(HttpClientUtils.normalPost(RenraBexApplication.URL + "/api/user/login.json",
				new BasicNameValuePair("loginName", phone), new BasicNameValuePair("password", password)))
				.getString("token");
	}

	/** 以 token 上传 JSON 请求体（user/modify、member/personalConfig 等） */
	public static JSONObject upload(String token, String pathAndQuery, JSONObject body) throws Exception {
		return upload(token, pathAndQuery, body.toString().getBytes("UTF-8"));
	}

	/** 以 token 上传请求体（JSON 或图片） */
	public static JSONObject upload(String token, String pathAndQuery, byte[] body) throws Exception {
		// The token goes in the query string because the body is raw bytes. ? or & is chosen by
		// whether pathAndQuery already has a query, so "a?x=1" becomes "a?x=1&token=…".
		HttpURLConnection c = (HttpURLConnection) new URL(RenraBexApplication.URL + "/api/" + pathAndQuery
				+ (pathAndQuery.contains("?") ? "&" : "?") + "token=" + token).openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/octet-stream");
		OutputStream out = c.getOutputStream();
		out.write(body);
		out.close();
		// HttpURLConnection throws IOException here for HTTP error statuses, so a failed request
		// surfaces as an exception rather than a JSON error.
		InputStream in = c.getInputStream();
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		// Bytes are copied one at a time until -1 and decoded only at the end, so multi-byte UTF-8
		// characters are never split.
		for (int n; (n = in.read()) != -1;) {
			b.write(n);
		}
		return new JSONObject(b.toString("UTF-8"));
	}

	/** 点"关系圈"页，等启动同步把 circles 个圈子放进圈子条（我的通讯录 + 圈子 + 创建圈子） */
	public static ContactFragment contactTab(ListTabActivity tab, final int circles) throws Exception {
		tab.findViewById(R.id.contact_button).performClick();
		// The private fragments list is read by reflection. Element 2 must be the ContactFragment,
		// or the cast throws.
		final ContactFragment fragment = (ContactFragment) ((java.util.List<?>) ReflectionHelpers.getField(tab,
				"fragments")).get(2);
		Env.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				LinearLayout strip = ReflectionHelpers.getField(fragment, "llCircles");
				// One child per circle plus two fixed entries, so circles=1 waits for 3 children.
				// synIsRunning must also be false, so a strip drawn mid-sync is not accepted. A
				// null synIsRunning unboxes to NullPointerException, which Env.idleUntil treats as
				// not yet.
				return strip != null && strip.getChildCount() == circles + 2
						&& !(Boolean) ReflectionHelpers.getField(fragment, "synIsRunning");
			}
		});
		return fragment;
	}

	/**
	 * Edge length in pixels of the image jpeg() produces.
	 */
	public static final int JPEG_SIZE = 9;

	/** 一张 9×9 的 JPEG（头像、圈子图片） */
	public static byte[] jpeg() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// A new TYPE_INT_RGB image is all black. It is encoded with the JVM's ImageIO, not
		// Android's Bitmap.
		ImageIO.write(new BufferedImage(JPEG_SIZE, JPEG_SIZE, BufferedImage.TYPE_INT_RGB), "jpg", out);
		return out.toByteArray();
	}

	/** 圈子条一项的图片宽度（来自文件的图片） */
	public static int imageWidth(View item) {
		ImageView image = (ImageView) item.findViewById(R.id.circleImage);
		// Casts the drawable to BitmapDrawable, so any other drawable type throws
		// ClassCastException.
		return ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth();
	}

	/** 圈子条一项的图片资源 id */
	public static int imageRes(View item) {
		// getCreatedFromResId is the resource id Robolectric's shadow recorded when the drawable
		// was loaded.
		return Shadows.shadowOf(((ImageView) item.findViewById(R.id.circleImage)).getDrawable()).getCreatedFromResId();
	}

	/** 让工作线程做完手头的事：主线程处理消息，直到应用自己开的线程（Thread-N）都结束（最多 10 秒），至少半秒 */
	public static void settle() throws Exception {
		// Deadline 10 seconds ahead, in nanoseconds.
		long end = System.nanoTime() + 10000000000L;
		// The || makes the first 10 rounds unconditional, at least 10 × 50 ms = 0.5 s. After that
		// the loop continues only while busy() and before the deadline. A thread still alive at 10
		// s is left running and settle returns without error.
		for (int i = 0; i < 10 || busy() && System.nanoTime() < end; i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
	}

	private static boolean busy() {
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			// The JVM names unnamed threads Thread-<n>, so this also counts unnamed threads
			// started by libraries. The caller is excluded so it never waits on itself.
			if (t.isAlive() && t != Thread.currentThread() && t.getName().startsWith("Thread-")) {
				return true;
			}
		}
		return false;
	}
}
