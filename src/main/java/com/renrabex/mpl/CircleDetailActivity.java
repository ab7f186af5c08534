/*
 * Shows one circle's detail screen: a title bar, and a tab strip over a pager with a contacts tab
 * and, for a nonzero circle id, a circle-data tab. The SimpleCircle extra from the launching
 * intent drives everything, and circle id 0 gets a single tab and a manage button instead of the
 * popup menu. Worker threads read the full circle and current user from SQLite and post quit or
 * dissolve requests to the server. Each request reports back through its own Handler, which closes
 * the progress dialog, shows a toast, and on success finishes with result 2601. Results from child
 * screens are forwarded to both fragments and returned to the caller.
 */
package com.renrabex.mpl;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Handler.Callback;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetAlertDialog;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;

import com.astuetz.PagerSlidingTabStrip;
import com.renrabex.mpl.dao.CircleDao;
import com.renrabex.mpl.dao.UserDao;
import com.renrabex.mpl.fragment.CircleContactFragment;
import com.renrabex.mpl.fragment.CircleDataFragment;
import com.renrabex.mpl.network.HttpClientUtils;
import com.renrabex.mpl.po.Circle;
import com.renrabex.mpl.po.SimpleCircle;
import com.renrabex.mpl.po.User;
import com.renrabex.mpl.utils.StringUtils;

