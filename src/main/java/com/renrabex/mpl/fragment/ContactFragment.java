/*
 * Shows the logged-in user's circles as a horizontal strip above a letter-indexed contact list,
 * and keeps both in step with a server. A circle sync fetches the circle list and writes circles,
 * tags and downloaded images into SQLite in one transaction. It also records, for each circle,
 * whether its data version changed. A member sync then pages through only the changed circles,
 * writing contacts, users, phones and tags until the server reports no more records. Worker
 * threads do the network and database work, and view updates are posted back through the shared
 * handler or a view post. A bound contact service, activity results and the search box trigger
 * further rebuilds, and the search box switches to a second list.
 */
package com.renrabex.mpl.fragment;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.renrabex.mpl.CircleDetailActivity;
import com.renrabex.mpl.CreateCircleActivity;
import com.renrabex.mpl.RenraBexApplication;
import com.renrabex.mpl.ListTabActivity;
import com.renrabex.mpl.R;
import com.renrabex.mpl.adapter.ContactListAdapter;
import com.renrabex.mpl.dao.CircleDao;
import com.renrabex.mpl.dao.ContactDao;
import com.renrabex.mpl.dao.NamePinyinDao;
import com.renrabex.mpl.dao.TagDao;
import com.renrabex.mpl.dao.UserDao;
import com.renrabex.mpl.dao.UserPhoneDao;
import com.renrabex.mpl.dao.UserRelationDao;
import com.renrabex.mpl.network.HttpClientUtils;
import com.renrabex.mpl.po.Circle;
import com.renrabex.mpl.po.Contact;
import com.renrabex.mpl.po.ListViewContact;
import com.renrabex.mpl.po.SimpleCircle;
import com.renrabex.mpl.po.User;
import com.renrabex.mpl.service.ContactService;
import com.renrabex.mpl.service.SyncRelationService;
import com.renrabex.mpl.utils.DensityUtil;
import com.renrabex.mpl.utils.FileUtils;
import com.renrabex.mpl.utils.StringUtils;
import com.renrabex.mpl.utils.constant.Constant;
import com.renrabex.mpl.view.RefreshableView;
import com.renrabex.mpl.view.SideBarView;
import com.renrabex.mpl.widget.CircleImageView;
import com.renrabex.mpl.widget.ClearEditText;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The list view gets a header that holds the circle strip. The header and the adapter are attached
 * only on the first createContactList call.
 */
public class ContactFragment extends ListFragment {
	private static final String TAG = "ContactFragment";
	private FragmentActivity fragmentActivity;
	private SharedPreferences sharedPreferences;
	private Resources resources;
	private LayoutInflater inflater;
	private View mHeader;
	private LinearLayout llCircles;
	private HorizontalScrollView hsvCircles;
	private UserDao userDao;
	private CircleDao circleDao;
	private ContactDao contactDao;
	private TagDao tagDao;
	private NamePinyinDao namePinyinDao;
	/**
	 * Read from preferences under lastUserId, and 0 when absent. Every circle, contact and search
	 * query in this class is scoped by this id.
	 */
	private long loginUserId;
	private RefreshableView refreshableView;
	private ListView mListView;
	private SyncRelationService syncRelationService;
	/**
	 * Holds the server dataVersion of each circle id from the latest saveOrUpdateCircle call.
	 * synContactList stores this value for a circle only after all its member pages have synced.
	 */
	private HashMap<Integer, String> circleDataVersionMap;
	private RenraBexApplication renraBexApplication;
	private ContactService contactService;
	private ListTabActivity.onPersonContactLoaded onPersonContactLoaded;
	private ListTabActivity.onCircleLoaded onCircleLoaded;
	private ListTabActivity.onCircleContactLoaded onCircleContactLoaded;
	/**
	 * A no-argument Handler binds to the looper of the thread that constructs the fragment. Every
	 * runnable posted through it runs there, one after another.
	 */
	private Handler handler = new Handler();
	private ListView lvSearchList;
	private FrameLayout flMain;// 展示用户信息
	private ClearEditText searchEditText;
	private SideBarView sideBar;
	private TextView dialog;
	private ContactListAdapter contactListAdapter;
	private ContactListAdapter searchListAdapter;
	/**
	 * Set true by the startup sync thread and cleared in the runnable it posts when done.
	 * Pull-to-refresh skips syncing while it is true.
	 */
	private boolean synIsRunning;
	/**
	 * Stays null until saveOrUpdateCircle has run once. While it is null, synContactList syncs no
	 * members. A true entry marks a circle that is new or whose data version changed.
	 */
	private HashMap<Integer, Boolean> circleDataVersionChangedMap;

