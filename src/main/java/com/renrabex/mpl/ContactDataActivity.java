/*
 * Shows one contact's profile in one of two modes, chosen by the "circleId" extra: a circle member
 * read from the app's local database, or an entry from the device contacts provider. onCreate
 * reads the extras on the main thread, then starts a loader thread that does all database, file
 * and provider reads and posts the view work back through the handler. The popup menu built after
 * loading leads to setRelation, setUserNick, deleteContact, applayDeleteContact and
 * transferManager. Each of those shows a progress dialog, posts to the server on a new thread,
 * updates the local database when the code is 0, and reports back through the handler with a
 * toast. The fields name, mainPhone and otherPhones are written by the loader thread and read
 * later by the click handlers and the save-to-device action.
 */
package com.renrabex.mpl;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.renrabex.mpl.dao.CircleDao;
import com.renrabex.mpl.dao.ContactDao;
import com.renrabex.mpl.dao.NamePinyinDao;
import com.renrabex.mpl.dao.TagDao;
import com.renrabex.mpl.dao.UserPhoneDao;
import com.renrabex.mpl.dao.UserRelationDao;
import com.renrabex.mpl.network.HttpClientUtils;
import com.renrabex.mpl.po.Contact;
import com.renrabex.mpl.po.ContactTag;
import com.renrabex.mpl.po.ListViewContact;
import com.renrabex.mpl.po.User;
import com.renrabex.mpl.po.UserTag;
import com.renrabex.mpl.service.RenrabexCallService;
import com.renrabex.mpl.service.PersonContactsManager;
import com.renrabex.mpl.utils.PhoneUtil;
import com.renrabex.mpl.utils.StringUtils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Expects the extras "circleId" (int) and "contactId" (long). It reports changes to its caller
 * only through setResult, with codes 2301, 2401 and 2801 set after a successful server or device
 * change.
 */
public class ContactDataActivity extends Activity {

	private static final String TAG = "ContactDataActivity";
	private ImageButton backButton;
	private ImageButton menuButton;
	private ViewStub topBarRightViewStub;
	/**
	 * 0 selects device-contact mode; any other value selects circle-member mode. In circle mode it
	 * is also sent to the relation lookup, the call service and the manager transfer.
	 */
	private int circleId;
	/**
	 * In circle mode this is the key of the local contact row used for tags, nickname changes and
	 * removal. In device mode it is the contacts provider _ID used for the photo URI, the edit
	 * intent and deletion.
	 */
	private long contactId;
	private ContactDao contactDao;
	private LinearLayout llTag;
	private LinearLayout llTag2;
	private LinearLayout llRelation;
	private LinearLayout llUserNick;
	/**
	 * Read from the "lastUserId" preference, defaulting to 0. It is compared with the member's
	 * userId and the circle's ownerId to decide which rows and menu items appear.
	 */
	private long loginUserId;
	private LayoutInflater layoutInflater;
	/**
	 * One progress dialog slot shared by all server actions. Each action overwrites it, and each
	 * action's callback dismisses whatever dialog the field holds when that callback runs.
	 */
	private SweetAlertDialog sweetAlertDialog;
	/**
	 * Created during field initialization, so it belongs to the thread that builds the activity,
	 * the main thread. Background threads post every view change through it.
	 */
	private Handler handler = new Handler();
	/**
	 * Stays null until the loader's UI post calls createPopupMenu or createPersonPopupMenu. Until
	 * then the menu key shows nothing and the top-right button is hidden.
	 */
	private PopupWindow popupWindow;
	private RelativeLayout rlQrcode;
	private ImageView displayPhoto;
	private TextView tvCircleName;
	private TextView tvName;
	private LinearLayout llPhoneItem;
	private PersonContactsManager personContactsManager;
	private ContentResolver contentResolver;
	private UserPhoneDao userPhoneDao;
	private TextView tvPhone;
	private ImageView dail;
	private ImageView ivSendSms;
	/**
	 * Extra numbers besides mainPhone. It stays null when the device contact has no main phone.
	 * Empty entries are skipped when rows are built.
	 */
	private String[] otherPhones;
	// 联系人昵称
	private String name;
	/**
	 * Holds the number after PhoneUtil.dealPhone. It is shown as text, used as the dial and SMS
	 * target, and passed as the source name to Drawable.createFromStream.
	 */
	private String mainPhone;
	/**
	 * Gives access to the cached device contact list that the delete action in
	 * createPersonPopupMenu edits.
	 */
	private RenraBexApplication renraBexApplication;
	// 联系人所在圈子共享状态
	private int shareType;

