/*
 * The camera lives from onResume to onPause, and the preview starts once both the camera and the
 * surface exist, in whichever callback comes second. Each preview frame may start one
 * worker-thread decode. The decoding flag keeps a single decode in flight; the worker posts its
 * outcome back with runOnUiThread, which either clears the flag or leaves the screen.
 */
package com.renrabex.mpl;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.IOException;

/**
 * 扫描二维码：预览帧（NV21）在后台线程用 zxing 解码，解出后打开 ScanInviteActivity（extras 中 "result"）并关闭自己。
 */
public class ScanActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {
	private static final String TAG = "ScanActivity";
	private SurfaceHolder surfaceHolder;
	/**
	 * Together with camera != null, decides whether onResume or surfaceCreated starts the preview.
	 */
	private boolean hasSurface;
	private Camera camera;
	// 正在解码一帧时，后来的帧直接丢弃
	private boolean decoding;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.scan_code_capture);
		surfaceHolder = ((SurfaceView) findViewById(R.id.capture_preview)).getHolder();
		surfaceHolder.addCallback(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		try {
			camera = Camera.open();
		} catch (RuntimeException e) {
			Log.e(TAG, "打开相机出错", e);
			Toast.makeText(this, "无法打开相机", Toast.LENGTH_SHORT).show();
			// On failure camera stays null, so onPause skips the release block.
			finish();
			return;
		}
		camera.setPreviewCallback(this);
		if (hasSurface) {
			startPreview();
		}
	}

	@Override
	protected void onPause() {
		if (camera != null) {
			// The callback is cleared before stopPreview and release, so no frame is delivered for
			// a released camera.
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
		super.onPause();
	}

	private void startPreview() {
		try {
			camera.setPreviewDisplay(surfaceHolder);
			camera.startPreview();
		} catch (IOException e) {
			Log.e(TAG, "相机预览出错", e);
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		hasSurface = true;
		if (camera != null) {
			startPreview();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		hasSurface = false;
	}

	@Override
	public void onPreviewFrame(final byte[] data, Camera cam) {
		// Frames that arrive while a decode is running are dropped, not queued.
		if (decoding) {
			return;
		}
		decoding = true;
		// Read here, before the worker starts, and captured as final for it.
		final Camera.Size size = cam.getParameters().getPreviewSize();
		new Thread(new Runnable() {
			@Override
			public void run() {
				String text = null;
				try {
					// The whole frame is the crop (offset 0,0, full width and height), without
					// mirroring.
					PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height,
							0, 0, size.width, size.height, false);
					text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
				} catch (ReaderException e) {
					// 这一帧中没有可识别的二维码
				}
				final String result = text;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (result == null) {
							// A miss clears the flag so the next frame starts a new decode; on
							// success the flag stays set, so no further decode starts before
							// finish.
							decoding = false;
						} else {
							showResult(result);
						}
					}
				});
			}
		}).start();
	}

	private void showResult(String result) {
		Intent intent = new Intent(ScanActivity.this, ScanInviteActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("result", result);
		intent.putExtras(bundle);
		startActivity(intent);
		finish();
	}
}
