/*
 * Sends the app's HTTP requests to its server and keeps the shared session token in
 * RenraBexApplication in step with the server's JSON replies. Every read or change of that token
 * is guarded by tokenLock. Requests that only carry the token take the read lock, so they can run
 * side by side. Requests that replace or clear the token take the write lock. A reply code of 2
 * leads to reLogin, which shows a dialog on the application handler; confirming it calls login,
 * which on a worker thread calls editTokenPost and then saveOrUpdateUser to refresh the local user
 * tables. getHttpClient builds, on first use, one pooled client that every form post and get
 * shares.
 */
package com.renrabex.mpl.network;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences.Editor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Message;
import android.util.Log;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.baidu.BaiduPushUtils;
import com.baidu.android.pushservice.PushManager;
import com.renrabex.mpl.RenraBexApplication;
import com.renrabex.mpl.ListTabActivity;
import com.renrabex.mpl.LoginActivity;
import com.renrabex.mpl.dao.NamePinyinDao;
import com.renrabex.mpl.dao.TagDao;
import com.renrabex.mpl.dao.UserDao;
import com.renrabex.mpl.dao.UserPhoneDao;
import com.renrabex.mpl.po.User;
import com.renrabex.mpl.utils.FileUtils;
import com.renrabex.mpl.utils.RenrabexUtils;
import com.renrabex.mpl.utils.StringUtils;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Class HttpClientUtils.
 */
public class HttpClientUtils {

	/** The http client. */
	private static HttpClient httpClient = null;

	/** The Constant TIME_OUT. */
	private static final int TIME_OUT = 8000;

	/** The Constant CHARSET. */
	private static final String CHARSET = "UTF-8";

	/** The Constant TAG. */
	private static final String TAG = "HttpClient";

	/** The token lock. */
	static ReentrantReadWriteLock tokenLock = new ReentrantReadWriteLock();

	/**
	 * Token upload file.
	 * 
	 * @param context
	 *            the context
	 * @param inputStream
	 *            the input stream
	 * @param requestUrl
	 *            the request url
	 * @return the string
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 * @throws JSONException
	 *             the jSON exception
	 */
	public static String tokenUploadFile(Context context, InputStream inputStream, String requestUrl)
			throws IOException, JSONException {
		// Streams the caller's bytes as a raw octet-stream POST body and sends the token as a
		// query parameter rather than a form field. If inputStream is null nothing is sent, result
		// stays null and the method ends in the upload-failed IOException below.
		String result = null;
		DataOutputStream dos = null;
		if (inputStream != null) {
			// 读锁加锁
			tokenLock.readLock().lock();
			// The read lock is held for the whole upload, so no write-lock holder can replace the
			// token while this request is being sent.
			try {
				// Loads the token from shared preferences only when the in-memory copy is empty;
				// it stays null if preferences hold no "token" entry.
				if (RenraBexApplication.token == null) {
					RenraBexApplication.token = RenraBexApplication.sharedPreferences.getString("token", null);
				}
				URL url;

				// Picks the query separator, for example "a/b?x=1" becomes "a/b?x=1&token=T" and
				// "a/b" becomes "a/b?token=T".
				if (requestUrl.contains("?")) {
					url = new URL(requestUrl + "&token=" + RenraBexApplication.token);
				} else {
					url = new URL(requestUrl + "?token=" + RenraBexApplication.token);
				}

				HttpURLConnection conn = (HttpURLConnection) url.openConnection();
				conn.setReadTimeout(TIME_OUT);
				conn.setConnectTimeout(TIME_OUT);
				conn.setDoInput(true);
				conn.setDoOutput(true);
				conn.setUseCaches(false);
				conn.setRequestMethod("POST");
				conn.setRequestProperty("Charset", CHARSET);
				conn.setRequestProperty("connection", "keep-alive");
				conn.setRequestProperty("Content-Type", "application/octet-stream");
				// Copies the body 1024 bytes at a time until read returns -1; the caller's
				// inputStream is not closed here.
				dos = new DataOutputStream(conn.getOutputStream());
				byte[] bytes = new byte[1024];
				int len = 0;
				// 从输入流读取数据至缓冲区
				while ((len = inputStream.read(bytes)) != -1) {
					// 将资源文件写入到输出流中
					dos.write(bytes, 0, len);
				}
				// 写完之后立即刷新缓冲区
				dos.flush();
				// getResponseCode completes the exchange. Only a 200 body is read; any other
				// status is just logged, so result stays null and the method throws below.
				int res = conn.getResponseCode();
				if (res == 200) {
					result = inputStream2String(conn.getInputStream(), CHARSET);
				} else {
					Log.d(TAG, "request error:" + res);
				}
			} finally {
				// The read lock is released before the output stream is closed, and both happen
				// even when writing throws.
				tokenLock.readLock().unlock();
				if (dos != null) {
					dos.close();
				}
			}
		}
		if (result == null) {
			throw new IOException("上传失败");
		}
		JSONObject resultObject = new JSONObject(result);
		// getInt throws JSONException when the reply has no "code". Code 2 means the session
		// expired: the dialog is queued, but the raw result is still returned to the caller.
		int code = resultObject.getInt("code");
		if (code == 2) {
			String msg = "登录状态已过期，请重新登录";
			reLogin(msg, context);
		}
		return result;
	}

