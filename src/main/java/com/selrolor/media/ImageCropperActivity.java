/*
 * Runs the crop screen that ImageCropper.cropImage opens: it reads the bitmap and options left in
 * ImageCropper's static fields, shows them in an ImageCropperView inside the layout named by the
 * intent, and reports one outcome through ImageCropper's deliver methods.
 */
package com.selrolor.media;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.selrolor.common.R;

/**
 * The screen of ImageCropper: an ImageCropperView over the bitmap; "crop" hands the part inside the
 * frame to ImageCropper's callback, cancel or back tells it the user cancelled.
 */
public class ImageCropperActivity extends Activity {
	private ImageCropperView mCropperView;
	private boolean mDelivered = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		Bitmap bitmap = ImageCropper.getPendingBitmap();
		if (bitmap == null) {
			// Nothing to crop (e.g. the process was restarted): cancelled.
			finish();
			return;
		}
		// requestWindowFeature must be called before setContentView, which is why the fullscreen
		// setup comes first.
		if (intent.getBooleanExtra(ImageCropper.EXTRA_FULLSCREEN, false)) {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		setContentView(intent.getIntExtra(ImageCropper.EXTRA_LAYOUT, R.layout.activity_picture_cropper));

		ImageCropper.CropOptions options = ImageCropper.getPendingOptions();
		mCropperView = (ImageCropperView) findViewById(R.id.imageCropperView);
		mCropperView.setImage(bitmap, options.aspectX, options.aspectY);

		findViewById(R.id.btnImageCropperCrop).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Bitmap cropped = mCropperView.getCroppedBitmap();
				// getCroppedBitmap gives null while the view has no laid-out image; the tap is
				// then ignored and the screen stays open.
				if (cropped != null) {
					// Set before finish so that onDestroy, which runs later, does not also report
					// a cancel.
					mDelivered = true;
					finish();
					ImageCropper.deliverCropped(cropped);
				}
			}
		});
		findViewById(R.id.btnImageCropperCancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// isFinishing is false when the screen is destroyed for a configuration change; nothing is
		// reported then, and ImageCropper keeps its pending state for the recreated screen.
		if (isFinishing() && !mDelivered) {
			ImageCropper.deliverCancelled();
		}
	}
}
