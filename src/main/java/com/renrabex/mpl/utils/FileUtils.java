/*
 * Groups small file helpers: saving, downloading and deleting images kept by file name in
 * app-private storage, and append-only text logging to external storage.
 */
package com.renrabex.mpl.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * 文件工具类：头像和二维码图片保存在应用私有目录，用 openFileInput(文件名) 读回
 */
public class FileUtils {

	/**
	 * 以JPEG格式保存图片，图片为空（下载解码失败）时不保存
	 */
	public static void savePhoto(Context ctx, Bitmap bmp, String fileName) throws IOException {
		if (bmp == null) {
			return;
		}
		FileOutputStream out = ctx.openFileOutput(fileName, Context.MODE_PRIVATE);
		try {
			// Quality 100 is the highest JPEG setting; the stream is closed in finally even when
			// compress throws.
			bmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
		} finally {
			out.close();
		}
	}

	/**
	 * 下载并解码图片，读完即关闭输入流；解码失败时返回 null（savePhoto 随之不保存）
	 */
	public static Bitmap downloadPhoto(URL url) throws IOException {
		InputStream in = url.openStream();
		try {
			// decodeStream returns null when the bytes are not a decodable image, while network
			// failures still throw IOException.
			return BitmapFactory.decodeStream(in);
		} finally {
			in.close();
		}
	}

	/**
	 * 删除图片，文件名为空时什么也不做
	 */
	public static void deletePhoto(Context ctx, String fileName) {
		if (fileName != null) {
			ctx.deleteFile(fileName);
		}
	}

	/**
	 * 是否有SD卡
	 */
	public static boolean hasSDCard() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * 把内容追加到SD卡上的文件（记录错误日志用），出错时不做处理
	 */
	public static void saveToSDCard(String fileName, String content) {
		if (!hasSDCard()) {
			return;
		}
		try {
			// The true argument appends instead of overwriting; the file sits directly in the
			// external storage root.
			FileWriter writer = new FileWriter(new File(Environment.getExternalStorageDirectory(), fileName), true);
			try {
				writer.write(content);
			} finally {
				writer.close();
			}
		} catch (IOException e) {
			// 日志写不进去时忽略
		}
	}
}
