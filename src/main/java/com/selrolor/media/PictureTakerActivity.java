/*
 * Runs the picture screen that PictureTaker.takePicture opens: it reads the wanted size, layout
 * and flags from the intent, starts a document or gallery picker on a button tap, decodes the
 * returned image in onActivityResult and hands it to PictureTaker.deliverPicture. An empty pick or
 * an undecodable image keeps the screen open. A finish without a delivered picture, from the
 * cancel button or back, ends in deliverCancelled from onDestroy.
 */
package com.selrolor.media;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.selrolor.common.R;

import java.io.IOException;
import java.io.InputStream;

/**
 * The screen of PictureTaker. "Take picture" asks for an image file (ACTION_GET_CONTENT stands in
 * for the camera); "from gallery" picks from the image gallery. The chosen image is decoded and
 * handed to PictureTaker's callback; cancel or back tells the callback the user cancelled.
 */
public class PictureTakerActivity extends Activity {
	private static final String LOG_TAG = "PictureTaker";
	private static final int REQUEST_TAKE = 1;
	private static final int REQUEST_GALLERY = 2;

	/**
	 * The size decoding samples towards; a missing extra leaves 0, which turns sampling off in
	 * decode.
	 */
	private int mWidth;
	private int mHeight;
	private boolean mDelivered = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		mWidth = intent.getIntExtra(PictureTaker.EXTRA_WIDTH, 0);
		mHeight = intent.getIntExtra(PictureTaker.EXTRA_HEIGHT, 0);
		// requestWindowFeature must be called before setContentView.
		if (intent.getBooleanExtra(PictureTaker.EXTRA_FULLSCREEN, false)) {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		setContentView(intent.getIntExtra(PictureTaker.EXTRA_LAYOUT, R.layout.activity_picture_taker));

		findViewById(R.id.btnPictureTakerTake).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
				pick.setType("image/*");
				pick.addCategory(Intent.CATEGORY_OPENABLE);
				startPicker(pick, REQUEST_TAKE);
			}
		});
		View gallery = findViewById(R.id.btnPictureTakerGallery);
		// The gallery button is hidden when PictureTaker.ALLOW_PICK_FROM_GALLERY was false at
		// launch.
		gallery.setVisibility(intent.getBooleanExtra(PictureTaker.EXTRA_ALLOW_GALLERY, true) ? View.VISIBLE : View.GONE);
		gallery.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startPicker(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), REQUEST_GALLERY);
			}
		});
		findViewById(R.id.btnPictureTakerCancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	private void startPicker(Intent intent, int requestCode) {
		// When no app handles the intent, the user gets a short message and the screen stays open.
		try {
			startActivityForResult(intent, requestCode);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(this, R.string.picture_taker_no_picker, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if ((requestCode != REQUEST_TAKE && requestCode != REQUEST_GALLERY) || resultCode != RESULT_OK || data == null || data.getData() == null) {
			// Nothing chosen: the screen stays, so the user can try again or cancel.
			return;
		}
		Bitmap bitmap = decode(data.getData());
		if (bitmap == null) {
			Toast.makeText(this, R.string.picture_taker_not_loaded, Toast.LENGTH_SHORT).show();
			return;
		}
		// Set before finish so that onDestroy skips the cancel report.
		mDelivered = true;
		finish();
		PictureTaker.deliverPicture(bitmap);
	}

	/** Decodes the image at uri, divided down by a power of two towards the wanted size */
	private Bitmap decode(Uri uri) {
		try {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			// The first pass reads only the size, so the full image is not loaded before the
			// sample size is known.
			opts.inJustDecodeBounds = true;
			InputStream in = getContentResolver().openInputStream(uri);
			try {
				BitmapFactory.decodeStream(in, null, opts);
			} finally {
				in.close();
			}
			// The size stays non-positive when the decoder cannot read the stream as an image.
			if (opts.outWidth <= 0 || opts.outHeight <= 0) {
				return null;
			}
			// Example: a 4000x3000 image with 1000x750 wanted halves to 2000x1500, then to
			// 1000x750, so inSampleSize is 4. A new stream is opened below because the first is
			// consumed and closed.
			opts.inSampleSize = (mWidth > 0 && mHeight > 0) ? PictureTaker.calculateInSampleSize(opts, mWidth, mHeight) : 1;
			opts.inJustDecodeBounds = false;
			in = getContentResolver().openInputStream(uri);
			try {
				return BitmapFactory.decodeStream(in, null, opts);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			// Includes the FileNotFoundException from openInputStream; the null makes
			// onActivityResult show a message.
			Log.w(LOG_TAG, "Could not read " + uri, e);
			return null;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// isFinishing is false for a destroy caused by a configuration change, so no cancel is
		// reported and PictureTaker keeps its callback.
		if (isFinishing() && !mDelivered) {
			PictureTaker.deliverCancelled();
		}
	}
}
