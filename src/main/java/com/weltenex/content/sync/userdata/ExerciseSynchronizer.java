/*
 * Sends the user's locally created, changed and deleted exercise entries to the backend and
 * rebuilds the local exercise tables from what the backend returns. push reads ActivitiesTaken
 * rows by remote_state (1, 2 and 4) and queues one "activitiesTakenUpdate" request per row, tagged
 * with the local _id. pushBulkCallback uses that tag to find the row again, then either deletes it
 * or writes back the server's values and requests a forced pull. pull queues one
 * "activitiesTakenList" request when it is due. pullBulkCallback updates or inserts entries and
 * per-day totals, prunes rows the server no longer returns or that are older than 90 days, and
 * records the update time under CONTENT_ID.
 */
package com.weltenex.content.sync.userdata;

import android.content.ContentProviderClient;
import android.content.ContentValues;
import android.content.Context;
import android.content.SyncResult;
import android.database.Cursor;
import android.os.Bundle;
import android.os.RemoteException;

import com.google.gson.stream.JsonReader;
import com.weltenex.content.QueryBuilder;
import com.weltenex.content.UserAccountContent;
import com.weltenex.content.sync.AbstractSynchronizer;
import com.weltenex.content.sync.BulkRequest;
import com.weltenex.content.sync.ContentHelper;
import com.weltenex.content.sync.SynchronizerType;
import com.weltenex.database.tables.TableActivitiesTaken;
import com.weltenex.database.tables.TableActivitiesTakenDays;
import com.selrolor.tools.DateTools;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

/**
 * This class is responsible for synchronizing User Exercise data with the backend.
 * The class mostly deals with the content of tables ActivitiesTaken and ActivitiesTakenDays.
 */
public class ExerciseSynchronizer extends AbstractSynchronizer
{
	/**
	 * Key under which the helper stores this content's last update time; pull uses it for the
	 * staleness check and pullBulkCallback uses it to detect a first pull.
	 */
	private final static String CONTENT_ID = "activities_taken";
	/**
	 * Number of days subtracted from today's midnight to form the start of the pull window; the
	 * maximum int asks for the widest range.
	 */
	private final static int SYNCHRONIZE_DAYS_BACK = Integer.MAX_VALUE;
	/**
	 * 86400 seconds: pull goes ahead when the stored update time is older than this, even if
	 * shouldPull() is false.
	 */
	private final static int SECONDS_BEFORE_STALE = 24 * 3600; // 1 day


	/**
	 * Constructor for Exercise based Synchronizer
	 */
	public ExerciseSynchronizer(
		Context context,
		Bundle extras,
		UserAccountContent.UserAccount account,
		ContentProviderClient provider,
		SyncResult syncResult)
	{
		super(context, extras, account, provider, syncResult);
	}


	@Override
	public SynchronizerType getType()
	{
		return SynchronizerType.Exercise;
	}


