/*
 * Tests the "me" tab of ListTabActivity: the profile header and tool grid, editing the profile
 * through EditPersonActivity and AddTagActivity, and changing the avatar through gallery, crop and
 * camera intents. MeFixture.meTab yields a signed-in activity already on that tab. Env.next takes
 * the screens the app starts, and receiveResult feeds back the answers of activities outside the
 * app. Assertions cover the screen, the local database through the DAOs and, for the avatar, the
 * image stored on the server.
 */
package com.renrabex.mpl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renrabex.mpl.dao.UserDao;
import com.renrabex.mpl.dao.UserPhoneDao;
import com.renrabex.mpl.network.HttpClientUtils;
import com.renrabex.mpl.po.User;
import com.renrabex.mpl.testutil.AccountFixture;
import com.renrabex.mpl.testutil.Env;
import com.renrabex.mpl.testutil.MeFixture;


import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.URL;
import java.util.Arrays;
import java.util.concurrent.Callable;

/**
 * “我”标签：资料头与工具格（H1）、编辑个人资料（H2）、更换头像（H3）
 */
@RunWith(RobolectricTestRunner.class)
public class MeJobsTest {

	@Before
	public void setUp() {
		Env.up();
	}

	// H1 资料头显示姓名、号码；工具格每一项打开各自的界面
	@Test
	public void meTabShowsProfileAndOpensEachTool() throws Exception {
		ListTabActivity tab = MeFixture.meTab("13000070001", "我一号");
		assertEquals("13000070001", ((TextView) tab.findViewById(R.id.tv_phone)).getText().toString());
		GridView grid = (GridView) tab.findViewById(R.id.tool_gridview);
		// There are seven tools, and the screens array gives the activity each grid position must
		// open, in order.
		assertEquals(7, grid.getAdapter().getCount());
		assertEquals(View.GONE, tab.findViewById(R.id.dot_ll).getVisibility());
		Class<?>[] screens = { CallSetActivity.class, ScoreActivity.class, QrcodeActivity.class,
				RegisterStep1Activity.class, ResetPasswordActivity.class, ContactManageActivity.class, AboutActivity.class };
		for (int i = 0; i < screens.length; i++) {
			// Each item view is built from the adapter, so performItemClick gets a real view with
			// both position and id equal to i.
			View item = grid.getAdapter().getView(i, null, grid);
			grid.performItemClick(item, i, i);
			// peek leaves the intent queued for Env.next, which takes it; that is why the queue is
			// empty after the loop.
			Intent intent = shadowOf(tab).peekNextStartedActivity();
			assertEquals(screens[i].getName(), intent.getComponent().getClassName());
			// Positions 2, 3 and 4 carry extras: the user object, the changeNum operation and the
			// phone number.
			if (i == 2)
				assertEquals("我一号", ((User) intent.getSerializableExtra("user")).getUserName());
			if (i == 3)
				assertEquals("changeNum", intent.getStringExtra("operation"));
			if (i == 4)
				assertEquals("13000070001", intent.getStringExtra("phone"));
			assertNotNull(Env.next(tab));
		}
		assertNull(shadowOf(tab).getNextStartedActivity());
	}

