package com.selrolor.media;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;

/**
 * Lets the user cut a part out of a bitmap in a small screen of its own (ImageCropperActivity,
 * shown with the caller's layout) and hands the part to the callback.
 */
public class ImageCropper {
	/** Whether the screen hides the status bar */
	public static boolean START_IN_FULLSCREEN = false;

	static final String EXTRA_LAYOUT = "com.selrolor.media.ImageCropper.layout";
	static final String EXTRA_FULLSCREEN = "com.selrolor.media.ImageCropper.fullscreen";

	/** The shape of the part to cut out: width to height as aspectX to aspectY; 0 leaves it free */
	public static class CropOptions {
		public int aspectX = 0;
		public int aspectY = 0;
	}

	/** Told on the main thread once the screen closes */
	public interface CropImageCallback {
		void imageCropped(Bitmap bitmap);

		void userCancelled();
	}

	private static Bitmap pendingBitmap = null;
	private static CropOptions pendingOptions = null;
	private static CropImageCallback pendingCallback = null;

	public static void cropImage(Activity activity, Bitmap bitmap, int layoutRes, CropOptions options, CropImageCallback callback) {
		pendingBitmap = bitmap;
		pendingOptions = options != null ? options : new CropOptions();
		pendingCallback = callback;
		Intent intent = new Intent(activity, ImageCropperActivity.class);
		intent.putExtra(EXTRA_LAYOUT, layoutRes);
		intent.putExtra(EXTRA_FULLSCREEN, START_IN_FULLSCREEN);
		activity.startActivity(intent);
	}

	static Bitmap getPendingBitmap() {
		return pendingBitmap;
	}

	static CropOptions getPendingOptions() {
		return pendingOptions;
	}

	static void deliverCropped(Bitmap bitmap) {
		CropImageCallback callback = pendingCallback;
		clear();
		if (callback != null) {
			callback.imageCropped(bitmap);
		}
	}

	static void deliverCancelled() {
		CropImageCallback callback = pendingCallback;
		clear();
		if (callback != null) {
			callback.userCancelled();
		}
	}

	private static void clear() {
		pendingBitmap = null;
		pendingOptions = null;
		pendingCallback = null;
	}
}
