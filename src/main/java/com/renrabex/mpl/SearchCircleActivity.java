/*
 * Lets the user search circles by keyword and page through the results in an XListView. A search
 * click clears the data list, stores the keyword, resets the page to 1 and calls searchCircle.
 * searchCircle shows a progress dialog and posts the keyword and page to "/api/circle/search.json"
 * on a background thread. That thread always sends one Message to handler, which runs on the main
 * thread, closes the dialog and appends the parsed "circles". While the server reports
 * "moreRecord" true, the list's load-more gesture calls onLoadMore for the next page. mAdapter
 * holds the same data list, so changes to it show after notifyDataSetChanged.
 */
package com.renrabex.mpl;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewStub;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.renrabex.mpl.adapter.SearchCircleAdpter;
import com.renrabex.mpl.network.HttpClientUtils;
import com.renrabex.mpl.utils.JsonUtils;
import com.renrabex.mpl.view.XListView;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchCircleActivity extends Activity implements XListView.IXListViewListener {

	private static final String TAG = "SearchCircleActivity";
	private ImageButton backButton;
	private EditText etKeyword;
	private Button bSearch;
	private XListView mListView;
	private SearchCircleAdpter mAdapter;
	/**
	 * Page number of the latest request. setPage changes it, and handler steps it back after a failed
	 * request.
	 */
	private int page;
	/**
	 * Keyword of the latest search, which load-more pages keep using.
	 */
	private String keyword;
	/**
	 * Result rows, shared with mAdapter by reference. Only main-thread code changes it: the search
	 * click clears it and handler appends to it.
	 */
	private ArrayList<HashMap<String, Object>> data = new ArrayList<HashMap<String, Object>>();
	/**
	 * Progress dialog of the latest request. handler dismisses it and onDestroy drops it, which is
	 * why handler checks it for null.
	 */
	private SweetAlertDialog sweetAlertDialog;
	/**
	 * Message codes from the request thread to handler. A request that throws leaves msg.what at
	 * 0, so its message falls into handler's default branch.
	 */
	public final static int SUCCESS = 1;
	public final static int FAIL = -1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_circle_list);

		// 设置顶部条左侧布局
		ViewStub viewStub = (ViewStub) findViewById(R.id.layout_top_bar_left_stub);
		viewStub.inflate();
		backButton = (ImageButton) findViewById(R.id.ib_left);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				back();
			}
		});

		// 设置顶部条右侧布局
		ViewStub viewStubRight = (ViewStub) findViewById(R.id.layout_top_bar_right_button_stub);
		viewStubRight.inflate();
		// Inflated and then hidden, so this screen shows no right-hand button.
		viewStubRight.setVisibility(View.INVISIBLE);

		// 设置顶部条标题
		TextView tvTitle = (TextView) findViewById(R.id.tv_title);
		tvTitle.setText("搜索圈子");

		etKeyword = (EditText) findViewById(R.id.et_keyword);

		bSearch = (Button) findViewById(R.id.b_search);
		bSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Clearing before the request makes a new search replace earlier results instead
				// of adding to them. The list is emptied even if the keyword then proves empty.
				data.clear();
				mAdapter.notifyDataSetChanged();
				keyword = etKeyword.getText().toString();
				searchCircle(setPage(true));
			}
		});

		mListView = (XListView) findViewById(R.id.mListView);
		// Both pull gestures start off. handler turns load-more on only after a non-empty page
		// that reports moreRecord true, and pull-to-refresh stays off, matching the empty
		// onRefresh.
		mListView.setPullRefreshEnable(false);
		mListView.setPullLoadEnable(false);
		mAdapter = new SearchCircleAdpter(this, data);
		mListView.setAdapter(mAdapter);
		mListView.setXListViewListener(this);

	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// On a press, hides the soft keyboard when RenraBexApplication.isShouldHideInput approves
		// the focused view and the touch, then dispatches the event normally.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			View v = getCurrentFocus();
			if (RenraBexApplication.isShouldHideInput(v, event)) {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				if (imm != null) {
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				}
			}
			return super.dispatchTouchEvent(event);
		}
		// 必不可少，否则所有的组件都不会有TouchEvent了
		if (getWindow().superDispatchTouchEvent(event)) {
			return true;
		}
		return onTouchEvent(event);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// handler checks this field for null, so a reply arriving after destruction skips the
		// dialog.
		sweetAlertDialog = null;
	}

	private void searchCircle(final int pageNumber) {
		// An empty or null keyword only shows a toast. No request is sent, and page keeps the
		// value setPage already gave it.
		if (TextUtils.isEmpty(keyword)) {
			Toast.makeText(this, "请输入关键字", Toast.LENGTH_SHORT).show();
		} else {
			sweetAlertDialog = new SweetAlertDialog(this, SweetAlertDialog.PROGRESS_TYPE)
					.setTitleText("正在验证中");
			// Not cancelable, so the screen stays blocked until handler dismisses it.
			sweetAlertDialog.setCancelable(false);
			sweetAlertDialog.show();

			// The network call runs off the main thread, and its outcome reaches the UI only
			// through handler.
			new Thread() {
				String result = null;

				public void run() {
					Message msg = new Message();
					try {
						NameValuePair pageNumberPair = new NameValuePair() {
							public String getValue() {
								// Sends the page as text, for example page 2 becomes "2".
								return pageNumber + "";
							}

							public String getName() {
								return "pageNumber";
							}
						};
						NameValuePair keywordPair = new NameValuePair() {
							public String getValue() {
								// Reads the keyword field when the request is built, not a copy
								// taken at click time.
								return keyword;
							}

							public String getName() {
								return "keyword";
							}
						};
						result = HttpClientUtils.sendTokenPost(
								SearchCircleActivity.this, RenraBexApplication.URL
										+ "/api/circle/search.json", pageNumberPair, keywordPair);
						JSONObject jo = new JSONObject(result);
						Log.d(TAG, result);
						// 获取应答码
						int code = jo.getInt("code");
						// 获取应答消息
						String message = jo.getString("message");
						// Code 0 means success, and the whole JSON text is passed on for parsing.
						// Any other code passes the server's message, which handler shows as a
						// toast.
						if (code == 0) {
							msg.obj = result;
							msg.what = SUCCESS;
						} else {
							msg.what = FAIL;
							msg.obj = message;
						}
					} catch (JSONException e) {
						Log.e(TAG, "JSON数据解析出错", e);
					} catch (Exception e) {
						Log.e(TAG, "搜索圈子列表出错", e);
					} finally {
						// Sent from finally, so handler always gets a message and always closes
						// the dialog. After an exception msg.what is still 0, and handler shows
						// the timeout toast.
						handler.sendMessage(msg);
					}
				}
			}.start();
		}
	}

	private Handler handler = new Handler(new Handler.Callback() {
		@SuppressWarnings("unchecked")
		@Override
		public boolean handleMessage(Message msg) {
			// Dismissed first, so every outcome, failure included, closes the progress dialog and
			// ends the load-more state.
			if (sweetAlertDialog != null) {
				sweetAlertDialog.dismissWithAnimation();
			}
			mListView.stopLoadMore();
			switch (msg.what) {
			case SUCCESS:
				try {
					HashMap<String, Object> hashMap = JsonUtils
							.getMapForJson((String) msg.obj);
					ArrayList<HashMap<String, Object>> list = JsonUtils
							.getlistForJson(hashMap.get("circles").toString());
					// Results are appended, so load-more pages accumulate. An empty page only
					// shows a toast and leaves the list and the load-more setting unchanged.
					if (list.size() > 0) {
						data.addAll(list);
						// Only the latest non-empty page's moreRecord decides whether load-more
						// stays enabled.
						boolean moreRecord = (Boolean) hashMap.get("moreRecord");
						if (moreRecord) {
							// 还有更多记录，可以继续加载
							mListView.setPullLoadEnable(true);
						} else {
							// 没有更多记录，不能继续加载
							mListView.setPullLoadEnable(false);
						}
						mAdapter.notifyDataSetChanged();
					} else {
						Toast.makeText(SearchCircleActivity.this, "暂无此圈子信息",
								Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					Log.e(TAG, "JSON数据解析出错", e);
				}
				break;
			case FAIL:
				// A failed page is asked for again by the next load-more.
				page--;
				Toast.makeText(SearchCircleActivity.this, msg.obj.toString(),
						Toast.LENGTH_SHORT).show();
				break;
			// Reached when the request thread caught an exception and left msg.what at 0.
			default:
				page--;
				Toast.makeText(SearchCircleActivity.this, "网络连接超时",
						Toast.LENGTH_SHORT).show();
				break;
			}
			return true;
		}
	});

	/**
	 * Left empty, because pull-to-refresh is disabled in onCreate.
	 */
	@Override
	public void onRefresh() {
	}

	@Override
	public void onLoadMore() {
		// Requests the page after the last one asked for, using the keyword of the latest search.
		searchCircle(setPage(false));
	}

	/**
	 * Example: a search sets 1, then two load-more calls give 2 and 3. The counter advances before
	 * the request is sent; handler steps it back when the request fails.
	 */
	private int setPage(boolean isRefresh) {
		if (isRefresh) {
			page = 1;
		} else {
			page++;
		}
		return page;
	}


	private void back() {
		finish();
	}
}
