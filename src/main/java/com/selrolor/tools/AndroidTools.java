package com.selrolor.tools;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;

import java.io.Serializable;

/**
 * Android helpers.
 */
public class AndroidTools {

	/**
	 * A bundle from alternating keys and values, e.g. ("a", true, "b", 2L). Each value is put with
	 * the type it has (boolean, int, long, double, float, String, Parcelable, Serializable; null as
	 * a null String).
	 */
	public static Bundle createBundle(Object... keyValues) {
		if (keyValues.length % 2 != 0) {
			throw new IllegalArgumentException(String.format("Odd number of parameters in keyValues (%d)", keyValues.length));
		}
		Bundle bundle = new Bundle();
		for (int i = 0; i < keyValues.length; i += 2) {
			String key = (String) keyValues[i];
			Object value = keyValues[i + 1];
			if (value == null) {
				bundle.putString(key, null);
			} else if (value instanceof Boolean) {
				bundle.putBoolean(key, (Boolean) value);
			} else if (value instanceof Integer) {
				bundle.putInt(key, (Integer) value);
			} else if (value instanceof Long) {
				bundle.putLong(key, (Long) value);
			} else if (value instanceof Double) {
				bundle.putDouble(key, (Double) value);
			} else if (value instanceof Float) {
				bundle.putFloat(key, (Float) value);
			} else if (value instanceof String) {
				bundle.putString(key, (String) value);
			} else if (value instanceof CharSequence) {
				bundle.putCharSequence(key, (CharSequence) value);
			} else if (value instanceof Parcelable) {
				bundle.putParcelable(key, (Parcelable) value);
			} else if (value instanceof Serializable) {
				bundle.putSerializable(key, (Serializable) value);
			} else {
				throw new IllegalArgumentException(String.format("Unsupported bundle value for key %s: %s", key, value.getClass().getName()));
			}
		}
		return bundle;
	}

	/** The resource id that the theme attribute attr points at, 0 if the theme has none */
	public static int resolveAttribute(Context context, int attr) {
		TypedValue value = new TypedValue();
		if (!context.getTheme().resolveAttribute(attr, value, true)) {
			return 0;
		}
		return value.resourceId;
	}

	/** Logs the device, Android version, screen and app version at the given log level (Log.INFO = 4) */
	public static void logDeviceInformation(String tag, int level, Context context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		Configuration config = context.getResources().getConfiguration();
		Log.println(level, tag, String.format("Device: %s %s (%s)", Build.MANUFACTURER, Build.MODEL, Build.DEVICE));
		Log.println(level, tag, String.format("Android: %s (API %d)", Build.VERSION.RELEASE, Build.VERSION.SDK_INT));
		Log.println(level, tag, String.format("Screen: %dx%d px, density %.2f (%d dpi), size class %d, orientation %d",
				dm.widthPixels, dm.heightPixels, dm.density, dm.densityDpi,
				config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK, config.orientation));
		Log.println(level, tag, String.format("Locale: %s", config.locale));
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			Log.println(level, tag, String.format("App: %s %s (%d)", context.getPackageName(), info.versionName, info.versionCode));
		} catch (PackageManager.NameNotFoundException e) {
			Log.println(level, tag, String.format("App: %s", context.getPackageName()));
		}
	}
}