import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class CircleDetailActivity extends FragmentActivity {
	private static final String TAG = "CircleDetailActivity";
	/**
	 * Full circle and current user, filled by the background read in onCreate; they stay null
	 * until that thread finishes, and showShare does nothing while either is null.
	 */
	private Circle circle;
	private User user;
	/**
	 * Lightweight circle from the launching intent; it is reloaded after a child screen returns
	 * 2401 so the title shows the new name.
	 */
	private SimpleCircle simpleCircle;
	private CircleDao circleDao;
	private UserDao userDao;
	private View backButton;
	private ImageButton menuButton;
	private Button btnRight;
	private TextView titleTextView;
	/**
	 * Circle menu popup, built only when the circle id is nonzero; it stays null otherwise, which
	 * the check in onMenuOpened relies on.
	 */
	private PopupWindow popupWindow;
	// 标签标题栏
	private DisplayMetrics dm;
	private PagerSlidingTabStrip tabs;
	// 联系人Fragment
	private CircleContactFragment circleContactFragment;
	// 圈子资料Fragment
	private CircleDataFragment circleDataFragment;
	/**
	 * Extras of the launching intent, passed unchanged to the invite and add-contact screens so
	 * they get the same circle.
	 */
	private Bundle bundle;
	private static final int FAIL = -1;
	private static final int SUCCESS = 1;
	/**
	 * Set to the live activity in onCreate and cleared in onDestroy, so it is null once this
	 * screen is gone.
	 */
	public static CircleDetailActivity instance;
	/**
	 * Progress dialog opened by exitCircle and dissolveCircle and closed by whichever Handler
	 * receives the result.
	 */
	private SweetAlertDialog pDialog;
	/**
	 * Id of the last logged-in user from shared preferences, 0 when none is stored; every local
	 * database call here is scoped by it.
	 */
	private long loginUserId;
	private LayoutInflater layoutInflater;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pager_sliding_tab);
		instance = this;
		layoutInflater = getLayoutInflater();

		bundle = getIntent().getExtras();
		// The extras and this key must be present: the bundle and the cast result are used without
		// checks.
		simpleCircle = (SimpleCircle) bundle.getSerializable("simpleCircle");
		circleDao = new CircleDao();
		userDao = new UserDao();

		loginUserId = RenraBexApplication.sharedPreferences.getLong("lastUserId", 0);

		ViewStub topBarLeftViewStub = (ViewStub) findViewById(R.id.layout_top_bar_left_stub);
		// The stub has to be inflated before ib_left exists in the view tree, so the lookup below
		// depends on this order.
		topBarLeftViewStub.inflate();
		backButton = (ImageButton) findViewById(R.id.ib_left);
		backButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				back();
			}
		});
		// A nonzero id means a real circle with the popup menu; id 0 gets a text button that opens
		// ContactManageActivity instead.
		if (simpleCircle.getCircleId() != 0) {
			ViewStub topBarRightViewStub = (ViewStub) findViewById(R.id.layout_top_bar_right1_stub);
			topBarRightViewStub.inflate();
			menuButton = (ImageButton) findViewById(R.id.ib_right1);
			menuButton.setImageResource(R.drawable.menu);
			createPopupMenu();
			menuButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Reuses the single popup built by createPopupMenu, anchored below the menu
					// button.
					popupWindow.showAsDropDown(menuButton);

				}
			});
		} else {
			ViewStub topBarRightViewStub = (ViewStub) findViewById(R.id.layout_top_bar_right_button_stub);
			topBarRightViewStub.inflate();
			btnRight = (Button) findViewById(R.id.btn_right);
			btnRight.setText("管理");
			btnRight.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(CircleDetailActivity.this, ContactManageActivity.class);
					startActivityForResult(intent, 1);
				}
			});

		}
		titleTextView = (TextView) findViewById(R.id.tv_title);
		titleTextView.setText(simpleCircle.getCircleName());
		// Database reads run off the main thread and nothing waits for them, so circle and user
		// may still be null when the share entry is tapped.
		new Thread(new Runnable() {

			@Override
			public void run() {
				SQLiteDatabase database = RenraBexApplication.databaseHelper.getReadableDatabase();
				circle = circleDao.queryCircleByCircleId(database, simpleCircle.getCircleId(), loginUserId);
				user = userDao.queryUserByUserId(database, loginUserId);
			}
		}).start();

		dm = getResources().getDisplayMetrics();
		ViewPager pager = (ViewPager) findViewById(R.id.pager);
		tabs = (PagerSlidingTabStrip) findViewById(R.id.tabs);
		// The adapter has to be in place before setViewPager, which reads the pager's pages to
		// build the tabs.
		pager.setAdapter(new MyPagerAdapter(getSupportFragmentManager()));
		tabs.setViewPager(pager);
		setTabsValue();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Result 2401 from a child screen means the circle changed; the name is reloaded on a
		// worker thread and the title is set on the main thread through handler.post.
		if (resultCode == 2401) {
			new Thread(new Runnable() {

				@Override
				public void run() {
					SQLiteDatabase database = RenraBexApplication.databaseHelper.getReadableDatabase();
					simpleCircle = circleDao.querySimpleCircleByCircleId(database, simpleCircle.getCircleId(), loginUserId);
					handler.post(new Runnable() {

						@Override
						public void run() {
							titleTextView.setText(simpleCircle.getCircleName());
						}
					});
				}
			}).start();
		}
		// The adapter creates the fragments only when their pages are built, so either may still
		// be null here.
		if (circleContactFragment != null) {
			circleContactFragment.onActivityResult(requestCode, resultCode, data);
		}
		if (circleDataFragment != null) {
			circleDataFragment.onActivityResult(requestCode, resultCode, data);
		}
		// Passes the child's result code on to whoever opened this screen, so a 2401 from an edit
		// also reaches the previous screen.
		setResult(resultCode);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add("menu");
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onMenuOpened(int featureId, Menu menu) {

		// popupWindow is null for circle id 0, so the menu key does nothing there; returning false
		// keeps the system options menu from opening.
		if (popupWindow != null && !popupWindow.isShowing()) {
			popupWindow.showAsDropDown(menuButton);
		}

		return false;
	}

	@Override
	protected void onDestroy() {
		instance = null;
		super.onDestroy();
		pDialog = null;
	}

	private void setTabsValue() {
		tabs.setShouldExpand(true);
		tabs.setDividerColor(Color.TRANSPARENT);
		// dp and sp values become pixels for this display; for example 4dp at density 2.0 gives 8
		// px, and the int cast drops any fraction.
		tabs.setUnderlineHeight((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, dm));
		tabs.setIndicatorHeight((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, dm));
		tabs.setTextSize((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16, dm));
		tabs.setIndicatorColor(Color.parseColor("#45c01a"));
		tabs.setSelectedTextColor(Color.parseColor("#45c01a"));
		tabs.setTabBackground(0);

	}

	@SuppressLint("InflateParams")
	private void createPopupMenu() {
		// Inflated without a parent, so the popup sizes itself from the WRAP_CONTENT values passed
		// below.
		final View view = LayoutInflater.from(getApplicationContext()).inflate(R.layout.pupup_circle_detail_menu, null);
		popupWindow = new PopupWindow(view, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		popupWindow.setFocusable(true);
		popupWindow.setOutsideTouchable(true);
		popupWindow.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		view.setFocusableInTouchMode(true);
		view.setOnKeyListener(new OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean result = false;
				// Consumes the menu key only when it actually closed the popup, so the same key
				// that opens the menu also closes it.
				if (keyCode == KeyEvent.KEYCODE_MENU) {
					if (popupWindow.isShowing()) {
						popupWindow.dismiss();
						result = true;
					}
				}
				return result;
			}
		});
		TextView tvInviteContact = (TextView) view.findViewById(R.id.tv_invite_contact);
		tvInviteContact.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(CircleDetailActivity.this, InviteContactActivity.class);
				// Child screens start with request code 1, and their results come back through
				// onActivityResult.
				intent.putExtras(bundle);
				startActivityForResult(intent, 1);
				popupWindow.dismiss();
			}
		});
		TextView tvAddContact = (TextView) view.findViewById(R.id.tv_add_contact);
		tvAddContact.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(CircleDetailActivity.this, AddContactActivity.class);
				intent.putExtras(bundle);
				startActivityForResult(intent, 1);
				popupWindow.dismiss();
			}
		});
		TextView tvShareTo = (TextView) view.findViewById(R.id.tv_share_to);
		tvShareTo.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				showShare();
				popupWindow.dismiss();
			}
		});
		TextView tvOutCircle = (TextView) view.findViewById(R.id.tv_out_circle);
		TextView tvDissolveCircle = (TextView) view.findViewById(R.id.tv_dissolve_circle);
		// Members who are not the owner get a quit entry; for the owner the quit entry is hidden
		// and a dissolve entry is shown instead.
		if (simpleCircle.getOwnerId() != RenraBexApplication.sharedPreferences.getLong("lastUserId", 0)) {
			tvOutCircle.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					SweetAlertDialog confirmDialog = new SweetAlertDialog(CircleDetailActivity.this);
					confirmDialog.setTitleText("退出圈子");
					confirmDialog.setContentText("亲，你确定要退出[" + simpleCircle.getCircleName() + "]圈吗？");
					confirmDialog.setCancelText("取消");
					confirmDialog.setConfirmText("退出");
					confirmDialog.setCancelable(false);

					confirmDialog.setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {

						@Override
						public void onClick(SweetAlertDialog sweetAlertDialog) {
							sweetAlertDialog.dismissWithAnimation();
						}
					});
					confirmDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {

						@Override
						public void onClick(SweetAlertDialog sweetAlertDialog) {
							// The confirm dialog closes before exitCircle starts, so only the
							// progress dialog stays on screen.
							sweetAlertDialog.dismiss();
							exitCircle(simpleCircle.getCircleId());

						}
					});
					confirmDialog.show();
					popupWindow.dismiss();
				}
			});
		} else {
			tvOutCircle.setVisibility(View.GONE);
			tvDissolveCircle.setVisibility(View.VISIBLE);
			tvDissolveCircle.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					View view = layoutInflater.inflate(R.layout.dissolve_circle_comfirm, null);
					AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(CircleDetailActivity.this);
					dialogBuilder.setTitle("解散圈子");
					dialogBuilder.setMessage("亲，你确定要解散[" + simpleCircle.getCircleName() + "]圈吗？");
					dialogBuilder.setView(view);
					// Dissolving needs the user's password, which is sent with the request for the
					// server to check.
					final EditText etPassowrd = (EditText) view.findViewById(R.id.et_password);
					dialogBuilder.setNegativeButton("确定", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							String password = etPassowrd.getText().toString();
							// An empty password only shows a toast, and no request is sent.
							if (StringUtils.isNull(password)) {
								Toast.makeText(CircleDetailActivity.this, "请输入你的密码", Toast.LENGTH_SHORT).show();
							} else {
								dissolveCircle(simpleCircle.getCircleId(), password);
								dialog.dismiss();
							}
						}
					});
					dialogBuilder.setNeutralButton("取消", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {

						}
					});
					dialogBuilder.create().show();
					popupWindow.dismiss();
				}
			});

		}

	}

	@SuppressLint("InflateParams")
	private void createPersonPopupMenu() {
		final View view = LayoutInflater.from(getApplicationContext()).inflate(R.layout.pupup_circle_detail_menu2, null);
		popupWindow = new PopupWindow(view, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		popupWindow.setFocusable(true);
		popupWindow.setOutsideTouchable(true);
		popupWindow.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		view.setFocusableInTouchMode(true);
		view.setOnKeyListener(new OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean result = false;
				if (keyCode == KeyEvent.KEYCODE_MENU) {
					if (popupWindow.isShowing()) {
						popupWindow.dismiss();
						result = true;
					}
				}
				return result;
			}
		});
		View tvDeleteContact = view.findViewById(R.id.tv_delete_contact);
		tvDeleteContact.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(CircleDetailActivity.this, DeleteContactActivity.class);
				startActivityForResult(intent, 1);
				popupWindow.dismiss();
			}
		});

	}

	/**
	 * Sends the circle id and password to the dismiss endpoint on a worker thread. If the reply
	 * has code 0, the circle is removed from the local database and SUCCESS is sent. Any other
	 * code sends FAIL with the server's message in obj. On any exception what stays 0, which
	 * handler shows as a network timeout. The finally block makes sure handler always gets exactly
	 * one message, so the progress dialog is always closed.
	 */
	private void dissolveCircle(final int circleId, final String password) {
		pDialog = new SweetAlertDialog(this, SweetAlertDialog.PROGRESS_TYPE).setTitleText("正在验证中");
		pDialog.setCancelable(false);
		pDialog.show();
		new Thread() {
			String result = null;

			@Override
			public void run() {
				Message msg = new Message();
				// Each form field is an anonymous NameValuePair; the int id becomes text by string
				// concatenation, e.g. 42 becomes "42".
				NameValuePair param_circleId = new NameValuePair() {
					public String getValue() {
						return circleId + "";
					}

					public String getName() {
						return "circleId";
					}
				};
				NameValuePair param_password = new NameValuePair() {
					public String getValue() {
						return password;
					}

					public String getName() {
						return "password";
					}
				};
				try {
					result = HttpClientUtils.sendTokenPost(CircleDetailActivity.this, RenraBexApplication.URL + "/api/circle/dismiss.json", param_circleId, param_password);
					JSONObject resultJsonObject = new JSONObject(result);
					Log.d(TAG, result);
					int code = resultJsonObject.getInt("code");
					String message = resultJsonObject.getString("message");
					if (code == 0) {
						SQLiteDatabase database = RenraBexApplication.databaseHelper.getWritableDatabase();
						// The local delete runs only after the server reports code 0, so a refused
						// or failed request leaves the cached circle in place.
						circleDao.dissolveCircleByCircleId(database, circleId, loginUserId);
						msg.what = SUCCESS;

					} else {
						msg.what = FAIL;
						msg.obj = message;
					}
				} catch (JSONException e) {
					Log.e(TAG, "JSON数据解析出错", e);
				} catch (Exception e) {
					Log.e(TAG, "解散圈子出错", e);
				} finally {
					handler.sendMessage(msg);

				}
			}
		}.start();

	}

	/**
	 * Same flow as dissolveCircle, but for the quit endpoint with no password. Results go to
	 * exitHandler.
	 */
	private void exitCircle(final int circleId) {
		pDialog = new SweetAlertDialog(this, SweetAlertDialog.PROGRESS_TYPE).setTitleText("正在验证中");
		pDialog.setCancelable(false);
		pDialog.show();
		new Thread() {
			String result = null;

			@Override
			public void run() {
				// what stays 0 on any exception, which exitHandler shows as a timeout.
				Message msg = new Message();
				NameValuePair param_circleId = new NameValuePair() {
					public String getValue() {
						return circleId + "";
					}

					public String getName() {
						return "circleId";
					}
				};

				try {
					// Same reply format as the dismiss call: code 0 means success, and otherwise
					// message holds the text to show.
					result = HttpClientUtils.sendTokenPost(CircleDetailActivity.this, RenraBexApplication.URL + "/api/circle/quit.json", param_circleId);
					JSONObject resultJsonObject = new JSONObject(result);
					Log.d(TAG, result);
					int code = resultJsonObject.getInt("code");
					String message = resultJsonObject.getString("message");
					if (code == 0) {
						SQLiteDatabase database = RenraBexApplication.databaseHelper.getWritableDatabase();
						// The local record is removed only after the server confirms the quit.
						circleDao.exitCircleByCircleId(database, circleId, loginUserId);
						msg.what = SUCCESS;

					} else {
						msg.what = FAIL;
						msg.obj = message;
					}
				} catch (JSONException e) {
					Log.e(TAG, "JSON数据解析出错", e);
				} catch (Exception e) {
					Log.e(TAG, "退出圈子出错", e);
				} finally {
					exitHandler.sendMessage(msg);

				}
			}
		}.start();

	}

	private void showShare() {
		// Both background reads must have finished with results; until then a tap on the share
		// entry is ignored without feedback.
		if (user != null && circle != null) {
			// The share image is read from the app's files directory under a file named after the
			// circle code.
			ShareSDK.initSDK(this);
			OnekeyShare oks = new OnekeyShare();

			// 关闭sso授权
			oks.disableSSOWhenAuthorize();

			// 使对话框显示为对话框模式
			oks.setDialogMode();

			// 分享时Notification的图标和文字
			oks.setNotification(R.drawable.ic_launcher, getString(R.string.app_name));
			// title标题
			oks.setTitle("加入[" + simpleCircle.getCircleName() + "]");
			// titleUrl是标题的网络链接
			oks.setTitleUrl("http://www.circleshare.example");
			// text是分享文本
			oks.setText(user.getUserName() + "邀请您加入[" + simpleCircle.getCircleName() + "]，下载懒人，使用[扫一扫]即可加入 " + circle.getFullName() + " http://www.circleshare.example");
			// imagePath是图片的本地路径
			oks.setImagePath(getFilesDir().getPath() + "/" + simpleCircle.getCircleCode());
			// url是分享内容的链接
			oks.setUrl("http://www.circleshare.example");
			// comment是对这条分享的评论
			oks.setComment("");
			// site是分享此内容的网站名称
			oks.setSite(getString(R.string.app_name));
			// siteUrl是分享此内容的网站地址
			oks.setSiteUrl("http://www.circleshare.example");

			// 启动分享GUI
			oks.show(this);
		}
	}

	private void back() {
		CircleDetailActivity.this.finish();
	}

	/**
	 * Builds one tab for circle id 0 and two otherwise; getCount and getPageTitle use the same
	 * array, so positions stay within its bounds.
	 */
	public class MyPagerAdapter extends FragmentPagerAdapter {

		private String[] titles;

		public MyPagerAdapter(FragmentManager fragmentManager) {
			super(fragmentManager);
			if (simpleCircle.getCircleId() == 0) {
				this.titles = new String[] { "联系人" };
			} else {
				this.titles = new String[] { "联系人", "圈子资料", };
			}
		}

		@Override
		public CharSequence getPageTitle(int position) {

			return titles[position];
		}

		@Override
		public int getCount() {
			return titles.length;
		}

		@Override
		public Fragment getItem(int position) {
			// Fragments are stored in the activity's fields so onActivityResult can reach the
			// instances the pager shows; for circle id 0 the only position maps to the contacts
			// fragment.
			Fragment fragment = null;
			if (simpleCircle.getCircleId() == 0) {
				if (circleContactFragment == null) {
					circleContactFragment = new CircleContactFragment();
				}
				fragment = circleContactFragment;
			} else {
				switch (position) {
				case 0:
					if (circleContactFragment == null) {
						circleContactFragment = new CircleContactFragment();
					}
					fragment = circleContactFragment;
					break;
				case 1:
					if (circleDataFragment == null) {
						circleDataFragment = new CircleDataFragment();
					}
					fragment = circleDataFragment;
					break;
				}
			}

			return fragment;
		}

	}

	/**
	 * Created by a field initializer while the activity is built on the main thread, so messages
	 * from dissolveCircle's worker run on the UI thread; result 2601 tells the caller the circle
	 * no longer exists.
	 */
	private Handler handler = new Handler(new Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			if (pDialog != null) {
				pDialog.dismissWithAnimation();
			}

			// what 1 is success, -1 carries the server message in obj, and 0, left by an
			// exception, falls through to the timeout toast.
			switch (msg.what) {
			case SUCCESS:
				Toast.makeText(CircleDetailActivity.this, "解散圈子成功", Toast.LENGTH_LONG).show();
				CircleDetailActivity.this.setResult(2601);
				CircleDetailActivity.this.finish();
				break;
			case FAIL:
				Toast.makeText(CircleDetailActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
				break;
			default:
				Toast.makeText(CircleDetailActivity.this, "网络连接超时", Toast.LENGTH_SHORT).show();
				break;
			}

			return true;
		}
	});
	/**
	 * Handles exitCircle's message with the same what values and result code as handler; only the
	 * success text differs.
	 */
	private Handler exitHandler = new Handler(new Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			if (pDialog != null) {
				pDialog.dismissWithAnimation();
			}

			switch (msg.what) {
			case SUCCESS:
				Toast.makeText(CircleDetailActivity.this, "退出圈子成功", Toast.LENGTH_LONG).show();
				CircleDetailActivity.this.setResult(2601);
				CircleDetailActivity.this.finish();
				break;
			case FAIL:
				Toast.makeText(CircleDetailActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
				break;
			default:
				Toast.makeText(CircleDetailActivity.this, "网络连接超时", Toast.LENGTH_SHORT).show();
				break;
			}

			return true;
		}
	});
}
