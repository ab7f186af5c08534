/*
 * Drives the circle profile and personal-settings screens under Robolectric. Each test registers
 * accounts and builds a circle through the fixture's server calls. It then opens the circle detail
 * screen from the contacts tab and switches it to the profile with profile. From there it clicks
 * views and checks toasts, activity result codes, local database rows and server sync responses.
 * Edit screens are reached with Env.next, and their results flow back to the opening screen
 * through back, after which the test waits for the shown value to refresh.
 */
package com.renrabex.mpl;

import static com.renrabex.mpl.testutil.CircleFixture.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.renrabex.mpl.testutil.Env;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

/** 圈子资料与个人设置：资料页、改名、换头像、公开与同步、昵称与备注名 */
@RunWith(RobolectricTestRunner.class)
public class CircleSettingsJobsTest {

	@Before
	public void setUp() {
		// Runs before every test, and every fixture call below assumes it has already happened.
		Env.up();
	}

	/** F18 圈子资料：名称、关系、全名、圈主、标签（加一空行）；圈主可改；二维码与个人设置的入口 */
	@Test
	public void circleProfile() throws Exception {
		Env.register("13000062101", "甲一", PWD);
		// circle returns the new circle's id, which is later used for the modify upload and to
		// check the extra passed to the contact-settings screen.
		int id = circle("13000062101", "资料圈");
		// The tag is uploaded to the server before the screen opens, so the profile must show it
		// when it loads.
		upload("13000062101", "circle/modify.json?circleId=" + id,
				"{\"circleTags\":[{\"dataType\":1,\"tagName\":\"行业\",\"tagValue\":\"教育\"}]}");
		CircleDetailActivity c = openCircle(contacts("13000062101", 1), 1);
		profile(c);
		View v = c.getWindow().getDecorView();
		// Relation and full name are never set in this test, so they come from circle's creation;
		// the full name is the circle name followed by a fixed suffix.
		assertEquals("同事", text(v, R.id.tv_circle_relation));
		assertEquals("资料圈公司", text(v, R.id.tv_full_name));
		assertEquals("甲一", text(v, R.id.tv_owner_name));
		LinearLayout tags = c.findViewById(R.id.ll_tag_item);
		// One tag was uploaded yet two children are expected, the second being the added blank
		// row, so the uploaded tag is at index 0.
		assertEquals(2, tags.getChildCount());
		assertEquals("行业", text(tags.getChildAt(0), R.id.tv_tag_key));
		assertEquals("教育", text(tags.getChildAt(0), R.id.tv_tag_value));
		// Visible because the signed-in user owns the circle; shareAndSync checks that the same
		// view is GONE for a plain member.
		assertEquals(View.VISIBLE, c.findViewById(R.id.set_more_name).getVisibility());
		c.findViewById(R.id.rl_circle_qrcode).performClick();
		// getNextStartedActivity removes the recorded intent, so the next click's intent is read
		// on its own.
		assertEquals(QrcodeActivity.class.getName(), shadowOf(c).getNextStartedActivity().getComponent().getClassName());
		c.findViewById(R.id.rl_contact_set).performClick();
		// The contact-settings screen gets the circle id as an int extra; a missing extra would
		// read as the default 0.
		assertEquals(id, shadowOf(c).getNextStartedActivity().getIntExtra("circleId", 0));
	}