	/**
	 * Reads an input stream into a string.
	 * 
	 * @param is
	 *            the is
	 * @param charset
	 *            the charset
	 * @return the string
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 */
	public static String inputStream2String(InputStream is, String charset) throws IOException {
		// Collects the whole stream one byte at a time and decodes it only once at the end, so a
		// multi-byte UTF-8 character is never split across reads. The input stream itself is left
		// open.
		ByteArrayOutputStream baos = null;
		try {
			baos = new ByteArrayOutputStream();
			int ch = 0;
			while ((ch = is.read()) != -1) {
				baos.write(ch);
			}
			return baos.toString(charset);
		} finally {
			if (baos != null) {
				baos.close();
			}
		}
	}

	/**
	 * 使用ThreadSafeClientConnManager管理连接池.
	 * 
	 * @return the http client
	 */
	public static HttpClient getHttpClient() {
		// The outer check avoids synchronizing once the client exists. The inner check, inside the
		// class lock, makes two racing first callers build only one client.
		if (httpClient == null) {
			synchronized (HttpClientUtils.class) {
				if (httpClient == null) {
					HttpParams params = new BasicHttpParams();
					// 设置一些基本参数
					HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
					HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);
					// With expect-continue, the client sends the headers and waits briefly for a
					// 100 Continue before sending the body.
					HttpProtocolParams.setUseExpectContinue(params, true);
					HttpProtocolParams
							.setUserAgent(
									params,
									"Mozilla/5.0(Linux;U;Android 2.2.1;en-us) AppleWebKit/553.1(KHTML,like Gecko) Version/4.0 Mobile Safari/533.1");
					// 超时设置
					ConnManagerParams.setTimeout(params, 1000);
					// Three separate limits apply: 1000 ms to obtain a pooled connection, 3000 ms
					// to connect and 6000 ms between reads. These are unrelated to TIME_OUT, which
					// only the upload path uses.
					HttpConnectionParams.setConnectionTimeout(params, 3000);
					HttpConnectionParams.setSoTimeout(params, 6000);
					// 设置我们的HttpClient支持http和https两种模式
					SchemeRegistry schemeRegistry = new SchemeRegistry();
					schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
					schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
					// 使用线程安全的连接管理来创建HttpClient
					ClientConnectionManager conn = new ThreadSafeClientConnManager(params, schemeRegistry);
					// The thread-safe connection manager lets every thread share this single
					// client, each borrowing its own pooled connection.
					httpClient = new DefaultHttpClient(conn, params);
				}
			}
		}
		return httpClient;
	}

	/**
	 * Send token post.
	 * 
	 * @param context
	 *            the context
	 * @param url
	 *            the url
	 * @param pushMsg
	 *            the push msg
	 * @param pairs
	 *            the pairs
	 * @return the string
	 * @throws JSONException
	 *             the jSON exception
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 */
	public static String sendTokenPost(final Context context, String url, String pushMsg, NameValuePair... pairs)
			throws JSONException, IOException {
		// Same as the overload below, except that an expired session shows the caller's pushMsg in
		// the dialog instead of the fixed message.
		tokenLock.readLock().lock(); // 读锁加锁
		// 请求完成后立即释放读锁，避免重复释放
		boolean locked = true;
		List<NameValuePair> pairslist = new ArrayList<NameValuePair>();
		try {

			// UrlEncodedFormEntity reads getValue while it is being built, which happens while the
			// read lock is held, so the token sent is the one current under the lock.
			NameValuePair tokenpair = new NameValuePair() {
				@Override
				public String getValue() {
					if (RenraBexApplication.token == null) {
						RenraBexApplication.token = RenraBexApplication.sharedPreferences.getString("token", null);
					}
					return RenraBexApplication.token;
				}

				@Override
				public String getName() {
					return "token";
				}
			};
			// The token always comes first, then the caller's pairs in order, for example
			// token=T&a=1&b=2.
			pairslist.add(tokenpair);
			for (NameValuePair pair : pairs) {
				pairslist.add(pair);
			}

			HttpEntity httpEntity = new UrlEncodedFormEntity(pairslist, HTTP.UTF_8);
			HttpPost httpPost = new HttpPost(url);
			httpPost.setEntity(httpEntity);
			HttpClient client = getHttpClient();
			HttpResponse httpResponse = client.execute(httpPost);
			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				// The read lock is released as soon as a 200 arrives, before parsing. locked is
				// cleared so the finally block does not unlock again; releasing a read lock that
				// is not held throws IllegalMonitorStateException.
				tokenLock.readLock().unlock();
				locked = false;
				HttpEntity resultEntity = httpResponse.getEntity();
				String result = null;
				if (resultEntity == null) {
					result = null;
				} else {
					result = EntityUtils.toString(resultEntity, HTTP.UTF_8);
				}

				JSONObject resultObject = new JSONObject(result);
				int code = resultObject.getInt("code");
				// Code 2 queues the re-login dialog with pushMsg; the reply is still returned.
				if (code == 2) {
					reLogin(pushMsg, context);
				}
				return result;
			} else {
				// Aborting releases the connection back to the pool. The RuntimeException is not
				// caught by the IOException clause, so it reaches the caller, while finally still
				// releases the lock.
				httpPost.abort();
				throw new RuntimeException("请求失败");
			}
		} catch (UnsupportedEncodingException e) {
			// Encoding and protocol errors are only logged, and the method then returns null.
			// Other I/O errors are rethrown as an IOException carrying the network message.
			Log.w(TAG, "参数不支持此编码格式", e);
		} catch (ClientProtocolException e) {
			Log.w(TAG, "请求不符合协议", e);
		} catch (IOException e) {
			throw new IOException("连接失败,请检查网络状态", e);
		} finally {
			if (locked) {
				tokenLock.readLock().unlock();
			}
		}
		return null;
	}

	/**
	 * Send token post.
	 * 
	 * @param context
	 *            the context
	 * @param url
	 *            the url
	 * @param pairs
	 *            the pairs
	 * @return the string
	 * @throws JSONException
	 *             the jSON exception
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 */
	public static String sendTokenPost(final Context context, String url, NameValuePair... pairs) throws JSONException,
			IOException {
		// Same flow as the pushMsg overload: token first, read lock released on 200, code 2 queues
		// the dialog with a fixed expiry message.
		tokenLock.readLock().lock(); // 读锁加锁
		// 请求完成后立即释放读锁，避免重复释放
		boolean locked = true;
		List<NameValuePair> pairslist = new ArrayList<NameValuePair>();
		try {
			NameValuePair tokenpair = new NameValuePair() {
				@Override
				public String getValue() {
					if (RenraBexApplication.token == null) {
						RenraBexApplication.token = RenraBexApplication.sharedPreferences.getString("token", null);
					}
					return RenraBexApplication.token;
				}

				@Override
				public String getName() {
					return "token";
				}
			};
			pairslist.add(tokenpair);
			for (NameValuePair pair : pairs) {
				pairslist.add(pair);
			}

			HttpEntity httpEntity = new UrlEncodedFormEntity(pairslist, HTTP.UTF_8);
			HttpPost httpPost = new HttpPost(url);
			httpPost.setEntity(httpEntity);
			HttpClient client = getHttpClient();
			HttpResponse httpResponse = client.execute(httpPost);
			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				tokenLock.readLock().unlock();
				locked = false;
				HttpEntity resultEntity = httpResponse.getEntity();
				String result = null;
				if (resultEntity == null) {
					result = null;
				} else {
					result = EntityUtils.toString(resultEntity, HTTP.UTF_8);
				}

				JSONObject resultObject = new JSONObject(result);
				int code = resultObject.getInt("code");
				if (code == 2) {
					String msg = "登录状态已过期，请重新登录";
					reLogin(msg, context);
				}
				return result;
			} else {
				httpPost.abort();
				throw new RuntimeException("请求失败");
			}
		} catch (UnsupportedEncodingException e) {
			Log.w(TAG, "参数不支持此编码格式", e);
		} catch (ClientProtocolException e) {
			Log.w(TAG, "请求不符合协议", e);
		} catch (IOException e) {
			throw new IOException("连接失败,请检查网络状态", e);
		} finally {
			if (locked) {
				tokenLock.readLock().unlock();
			}
		}
		return null;
	}

	/**
	 * Send and edit token post.
	 * 
	 * @param context
	 *            the context
	 * @param url
	 *            the url
	 * @param pairs
	 *            the pairs
	 * @return the string
	 * @throws JSONException
	 *             the jSON exception
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 */
	public static String sendAndEditTokenPost(final Context context, String url, NameValuePair... pairs)
			throws JSONException, IOException {
		// The write lock shuts out every token reader and writer for the whole exchange, including
		// parsing and storing the new token, so no other request goes out with a token that is
		// about to change.
		tokenLock.writeLock().lock(); // 写锁加锁
		List<NameValuePair> pairslist = new ArrayList<NameValuePair>();
		try {
			NameValuePair tokenpair = new NameValuePair() {
				@Override
				public String getValue() {
					if (RenraBexApplication.token == null) {
						RenraBexApplication.token = RenraBexApplication.sharedPreferences.getString("token", null);
					}
					return RenraBexApplication.token;
				}

				@Override
				public String getName() {
					return "token";
				}
			};
			pairslist.add(tokenpair);

			for (NameValuePair pair : pairs) {
				pairslist.add(pair);
			}

			HttpEntity httpEntity = new UrlEncodedFormEntity(pairslist, HTTP.UTF_8);
			HttpPost httpPost = new HttpPost(url);
			httpPost.setEntity(httpEntity);
			HttpClient client = getHttpClient();
			HttpResponse httpResponse = client.execute(httpPost);
			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				HttpEntity resultEntity = httpResponse.getEntity();
				String result = null;
				if (resultEntity == null) {
					result = null;
				} else {
					result = EntityUtils.toString(resultEntity, HTTP.UTF_8);
				}
				JSONObject resultObject = new JSONObject(result);
				int code = resultObject.getInt("code");

				// Code 0 requires a "token" field, because getString throws JSONException
				// otherwise; the token is stored in memory and committed to preferences. Code 2
				// skips the dialog: it clears the token, stores the text "null", opens the login
				// screen, finishes the tab activity and stops push work if it was bound.
				if (code == 0) {
					String tempToken = resultObject.getString("token");
					RenraBexApplication.token = tempToken;
					Editor editor = RenraBexApplication.sharedPreferences.edit();
					editor.putString("token", RenraBexApplication.token);
					editor.commit();
				} else if (code == 2) {
					Editor editor = RenraBexApplication.sharedPreferences.edit();
					editor.putString("token", "null");
					RenraBexApplication.token = null;
					editor.commit();
					Intent LoginIntent = new Intent(context, LoginActivity.class);
					LoginIntent.putExtra("loginIsExpire", true);
					LoginIntent.putExtra("pushMsg", "登录状态已过期，请重新登录");
					// FLAG_ACTIVITY_NEW_TASK lets startActivity work when context is not an
					// Activity.
					LoginIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(LoginIntent);
					if (ListTabActivity.instance != null) {
						ListTabActivity.instance.finish();
					}
					if (BaiduPushUtils.hasBind(context)) {
						// 取消百度云推送
						PushManager.stopWork(context);
						BaiduPushUtils.setBind(context, false);
					}
				}
				return result;
			} else {
				httpPost.abort();
				throw new RuntimeException("请求失败");
			}
		} catch (UnsupportedEncodingException e) {
			Log.w(TAG, "参数不支持此编码格式", e);
		} catch (ClientProtocolException e) {
			Log.w(TAG, "请求不符合协议", e);
		} catch (IOException e) {
			throw new IOException("连接失败,请检查网络状态", e);
		} finally {
			// The write lock is released on every path, including the thrown RuntimeException and
			// the IOException.
			tokenLock.writeLock().unlock(); // 释放写锁
		}
		return null;
	}

	/**
	 * Edits the token post.
	 * 
	 * @param url
	 *            the url
	 * @param pairs
	 *            the pairs
	 * @return the string
	 * @throws JSONException
	 *             the jSON exception
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 */
	public static String editTokenPost(String url, NameValuePair... pairs) throws JSONException, IOException {

		// Unlike the send methods, this adds no token pair and handles no code 2. login uses it to
		// obtain a token. On code 0 it stores a token only if optString returns one that
		// StringUtils.isNull accepts; optString gives "" when the field is missing.
		tokenLock.writeLock().lock(); // 写锁加锁
		List<NameValuePair> pairslist = new ArrayList<NameValuePair>();
		try {
			for (NameValuePair pair : pairs) {
				pairslist.add(pair);
			}

			HttpEntity httpEntity = new UrlEncodedFormEntity(pairslist, HTTP.UTF_8);
			HttpPost httpPost = new HttpPost(url);
			httpPost.setEntity(httpEntity);
			HttpClient client = getHttpClient();
			HttpResponse httpResponse = client.execute(httpPost);
			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				HttpEntity resultEntity = httpResponse.getEntity();
				String result = null;
				if (resultEntity == null) {
					result = null;
				} else {
					result = EntityUtils.toString(resultEntity, HTTP.UTF_8);
				}
				JSONObject resultObject = new JSONObject(result);
				int code = resultObject.getInt("code");
				if (code == 0) {
					String tempToken = resultObject.optString("token");
					if (!StringUtils.isNull(tempToken)) {
						RenraBexApplication.token = tempToken;
						Editor editor = RenraBexApplication.sharedPreferences.edit();
						editor.putString("token", RenraBexApplication.token);
						editor.commit();
					}
				}
				return result;
			} else {
				httpPost.abort();
				throw new RuntimeException("请求失败");
			}
		} catch (UnsupportedEncodingException e) {
			Log.w(TAG, "参数不支持此编码格式", e);
		} catch (ClientProtocolException e) {
			Log.w(TAG, "请求不符合协议", e);
		} catch (IOException e) {
			throw new IOException("连接失败,请检查网络状态", e);
		} finally {
			tokenLock.writeLock().unlock(); // 释放写锁
		}
		return null;
	}

	/**
	 * Normal post.
	 * 
	 * @param url
	 *            the url
	 * @param pairs
	 *            the pairs
	 * @return the string
	 * @throws JSONException
	 *             the jSON exception
	 */
	public static String normalPost(String url, NameValuePair... pairs) throws JSONException {
		// Sends no token and takes no lock. Any I/O failure becomes an unchecked RuntimeException,
		// so callers need not declare IOException.
		try {
			List<NameValuePair> pairslist = new ArrayList<NameValuePair>();
			for (NameValuePair pair : pairs) {
				pairslist.add(pair);
			}

			HttpEntity httpEntity = new UrlEncodedFormEntity(pairslist, HTTP.UTF_8);
			HttpPost httpPost = new HttpPost(url);
			httpPost.setEntity(httpEntity);
			HttpClient client = getHttpClient();
			HttpResponse httpResponse = client.execute(httpPost);
			if (httpResponse.getStatusLine().getStatusCode() == 200) {

				HttpEntity resultEntity = httpResponse.getEntity();
				String result = null;
				if (resultEntity == null) {
					result = null;
				} else {
					result = EntityUtils.toString(resultEntity, HTTP.UTF_8);
				}

				return result;
			} else {
				httpPost.abort();
				throw new RuntimeException("请求失败");
			}
		} catch (UnsupportedEncodingException e) {
			Log.w(TAG, "参数不支持此编码格式", e);
		} catch (ClientProtocolException e) {
			Log.w(TAG, "请求不符合协议", e);
		} catch (IOException e) {
			throw new RuntimeException("连接失败", e);
		}
		return null;
	}

	/**
	 * Sends a GET request.
	 * 
	 * @param url
	 *            the url
	 * @return the string
	 */
	public static String get(String url) {
		// Returns null when a 200 reply has no entity or when a protocol error is logged; a
		// non-200 status aborts and throws.
		try {
			HttpGet httpGet = new HttpGet(url);
			HttpClient client = getHttpClient();
			HttpResponse httpResponse = client.execute(httpGet);
			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				HttpEntity resultEntity = httpResponse.getEntity();
				if (resultEntity != null) {
					return EntityUtils.toString(resultEntity, HTTP.UTF_8);
				}
			} else {
				httpGet.abort();
				throw new RuntimeException("请求失败");
			}
		} catch (ClientProtocolException e) {
			Log.w(TAG, "请求不符合协议", e);
		} catch (IOException e) {
			throw new RuntimeException("连接失败", e);
		}
		return null;
	}

	/** The sweet alert dialog. */
	static SweetAlertDialog sweetAlertDialog;

	/**
	 * Re login.
	 * 
	 * @param pushMsg
	 *            the push msg
	 * @param context
	 *            the context
	 */
	private static void reLogin(final String pushMsg, final Context context) {
		// Posts to the application handler so the dialog is built on that handler's thread. Any
		// earlier dialog is dismissed first, so repeated code-2 replies leave only one on screen.
		RenraBexApplication.handler.post(new Runnable() {
			Context mContext;

			@Override
			public void run() {
				if (sweetAlertDialog != null) {
					sweetAlertDialog.dismiss();
				}
				// The dialog needs an Activity. A non-Activity context falls back to
				// ListTabActivity.instance, and if that is also null no dialog is shown.
				if (context instanceof Activity) {
					mContext = context;
				} else {
					mContext = ListTabActivity.instance;
				}
				if (mContext != null) {
					sweetAlertDialog = new SweetAlertDialog(mContext);
					sweetAlertDialog.setTitleText("下线通知");
					sweetAlertDialog.setContentText(pushMsg);
					sweetAlertDialog.setCancelText("退出");
					sweetAlertDialog.setConfirmText("重新登录");
					// Not cancelable, so the user must choose either to exit or to log in again.
					sweetAlertDialog.setCancelable(false);
					sweetAlertDialog.setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
						@Override
						public void onClick(SweetAlertDialog sDialog) {
							sDialog.dismiss();
							// Clearing the token under the write lock keeps every token request
							// waiting until the token is cleared and the login screen has started.
							tokenLock.writeLock().lock(); // 写锁加锁
							try {
								Editor editor = RenraBexApplication.sharedPreferences.edit();
								editor.putString("token", "null");
								RenraBexApplication.token = null;
								editor.commit();
								Intent LoginIntent = new Intent(mContext, LoginActivity.class);
								LoginIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								mContext.startActivity(LoginIntent);
								if (ListTabActivity.instance != null) {
									ListTabActivity.instance.finish();
								}
								if (BaiduPushUtils.hasBind(mContext)) {
									// 取消百度云推送
									PushManager.stopWork(mContext);
									BaiduPushUtils.setBind(mContext, false);
								}
							} finally {
								tokenLock.writeLock().unlock(); // 释放写锁
							}
						}
					});
					sweetAlertDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
						@Override
						public void onClick(SweetAlertDialog sDialog) {
							sDialog.dismiss();
							// Logs in again with the phone and password that login saved after its
							// last success; either may be null if nothing was saved.
							String phone = RenraBexApplication.sharedPreferences.getString("lastPhone", null);
							String password = RenraBexApplication.sharedPreferences.getString("ppd", null);
							login(mContext, phone, password);
						}
					});
					sweetAlertDialog.show();
				}
			}
		});
	}

	/**
	 * Login.
	 * 
	 * @param context
	 *            the context
	 * @param phone
	 *            the phone
	 * @param password
	 *            the password
	 */
	static void login(final Context context, final String phone, final String password) {
		// The progress dialog is shown on the calling thread. The network call runs on a new
		// thread because editTokenPost blocks until the server replies.
		final SweetAlertDialog sweetAlertDialog = new SweetAlertDialog(context, SweetAlertDialog.PROGRESS_TYPE);
		sweetAlertDialog.setTitleText("正在验证中");
		sweetAlertDialog.setCancelable(false);
		sweetAlertDialog.show();
		new Thread() {
			String result = null;
			Message message = new Message();

			@Override
			public void run() {
				try {
					// Each form field is an anonymous NameValuePair; its value is read when
					// editTokenPost builds the form entity.
					NameValuePair loginNamePair = new NameValuePair() {
						@Override
						public String getValue() {
							return phone;
						}

						@Override
						public String getName() {
							return "loginName";
						}
					};
					NameValuePair passwordPair = new NameValuePair() {
						@Override
						public String getValue() {
							return password;
						}

						@Override
						public String getName() {
							return "password";
						}
					};
					NameValuePair appTypePair = new NameValuePair() {
						@Override
						public String getValue() {
							return "android";
						}

						@Override
						public String getName() {
							return "appType";
						}
					};
					NameValuePair appVersionPair = new NameValuePair() {
						@Override
						public String getValue() {
							return RenrabexUtils.getVersionCode(context) + "";
						}

						@Override
						public String getName() {
							return "appVersion";
						}
					};
					NameValuePair osVersionPair = new NameValuePair() {
						@Override
						public String getValue() {
							return Build.VERSION.SDK_INT + "";
						}

						@Override
						public String getName() {
							return "osVersion";
						}
					};
					NameValuePair deviceIdPair = new NameValuePair() {
						@Override
						public String getValue() {
							return Build.SERIAL;
						}

						@Override
						public String getName() {
							return "deviceId";
						}
					};
					NameValuePair deviceNamePair = new NameValuePair() {
						@Override
						public String getValue() {
							return Build.BRAND + "-" + Build.MODEL;
						}

						@Override
						public String getName() {
							return "deviceName";
						}
					};
					// editTokenPost has already stored the new token by the time this returns code
					// 0.
					result = editTokenPost(RenraBexApplication.URL + "/api/user/login.json", loginNamePair,
							passwordPair, appTypePair, appVersionPair, osVersionPair, deviceIdPair, deviceNamePair);
					JSONObject resultObject = new JSONObject(result);
					String msg = resultObject.getString("message");
					int code = resultObject.getInt("code");
					// On success it saves the login phone, password and user id, mirrors the user
					// into the local database, then starts push work with the manifest's api_key
					// value.
					if (code == 0) {
						JSONObject jsonObject = resultObject.getJSONObject("user");
						Editor editor = RenraBexApplication.sharedPreferences.edit();
						editor.putString("lastPhone", phone);
						editor.putString("ppd", password);
						editor.putLong("lastUserId", jsonObject.getLong("userId"));
						editor.commit();
						saveOrUpdateUser(context, jsonObject);
						PushManager.startWork(context, 0, BaiduPushUtils.getMetaValue(context, "api_key"));
					} else {
						message.obj = msg;
					}
				} catch (JSONException e) {
					// Failures are only logged. The finally block always dismisses the progress
					// dialog.
					Log.e(TAG, "JSON数据解析出错", e);
				} catch (Exception e) {
					Log.e(TAG, "登录出错", e);
				} finally {
					if (sweetAlertDialog != null) {
						sweetAlertDialog.dismiss();
					}
				}
			};
		}.start();
	}

	/**
	 * Save or update user.
	 * 
	 * @param context
	 *            the context
	 * @param userJsonObject
	 *            the user json object
	 * @throws JSONException
	 *             the jSON exception
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 */
	static void saveOrUpdateUser(Context context, JSONObject userJsonObject) throws JSONException, IOException {
		// Copies the server's user JSON into the local phone, tag, user and pinyin tables,
		// downloading the profile and code images it refers to.
		UserPhoneDao userPhoneDao = new UserPhoneDao();
		TagDao tagDao = new TagDao();
		UserDao userDao = new UserDao();
		NamePinyinDao pDao = new NamePinyinDao();
		// A readable handle is used for queries and a writable handle for every insert, delete and
		// update.
		SQLiteDatabase db = RenraBexApplication.databaseHelper.getReadableDatabase();
		SQLiteDatabase wdb = RenraBexApplication.databaseHelper.getWritableDatabase();
		// userId is required, because getLong throws without it. The other fields fall back to 0
		// or "" when absent.
		long userId = userJsonObject.getLong("userId");
		long updateTime = userJsonObject.optLong("updateTime");
		long imageChangeTime = userJsonObject.optLong("imageChangeTime");
		long codeChangeTime = userJsonObject.optLong("codeChangeTime");
		String loginName = userJsonObject.optString("loginName");
		int sex = userJsonObject.optInt("sex");
		String userName = userJsonObject.optString("userName");
		String portraitUrl = userJsonObject.optString("userImage");
		String codeUrl = userJsonObject.optString("userCode");
		long createTime = userJsonObject.optLong("createTime");
		int status = userJsonObject.optInt("status");

		JSONArray userPhones = userJsonObject.optJSONArray("userPhones");
		// Phones are replaced as a whole only when the array is present. A missing array leaves
		// the stored phones untouched, while an empty array deletes them all.
		if (userPhones != null) {
			userPhoneDao.deleteByUserId(wdb, userId);
			for (int i = 0; i < userPhones.length(); i++) {
				JSONObject userphone = userPhones.getJSONObject(i);
				long phoneId = userphone.getLong("phoneId");
				String phoneNumber = userphone.getString("phoneNumber");
				int phoneType = userphone.optInt("phoneType");
				userPhoneDao.insert(wdb, phoneId, userId, phoneNumber, phoneType);
			}
		}

		// Tags follow the same rule: delete all, then insert, only when "userTags" is present.
		// tagId, dataType and tagValue are required in each tag.
		JSONArray tags = userJsonObject.optJSONArray("userTags");
		if (tags != null) {
			tagDao.deleteUserTagByUserId(wdb, userId);
			for (int i = 0; i < tags.length(); i++) {
				JSONObject tagObject = tags.getJSONObject(i);
				long tagId = tagObject.getLong("tagId");
				int dataType = tagObject.getInt("dataType");
				String tagName = tagObject.optString("tagName");
				String tagValue = tagObject.getString("tagValue");
				tagDao.insertUserTag(wdb, tagId, userId, dataType, tagName, tagValue);
			}
		}

		// For an existing user, each group is refreshed only when its timestamp differs. For
		// example, a stored imageChangeTime of 100 and a server value of 120 means a new photo is
		// downloaded under a random UUID name, the old file is deleted and 120 is stored.
		User tempUser = userDao.queryUserByUserId(db, userId);
		if (tempUser != null) {
			boolean isUserInfoChanged = false;
			boolean isImageChanged = false;
			boolean isCodeChanged = false;
			if (tempUser.getUpdateTime() != updateTime) {
				isUserInfoChanged = true;
				tempUser.setUpdateTime(updateTime);
				tempUser.setLoginName(loginName);
				tempUser.setSex(sex);
				tempUser.setUserName(userName);
			}

			if (tempUser.getPhotoChangeTime() != imageChangeTime) {
				isImageChanged = true;
				String userPhoto = null;
				// When the new image URL is empty, the photo becomes null but the old file is not
				// deleted, since deletePhoto runs only inside this branch.
				if (!StringUtils.isNull(portraitUrl)) {
					URL url = new URL(RenraBexApplication.IMG_URL + portraitUrl);
					Bitmap bitmap = FileUtils.downloadPhoto(url);
					userPhoto = UUID.randomUUID() + ".jpg";
					FileUtils.savePhoto(context, bitmap, userPhoto);
					FileUtils.deletePhoto(context, tempUser.getUserPhoto());
				}
				tempUser.setPhotoChangeTime(imageChangeTime);
				tempUser.setUserPhoto(userPhoto);
			}
			if (tempUser.getCodeChangeTime() != codeChangeTime) {
				isCodeChanged = true;
				String userCode = null;
				if (!StringUtils.isNull(codeUrl)) {
					URL url = new URL(RenraBexApplication.IMG_URL + codeUrl);
					Bitmap bitmap = FileUtils.downloadPhoto(url);
					userCode = UUID.randomUUID() + ".jpg";
					FileUtils.savePhoto(context, bitmap, userCode);
					FileUtils.deletePhoto(context, tempUser.getUserCode());
				}
				tempUser.setCodeChangeTime(codeChangeTime);
				tempUser.setUserCode(userCode);
			}
			// status is always set on the object, but it is written only if one of the three
			// change flags is true.
			tempUser.setStatus(status);
			if (isUserInfoChanged || isImageChanged || isCodeChanged) {
				userDao.update(wdb, tempUser);
			}
		} else {
			// A user not yet stored gets both images downloaded when their URLs are present, and
			// is then inserted with all timestamps.
			String userPhoto = null;
			if (!StringUtils.isNull(portraitUrl)) {
				URL url = new URL(RenraBexApplication.IMG_URL + portraitUrl);
				Bitmap bitmap = FileUtils.downloadPhoto(url);
				userPhoto = UUID.randomUUID() + ".jpg";
				FileUtils.savePhoto(context, bitmap, userPhoto);
			}
			String userCode = null;
			if (!StringUtils.isNull(codeUrl)) {
				URL url = new URL(RenraBexApplication.IMG_URL + codeUrl);
				Bitmap bitmap = FileUtils.downloadPhoto(url);
				userCode = UUID.randomUUID() + ".jpg";
				FileUtils.savePhoto(context, bitmap, userCode);
			}
			User user = new User(userId, loginName, userName, userPhoto, userCode, sex, createTime, updateTime,
					imageChangeTime, codeChangeTime);
			user.setStatus(status);
			userDao.insert(wdb, user);
		}
		// Pinyin for userName is saved in both branches, whether or not anything else changed.
		pDao.savePinyin(context, db, wdb, userName);
	}
}
