// Stand-in for the Flurry Analytics SDK (com.flurry.android.FlurryAgent), which no registry
// serves. It sends nothing: sessions, events and user details are only logged.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class FlurryAgent {
	private static final String TAG = "FlurryAgent";

	public static void setVersionName(String versionName) {
		Log.d(TAG, "version name: " + versionName);
	}

	public static void onStartSession(Context context, String apiKey) {
		Log.d(TAG, String.format("start session (key %s): %s", apiKey, context.getClass().getSimpleName()));
	}

	public static void onEndSession(Context context) {
		Log.d(TAG, "end session: " + context.getClass().getSimpleName());
	}

	public static void logEvent(String eventId) {
		Log.d(TAG, "event: " + eventId);
	}

	public static void logEvent(String eventId, Map<String, String> parameters) {
		Log.d(TAG, String.format("event: %s %s", eventId, parameters));
	}

	public static void onError(String errorId, String message, String errorClass) {
		Log.w(TAG, String.format("error %s: %s (%s)", errorId, message, errorClass));
	}

	public static void setUserId(String userId) {
		Log.d(TAG, "user id: " + userId);
	}

	public static void setAge(int age) {
		Log.d(TAG, "age: " + age);
	}

	/** 1 = male, 0 = female */
	public static void setGender(byte gender) {
		// Any value but 1 is logged as female here, while Flurry's Constants also define UNKNOWN
		// as -1.
		Log.d(TAG, "gender: " + (gender == 1 ? "male" : "female"));
	}
}
