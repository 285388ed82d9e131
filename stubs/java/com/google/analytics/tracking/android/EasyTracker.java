// Stand-in for Google Analytics for Android v3 (com.google.analytics.tracking.android), which no
// registry serves. It sends nothing: screen starts and stops are logged. Like the real one it reads
// ga_trackingId and ga_reportUncaughtExceptions from the app's resources (res/values/analytics.xml)
// and, when the latter is true, puts an ExceptionReporter in front of the default handler.
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

public class EasyTracker {
	private static final String TAG = "GAV3";

	private static EasyTracker instance;

	private final String trackingId;
	private int activitiesActive = 0;

	private EasyTracker(Context context) {
		Resources res = context.getResources();
		String pkg = context.getPackageName();
		int idRes = res.getIdentifier("ga_trackingId", "string", pkg);
		trackingId = idRes != 0 ? res.getString(idRes) : null;
		int reportRes = res.getIdentifier("ga_reportUncaughtExceptions", "bool", pkg);
		boolean reportUncaughtExceptions = reportRes != 0 && res.getBoolean(reportRes);
		if (reportUncaughtExceptions) {
			Thread.setDefaultUncaughtExceptionHandler(new ExceptionReporter(Thread.getDefaultUncaughtExceptionHandler(), trackingId));
		}
		Log.i(TAG, String.format("EasyTracker for %s, tracking id %s, reporting uncaught exceptions: %b", pkg, trackingId, reportUncaughtExceptions));
	}

	public static synchronized EasyTracker getInstance(Context context) {
		if (instance == null) {
			instance = new EasyTracker(context.getApplicationContext() != null ? context.getApplicationContext() : context);
		}
		return instance;
	}

	public synchronized void activityStart(Activity activity) {
		activitiesActive++;
		Log.d(TAG, String.format("screen start: %s (active %d)", activity.getClass().getName(), activitiesActive));
	}

	public synchronized void activityStop(Activity activity) {
		activitiesActive = Math.max(0, activitiesActive - 1);
		Log.d(TAG, String.format("screen stop: %s (active %d)", activity.getClass().getName(), activitiesActive));
	}
}
