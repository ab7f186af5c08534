/*
 * Checks the server for a newer app version and, if the user agrees, downloads and installs it.
 * checkUpdate posts the app type, SDK level and installed versionCode from a worker thread and
 * sends the result to handler. handler saves the status, download URL and description to shared
 * preferences and shows a confirm dialog when status is 2. Confirming opens a progress dialog and
 * starts downloadApkThread, which streams the file to external storage and reports through
 * mHandler; mHandler updates the bar and, at end of stream, launches the installer. Both handlers
 * are bound to the thread that creates the service, so it must be built on the UI thread.
 */
package com.renrabex.mpl.service;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.renrabex.mpl.RenraBexApplication;
import com.renrabex.mpl.R;
import com.renrabex.mpl.network.HttpClientUtils;
import com.renrabex.mpl.utils.StringUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用于更新软件版本
 * 
 * 
 */
@SuppressLint("InflateParams")
public class UpdateService {
	protected static final String TAG = "UpdateService";
	// 下载中
	private static final int DOWNLOAD = 1;
	// 下载结束
	private static final int DOWNLOAD_FINISH = 2;
	private Activity mContext;
	// 应用程序保存路径
	private String mSavePath;
	// 记录进度条数量
	private int progress;
	// 是否取消更新
	private boolean cancelUpdate = false;

	private ProgressBar mProgress;
	private Dialog mDownloadDialog;

	private String downloadUrl;
	private String appName;

	public UpdateService(Activity context) {
		mContext = context;
	}

