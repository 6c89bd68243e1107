/*
 * Static bitmap helpers that turn a drawable into a bitmap, rescale a bitmap, round its corners by
 * masking, and append a fading mirrored reflection below it; the corner and reflection helpers
 * draw onto a new ARGB_8888 canvas rather than into the input.
 */
package com.solrilor.common;

import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff.Mode;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader.TileMode;
import android.graphics.drawable.Drawable;

public class ImageUtil {

	/**
	 * Drawable转Bitmap
	 */
	public static Bitmap drawableToBitmap(Drawable drawable) {
		// Sizing comes from the drawable's intrinsic size, which is -1 for drawables without one,
		// and createBitmap rejects non-positive sizes.
		Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(),
				drawable.getIntrinsicHeight(), Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
		drawable.draw(canvas);
		return bitmap;
	}

	/**
	 * 缩放图片
	 */
	public static Bitmap zoomBitmap(Bitmap bitmap, int w, int h) {
		return Bitmap.createScaledBitmap(bitmap, w, h, true);
	}

	/**
	 * 圆角图片
	 */
	public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, float roundPx) {
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(),
				bitmap.getHeight(), Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		paint.setAntiAlias(true);
		// The rounded rectangle is drawn first as an opaque mask; SRC_IN then keeps bitmap pixels
		// only inside it, so swapping these steps loses the corners.
		canvas.drawRoundRect(new RectF(rect), roundPx, roundPx, paint);
		paint.setXfermode(new PorterDuffXfermode(Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);
		return output;
	}

	/**
	 * 带倒影的图片：原图下方接上它渐隐的镜像
	 */
	public static Bitmap createReflectionImageWithOrigin(Bitmap bitmap) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		Matrix matrix = new Matrix();
		matrix.preScale(1, -1);
		// For height 100 this takes rows 50 to 99, flipped by the matrix, and the output becomes
		// 150 tall.
		Bitmap reflection = Bitmap.createBitmap(bitmap, 0, height / 2, width,
				height / 2, matrix, false);
		Bitmap output = Bitmap.createBitmap(width, height + height / 2,
				Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		canvas.drawBitmap(bitmap, 0, 0, null);
		canvas.drawBitmap(reflection, 0, height, null);
		Paint paint = new Paint();
		// Alpha falls from 0x70 at the reflection's top to zero at the bottom.
		paint.setShader(new LinearGradient(0, height, 0, output.getHeight(),
				0x70ffffff, 0x00ffffff, TileMode.CLAMP));
		// DST_IN scales the already drawn reflection's alpha by the gradient, fading it without
		// recolouring.
		paint.setXfermode(new PorterDuffXfermode(Mode.DST_IN));
		canvas.drawRect(0, height, width, output.getHeight(), paint);
		return output;
	}
}
