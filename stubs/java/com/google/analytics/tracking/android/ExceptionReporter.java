// Stand-in for Google Analytics for Android v3 (com.google.analytics.tracking.android), which no
// registry serves. It sends nothing: an uncaught exception's description is logged and the
// exception is handed on to the handler that was there before.
package com.google.analytics.tracking.android;

import android.util.Log;

public class ExceptionReporter implements Thread.UncaughtExceptionHandler {
	private static final String TAG = "GAV3";

	private final Thread.UncaughtExceptionHandler originalHandler;
	private final String trackingId;
	private ExceptionParser exceptionParser;

	public ExceptionReporter(Thread.UncaughtExceptionHandler originalHandler, String trackingId) {
		this.originalHandler = originalHandler;
		this.trackingId = trackingId;
	}

	public ExceptionParser getExceptionParser() {
		return exceptionParser;
	}

	public void setExceptionParser(ExceptionParser exceptionParser) {
		this.exceptionParser = exceptionParser;
	}

	@Override
	public void uncaughtException(Thread thread, Throwable throwable) {
		String description;
		if (exceptionParser != null) {
			description = exceptionParser.getDescription(thread != null ? thread.getName() : null, throwable);
		} else {
			description = String.format("%s (@%s)", throwable, thread != null ? thread.getName() : "?");
		}
		Log.e(TAG, String.format("exception (tracking id %s, fatal): %s", trackingId, description));
		if (originalHandler != null) {
			originalHandler.uncaughtException(thread, throwable);
		}
	}
}
