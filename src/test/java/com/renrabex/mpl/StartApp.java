/*
 * Launches the app the way the Android launcher would and saves a picture of each screen it
 * reaches. start brings up the stub environment, builds MainActivity from a MAIN/LAUNCHER intent,
 * moves the main looper past the splash delay and then follows whichever activity the splash
 * started. If that activity is GuideActivity, start clicks skip and follows once more. show lays
 * out each window's decor view at a fixed 480×800 size and writes it as a PNG under target/, named
 * after the activity class.
 */
package com.renrabex.mpl;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.renrabex.mpl.testutil.Env;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;

/**
 * 启动应用（README 的启动命令）：替身服务器与系统 provider 就绪后，像 Android 一样启动入口 MainActivity，
 * 等闪屏结束，打印到达的界面并把它画成 target/ 下的 PNG；到达引导页时像用户一样跳过引导，再显示下一个界面。
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		Env.up();
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		Activity splash = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
		show(splash);
		// 1600 ms is beyond the 1500 ms at which StartupJobsTest expects the splash to start its
		// next screen, so Env.next finds an activity that has already been started.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
		Activity screen = Env.next(splash);
		show(screen);
		if (screen instanceof GuideActivity) {
			screen.findViewById(R.id.guide_skip).performClick();
			show(Env.next(screen));
		}
	}

	private static void show(Activity activity) throws Exception {
		String name = activity.getClass().getSimpleName();
		System.out.println("START: reached " + name);
		View root = activity.getWindow().getDecorView();
		// Exact 480×800 measure specs match the bitmap created below, so every screen is drawn at
		// the same size and nothing falls outside the picture.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The path is relative to the working directory, and FileOutputStream throws if the target
		// directory does not exist there.
		String file = "target/start-" + name + ".png";
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("START: picture of the screen in " + file);
	}
}
