package com.weltenex.modules.rygestop;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.text.format.Time;

import com.weltenex.WelteNexApplication;
import com.weltenex.content.ContentManager;
import com.weltenex.content.QueryBuilder;
import com.weltenex.content.dindag.WellbeingContent;
import com.weltenex.database.tables.TableSmokingPattern;
import com.weltenex.database.tables.TableWellbeings;
import com.selrolor.tools.DateTools;

import java.util.HashMap;
import java.util.Map;

/**
 * Smoking status of the current user, worked out from the daily cigarette counts (wellbeing value
 * id 11) that the user registers.
 */
public class RygestopContent {

	/**
	 * Wellbeing value id of the daily cigarette count.
	 */
	public static final int VALUE_ID_CIGARETTES = 11;

	private final WelteNexApplication app;

	public RygestopContent(WelteNexApplication application) {
		this.app = application;
	}

	/**
	 * Reports the status computed from the registered counts, oldest day first:
	 * <ul>
	 * <li>no counts: 0, nothing decided yet;</li>
	 * <li>newest count 0: 2, smoke free since the first day of the last run of zero days;</li>
	 * <li>newest count below the first registered count: 1, cutting down since the first day with a
	 * count below the first one;</li>
	 * <li>otherwise 0.</li>
	 * </ul>
	 * timestampGoalStarted is the first registered day, timestampModified the time the newest count
	 * was added.
	 */
	public void getSmokingStatus(Context context, final RetrieveSmokingStatusCallback callback) {
		new QueryBuilder(TableWellbeings._CONTENT_URI).select("value", "timestamp_day", "timestamp_added")
				.whereUserId(app.getUserId_2()).whereColumnEquals("value_id", VALUE_ID_CIGARETTES)
				.orderBy("timestamp_day ASC, timestamp_added ASC")
				.queryAsync(context, new QueryBuilder.AsyncQueryCallback() {
					@Override
					public void queryCompleted(Cursor c) {
						SmokingStatus status = new SmokingStatus();
						int firstCount = -1;
						int lastCount = -1;
						long zeroRunStart = 0L;
						long cutDownStart = 0L;
						while (c.moveToNext()) {
							int count = c.getInt(0);
							long day = c.getLong(1);
							if (firstCount < 0) {
								firstCount = count;
								status.timestampGoalStarted = day;
							}
							if (count == 0) {
								if (lastCount != 0) {
									zeroRunStart = day;
								}
							}
							if (count < firstCount && cutDownStart == 0L) {
								cutDownStart = day;
							}
							lastCount = count;
							status.timestampModified = c.getLong(2);
						}
						c.close();

						if (firstCount < 0) {
							status.status = 0;
						} else if (lastCount == 0) {
							status.status = 2;
							status.timestampDay = zeroRunStart;
						} else if (lastCount < firstCount) {
							status.status = 1;
							status.timestampDay = cutDownStart;
						} else {
							status.status = 0;
						}
						if (callback != null) {
							callback.smokingStatusRetrieved(status);
						}
					}
				});
	}

	/**
	 * Stores one cigarette smoked at the given time (remote_state 1, pushed by the smoking pattern
	 * sync) and raises that day's cigarette count by one.
	 */
	public void addCigarette(final Context context, final long timestampSmoked, final ContentManager.StoreContentCallback callback) {
		final long timestampDay = DateTools.midnightMillisCopenhagen(timestampSmoked).getMillis();
		new AsyncTask<Void, Void, Integer>() {
			@Override
			protected Integer doInBackground(Void... params) {
				ContentValues values = new ContentValues();
				values.put("user_id", app.getUserId_2());
				values.put("timestamp_smoked", timestampSmoked);
				values.put("remote_state", 1);
				context.getContentResolver().insert(TableSmokingPattern._CONTENT_URI, values);

				int count = 0;
				Cursor c = new QueryBuilder(TableWellbeings._CONTENT_URI).select("value").whereUserId(app.getUserId_2())
						.whereColumnEquals("value_id", VALUE_ID_CIGARETTES).whereColumnEquals("timestamp_day", timestampDay)
						.query(context);
				if (c.moveToFirst()) {
					count = c.getInt(0);
				}
				c.close();
				return count + 1;
			}

			@Override
			protected void onPostExecute(Integer newCount) {
				Map<Integer, Integer> values = new HashMap<Integer, Integer>(1);
				values.put(VALUE_ID_CIGARETTES, newCount);
				Time day = new Time();
				day.set(timestampDay);
				app.content.din_dag.wellbeing.storeWellbeingValuesForDay(context, values, day, new WellbeingContent.StoreWellbeingValuesCallback() {
					@Override
					public void wellbeingValuesStored() {
						if (callback != null) {
							callback.storeContentFinished();
						}
					}
				});
			}
		}.execute();
	}

	public interface RetrieveSmokingStatusCallback {
		void smokingStatusRetrieved(SmokingStatus status);
	}

	/**
	 * status: 0 nothing decided, 1 cutting down, 2 smoke free. timestampDay is the day (midnight
	 * millis) the cutting down or the smoke free time began.
	 */
	public static class SmokingStatus {
		public int status = 0;
		public long timestampDay = 0L;
		public long timestampGoalStarted = 0L;
		public long timestampModified = 0L;
	}
}
