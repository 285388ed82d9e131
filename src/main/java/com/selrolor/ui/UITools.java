package com.selrolor.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;

/**
 * Helpers for sizes, colours and views.
 */
public class UITools {
	/** Sizes grow by this on large screens (7" tablets) */
	private static final float LARGE_SCREEN_FACTOR = 1.25f;
	/** Sizes grow by this on extra large screens (10" tablets) */
	private static final float XLARGE_SCREEN_FACTOR = 1.5f;

	/** dp in pixels at the screen's density */
	public static float DpToPixels(Context context, int dp) {
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
	}

	/** dp in pixels at the screen's density, larger on large and extra large screens */
	public static float DpToPixelsScreenSize(Context context, int dp) {
		return DpToPixels(context, dp) * screenSizeFactor(context);
	}

	/** sp in pixels at the screen's density and the user's font scale, larger on large and extra large screens */
	public static float SpToPixelsScreenSize(Context context, int sp) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, dm) * screenSizeFactor(context);
	}

	private static float screenSizeFactor(Context context) {
		int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		if (size == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
			return XLARGE_SCREEN_FACTOR;
		}
		if (size == Configuration.SCREENLAYOUT_SIZE_LARGE) {
			return LARGE_SCREEN_FACTOR;
		}
		return 1f;
	}

	/** Sets how opaque the view is drawn, 0 (invisible) to 1 (opaque) */
	public static void setViewAlpha(View view, float alpha) {
		view.setAlpha(alpha);
	}

	/** The colour with its alpha replaced, alpha 0..255 */
	public static int colorWithAlpha(int color, int alpha) {
		return Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));
	}

	/** True when dark text reads better than light text on the colour (perceived brightness above half) */
	public static boolean isColorLight(int color) {
		double brightness = (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255.0;
		return brightness > 0.5;
	}
}