	/** F19 圈主改圈子名称：不能为空；成功后存库、资料页与标题随之更新 */
	@Test
	public void renameCircle() throws Exception {
		Env.register("13000062201", "甲二", PWD);
		int id = circle("13000062201", "旧名圈");
		CircleDetailActivity c = openCircle(contacts("13000062201", 1), 1);
		profile(c);
		// Read before renaming so the test can show that the rename also changes circle_code.
		String code = db("select circle_code from t_circle");
		c.findViewById(R.id.rl_circle_name).performClick();
		CircleDataEditActivity e = Env.next(c);
		EditText value = e.findViewById(R.id.et_value);
		assertEquals("旧名圈", value.getText().toString());
		// An empty name must be refused with a toast, and the same edit screen is then used for
		// the valid attempt.
		value.setText("");
		e.findViewById(R.id.btn_right).performClick();
		toast("请输入圈子名称");
		value.setText("新名圈");
		e.findViewById(R.id.btn_right).performClick();
		toast("修改圈子名称成功");
		// The edit screen returns 2401 and finishes; the detail screen later reports the same
		// code, passing the change on to its own caller.
		assertEquals(2401, shadowOf(e).getResultCode());
		assertTrue(e.isFinishing());
		assertEquals("新名圈", db("select circle_name from t_circle where circle_id=?", id));
		assertNotEquals(code, db("select circle_code from t_circle"));
		// back hands the edit result to the detail screen; the title updates later, so the test
		// waits with idleUntil instead of asserting at once.
		back(c, e);
		Env.idleUntil(() -> "新名圈".equals(text(c.getWindow().getDecorView(), R.id.tv_title)));
		assertEquals("新名圈", text(c.getWindow().getDecorView(), R.id.tv_circle_name));
		assertEquals(2401, shadowOf(c).getResultCode());
	}