	/**
	 * Builds the top bar and reads the extras, then moves all data loading onto a new thread so no
	 * query runs on the main thread. The menu button stays hidden until the loaded data has
	 * produced a popup.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 指定视图
		setContentView(R.layout.contact_data);
		this.renraBexApplication = (RenraBexApplication) this.getApplication();

		// 设置返回按钮
		ViewStub topBarLeftViewStub = (ViewStub) this
				.findViewById(R.id.layout_top_bar_left_stub);
		// The stub must be inflated before findViewById can find ib_left, because the button only
		// exists in the inflated layout.
		topBarLeftViewStub.inflate();
		backButton = (ImageButton) this.findViewById(R.id.ib_left);

		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				back();
			}
		});
		// 创建右顶部菜单
		topBarRightViewStub = (ViewStub) this
				.findViewById(R.id.layout_top_bar_right1_stub);
		// Inflated now so menuButton can be looked up, but hidden until the loader builds
		// popupWindow. An earlier click would call showAsDropDown on a null popup.
		topBarRightViewStub.inflate();
		// 先隐藏
		topBarRightViewStub.setVisibility(View.INVISIBLE);
		menuButton = (ImageButton) findViewById(R.id.ib_right1);

		// 设置标题
		TextView tvPageName = (TextView) this.findViewById(R.id.tv_title);
		tvPageName.setText("联系人信息");
		// 接受参数
		Intent intent = getIntent();
		// Missing extras leave both ids at 0. That routes to device mode and looks up contact id
		// 0.
		if (intent != null) {
			circleId = intent.getIntExtra("circleId", 0);
			contactId = intent.getLongExtra("contactId", 0);
		}
		// Shared between the loader thread, setUserNick and the delete actions.
		contactDao = new ContactDao();
		// 获得登录用户id
		loginUserId = RenraBexApplication.sharedPreferences.getLong("lastUserId",
				0);

		rlQrcode = (RelativeLayout) findViewById(R.id.rl_qrcode);
		displayPhoto = (ImageView) findViewById(R.id.display_photo);
		tvCircleName = (TextView) findViewById(R.id.tv_circle_name);
		tvName = (TextView) findViewById(R.id.tv_name);
		llTag = (LinearLayout) findViewById(R.id.ll_tag);
		llTag2 = (LinearLayout) findViewById(R.id.ll_tag2);
		llRelation = (LinearLayout) findViewById(R.id.ll_relation);
		llUserNick = (LinearLayout) findViewById(R.id.ll_user_nick);

		llPhoneItem = (LinearLayout) findViewById(R.id.ll_phone_item);
		this.contentResolver = this.getContentResolver();
		personContactsManager = new PersonContactsManager(contentResolver);
		userPhoneDao = new UserPhoneDao();

		this.layoutInflater = getLayoutInflater();
		tvPhone = (TextView) findViewById(R.id.tv_phone);
		dail = (ImageView) findViewById(R.id.dial);
		ivSendSms = (ImageView) findViewById(R.id.iv_send_sms);
		// Loader thread. In circle mode it posts two runnables in order: one for the QR link,
		// tags, relation, nickname and menu, then a shared one for the photo, name and phones.
		// Device mode posts its own QR and menu runnable before the same shared one. Both run on
		// the main thread in posting order.
		new Thread(new Runnable() {
			@Override
			public void run() {
				final SQLiteDatabase db = RenraBexApplication.databaseHelper
						.getReadableDatabase();
				Cursor profileCursor = null;
				// 图片流
				InputStream is = null;
				String circleTitle = null;
				// Circle-member branch: one joined row supplies the photo path, login phone,
				// circle name, nickname, code, share type, ids and contact type.
				if (circleId != 0) {
					// 查询成员资料
					profileCursor = contactDao.queryCircleContactByInfo(db,
							circleId, contactId);
					try {
						// If no row matches, this branch posts nothing, the menu stays hidden, and
						// only the shared post runs, using whatever fields were left unset.
						if (profileCursor.moveToFirst()) {
							String userPhotoPath = profileCursor
									.getString(profileCursor
											.getColumnIndex("user_photo"));
							mainPhone = PhoneUtil.dealPhone(profileCursor
									.getString(profileCursor
											.getColumnIndex("login_name")));
							// 圈子名字
							circleTitle = profileCursor
									.getString(profileCursor
											.getColumnIndex("circle_name"));
							// 成员昵称
							name = profileCursor.getString(profileCursor
									.getColumnIndex("user_nick"));
							String userCode = profileCursor
									.getString(profileCursor
											.getColumnIndex("user_code"));
							shareType = profileCursor.getInt(profileCursor
									.getColumnIndex("share_type"));
							// Other numbers are found through the normalized main phone, not
							// through the user id.
							otherPhones = userPhoneDao
									.queryOtherPhonesByMainPhone(db, mainPhone);
							// 游标关闭前先把数据取出
							if (!StringUtils.isNull(userPhotoPath)) {
								// The path names a file in the app's private storage. The opened
								// stream outlives the cursor and is closed by the shared UI post
								// after decoding.
								try {
									is = ContactDataActivity.this
											.openFileInput(userPhotoPath);
								} catch (FileNotFoundException e) {
									Log.e(TAG, "用户头像读取出错", e);
								}
							}
							// Falls back to user_name when the member has no nickname. For
							// example, an empty user_nick with user_name "Li" makes name "Li".
							if (StringUtils.isNull(name)) {
								name = profileCursor
										.getString(profileCursor
												.getColumnIndex("user_name"));
							}
							// Carries only the phone, name and code, with every numeric field 0.
							// It is passed as the serializable "user" extra to QrcodeActivity.
							final User user = new User(0, mainPhone, name,
									null, userCode, 0, 0, 0, 0, 0);
							// userId, ownerId and contactType are copied into finals here because
							// the cursor is closed in the finally block before the posted runnable
							// runs.
							final long userId = profileCursor
									.getLong(profileCursor
											.getColumnIndex("user_id"));
							final long ownerId = profileCursor
									.getLong(profileCursor
											.getColumnIndex("owner_id"));
							final int contactType = profileCursor
									.getInt(profileCursor
											.getColumnIndex("contact_type"));
							// 查询用户标签
							TagDao tagDao = new TagDao();
							// Both tag lists are read on this thread so that the main-thread
							// runnable only inflates views.
							final List<UserTag> userTagList = tagDao
									.queryUserTagByUserId(db, userId);
							// 查询联系人标签
							final List<ContactTag> contactTags = tagDao
									.queryContactTagByContactId(db, contactId);
							// Runs on the main thread after this thread's finally block has
							// already closed profileCursor. For that reason every value it uses
							// was copied out above.
							handler.post(new Runnable() {
								@SuppressLint("InflateParams")
								@Override
								public void run() {
									// 显示二维码
									rlQrcode
											.setOnClickListener(new View.OnClickListener() {

												@Override
												public void onClick(View v) {
													Intent intent = new Intent(
															ContactDataActivity.this,
															QrcodeActivity.class);
													Bundle bundle = new Bundle();
													bundle.putSerializable(
															"user", user);
													intent.putExtras(bundle);
													startActivity(intent);
												}
											});
									// 展示所有标签
									if (userTagList.size() > 0) {
										// User tags appear only when shareType is 2 or when the
										// profile belongs to the logged-in user. Otherwise llTag
										// keeps the visibility set in the layout.
										if (shareType == 2
												|| userId == loginUserId) {
											llTag.setVisibility(View.VISIBLE);
											// One tag_item2 row, inflated without a parent, is
											// appended per tag, in list order.
											LinearLayout llTagItem = (LinearLayout) ContactDataActivity.this
													.findViewById(R.id.ll_tag_item);
											for (UserTag userTag : userTagList) {
												View tagItem = layoutInflater
														.inflate(
																R.layout.tag_item2,
																null);
												TextView tvTagKey = (TextView) tagItem
														.findViewById(R.id.tv_tag_key);
												TextView tvTagValue = (TextView) tagItem
														.findViewById(R.id.tv_tag_value);
												tvTagKey.setText(userTag
														.getTagName());
												tvTagValue.setText(userTag
														.getTagValue());
												llTagItem.addView(tagItem);
											}
										}
									}
									// Contact tags follow the same visibility rule as user tags
									// but fill ll_tag_item2.
									if (contactTags.size() > 0) {
										if (shareType == 2
												|| userId == loginUserId) {
											llTag2.setVisibility(View.VISIBLE);
											LinearLayout llContactTagItem = (LinearLayout) ContactDataActivity.this
													.findViewById(R.id.ll_tag_item2);
											for (ContactTag contactTag : contactTags) {
												View tagItem = layoutInflater
														.inflate(
																R.layout.tag_item2,
																null);
												TextView tvTagKey = (TextView) tagItem
														.findViewById(R.id.tv_tag_key);
												TextView tvTagValue = (TextView) tagItem
														.findViewById(R.id.tv_tag_value);
												tvTagKey.setText(contactTag
														.getTagName());
												tvTagValue.setText(contactTag
														.getTagValue());
												llContactTagItem
														.addView(tagItem);
											}
										}
									}
									// 非自己资料才可以设置关系
									if (userId != loginUserId) {
										// Shown only for someone other than the logged-in user.
										// The current relation is read on the main thread through
										// the db handle captured from the loader thread.
										llRelation
												.setVisibility(View.VISIBLE);
										final TextView tvRelationValue = (TextView) ContactDataActivity.this
												.findViewById(R.id.tv_relation_value);
										final UserRelationDao userRelationDao = new UserRelationDao();
										// 查询关系值
										String relation = userRelationDao
												.queryUserRelation(db,
														circleId, loginUserId,
														userId);
										tvRelationValue.setText(relation);

										// The dialog opens with an empty field. "确定" is set as the
										// negative button and "取消" as the neutral one, so the
										// confirm action sits in the negative slot.
										llRelation
												.setOnClickListener(new View.OnClickListener() {

													@Override
													public void onClick(
															View v) {
														// 弹出对话框修改关系值
														final View view = layoutInflater
																.inflate(
																		R.layout.set_contact_relation,
																		null);
														AlertDialog.Builder builder = new AlertDialog.Builder(
																ContactDataActivity.this);
														builder.setTitle("设置关系");
														builder.setView(view);
														final EditText etRelationValue = (EditText) view
																.findViewById(R.id.et_relation_value);
														builder.setNegativeButton(
																"确定",
																new DialogInterface.OnClickListener() {
																	@Override
																	public void onClick(
																			DialogInterface dialog,
																			int which) {
																		final String relaltionValue = etRelationValue
																				.getText()
																				.toString();
																		// Empty input shows a toast and sends nothing. The
																		// dialog is dismissed in both cases.
																		if (StringUtils
																				.isNull(relaltionValue)) {
																			Toast.makeText(
																					ContactDataActivity.this,
																					"请输入你们的关系",
																					Toast.LENGTH_SHORT)
																					.show();
																		} else {
																			// tvRelationValue is later set to the relation the
																			// server returns, not to the typed text.
																			setRelation(
																					userRelationDao,
																					relaltionValue,
																					userId,
																					tvRelationValue);
																		}
																		dialog.dismiss();
																	}
																});
														builder.setNeutralButton(
																"取消",
																new DialogInterface.OnClickListener() {
																	@Override
																	public void onClick(
																			DialogInterface dialog,
																			int which) {
																		dialog.dismiss();
																	}
																});
														AlertDialog alertDialog = builder
																.create();
														alertDialog.show();
													}
												});
									}
									// 如果登录用户为个人在圈子里的管理员则可以设置昵称
									if (ContactDataActivity.this.loginUserId == ownerId) {
										// The nickname row appears only when the logged-in user is
										// the circle's ownerId. That includes the owner's own
										// profile.
										llUserNick.setVisibility(View.VISIBLE);
										final TextView tvUserNick = (TextView) ContactDataActivity.this
												.findViewById(R.id.tv_user_nick);
										tvUserNick.setText(name);

										llUserNick
												.setOnClickListener(new View.OnClickListener() {
													@Override
													public void onClick(
															View v) {
														// 弹出对话框修改昵称
														final View view = layoutInflater
																.inflate(
																		R.layout.set_user_nick,
																		null);
														AlertDialog.Builder builder = new AlertDialog.Builder(
																ContactDataActivity.this);
														builder.setTitle("设置昵称");
														builder.setView(view);

														final EditText etUserNick = (EditText) view
																.findViewById(R.id.et_user_nick);
														// Prefilled from the name field, which setUserNick
														// updates, so reopening the dialog shows the latest
														// nickname. The cursor is placed at the end of the
														// text.
														etUserNick.setText(name);
														etUserNick
																.setSelection(name
																		.length());
														builder.setNegativeButton(
																"确定",
																new DialogInterface.OnClickListener() {
																	@Override
																	public void onClick(
																			DialogInterface dialog,
																			int which) {
																		String userNick = etUserNick
																				.getText()
																				.toString();
																		// There is no empty check here, so an empty nickname
																		// is sent to the server as typed.
																		setUserNick(
																				userNick,
																				tvUserNick);
																		dialog.dismiss();
																	}
																});
														builder.setNeutralButton(
																"取消",
																new DialogInterface.OnClickListener() {
																	@Override
																	public void onClick(
																			DialogInterface dialog,
																			int which) {
																		dialog.dismiss();
																	}
																});
														AlertDialog alertDialog = builder
																.create();
														alertDialog.show();
													}
												});
									}
									// 显示右上角菜单
									topBarRightViewStub.setVisibility(View.VISIBLE);
									// The menu is revealed only now. The popup is built in the
									// next call, on this same main-thread pass, before any tap can
									// reach the listener.
									menuButton
											.setImageResource(R.drawable.menu);
									// Assigns popupWindow. The click listener below depends on it
									// being non-null.
									createPopupMenu(menuButton, contactType,
											ownerId, circleId, userId,
											contactId);

									menuButton.setOnClickListener(new View.OnClickListener() {

										@Override
										public void onClick(View v) {
											popupWindow.showAsDropDown(v);
										}
									});
								}
							});
						}
					} finally {
						if (profileCursor != null) {
							profileCursor.close();
						}
					}
				} else {
					// Device-contact branch: the name comes from the provider row, and the circle
					// title is fixed to the local-device label.
					profileCursor = personContactsManager
							.queryContact(contactId);
					try {
						if (profileCursor.moveToFirst()) {
							name = profileCursor
									.getString(profileCursor
											.getColumnIndex(ContactsContract.Data.DISPLAY_NAME));
							// The main number is queried by the contact id passed as a string,
							// then normalized the same way as in circle mode.
							mainPhone = PhoneUtil
									.dealPhone(personContactsManager
											.queryMainPhone(contactId + ""));
							circleTitle = "本机";
							// 获取其他手机
							if (!StringUtils.isNull(mainPhone)) {
								// Queried only when a main phone exists. Otherwise otherPhones
								// stays null and no extra rows are built.
								otherPhones = personContactsManager
										.queryOtherPhones(contactId + "",
												mainPhone);
							}
							// When the contact has no photo, the provider returns a null stream
							// and the shared post leaves the default image.
							Uri uri = ContentUris.withAppendedId(
									ContactsContract.Contacts.CONTENT_URI,
									contactId);
							is = ContactsContract.Contacts
									.openContactPhotoInputStream(contentResolver,
											uri);
							// A final copy for the inner class. name is read from the field at tap
							// time, so a later change would be seen.
							final String mainPhoneCopy = mainPhone;
							// Device mode passes userName and mainPhone extras to QrcodeActivity
							// instead of a serialized User, and builds the edit/delete menu.
							handler.post(new Runnable() {
								@Override
								public void run() {
									// 显示二维码
									rlQrcode
											.setOnClickListener(new View.OnClickListener() {

												@Override
												public void onClick(View v) {
													Intent intent = new Intent(
															ContactDataActivity.this,
															QrcodeActivity.class);
													intent.putExtra("userName",
															name);
													intent.putExtra(
															"mainPhone",
															mainPhoneCopy);
													startActivity(intent);
												}
											});
									// 显示右上角菜单
									topBarRightViewStub.setVisibility(View.VISIBLE);
									menuButton
											.setImageResource(R.drawable.menu);
									createPersonPopupMenu(menuButton, contactId);

									menuButton.setOnClickListener(new View.OnClickListener() {

										@Override
										public void onClick(View v) {
											popupWindow.showAsDropDown(v);
										}
									});
								}
							});
						}
					} finally {
						if (profileCursor != null) {
							profileCursor.close();
						}
					}
				}
				// 避免循环中创建匿名内部类需要
				final InputStream photoStream = is;
				// Finals captured for the shared UI post, which both branches reach.
				final String circleTitleCopy = circleTitle;
				// 修改UI
				handler.post(new Runnable() {
					// Shared main-thread post for both modes: photo, circle title, name, main
					// phone with call/SMS actions, then one row per other number.
					@SuppressLint("InflateParams")
					@Override
					public void run() {
						// Decodes the whole stream on the main thread. The second argument to
						// createFromStream is only a source name.
						if (photoStream != null) {
							// 显示图片
							Drawable drawable = Drawable
									.createFromStream(photoStream, mainPhone);
							displayPhoto.setImageDrawable(drawable);
							// Closes the stream opened by openFileInput or by the contacts
							// provider, once it has been decoded.
							try {
								photoStream.close();
							} catch (IOException e) {
								Log.e(TAG, "用户头像读取出错", e);
							}
						}
						// 显示圈子名称
						tvCircleName.setText(circleTitleCopy);
						tvName.setText(name);
						tvPhone.setText(mainPhone);
						// Snapshot of the number for the listeners, so they dial the number shown
						// now.
						final String dialPhone = mainPhone;
						if (!StringUtils.isNull(mainPhone)) {
							// 拨打电话
							dail.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									// The preferences are read on each tap, so settings changes
									// take effect without reopening the screen.
									String renrabexCallStatus = RenraBexApplication.sharedPreferences
											.getString("renrabex_call", "on");
									String defaultRenrabexCallStatus = RenraBexApplication.sharedPreferences
											.getString("default_renrabex_call",
													"off");
									int simType = RenraBexApplication.sharedPreferences
											.getInt("sim", 1);
									// Numbers of six characters or fewer always go to a direct
									// call. For example, "123456" is dialled directly, while
									// "1234567" uses Renrabex calling when "renrabex_call" is "on",
									// which is its default.
									if (dialPhone.length() > 6
											&& renrabexCallStatus.equals("on")) {
										// 使用蓝人通话
										if (defaultRenrabexCallStatus
												.equals("on")) {
											// When "default_renrabex_call" is "on", the call
											// starts at once. Under the default "off", a
											// call-choice popup opens, anchored at the tapped
											// view.
											RenrabexCallService
													.startRenrabexCall(
															ContactDataActivity.this,
															dialPhone, name,
															circleId,
															contactId, null,
															null);
										} else {
											// 创建标准通话窗口
											RenrabexCallService
													.initRenrabexCallPopWindow(
															ContactDataActivity.this,
															v, dialPhone,
															name, circleId,
															contactId,
															null);
										}
									} else {
										// 使用号码拨打
										// 判断是否是双卡
										if (simType == 2) {
											// Only a "sim" value of 2 enables dual-SIM handling.
											// The default 1, or any other value, dials a plain
											// ACTION_CALL.
											int defaultSim = RenraBexApplication.sharedPreferences
													.getInt("default_sim", 0);
											// A "default_sim" of 0 means no default slot was
											// chosen, so the user picks in the popup. Otherwise
											// the slot index is defaultSim - 1 (for example, 2
											// gives slot 1), written under every key in
											// RenraBexApplication.dualSimTypes.
											if (defaultSim != 0) {
												// ACTION_CALL places the call without the dialer's
												// confirmation and needs the CALL_PHONE permission.
												Intent intent = new Intent(
														Intent.ACTION_CALL,
														Uri.parse("tel:"
																+ dialPhone));
												for (int i = 0; i < RenraBexApplication.dualSimTypes.length; i++) {
													intent.putExtra(
															RenraBexApplication.dualSimTypes[i],
															defaultSim - 1);
												}
												startActivity(intent);
											} else {
												RenrabexCallService
														.initRenrabexCallPopWindow(
																ContactDataActivity.this,
																v,
																dialPhone,
																name,
																circleId,
																contactId, null);
											}
										} else {
											// Single-SIM path: places the call directly with no
											// slot extras.
											Intent intent = new Intent(
													Intent.ACTION_CALL, Uri
															.parse("tel:"
																	+ dialPhone));
											startActivity(intent);
										}
									}
								}
							});
							// 发送短信
							ivSendSms.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									Intent intent;
									// When no app handles smsto, startActivity throws. The catch
									// turns that into a toast instead of a crash.
									try {
										intent = new Intent(
												Intent.ACTION_SENDTO,
												Uri.fromParts("smsto", dialPhone, null));
										startActivity(intent);
									} catch (Exception ex) {
										Toast.makeText(
												ContactDataActivity.this,
												"此设备不支持发送短信",
												Toast.LENGTH_SHORT).show();
										Log.e(TAG, "此设备不支持发送短信");
									}
								}
							});
						}
						// 读取其他手机号是加载数据
						if (otherPhones != null) {
							// Each non-empty entry gets its own phone_item row. Its listeners
							// capture that entry in dialOtherPhone, so every row dials its own
							// number.
							for (int i = 0; i < otherPhones.length; i++) {
								if (!StringUtils.isNull(otherPhones[i])) {
									View phoneItem = layoutInflater.inflate(
											R.layout.phone_item, null);
									TextView tvOtherPhone = (TextView) phoneItem
											.findViewById(R.id.tv_phone);
									ImageView dailOther = (ImageView) phoneItem
											.findViewById(R.id.dial);
									ImageView ivOtherSendSms = (ImageView) phoneItem
											.findViewById(R.id.iv_send_sms);
									tvOtherPhone.setText(otherPhones[i]);
									final String dialOtherPhone = otherPhones[i];
									// 拨打电话
									dailOther
											.setOnClickListener(new View.OnClickListener() {

												@Override
												public void onClick(View v) {
													// The same call-routing rules as the main number:
													// more than six characters with "renrabex_call" on
													// uses the call service, otherwise dual-SIM or
													// direct dialing.
													String renrabexCallStatus = RenraBexApplication.sharedPreferences
															.getString(
																	"renrabex_call",
																	"on");
													String defaultRenrabexCallStatus = RenraBexApplication.sharedPreferences
															.getString(
																	"default_renrabex_call",
																	"off");
													int simType = RenraBexApplication.sharedPreferences
															.getInt("sim", 1);
													if (dialOtherPhone.length() > 6
															&& renrabexCallStatus
																	.equals("on")) {
														// 使用蓝人通话
														if (defaultRenrabexCallStatus
																.equals("on")) {
															RenrabexCallService
																	.startRenrabexCall(
																			ContactDataActivity.this,
																			dialOtherPhone,
																			name,
																			circleId,
																			contactId,
																			null,
																			null);
														} else {
															// 创建标准通话窗口
															RenrabexCallService
																	.initRenrabexCallPopWindow(
																			ContactDataActivity.this,
																			v,
																			dialOtherPhone,
																			name,
																			circleId,
																			contactId,
																			null);
														}
													} else {
														// 使用号码拨打
														// 判断是否是双卡
														if (simType == 2) {
															int defaultSim = RenraBexApplication.sharedPreferences
																	.getInt("default_sim",
																			0);
															if (defaultSim != 0) {
																Intent intent = new Intent(
																		Intent.ACTION_CALL,
																		Uri.parse("tel:"
																				+ dialOtherPhone));
																for (int i = 0; i < RenraBexApplication.dualSimTypes.length; i++) {
																	intent.putExtra(
																			RenraBexApplication.dualSimTypes[i],
																			defaultSim - 1);
																}
																startActivity(intent);
																return;
															} else {
																RenrabexCallService
																		.initRenrabexCallPopWindow(
																				ContactDataActivity.this,
																				v,
																				dialOtherPhone,
																				name,
																				circleId,
																				contactId,
																				null);
															}
														} else {
															Intent intent = new Intent(
																	Intent.ACTION_CALL,
																	Uri.parse("tel:"
																			+ dialOtherPhone));
															startActivity(intent);
														}
													}
												}
											});

									// SMS for this row, with the same handling for a missing SMS
									// app as the main number.
									ivOtherSendSms
											.setOnClickListener(new View.OnClickListener() {

												@Override
												public void onClick(View v) {
													Intent intent;
													try {
														intent = new Intent(
																Intent.ACTION_SENDTO,
																Uri.fromParts(
																		"smsto",
																		dialOtherPhone,
																		null));
														startActivity(intent);
													} catch (Exception ex) {
														Toast.makeText(
																ContactDataActivity.this,
																"此设备不支持发送短信",
																Toast.LENGTH_SHORT)
																.show();
														Log.e(TAG,
																"此设备不支持发送短信");
													}
												}
											});
									// Rows are appended beneath the main phone in array order.
									llPhoneItem.addView(phoneItem);
								}
							}
						}
					}
				});
			}
		}).start();
	}

	/**
	 * Adds one placeholder item so the system has a menu to open. That lets onMenuOpened run when
	 * the menu key is pressed.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add("menu");
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onMenuOpened(int featureId, Menu menu) {
		// Shows the custom popup under the menu button instead of the system menu. Returning false
		// keeps the system menu from opening. Before loading, popupWindow is null and the key does
		// nothing.
		if (popupWindow != null && !popupWindow.isShowing()) {
			popupWindow.showAsDropDown(this.menuButton);
		}
		return false;
	}

	/**
	 * Sends relationUserId and relation to /api/relation/set.json. On code 0 it stores the
	 * returned relation locally and shows it. A non-zero code shows the server's message. JSON
	 * errors and all other exceptions become fixed messages, and the finally block always
	 * dismisses the dialog and shows a toast.
	 */
	private void setRelation(final UserRelationDao userRelationDao,
			final String relaltionValue, final long userId,
			final TextView tvRelationValue) {
		// 弹出提示框
		sweetAlertDialog = new SweetAlertDialog(this,
				SweetAlertDialog.PROGRESS_TYPE);
		// The progress dialog is not cancelable, so it can only be closed by the posted callback
		// in the finally block.
		sweetAlertDialog.setTitleText("正在验证中");
		sweetAlertDialog.setCancelable(false);
		sweetAlertDialog.show();
		new Thread(new Runnable() {
			@Override
			public void run() {
				String message = null;
				try {
					// The request parameters are anonymous NameValuePair implementations that
					// return fixed names and the captured values.
					NameValuePair param1 = new NameValuePair() {
						public String getValue() {
							return String.valueOf(userId);
						}

						public String getName() {
							return "relationUserId";
						}
					};
					NameValuePair param2 = new NameValuePair() {

						@Override
						public String getValue() {
							return relaltionValue;
						}

						@Override
						public String getName() {
							return "relation";
						}
					};
					// Runs on the background thread. The response body is parsed as a JSON object
					// carrying an int "code".
					String result = HttpClientUtils.sendTokenPost(
							ContactDataActivity.this,
							RenraBexApplication.URL + "/api/relation/set.json",
							param1, param2);
					JSONObject resultJson = new JSONObject(result);
					// 获得状态码
					int code = resultJson.getInt("code");
					// 记录日志
					Log.d(TAG, result);
					// Code 0 is the only success value. Any other code takes the server's
					// "message", and a missing "message" raises a JSONException, caught below.
					if (code == 0) {
						// 读取返回信息
						SQLiteDatabase readDb = RenraBexApplication.databaseHelper
								.getReadableDatabase();
						SQLiteDatabase writeDb = RenraBexApplication.databaseHelper
								.getWritableDatabase();
						// 获取关系JSON对象
						JSONObject userRelationJson = resultJson
								.getJSONObject("userRelation");
						long relationId = userRelationJson
								.getLong("relationId");
						// These locals shadow the method parameter. The stored relation uses the
						// ids the server returned.
						long userId = userRelationJson.getLong("userId");
						long relationUserId = userRelationJson
								.getLong("relationUserId");
						final String relation = userRelationJson
								.getString("relation");

						// Written on the background thread, before the view is updated, so the
						// local row and the label agree.
						userRelationDao.saveOrUpdateRelation(readDb, writeDb,
								relationId, userId, relationUserId, relation);
						handler.post(new Runnable() {
							@Override
							public void run() {
								tvRelationValue.setText(relation);
							}
						});
						message = "设置关系成功";
					} else {
						message = resultJson.getString("message");
					}
				} catch (JSONException e) {
					Log.e(TAG, "JSON数据解析出错", e);
					message = "JSON数据解析出错";
				} catch (Exception e) {
					message = "网络连接超时";
					Log.e(TAG, "设置关系出错", e);
				} finally {
					// Always posts, whatever happened above, so the progress dialog is never left
					// showing after the thread ends.
					final String finalMessage = message;
					handler.post(new Runnable() {
						@Override
						public void run() {
							// 销毁正在验证的提示框
							if (sweetAlertDialog != null) {
								sweetAlertDialog.dismissWithAnimation();
							}
							Toast.makeText(ContactDataActivity.this,
									finalMessage, Toast.LENGTH_SHORT).show();
						}
					});
				}
			}
		}).start();
	}