	/**
	 * 获取版本Code
	 * 
	 * @return
	 */
	private int getVersionCode(Context context) {
		// Stays 0 if the package is not found, so the server then receives appVersion 0.
		int versionCode = 0;
		try {
			PackageManager packageManager = context.getPackageManager();
			PackageInfo packInfo = packageManager.getPackageInfo(
					"com.renrabex.mpl", 0);
			versionCode = packInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionCode;
	}

	private Handler handler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case DOWNLOAD:
				JSONObject data=(JSONObject) msg.obj;
				try {
					// The download and the install both use this as the file name inside the
					// download folder.
					appName="renraBex";
					
					int status = data.getInt("status");
					JSONObject appClient=data.getJSONObject("appClient");
					downloadUrl=appClient.getString("downloadUrl");
					String updateDesc=appClient.optString("updateDesc");
					// commit writes synchronously, and the values are saved even when no dialog is
					// shown.
					SharedPreferences.Editor editor=RenraBexApplication.sharedPreferences.edit();
					editor.putInt("new_version_status", status);
					editor.putString("download_url", downloadUrl);
					editor.putString("updateDesc", updateDesc);
					editor.commit();
					// 状态为2时提示更新
					if (status == 2 && !mContext.isFinishing()) {
						showNoticeDialog(updateDesc);
					}
				} catch (JSONException e) {
					Log.e(TAG, "JSON数据解析出错", e);
				}
				break;
			}
			return true;
		}
	});

	/**
	 * 显示软件更新对话框
	 */
	public void showNoticeDialog(String updateDesc) {
		// 构造对话框
		SweetAlertDialog dialog = new SweetAlertDialog(mContext);
		dialog.setTitleText("软件更新");
		if(StringUtils.isNull(updateDesc)){
			dialog.setContentText("检测到新版本，立即更新吗");
		}else{
			dialog.setContentText(updateDesc);
		}
		dialog.setCancelText("稍后更新");
		dialog.setConfirmText("更新");
		// Not cancelable, so only the two buttons close it.
		dialog.setCancelable(false);
		
		dialog.setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
			
			@Override
			public void onClick(SweetAlertDialog sDialog) {
				sDialog.dismissWithAnimation();
			}
		});
		dialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
			@Override
			public void onClick(SweetAlertDialog sDialog) {
				sDialog.dismiss();
				// 显示下载对话框
				showDownloadDialog();
			}
		});
		dialog.show();
	}

	/**
	 * 显示软件下载对话框
	 */
	private void showDownloadDialog() {
		if(!mContext.isFinishing()){
			// 构造软件下载对话框
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle(R.string.soft_updating);
		// 给下载对话框增加进度条
		final LayoutInflater inflater = LayoutInflater.from(mContext);
		View v = inflater.inflate(R.layout.softupdate_progress, null);
		// mProgress is assigned before downloadApk starts the thread, so progress messages always
		// find a bar.
		mProgress = (ProgressBar) v.findViewById(R.id.update_progress);
		builder.setView(v);
		// 取消更新
		builder.setNegativeButton(R.string.soft_update_cancel,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The thread notices this only after its current chunk, then leaves the
						// loop without sending DOWNLOAD_FINISH, so no install starts.
						dialog.dismiss();
						// 设置取消状态
						cancelUpdate = true;
					}
				});
		mDownloadDialog = builder.create();
		mDownloadDialog.show();
		// 下载文件
		downloadApk();
		}
	}

	/**
	 * 下载apk文件
	 */
	private void downloadApk() {
		// 启动新线程下载软件
		new downloadApkThread().start();
	}

	/**
	 * 下载文件线程
	 * 
	 * 
	 */
	private class downloadApkThread extends Thread {
		@Override
		public void run() {
			try {
				// 判断SD卡是否存在，并且是否具有读写权限
				if (Environment.getExternalStorageState().equals(
						Environment.MEDIA_MOUNTED)) {

					// 获得存储卡的路径
					String sdpath = Environment.getExternalStorageDirectory()
							+ "/";

					mSavePath = sdpath + "download";

					URL url = new URL(downloadUrl);

					// 创建连接
					HttpURLConnection conn = (HttpURLConnection) url
							.openConnection();
					conn.connect();

					// 获取文件大小
					int length = conn.getContentLength();

					// 创建输入流
					InputStream is = conn.getInputStream();

					File file = new File(mSavePath);

					// 判断文件目录是否存在
					if (!file.exists()) {
						// mkdir creates only the last path level.
						file.mkdir();
					}

					// The same file name is reused, so each download overwrites the previous file.
					File apkFile = new File(mSavePath, appName);

					FileOutputStream fos = new FileOutputStream(apkFile);

					int count = 0;

					// 缓存
					byte buf[] = new byte[1024];

					// 写入到文件中
					do {
						int numread = is.read(buf);

						count += numread;

						// 计算进度条位置
						progress = (int) (((float) count / length) * 100);

						// 更新进度
						mHandler.sendEmptyMessage(DOWNLOAD);

						// read returns -1 at end of stream, which posts the install request before
						// the loop ends.
						if (numread <= 0) {
							// 下载完成
							mHandler.sendEmptyMessage(DOWNLOAD_FINISH);

							break;
						}
						// 写入文件
						fos.write(buf, 0, numread);
					} while (!cancelUpdate);// 点击取消就停止下载.

					fos.close();
					is.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
				// Posted to mHandler because a Toast needs a looper thread; the same timeout text
				// is shown for any exception.
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(
								mContext,
								"下载安装包连接超时", Toast.LENGTH_SHORT).show();
					}
				});
			}

			// 取消下载对话框显示
			mDownloadDialog.dismiss();
		}
	};

	private Handler mHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case DOWNLOAD:
				// 设置进度条
				mProgress.setProgress(progress);
				break;

			case DOWNLOAD_FINISH:
				// 安装文件
				installApk();
				break;
			}
			return true;
		}
	});

	/**
	 * 安装APK文件
	 */
	private void installApk() {
		File apkfile = new File(mSavePath, appName);
		// Returns silently when no file was written.
		if (!apkfile.exists()) {
			return;
		}
		Intent i = new Intent(Intent.ACTION_VIEW);
		// A file URI with the package-archive MIME type asks the system package installer to open
		// the file.
		i.setDataAndType(Uri.parse("file://" + apkfile.toString()),
				"application/vnd.android.package-archive");

		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mContext.startActivity(i);
	}

	/**
	 * 检查是否有最新版本
	 */
	public void checkUpdate() {
			new Thread() {
				String result = null;
				// Created before the request; if an exception occurs, what stays 0, which neither
				// handler case matches, so nothing is shown.
				Message message=new Message();
				@Override
				public void run() {
					NameValuePair appTypePair=new NameValuePair() {
						
						@Override
						public String getValue() {
							return "android";
						}
						
						@Override
						public String getName() {
							return "appType";
						}
					};
					NameValuePair osVersionPair=new NameValuePair() {
						
						@Override
						public String getValue() {
							return Build.VERSION.SDK_INT+"";
						}
						
						@Override
						public String getName() {
							return "osVersion";
						}
					};
					NameValuePair appVersionPair=new NameValuePair() {
						
						@Override
						public String getValue() {
							// Reports the installed versionCode, or 0 when lookup fails.
							return UpdateService.this.getVersionCode(mContext)+"";
						}
						
						@Override
						public String getName() {
							return "appVersion";
						}
					};
					
					try {
						result = HttpClientUtils.normalPost(RenraBexApplication.URL
								+ "/api/version.json",appTypePair,osVersionPair,appVersionPair);
						JSONObject jsonObject = new JSONObject(result);
						Log.d(TAG, result);
						// 0表示请求成功
						int code = jsonObject.getInt("code");
						if (code == 0) {
							message.what=DOWNLOAD;
							message.obj=jsonObject;
						} else {
							// -1 is sent but handler ignores it, so a nonzero code only ends the
							// check.
							message.what=-1;
						}
					} catch (JSONException e) {
						Log.e(TAG, "JSON数据解析出错", e);
					} catch (Exception e) {
						Log.e(TAG, "检查版本更新出错", e);
					}finally{
						// Always sent, so the main thread receives exactly one message per check.
						handler.sendMessage(message);
					}
				}
			}.start();
	}

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public String getDownloadUrl() {
		return downloadUrl;
	}

	public void setDownloadUrl(String downloadUrl) {
		this.downloadUrl = downloadUrl;
	}

}
