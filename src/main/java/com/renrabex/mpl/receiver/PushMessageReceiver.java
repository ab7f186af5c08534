/*
 * Handles push SDK callbacks: a successful bind sets the stored bind flag, and each pass-through
 * message starts ContactService.
 */
package com.renrabex.mpl.receiver;

import android.content.Context;
import android.content.Intent;

import com.baidu.BaiduPushUtils;
import com.baidu.frontia.api.FrontiaPushMessageReceiver;
import com.renrabex.mpl.service.ContactService;

/**
 * 百度推送接收器：绑定成功时记下绑定标志（退出登录或登录过期时据此停止推送），透传消息交给 ContactService 处理
 */
public class PushMessageReceiver extends FrontiaPushMessageReceiver {

	@Override
	public void onBind(Context context, int errorCode, String appid, String userId, String channelId,
			String requestId) {
		// errorCode 0 为绑定成功
		if (errorCode == 0) {
			// A failed bind leaves the flag as it was, so a flag set earlier stays true.
			BaiduPushUtils.setBind(context, true);
		}
	}

	@Override
	public void onMessage(Context context, String message, String customContentString) {
		Intent intent = new Intent(context, ContactService.class);
		intent.putExtra("message", message);
		// Only the message text is forwarded; customContentString is not passed on.
		context.startService(intent);
	}
}