	/**
	 * Push new, modified and deleted data to the backend.
	 */
	@Override
	public void push(final SyncResult syncResult, final BulkRequest bulkRequest) throws RemoteException
	{
		// One cursor variable serves three queries in turn; each is closed before the next
		// assignment.
		Cursor cursor;

		// Push new created items
		cursor = new QueryBuilder(TableActivitiesTaken._CONTENT_URI)
			.select(
				"_id",
				"activity_id",
				"minutes",
				"timestamp_added",
				"steps",
				"speed_km_pr_hours_from_geo",
				"timestamp_start_of_activity",
				"timestamp_end_of_activity",
				"geo_distance_taken",
				"confidence_level")
			.whereUserId(getUserAccount().id)
			.whereRemoteStateEquals(1)
			.query(getProvider());
		// Rows in remote_state 1 have no server entry yet, so no list_id is sent. Positional reads
		// 1 to 3 follow the select order (activity_id, minutes, timestamp_added), and the other
		// columns are looked up by name.
		while (cursor.moveToNext())
		{

			// The tag is the local _id, which pushBulkCallback needs to update or delete this
			// exact row.
			bulkRequest.addRequest(
					this,
					"activitiesTakenUpdate",
					new Object []
					{
						"operation",
						"add",
						"activity_id",
						cursor.getLong(1),
						"minutes",
						cursor.getInt(2),
						"timestamp_added",
						cursor.getLong(3),
						"probability",
						cursor.getDouble(cursor.getColumnIndex("confidence_level")),
						"speed_average",
						cursor.getDouble(cursor.getColumnIndex("speed_km_pr_hours_from_geo")),
						"steps",
						cursor.getInt(cursor.getColumnIndex("steps")),
						"distance",
						cursor.getDouble(cursor.getColumnIndex("geo_distance_taken")),
						"timestamp_start",
						cursor.getLong(cursor.getColumnIndex("timestamp_start_of_activity")),
						"timestamp_end",
						cursor.getLong(cursor.getColumnIndex("timestamp_end_of_activity")),
					},
					pushBulkCallback,
					cursor.getLong(0)
			);
		}
		cursor.close();

		// Push modified items
		cursor = new QueryBuilder(TableActivitiesTaken._CONTENT_URI)
			.select(
				"_id",
				"list_id",
				"minutes",
				"activity_id",
				"timestamp_added",
				"steps",
				"speed_km_pr_hours_from_geo",
				"timestamp_start_of_activity",
				"timestamp_end_of_activity",
				"geo_distance_taken",
				"confidence_level")
			.whereUserId(getUserAccount().id)
			.whereRemoteStateEquals(2)
			.query(getProvider());
		// Rows in remote_state 2 already exist on the server. In this select, position 1 is
		// list_id, sent as "id" to name the server entry, and position 2 is minutes.
		while (cursor.moveToNext())
		{

			bulkRequest.addRequest(
					this,
					"activitiesTakenUpdate",
					new Object []
					{
						"operation",
						"update",
						"id",
						cursor.getLong(1),
						"minutes",
						cursor.getInt(2),
						"activity_id",
						cursor.getDouble(cursor.getColumnIndex("activity_id")),
						"probability",
						cursor.getDouble(cursor.getColumnIndex("confidence_level")),
						"speed_average",
						cursor.getDouble(cursor.getColumnIndex("speed_km_pr_hours_from_geo")),
						"steps",
						cursor.getInt(cursor.getColumnIndex("steps")),
						"distance",
						cursor.getDouble(cursor.getColumnIndex("geo_distance_taken")),
						"timestamp_start",
						cursor.getLong(cursor.getColumnIndex("timestamp_start_of_activity")),
						"timestamp_end",
						cursor.getLong(cursor.getColumnIndex("timestamp_end_of_activity")),

					},
				pushBulkCallback,
				cursor.getLong(0)
			);
		}
		cursor.close();

		// Push deleted items
		cursor = new QueryBuilder(TableActivitiesTaken._CONTENT_URI)
			.select("_id", "list_id")
			.whereUserId(getUserAccount().id)
			.whereRemoteStateEquals(4)
			.query(getProvider());
		// Rows in remote_state 4 only need the server id (list_id) for the delete request.
		while (cursor.moveToNext())
		{
			bulkRequest.addRequest(
				this,
				"activitiesTakenUpdate",
				new Object []
				{
					"operation",
					"delete",
					"id",
					cursor.getLong(1),
				},
				pushBulkCallback,
					cursor.getLong(0)
			);
		}
		cursor.close();
	}


	/**
	 * Pull data from the backend
	 */
	@Override
	public void pull(final SyncResult syncResult, final BulkRequest bulkRequest) throws RemoteException
	{
		// Pull is skipped only when no pull was requested and the stored data is less than a day
		// old.
		if (!shouldPull() && !getHelper().userContentIsOlderThan(CONTENT_ID, SECONDS_BEFORE_STALE))
		{
			return;
		}

		// Start of the requested range, in milliseconds: today's midnight in the Copenhagen zone,
		// moved back SYNCHRONIZE_DAYS_BACK days.
		long startTimestampDay = DateTools.midnightTodayCopenhagen().minusDays(SYNCHRONIZE_DAYS_BACK).getMillis();
		// End of the range: one week after today's midnight, then moved to day-of-week 1 of that
		// week. From a Wednesday, for example, this lands on day 1 of the following week.
		long endTimestampDay = DateTools.midnightTodayCopenhagen().plusWeeks(1).withDayOfWeek(1).getMillis();
		// A single request with no tag; the callback needs nothing from the request to handle the
		// reply.
		bulkRequest.addRequest(
			this,
			"activitiesTakenList",
			new Object []
			{
				"start",
				startTimestampDay,
				"end",
				endTimestampDay
			},
			pullBulkCallback
		);
	}


