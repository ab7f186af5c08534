/*
 * Stand-in for cn.sharesdk.onekeyshare.OnekeyShare (ShareSDK's one-key share module, not served
 * by any registry). Only the members CircleDetailActivity calls. show() hands the title, text,
 * url and image to Android's own share chooser (ACTION_SEND); the SDK-only settings are ignored.
 */
package cn.sharesdk.onekeyshare;

import java.io.File;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Seven of the setters have empty bodies and drop their argument, whereas the real module applies
 * those settings in its own share page. show() opens the system chooser instead of posting to
 * platforms itself.
 */
public class OnekeyShare {

	private String title;
	private String text;
	private String url;
	private String imagePath;

	public void disableSSOWhenAuthorize() {
	}

	public void setDialogMode() {
	}

	public void setNotification(int icon, String title) {
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setTitleUrl(String titleUrl) {
	}

	public void setText(String text) {
		this.text = text;
	}

	public void setImagePath(String imagePath) {
		this.imagePath = imagePath;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setComment(String comment) {
	}

	public void setSite(String site) {
	}

	public void setSiteUrl(String siteUrl) {
	}

	public void show(Context context) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.putExtra(Intent.EXTRA_SUBJECT, title);
		// 文本里已带链接时不再重复
		String body = text == null ? url : (url == null || text.contains(url) ? text : text + " " + url);
		intent.putExtra(Intent.EXTRA_TEXT, body);
		// 图片在应用私有目录，targetSdk 22 下可直接用 file:// Uri
		if (imagePath != null && new File(imagePath).exists()) {
			intent.setType("image/*");
			intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(imagePath)));
		} else {
			intent.setType("text/plain");
		}
		context.startActivity(Intent.createChooser(intent, title));
	}
}
