/*
 * Shows the signed-in user's profile screen: name, phone, sex icon and avatar are read from the
 * local database on a worker thread, beside a paged grid of tool shortcuts that each open another
 * screen. onCreateView inflates the layout and computes the page count. onActivityCreated then
 * builds the dots and pages from that count before it loads the user, so the two must run in that
 * order. An avatar change goes from a picker dialog, through gallery or camera, to a crop request,
 * then through onActivityResult to setImageToView, which uploads the cropped bitmap and stores it
 * locally. Worker threads hand results back through handler, which shares the user and photo
 * fields with the UI code.
 */
package com.renrabex.mpl.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.renrabex.mpl.AboutActivity;
import com.renrabex.mpl.CallSetActivity;
import com.renrabex.mpl.ContactManageActivity;
import com.renrabex.mpl.EditPersonActivity;
import com.renrabex.mpl.RenraBexApplication;
import com.renrabex.mpl.QrcodeActivity;
import com.renrabex.mpl.R;
import com.renrabex.mpl.RegisterStep1Activity;
import com.renrabex.mpl.ResetPasswordActivity;
import com.renrabex.mpl.ScoreActivity;
import com.renrabex.mpl.adapter.ToolPagerAdapter;
import com.renrabex.mpl.dao.UserDao;
import com.renrabex.mpl.network.HttpClientUtils;
import com.renrabex.mpl.po.User;
import com.renrabex.mpl.utils.FileUtils;
import com.renrabex.mpl.utils.StringUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class MeFragment extends Fragment {
	
	/**
	 * File name under external storage where the camera writes the shot. onActivityResult reads
	 * the same file back for cropping, so both places must use this constant.
	 */
	private static final String IMAGE_FILE_NAME = "faceImage.jpg";

	private static final String TAG = "MeFragment";

	private ImageView displayPhotoImageView;
	private TextView tvPersonName, tvPhone;

	/**
	 * 工具列表标识
	 */
	private GridView gridView;
	/**
	 * One indicator per tool page. It stays null when there is only one page, since initDots fills
	 * it only for two or more.
	 */
	private ImageView[] dots;
	private View view;
	private FragmentActivity fragmentActivity;
	private LayoutInflater inflater;
	private List<Integer> toolPageGridViewItemImg;
	private List<Integer> toolPageGridViewItemText;
	/**
	 * Number of grid pages of at most 12 tools each, set in onCreateView.
	 */
	private int pageSize;
	/**
	 * Index of the dot currently enabled; setCurrentDot keeps it in step with the ViewPager.
	 */
	private int currentPage;
	private User user;
	private SharedPreferences sharedPreferences;
	private UserDao userDao;
	/**
	 * Read from the stored lastUserId preference, and 0 when none was saved; both user loads query
	 * by it.
	 */
	private long userId;
	private SweetAlertDialog sweetAlertDialog;
	/**
	 * Latest cropped avatar, written by the upload thread and shown by handler after a successful
	 * upload.
	 */
	private Bitmap photo;
	private RelativeLayout rlContactData;

	/**
	 * Receives results from the upload thread and runs the UI updates posted by the loading
	 * threads. Each message first dismisses the progress dialog if one exists. what 1 shows the
	 * toast and the new photo, and -1 shows the server's message. Any other value, including the
	 * untouched 0 sent when the upload thread hits an exception, shows the network timeout toast.
	 */
	private Handler handler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {

			if (sweetAlertDialog != null) {
				sweetAlertDialog.dismiss();
			}

			switch (msg.what) {
			case 1:
				Toast.makeText(fragmentActivity, msg.obj.toString(),
						Toast.LENGTH_SHORT).show();
				if (photo != null) {
					displayPhotoImageView.setImageBitmap(photo);
				}
				break;
			case -1:
				Toast.makeText(fragmentActivity, msg.obj.toString(),
						Toast.LENGTH_SHORT).show();
				break;

			default:
				Toast.makeText(fragmentActivity, "网络连接超时", Toast.LENGTH_SHORT)
						.show();
				break;
			}
			return true;
		}
	});

	/**
	 * Keeps the inflater because initToolViews and the grid adapter inflate pages and cells later;
	 * the layout is inflated without a parent.
	 */
	@SuppressLint("InflateParams")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		this.inflater = inflater;
		view = inflater.inflate(R.layout.me, null);

		fragmentActivity = getActivity();
		sharedPreferences = fragmentActivity.getSharedPreferences(
				"renraBex",
				Context.MODE_PRIVATE);
		/**
		 * 初始化工具列表数据
		 */
		toolPageGridViewItemImg = Arrays.asList(R.drawable.call_set,
				R.drawable.tooltab_my_score, R.drawable.tooltab_my_qrcode,
				R.drawable.tooltab_change_phone,
				R.drawable.tooltab_change_password,
				R.drawable.tooltab_contact_manage, R.drawable.tooltab_about);

		// Text ids in the same order as the images. The adapter pairs the two lists by index, so
		// they must keep the same length and order.
		toolPageGridViewItemText = Arrays.asList(R.string.call_set,
				R.string.my_score, R.string.my_qrcode, R.string.change_phone,
				R.string.change_password, R.string.contact_manage,
				R.string.about);
		// Ceiling division by 12 per page: 7 tools give (7 - 1) / 12 + 1 = 1 page, and 13 would
		// give 2.
		pageSize = (toolPageGridViewItemImg.size() - 1) / 12 + 1;

		displayPhotoImageView = (ImageView) view
				.findViewById(R.id.display_photo);
		rlContactData = (RelativeLayout) view.findViewById(R.id.rl_contact_data);
		tvPersonName = (TextView) view.findViewById(R.id.tv_person_name);
		tvPhone = (TextView) view.findViewById(R.id.tv_phone);
		return view;
	}

	/**
	 * Needs view, inflater and pageSize from onCreateView, so dots and pages are built before the
	 * user is loaded.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);

		initDots();
		initToolViews();

		userDao = new UserDao();
		userId = sharedPreferences.getLong("lastUserId", 0);

		//查询用户信息
		new Thread(new Runnable() {

			@Override
			public void run() {

				// The database read runs off the main thread; only the view updates are posted
				// back through handler.
				SQLiteDatabase database = RenraBexApplication.databaseHelper
						.getReadableDatabase();
				user = userDao.queryUserByUserId(database, userId);

				// When no user is found, nothing is shown and neither the profile row nor the
				// avatar gets a click listener.
				if (user != null) {
					
					handler.post(new Runnable() {

						@SuppressWarnings("resource")
						@Override
						public void run() {
							
							// The stored photo value is a file name in the app's private files,
							// which is why it is opened with openFileInput.
							String photoString = user.getUserPhoto();
							if (!StringUtils.isNull(photoString)) {
								InputStream is = null;
								try {
									is = fragmentActivity
											.openFileInput(photoString);
								} catch (FileNotFoundException e) {

									Log.e(TAG, "用户头像读取出错", e);
								}
								Drawable drawable = Drawable.createFromStream(
										is, photoString);
								displayPhotoImageView.setImageDrawable(drawable);
								// Closed only after the drawable has been decoded from the stream.
								if (is != null) {
									try {
										is.close();
									} catch (IOException e) {
										// 头像已读完，关闭出错无碍
									}
								}
							}

							setValues();

							/**
							 * 修改联系人资料
							 */
							rlContactData.setOnClickListener(new View.OnClickListener() {
								
								@Override
								public void onClick(View v) {
									Intent intent = new Intent(fragmentActivity,EditPersonActivity.class);
									Bundle bundle = new Bundle();
									bundle.putSerializable("user", user);
									intent.putExtras(bundle);
									// The result arrives in onActivityResult, where
									// EDIT_PERSON_SUCCESS_CODE triggers refreshMe.
									startActivityForResult(intent, RenraBexApplication.EDIT_PERSON_CODE);
								}
							});
							
							/**
							 * 设置头像
							 */
							displayPhotoImageView
									.setOnClickListener(new View.OnClickListener() {

										@Override
										public void onClick(View v) {
											setPhotoDialog();
										}
									});
						}
					});
					

				}
			}
		}).start();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent date) {

		super.onActivityResult(requestCode, resultCode, date);
		
		// Returns early when the fragment is detached, since every branch below touches its views
		// or activity.
		if (!isAdded()) {
			return;
		}
		
		// The edit-success code is checked against the result code alone, before any request code,
		// so the profile reloads whichever screen returned it.
		if (resultCode == RenraBexApplication.EDIT_PERSON_SUCCESS_CODE) {
			refreshMe();
		} else if (resultCode != Activity.RESULT_CANCELED) {

			switch (requestCode) {
			case RenraBexApplication.IMAGE_REQUEST_CODE:
				// Gallery pick: the chosen image's Uri goes straight to cropping.
				startPhotoZoom(date.getData());
				break;
			case RenraBexApplication.CAMERA_REQUEST_CODE:
				// Camera shot: the capture request wrote the photo to IMAGE_FILE_NAME on external
				// storage, so it is read back from that same path.
				if (FileUtils.hasSDCard()) {
					File tempFile = new File(
							Environment.getExternalStorageDirectory(),
							IMAGE_FILE_NAME);
					startPhotoZoom(Uri.fromFile(tempFile));
				} else {
					Toast.makeText(fragmentActivity,
							"未找到存储卡，无法存储照片！", Toast.LENGTH_SHORT).show();
				}
				break;
			case RenraBexApplication.CROP_CODE:
				// The crop result carries the bitmap in its extras, which setImageToView reads.
				if (date != null) {
					setImageToView(date);
				}
				break;

			default:
				break;
			}
		}
	}

	@Override
	public void onDestroyView() {

		super.onDestroyView();
	}

	/**
	 * 刷新我的界面
	 */
	public void refreshMe() {
		
		// Re-reads the user on a worker thread so the screen shows edits saved by the edit screen.
		new Thread(new Runnable() {

			@Override
			public void run() {

				SQLiteDatabase database = RenraBexApplication.databaseHelper
						.getReadableDatabase();
				user = userDao.queryUserByUserId(database, userId);

				handler.post(new Runnable() {
					
					@Override
					public void run() {
						// A missing row leaves the current labels as they are.
						if (user != null) {
							setValues();
						}
					}
				});
				
			}
		}).start();
	}

	/**
	 * 设置个人资料数据
	 */
	private void setValues() {

		tvPersonName.setText(user.getUserName());
		// Only sex values 1 and 2 set the right-hand icon; any other value leaves whatever icon
		// was there.
		if (user.getSex() == 1) {	//性别为男
			tvPersonName.setCompoundDrawablesWithIntrinsicBounds(0, 0,
					R.drawable.male, 0);
		} else if (user.getSex() == 2) { //性别为女
			tvPersonName.setCompoundDrawablesWithIntrinsicBounds(0, 0,
					R.drawable.female, 0);
		}

		// The login name is what is shown as the phone number.
		tvPhone.setText(user.getLoginName());
	}

	/**
	 * 单个的工具界面
	 */
	private void initToolViews() {

		List<View> viewList = new ArrayList<View>();

		// Builds one GridView page per page count, each with its own adapter holding its page
		// index.
		for (int i = 0; i < pageSize; i++) {

			View toolPageGirdView = inflater.inflate(
					R.layout.tool_page_gridview, null);
			gridView = (GridView) toolPageGirdView
					.findViewById(R.id.tool_gridview);

			GridViewAdapter adapter = new GridViewAdapter(i);
			gridView.setAdapter(adapter);

			gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {

					// Picks the target by comparing the cell's displayed text with each string
					// resource, so the order of the tool lists does not change which screen opens.
					TextView textView = (TextView) view
							.findViewById(R.id.tool_gridview_item);

					String text = textView.getText().toString();

					if (text.equals(fragmentActivity.getResources().getText(
							R.string.call_set))) {
						Intent intent = new Intent(fragmentActivity,
								CallSetActivity.class);
						startActivityForResult(intent, 1);

					} else if (text.equals(fragmentActivity.getResources()
							.getText(R.string.my_score))) {
						Intent intent = new Intent(fragmentActivity,
								ScoreActivity.class);
						startActivityForResult(intent, 1);
					} else if (text.equals(fragmentActivity.getResources()
							.getText(R.string.my_qrcode))) {
						// The QR code screen needs the loaded user, so taps before the user has
						// loaded do nothing.
						if (user != null) {
							Intent intent = new Intent(fragmentActivity,
									QrcodeActivity.class);
							Bundle bundle = new Bundle();
							bundle.putSerializable("user", user);
							intent.putExtras(bundle);
							startActivity(intent);
						}
					} else if (text.equals(fragmentActivity.getResources()
							.getText(R.string.contact_manage))) {
						Intent intent = new Intent(fragmentActivity,
								ContactManageActivity.class);
						fragmentActivity.startActivityForResult(intent, 1);
					} else if (text.equals(fragmentActivity.getResources()
							.getText(R.string.change_phone))) {
						Bundle bundle = new Bundle();
						// The operation flag tells the registration screen that this is a number
						// change.
						bundle.putString("operation", "changeNum");
						Intent intent = new Intent(fragmentActivity,
								RegisterStep1Activity.class);
						intent.putExtras(bundle);
						fragmentActivity.startActivity(intent);
					} else if (text.equals(fragmentActivity.getResources()
							.getText(R.string.change_password))) {
						Intent intent = new Intent(fragmentActivity,
								ResetPasswordActivity.class);
						// The phone comes from the application-wide preferences under lastPhone
						// and is null when none was stored.
						String phone = RenraBexApplication.sharedPreferences
								.getString("lastPhone", null);
						Bundle bundle = new Bundle();
						bundle.putString("phone", phone);
						intent.putExtras(bundle);
						fragmentActivity.startActivity(intent);
					} else if (text.equals(fragmentActivity.getResources()
							.getText(R.string.about))) {
						Intent intent = new Intent(fragmentActivity,
								AboutActivity.class);
						fragmentActivity.startActivity(intent);
					}

				}
			});
			viewList.add(toolPageGirdView);
		}

		ToolPagerAdapter toolPagerAdapter = new ToolPagerAdapter(viewList);

		ViewPager viewPager = (ViewPager) view.findViewById(R.id.tool_page);
		viewPager.setAdapter(toolPagerAdapter);

		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int arg0) {
				// With one page no dots exist, so page changes must not touch the dots array.
				if (pageSize > 1) {
					setCurrentDot(arg0);
				}
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});
	}

	/**
	 * 使用GridView展示工具列表
	 */
	private final class GridViewAdapter extends BaseAdapter {

		/**
		 * Zero-based page index; position p on page k maps to list index k * 12 + p.
		 */
		private int whatPage;

		public GridViewAdapter(int whatPage) {
			this.whatPage = whatPage;
		}

		@Override
		public int getCount() {

			int count = 0;

			// Full pages hold 12 cells and the last page holds the remainder: 20 tools would give
			// 12 on page 0 and 20 - 12 = 8 on page 1.
			if ((toolPageGridViewItemText.size() - (whatPage * 12)) > 12) {
				count = 12;
			} else {
				count = toolPageGridViewItemText.size() - (whatPage * 12);
			}

			return count;
		}

		@Override
		public Object getItem(int position) {

			return toolPageGridViewItemText.get(whatPage * 12
					+ position);
		}

		@Override
		public long getItemId(int position) {

			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder viewHolder;

			// Cells are recycled. The holder is created once for each new cell and fetched from
			// the tag afterwards.
			if (convertView == null) {
				convertView = inflater.inflate(
						R.layout.tool_page_gridview_item, parent, false);
				viewHolder = new ViewHolder();

				viewHolder.textView = (TextView) convertView
						.findViewById(R.id.tool_gridview_item);
				viewHolder.ivNotifyPiont = (ImageView) convertView
						.findViewById(R.id.iv_notify_piont);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			Drawable top = getResources().getDrawable(
					toolPageGridViewItemImg.get(whatPage * 12 + position));
			// Bounds must be set here because setCompoundDrawables draws with the drawable's own
			// bounds, not its intrinsic size.
			top.setBounds(0, 0, top.getMinimumWidth(), top.getMinimumHeight());
			
			// Only the About cell can show the notify point, and only when the stored
			// new_version_status is nonzero.
			if(toolPageGridViewItemText.get(whatPage * 12 + position) == R.string.about){
				int newVersionStatus = RenraBexApplication.sharedPreferences.getInt("new_version_status", 0);
				if (newVersionStatus != 0) {
					viewHolder.ivNotifyPiont.setVisibility(View.VISIBLE);
				}
			}
			
			viewHolder.textView.setCompoundDrawables(null, top, null, null);
			viewHolder.textView.setText(toolPageGridViewItemText.get(whatPage
					* 12 + position));

			return convertView;

		}

		class ViewHolder {

			TextView textView;
			ImageView ivNotifyPiont;

		}

	}

	/**
	 * 初始化点点点
	 */
	private void initDots() {

		LinearLayout ll = (LinearLayout) view.findViewById(R.id.dot_ll);

		// Dots are added only for two or more pages. With one page the row keeps its layout
		// visibility and dots stays null.
		if (pageSize >= 2) {

			for (int i = 0; i < pageSize; i++) {
				ll.addView(createDotView());
			}
			// The array takes the children in order, so dot i matches page i. All dots start
			// disabled, then page 0's dot is enabled.
			dots = new ImageView[pageSize];

			for (int i = 0; i < dots.length; i++) {
				dots[i] = (ImageView) ll.getChildAt(i);
				dots[i].setEnabled(false);
			}
			currentPage = 0;
			dots[currentPage].setEnabled(true);
			ll.setVisibility(View.VISIBLE);
		}

	}

	protected View createDotView() {

		ImageView view = new ImageView(getActivity());
		view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
		view.setPadding(5, 5, 5, 5);
		Drawable drawable = getActivity().getResources().getDrawable(
				R.drawable.point);
		view.setImageDrawable(drawable);
		return view;
	}

	private void setCurrentDot(int position) {

		// Ignores positions outside 0..pageSize - 1 and a repeat of the current page; otherwise it
		// enables the new dot and disables the old one.
		if (position < 0 || position > pageSize - 1 || currentPage == position) {
			return;
		}
		dots[position].setEnabled(true);
		dots[currentPage].setEnabled(false);

		currentPage = position;
	}

	/**
	 * Item 0 opens a gallery picker for any image type and item 1 opens the camera. Both are
	 * started from the host activity with the request codes that onActivityResult switches on.
	 */
	private void setPhotoDialog() {

		new AlertDialog.Builder(fragmentActivity)
				.setTitle("设置头像")
				.setItems(
						new CharSequence[] { "选择本地图片", "拍照" },
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								switch (which) {
								case 0:
									Intent intentFromGallery = new Intent();
									intentFromGallery.setType("image/*"); // 设置文件类型
									intentFromGallery
											.setAction(Intent.ACTION_GET_CONTENT);
									fragmentActivity
											.startActivityForResult(
													intentFromGallery,
													RenraBexApplication.IMAGE_REQUEST_CODE);
									break;
								case 1:
									Intent intentFromCapture = new Intent(
											MediaStore.ACTION_IMAGE_CAPTURE);
									// 判断存储卡是否可用，存储照片文件
									if (FileUtils.hasSDCard()) {
										// Only when storage is present is the full-size photo
										// directed to IMAGE_FILE_NAME; the camera request is sent
										// either way.
										intentFromCapture
												.putExtra(
														MediaStore.EXTRA_OUTPUT,
														Uri.fromFile(new File(
																Environment
																		.getExternalStorageDirectory(),
																IMAGE_FILE_NAME)));
									}

									fragmentActivity
											.startActivityForResult(
													intentFromCapture,
													RenraBexApplication.CAMERA_REQUEST_CODE);
									break;
								}
							}
						})
				.setNeutralButton("取消",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						}).show();

	}

	/**
	 * Asks a crop activity for a square 1:1 selection scaled to 128 by 128 pixels. return-data is
	 * set so the cropped bitmap comes back in the result extras under data.
	 */
	public void startPhotoZoom(Uri uri) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 128);
		intent.putExtra("outputY", 128);
		intent.putExtra("return-data", true);
		fragmentActivity.startActivityForResult(intent,
				RenraBexApplication.CROP_CODE);
	}
	
	private void setImageToView(Intent data) {
		
		final Bundle bundle = data.getExtras();
		
		// With no extras nothing happens and no dialog is shown.
		if (null != bundle) {
		
			// The non-cancelable progress dialog stays up until handler dismisses it. The finally
			// block always sends a message, so the dialog closes on every path.
			sweetAlertDialog = new SweetAlertDialog(fragmentActivity,SweetAlertDialog.PROGRESS_TYPE).setTitleText("正在验证中");
			sweetAlertDialog.setCancelable(false);
			sweetAlertDialog.show();
			new Thread(){
				@Override
				public void run() {
					Message message = new Message();
					try {
						SQLiteDatabase readableDatabase = RenraBexApplication.databaseHelper.getReadableDatabase();
						photo = (Bitmap) bundle.getParcelable("data");
						ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
						// The bitmap is encoded as JPEG at quality 100 to form the upload body,
						// and the URL asks for jpg format.
						photo.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);
						
						String  url = RenraBexApplication.URL + "/api/user/image.json?imageFormat=" + "jpg";
						
						InputStream fileInputStream = new ByteArrayInputStream(byteArrayOutputStream.toByteArray());
						
						String result = HttpClientUtils.tokenUploadFile(fragmentActivity, fileInputStream, url);
						
						JSONObject jsonObject = new JSONObject(result);
						int code = jsonObject.getInt("code");
						// Code 0 means the upload was accepted; the response then carries
						// imageChangeTime, which is stored with the new path.
						if (code == 0) {
							Long imageChangeTime = jsonObject.getLong("imageChangeTime");
							String num = sharedPreferences.getString("lastPhone", null);
							// A random file name keeps the new local avatar apart from the old
							// one. The old one is looked up by the stored phone and deleted after
							// the new one is saved.
							String newPhotoPath = UUID.randomUUID()+ ".jpg";
							FileUtils.savePhoto(fragmentActivity, photo, newPhotoPath);
							FileUtils.deletePhoto(fragmentActivity, userDao.queryPhotoByNum(readableDatabase, num));	//删除旧头像
							SQLiteDatabase writeableDatabase = RenraBexApplication.databaseHelper.getWritableDatabase();
							userDao.updatePhoto(writeableDatabase, newPhotoPath, imageChangeTime, num);
							message.what = 1;
							message.obj = "头像上传成功";
						} else {
							message.what = -1;
							message.obj = jsonObject.getString("message");
						}
					} catch (IOException e) {
						// The return still runs the finally block, so the message goes out with
						// what 0 and handler shows the timeout toast.
						Log.e(TAG, "上传头像出现异常", e);
						return;
					} catch (JSONException e) {
						Log.e(TAG, "解析json数据出现异常", e);
						return;
					}finally{
						handler.sendMessage(message);
					}
				};
			}.start();
			
		}
	}
}