	/**
	 * Sends contactId and userNick to /api/member/modify.json. On code 0 it rewrites the local
	 * contact, its pinyin entry and its contact tags, then shows the new nickname and sets result
	 * 2301.
	 */
	private void setUserNick(final String userNick, final TextView tvUserNick) {
		// 弹出提示框
		sweetAlertDialog = new SweetAlertDialog(this,
				SweetAlertDialog.PROGRESS_TYPE);
		sweetAlertDialog.setTitleText("正在验证中");
		sweetAlertDialog.setCancelable(false);
		sweetAlertDialog.show();

		new Thread(new Runnable() {
			@Override
			public void run() {
				String message = null;
				try {
					NameValuePair param1 = new NameValuePair() {
						public String getValue() {
							return String.valueOf(contactId);
						}

						public String getName() {
							return "contactId";
						}
					};
					NameValuePair param2 = new NameValuePair() {
						public String getValue() {
							return userNick;
						}

						public String getName() {
							return "userNick";
						}
					};

					String result = HttpClientUtils.sendTokenPost(
							ContactDataActivity.this,
							RenraBexApplication.URL + "/api/member/modify.json",
							param1, param2);
					JSONObject jsonObject = new JSONObject(result);
					// 获得状态码
					int code = jsonObject.getInt("code");
					// 记录日志
					Log.d(TAG, result);
					if (code == 0) {
						// 读取返回信息
						SQLiteDatabase readDb = RenraBexApplication.databaseHelper
								.getReadableDatabase();
						SQLiteDatabase writeDb = RenraBexApplication.databaseHelper
								.getWritableDatabase();
						// 获取联系人JSON对象
						JSONObject contactJson = jsonObject
								.getJSONObject("contact");
						// Shadows the contactId field. The opt readers give 0 or an empty string
						// when a key is missing, while getLong throws when contactId is absent.
						long contactId = contactJson.getLong("contactId");
						int contactType = contactJson.optInt("contactType");
						int shareType = contactJson.optInt("shareType");
						long joinTime = contactJson.optLong("joinTime");
						long updateTime = contactJson.optLong("updateTime");
						String dataVersion = contactJson
								.optString("dataVersion");
						final String newNick = contactJson
								.optString("userNick");

						Contact contact = new Contact(contactId, contactType,
								shareType, joinTime, updateTime, dataVersion,
								newNick);
						// 开启事物
						writeDb.beginTransaction();
						try {
							// 更新联系人
							contactDao.update(writeDb, contact);
							// 更新拼音表
							if (!StringUtils.isNull(newNick)) {
								// A pinyin entry is saved only for a non-empty nickname.
								NamePinyinDao namePinyinDao = new NamePinyinDao();
								namePinyinDao.savePinyin(
										ContactDataActivity.this, readDb,
										writeDb, newNick);
							}
							// 更新标签列表
							JSONArray contactTagsJson = contactJson
									.optJSONArray("contactTags");
							// Deletes the old tags and then inserts each returned tag, so the
							// local set ends up matching the server's list. For example, a
							// response with two tags leaves exactly two rows.
							TagDao tagDao = new TagDao();
							// 先删除原联系人标签
							tagDao.deleteContactTagByContactId(writeDb,
									contactId);
							for (int i = 0; i < contactTagsJson.length(); i++) {
								JSONObject contactTagJson = contactTagsJson
										.getJSONObject(i);
								long tagId = contactTagJson.getLong("tagId");
								int dataType = contactTagJson
										.getInt("dataType");
								String tagName = contactTagJson
										.optString("tagName");
								String tagValue = contactTagJson
										.getString("tagValue");
								tagDao.insertContactTag(writeDb, tagId,
										contactId, dataType, tagName, tagValue);
							}
							// 设置事务完成
							writeDb.setTransactionSuccessful();
						} finally {
							writeDb.endTransaction();
						}
						// Runs after the commit. Updating the name field makes the nickname
						// dialog, the call services and save-to-device use the new nickname.
						handler.post(new Runnable() {
							@Override
							public void run() {
								// 显示设置完后的昵称
								tvUserNick.setText(newNick);
								// 显示联系名
								tvName.setText(newNick);
								// 设置页面全局变量
								name = newNick;
								// 设置返回码
								setResult(2301);
							}
						});
						message = "设置昵称成功";
					} else {
						message = jsonObject.getString("message");
					}
				} catch (JSONException e) {
					Log.e(TAG, "JSON数据解析出错", e);
					message = "JSON数据解析出错";
				} catch (Exception e) {
					message = "网络连接超时";
					Log.e(TAG, "设置昵称出错", e);
				} finally {
					final String finalMessage = message;
					handler.post(new Runnable() {
						@Override
						public void run() {
							// 销毁正在验证的提示框
							if (sweetAlertDialog != null) {
								sweetAlertDialog.dismissWithAnimation();
							}
							Toast.makeText(ContactDataActivity.this,
									finalMessage, Toast.LENGTH_SHORT).show();
						}
					});
				}
			}
		}).start();
	}