	/**
	 * A class used for storing result (list) of ExerciseActivities
	 */
	private static class ActivitiesTakenListResult extends ContentHelper.WebserviceResult
	{
		/**
		 * May arrive null; pullBulkCallback then does nothing, so the stored update time stays
		 * unchanged.
		 */
		public List<ActivityTakenDay> days;
	}


	/**
	 * A class used for storing results from updating ExerciseActivities
	 */
	private static class ActivitiesTakenUpdateResult extends ContentHelper.WebserviceResult
	{
		/**
		 * Defaults to false, so a reply without this field is ignored by pushBulkCallback.
		 */
		public boolean success = false;
		public long list_id;
		public int minutes;
		public long timestamp_added;
		public long timestamp_modified;
		/**
		 * Boxed so that a missing value stays null; a non-null value means the server deleted the
		 * entry.
		 */
		public Long timestamp_deleted;
		/**
		 * These optional values are boxed; when one is null, the callback leaves the matching
		 * local column as it is.
		 */
		public Long timestamp_start;
		public Long timestamp_end;
		public Double probability;
		public Double distance;
		public Integer steps;
		public Double speed_average;
	}


	/**
	 * A class used for storing ExerciseActivities
	 */
	private static class ActivityTaken
	{
		/**
		 * id is stored in the activity_id column, while list_id is the server's id for this entry
		 * and the key used to match local rows.
		 */
		public int id;
		public int minutes;
		public int level;
		public long list_id;
		public long timestamp_added;
		public long timestamp_modified;
		public Long timestamp_start;
		public Long timestamp_end;
		public Double probability;
		public Double distance;
		public Integer steps;
		public Double speed_average;
	}


	/**
	 * A class used for storing ExerciseActivities for a given day
	 */
	private static class ActivityTakenDay
	{
		/**
		 * Day key, written as timestamp_day to both tables and used to match existing day rows.
		 */
		public long timestamp;
		public boolean daily_label_show = false;
		public String daily_label_suffix;
		public double daily;
		public double bonusblocks;
		public double daily_planned;
		public double weightj;
		/**
		 * May be null for a day without entries; the day row is still written, with total_minutes
		 * 0.
		 */
		public List<ActivityTaken> activitiesTaken;
	}


	// @formatter:off
	/**
	 * A callback method for pushing new/updated/deleted ActivityTaken's
	 */
	private BulkRequest.BulkResultReceivedCallback pushBulkCallback = new BulkRequest.BulkResultReceivedCallback()
	{
		// Applies the server's answer to one pushed row, which is identified by the tag.
		@Override
		public void onResultReceived(final JSONObject requestArguments, final Object tag, final JsonReader jsonReader) throws RemoteException
		{
			// Open the json object
			ActivitiesTakenUpdateResult activitiesTakenUpdateResult = getHelper().getGsonObject(jsonReader, ActivitiesTakenUpdateResult.class);

			// On failure the row keeps its nonzero remote_state, so the next push sends it again.
			if (activitiesTakenUpdateResult == null || !activitiesTakenUpdateResult.success)
			{
				return;
			}

			// The tag is the Long that push boxed from cursor.getLong(0).
			long activityTakenId = (Long)tag;

			// Server deleted the item - remove it locally
			if (activitiesTakenUpdateResult.timestamp_deleted != null)
			{
				// The user id condition keeps the delete to this account's rows.
				new QueryBuilder(TableActivitiesTaken._CONTENT_URI)
					.whereId(activityTakenId)
					.whereUserId(getUserAccount().id)
					.delete(getProvider());
			}
			else
			{
				ContentValues values = new ContentValues();
				values.put("list_id", activitiesTakenUpdateResult.list_id);
				values.put("minutes", activitiesTakenUpdateResult.minutes);
				values.put("timestamp_added", activitiesTakenUpdateResult.timestamp_added);
				values.put("timestamp_modified", activitiesTakenUpdateResult.timestamp_modified);
				// State 0 marks the row as synced, so later pushes no longer select it.
				values.put("remote_state", 0);
				if(activitiesTakenUpdateResult.timestamp_start != null)
					values.put("timestamp_start_of_activity", activitiesTakenUpdateResult.timestamp_start);
				if(activitiesTakenUpdateResult.timestamp_end != null)
					values.put("timestamp_end_of_activity", activitiesTakenUpdateResult.timestamp_end);
				if(activitiesTakenUpdateResult.probability != null)
					values.put("confidence_level", activitiesTakenUpdateResult.probability);
				if(activitiesTakenUpdateResult.distance != null)
					values.put("geo_distance_taken", activitiesTakenUpdateResult.distance);
				if(activitiesTakenUpdateResult.steps != null)
					values.put("steps", activitiesTakenUpdateResult.steps);
				if(activitiesTakenUpdateResult.speed_average != null)
					values.put("speed_km_pr_hours_from_geo", activitiesTakenUpdateResult.speed_average);

				new QueryBuilder(TableActivitiesTaken._CONTENT_URI)
					.whereId(activityTakenId)
					.whereUserId(getUserAccount().id)
					.update(getProvider(), values);
			}

			// Runs after both the delete branch and the update branch, but not after the early
			// return on failure.
			requestForcePullAfterPush();
		}
	};
	// @formatter:on


