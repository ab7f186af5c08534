/*
 * Shows one circle's details (photo, names, relation, owner, tags) and lets the circle's owner
 * edit them or replace the photo. onActivityCreated reads the circle and list position from the
 * host activity's intent extras, opens the database on a worker thread, then posts back to fill
 * the views and attach click listeners. Edits run through startActivityForResult, and
 * onActivityResult reloads the fields or the tags depending on the result code. A new photo is
 * picked or shot (request 11 or 12), cropped (request 13), then uploaded on a background thread
 * whose outcome reaches photoHandler as a Message.
 */
package com.renrabex.mpl.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.renrabex.mpl.AddTagActivity;
import com.renrabex.mpl.CircleContactSetActivity;
import com.renrabex.mpl.CircleDataEditActivity;
import com.renrabex.mpl.RenraBexApplication;
import com.renrabex.mpl.QrcodeActivity;
import com.renrabex.mpl.R;
import com.renrabex.mpl.dao.CircleDao;
import com.renrabex.mpl.dao.ContactDao;
import com.renrabex.mpl.dao.TagDao;
import com.renrabex.mpl.network.HttpClientUtils;
import com.renrabex.mpl.po.Circle;
import com.renrabex.mpl.po.CircleTag;
import com.renrabex.mpl.po.SimpleCircle;
import com.renrabex.mpl.utils.FileUtils;
import com.renrabex.mpl.utils.StringUtils;
import com.renrabex.mpl.utils.constant.Constant;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class CircleDataFragment extends Fragment {
	private static final String IMAGE_FILE_NAME = "faceImage.jpg";
	public static final String TAG = "CircleDataFragment";
	private List<CircleTag> circleTagList;
	private View setMoreName;
	private View setMoreRelation;
	private View setMoreFull;
	private ImageView displayPhotoImageView;
	private TextView tvCircleName;
	private TextView tvCircleRelation;
	private TextView tvFullName;
	private TextView tvOwnerName;
	private RelativeLayout rlContactSet;
	private View rlCircleQrcode;
	private View rlCircleName;
	private View rlCircleRelation;
	private View rlFullName;
	private int circleId;
	private long ownerId;
	private ContactDao contactDao;
	private CircleDao circleDao;
	private TagDao tagDao;
	private FragmentActivity fragmentActivity;
	private String managerName;
	private SimpleCircle simpleCircle;
	private Circle circle;
	private LinearLayout llTagItem;
	private LayoutInflater layoutInflater;
	private Bundle bundle;
	private int position;
	/**
	 * Created with no Looper argument, so it posts to the thread that constructed the fragment;
	 * onActivityCreated uses it to run the view work there.
	 */
	private Handler handler = new Handler();
	private View addTag;
	private long loginUserId;
	/**
	 * Written by the upload thread in setImageToView and read by photoHandler when the upload
	 * succeeds.
	 */
	private Bitmap photo;
	/**
	 * Created in setImageToView and dismissed by photoHandler once the upload thread reports back.
	 */
	private SweetAlertDialog sweetAlertDialog;

	/**
	 * Receives the single message sent by the upload thread. what is 1 on success and -1 when the
	 * server rejected the image. It stays at the Message default of 0 when an IOException or
	 * JSONException was caught, which lands in the timeout branch.
	 */
	private Handler photoHandler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			if (sweetAlertDialog != null) {
				sweetAlertDialog.dismiss();
			}
			switch (msg.what) {
			case -1:
				// On -1, obj carries the server's "message" text.
				Toast.makeText(fragmentActivity, msg.obj.toString(), Toast.LENGTH_SHORT).show();
				break;
			case 1:
				Toast.makeText(fragmentActivity, msg.obj.toString(), Toast.LENGTH_SHORT).show();
				if (photo!=null) {
					displayPhotoImageView.setImageBitmap(photo);
				}
				// Result 2501 tells the host activity's caller that the circle photo changed.
				fragmentActivity.setResult(2501);
				break;
			default:
				Toast.makeText(fragmentActivity, "网络连接超时", Toast.LENGTH_SHORT).show();
				break;
			}
			return true;
		}
	});

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager attaches the returned view itself.
		View view = inflater.inflate(R.layout.circle_data, container, false);
		displayPhotoImageView = (ImageView) view.findViewById(R.id.displayPhoto);
		tvCircleName = (TextView) view.findViewById(R.id.tv_circle_name);
		setMoreName = view.findViewById(R.id.set_more_name);
		tvCircleRelation = (TextView) view.findViewById(R.id.tv_circle_relation);
		setMoreRelation = view.findViewById(R.id.set_more_relation);
		tvFullName = (TextView) view.findViewById(R.id.tv_full_name);
		setMoreFull = view.findViewById(R.id.set_more_full);
		tvOwnerName = (TextView) view.findViewById(R.id.tv_owner_name);
		rlContactSet = (RelativeLayout) view.findViewById(R.id.rl_contact_set);
		rlCircleQrcode = view.findViewById(R.id.rl_circle_qrcode);
		rlCircleName = view.findViewById(R.id.rl_circle_name);
		rlCircleRelation = view.findViewById(R.id.rl_circle_relation);
		rlFullName = view.findViewById(R.id.rl_full_name);
		llTagItem = (LinearLayout) view.findViewById(R.id.ll_tag_item);
		addTag = view.findViewById(R.id.add_tag);
		return view;
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		layoutInflater = getLayoutInflater(savedInstanceState);
		fragmentActivity = getActivity();
		circleDao = new CircleDao();
		contactDao = new ContactDao();
		tagDao = new TagDao();
		// Precondition: the activity's intent must carry extras holding a SimpleCircle under
		// "simpleCircle"; getInt gives 0 if "position" is missing.
		bundle = fragmentActivity.getIntent().getExtras();
		simpleCircle = (SimpleCircle) bundle.getSerializable("simpleCircle");
		position = bundle.getInt("position");
		SharedPreferences sharedPreferences = RenraBexApplication.sharedPreferences;
		// Falls back to 0 when no user id was stored, so the owner check below passes only for a
		// circle whose owner id is also 0.
		loginUserId = sharedPreferences.getLong("lastUserId", 0);
		ownerId = simpleCircle.getOwnerId();
		circleId = simpleCircle.getCircleId();
		// Only the database opening runs on this thread; the queries in setValue and setTagsValue
		// run inside the posted Runnable.
		new Thread(new Runnable() {
			@Override
			public void run() {
				final SQLiteDatabase sqLiteDatabase = RenraBexApplication.databaseHelper.getReadableDatabase();
				handler.post(new Runnable() {
					@Override
					public void run() {
						// setValue must come first: it assigns circle, which setTagsValue and the
						// click listeners below dereference.
						setValue(sqLiteDatabase);
						setTagsValue(sqLiteDatabase);
						rlCircleQrcode.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								Intent intent = new Intent(fragmentActivity, QrcodeActivity.class);
								// Forwards the whole original extras bundle, circle included, to
								// the QR code screen.
								intent.putExtras(bundle);
								startActivity(intent);
							}
						});
						// Editing controls are shown and wired only when the logged-in user owns
						// the circle; other users get the read-only view plus the QR code and
						// contact settings.
						if (loginUserId == ownerId) {
							displayPhotoImageView.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
									setPhotoDialog();
								}
							});
							setMoreName.setVisibility(View.VISIBLE);
							setMoreRelation.setVisibility(View.VISIBLE);
							setMoreFull.setVisibility(View.VISIBLE);
							addTag.setVisibility(View.VISIBLE);
							// Every editor is launched with request code 1; onActivityResult
							// chooses what to reload by result code, not request code.
							rlCircleName.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
									Intent intent = new Intent(fragmentActivity, CircleDataEditActivity.class);
									intent.putExtra("title", "圈子名称");
									intent.putExtra("key", "circleName");
									intent.putExtra("circleId", circleId);
									intent.putExtra("value", circle.getCircleName());
									startActivityForResult(intent, 1);
								}
							});
							rlCircleRelation.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
									Intent intent = new Intent(fragmentActivity, CircleDataEditActivity.class);
									intent.putExtra("title", "圈子关系");
									intent.putExtra("key", "relation");
									intent.putExtra("circleId", circleId);
									intent.putExtra("value", circle.getRelation());
									startActivityForResult(intent, 1);
								}
							});
							rlFullName.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
									Intent intent = new Intent(fragmentActivity, CircleDataEditActivity.class);
									intent.putExtra("title", "圈子全名");
									intent.putExtra("key", "fullName");
									intent.putExtra("circleId", circleId);
									intent.putExtra("value", circle.getFullName());
									startActivityForResult(intent, 1);
								}
							});

							addTag.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
									Intent intent = new Intent(fragmentActivity, AddTagActivity.class);
									Bundle bundle = new Bundle();
									// The cast assumes the DAO's list implementation is
									// Serializable; this local bundle shadows the field of the
									// same name.
									bundle.putSerializable("circleTagList", (Serializable) circleTagList);
									bundle.putInt("circleId", circleId);
									intent.putExtras(bundle);
									startActivityForResult(intent, 1);
								}
							});
						}
						rlContactSet.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								Intent intent = new Intent(fragmentActivity, CircleContactSetActivity.class);
								intent.putExtra("circleId", circle.getCircleId());
								startActivityForResult(intent, 1);
							}
						});
					}
				});
			}
		}).start();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Skips everything once the fragment is detached, since the views and fragmentActivity are
		// then stale.
		if (isAdded()) {
			// The photo steps run only for a non-cancelled result; the reload checks below do not
			// depend on this test.
			if (resultCode != Activity.RESULT_CANCELED) {
				switch (requestCode) {
				case 11:
					// Gallery pick: the chosen image's content URI goes straight to cropping.
					startPhotoZoom(data.getData());
					break;
				case 12:
					// Camera shot: the image was written to faceImage.jpg on external storage
					// through EXTRA_OUTPUT, so it is read from that file rather than from data.
					if (FileUtils.hasSDCard()) {
						File file = new File(Environment.getExternalStorageDirectory(), IMAGE_FILE_NAME);
						startPhotoZoom(Uri.fromFile(file));
					} else {
						Toast.makeText(fragmentActivity, "未找到存储卡，无法存储照片！", Toast.LENGTH_SHORT).show();
					}
					break;
				case 13:
					// Crop result: the cropped bitmap travels in data's extras.
					if (data != null) {
						setImageToView(data);
					}
					break;
				default:
					break;
				}
			}
			// Result 2401 reloads the circle fields and photo; 2701 reloads only the tag rows.
			if (resultCode == 2401) {
				SQLiteDatabase sqLiteDatabase = RenraBexApplication.databaseHelper.getReadableDatabase();
				setValue(sqLiteDatabase);
			}
			if (resultCode == 2701) {
				SQLiteDatabase sqLiteDatabase = RenraBexApplication.databaseHelper.getReadableDatabase();
				setTagsValue(sqLiteDatabase);
			}
			// Passes each result code on to the host activity's own caller.
			fragmentActivity.setResult(resultCode);
		}
	}

	/**
	 * Reads the circle (keyed by circle id and the logged-in user), its stored photo file name and
	 * the owner's contact row, then fills the header views. The owner name prefers user_nick and
	 * falls back to user_name. If no contact row exists, managerName keeps its previous value,
	 * which is null on the first call.
	 */
	private void setValue(SQLiteDatabase sqLiteDatabase) {

		circle = circleDao.queryCircleByCircleId(sqLiteDatabase, simpleCircle.getCircleId(), loginUserId);
		String photo = circleDao.queryPhotoByCircleId(sqLiteDatabase, simpleCircle.getCircleId());
		Cursor cursor = contactDao.queryContactByInfo(sqLiteDatabase, circle.getCircleId(), ownerId);
		try {
			if (cursor.moveToFirst()) {
				managerName = cursor.getString(cursor.getColumnIndex("user_nick"));
				if (StringUtils.isNull(managerName)) {
					managerName = cursor.getString(cursor.getColumnIndex("user_name"));
				}
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		// A stored photo name refers to a file in the app's private file storage, written by
		// FileUtils.savePhoto during an upload.
		if (!StringUtils.isNull(photo)) {
			InputStream is = null;
			try {
				is = fragmentActivity.openFileInput(photo);
			} catch (FileNotFoundException e) {
				Log.e(TAG, "用户头像读取出错", e);
			}
			Drawable drawable = Drawable.createFromStream(is, photo);
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					Log.e(TAG, "用户头像读取出错", e);
				}
			}
			displayPhotoImageView.setImageDrawable(drawable);
		} else {
			// With no stored photo, the list position picks a default image: position 3 with an
			// array of length 5 shows the fourth entry. A position past the end leaves the image
			// as it was.
			if (position < Constant.DEFAULT_CIRCLE_PHOTO.length) {
				displayPhotoImageView.setImageResource(Constant.DEFAULT_CIRCLE_PHOTO[position]);
			}
		}
		tvFullName.setText(circle.getFullName());
		tvCircleName.setText(circle.getCircleName());
		tvCircleRelation.setText(circle.getRelation());
		tvOwnerName.setText(managerName);
	}

	@SuppressLint("InflateParams")
	private void setTagsValue(SQLiteDatabase sqLiteDatabase) {
		// Clears the container first so repeated reloads do not duplicate rows, then adds one
		// key/value row per tag. After the tags it always appends one more unfilled row, so two
		// tags give three rows and no tags give one.
		circleTagList = tagDao.queryCircleTagByCircleId(sqLiteDatabase, circle.getCircleId());
		llTagItem.removeAllViews();
		if (circleTagList.size() > 0) {
			for (CircleTag circleTag : circleTagList) {
				View tagItem = layoutInflater.inflate(R.layout.tag_item2, null);
				TextView tvTagKey = (TextView) tagItem.findViewById(R.id.tv_tag_key);
				TextView tvTagValue = (TextView) tagItem.findViewById(R.id.tv_tag_value);
				tvTagKey.setText(circleTag.getTagName());
				tvTagValue.setText(circleTag.getTagValue());
				llTagItem.addView(tagItem);
			}
		}
		View tagItem = layoutInflater.inflate(R.layout.tag_item2, null);
		llTagItem.addView(tagItem);
	}

	private void setPhotoDialog() {

		// Item 0 launches the gallery with request 11 and item 1 launches the camera with request
		// 12; both results arrive in onActivityResult.
		new AlertDialog.Builder(fragmentActivity).setTitle("设置头像").setItems(new String[] { "选择本地图片", "拍照" }, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case 0:
					// 从相册中获得头像
					Intent intentFromGallery = new Intent();
					// 设置文件类型
					intentFromGallery.setType("image/*");
					intentFromGallery.setAction(Intent.ACTION_GET_CONTENT);
					startActivityForResult(intentFromGallery, 11);
					break;
				case 1:
					// 从相机中获得照片
					Intent intentFromCapture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					// 判断存储卡是否可以用，可用进行存储
					if (FileUtils.hasSDCard()) {

						// Without external storage the camera intent gets no output file; request
						// 12 then ends with the no-storage-card toast instead of cropping.
						intentFromCapture.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(Environment.getExternalStorageDirectory(), IMAGE_FILE_NAME)));
					}
					startActivityForResult(intentFromCapture, 12);
					break;
				default:
					break;
				}
			}
		}).setNeutralButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		}).show();
	}

	public void startPhotoZoom(Uri uri) {
		// Asks the system crop activity for a square (1:1) crop scaled to 128 by 128 pixels.
		// Because return-data is true, the bitmap comes back in the result extras under "data",
		// which setImageToView reads after request 13.
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 128);
		intent.putExtra("outputY", 128);
		intent.putExtra("return-data", true);
		startActivityForResult(intent, 13);
	}

	private void setImageToView(Intent data) {
		// Null extras mean no bitmap came back; nothing is shown and no upload starts.
		final Bundle extras = data.getExtras();
		if (extras != null) {
			// The dialog cannot be cancelled, so the user waits until photoHandler dismisses it.
			sweetAlertDialog = new SweetAlertDialog(fragmentActivity, SweetAlertDialog.PROGRESS_TYPE).setTitleText("正在验证中");
			sweetAlertDialog.setCancelable(false);
			sweetAlertDialog.show();
			new Thread() {
				@Override
				public void run() {
					SQLiteDatabase readableDatabase;
					SQLiteDatabase writableDatabase;
					String path = RenraBexApplication.URL + "/api/circle/image.json?imageFormat=jpg&circleId=" + simpleCircle.getCircleId();
					Message message = new Message();
					try {
						readableDatabase = RenraBexApplication.databaseHelper.getReadableDatabase();
						writableDatabase = RenraBexApplication.databaseHelper.getWritableDatabase();
						photo = (Bitmap) extras.getParcelable("data");
						ByteArrayOutputStream bos = new ByteArrayOutputStream();
						// The bitmap is encoded as JPEG at quality 100 into memory and uploaded
						// from that byte stream.
						photo.compress(Bitmap.CompressFormat.JPEG, 100, bos);
						InputStream uploadphotoInputStream = new ByteArrayInputStream(bos.toByteArray());
						String result = HttpClientUtils.tokenUploadFile(fragmentActivity, uploadphotoInputStream, path);
						JSONObject jsonObject = new JSONObject(result);
						int code = jsonObject.getInt("code");
						// Code 0 means the server accepted the image. The bitmap is saved under a
						// fresh random file name first. The old file name is looked up and deleted
						// before updateCirclePhoto overwrites it in the row, keeping the row and
						// the stored file in step.
						if (code == 0) {
							long imageChangeTime = jsonObject.getLong("imageChangeTime");
							String photoString = UUID.randomUUID() + ".jpg";
							FileUtils.savePhoto(fragmentActivity, photo, photoString);
							FileUtils.deletePhoto(fragmentActivity, circleDao.queryPhotoByCircleId(readableDatabase, simpleCircle.getCircleId()));
							circleDao.updateCirclePhoto(writableDatabase, photoString, imageChangeTime, simpleCircle.getCircleId());
							message.what = 1;
							message.obj = "圈子头像上传成功";
						} else {
							message.what = -1;
							message.obj = jsonObject.getString("message");
						}
					} catch (IOException e) {
						Log.e(TAG, "上传头像出现异常", e);
					} catch (JSONException e) {
						Log.e(TAG, "解析json数据出现异常", e);
					} finally {
						// Sent in every case, so the progress dialog is always dismissed; after a
						// caught exception what is still 0.
						photoHandler.sendMessage(message);
					}
				}
			}.start();
		}
	}
}
