package com.weltenex.content.dindag;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.text.format.Time;

import com.weltenex.WelteNexApplication;
import com.weltenex.content.QueryBuilder;
import com.weltenex.database.tables.TableWellbeings;
import com.selrolor.tools.DateTools;

import java.util.HashMap;
import java.util.Map;

/**
 * Stores and reads the user's wellbeing values, one value per value id and day. Values stored
 * here have no list_id, which is what the wellbeing sync pushes. Value id 11 holds the number of
 * cigarettes of a day.
 */
public class WellbeingContent {

	private final WelteNexApplication app;

	public WellbeingContent(WelteNexApplication application) {
		this.app = application;
	}

	private static long dayMillis(Time day) {
		return DateTools.midnightMillisCopenhagen(day.toMillis(true)).getMillis();
	}

	/**
	 * Reports value id to value for the given day; an empty map when nothing is stored.
	 */
	public void getDaysWellbeingValues(final Context context, Time day, final GetDaysWellbeingValuesCallback callback) {
		new QueryBuilder(TableWellbeings._CONTENT_URI).select("value_id", "value").whereUserId(app.getUserId_2())
				.whereColumnEquals("timestamp_day", dayMillis(day)).orderBy("timestamp_added ASC")
				.queryAsync(context, new QueryBuilder.AsyncQueryCallback() {
					@Override
					public void queryCompleted(Cursor c) {
						Map<Integer, Integer> values = new HashMap<Integer, Integer>();
						while (c.moveToNext()) {
							values.put(c.getInt(0), c.getInt(1));
						}
						c.close();
						if (callback != null) {
							callback.wellbeingValuesRetrieved(values);
						}
					}
				});
	}

	/**
	 * Stores the values for today.
	 */
	public void storeWellbeingValues(Context context, Map<Integer, Integer> values, StoreWellbeingValuesCallback callback) {
		storeValues(context, values, DateTools.midnightTodayCopenhagen().getMillis(), callback);
	}

	/**
	 * Stores the values for the given day. An earlier value of the same id and day is replaced.
	 */
	public void storeWellbeingValuesForDay(Context context, Map<Integer, Integer> values, Time day, StoreWellbeingValuesCallback callback) {
		storeValues(context, values, dayMillis(day), callback);
	}

	private void storeValues(final Context context, final Map<Integer, Integer> values, final long timestampDay,
			final StoreWellbeingValuesCallback callback) {
		final Map<Integer, Integer> copy = new HashMap<Integer, Integer>(values);
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				long now = DateTools.nowCopenhagen().getMillis();
				for (Map.Entry<Integer, Integer> entry : copy.entrySet()) {
					new QueryBuilder(TableWellbeings._CONTENT_URI).whereUserId(app.getUserId_2())
							.whereColumnEquals("timestamp_day", timestampDay)
							.whereColumnEquals("value_id", entry.getKey()).delete(context);

					ContentValues row = new ContentValues();
					row.put("user_id", app.getUserId_2());
					row.put("value_id", entry.getKey());
					row.put("value", entry.getValue());
					row.put("timestamp_day", timestampDay);
					row.put("timestamp_added", now);
					row.put("remote_state", 1);
					context.getContentResolver().insert(TableWellbeings._CONTENT_URI, row);
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void ignore) {
				if (callback != null) {
					callback.wellbeingValuesStored();
				}
			}
		}.execute();
	}

	/**
	 * Reports the newest value of one id. Nothing is reported when the id has no value.
	 */
	public void getLatestWellbeingValue(Context context, final int valueId, final GetLatestWellbeingValueCallback callback) {
		new QueryBuilder(TableWellbeings._CONTENT_URI).select("value", "timestamp_day").whereUserId(app.getUserId_2())
				.whereColumnEquals("value_id", valueId).orderBy("timestamp_day DESC, timestamp_added DESC")
				.queryAsync(context, new QueryBuilder.AsyncQueryCallback() {
					@Override
					public void queryCompleted(Cursor c) {
						boolean found = c.moveToFirst();
						int value = found ? c.getInt(0) : 0;
						long timestampDay = found ? c.getLong(1) : 0L;
						c.close();
						if (found && callback != null) {
							callback.latestWellbeingValueRetrieved(valueId, value, timestampDay);
						}
					}
				});
	}

	/**
	 * Reports the newest value of every value id, or null when the user has no values.
	 */
	public void getLatestWellbeingValues(Context context, final GetLatestWellbeingValuesCallback callback) {
		new QueryBuilder(TableWellbeings._CONTENT_URI).select("value_id", "value").whereUserId(app.getUserId_2())
				.orderBy("timestamp_day ASC, timestamp_added ASC")
				.queryAsync(context, new QueryBuilder.AsyncQueryCallback() {
					@Override
					public void queryCompleted(Cursor c) {
						Map<Integer, Integer> values = null;
						// Rows come oldest first, so each id ends up with its newest value.
						while (c.moveToNext()) {
							if (values == null) {
								values = new HashMap<Integer, Integer>();
							}
							values.put(c.getInt(0), c.getInt(1));
						}
						c.close();
						if (callback != null) {
							callback.latestWellbeingValuesRetrieved(values);
						}
					}
				});
	}

	public interface GetDaysWellbeingValuesCallback {
		void wellbeingValuesRetrieved(Map<Integer, Integer> values);
	}

	public interface StoreWellbeingValuesCallback {
		void wellbeingValuesStored();
	}

	public interface GetLatestWellbeingValueCallback {
		void latestWellbeingValueRetrieved(int valueId, int value, long timestampDay);
	}

	public interface GetLatestWellbeingValuesCallback {
		void latestWellbeingValuesRetrieved(Map<Integer, Integer> values);
	}
}