	@SuppressLint("InflateParams")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The activity reference, preferences and DAOs are set up here because every later
		// callback uses them. The inflater is kept for the header and for the circle items
		// inflated later.
		fragmentActivity = getActivity();
		this.inflater = inflater;
		sharedPreferences = fragmentActivity.getSharedPreferences("renraBex", 0);
		resources = fragmentActivity.getResources();
		userDao = new UserDao();
		circleDao = new CircleDao();
		contactDao = new ContactDao();
		namePinyinDao = new NamePinyinDao();
		tagDao = new TagDao();
		// With no stored user this stays 0 and is passed unchanged to every DAO call.
		loginUserId = sharedPreferences.getLong("lastUserId", 0);
		syncRelationService = new SyncRelationService(fragmentActivity);
		// Inflated without a parent; this view becomes the fragment's root.
		View view = inflater.inflate(R.layout.contact, null);
		flMain = (FrameLayout) view.findViewById(R.id.fl_main);
		lvSearchList = (ListView) view.findViewById(R.id.lv_search_list);
		searchEditText = (ClearEditText) view.findViewById(R.id.filter_edit);
		sideBar = (SideBarView) view.findViewById(R.id.sidrbar);
		dialog = (TextView) view.findViewById(R.id.dialog);
		refreshableView = (RefreshableView) view
				.findViewById(R.id.refreshable_view);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		renraBexApplication = (RenraBexApplication) fragmentActivity
				.getApplication();
		// The list view exists only after onCreateView has returned, so it is fetched here. The
		// header is inflated against it for layout params but is not attached yet.
		mListView = getListView();
		mHeader = inflater.inflate(R.layout.header, mListView, false);
		llCircles = (LinearLayout) mHeader.findViewById(R.id.ll_circles);
		hsvCircles = (HorizontalScrollView) mHeader
				.findViewById(R.id.hsv_circles);
		// A zero cache color hint makes both lists draw their own background while scrolling
		// instead of a solid cache color.
		mListView.setCacheColorHint(0);
		lvSearchList.setCacheColorHint(0);
		// 将数据赋予联系人列表
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Only the database handle is opened on the worker; the rebuilds are posted back
				// to the handler thread. Both rebuilds use data already stored locally and make no
				// network call.
				final SQLiteDatabase readableDatabase = RenraBexApplication.databaseHelper
						.getReadableDatabase();
				handler.post(new Runnable() {
					@Override
					public void run() {
						createCircleList(readableDatabase);
						createContactList();
					}
				});
			}
		}).start();

		// The tip reappears on each launch until the confirm button stores show_tip as false. The
		// cancel button only dismisses it.
		boolean showTip = RenraBexApplication.sharedPreferences.getBoolean(
				"show_tip", true);
		if (showTip) {
			final SweetAlertDialog sweetAlertDialog = new SweetAlertDialog(
					fragmentActivity);
			sweetAlertDialog.setTitleText("建立关系圈");
			sweetAlertDialog
					.setContentText("试试邀请你的亲戚、同学、同事加入圈子吧，经营你的关系圈，做人生赢家。现在邀请还有免费通话赠送哦。");
			sweetAlertDialog.setCancelText("确定");
			sweetAlertDialog.setConfirmText("不再提示");
			// Not cancelable, so the back key cannot close it; one of the two buttons has to be
			// tapped.
			sweetAlertDialog.setCancelable(false);
			sweetAlertDialog
					.setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
						@Override
						public void onClick(SweetAlertDialog dialog) {
							dialog.dismissWithAnimation();
						}
					});
			sweetAlertDialog
					.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
						@Override
						public void onClick(SweetAlertDialog dialog) {
							SharedPreferences.Editor edit = RenraBexApplication.sharedPreferences
									.edit();
							edit.putBoolean("show_tip", false);
							edit.commit();
							dialog.dismissWithAnimation();
						}
					});
			sweetAlertDialog.show();
		}

		// 下拉刷新
		refreshableView
				.setOnRefreshListener(
						new RefreshableView.PullToRefreshListener() {
							@Override
							public void onRefresh() {
								// The refresh syncs directly unless the startup sync is still
								// running. finishRefreshing runs in both cases, so the pull header
								// always closes.
								if (!synIsRunning) {
									final SQLiteDatabase readableDatabase = RenraBexApplication.databaseHelper
											.getReadableDatabase();
									// The circle sync must run first because it fills the
									// changed-version map that synContactList reads. Only the
									// circle sync result decides which toast is shown.
									final boolean isSuccess = synCircleList(readableDatabase);
									synContactList(readableDatabase);
									handler.post(new Runnable() {
										@Override
										public void run() {
											createCircleList(readableDatabase);
											if (isSuccess) {
												Toast.makeText(
														fragmentActivity,
														"同步圈子列表完成",
														Toast.LENGTH_SHORT)
														.show();
											} else {
												Toast.makeText(
														fragmentActivity,
														"同步圈子列表失败，请检查网络状态",
														Toast.LENGTH_SHORT)
														.show();
											}
										}
									});
								}
								refreshableView.finishRefreshing();
							}
						}, 0);
		// Binding leads to onServiceConnected, which registers the three load listeners. onDestroy
		// unbinds with the same connection object.
		Intent intent = new Intent(fragmentActivity, ContactService.class);
		fragmentActivity.bindService(intent, serviceConnection,
				Context.BIND_AUTO_CREATE);

		new Thread(new Runnable() {
			@Override
			public void run() {
				// Raised on the worker and lowered only in the posted runnable. That runnable runs
				// after the circle strip is rebuilt and the relation sync has started, so a
				// refresh in that window does nothing.
				synIsRunning = true;
				final SQLiteDatabase readableDatabase = RenraBexApplication.databaseHelper
						.getReadableDatabase();
				// 同步圈子
				synCircleList(readableDatabase);
				// 同步联系人
				synContactList(readableDatabase);
				// Relation sync is started from the handler thread, after both syncs have finished
				// on the worker.
				handler.post(new Runnable() {
					@Override
					public void run() {
						createCircleList(readableDatabase);
						syncRelationService.syncRelation();
						synIsRunning = false;
					}
				});
			}
		}).start();

	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode,
			final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 判断Fragment和Activity之间是否失去联系
		if (isAdded()) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					final SQLiteDatabase readableDatabase = RenraBexApplication.databaseHelper
							.getReadableDatabase();
					handler.post(new Runnable() {
						@Override
						public void run() {
							// Result codes 2401, 2501 and 2601 each only rebuild the circle strip;
							// 2801 rebuilds the contact list. These tests are independent, so one
							// result can match both a code check and request 13.
							if (resultCode == 2401) {
								createCircleList(readableDatabase);
							}
							if (resultCode == 2501) {
								createCircleList(readableDatabase);
							}
							if (resultCode == 2601) {
								createCircleList(readableDatabase);
							}
							// For request 13 with a non-zero result, the bitmap in the data extra
							// is shown on strip index 0, the my contacts entry. It is not written
							// to the database, so the next strip rebuild shows the stored photo
							// again.
							if (requestCode == 13) {
								if (resultCode != 0) {
									Bundle bundle = data.getExtras();
									if (bundle != null) {
										Bitmap circleImageBitmap = (Bitmap) bundle
												.getParcelable("data");
										CircleImageView circleImage = (CircleImageView) llCircles
												.getChildAt(0).findViewById(
														R.id.circleImage);
										circleImage
												.setImageBitmap(circleImageBitmap);
									}
								}
							}
							if (resultCode == 2801) {
								createContactList();
							}
						}
					});
				}
			}).start();
		}
	}

	/**
	 * A listener is non-null only if onServiceConnected ran, and that callback also set
	 * contactService, so the removal calls have a service to use.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		fragmentActivity.unbindService(serviceConnection);
		if (onPersonContactLoaded != null) {
			contactService.removeOnPersonContactLoaded(onPersonContactLoaded);
		}
		if (onCircleLoaded != null) {
			contactService.removeOnCircleLoaded(onCircleLoaded);
		}
		if (onCircleContactLoaded != null) {
			contactService
					.removeOnCircleContactLoaded(onCircleContactLoaded);
		}
	}

	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder is cast to ContactService.ContactBinder, so this connection only works
			// with that service's binder.
			contactService = ((ContactService.ContactBinder) service)
					.getService();
			// Each listener posts its UI work through the handler, so the rebuild runs on the
			// handler's thread whatever thread the service calls it from.
			onPersonContactLoaded = new ListTabActivity.onPersonContactLoaded() {
				@Override
				public void finish(final String message) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							createContactList();
							// A non-empty message is shown as a long toast after the list has been
							// rebuilt.
							if (!StringUtils.isNull(message)) {
								Toast.makeText(fragmentActivity, message,
										Toast.LENGTH_LONG).show();
							}
						}
					});
				}
			};
			onCircleLoaded = new ListTabActivity.onCircleLoaded() {
				@Override
				public void finish() {
					// Both circle callbacks only rebuild the strip from the database; neither one
					// touches the contact list.
					final SQLiteDatabase readableDatabase = RenraBexApplication.databaseHelper
							.getReadableDatabase();
					handler.post(new Runnable() {
						@Override
						public void run() {
							createCircleList(readableDatabase);
						}
					});
				}
			};
			onCircleContactLoaded = new ListTabActivity.onCircleContactLoaded() {
				@Override
				public void finish() {
					final SQLiteDatabase readableDatabase = RenraBexApplication.databaseHelper
							.getReadableDatabase();
					handler.post(new Runnable() {
						@Override
						public void run() {
							createCircleList(readableDatabase);
						}
					});
				}
			};
			// Registration comes last, after all three listeners exist, so onDestroy can rely on
			// the fields to remove them.
			contactService.addOnPersonContactLoaded(onPersonContactLoaded);
			contactService.addOnCircleLoaded(onCircleLoaded);
			contactService.addOnCircleContactLoaded(onCircleContactLoaded);
		}

	};

	private void search() {
		// Each call adds one more watcher. createContactList calls this method on every run, and
		// every registered watcher reacts to each text change.
		searchEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(final CharSequence s, int start,
					int before, int count) {
				// The try covers only creating and starting the thread. A failure's stack trace is
				// written through FileUtils.saveToSDCard.
				try {
					new Thread(new Runnable() {
						@Override
						public void run() {
							final SQLiteDatabase readableDatabase = RenraBexApplication.databaseHelper
									.getReadableDatabase();
							handler.post(new Runnable() {
								@Override
								public void run() {
									// convertToMsg turns emoji image spans back into text before
									// filtering. filterData runs on the handler thread and starts
									// its own worker for the queries.
									filterData(
											convertToMsg(s, fragmentActivity),
											readableDatabase);
								}
							});
						}
					}).start();
				} catch (Exception e) {
					FileUtils.saveToSDCard("renrabex1.txt",
							Log.getStackTraceString(e));
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	}

	// ===============================圈子==========================================
	@SuppressLint("InflateParams")
	private void createCircleList(SQLiteDatabase readableDatabase) {
		// Rebuilds the whole strip. Index 0 is a my contacts entry with id 0, whose photo is
		// looked up by the stored lastPhone. Each stored circle of the login user follows, and a
		// create-circle item comes last. It edits views, so callers post it to the handler thread.
		View view;
		View itemCircleItem;
		View createCircleItem;
		List<SimpleCircle> allSimpleCircle = new ArrayList<SimpleCircle>();
		String num = sharedPreferences.getString("lastPhone", null);
		String photo = userDao.queryPhotoByNum(readableDatabase, num);
		SimpleCircle myContacts = new SimpleCircle(0,
				resources.getString(R.string.my_contacts), photo);
		allSimpleCircle.add(myContacts);
		allSimpleCircle.addAll(circleDao.queryAllSimpleCircle(
				readableDatabase, loginUserId));
		// Clearing first stops repeated rebuilds from stacking a second copy of every item.
		llCircles.removeAllViews();
		for (int i = 0; i < allSimpleCircle.size(); i++) {
			final SimpleCircle simpleCircle = allSimpleCircle.get(i);
			// Copied into a final local so the click listener can pass it as the position extra.
			final int position = i;
			view = inflater.inflate(R.layout.circle_list_item, null);
			// 从数据库中获取每个圈子内容
			CircleImageView circleImage = (CircleImageView) view
					.findViewById(R.id.circleImage);
			TextView circleTitle = (TextView) view
					.findViewById(R.id.circleTitle);
			ImageView ivNotifyPiont = (ImageView) view
					.findViewById(R.id.iv_notify_piont);
			itemCircleItem = view.findViewById(R.id.ll_circle_item);
			String circleImgPath = simpleCircle.getCircleImage();
			// A stored image name is opened from the app's private files. If the file is missing,
			// the exception is only printed and no image is set from code.
			if (!StringUtils.isNull(circleImgPath)) {
				InputStream in = null;
				try {
					in = fragmentActivity.openFileInput(circleImgPath);
					if (in != null) {
						Drawable drawable = Drawable.createFromStream(in,
								circleImgPath);
						circleImage.setImageDrawable(drawable);
					}
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} finally {
					if (in != null) {
						try {
							in.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			} else {
				// With no stored image, the i-th built-in default is used. Positions at or beyond
				// the array's length get no image from code.
				if (i < Constant.DEFAULT_CIRCLE_PHOTO.length) {
					circleImage.setImageResource(Constant.DEFAULT_CIRCLE_PHOTO[i]);
				}
			}
			String circleName = simpleCircle.getCircleName();
			circleTitle.setText(circleName);
			// A changed circle shows the notify dot and scrolls the strip so that it sits third
			// from the left. For i = 5 the scroll target is 3 × dip2px(76); items 0 to 2 need no
			// scroll.
			if (simpleCircle.isChanged()) {
				ivNotifyPiont.setVisibility(View.VISIBLE);
				if ((i - 2) > 0) {
					hsvCircles.smoothScrollTo((i - 2)
							* DensityUtil.dip2px(fragmentActivity, 76), 0);
				}
			} else {
				ivNotifyPiont.setVisibility(View.INVISIBLE);
			}
			itemCircleItem.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Bundle bundle = new Bundle();
					bundle.putSerializable("simpleCircle", simpleCircle);
					bundle.putInt("position", position);
					Intent intent = new Intent(fragmentActivity,
							CircleDetailActivity.class);
					intent.putExtras(bundle);
					// Request code 1 for both the detail and create screens. Their result codes
					// decide in onActivityResult what gets rebuilt.
					startActivityForResult(intent, 1);
				}
			});
			llCircles.addView(view);
		}
		// =================添加一个创建圈子================//
		createCircleItem = inflater.inflate(R.layout.circle_list_item, null);
		CircleImageView circleImage = (CircleImageView) createCircleItem
				.findViewById(R.id.circleImage);
		TextView circleTitle = (TextView) createCircleItem
				.findViewById(R.id.circleTitle);
		View createLlCircleItem = createCircleItem
				.findViewById(R.id.ll_circle_item);
		circleImage.setImageResource(R.drawable.create_circle2);
		circleTitle.setText("创建圈子");
		createLlCircleItem.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(fragmentActivity,
						CreateCircleActivity.class);
				startActivityForResult(intent, 1);
			}
		});
		llCircles.addView(createCircleItem);
	}

	// ===============================联系人==========================================
	public void createContactList() {
		// Uses the application's cached person list. When that list is null, a list with one empty
		// entry is shown instead.
		ArrayList<ListViewContact> personContactList = renraBexApplication
				.getPersonContactList();
		if (personContactList == null) {
			personContactList = new ArrayList<ListViewContact>();
			ListViewContact listViewContact = new ListViewContact();
			personContactList.add(listViewContact);
		}
		if (contactListAdapter == null) {
			contactListAdapter = new ContactListAdapter(fragmentActivity,
					personContactList);
			// The header is added before setAdapter, as ListView requires on older platform
			// versions. Later calls only swap the data.
			mListView.addHeaderView(mHeader);
			mListView.setAdapter(contactListAdapter);
		} else {
			contactListAdapter.changeContactList(personContactList);
			contactListAdapter.notifyDataSetChanged();
		}
		// 搜索联系人
		search();
		// 设置右侧触摸监听
		sideBar.setTextView(dialog);
		// The listener is replaced on each call. The adapter position is shifted by the header
		// count: a letter at adapter position 4 with one header selects row 5.
		sideBar.setOnTouchingLetterChangedListener(new SideBarView.OnTouchingLetterChangedListener() {
			@Override
			public void onTouchingLetterChanged(String s) {
				// 该字母首次出现的位置
				int position = contactListAdapter.getPositionForSection(s
						.charAt(0));
				// -1 means no contact starts with that letter, so the list does not move.
				if (position != -1) {
					mListView.setSelection(position + mListView.getHeaderViewsCount());
				}
			}
		});
	}

	public boolean synCircleList(SQLiteDatabase readableDatabase) {
		boolean isSuccess = false;
		try {
			// A token POST to the circle sync endpoint.
			String url = RenraBexApplication.URL + "/api/circle/sync.json";
			String result = HttpClientUtils.sendTokenPost(fragmentActivity, url);
			JSONObject jsonObject = new JSONObject(result);
			int code = jsonObject.getInt("code");
			Log.d(TAG, result);
			// Only code 0 applies the circles, all inside one write transaction. If
			// saveOrUpdateCircle throws, endTransaction runs without success being set and the
			// database changes roll back.
			if (code == 0) {
				SQLiteDatabase writeableDatabase = RenraBexApplication.databaseHelper
						.getWritableDatabase();
				JSONArray circles = jsonObject.getJSONArray("circles");
				writeableDatabase.beginTransaction();
				try {
					saveOrUpdateCircle(circles, readableDatabase,
							writeableDatabase);
					writeableDatabase.setTransactionSuccessful();
					// Set only when setTransactionSuccessful has run. Any exception, or a non-zero
					// code, leaves the result false.
					isSuccess = true;
				} finally {
					writeableDatabase.endTransaction();
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "同步圈子列表出错", e);
		}
		return isSuccess;
	}

	/**
	 * For each stored circle marked true in the changed map, pulls member pages until the server
	 * reports no more. Each memberSyn call starts from the circle's saved sync cursor.
	 */
	public void synContactList(final SQLiteDatabase readableDatabase) {
		ArrayList<SimpleCircle> queryAllSimpleCircle = circleDao
				.queryAllSimpleCircle(readableDatabase, loginUserId);
		for (SimpleCircle simpleCircle : queryAllSimpleCircle) {
			int circleId = simpleCircle.getCircleId();
			// The map is null until a circle sync has reached saveOrUpdateCircle. Circle id 0 is
			// skipped.
			if (circleDataVersionChangedMap != null && circleId != 0) {
				if (Boolean.TRUE.equals(circleDataVersionChangedMap.get(circleId))) {
					try {
						boolean moreRecord = memberSyn(readableDatabase,
								simpleCircle, simpleCircle.getSyncDataVersion(),
								simpleCircle.getSyncContactId());
						// The circle is re-read before each further page so that the cursor
						// memberSyn just stored is used. If moreRecord is true twice and then
						// false, three requests run, each after the previous page's cursor.
						while (moreRecord) {
							simpleCircle = circleDao
									.querySimpleCircleByCircleId(
											readableDatabase, circleId,
											loginUserId);
							moreRecord = memberSyn(readableDatabase,
									simpleCircle, simpleCircle.getSyncDataVersion(),
									simpleCircle.getSyncContactId());
						}
						SQLiteDatabase writeableDatabase = RenraBexApplication.databaseHelper
								.getWritableDatabase();
						// The server version is stored only after every page has succeeded. If any
						// page fails, the stored version still differs, so the next circle sync
						// marks the circle changed again and it retries.
						circleDao.updateDataVersion(writeableDatabase,
								circleDataVersionMap.get(circleId), circleId,
								loginUserId);
					} catch (Exception e) {
						Log.e(TAG, "同步联系人列表出错", e);
					}
				}
			}
		}

		// Posted, so it runs on the handler thread after this method returns. filterData reads the
		// list it stores in the application.
		handler.post(new Runnable() {
			@Override
			public void run() {
				ArrayList<ListViewContact> circleContact = contactDao
						.queryCircleContact(fragmentActivity, readableDatabase,
								loginUserId);
				renraBexApplication.setCircleContactList(circleContact);
			}
		});
	}

	/**
	 * Fetches one page of a circle's members after the cursor (lastSyncVersion, lastSyncContactId)
	 * and returns the server's moreRecord flag. It returns false without a request for circle 0 or
	 * for a circle whose syncStatus is 0. A non-zero server code, network and JSON errors go up
	 * to the caller, which then does not record the circle's data version.
	 */
	public boolean memberSyn(SQLiteDatabase readableDatabase,
			final SimpleCircle simpleCircle, final int lastSyncVersion,
			final long lastSyncContactId) throws JSONException, IOException {
		boolean moreRecord = false;
		final int circleId = simpleCircle.getCircleId();
		int syncStatus = simpleCircle.getSyncStatus();
		if (circleId != 0 && syncStatus != 0) {
			// Parameters are anonymous NameValuePair objects whose values are the numbers as
			// decimal strings.
			NameValuePair circleIdNameVP = new NameValuePair() {
				@Override
				public String getValue() {
					return circleId + "";
				}

				@Override
				public String getName() {
					return "circleId";
				}
			};
			NameValuePair lastSyncVersionNameVP = new NameValuePair() {
				@Override
				public String getValue() {
					return lastSyncVersion + "";
				}

				@Override
				public String getName() {
					return "lastSyncVersion";
				}
			};
			NameValuePair lastSyncContactIdNameVP = new NameValuePair() {
				@Override
				public String getValue() {
					return lastSyncContactId + "";
				}

				@Override
				public String getName() {
					return "lastSyncContactId";
				}
			};
			String memberSyncUrl = RenraBexApplication.URL + "/api/member/sync.json";
			String result = HttpClientUtils.sendTokenPost(
					fragmentActivity, memberSyncUrl, circleIdNameVP,
					lastSyncVersionNameVP, lastSyncContactIdNameVP);
			Log.d(TAG, result);
			JSONObject jsonObject = new JSONObject(result);
			int resultCode = jsonObject.getInt("code");
			// getString throws JSONException when the response has no message key, even for code
			// 0.
			String message = jsonObject.getString("message");

			if (resultCode == 0) {
				SQLiteDatabase writeableDatabase = RenraBexApplication.databaseHelper
						.getWritableDatabase();
				// A page's rows and its new cursor commit together. If a page fails, the old
				// cursor stays and a retry fetches the same page.
				writeableDatabase.beginTransaction();
				try {
					moreRecord = saveOrUpdateContact(jsonObject,
							readableDatabase, writeableDatabase, simpleCircle);
					// The next cursor comes from the response's lastSyncVersion and
					// lastSyncContactId fields, not from the rows just saved.
					circleDao.updateCircleSync(writeableDatabase,
							simpleCircle.getCircleId(), jsonObject.getInt("lastSyncVersion"),
							jsonObject.getLong("lastSyncContactId"));
					writeableDatabase.setTransactionSuccessful();
				} finally {
					writeableDatabase.endTransaction();
				}
			} else {
				Log.d(TAG, message);
				throw new IOException(message);
			}
		}
		return moreRecord;
	}

	/**
	 * Applies the server's full circle list. Each circle is updated if found locally or inserted
	 * if not, its tags are replaced, and then stored circles of the login user missing from the
	 * list are deleted. Both version maps are replaced first, so they describe only this response.
	 */
	@SuppressLint("UseSparseArrays")
	public void saveOrUpdateCircle(JSONArray circles,
			SQLiteDatabase readableDatabase, SQLiteDatabase writeableDatabase)
			throws JSONException, IOException {
		circleDataVersionMap = new HashMap<Integer, String>();
		circleDataVersionChangedMap = new HashMap<Integer, Boolean>();
		// ============同步圈子本身==============//
		StringBuilder circleIdsString = new StringBuilder("(");
		// 更新数据库中的圈子
		for (int i = 0; i < circles.length(); i++) {
			JSONObject jsonObject = circles.getJSONObject(i);
			JSONObject owner = jsonObject.getJSONObject("owner");
			JSONArray circleTags = jsonObject.optJSONArray("circleTags");
			long ownerId = owner.optLong("userId");
			int circleId = jsonObject.optInt("circleId");
			String circleName = jsonObject.optString("circleName");
			String relation = jsonObject.optString("relation");
			String fullName = jsonObject.optString("fullName");
			int maxMemberCount = jsonObject.optInt("maxMemberCount");
			int memberCount = jsonObject.optInt("memberCount");
			long createTime = jsonObject.optLong("createTime");
			long updateTime = jsonObject.optLong("updateTime");
			long codeChangeTime = jsonObject.optLong("codeChangeTime");
			String circleCode = jsonObject.optString("circleCode");
			String dataVersion = jsonObject.optString("dataVersion");
			String circleImage = jsonObject.optString("circleImage");
			long imageChangeTime = jsonObject.optLong("imageChangeTime");
			String circleNick = jsonObject.optString("circleNick");
			String defaultPassword = jsonObject.optString("defaultPassword");
			circleIdsString.append(circleId);
			if (i != circles.length() - 1) {
				circleIdsString.append(",");
			}
			// Every circle's server version is recorded, whether or not it changed.
			circleDataVersionMap.put(circleId, dataVersion);
			Circle circle = circleDao.queryCircleByCircleId(readableDatabase,
					circleId, loginUserId);
			// 数据库中存在该圈子
			if (circle != null) {
				boolean dataversionChanged = false;
				String circleDataVersion = circle.getDataVersion();
				// An empty server version counts as unchanged. Any other difference marks the
				// circle changed and copies its descriptive fields. Images are checked separately
				// by their change times.
				if (!StringUtils.isNull(dataVersion)
						&& !dataVersion.equals(circleDataVersion)) {
					circleDataVersionChangedMap.put(circleId, true);
					dataversionChanged = true;
					circle.setOwnerId(ownerId);
					circle.setCircleName(circleName);
					circle.setRelation(relation);
					circle.setFullName(fullName);
					circle.setMaxMemberCount(maxMemberCount);
					circle.setMemberCount(memberCount);
					circle.setCreateTime(createTime);
					circle.setUpdateTime(updateTime);
					circle.setCircleNick(circleNick);
					circle.setDefaultPassword(defaultPassword);
				} else {
					circleDataVersionChangedMap.put(circleId, false);
				}
				boolean imageChangeTimeChanged = false;
				// When the change time differs, the image is downloaded from IMG_URL plus the
				// server path. It is saved under a new random .jpg name and the old file is
				// deleted. An empty server path sets the stored name to null and deletes no file.
				if (circle.getImageChangeTime() != imageChangeTime) {
					imageChangeTimeChanged = true;
					String circleImageName = null;
					if (!StringUtils.isNull(circleImage)) {
						String circleImagePath = RenraBexApplication.IMG_URL + circleImage;
						URL circleImageUrl = new URL(circleImagePath);
						Bitmap circleImageBitmap = FileUtils.downloadPhoto(circleImageUrl);
						circleImageName = UUID.randomUUID() + ".jpg";
						FileUtils.savePhoto(fragmentActivity,
								circleImageBitmap, circleImageName);
						FileUtils.deletePhoto(fragmentActivity,
								circle.getCircleImage());
					}
					circle.setImageChangeTime(imageChangeTime);
					circle.setCircleImage(circleImageName);
				}
				boolean codeChangeTimeChanged = false;
				// The circle code image follows the same replace-or-clear rule, keyed on
				// codeChangeTime.
				if (circle.getCodeChangeTime() != codeChangeTime) {
					codeChangeTimeChanged = true;
					String circleCodeName = null;
					if (!StringUtils.isNull(circleCode)) {
						String circleCodePath = RenraBexApplication.IMG_URL + circleCode;
						URL circleCodeUrl = new URL(circleCodePath);
						Bitmap userCodeBitmap = FileUtils.downloadPhoto(circleCodeUrl);
						circleCodeName = UUID.randomUUID() + ".jpg";
						FileUtils.savePhoto(fragmentActivity, userCodeBitmap,
								circleCodeName);
						FileUtils.deletePhoto(fragmentActivity,
								circle.getCircleCode());
					}
					circle.setCodeChangeTime(codeChangeTime);
					circle.setCircleCode(circleCodeName);
				}
				// The row is written only when at least one of the three checks found a change.
				if (dataversionChanged || imageChangeTimeChanged
						|| codeChangeTimeChanged) {
					circleDao.update(writeableDatabase, circle);
				}
				// 数据库中不存在该圈子，就添加
			} else {
				// New circles are always marked changed, so all their members are synced on the
				// first pass.
				circleDataVersionChangedMap.put(circleId, true);
				String circleImageName = null;
				if (!StringUtils.isNull(circleImage)) {
					String circleImagePath = RenraBexApplication.IMG_URL + circleImage;
					URL circleImageUrl = new URL(circleImagePath);
					Bitmap circleImageBitmap = FileUtils.downloadPhoto(circleImageUrl);
					circleImageName = UUID.randomUUID() + ".jpg";
					FileUtils.savePhoto(fragmentActivity, circleImageBitmap,
							circleImageName);
				}
				String circleCodeName = null;
				if (!StringUtils.isNull(circleCode)) {
					String circleCodePath = RenraBexApplication.IMG_URL + circleCode;
					URL circleCodeUrl = new URL(circleCodePath);
					Bitmap circleCodeBitmap = FileUtils.downloadPhoto(circleCodeUrl);
					circleCodeName = UUID.randomUUID() + ".jpg";
					FileUtils.savePhoto(fragmentActivity, circleCodeBitmap,
							circleCodeName);
				}
				Circle newCircle = new Circle(circleId, circleNick, circleName,
						relation, fullName, maxMemberCount, memberCount,
						ownerId, createTime, updateTime, circleCodeName,
						circleImageName, codeChangeTime, imageChangeTime,
						loginUserId, null);
				newCircle.setDefaultPassword(defaultPassword);
				circleDao.insert(writeableDatabase, newCircle);
			}

			// Tags are deleted and reinserted for every circle on every sync. A missing circleTags
			// array leaves the circle with no tags.
			tagDao.deleteCircleTagByCircleId(writeableDatabase, circleId);
			if (circleTags != null) {
				int length = circleTags.length();
				for (int j = 0; j < length; j++) {
					JSONObject circleTagJSONObject = circleTags.getJSONObject(j);
					// tagId, dataType and tagValue are required: if one is missing, JSONException
					// aborts the whole circle transaction. tagName is optional.
					long tagId = circleTagJSONObject.getLong("tagId");
					int dataType = circleTagJSONObject.getInt("dataType");
					String tagName = circleTagJSONObject.optString("tagName");
					String tagValue = circleTagJSONObject.getString("tagValue");
					tagDao.insertCircleTag(writeableDatabase, tagId,
							circleId, dataType, tagName, tagValue);
				}
			}
		}
		// The deletion runs after the loop, using the ids of every circle in the response.
		circleIdsString.append(")");
		circleDao.delete(writeableDatabase, loginUserId,
				circleIdsString.toString());
	}

	/**
	 * Applies one member page. For each updated entry it writes phones, tags, the contact, the
	 * user and name pinyin. It then deletes this circle's removed contacts and returns moreRecord.
	 * A missing updated, removed or moreRecord key throws JSONException.
	 */
	public boolean saveOrUpdateContact(JSONObject jsonObject,
			SQLiteDatabase readableDatabase, SQLiteDatabase writeableDatabase,
			SimpleCircle simpleCircle) throws JSONException, IOException {
		int circleId = simpleCircle.getCircleId();
		JSONArray updated = jsonObject.getJSONArray("updated");
		for (int j = 0; j < updated.length(); j++) {
			JSONObject jsobObject = updated.getJSONObject(j);
			long contactId = jsobObject.getLong("contactId");
			int contactType = jsobObject.optInt("contactType");
			int shareType = jsobObject.optInt("shareType");
			long joinTime = jsobObject.optLong("joinTime");
			long updateTime = jsobObject.optLong("updateTime");
			String dataVersion = jsobObject.optString("dataVersion");
			String userNick = jsobObject.optString("userNick");
			JSONObject user = jsobObject.getJSONObject("user");

			long userId = user.getLong("userId");
			String loginName = user.optString("loginName");
			// optString gives an empty string when the name is absent, so trim never sees null
			// here.
			String userName = user.optString("userName").trim();
			long createTime = user.optLong("createTime");
			long userUpdateTime = user.optLong("updateTime");
			String userCode = user.optString("userCode");
			String userImage = user.optString("userImage");
			long codeChangeTime = user.optLong("codeChangeTime");
			long imageChangeTime = user.optLong("imageChangeTime");
			int sex = user.optInt("sex");
			int status = user.optInt("status");

			UserPhoneDao userPhoneDao = new UserPhoneDao();
			JSONArray userPhones = user.optJSONArray("userPhones");
			// A missing array leaves the stored phones as they are. An empty array deletes them
			// all and inserts none. The user tag and contact tag arrays follow the same rule.
			if (userPhones != null) {
				userPhoneDao.deleteByUserId(writeableDatabase, userId);
				int length = userPhones.length();
				for (int i = 0; i < length; i++) {
					JSONObject userPhoneJsonObject = userPhones.getJSONObject(i);
					long phoneId = userPhoneJsonObject.getLong("phoneId");
					String phoneNumber = userPhoneJsonObject.getString("phoneNumber");
					int phoneType = userPhoneJsonObject.optInt("phoneType");
					userPhoneDao.insert(writeableDatabase, phoneId, userId,
							phoneNumber, phoneType);
				}
			}

			JSONArray userTags = user.optJSONArray("userTags");
			if (userTags != null) {
				tagDao.deleteUserTagByUserId(writeableDatabase, userId);
				int length = userTags.length();
				for (int i = 0; i < length; i++) {
					JSONObject userTagJSONObject = userTags.getJSONObject(i);
					long tagId = userTagJSONObject.getLong("tagId");
					int dataType = userTagJSONObject.getInt("dataType");
					String tagName = userTagJSONObject.optString("tagName");
					String tagValue = userTagJSONObject.getString("tagValue");
					tagDao.insertUserTag(writeableDatabase, tagId, userId,
							dataType, tagName, tagValue);
				}
			}
			JSONArray contactTags = jsobObject.optJSONArray("contactTags");
			if (contactTags != null) {
				tagDao.deleteContactTagByContactId(writeableDatabase, contactId);
				int length = contactTags.length();
				for (int i = 0; i < length; i++) {
					JSONObject contactTagJSONObject = contactTags.getJSONObject(i);
					long tagId = contactTagJSONObject.getLong("tagId");
					int dataType = contactTagJSONObject.getInt("dataType");
					String tagName = contactTagJSONObject.optString("tagName");
					String tagValue = contactTagJSONObject.getString("tagValue");
					tagDao.insertContactTag(writeableDatabase, tagId,
							contactId, dataType, tagName, tagValue);
				}
			}
			Contact contact = contactDao.queryContactByContactId(
					readableDatabase, contactId);
			// An existing contact is rewritten only when the server version is non-empty and
			// differs from the stored one. joinTime and the circle are kept from the first insert.
			if (contact != null) {
				if (!StringUtils.isNull(dataVersion)) {
					if (!contact.getDataVersion().equals(dataVersion)) {
						contact.setContactType(contactType);
						contact.setDataVersion(dataVersion);
						contact.setShareType(shareType);
						contact.setUpdateTime(updateTime);
						contact.setUserNick(userNick);
						contactDao.update(writeableDatabase, contact);
					}
				}
			} else {
				Contact newContact = new Contact(contactId, userId, circleId,
						contactType, shareType, joinTime, updateTime,
						dataVersion, userNick);
				contactDao.insert(writeableDatabase, newContact);
			}
			User user2 = userDao.queryUserByUserId(readableDatabase, userId);
			if (user2 != null) {
				boolean updateTimeChanged = false;
				// Name, login name and sex are copied only when the user's updateTime differs.
				if (user2.getUpdateTime() != userUpdateTime) {
					updateTimeChanged = true;
					user2.setUpdateTime(userUpdateTime);
					user2.setLoginName(loginName);
					user2.setSex(sex);
					user2.setUserName(userName);
				}
				boolean imgChanged = false;
				// The photo and code images follow the same rule as circle images. A differing
				// change time downloads a new file and deletes the old one, and an empty path
				// stores null.
				if (user2.getPhotoChangeTime() != imageChangeTime) {
					imgChanged = true;
					String userImageName = null;
					if (!StringUtils.isNull(userImage)) {
						String userImagePath = RenraBexApplication.IMG_URL + userImage;
						URL userImageUrl = new URL(userImagePath);
						Bitmap userImageBitmap = FileUtils.downloadPhoto(userImageUrl);
						userImageName = UUID.randomUUID() + ".jpg";
						FileUtils.savePhoto(fragmentActivity, userImageBitmap,
								userImageName);
						FileUtils.deletePhoto(fragmentActivity,
								user2.getUserPhoto());
					}
					user2.setPhotoChangeTime(imageChangeTime);
					user2.setUserPhoto(userImageName);
				}
				boolean userCodeChanged = false;
				if (user2.getCodeChangeTime() != codeChangeTime) {
					userCodeChanged = true;
					String userCodeName = null;
					if (!StringUtils.isNull(userCode)) {
						String userCodePath = RenraBexApplication.IMG_URL + userCode;
						URL userCodeUrl = new URL(userCodePath);
						Bitmap userCodeBitmap = FileUtils.downloadPhoto(userCodeUrl);
						userCodeName = UUID.randomUUID() + ".jpg";
						FileUtils.savePhoto(fragmentActivity, userCodeBitmap,
								userCodeName);
						FileUtils.deletePhoto(fragmentActivity,
								user2.getUserCode());
					}
					user2.setCodeChangeTime(codeChangeTime);
					user2.setUserCode(userCodeName);
				}
				user2.setStatus(status);
				if (updateTimeChanged || imgChanged || userCodeChanged) {
					userDao.update(writeableDatabase, user2);
				}
			} else {
				String userImageName = null;
				if (!StringUtils.isNull(userImage)) {
					String userImagePath = RenraBexApplication.IMG_URL + userImage;
					URL userImageUrl = new URL(userImagePath);
					Bitmap userImageBitmap = FileUtils.downloadPhoto(userImageUrl);
					userImageName = UUID.randomUUID() + ".jpg";
					FileUtils.savePhoto(fragmentActivity, userImageBitmap,
							userImageName);
				}
				String userCodeName = null;
				if (!StringUtils.isNull(userCode)) {
					String userCodePath = RenraBexApplication.IMG_URL + userCode;
					URL userCodeUrl = new URL(userCodePath);
					Bitmap userCodeBitmap = FileUtils.downloadPhoto(userCodeUrl);
					userCodeName = UUID.randomUUID() + ".jpg";
					FileUtils.savePhoto(fragmentActivity, userCodeBitmap,
							userCodeName);
				}
				User newUser = new User(userId, loginName, userName,
						userImageName, userCodeName, sex, createTime,
						userUpdateTime, imageChangeTime, codeChangeTime);
				newUser.setStatus(status);
				userDao.insert(writeableDatabase, newUser);
			}
			// Pinyin is saved for both the nickname and the user name, so either can be looked up
			// later.
			namePinyinDao.savePinyin(fragmentActivity, readableDatabase,
					writeableDatabase, userNick);
			namePinyinDao.savePinyin(fragmentActivity, readableDatabase,
					writeableDatabase, userName);
		}
		// Removed ids are joined like circle ids, so [12, 15] gives "(12,15)". They are deleted
		// within this circle only.
		StringBuilder contactsIdString = new StringBuilder("(");
		JSONArray removed = jsonObject.getJSONArray("removed");
		for (int k = 0; k < removed.length(); k++) {
			long removedId = removed.getLong(k);
			contactsIdString.append(removedId);
			if (k != removed.length() - 1) {
				contactsIdString.append(",");
			}
		}
		contactsIdString.append(")");
		contactDao.delete(writeableDatabase, circleId,
				contactsIdString.toString());
		return jsonObject.getBoolean("moreRecord");
	}

	/**
	 * An empty filter shows the main frame and hides the search list. Otherwise the two swap and
	 * the search runs on a new thread. Each keystroke starts its own thread.
	 */
	private void filterData(final String filterStr,
			final SQLiteDatabase readableDatabase) {
		// 根据输入框中的值来过滤数据并更新ListView
		if (TextUtils.isEmpty(filterStr)) {
			if (flMain.getVisibility() == View.GONE) {
				lvSearchList.setVisibility(View.GONE);
				flMain.setVisibility(View.VISIBLE);
			}
		} else {
			if (flMain.getVisibility() == View.VISIBLE) {
				flMain.setVisibility(View.GONE);
				lvSearchList.setVisibility(View.VISIBLE);
			}
			new Thread() {
				@Override
				public void run() {
					try {
						// A contact matched by several rules is the same object each time, so the
						// set holds it once.
						HashSet<ListViewContact> contactHashSet = new HashSet<ListViewContact>();
						UserRelationDao userRelationDao = new UserRelationDao();
						// Four cursors hold the ids that match the filter: relation user ids, user
						// tag user ids, contact tag ids and circle ids.
						Cursor aQueriedRelation = userRelationDao
								.queryUserByFilterStr(readableDatabase,
										filterStr, loginUserId);
						Cursor aQueriedUserTag = tagDao
								.queryUserByFilterStr(readableDatabase,
										filterStr, loginUserId);
						Cursor aQueriedContactTag = tagDao
								.queryContactByFilterStr(readableDatabase,
										filterStr, loginUserId);
						Cursor aQueriedCircle = circleDao
								.queryCircleByFilterStr(readableDatabase,
										filterStr, loginUserId);
						ArrayList<ListViewContact> circleContactList = renraBexApplication
								.getCircleContactList();
						try {
							for (ListViewContact listViewContact : circleContactList) {
								int shareType = listViewContact.getShareType();
								// moveToFirst rewinds each cursor for every contact, so every
								// contact is checked against every matching row.
								if (aQueriedRelation.moveToFirst()) {
									do {
										long userId = aQueriedRelation.getLong(aQueriedRelation
												.getColumnIndex("relation_user_id"));
										if (listViewContact.get_id().equals(
												userId + "")) {
											contactHashSet
													.add(listViewContact);
										}
									} while (aQueriedRelation.moveToNext());
								}
								// User tag matches count only for the login user's own entry or
								// for contacts whose shareType is 2.
								if (listViewContact.get_id().equals(loginUserId + "") || shareType == 2) {
									if (aQueriedUserTag.moveToFirst()) {
										do {
											long userId = aQueriedUserTag
													.getLong(aQueriedUserTag
															.getColumnIndex("user_id"));
											if (listViewContact.get_id()
													.equals(userId + "")) {
												contactHashSet
														.add(listViewContact);
											}
										} while (aQueriedUserTag.moveToNext());
									}
								}
								// Contact tag matches follow the same share rule but compare
								// contact ids instead of user ids.
								if (listViewContact.get_id().equals(loginUserId + "") || shareType == 2) {
									if (aQueriedContactTag.moveToFirst()) {
										do {
											long contactId = aQueriedContactTag
													.getLong(aQueriedContactTag
															.getColumnIndex("contact_id"));
											if (listViewContact.getContactId() == contactId) {
												contactHashSet
														.add(listViewContact);
											}
										} while (aQueriedContactTag
												.moveToNext());
									}
								}
								if (aQueriedCircle.moveToFirst()) {
									do {
										int circleId = aQueriedCircle
												.getInt(aQueriedCircle
														.getColumnIndex("circle_id"));
										if (listViewContact.getCircleId() == circleId) {
											contactHashSet
													.add(listViewContact);
										}
									} while (aQueriedCircle.moveToNext());
								}
								String displayName = listViewContact
										.getDisplayName();
								String mainPhone = listViewContact
										.getMainPhone();
								// A case-sensitive substring match on the display name or the main
								// phone.
								if (displayName.contains(filterStr)
										|| mainPhone.contains(filterStr)) {
									contactHashSet.add(listViewContact);
								}
							}
						} finally {
							// All four cursors are closed in finally, even if a scan throws.
							if (aQueriedRelation != null) {
								aQueriedRelation.close();
							}
							if (aQueriedUserTag != null) {
								aQueriedUserTag.close();
							}
							if (aQueriedContactTag != null) {
								aQueriedContactTag.close();
							}
							if (aQueriedCircle != null) {
								aQueriedCircle.close();
							}
						}
						ArrayList<ListViewContact> personContactList = renraBexApplication
								.getPersonContactList();
						for (ListViewContact listViewContact : personContactList) {
							String displayName = listViewContact
									.getDisplayName();
							String mainPhone = listViewContact.getMainPhone();
							// Person contacts match only by name or phone; a null or empty phone
							// is skipped.
							if (displayName.contains(filterStr)
									|| (!StringUtils.isNull(mainPhone) && mainPhone
											.contains(filterStr))) {
								contactHashSet.add(listViewContact);
							}
						}
						// 去除重复
						final ArrayList<ListViewContact> searchContactList = new ArrayList<ListViewContact>(
								contactHashSet);
						// 按字母排序
						Collections.sort(searchContactList,
								new Comparator<ListViewContact>() {
									@Override
									public int compare(ListViewContact lhs,
											ListViewContact rhs) {
										return lhs.getNamePinyin().compareTo(
												rhs.getNamePinyin());
									}
								});
						// Posted through the view so the adapter changes on the UI thread. The
						// first search creates the adapter and later ones swap its data.
						lvSearchList.post(new Runnable() {
							@Override
							public void run() {
								if (searchListAdapter == null) {
									searchListAdapter = new ContactListAdapter(
											fragmentActivity, searchContactList);
									lvSearchList.setAdapter(searchListAdapter);
								} else {
									searchListAdapter
											.changeContactList(searchContactList);
									searchListAdapter.notifyDataSetChanged();
								}
							}
						});
					} catch (Exception e) {
						// Any failure in the search thread only writes its stack trace to a file;
						// the search list keeps its old content.
						FileUtils.saveToSDCard("renrabex2.txt",
								Log.getStackTraceString(e));
					}
				}
			}.start();
		}
	}

	/**
	 * 获取带表情的EditText内容
	 */
	public static String convertToMsg(CharSequence cs, Context mContext) {
		// Replaces each image span whose source contains [ with the characters from
		// convertUnicode. It then drops all spans, so plain text is returned. Spans without [ keep
		// their underlying text.
		SpannableStringBuilder ssb = new SpannableStringBuilder(cs);
		ImageSpan[] spans = ssb.getSpans(0, cs.length(), ImageSpan.class);
		for (int i = 0; i < spans.length; i++) {
			ImageSpan span = spans[i];
			String key = span.getSource();
			// Start and end are read at each step, so they reflect any earlier replacement that
			// shifted the text.
			int start = ssb.getSpanStart(span);
			int end = ssb.getSpanEnd(span);
			if (key.contains("[")) {
				ssb.replace(start, end, convertUnicode(key));
			}
		}
		ssb.clearSpans();
		return ssb.toString();
	}

	/**
	 * Drops the first and last characters, the brackets. An inner part of six or more characters
	 * must hold two hex code points joined by _. A shorter part is one hex code point, so
	 * "[1f604]" gives the single code point U+1F604.
	 */
	private static String convertUnicode(String emo) {
		String s = emo.substring(1, emo.length() - 1);
		if (s.length() >= 6) {
			String[] emos = s.split("_");
			char[] char0 = Character.toChars(Integer.parseInt(emos[0], 16));
			char[] char1 = Character.toChars(Integer.parseInt(emos[1], 16));
			// Each supplementary code point needs two chars. Two of them, such as 1f1e8 and 1f1f3,
			// fill an array of 2 + 2 = 4 chars.
			char[] emoji = new char[char0.length + char1.length];
			int i = 0;
			for (i = 0; i < char0.length; i++) {
				emoji[i] = char0[i];
			}
			for (i = char0.length; i < emoji.length; i++) {
				emoji[i] = char1[i - char0.length];
			}
			return new String(emoji);
		} else {
			return new String(Character.toChars(Integer.parseInt(s, 16)));
		}
	}
}