	// H2 编辑资料：空姓名被拦下；改姓名、性别、加号码和标签，保存后“我”页刷新，本地库随服务器回复更新
	@Test
	public void editProfileSavesNameSexPhonesAndTags() throws Exception {
		final ListTabActivity tab = MeFixture.meTab("13000070002", "我二号");
		tab.findViewById(R.id.rl_contact_data).performClick();
		// The edit request is kept so its result can later be delivered to the tab.
		Intent editIntent = shadowOf(tab).peekNextStartedActivity();
		final EditPersonActivity edit = Env.next(tab);
		// The save button only gets its listener once the edit screen is ready.
		Env.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return edit.findViewById(R.id.btn_right).hasOnClickListeners();
			}
		});
		EditText name = (EditText) edit.findViewById(R.id.et_person_name);
		// An empty name is rejected with a toast and nothing is saved.
		name.setText("");
		edit.findViewById(R.id.btn_right).performClick();
		assertEquals("请输入用户姓名", ShadowToast.getTextOfLatestToast());

		edit.findViewById(R.id.add_tag).performClick();
		Intent tagIntent = shadowOf(edit).peekNextStartedActivity();
		assertEquals(AddTagActivity.class.getName(), tagIntent.getComponent().getClassName());
		final AddTagActivity addTag = Env.next(edit);
		// Called directly so that whatever the screen does on gaining focus has run before the
		// fields are filled.
		addTag.onWindowFocusChanged(true);
		((EditText) addTag.findViewById(R.id.tag_name)).setText("公司");
		((EditText) addTag.findViewById(R.id.tag_value)).setText("人人公司");
		// add_tag puts the typed pair into the list, and btn_right then returns it and finishes
		// the screen.
		addTag.findViewById(R.id.add_tag).performClick();
		addTag.findViewById(R.id.btn_right).performClick();
		Env.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return addTag.isFinishing();
			}
		});
		// AddTagActivity's own result code is passed back, with no data intent.
		shadowOf(edit).receiveResult(tagIntent, shadowOf(addTag).getResultCode(), null);
		final LinearLayout tags = (LinearLayout) edit.findViewById(R.id.ll_tag_item);
		Env.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return tags.getChildCount() == 1;
			}
		});
		assertEquals("人人公司", ((TextView) tags.getChildAt(0).findViewById(R.id.tv_tag_value)).getText().toString());

		name.setText("我二号改");
		edit.findViewById(R.id.iv_person_sex_female).performClick();
		LinearLayout phones = (LinearLayout) edit.findViewById(R.id.ll_phone);
		phones.findViewById(R.id.add_item).performClick();
		((EditText) phones.getChildAt(phones.getChildCount() - 1).findViewById(R.id.label_content)).setText("13000070992");
		// A snapshot taken before saving, so the server's times can be compared afterwards.
		User before = AccountFixture.me();
		edit.findViewById(R.id.btn_right).performClick();
		Env.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return edit.isFinishing();
			}
		});
		assertEquals("修改个人信息成功", ShadowToast.getTextOfLatestToast());
		// 2101 is the result code the tab reacts to below by reloading the profile.
		assertEquals(2101, shadowOf(edit).getResultCode());
		// 本地库记下服务器的新修改时间，创建时间不变
		User saved = AccountFixture.me();
		assertEquals(before.getCreateTime(), saved.getCreateTime());
		assertTrue(saved.getUpdateTime() > before.getUpdateTime());

		shadowOf(tab).receiveResult(editIntent, 2101, null);
		final TextView shown = (TextView) tab.findViewById(R.id.tv_person_name);
		Env.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return shown.getText().toString().equals("我二号改");
			}
		});
		// Index 2 of getCompoundDrawables is the right-hand drawable.
		assertNotNull(shown.getCompoundDrawables()[2]);
		SQLiteDatabase db = RenraBexApplication.databaseHelper.getReadableDatabase();
		User stored = AccountFixture.me();
		assertEquals("我二号改", stored.getUserName());
		// The female choice is stored as sex 2.
		assertEquals(2, stored.getSex());
		// The added number is stored as an other phone of the main phone.
		assertEquals("[13000070992]", Arrays.toString(new UserPhoneDao().queryOtherPhonesByMainPhone(db, "13000070002")));
	}

	// H3 换头像：图库选图（图库、裁剪是别的应用，测试替它们回答），上传到服务器并存到本地；拍照一路；无存储卡
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void avatarIsPickedCroppedUploadedAndStored() throws Exception {
		// Storage starts out mounted; it is switched to removed at the end to reach the no-storage
		// message.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		final ListTabActivity tab = MeFixture.meTab("13000070003", "我三号");
		tab.findViewById(R.id.display_photo).performClick();
		// Item 0 of the source dialog is the gallery, and item 1 further down is the camera.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent gallery = shadowOf(tab).getNextStartedActivity();
		assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
		Uri picked = Uri.parse("content://media/external/images/media/7");
		// Plays the gallery's part by returning a content URI that the app must hand on to the
		// crop step.
		shadowOf(tab).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(picked));
		Intent crop = shadowOf(tab).getNextStartedActivity();
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		assertEquals(picked, crop.getData());
		// A solid red 128x128 bitmap, so the served image can be checked by its size and its
		// centre colour.
		Bitmap cropped = Bitmap.createBitmap(128, 128, Bitmap.Config.ARGB_8888);
		cropped.eraseColor(Color.RED);
		// The crop answer returns the bitmap in the data extra, which the app then uploads and
		// saves.
		shadowOf(tab).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", cropped));
		Env.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return "头像上传成功".equals(ShadowToast.getTextOfLatestToast());
			}
		});
		ImageView photo = (ImageView) tab.findViewById(R.id.display_photo);
		assertEquals(cropped, ((BitmapDrawable) photo.getDrawable()).getBitmap());
		String file = new UserDao().queryPhotoByNum(RenraBexApplication.databaseHelper.getReadableDatabase(), "13000070003");
		// The database holds a file name relative to the app's files directory.
		assertTrue(new File(tab.getFilesDir(), file).exists());
		// 服务器存下的头像：再登录一次取 userImage，从图片站取回
		JSONObject user = new JSONObject(HttpClientUtils.normalPost(RenraBexApplication.URL + "/api/user/login.json",
				new BasicNameValuePair("loginName", "13000070003"), new BasicNameValuePair("password", "pass1234")))
				.getJSONObject("user");
		// IMG_URL joined with the userImage path from a fresh login gives the picture the server
		// stored.
		Bitmap served = BitmapFactory.decodeStream(new URL(RenraBexApplication.IMG_URL + user.getString("userImage")).openStream());
		assertEquals(128, served.getWidth());
		int px = served.getPixel(64, 64);
		// Loose thresholds accept a slightly changed pixel while still requiring a clearly red
		// centre.
		assertTrue(Color.red(px) > 240 && Color.green(px) < 16);

		// 拍照：相机写到外部存储的文件，裁剪的就是它；没有存储卡时提示
		tab.findViewById(R.id.display_photo).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent camera = shadowOf(tab).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// The camera returns no data; the app expects the photo in its fixed file on external
		// storage and crops that file.
		shadowOf(tab).receiveResult(camera, Activity.RESULT_OK, null);
		assertEquals(Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "faceImage.jpg")),
				shadowOf(tab).getNextStartedActivity().getData());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		// The same camera result with storage removed shows the toast instead of starting a crop.
		shadowOf(tab).receiveResult(camera, Activity.RESULT_OK, null);
		assertEquals("未找到存储卡，无法存储照片！", ShadowToast.getTextOfLatestToast());
	}
}
