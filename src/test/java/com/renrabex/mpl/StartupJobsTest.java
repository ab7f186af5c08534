/*
 * Checks application start-up: the Application's preference files, database and first service
 * (A1), where the splash screen sends the user (A2), the site addresses fetched at the splash (A3)
 * and the upgrade of an old database (A4). Every test runs after Env.up. The helper splashGoesTo
 * builds a fresh MainActivity, steps the main looper across the 1.5 s mark and returns the class
 * that was started. The tests change static preferences and the database held by
 * RenraBexApplication, so the order of steps inside each test matters.
 */
package com.renrabex.mpl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.util.Log;

import com.renrabex.mpl.service.ContactService;
import com.renrabex.mpl.testutil.Env;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 启动：应用初始化、闪屏的去向、站点地址、数据库升级（A1–A4）
 */
@RunWith(RobolectricTestRunner.class)
public class StartupJobsTest {
	/**
	 * The Robolectric application is cast to the app's own class so that the test can read
	 * personContactList and call onCreate again directly.
	 */
	private final RenraBexApplication app = (RenraBexApplication) RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		Env.up();
	}

	@Test // A1 应用启动：两个偏好文件、按建表脚本建库（版本3、WAL）、启动 ContactService
	public void appStart() {
		// getNextStartedService pops the first service started during application creation, so
		// this passes only if ContactService was started before any other service.
		assertEquals(ContactService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		// Values are written through the static handles and read back by file name, which proves
		// that sharedPreferences uses the "renraBex" file and dataSharedPreferences uses the
		// "data" file.
		RenraBexApplication.sharedPreferences.edit().putString("lastPhone", "1").commit();
		RenraBexApplication.dataSharedPreferences.edit().putString("x", "2").commit();
		assertEquals("1", app.getSharedPreferences("renraBex", 0).getString("lastPhone", null));
		assertEquals("2", app.getSharedPreferences("data", 0).getString("x", null));
		SQLiteDatabase db = RenraBexApplication.databaseHelper.getReadableDatabase();
		assertEquals(3, db.getVersion());
		assertTrue(db.isWriteAheadLoggingEnabled());
		// The cursor is closed without being read. The query only has to compile, and rawQuery
		// would throw if t_user had no last_sync_relation_time column.
		db.rawQuery("select last_sync_relation_time from t_user", null).close();
	}

	@Test // A2 闪屏 1.5 秒后：首次运行或刚升到版本13→引导页；没有 token→登录页；有→主界面；被带到前台时直接结束
	public void splashRouting() {
		SharedPreferences prefs = RenraBexApplication.sharedPreferences;
		// With no isFirstIn or oldVersion stored yet, the splash must go to the guide.
		assertEquals(GuideActivity.class.getName(), splashGoesTo());
		// Even after the first run, a stored oldVersion of 12 still leads to the guide; only 13,
		// in the next step, stops it.
		prefs.edit().putBoolean("isFirstIn", false).putInt("oldVersion", 12).commit();
		assertEquals(GuideActivity.class.getName(), splashGoesTo());
		prefs.edit().putInt("oldVersion", 13).commit();
		assertEquals(LoginActivity.class.getName(), splashGoesTo());
		// Once a token is stored, the same preferences route to ListTabActivity instead of
		// LoginActivity.
		prefs.edit().putString("token", "t").commit();
		assertEquals(ListTabActivity.class.getName(), splashGoesTo());
		Intent front = new Intent(app, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
		// With FLAG_ACTIVITY_BROUGHT_TO_FRONT, create() alone is enough: the activity is already
		// finishing, with no wait for the splash delay.
		assertTrue(Robolectric.buildActivity(MainActivity.class, front).create().get().isFinishing());
	}

	@Test // A3 闪屏向 route.example 要主站和图片站的地址（issue 4 的测试）
	public void siteInfoSetsAddresses() throws Exception {
		// Both static addresses are cleared first, so the wait below can only end after the splash
		// has fetched and stored them again.
		RenraBexApplication.URL = RenraBexApplication.IMG_URL = null;
		Robolectric.buildActivity(MainActivity.class).setup();
		// The wait ends on IMG_URL only; URL is expected to be set by then as well.
		Env.idleUntil(() -> RenraBexApplication.IMG_URL != null);
		assertEquals("http://service.app.example", RenraBexApplication.URL);
		assertEquals("http://img.app.example", RenraBexApplication.IMG_URL);
	}

	@Test // A4 库还是版本1时启动：依次执行两个升级脚本、重建表并清掉 token，闪屏转到登录页
	public void upgradeAtStartForcesLogin() throws Exception {
		// ContactService 启动时的工作线程用完数据库后再换旧库
		Env.idleUntil(() -> app.personContactList != null && DatabaseUtils.queryNumEntries(
				RenraBexApplication.databaseHelper.getReadableDatabase(), "t_tag_config") > 0);
		// Closing the helper lets the file be deleted and replaced. The wait above keeps
		// ContactService's start-up work from still using the database at that moment.
		RenraBexApplication.databaseHelper.close();
		app.deleteDatabase("renrabex.db");
		// A version-1 file with a single t_user row gives the upgrade real data to drop.
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("renrabex.db"), null);
		old.execSQL("create table t_user (user_id integer, login_name text)");
		old.execSQL("insert into t_user values (1, '13000000000')");
		old.setVersion(1);
		old.close();
		RenraBexApplication.sharedPreferences.edit().putString("token", "t").putBoolean("isFirstIn", false)
				.putInt("oldVersion", 13).commit();
		// Rerunning onCreate opens the replaced file, so the upgrade runs from version 1 up to 3
		// with the token still stored.
		app.onCreate();
		assertNull(RenraBexApplication.sharedPreferences.getString("token", null));
		assertEquals(3, RenraBexApplication.databaseHelper.getReadableDatabase().getVersion());
		List<String> read = new ArrayList<>();
		// No DatabaseHelper log line may be at ERROR level. containsAll only checks that both
		// script paths were logged, regardless of their order or of any other lines.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("DatabaseHelper")) {
			assertNotEquals(Log.ERROR, item.type);
			read.add(item.msg);
		}
		assertTrue(read.containsAll(Arrays.asList("路径:/conf/renrabex_update_1.sql", "路径:/conf/renrabex_update_2.sql")));
		// An empty t_user shows that the table was rebuilt rather than kept with its old row.
		assertEquals(0, DatabaseUtils.queryNumEntries(RenraBexApplication.databaseHelper.getReadableDatabase(), "t_user"));
		assertEquals(LoginActivity.class.getName(), splashGoesTo());
	}

	/** 打开闪屏，1.5 秒前不动，之后结束并打开下一个界面 */
	private String splashGoesTo() {
		// After 1400 ms nothing may have started. After a further 100 ms (1500 ms in total) the
		// splash must be finishing and must have started the next screen.
		MainActivity splash = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1400));
		assertNull(shadowOf(splash).peekNextStartedActivity());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertTrue(splash.isFinishing());
		// getNextStartedActivity pops the intent, so each call of splashGoesTo reads only its own
		// splash's start.
		return shadowOf(splash).getNextStartedActivity().getComponent().getClassName();
	}
}
