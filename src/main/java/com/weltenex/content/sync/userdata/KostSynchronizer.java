/*
 * Uploads the user's local food-eaten changes and downloads a rolling window of food entries and
 * per-day totals into two content-provider tables. push queues one server request per row that has
 * pending local work, and pushBulkCallback writes each server reply back into the row whose local
 * _id travelled with the request. pull queues a single list request only when a pull is requested
 * or the cached data is stale. pullBulkCallback then inserts or updates entries and day rows,
 * prunes local rows the server no longer returns, and records the update time.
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
import com.weltenex.database.tables.TableFoodEaten;
import com.weltenex.database.tables.TableFoodEatenDays;
import com.selrolor.tools.DateTools;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

public class KostSynchronizer extends AbstractSynchronizer {
	/**
	 * Key under which the helper stores and checks when this content was last refreshed. It is
	 * used by both the staleness test in pull and the first-time test in pullBulkCallback.
	 */
	private final static String CONTENT_ID = "food_eaten";
	/**
	 * Number of days before today's Copenhagen midnight where the pulled window starts. The
	 * stale-row delete uses the same bound, so the two must stay in step.
	 */
	private final static int SYNCHRONIZE_DAYS_BACK = 14;
	/**
	 * 24 * 60 * 60 = 86400 seconds, so cached data counts as stale once it is a day old.
	 */
	private final static int SECONDS_BEFORE_STALE = 24 * 60 * 60;
	
	public KostSynchronizer(Context context, Bundle extras, UserAccountContent.UserAccount userAccount,
			ContentProviderClient provider, SyncResult syncResult) {
		super(context, extras, userAccount, provider, syncResult);
	}
	
	@Override
	public SynchronizerType getType() {
		return SynchronizerType.Kost;
	}
	
	/**
	 * Queues three batches of "foodEatenUpdate" requests: adds for rows with remote_state 1,
	 * updates for 2 and deletes for 4. Rows are read from the local table for the current user
	 * only. Each cursor is closed before the next query reuses the variable.
	 */
	@Override
	public void push(SyncResult syncResult, BulkRequest bulkRequest) throws RemoteException {
		// Insert new food.
		Cursor foodEatenCursor = new QueryBuilder(TableFoodEaten._CONTENT_URI)
				.select("_id", "food_id", "amount",
						"timestamp_added")
				.whereUserId(getUserAccount().id)
				.whereRemoteStateEquals(1)
				.query(getProvider());
		
		while (foodEatenCursor.moveToNext()) {
			// The trailing local _id becomes the requestData that pushBulkCallback casts back to
			// Long to find the row again. An add sends food_id, because no server id exists yet.
			bulkRequest.addRequest(this, "foodEatenUpdate",
					new Object[] {
							"operation", "add",
							"food_id", foodEatenCursor.getLong(1),
							"amount", foodEatenCursor.getDouble(2),
							"timestamp_added", foodEatenCursor.getLong(3),
					}, pushBulkCallback, foodEatenCursor.getLong(0));
		}
		
		foodEatenCursor.close();
		
		// Update food.
		foodEatenCursor = new QueryBuilder(TableFoodEaten._CONTENT_URI)
				.select("_id", "list_id", "amount")
				.whereUserId(getUserAccount().id)
				.whereRemoteStateEquals(2)
				.query(getProvider());
		
		while (foodEatenCursor.moveToNext()) {
			// Updates and deletes address the server entry by list_id, the id the server assigned,
			// rather than by the local _id.
			bulkRequest.addRequest(this, "foodEatenUpdate",
					new Object[] {
							"operation", "update",
							"id", foodEatenCursor.getLong(1),
							"amount", foodEatenCursor.getDouble(2),
					}, pushBulkCallback, foodEatenCursor.getLong(0));
		}
		
		foodEatenCursor.close();
		
		// Delete food.
		foodEatenCursor = new QueryBuilder(TableFoodEaten._CONTENT_URI)
				.select("_id", "list_id")
				.whereUserId(getUserAccount().id)
				.whereRemoteStateEquals(4)
				.query(getProvider());
		
		while (foodEatenCursor.moveToNext()) {
			bulkRequest.addRequest(this, "foodEatenUpdate",
					new Object[] {
							"operation", "delete",
							"id", foodEatenCursor.getLong(1),
					}, pushBulkCallback, foodEatenCursor.getLong(0));
		}
		
		foodEatenCursor.close();
	}
	
	/**
	 * Handles one server reply per pushed row and ignores replies that are null or lack success.
	 * On success the local row is either removed or overwritten, and a forced pull is requested
	 * either way.
	 */
	private BulkRequest.BulkResultReceivedCallback pushBulkCallback = new BulkRequest.BulkResultReceivedCallback() {
		@Override
		public void onResultReceived(JSONObject requestObject, Object requestData,
				JsonReader resultReader) throws RemoteException {
			final FoodEatenUpdateResult result = getHelper().getGsonObject(resultReader, FoodEatenUpdateResult.class);

			if (result != null && result.success) {
				final long localId = (Long)requestData;
				
				// A non-null timestamp_deleted means the server no longer holds the entry, so the
				// local row is dropped instead of updated.
				if (result.timestamp_deleted != null) {
					new QueryBuilder(TableFoodEaten._CONTENT_URI)
							.whereId(localId)
							.whereUserId(getUserAccount().id)
							.delete(getProvider());
				} else {
					// The row takes the server's authoritative values, including list_id for a
					// freshly added entry. Setting remote_state to 0 keeps push from sending the
					// row again.
					final ContentValues args = new ContentValues(10);
					
					args.put("list_id", result.list_id);
					args.put("amount", result.amount);
					args.put("blue", result.blue);
					args.put("red", result.red);
					args.put("yellow", result.yellow);
					args.put("green", result.green);
					args.put("purple", result.purple);
					args.put("timestamp_added", result.timestamp_added);
					args.put("timestamp_modified", result.timestamp_modified);
					args.put("remote_state", 0);
					
					new QueryBuilder(TableFoodEaten._CONTENT_URI)
							.whereId(localId)
							.whereUserId(getUserAccount().id)
							.update(getProvider(), args);
				}
				
				requestForcePullAfterPush();
			}
		}
	};

	/**
	 * Returns without queuing anything unless shouldPull() is true or the content is older than
	 * SECONDS_BEFORE_STALE. When it does queue, it sends one "foodEatenList" request covering the
	 * date window.
	 */
	@Override
	public void pull(SyncResult syncResult, BulkRequest bulkRequest)
			throws RemoteException {
		final boolean shouldUpdate = shouldPull() || getHelper().userContentIsOlderThan(
				CONTENT_ID, SECONDS_BEFORE_STALE);
		
		if (!shouldUpdate) {
			return;
		}
		
		// Window start is 14 days before today's Copenhagen midnight, in epoch milliseconds.
		long start = DateTools.midnightTodayCopenhagen().minusDays(SYNCHRONIZE_DAYS_BACK).getMillis();
		// Window end moves one week ahead of today's midnight and then snaps to day 1 of that
		// week. The pulled range therefore reaches into the following week.
		long end = DateTools.midnightTodayCopenhagen().plusWeeks(1).withDayOfWeek(1).getMillis();
		
		bulkRequest.addRequest(this, "foodEatenList",
				new Object[] {
						"start", start,
						"end", end
				}, pullBulkCallback);
	}
	
	/**
	 * Rebuilds local data from the list response. For each day it writes the entries and a day row
	 * holding the summed colour values plus the server's daily limits. Inserts are collected and
	 * bulk-inserted only after all deletes have run.
	 */
	private BulkRequest.BulkResultReceivedCallback pullBulkCallback = new BulkRequest.BulkResultReceivedCallback() {
		@Override
		public void onResultReceived(JSONObject requestObject, Object requestData,
				JsonReader resultReader) throws RemoteException {
			final FoodEatenListResult result = getHelper().getGsonObject(resultReader, FoodEatenListResult.class);
			
			if (result == null || result.days == null) {
				return;
			}
			
			// A last-updated value of 0 means this content was never pulled. In that case every
			// row is queued for bulk insert, with no per-row update or existence queries.
			final boolean isFirstTime = getHelper().getUserContentLastUpdated(CONTENT_ID) == 0;
			final List<ContentValues> foodEaten = new LinkedList<ContentValues>();
			final List<ContentValues> foodEatenDays = new ArrayList<ContentValues>();
			// Collects every list_id the server returned. Synchronized rows in the pulled window
			// whose list_id is not in this set are deleted below.
			final Set<Long> foodEatenIds = new HashSet<Long>();
			
			for (FoodEatenDay day : result.days) {
				// Running per-day totals. For example, two entries with blue 1.5 and 2.0 give
				// fieldBlue 3.5. Every server entry is counted, even one whose local row is left
				// alone because of a pending change.
				double fieldBlue = 0;
				double fieldRed = 0;
				double fieldYellow = 0;
				double fieldGreen = 0;
				double fieldPurple = 0;
				
				long timestamp = day.timestamp;
				double dailyLeft = day.dailyLeft;
				int minimumBlue = day.minimumBlue;
				double minimumBlueLeft = day.minimumBlueLeft;
				int maximumRedPurple = day.maximumRedPurple;
				double maximumRedPurpleLeft = day.maximumRedPurpleLeft;
				double bonusBlocks = day.bonusblocks;
				int daily = day.daily;
				
				logDebug("Day %d has %d entries", timestamp, day.foodEaten.size());
				
				for (FoodEaten item : day.foodEaten) {
					double blue = item.blue;
					double red = item.red;
					double yellow = item.yellow;
					double green = item.green;
					double purple = item.purple;
					
					long id = item.list_id;
					
					foodEatenIds.add(id);
					
					fieldBlue += blue;
					fieldRed += red;
					fieldYellow += yellow;
					fieldGreen += green;
					fieldPurple += purple;
					
					final ContentValues args = new ContentValues();
					
					args.put("user_id", getUserAccount().id);
					args.put("list_id", id);
					args.put("food_id", item.id);
					args.put("amount", item.amount);
					args.put("timestamp_modified", item.timestamp_modified);
					args.put("timestamp_added", item.timestamp_added);
					args.put("timestamp_day", timestamp);
					args.put("blue", blue);
					args.put("red", red);
					args.put("yellow", yellow);
					args.put("green", green);
					args.put("purple", purple);
					args.put("remote_state", 0);
					
					// Skips the upsert queries because on a first pull the table holds no
					// synchronized rows for this user.
					if (isFirstTime) {
						foodEaten.add(args);
						continue;
					}
					
					// Update values in case item with same ID is already in our database and has no pending change.
					int count = new QueryBuilder(TableFoodEaten._CONTENT_URI)
							.whereUserId(getUserAccount().id)
							.whereColumnEquals("list_id", id)
							.whereColumnNotEquals("remote_state", 2)
							.whereColumnNotEquals("remote_state", 4)
							.update(getProvider(), args);
					
					// If no items were updated and record is not already in database, we should add it.
					if (count == 0) {
						// The update can match zero rows either because no row exists or because
						// the row has a pending update (2) or delete (4). The count separates
						// these cases, so a locally edited entry is neither overwritten nor
						// duplicated.
						final boolean exists = new QueryBuilder(TableFoodEaten._CONTENT_URI)
								.whereUserId(getUserAccount().id)
								.whereColumnEquals("list_id", id)
								.queryCount(getProvider()) != 0;
						
						if (!exists) {
							foodEaten.add(args);
						}
					}
				}
				
				final ContentValues dayArgs = new ContentValues();
				
				dayArgs.put("timestamp_day", timestamp);
				dayArgs.put("user_id", getUserAccount().id);
				dayArgs.put("fieldBlue", fieldBlue);
				dayArgs.put("fieldRed", fieldRed);
				dayArgs.put("fieldYellow", fieldYellow);
				dayArgs.put("fieldGreen", fieldGreen);
				dayArgs.put("fieldPurple", fieldPurple);
				dayArgs.put("daily", daily);
				dayArgs.put("dailyLeft", dailyLeft);
				dayArgs.put("minimumBlue", minimumBlue);
				dayArgs.put("minimumBlueLeft", minimumBlueLeft);
				dayArgs.put("maximumRedPurple", maximumRedPurple);
				dayArgs.put("maximumRedPurpleLeft", maximumRedPurpleLeft);
				dayArgs.put("bonusBlocks", bonusBlocks);
				
				// Day rows are keyed by user and timestamp_day and have no pending-change state,
				// so the server values always replace them.
				if (isFirstTime) {
					foodEatenDays.add(dayArgs);
				} else {
					// Update values in case item with same ID is already in our database.
					int count = new QueryBuilder(TableFoodEatenDays._CONTENT_URI)
							.whereUserId(getUserAccount().id)
							.whereColumnEquals("timestamp_day", timestamp)
							.update(getProvider(), dayArgs);
					
					// If no items were updated, record is not already in database and we should add it.
					if (count == 0) {
						foodEatenDays.add(dayArgs);
					}
				}
			}
			
			// Rows dated before midnight 90 days ago are purged from both tables below, whatever
			// their remote_state.
			final long dataExpiryTimestamp = DateTools.midnightTodayCopenhagen().minusDays(90).getMillis();
			
			// Delete synchronized records in the pulled window the server no longer returns, but keep records with pending adds or updates.
			new QueryBuilder(TableFoodEaten._CONTENT_URI)
					.whereUserId(getUserAccount().id)
					.whereColumnNotNull("list_id")
					.addSelection(String.format("%s>=?", "timestamp_day"),
							DateTools.midnightTodayCopenhagen().minusDays(SYNCHRONIZE_DAYS_BACK).getMillis())
					.whereColumnNotEquals("remote_state", 1)
					.whereColumnNotEquals("remote_state", 2)
					.whereColumnValueNotInSet("list_id", foodEatenIds.toArray(new Long[0]))
					.delete(getProvider());
			
			// Delete records in food eaten that are older than X days back.
			new QueryBuilder(TableFoodEaten._CONTENT_URI)
					.whereUserId(getUserAccount().id)
					.addSelection(String.format("%s<?", "timestamp_day"), dataExpiryTimestamp)
					.delete(getProvider());
			
			// Delete records in food eaten days that are older than X days back.
			new QueryBuilder(TableFoodEatenDays._CONTENT_URI)
					.whereUserId(getUserAccount().id)
					.addSelection(String.format("%s<?", "timestamp_day"), dataExpiryTimestamp)
					.delete(getProvider());
			
			// The inserts run after the deletes, and their list_ids are all in foodEatenIds, so
			// the stale-row delete cannot remove them.
			getProvider().bulkInsert(TableFoodEaten._CONTENT_URI, foodEaten.toArray(new ContentValues[0]));
			getProvider().bulkInsert(TableFoodEatenDays._CONTENT_URI, foodEatenDays.toArray(new ContentValues[0]));
			// Stamping the time here resets both the staleness check and the first-time test for
			// the next pull.
			getHelper().setUserContentLastUpdatedNow(CONTENT_ID);
		}
	};
	
	/**
	 * Reply to a single add, update or delete push. Its fields map onto the columns that
	 * pushBulkCallback writes back.
	 */
	private static class FoodEatenUpdateResult extends ContentHelper.WebserviceResult {
		public boolean success = false;
		public long list_id;
		public double amount;
		public double blue;
		public double red;
		public double yellow;
		public double green;
		public double purple;
		public long timestamp_added;
		public long timestamp_modified;
		
		// When this is set, we may assume that the entry has been delete.
		public Long timestamp_deleted;
	}
	
	private static class FoodEatenListResult extends ContentHelper.WebserviceResult {
		public List<FoodEatenDay> days;
	}
	
	/**
	 * One day in the list reply. The timestamp becomes timestamp_day on the day row and on each
	 * entry of that day.
	 */
	private static class FoodEatenDay {
		public long timestamp;
		public double dailyLeft;
		public int minimumBlue;
		public double minimumBlueLeft;
		public int maximumRedPurple;
		public double maximumRedPurpleLeft;
		public double bonusblocks;
		public int daily;
		public List<FoodEaten> foodEaten;
	}
	
	/**
	 * One eaten item. list_id is the server entry id used to match local rows, and id is stored as
	 * food_id.
	 */
	private static class FoodEaten {
		public long list_id;
		public long id; // id of food.
		public double amount;
		public double red;
		public double blue;
		public double yellow;
		public double green;
		public double purple;
		public long timestamp_modified;
		public long timestamp_added;
	}
}