	// @formatter:off
	/**
	 * A callback method for handling result on pull of Exercise data (Created and Updated Activities/Days)
	 */
	private BulkRequest.BulkResultReceivedCallback pullBulkCallback = new BulkRequest.BulkResultReceivedCallback()
	{
		// Turns the day list into upserts of ActivitiesTaken and ActivitiesTakenDays, followed by
		// pruning and bulk inserts.
		@Override
		public void onResultReceived(final JSONObject requestArguments, final Object tag, final JsonReader jsonReader) throws RemoteException
		{

			// Open the json object
			ActivitiesTakenListResult activitiesTakenListResult = getHelper().getGsonObject(jsonReader, ActivitiesTakenListResult.class);
			if (activitiesTakenListResult == null || activitiesTakenListResult.days == null)
			{
				return;
			}

			// Did we ever ask for this data?
			boolean firstTime = false;
			// A stored time of 0 means this content was never pulled. Every row then goes straight
			// to bulk insert, skipping the per-row update and count queries.
			if (getHelper().getUserContentLastUpdated(CONTENT_ID) == 0)
			{
				firstTime = true;
			}

			long timestampDay;
			// Collect values for insert (ActivitiesTaken) data
			List<ContentValues> activitiesTakenValuesToInsert = new LinkedList<>();
			// Collect values for insert (ActivitiesTakenDays) data
			List<ContentValues> activitiesTakenDaysValuesToInsert = new ArrayList<>();

			// Remote ids of all received activities
			Set<Long> activityTakenIds = new HashSet<>();
			long list_id;

			// Days are processed independently; each produces entry rows plus exactly one day row.
			for (ActivityTakenDay activityTakenDay : activitiesTakenListResult.days)
			{
				timestampDay = activityTakenDay.timestamp;

				// Update/Insert Activity Taken data - if ActivityTaken exists in server response
				ContentValues values;
				// Sum of the day's entry minutes. Entries of 30 and 15 give 45; it counts every
				// entry, whether it was written or skipped.
				int totalMinutes = 0;
				if (activityTakenDay.activitiesTaken != null)
				{
					for (final ActivityTaken activityTaken : activityTakenDay.activitiesTaken)
					{
						int minutes = activityTaken.minutes;
						list_id = activityTaken.list_id;
						// Later in this callback, local rows with a non-null list_id missing from
						// this set are deleted. Rows without a list_id, which were never pushed,
						// are kept.
						activityTakenIds.add(list_id);
						values = new ContentValues();
						// user_id is stored as a string in both tables.
						values.put("user_id", Long.toString(getUserAccount().id));
						values.put("activity_id", activityTaken.id);
						values.put("minutes", activityTaken.minutes);
						values.put("level", activityTaken.level);
						values.put("list_id", list_id);
						values.put("timestamp_day", timestampDay);
						values.put("timestamp_added", activityTaken.timestamp_added);
						values.put("timestamp_modified", activityTaken.timestamp_modified);
						values.put("remote_state", 0);
						if(activityTaken.timestamp_start != null)
							values.put("timestamp_start_of_activity", activityTaken.timestamp_start);
						if(activityTaken.timestamp_end != null)
							values.put("timestamp_end_of_activity", activityTaken.timestamp_end);
						if(activityTaken.probability != null)
							values.put("confidence_level", activityTaken.probability);
						if(activityTaken.distance != null)
							values.put("geo_distance_taken", activityTaken.distance);
						if(activityTaken.steps != null)
							values.put("steps", activityTaken.steps);
						if(activityTaken.speed_average != null)
							values.put("speed_km_pr_hours_from_geo", activityTaken.speed_average);

						if (firstTime)
						{
							activitiesTakenValuesToInsert.add(values);
						}
						else
						{
							// Try to update existing and create if cannot update any
							int res = new QueryBuilder(TableActivitiesTaken._CONTENT_URI)
								.whereUserId(Long.valueOf(getUserAccount().id))
								.whereColumnEquals("list_id", Long.valueOf(list_id))
								.whereRemoteStateEquals(0)
								.update(getProvider(), values);

							// The update touches only rows in remote_state 0, so pending local
							// edits are not overwritten. If nothing was updated, the entry is
							// inserted only when no row with this list_id exists at all. A row in
							// state 2 with the same list_id therefore keeps its local change.
							if (res == 0)
							{
								if (new QueryBuilder(TableActivitiesTaken._CONTENT_URI)
									.whereUserId(Long.valueOf(getUserAccount().id))
									.whereColumnEquals("list_id", Long.valueOf(list_id))
									.queryCount(getProvider()) == 0)
								{
									activitiesTakenValuesToInsert.add(values);
								}
							}
						}
						totalMinutes+=minutes;
					}
				}

				// Update/Insert Activity Taken Day data
				values = new ContentValues();
				// The day row is rebuilt completely from the server's day values plus the computed
				// total.
				values.put("user_id", Long.toString(getUserAccount().id));
				values.put("timestamp_day", timestampDay);
				values.put("total_minutes", totalMinutes);
				values.put("daily_label_suffix", activityTakenDay.daily_label_suffix);
				values.put("daily_label_show", activityTakenDay.daily_label_show ? 1 : 0);
				values.put("daily", activityTakenDay.daily);
				values.put("daily_planned", activityTakenDay.daily_planned);
				values.put("total_minutes", totalMinutes);
				values.put("bonusblocks", activityTakenDay.bonusblocks);
				values.put("weightj", activityTakenDay.weightj);

				if (firstTime)
				{
					activitiesTakenDaysValuesToInsert.add(values);
				}
				else
				{
					// Try to update existing and create if cannot update any
					int res = new QueryBuilder(TableActivitiesTakenDays._CONTENT_URI)
						.whereUserId(Long.valueOf(getUserAccount().id))
						.whereColumnEquals("timestamp_day", Long.valueOf(timestampDay))
						.update(getProvider(), values);

					// Day rows are updated regardless of remote_state and are inserted only when
					// no row for this user and timestamp_day exists.
					if (res == 0)
					{
						activitiesTakenDaysValuesToInsert.add(values);
					}
				}
			}

			// Collect latest relevant time 90 days before midnight today
			long timestampDataExpiredFrom = DateTools.midnightTodayCopenhagen().minusDays(90).getMillis();

			// Delete ActivityTaken items
			new QueryBuilder(TableActivitiesTaken._CONTENT_URI)
				.whereUserId(getUserAccount().id)
				.whereColumnNotNull("list_id")
				.whereColumnValueNotInSet("list_id", activityTakenIds.toArray(new Long[0]))
				.delete(getProvider());

			// Removes entries whose timestamp_day is earlier than today's midnight minus 90 days;
			// day rows below get the same cut-off.
			new QueryBuilder(TableActivitiesTaken._CONTENT_URI)
				.whereUserId(getUserAccount().id)
				.addSelection(String.format("%s<?", "timestamp_day"), timestampDataExpiredFrom)
				.delete(getProvider());

			// Delete ActivityTakenDay items
			new QueryBuilder(TableActivitiesTakenDays._CONTENT_URI)
				.whereUserId(getUserAccount().id)
				.addSelection(String.format("%s<?", "timestamp_day"), timestampDataExpiredFrom)
				.delete(getProvider());

			// Insert items
			getProvider().bulkInsert(TableActivitiesTaken._CONTENT_URI, activitiesTakenValuesToInsert.toArray(new ContentValues[0]));
			// The inserts run after all deletes, and on a first pull every received row and day
			// arrives here.
			getProvider().bulkInsert(TableActivitiesTakenDays._CONTENT_URI, activitiesTakenDaysValuesToInsert.toArray(new ContentValues[0]));

			// Storing the current time makes the next pull use the update path and resets the
			// one-day staleness check.
			getHelper().setUserContentLastUpdatedNow(CONTENT_ID);
		}

	};
	// @formatter:on

}
