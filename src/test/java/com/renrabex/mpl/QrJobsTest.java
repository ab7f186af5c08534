/*
 * Tests the QR flows of scanning a code and then acting on the result, and of showing a code. Each
 * scan test opens the scanner from the main tab's menu and feeds the shadow camera a synthetic
 * NV21 preview frame whose luma plane holds a ZXing-encoded QR code. It then waits until the
 * scanner starts its result screen. Tests work that screen's save button and dialog, then check
 * toasts, started intents and server rows through the circle fixture's db and as helpers. The
 * display test decodes the generated contact bitmap back with ZXing to compare it with the vCard
 * text.
 */
package com.renrabex.mpl;

import static com.renrabex.mpl.testutil.CircleFixture.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.EncodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.google.zxing.qrcode.QRCodeWriter;
import com.renrabex.mpl.fragment.ContactFragment;
import com.renrabex.mpl.service.PersonContactsManager;
import com.renrabex.mpl.testutil.Env;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Collections;

/** 二维码：扫描（名片、圈子、其他文字）及其后的保存、加入、重扫；显示用户、联系人、圈子的二维码 */
@RunWith(RobolectricTestRunner.class)
public class QrJobsTest {

	@Before
	public void setUp() {
		Env.up();
	}

	/** 相机预览的 NV21 帧：亮度平面为 text 的二维码（text 为 null 时全白），色度取中值 */
	private static byte[] frame(String text, Camera.Size size) throws Exception {
		// The code is a square of side n, the shorter preview edge, drawn in the top-left corner;
		// for a 640x480 preview n is 480 and the right 160 columns stay white.
		int w = size.width, h = size.height, n = Math.min(w, h);
		// NV21 holds a full-size luma plane followed by interleaved chroma at quarter resolution,
		// so w*h*3/2 bytes; 640x480 gives 460800.
		byte[] f = new byte[w * h * 3 / 2];
		// 128 is neutral chroma, so the frame carries no colour; the luma part is overwritten
		// below anyway.
		Arrays.fill(f, (byte) 128);
		// The UTF-8 hint lets Chinese text round-trip through the scanner; null text leaves no
		// matrix, so the whole frame comes out white.
		BitMatrix m = text == null ? null : new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, n, n,
				Collections.singletonMap(EncodeHintType.CHARACTER_SET, "utf-8"));
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
				f[y * w + x] = (byte) (m != null && x < n && y < n && m.get(x, y) ? 0 : 255);
		return f;
	}

	/** 从主界面菜单打开扫一扫，相机把含 text 二维码的帧交给它，打开扫描结果 */
	private static ScanInviteActivity scan(ListTabActivity tab, String text) throws Exception {
		menu(tab).findViewById(R.id.tv_scan).performClick();
		ScanActivity s = Env.next(tab);
		// The scanner's private camera is read by reflection so the frame can be sized to the
		// preview size the scanner actually configured.
		Camera camera = ReflectionHelpers.getField(s, "camera");
		byte[] f = frame(text, camera.getParameters().getPreviewSize());
		// The frame is fed again each round, with a 50 ms sleep, until an activity start is
		// recorded, so the test does not depend on the first callback being decoded.
		Env.idleUntil(() -> {
			shadowOf(camera).invokePreviewCallback(f);
			Thread.sleep(50);
			return shadowOf(s).peekNextStartedActivity() != null;
		});
		// After a successful decode the scanner finishes itself and hands over to the result
		// screen.
		assertTrue(s.isFinishing());
		return Env.next(s);
	}

	private static String vcard(String name, String phone) {
		// showQrCodes compares decoded text against this exact string, including the leading and
		// trailing newlines, so the app's generated card must match it byte for byte.
		return "\nBEGIN:VCARD\nFN:" + name + "\nTEL;CELL:" + phone + "\nEND:VCARD\n";
	}

	/** F4 扫描：没有二维码的帧不算，扫出名片时显示姓名和手机 */
	@Test
	public void scanCard() throws Exception {
		Env.register("13000064101", "甲一", PWD);
		ListTabActivity tab = contacts("13000064101", 0);
		menu(tab).findViewById(R.id.tv_scan).performClick();
		ScanActivity s = Env.next(tab);
		Camera camera = ReflectionHelpers.getField(s, "camera");
		// A blank frame is fed once, then the test sleeps and drains the main looper so any result
		// would have been posted; nothing started and no finish proves a frame without a code is
		// ignored.
		shadowOf(camera).invokePreviewCallback(frame(null, camera.getParameters().getPreviewSize()));
		Thread.sleep(300);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertNull(shadowOf(s).peekNextStartedActivity());
		assertFalse(s.isFinishing());
		// This scanner is closed by hand because scan() opens a fresh one from the menu.
		s.finish();
		ScanInviteActivity r = scan(tab, vcard("王五", "13000064105"));
		assertEquals("王五", text(r.getWindow().getDecorView(), R.id.tv_name));
		assertEquals("13000064105", text(r.getWindow().getDecorView(), R.id.tv_phone));
		assertEquals(View.VISIBLE, r.findViewById(R.id.ll_code).getVisibility());
	}

	/** F5 保存扫到的名片：存到本机（已有时不重复，姓名带空格也一样），或加进圈子（已在圈中时提示服务器的消息）；再加进圈子时已存的用户留着他自己的更新时间 */
	@Test
	public void saveCard() throws Exception {
		Env.register("13000064201", "甲二", PWD);
		int id = circle("13000064201", "名片圈");
		ListTabActivity tab = contacts("13000064201", 1);
		// The owner scans his own card; the save dialog offers two items, where index 0 saves to
		// the device and index 1 adds to the circle, and adding himself yields the server's
		// already-in-circle message.
		ScanInviteActivity r = scan(tab, vcard("甲二", "13000064201"));
		r.findViewById(R.id.b_save).performClick();
		ShadowAlertDialog d = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(2, d.getAdapter().getCount());
		d.clickOnItem(1);
		toast("该联系人已在圈子中");
		r = scan(tab, vcard("王 五", "13000064205"));
		// The first save succeeds and the second of the same card reports a duplicate, even though
		// the name was scanned with a space.
		for (String t : new String[] { "添加联系人成功", "此联系人已在本机中，不需要重复添加" }) {
			r.findViewById(R.id.b_save).performClick();
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
			toast(t);
		}
		// Querying by the name without the space still finds the row saved from the spaced name.
		assertTrue(new PersonContactsManager(r.getContentResolver()).queryPersonPhone("王五", "13000064205", "", "").moveToFirst());
		r.findViewById(R.id.b_save).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		toast("添加联系人成功");
		// Adding to the circle sets result code 2301 and closes the result screen.
		assertEquals(2301, shadowOf(r).getResultCode());
		assertTrue(r.isFinishing());
		assertNotNull(db("select 1 from t_contact k join t_user u on k.user_id=u.user_id where circle_id=? and login_name=?", id, "13000064205"));
		// The user's update_time is recorded before he is removed and re-added; the final assert
		// shows that re-adding an existing user leaves it unchanged.
		String updated = db("select update_time from t_user where login_name=?", "13000064205");
		as("13000064201", "member/remove", "contactId", db("select contact_id from t_contact k join t_user u on k.user_id=u.user_id where login_name=?", "13000064205"));
		r = scan(tab, vcard("王五", "13000064205"));
		r.findViewById(R.id.b_save).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		toast("添加联系人成功");
		assertEquals(updated, db("select update_time from t_user where login_name=?", "13000064205"));
	}

	/** F6 扫到圈子二维码后申请加入；已申请时提示服务器的消息 */
	@Test
	public void joinScannedCircle() throws Exception {
		Env.register("13000064301", "乙三", PWD);
		long me = Env.register("13000064302", "甲三", PWD);
		int id = circle("13000064301", "扫码圈");
		ListTabActivity tab = contacts("13000064302", 0);
		// A circle code is a JSON object with circleId, circleName and circleImage, which the
		// scanner distinguishes from a vCard.
		String qr = new JSONObject().put("circleId", id).put("circleName", "扫码圈").put("circleImage", "").toString();
		ScanInviteActivity r = scan(tab, qr);
		// The result screen reuses the card's name and phone views: the name view shows the circle
		// number and the phone view shows the circle name.
		assertEquals("圈子号：" + id, text(r.getWindow().getDecorView(), R.id.tv_name));
		assertEquals("扫码圈", text(r.getWindow().getDecorView(), R.id.tv_phone));
		r.findViewById(R.id.b_save).performClick();
		toast("申请加入圈子请求已发送");
		// The second request reaches the server, which answers with its already-applied message
		// instead of a new request.
		r.findViewById(R.id.b_save).performClick();
		toast("已申请加入该圈子，请等待批准");
		// The owner's member sync lists the pending applicant as a row with his userId and
		// contactType 0; the loop ORs over all rows so any matching row passes.
		JSONArray rows = as("13000064301", "member/sync", "circleId", "" + id).getJSONArray("updated");
		boolean pending = false;
		for (int i = 0; i < rows.length(); i++)
			pending |= rows.getJSONObject(i).getLong("userId") == me && rows.getJSONObject(i).getInt("contactType") == 0;
		assertTrue(pending);
	}

	/** F7 扫到其他文字：照原样显示，可重新扫描 */
	@Test
	public void rescan() throws Exception {
		Env.register("13000064401", "甲四", PWD);
		ScanInviteActivity r = scan(contacts("13000064401", 0), "你好，世界");
		// Plain text hides the card block, shows the text block and relabels the save button as
		// rescan.
		assertEquals(View.GONE, r.findViewById(R.id.ll_code).getVisibility());
		assertEquals(View.VISIBLE, r.findViewById(R.id.ll_code2).getVisibility());
		assertEquals("你好，世界", text(r.getWindow().getDecorView(), R.id.tv_code_text));
		assertEquals("重新扫描", text(r.getWindow().getDecorView(), R.id.b_save));
		r.findViewById(R.id.b_save).performClick();
		// Rescan starts the scanner for result with request code 20, passing the previous text as
		// the result extra, and closes this screen.
		ShadowActivity.IntentForResult again = shadowOf(r).getNextStartedActivityForResult();
		assertEquals(ScanActivity.class.getName(), again.intent.getComponent().getClassName());
		assertEquals("你好，世界", again.intent.getStringExtra("result"));
		assertEquals(20, again.requestCode);
		assertTrue(r.isFinishing());
	}

	/** Q1 二维码界面：我的（服务器生成的图）、本机联系人的（当场生成的名片码）、圈子的 */
	@Test
	public void showQrCodes() throws Exception {
		// The device contact is added before anything else, and the test waits until the
		// application's cached person list holds it so it appears in the contact tab.
		new PersonContactsManager(RuntimeEnvironment.getApplication().getContentResolver()).addContact2("张三", "13000064505", new String[0]);
		Env.idleUntil(() -> ((RenraBexApplication) RuntimeEnvironment.getApplication()).getPersonContactList().size() == 1);
		Env.register("13000064501", "甲五", PWD);
		int id = circle("13000064501", "码圈");
		ListTabActivity tab = contacts("13000064501", 1);
		tab.findViewById(R.id.me_button).performClick();
		// The profile row gaining a click listener marks the "me" page as loaded, so its tool grid
		// is ready.
		Env.idleUntil(() -> tab.findViewById(R.id.rl_contact_data) != null && tab.findViewById(R.id.rl_contact_data).hasOnClickListeners());
		GridView tools = tab.findViewById(R.id.tool_gridview);
		// Position 2 of the tool grid opens the user's own QR screen, whose image comes from the
		// server.
		tools.performItemClick(tools.getAdapter().getView(2, null, tools), 2, 2);
		QrcodeActivity q = Env.next(tab);
		assertQr(q, "甲五的二维码", "主号码：13000064501");
		tab.findViewById(R.id.contact_button).performClick();
		ListView list = null;
		// The contact list belongs to the ContactFragment attached to the tab, found by type among
		// the attached fragments.
		for (Object f : tab.getSupportFragmentManager().getFragments())
			if (f instanceof ContactFragment)
				list = ((ContactFragment) f).getListView();
		for (int i = 1; i < list.getAdapter().getCount(); i++)
			if ("张三".equals(text(row(list, i), R.id.tv_name)))
				row(list, i).findViewById(R.id.ll_content).performClick();
		ContactDataActivity d = Env.next(tab);
		Env.idleUntil(() -> d.findViewById(R.id.rl_qrcode).hasOnClickListeners());
		d.findViewById(R.id.rl_qrcode).performClick();
		q = Env.next(d);
		assertQr(q, "张三的二维码", "主号码：13000064505");
		// The contact's code is generated on the device, so its bitmap pixels are decoded with
		// ZXing and must yield exactly the vCard built by vcard().
		Bitmap b = ((BitmapDrawable) ((ImageView) q.findViewById(R.id.iv_qrcode)).getDrawable()).getBitmap();
		int[] px = new int[b.getWidth() * b.getHeight()];
		b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
		assertEquals(vcard("张三", "13000064505"), new QRCodeReader()
				.decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(b.getWidth(), b.getHeight(), px)))).getText());
		CircleDetailActivity c = openCircle(tab, 1);
		profile(c);
		c.findViewById(R.id.rl_circle_qrcode).performClick();
		assertQr(Env.next(c), "码圈的二维码", "圈子号：" + id);
	}

	/**
	 * Checks the title and number texts and that some drawable is set; the image content itself is
	 * checked only for the device contact.
	 */
	private static void assertQr(Activity q, String title, String number) {
		assertEquals(title, text(q.getWindow().getDecorView(), R.id.tv_title));
		assertEquals(number, text(q.getWindow().getDecorView(), R.id.tv_num));
		assertNotNull(((ImageView) q.findViewById(R.id.iv_qrcode)).getDrawable());
	}
}
