/*
 * Shows the waiting screen while a free call is set up. It reads name, circleId and contactId from
 * the launching intent, shows the name and loads a photo. When circleId is non-zero the photo
 * comes from a file named in the local circle-contact row; otherwise it comes from the system
 * Contacts photo. It plays a waiting tone and pulses the tip text. The close button stops the
 * tone, finishes and cancels the call. The static instance is set while the screen is alive, so a
 * 30-second timer only reports failure and closes if the screen is still up.
 */
package com.renrabex.mpl;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.renrabex.mpl.dao.ContactDao;
import com.renrabex.mpl.network.CallBackInterface;
import com.renrabex.mpl.service.PersonContactsManager;
import com.renrabex.mpl.utils.StringUtils;
import com.renrabex.mpl.widget.CircleImageView;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * 免费电话拨号界面
 */
public class RenrabexCallActivity extends Activity {
	private static final String TAG = "RenrabexCallActivity";
	private Button bClose;
	private TextView tvCallName;
	private TextView tvCallBackTips;
	private CircleImageView civDisplayPhoto;
	/**
	 * 0, the intent default, selects the system address-book branch instead of the circle
	 * database.
	 */
	private int circleId;
	/**
	 * Set in onCreate and cleared in onDestroy; the delayed timeout checks it.
	 */
	public static RenrabexCallActivity instance = null;
	private Handler handler = new Handler();
	private long contactId;
	public int sourceid;
	private MediaPlayer player;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.renrabex_call);
		instance = this;
		tvCallBackTips = (TextView) findViewById(R.id.tv_call_back_tips);
		civDisplayPhoto = (CircleImageView) findViewById(R.id.civ_display_photo);
		tvCallName = (TextView) findViewById(R.id.tv_call_name);
		bClose = (Button) findViewById(R.id.b_close);
		// 加载用户数据
		Intent intent = getIntent();
		if (intent != null) {
			String name = intent.getStringExtra("name");
			tvCallName.setText(name);
			circleId = intent.getIntExtra("circleId", 0);
			contactId = intent.getLongExtra("contactId", 0);
			SQLiteDatabase db = RenraBexApplication.databaseHelper
					.getReadableDatabase();
			if (circleId != 0) {
				// 查询本地数据库
				ContactDao contactDao = new ContactDao();
				// The user_photo column holds a file name in the app's private storage, which
				// openFileInput resolves.
				Cursor cur = contactDao.queryCircleContactByInfo(db, circleId,
						contactId);
				try {
					// Only the first matching row is used; with no rows the default image stays.
					if (cur.moveToFirst()) {
						String photoName = cur.getString(cur
								.getColumnIndex("user_photo"));
						if (!StringUtils.isNull(photoName)) {
							try {
								InputStream fis = openFileInput(photoName);
								if (fis != null) {
									Drawable drawable = Drawable
											.createFromStream(fis, name);
									civDisplayPhoto.setImageDrawable(drawable);
									fis.close();
								}
							} catch (FileNotFoundException e) {
								Log.e(TAG, "用户头像读取出错", e);
							} catch (IOException e) {
								Log.e(TAG, "用户头像读取出错", e);
							}
						}
					}
				} finally {
					if (cur != null) {
						cur.close();
					}
				}
			} else {
				ContentResolver cr = getContentResolver();
				PersonContactsManager pcm = new PersonContactsManager(cr);
				Cursor cur = pcm.queryContact(contactId);
				try {
					if (cur.moveToFirst()) {
						// Builds the contact's content URI from contactId;
						// openContactPhotoInputStream returns null when the contact has no photo,
						// leaving the default image.
						Uri uri = ContentUris.withAppendedId(
								ContactsContract.Contacts.CONTENT_URI, contactId);
						InputStream input = ContactsContract.Contacts
								.openContactPhotoInputStream(cr, uri);
						if (input != null) {
							Drawable drawable = Drawable.createFromStream(
									input, name);
							civDisplayPhoto.setImageDrawable(drawable);
							try {
								input.close();
							} catch (IOException e) {
								Log.e(TAG, "用户头像读取出错", e);
							}
						}
					}
				} finally {
					if (cur != null) {
						cur.close();
					}
				}
			}

		}
		// 文字闪动效果
		AlphaAnimation animation = new AlphaAnimation(0.1f, 1.0f);
		// Alpha runs from 0.1 to 1.0 over 3 s and then back, repeating forever, so the text fades
		// in and out on a 6-second cycle.
		animation.setDuration(3000);
		animation.setRepeatCount(Animation.INFINITE);
		animation.setRepeatMode(Animation.REVERSE);
		tvCallBackTips.startAnimation(animation);
		bClose.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Stopping first ends the tone at once; the player is released in onDestroy.
				if (player != null) {
					player.stop();
				}
				finish();
				// Tells the call service to cancel the call that this screen is waiting on.
				CallBackInterface cbi = new CallBackInterface(
						RenrabexCallActivity.this, null);
				cbi.cancelCall();
			}
		});
		// create() returns a prepared player, so start() can follow directly.
		player = MediaPlayer.create(this, R.raw.renrabex_call_waiting);
		player.setAudioStreamType(android.media.AudioManager.STREAM_MUSIC);
		player.setVolume(1, 1);
		player.start();
		// instance was assigned above, so the timeout is always scheduled.
		if (instance != null) {
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					// Only acts if onDestroy has not run, since onDestroy clears instance; a
					// screen that is already closed shows no toast.
					if (instance != null) {
						Toast.makeText(RenrabexCallActivity.this, "拨号失败，请重试",
								Toast.LENGTH_LONG).show();
						finish();
					}
				}
			}, 30 * 1000);
		}
	}

	@Override
	protected void onDestroy() {
		// Clearing instance turns the still-pending timeout into a no-op.
		instance = null;
		// Stops the waiting tone however the screen ends (close, back key or timeout) and frees the
		// player.
		if (player != null) {
			player.release();
		}
		super.onDestroy();
	}
}