	/**
	 * Builds the circle-member popup. Which of save, delete, apply-delete and transfer stay
	 * visible depends on userId, ownerId, loginUserId and contactType. The save item is always
	 * wired.
	 */
	@SuppressLint("InflateParams")
	private void createPopupMenu(final View parent, final int contactType,
			final long ownerId, final int circleId, final long userId,
			final long contactId) {
		// 使用Inflater根据布局文件new一个View出来
		View menu = layoutInflater
				.inflate(R.layout.pupup_contact_detail_menu, null);
		// 设置noactionbar菜单。初始化PopuoWindow，即创建一个PUPUPWINDOW
		popupWindow = new PopupWindow(menu, ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		// 设置PopuoWindow的一些属性
		popupWindow.setFocusable(true);
		// Outside touches dismiss the popup. The transparent background drawable is what lets
		// PopupWindow handle outside-touch and back-key dismissal on older platform versions.
		popupWindow.setOutsideTouchable(true);
		popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		// The focusable popup receives key events, so the menu view listens for the menu key
		// itself and closes the popup when it is pressed again.
		menu.setFocusableInTouchMode(true);
		menu.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if ((keyCode == KeyEvent.KEYCODE_MENU)
						&& (popupWindow.isShowing())) {
					popupWindow.dismiss();
					return true;
				}
				return false;
			}
		});
		final TextView tvSaveToLocal = (TextView) menu
				.findViewById(R.id.tv_save_to_local);
		TextView tvDelete = (TextView) menu.findViewById(R.id.tv_delete);
		TextView tvApplyDelete = (TextView) menu
				.findViewById(R.id.tv_apply_delete);
		TextView tvTransferManager = (TextView) menu
				.findViewById(R.id.tv_transfer_manager);

		// 保存到本机
		tvSaveToLocal.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Runs on the main thread. It looks for a device contact matching the name and
				// phones, updates that raw contact if one is found, and otherwise inserts a new
				// contact.
				Cursor cursor = personContactsManager.queryPersonPhone2(name,
						mainPhone, otherPhones);
				try {
					if (cursor.moveToFirst()) {
						long personId = cursor.getLong(cursor
								.getColumnIndex(ContactsContract.Data.RAW_CONTACT_ID));

						// 更新联系人
						personContactsManager.updateContact2(personId, name,
								mainPhone, otherPhones);
					} else {
						// 直接新建联系人
						personContactsManager.addContact2(name, mainPhone,
								otherPhones);
					}
					Toast.makeText(ContactDataActivity.this,
							"联系人[" + name + "]保存到本机成功", Toast.LENGTH_SHORT)
							.show();
				} catch (Exception e) {
					Log.e(TAG, "联系人保存到本机出错", e);
					Toast.makeText(ContactDataActivity.this,
							"联系人[" + name + "]保存到本机出错", Toast.LENGTH_SHORT)
							.show();
				} finally {
					// The cursor is closed and the popup dismissed whether the save succeeded or
					// threw.
					if (cursor != null) {
						cursor.close();
					}
					popupWindow.dismiss();
				}
			}
		});
		// Decision table. Viewing the circle owner, or yourself, leaves only the save item.
		// contactType 0 gives direct delete. Any other type gives delete plus transfer for the
		// owner, or apply-delete for everyone else.
		if (userId == ownerId || userId == loginUserId) {
			// 自己就不能移出圈子
			tvDelete.setVisibility(View.GONE);
			tvApplyDelete.setVisibility(View.GONE);
			tvTransferManager.setVisibility(View.GONE);
		} else {
			// For contactType 0, a tap on delete removes the member at once, with no confirmation
			// dialog, unlike the owner branch below.
			if (contactType == 0) {
				// 不是其他成员
				// 管理员才能删除，非管理员只能申请删除
				tvApplyDelete.setVisibility(View.GONE);
				tvTransferManager.setVisibility(View.GONE);
				// 直接删除
				tvDelete.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// 删除联系人
						popupWindow.dismiss();
						deleteContact(contactId, userId);
					}
				});
			} else {
				// 其他成员是申请
				if (loginUserId == ownerId) {
					// 是管理员
					tvApplyDelete.setVisibility(View.GONE);

					// 移交管理员
					tvTransferManager
							.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									// The password field comes from the dissolve_circle_comfirm
									// layout. Its et_password view is read when the user confirms.
									final View view = layoutInflater.inflate(
											R.layout.dissolve_circle_comfirm,
											null);
									AlertDialog.Builder builder = new AlertDialog.Builder(
											ContactDataActivity.this);
									builder.setTitle("移交管理员");
									builder.setMessage("亲，你确定要移交管理员吗？");
									builder.setView(view);
									final EditText etPassowrd = (EditText) view
											.findViewById(R.id.et_password);
									builder.setNegativeButton("确定",
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(
														DialogInterface dialog,
														int which) {
													String password = etPassowrd
															.getText()
															.toString();
													// An empty password shows a toast and sends nothing.
													// The dialog is dismissed in both cases.
													if (StringUtils
															.isNull(password)) {
														Toast.makeText(
																ContactDataActivity.this,
																"请输入你的密码",
																Toast.LENGTH_SHORT)
																.show();
													} else {
														transferManager(
																password,
																circleId, userId);
													}
													dialog.dismiss();
												}
											});
									builder.setNeutralButton("取消",
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(
														DialogInterface dialog,
														int which) {
													dialog.dismiss();
												}
											});
									AlertDialog alertDialog = builder.create();
									alertDialog.show();
									// The popup is dismissed after the dialog is shown, so the
									// dialog does not depend on the popup staying open.
									popupWindow.dismiss();
								}
							});

					// 管理员直接删除
					tvDelete.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// 删除联系人
							popupWindow.dismiss();
							// This local shadows the field. deleteContact later stores its own
							// progress dialog in the field.
							final SweetAlertDialog sweetAlertDialog = new SweetAlertDialog(
									ContactDataActivity.this);
							sweetAlertDialog.setTitleText("移出圈子");
							sweetAlertDialog
									.setContentText("亲，你确定要把此联系人移出圈子吗？");
							sweetAlertDialog.setCancelText("取消");
							sweetAlertDialog.setConfirmText("确定");
							sweetAlertDialog.setCancelable(false);
							sweetAlertDialog
									.setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
										@Override
										public void onClick(
												SweetAlertDialog sDialog) {
											sDialog.dismissWithAnimation();
										}
									});
							sweetAlertDialog
									.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
										@Override
										public void onClick(
												SweetAlertDialog sDialog) {
											// Plain dismiss, without animation, so this dialog is
											// gone before deleteContact shows the progress dialog.
											sDialog.dismiss();
											deleteContact(contactId, userId);
										}
									});
							sweetAlertDialog.show();
						}
					});
				} else {
					// For members who are not the owner, only apply-delete remains. Removal then
					// needs the server's approval flow, reported through hasRemoved.
					tvDelete.setVisibility(View.GONE);
					tvTransferManager.setVisibility(View.GONE);
					// 普通成员需要提交删除申请
					tvApplyDelete.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// 申请删除
							popupWindow.dismiss();
							final SweetAlertDialog sweetAlertDialog = new SweetAlertDialog(
									ContactDataActivity.this);
							sweetAlertDialog.setTitleText("申请移出圈子");
							sweetAlertDialog
									.setContentText("亲，你确定要申请把此联系人移出圈子吗？");
							sweetAlertDialog.setCancelText("取消");
							sweetAlertDialog.setConfirmText("确定");
							sweetAlertDialog.setCancelable(false);
							sweetAlertDialog
									.setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
										@Override
										public void onClick(
												SweetAlertDialog sDialog) {
											sDialog.dismissWithAnimation();
										}
									});
							sweetAlertDialog
									.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
										@Override
										public void onClick(
												SweetAlertDialog sDialog) {
											sDialog.dismiss();
											applayDeleteContact(contactId,
													userId);
										}
									});
							sweetAlertDialog.show();
						}
					});
				}
			}
		}
	}

	/**
	 * Builds the device-contact popup from the same layout, showing only edit and delete. The
	 * delete item is relabeled for this mode.
	 */
	@SuppressLint("InflateParams")
	private void createPersonPopupMenu(final View parent, final long contactId) {
		// 使用Inflater根据布局文件new一个View出来
		View menu = layoutInflater
				.inflate(R.layout.pupup_contact_detail_menu, null);
		// 设置noactionbar菜单。初始化PopuoWindow，即创建一个PUPUPWINDOW
		popupWindow = new PopupWindow(menu, ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		// 设置PopuoWindow的一些属性
		popupWindow.setFocusable(true);
		popupWindow.setOutsideTouchable(true);
		popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		menu.setFocusableInTouchMode(true);
		menu.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if ((keyCode == KeyEvent.KEYCODE_MENU)
						&& (popupWindow.isShowing())) {
					popupWindow.dismiss();
					return true;
				}
				return false;
			}
		});
		TextView tvSaveToLocal = (TextView) menu
				.findViewById(R.id.tv_save_to_local);
		TextView tvDelete = (TextView) menu.findViewById(R.id.tv_delete);
		TextView tvEdit = (TextView) menu.findViewById(R.id.tv_edit);
		TextView tvApplyDelete = (TextView) menu
				.findViewById(R.id.tv_apply_delete);
		TextView tvTransferManager = (TextView) menu
				.findViewById(R.id.tv_transfer_manager);

		// These items apply only to circle members.
		tvApplyDelete.setVisibility(View.GONE);
		tvTransferManager.setVisibility(View.GONE);
		tvSaveToLocal.setVisibility(View.GONE);
		tvEdit.setVisibility(View.VISIBLE);
		tvDelete.setText("删除联系人");
		// Opens the system editor for this contact, then finishes this screen. The caller sees the
		// list again after editing, not stale details.
		tvEdit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 跳转到编辑界面
				Intent intent = new Intent(Intent.ACTION_EDIT);
				Uri uri = ContentUris.withAppendedId(
						ContactsContract.Contacts.CONTENT_URI, contactId);
				intent.setData(uri);
				startActivity(intent);
				popupWindow.dismiss();
				back();
			}
		});
		tvDelete.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 删除联系人
				final SweetAlertDialog sweetAlertDialog = new SweetAlertDialog(
						ContactDataActivity.this);
				sweetAlertDialog.setTitleText("删除联系人");
				sweetAlertDialog.setContentText("亲，你确定要删除此联系人吗？？");
				sweetAlertDialog.setCancelText("取消");
				sweetAlertDialog.setConfirmText("确定");
				sweetAlertDialog.setCancelable(false);
				sweetAlertDialog
						.setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
							@Override
							public void onClick(SweetAlertDialog sDialog) {
								sDialog.dismissWithAnimation();
							}
						});
				sweetAlertDialog
						.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
							@Override
							public void onClick(final SweetAlertDialog sDialog) {
								sDialog.dismiss();
								// A static flag on SyncContactActivity is raised while the
								// provider delete runs. The finally block clears it on every path,
								// including the early return when nothing was deleted.
								SyncContactActivity.synDownIsRunning = true;
								try {
									// 本机删除联系人
									PersonContactsManager personContactsManager = new PersonContactsManager(
											contentResolver);
									// delContact reports how many rows changed. 0 is reported to
									// the user as a permission problem and leaves the screen open.
									int changeCount = personContactsManager
											.delContact(contactId);
									if (changeCount == 0) {
										Toast.makeText(ContactDataActivity.this,
												"删除失败，没有权限，请确认",
												Toast.LENGTH_LONG).show();
										return;
									}
									// 更新已绑定的列表
									ListViewContact contact = null;
									// Keeps the application's cached device list in step by
									// removing the entry whose parsed _id equals contactId. When
									// none matches, remove is given null.
									ArrayList<ListViewContact> personContactList = renraBexApplication
											.getPersonContactList();
									// The loop keeps the last matching entry.
									for (ListViewContact c : personContactList) {
										if (Long.parseLong(c.get_id()) == contactId) {
											contact = c;
										}
									}
									personContactList.remove(contact);
								} finally {
									SyncContactActivity.synDownIsRunning = false;
								}
								// 设置返回码
								setResult(2801);
								// Result 2801 is set before the toast, and back() finishes the
								// screen.
								Toast.makeText(ContactDataActivity.this,
										"此联系人删除成功", Toast.LENGTH_SHORT).show();
								back();
							}
						});
				sweetAlertDialog.show();
				popupWindow.dismiss();
			}
		});
	}

	/**
	 * Sends contactId to /api/member/remove.json. On code 0 it deletes the local contact row. The
	 * success message then sets result 2301 and finishes the activity.
	 */
	private void deleteContact(final long contactId, long userId) {
		// 弹出提示框
		this.sweetAlertDialog = new SweetAlertDialog(this,
				SweetAlertDialog.PROGRESS_TYPE);
		this.sweetAlertDialog.setTitleText("正在验证中");
		this.sweetAlertDialog.setCancelable(false);
		this.sweetAlertDialog.show();
		new Thread(new Runnable() {
			@Override
			public void run() {
				String message = null;
				try {
					NameValuePair param1 = new NameValuePair() {
						public String getValue() {
							return String.valueOf(contactId);
						}

						public String getName() {
							return "contactId";
						}
					};

					String result = HttpClientUtils.sendTokenPost(
							ContactDataActivity.this,
							RenraBexApplication.URL + "/api/member/remove.json",
							param1);
					JSONObject jsonObject = new JSONObject(result);
					// 获得状态码
					int code = jsonObject.getInt("code");
					// 记录日志
					Log.d(TAG, result);
					if (code == 0) {
						// 更新本地数据库
						SQLiteDatabase db = RenraBexApplication.databaseHelper
								.getWritableDatabase();
						// The local row is removed only after the server accepts the removal, so a
						// failed request leaves local data untouched.
						contactDao.delete(db, contactId);
						message = "移出圈子成功";
					} else {
						message = jsonObject.getString("message");
					}
				} catch (JSONException e) {
					Log.e(TAG, "JSON数据解析出错", e);
					message = "JSON数据解析出错";
				} catch (Exception e) {
					message = "网络连接超时";
					Log.e(TAG, "移出圈子出错", e);
				} finally {
					final String finalMessage = message;
					handler.post(new Runnable() {
						@Override
						public void run() {
							// 销毁正在验证的提示框
							if (sweetAlertDialog != null) {
								sweetAlertDialog.dismissWithAnimation();
							}
							Toast.makeText(ContactDataActivity.this,
									finalMessage, Toast.LENGTH_LONG).show();
							// Success is detected by comparing the message text, so this literal
							// must match the one set above or the screen will not close.
							if (finalMessage.equals("移出圈子成功")) {
								// 设置返回码
								setResult(2301);
								finish();
							}
						}
					});
				}
			}
		}).start();
	}

	/**
	 * Sends contactId to /api/member/reject.json. When hasRemoved is true, it deletes the local
	 * row and finishes with 2301. When false, the request is only recorded and the screen stays
	 * open.
	 */
	private void applayDeleteContact(final long contactId, long userId) {
		// 弹出提示框
		this.sweetAlertDialog = new SweetAlertDialog(this,
				SweetAlertDialog.PROGRESS_TYPE);
		this.sweetAlertDialog.setTitleText("正在验证中");
		this.sweetAlertDialog.setCancelable(false);
		this.sweetAlertDialog.show();
		new Thread(new Runnable() {
			@Override
			public void run() {
				String message = null;
				try {
					NameValuePair param1 = new NameValuePair() {
						public String getValue() {
							return String.valueOf(contactId);
						}

						public String getName() {
							return "contactId";
						}
					};

					String result = HttpClientUtils.sendTokenPost(
							ContactDataActivity.this,
							RenraBexApplication.URL + "/api/member/reject.json",
							param1);
					JSONObject jsonObject = new JSONObject(result);
					// 获得状态码
					int code = jsonObject.getInt("code");
					// 记录日志
					Log.d(TAG, result);
					if (code == 0) {
						// 是否已经删除
						boolean hasRemoved = jsonObject
								.getBoolean("hasRemoved");
						// 更新本地数据库
						SQLiteDatabase db = RenraBexApplication.databaseHelper
								.getWritableDatabase();
						if (hasRemoved) {
							message = "申请移出圈子已通过";
							contactDao.delete(db, contactId);
						} else {
							message = "申请移出圈子已提交，请等待其他人申请";
						}
					} else {
						message = jsonObject.getString("message");
					}
				} catch (JSONException e) {
					Log.e(TAG, "JSON数据解析出错", e);
					message = "JSON数据解析出错";
				} catch (Exception e) {
					message = "网络连接超时";
					Log.e(TAG, "申请移出圈子出错", e);
				} finally {
					final String finalMessage = message;
					handler.post(new Runnable() {
						@Override
						public void run() {
							// 销毁正在验证的提示框
							if (sweetAlertDialog != null) {
								sweetAlertDialog.dismissWithAnimation();
							}
							Toast.makeText(ContactDataActivity.this,
									finalMessage, Toast.LENGTH_LONG).show();
							// Only the approved-removal message closes the screen. The pending
							// message leaves the profile open.
							if (finalMessage.equals("申请移出圈子已通过")) {
								// 设置返回码
								setResult(2301);
								finish();
							}
						}
					});
				}
			}
		}).start();
	}

	/**
	 * Sends circleId, newOwnerId (the viewed member) and the typed password to
	 * /api/circle/transfer.json. On code 0 it updates the local circle through CircleDao.update
	 * with the new owner, the circle and the previous owner, then finishes with result 2401.
	 */
	private void transferManager(final String password, final int circleId,
			final long userId) {
		this.sweetAlertDialog = new SweetAlertDialog(this,
				SweetAlertDialog.PROGRESS_TYPE);
		this.sweetAlertDialog.setTitleText("正在验证中");
		this.sweetAlertDialog.setCancelable(false);
		this.sweetAlertDialog.show();
		new Thread(new Runnable() {
			@Override
			public void run() {
				String message = null;
				try {
					NameValuePair param1 = new NameValuePair() {
						public String getValue() {
							return String.valueOf(circleId);
						}

						public String getName() {
							return "circleId";
						}
					};
					NameValuePair param2 = new NameValuePair() {
						public String getValue() {
							return String.valueOf(userId);
						}

						public String getName() {
							return "newOwnerId";
						}
					};
					NameValuePair param3 = new NameValuePair() {
						public String getValue() {
							return password;
						}

						public String getName() {
							return "password";
						}
					};

					String result = HttpClientUtils
							.sendTokenPost(ContactDataActivity.this,
									RenraBexApplication.URL
											+ "/api/circle/transfer.json",
									param1, param2, param3);
					JSONObject jsonObject = new JSONObject(result);
					// 获得状态码
					int code = jsonObject.getInt("code");
					// 记录日志
					Log.d(TAG, result);
					if (code == 0) {
						// 更新本地数据库
						SQLiteDatabase db = RenraBexApplication.databaseHelper
								.getWritableDatabase();
						CircleDao circleDao = new CircleDao();
						// The local circle row is changed only after the server confirms the
						// transfer.
						circleDao.update(db, userId, circleId, loginUserId);
						message = "管理员已移交成功";
					} else {
						message = jsonObject.getString("message");
					}
				} catch (JSONException e) {
					Log.e(TAG, "JSON数据解析出错", e);
					message = "JSON数据解析出错";
				} catch (Exception e) {
					message = "网络连接超时";
					Log.e(TAG, "移交管理员出错", e);
				} finally {
					final String finalMessage = message;
					handler.post(new Runnable() {
						@Override
						public void run() {
							// 销毁正在验证的提示框
							if (sweetAlertDialog != null) {
								sweetAlertDialog.dismissWithAnimation();
							}
							Toast.makeText(ContactDataActivity.this,
									finalMessage, Toast.LENGTH_LONG).show();
							// As in the other actions, the screen closes only when the message
							// equals this success literal.
							if (finalMessage.equals("管理员已移交成功")) {
								// 设置返回码
								setResult(2401);
								finish();
							}
						}
					});
				}
			}
		}).start();
	}

	/**
	 * Shared exit used by the back button, the edit action and device deletion. It only finishes
	 * the activity, so any result set earlier is what the caller receives.
	 */
	private void back() {
		finish();
	}

}
