/*
 * Draws the image as a circle by filling a circle with a BitmapShader instead of letting ImageView
 * draw. The shader is built lazily in onDraw and cached; every image setter and size change clears
 * it, so the next draw rebuilds it. Its matrix scales the bitmap until it covers the view and
 * centers it.
 */
package com.renrabex.mpl.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 圆形头像：图片按 centerCrop 铺满后裁成圆形。每次设置图片（setImageBitmap 也走 setImageDrawable）
 * 或尺寸变化后，下次绘制时重建 shader。
 */
public class CircleImageView extends ImageView {

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private BitmapShader shader;

	public CircleImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		shader = null;
	}

	@Override
	public void setImageResource(int resId) {
		super.setImageResource(resId);
		shader = null;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		shader = null;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Drawable drawable = getDrawable();
		int width = getWidth();
		int height = getHeight();
		// With no drawable or a zero size there is nothing to draw, and the shader stays unbuilt
		// until a later draw.
		if (drawable == null || width == 0 || height == 0) {
			return;
		}
		if (shader == null) {
			Bitmap bitmap;
			if (drawable instanceof BitmapDrawable) {
				bitmap = ((BitmapDrawable) drawable).getBitmap();
			} else {
				// Drawables that are not bitmaps are rendered into a new bitmap at their intrinsic
				// size, falling back to the view's size when they report none.
				int bw = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : width;
				int bh = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : height;
				bitmap = Bitmap.createBitmap(bw, bh, Bitmap.Config.ARGB_8888);
				drawable.setBounds(0, 0, bw, bh);
				drawable.draw(new Canvas(bitmap));
			}
			shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
			// A 200x100 bitmap in a 100x100 view gives scale max(0.5, 1.0) = 1.0 and an x shift of
			// (100 - 200) / 2 = -50, so the middle square shows.
			float scale = Math.max((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
			Matrix matrix = new Matrix();
			matrix.setScale(scale, scale);
			matrix.postTranslate((width - bitmap.getWidth() * scale) / 2, (height - bitmap.getHeight() * scale) / 2);
			shader.setLocalMatrix(matrix);
		}
		paint.setShader(shader);
		// The radius is half the shorter side, so a non-square view shows a centered circle with
		// empty corners.
		canvas.drawCircle(width / 2f, height / 2f, Math.min(width, height) / 2f, paint);
	}
}
