package com.selrolor.media;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Gets a picture from the user in a small screen of its own (PictureTakerActivity, shown with the
 * caller's layout) and hands it to the callback. The camera is a device and is not driven here:
 * picking an image file stands in for taking the picture (the README names this stand-in).
 */
public class PictureTaker {
	/** Whether the screen also offers picking a picture from the gallery */
	public static boolean ALLOW_PICK_FROM_GALLERY = true;
	/** Whether the screen hides the status bar */
	public static boolean START_IN_FULLSCREEN = false;

	static final String EXTRA_WIDTH = "com.selrolor.media.PictureTaker.width";
	static final String EXTRA_HEIGHT = "com.selrolor.media.PictureTaker.height";
	static final String EXTRA_LAYOUT = "com.selrolor.media.PictureTaker.layout";
	static final String EXTRA_ALLOW_GALLERY = "com.selrolor.media.PictureTaker.allow_gallery";
	static final String EXTRA_FULLSCREEN = "com.selrolor.media.PictureTaker.fullscreen";

	/** Told on the main thread once the screen closes */
	public interface TakePictureCallback {
		void pictureTaken(Bitmap bitmap);

		void userCancelled();
	}

	private static TakePictureCallback pendingCallback = null;

	/**
	 * Opens the picture screen with the given layout. The picture handed back is decoded at about
	 * width x height or larger (never scaled up).
	 */
	public static void takePicture(Activity activity, int width, int height, int layoutRes, TakePictureCallback callback) {
		pendingCallback = callback;
		Intent intent = new Intent(activity, PictureTakerActivity.class);
		intent.putExtra(EXTRA_WIDTH, width);
		intent.putExtra(EXTRA_HEIGHT, height);
		intent.putExtra(EXTRA_LAYOUT, layoutRes);
		intent.putExtra(EXTRA_ALLOW_GALLERY, ALLOW_PICK_FROM_GALLERY);
		intent.putExtra(EXTRA_FULLSCREEN, START_IN_FULLSCREEN);
		activity.startActivity(intent);
	}

	/**
	 * The largest power of two to divide the image's size by while both sides stay at least
	 * reqWidth x reqHeight; options holds the size from a decode with inJustDecodeBounds.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;
		if (height > reqHeight || width > reqWidth) {
			final int halfHeight = height / 2;
			final int halfWidth = width / 2;
			while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
				inSampleSize *= 2;
			}
		}
		return inSampleSize;
	}

	static void deliverPicture(Bitmap bitmap) {
		TakePictureCallback callback = pendingCallback;
		pendingCallback = null;
		if (callback != null) {
			callback.pictureTaken(bitmap);
		}
	}

	static void deliverCancelled() {
		TakePictureCallback callback = pendingCallback;
		pendingCallback = null;
		if (callback != null) {
			callback.userCancelled();
		}
	}
}
