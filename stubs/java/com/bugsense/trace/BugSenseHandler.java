// Stand-in for the BugSense crash reporting SDK (com.bugsense.trace.BugSenseHandler), which no
// registry serves. It sends nothing: sessions, breadcrumbs and exceptions are only logged.
package com.bugsense.trace;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BugSenseHandler {
	private static final String TAG = "BugSenseHandler";
	/** Breadcrumbs kept for the next report */
	private static final int MAX_BREADCRUMBS = 16;

	private static final Map<String, String> crashExtraData = new LinkedHashMap<>();
	private static final List<String> breadcrumbs = new ArrayList<>();
	private static String apiKey = null;

	public static synchronized void initAndStartSession(Context context, String key) {
		apiKey = key;
		Log.i(TAG, String.format("init (key %s) and start session: %s", key, context.getPackageName()));
	}

	public static synchronized void startSession(Context context) {
		Log.d(TAG, "start session: " + context.getClass().getSimpleName());
	}

	public static synchronized void closeSession(Context context) {
		Log.d(TAG, "close session: " + context.getClass().getSimpleName());
	}

	public static synchronized void leaveBreadcrumb(String breadcrumb) {
		if (breadcrumbs.size() == MAX_BREADCRUMBS) {
			breadcrumbs.remove(0);
		}
		breadcrumbs.add(breadcrumb);
		Log.d(TAG, "breadcrumb: " + breadcrumb);
	}

	public static synchronized void addCrashExtraData(String key, String value) {
		crashExtraData.put(key, value);
	}

	public static synchronized void removeCrashExtraData(String key) {
		crashExtraData.remove(key);
	}

	/** Logs the exception with the extra data and breadcrumbs a report would carry */
	public static synchronized void sendException(Exception e) {
		Log.w(TAG, String.format("exception (key %s), extra data %s, breadcrumbs %s", apiKey, crashExtraData, breadcrumbs), e);
	}
}
