/*
 * Covers two features that are reached only through callers: the SMS compose screen and publishing
 * a timeline post with TimeInterface.createGallery. The post test signs in and creates a circle.
 * It then calls createGallery on a plain thread twice, once with the real circle and once with an
 * id of no circle of the user, and collects every message the Handler receives. Finally it checks
 * what was reported, what the server returned and what t_timeline_post holds.
 */
package com.renrabex.mpl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.TextView;

import com.renrabex.mpl.testutil.CircleFixture;
import com.renrabex.mpl.testutil.Env;
import com.renrabex.time.model.TimeInterface;
import com.renrabex.time.po.TimelinePost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * 没有入口、只有调用方的功能：短信编写页（X1）、发布圈子微帖（X3）
 */
@RunWith(RobolectricTestRunner.class)
public class MiscJobsTest {

	// X1 短信编写页：标题取自 extra；发送按钮没有动作
	@Test
	public void smsScreenShowsTitle() {
		// Built from a bare intent; only the title extra matters here.
		SMSActivity sms = Robolectric.buildActivity(SMSActivity.class,
				new Intent(Intent.ACTION_MAIN).putExtra("title", "群发短信")).setup().get();
		assertEquals("群发短信", ((TextView) sms.findViewById(R.id.tv_title)).getText().toString());
		assertFalse(sms.findViewById(R.id.btn_send).hasOnClickListeners());
		// The left title button finishes the screen.
		sms.findViewById(R.id.ib_left).performClick();
		assertTrue(sms.isFinishing());
	}

	// X3 发布微帖：登录后在工作线程调用，服务器发布、存入 t_timeline_post、通知界面的 Handler；不在圈中时只通知 what 0
	@Test
	public void timelinePostIsPublishedStoredAndReported() throws Exception {
		Env.up();
		Env.register("13000070031", "微帖一", "pass1234");
		final ListTabActivity tab = Env.signIn("13000070031", "pass1234");
		final int circleId = CircleFixture.circle("13000070031", "微帖圈");
		final List<Message> got = new ArrayList<Message>();
		// The handler runs on the main looper, which the test idles while it waits.
		final Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				// Message.obtain copies the message, because the looper recycles the original once
				// handleMessage returns.
				got.add(Message.obtain(msg));
			}
		};
		// The second id names no circle of this user, which leads to the what 0 path.
		for (final int id : new int[] { circleId, 9999 }) {
			// createGallery is called from a worker thread, not the main thread.
			new Thread() {
				public void run() {
					TimeInterface.createGallery(tab, handler, id, "周末爬山", "2026-12-20", null);
				}
			}.start();
			// Each round waits for exactly one more message, so the two results stay in order.
			final int n = got.size() + 1;
			Env.idleUntil(new Callable<Boolean>() {
				public Boolean call() {
					return got.size() == n;
				}
			});
		}
		assertEquals(1, got.get(0).what);
		Bundle data = got.get(0).getData();
		assertEquals("发布成功", data.getString("msg"));
		TimelinePost post = (TimelinePost) data.getSerializable("timeline_post");
		assertEquals("周末爬山", post.getContent());
		Cursor c = RenraBexApplication.databaseHelper.getReadableDatabase().rawQuery(
				"select post_id, circle_id, content, post_date, user_id from t_timeline_post", null);
		assertEquals(1, c.getCount());
		assertTrue(c.moveToFirst());
		// The stored post_id must equal the id in the post the handler received.
		assertEquals(post.getPostId().longValue(), c.getLong(0));
		assertEquals(circleId, c.getInt(1));
		assertEquals("周末爬山", c.getString(2));
		assertEquals("2026-12-20", c.getString(3));
		assertEquals(RenraBexApplication.sharedPreferences.getLong("lastUserId", 0), c.getLong(4));
		c.close();

		assertEquals(0, got.get(1).what);
		// peekData is null because no Bundle was attached to the what 0 message.
		assertNull(got.get(1).peekData());
	}
}
