/*
 * Stores one measurement value per type and per day for the current user, and reads back the
 * newest value of each type. reportMeasurement overwrites today's live row or inserts one, sets it
 * to remote state 1, calls the callback, then requests a push. getLastEnteredValues runs five
 * single-row queries on a background thread. It passes them to the callback on the main thread,
 * together with a height taken from the login profile rather than the table.
 */
package com.weltenex.content;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

import com.weltenex.LoginProfile;
import com.weltenex.WelteNexApplication;
import com.weltenex.content.sync.SynchronizerType;
import com.weltenex.database.tables.TableMeasurements;
import com.selrolor.tools.DateTools;

/**
 * The user's measurements in TableMeasurements, one value per type and day. New values are
 * marked remote state 1 and pushed by MeasurementsSynchronizer.
 */
public class MeasurementsContent {
	/**
	 * Codes stored in the measurement type column. getLastEnteredValues reads exactly these five.
	 */
	public static final int TYPE_WAIST = 1;
	public static final int TYPE_HIP = 2;
	public static final int TYPE_WEIGHT = 3;
	public static final int TYPE_KONDITAL = 8;
	public static final int TYPE_FAT_PERCENT = 11;

	public interface ReportMeasurementCallback {
		void measurementReported();
	}

	public interface GetLastEnteredValuesCallback {
		/**
		 * Height is the fourth argument, although no stored type supplies it.
		 */
		void lastEnteredValuesRetrieved(Double waist, Double hip, Double weight, Double height, Double kondital, Double fatPercent);
	}

	private final WelteNexApplication app;

	public MeasurementsContent(WelteNexApplication app) {
		this.app = app;
	}

	/**
	 * Stores the value as today's measurement of the type (replacing one already entered today)
	 * and asks for it to be pushed.
	 */
	public void reportMeasurement(Context context, int measurementType, Double value, ReportMeasurementCallback callback) {
		final long userId = app.getUserId_2();
		// Midnight today in Copenhagen time is the day key. Every report made the same day gets
		// the same key, so a second report updates the first row instead of adding another.
		final long timestampDay = DateTools.midnightTodayCopenhagen().getMillis();

		final ContentValues values = new ContentValues();
		values.put(TableMeasurements.VALUE, value);
		values.put(TableMeasurements.TIMESTAMP_ADDED, DateTools.nowCopenhagen().getMillis());
		values.put("remote_state", 1);

		// Rows with a deleted timestamp are skipped. A day whose row was deleted therefore gets a
		// fresh row.
		final int updated = new QueryBuilder(TableMeasurements._CONTENT_URI)
				.whereUserId(userId)
				.whereColumnEquals(TableMeasurements.MEASUREMENT_TYPE, measurementType)
				.whereColumnEquals(TableMeasurements.TIMESTAMP_DAY, timestampDay)
				.whereColumnNull(TableMeasurements.TIMESTAMP_DELETED)
				.update(context, values);
		// The key columns are added only for the insert. The update already matched rows on them.
		if (updated == 0) {
			values.put("user_id", userId);
			values.put(TableMeasurements.MEASUREMENT_TYPE, measurementType);
			values.put(TableMeasurements.TIMESTAMP_DAY, timestampDay);
			context.getContentResolver().insert(TableMeasurements._CONTENT_URI, values);
		}

		// The callback runs on the caller's thread right after the write, before the push is
		// requested.
		if (callback != null) {
			callback.measurementReported();
		}
		app.content.requestPush(SynchronizerType.Measurements);
	}

	/**
	 * The newest value of each type, null where none is stored. The height is the profile's.
	 */
	public void getLastEnteredValues(final Context context, final GetLastEnteredValuesCallback callback) {
		final long userId = app.getUserId_2();
		final LoginProfile profile = app.profileManager.getCurrentLoginProfile();
		// No profile, or a NaN, zero or negative height, gives null. This is read on the caller's
		// thread before the task starts.
		final Double height = (profile == null || Double.isNaN(profile.height) || profile.height <= 0) ? null : profile.height;

		new AsyncTask<Void, Void, Double[]>() {
			@Override
			protected Double[] doInBackground(Void... params) {
				// Array order is waist, hip, weight, kondital, fat percent. onPostExecute maps
				// indices 0 to 4 to the callback arguments, with height inserted between weight
				// and kondital.
				return new Double[] {
						getLastValue(context, userId, TYPE_WAIST),
						getLastValue(context, userId, TYPE_HIP),
						getLastValue(context, userId, TYPE_WEIGHT),
						getLastValue(context, userId, TYPE_KONDITAL),
						getLastValue(context, userId, TYPE_FAT_PERCENT) };
			}

			@Override
			protected void onPostExecute(Double[] v) {
				callback.lastEnteredValuesRetrieved(v[0], v[1], v[2], height, v[3], v[4]);
			}
		}.execute();
	}

	private static Double getLastValue(Context context, long userId, int measurementType) {
		final Cursor c = new QueryBuilder(TableMeasurements._CONTENT_URI)
				.select(TableMeasurements.VALUE)
				.whereUserId(userId)
				.whereColumnEquals(TableMeasurements.MEASUREMENT_TYPE, measurementType)
				.whereColumnNull(TableMeasurements.TIMESTAMP_DELETED)
				.whereColumnNotNull(TableMeasurements.VALUE)
				.orderBy(String.format("%s DESC, %s DESC", TableMeasurements.TIMESTAMP_DAY, TableMeasurements.TIMESTAMP_ADDED))
				.limit("1")
				.query(context);

		Double result = null;
		// An empty cursor leaves the result null, which is what marks the type as having no stored
		// value.
		if (c.moveToFirst()) {
			result = c.getDouble(0);
		}
		c.close();
		return result;
	}
}
