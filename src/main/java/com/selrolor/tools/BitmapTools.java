package com.selrolor.tools;

import android.graphics.Bitmap;

/**
 * Bitmap helpers.
 */
public class BitmapTools {

	/**
	 * Scales the bitmap down to fit inside width x height, keeping its aspect ratio. A bitmap that
	 * already fits is returned as it is.
	 */
	public static Bitmap downscaleBitmap(Bitmap bitmap, int width, int height) {
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		if (w <= width && h <= height) {
			return bitmap;
		}
		float scale = Math.min((float) width / w, (float) height / h);
		int newWidth = Math.max(1, Math.round(w * scale));
		int newHeight = Math.max(1, Math.round(h * scale));
		return Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
	}
}
