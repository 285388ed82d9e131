package com.weltenex;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Access to the app's shared preferences (the default preferences file of the package).
 */
public class Preferences {

	public static SharedPreferences SharedPreferences(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
	}
}