	/** F20 圈主换圈子头像：相册或相机，再裁剪（都是别的应用，由测试作答），上传后存下 */
	@Test
	public void circlePhoto() throws Exception {
		// The expected capture file lives in the external storage directory, so storage is
		// reported mounted before the camera option is chosen.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Env.register("13000062301", "甲三", PWD);
		Env.register("13000062302", "乙三", PWD);
		int id = circle("13000062301", "头像圈");
		// A second member is added so the new image can be checked through that member's circle
		// sync at the end.
		member("13000062301", id, "13000062302", "乙三");
		CircleDetailActivity c = openCircle(contacts("13000062301", 1), 1);
		profile(c);
		c.findViewById(R.id.displayPhoto).performClick();
		// In the photo chooser, item 1 starts the camera and item 0 the gallery, as the asserted
		// intent actions show.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent camera = shadowOf(c).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		assertNotNull(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
		// The camera result carries no data intent, so the activity must crop the file it named
		// itself, which is why the crop request's data is faceImage.jpg under external storage.
		shadowOf(c).receiveResult(camera, Activity.RESULT_OK, null);
		assertEquals(Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "faceImage.jpg")),
				shadowOf(c).getNextStartedActivity().getData());
		c.findViewById(R.id.displayPhoto).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent gallery = shadowOf(c).getNextStartedActivity();
		assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
		assertEquals("image/*", gallery.getType());
		// The gallery returns this content URI, and the crop intent must carry it unchanged as its
		// data.
		Uri picked = Uri.parse("content://media/external/images/media/7");
		shadowOf(c).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(picked));
		Intent crop = shadowOf(c).getNextStartedActivity();
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		assertEquals(picked, crop.getData());
		// The crop is asked for 128 pixels of width, so the returned bitmap is built at 128 by 128
		// to match.
		assertEquals(128, crop.getIntExtra("outputX", 0));
		Bitmap bitmap = Bitmap.createBitmap(128, 128, Bitmap.Config.ARGB_8888);
		// The cropped bitmap comes back in the data extra, and receiving it starts the upload
		// whose success toast follows.
		shadowOf(c).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", bitmap));
		toast("圈子头像上传成功");
		assertEquals(2501, shadowOf(c).getResultCode());
		String photo = db("select circle_image from t_circle where circle_id=?", id);
		// circle_image holds a file name relative to the app's files directory, and that file must
		// exist.
		assertTrue(new File(c.getFilesDir(), photo).exists());
		// Seen through the other member's sync, the first circle's imageChangeTime must equal the
		// local image_change_time; the long is turned into a string because db returns text.
		JSONObject synced = as("13000062302", "circle/sync").getJSONArray("circles").getJSONObject(0);
		assertEquals(db("select image_change_time from t_circle"), "" + synced.getLong("imageChangeTime"));
		assertTrue(synced.getString("circleImage").endsWith(".jpg"));
	}

	/** 成员乙（p02）登录，打开甲（p01）的圈子，等资料页载入 */
	private static CircleDetailActivity asMember(String p) throws Exception {
		// Phone numbers are the prefix plus a two-digit suffix, so each caller's prefix gets its
		// own owner and member accounts.
		Env.register(p + "01", "甲", PWD);
		Env.register(p + "02", "丁四", PWD);
		// The membership is created on the server before the member opens the contacts tab, so the
		// tab's first load already lists the circle.
		member(p + "01", circle(p + "01", "设置圈"), p + "02", "丁四");
		CircleDetailActivity c = openCircle(contacts(p + "02", 1), 1);
		profile(c);
		return c;
	}

	/** F21 我在圈子里的公开信息与同步设置；成员看到的资料页不能修改 */
	@Test
	public void shareAndSync() throws Exception {
		CircleDetailActivity c = asMember("130000624");
		// A member sees no edit marker, and tapping the name starts nothing, unlike the owner in
		// circleProfile.
		assertEquals(View.GONE, c.findViewById(R.id.set_more_name).getVisibility());
		c.findViewById(R.id.rl_circle_name).performClick();
		assertNull(shadowOf(c).getNextStartedActivity());
		c.findViewById(R.id.rl_contact_set).performClick();
		CircleContactSetActivity set = Env.next(c);
		// Share-all is stored as share_type 2 locally, and the owner's member sync below must
		// report the same shareType for this member.
		set.findViewById(R.id.tv_info_all).performClick();
		toast("修改公开信息成功");
		assertEquals(2301, shadowOf(set).getResultCode());
		// Query template for the member's own contact row; %s names the column to read.
		String mine = "select %s from t_contact k join t_user u on k.user_id=u.user_id where login_name='13000062402'";
		assertEquals("2", db(String.format(mine, "share_type")));
		JSONArray rows = as("13000062401", "member/sync", "circleId", db("select circle_id from t_circle")).getJSONArray("updated");
		for (int i = 0; i < rows.length(); i++)
			if (rows.getJSONObject(i).getJSONObject("user").getString("loginName").equals("13000062402"))
				assertEquals(2, rows.getJSONObject(i).getInt("shareType"));
		// Turning sync off returns 2401, unlike the share change's 2301, and stores sync_status 0
		// on the circle.
		set.findViewById(R.id.tv_sync_false).performClick();
		toast("修改同步设置成功");
		assertEquals(2401, shadowOf(set).getResultCode());
		assertEquals("0", db("select sync_status from t_circle"));
	}

	/** F22 我在圈子里的昵称与圈子备注名 */
	@Test
	public void nicknames() throws Exception {
		CircleDetailActivity c = asMember("130000625");
		c.findViewById(R.id.rl_contact_set).performClick();
		CircleContactSetActivity set = Env.next(c);
		// Both edits open CircleContactSetEditActivity, and the title tells which field is being
		// edited.
		set.findViewById(R.id.rl_nickname).performClick();
		CircleContactSetEditActivity e = Env.next(set);
		assertEquals("昵称修改", text(e.getWindow().getDecorView(), R.id.tv_title));
		((EditText) e.findViewById(R.id.et_value)).setText("小丁");
		e.findViewById(R.id.btn_right).performClick();
		toast("修改昵称成功");
		// Nickname edits return 2301 like the share change, while circle-nickname edits return
		// 2401 like the sync change.
		assertEquals(2301, shadowOf(e).getResultCode());
		assertTrue(e.isFinishing());
		assertEquals("小丁", db("select user_nick from t_contact k join t_user u on k.user_id=u.user_id where login_name='13000062502'"));
		back(set, e);
		// The settings screen shows the new value only after the result arrives, so the test waits
		// for it.
		Env.idleUntil(() -> "小丁".equals(text(set.getWindow().getDecorView(), R.id.tv_nickname_value)));
		set.findViewById(R.id.rl_circle_nickname).performClick();
		CircleContactSetEditActivity e2 = Env.next(set);
		((EditText) e2.findViewById(R.id.et_value)).setText("我的圈");
		e2.findViewById(R.id.btn_right).performClick();
		toast("修改圈子备注名成功");
		assertEquals(2401, shadowOf(e2).getResultCode());
		// The circle remark name is stored on t_circle, whereas the nickname above lives on the
		// member's contact row.
		assertEquals("我的圈", db("select circle_nick from t_circle"));
		back(set, e2);
		Env.idleUntil(() -> "我的圈".equals(text(set.getWindow().getDecorView(), R.id.tv_circle_nickname_value)));
	}
}
