/*
 * Sends locally changed body measurements to the server and pulls the last 90 days of them back
 * into TableMeasurements for the current user. push() reads the rows that have pending local
 * changes and queues one reportMeasurements request. It keeps their ids in pushedIds, and
 * pushBulkCallback uses those ids to mark the same rows as synced. pull() queues listMeasurements
 * when a pull is requested or the stored data is a week old. pullBulkCallback then replaces the
 * synced rows, updates or inserts one row per type and day, and records the pull time.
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
import com.weltenex.database.tables.TableMeasurements;
import com.selrolor.tools.DateTools;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MeasurementsSynchronizer extends AbstractSynchronizer {
	
	
	public final static String CONTENT_ID = "measurements";
	/**
	 * 604800 seconds. pull() also runs when shouldPull() returns true, whatever the stored
	 * last-update time is.
	 */
	private final static int SECONDS_BEFORE_STALE = 86400 * 7; // 7 days
	
	
	/**
	 * One entry of the listMeasurements response, filled by Gson from fields of the same names.
	 * list_id is stored as remote_id and value_id as measurement_type, and an entry with a null
	 * list_id may be skipped by the pull loop.
	 */
	private static class Measurement {
		
		public Long list_id;
		public int value_id;
		public double value;
		public long timestamp_added;
		public Long timestamp_deleted = null;
		
	}
	
	private static class MeasurementDay {
		
		public long timestamp;
		public List<Measurement> measurements;
		
	}
	
	private static class ListMeasurementsResult extends ContentHelper.WebserviceResult {
		
		public List<MeasurementDay> days;
		
	}
	
	
	/**
	 * Local _id values read by the latest push(). The push callback resets only these rows, so it
	 * relies on push() having filled the set.
	 */
	private Set<Long> pushedIds;
	
	
	public MeasurementsSynchronizer(Context context, Bundle extras, UserAccountContent.UserAccount userAccount, ContentProviderClient provider, SyncResult syncResult) {
		super(context, extras, userAccount, provider, syncResult);
	}
	
	@Override
	public void push(SyncResult syncResult, BulkRequest bulkRequest) throws RemoteException {
		// Rows with remote_state 1 hold local changes that have not been sent yet.
		Cursor c = new QueryBuilder(TableMeasurements._CONTENT_URI)
			.select("_id", "measurement_type", "value", "timestamp_added")
			.whereUserId(getUserAccount().id)
			.whereRemoteStateEquals(1)
			.query(getProvider());
		
		if (c.getCount() == 0) {
			c.close();
			return;
		}
		
		// Every pending row goes into a single day object that carries only a measurements array,
		// with no day timestamp.
		JSONArray daysData = new JSONArray();
		JSONObject dayData = new JSONObject();
		JSONArray measurementsData = new JSONArray();
		
		pushedIds = new HashSet<Long>();
		
		// A JSONException is logged and ends the loop, and rows added before it are still sent.
		try {
			while (c.moveToNext()) {
				pushedIds.add(c.getLong(0));
				
				JSONObject measurementData = new JSONObject();
				measurementData.put("value_id", c.getInt(1));
				measurementData.put("value", c.getDouble(2));
				measurementData.put("timestamp_added", c.getLong(3));
				
				measurementsData.put(measurementData);
			}
		} catch (JSONException e) {
			logError(e);
		}
		
		c.close();
		
		try {
			dayData.put("measurements", measurementsData);
			daysData.put(dayData);
		} catch (JSONException e) {
			logError(e);
		}
		
		bulkRequest.addRequest(this, "reportMeasurements", new Object[] { "days", daysData }, pushBulkCallback);
	}
	
	private BulkRequest.BulkResultReceivedCallback pushBulkCallback = new BulkRequest.BulkResultReceivedCallback() {
		@Override
		public void onResultReceived(JSONObject requestObject, Object tag, JsonReader reader) throws RemoteException {
			// The response is read from the reader, but its value is not checked. The rows in
			// pushedIds for this user are then set to remote_state 0.
			getHelper().getGsonObject(reader, ListMeasurementsResult.class);
			
			ContentValues cv = new ContentValues(1);
			cv.put("remote_state", 0);
			
			new QueryBuilder(TableMeasurements._CONTENT_URI)
			.whereUserId(getUserAccount().id)
			.whereColumnValueInSet("_id", pushedIds.toArray(new Long[pushedIds.size()]))
			.update(getProvider(), cv);
		}
	};
	
	@Override
	public void pull(SyncResult syncResult, BulkRequest bulkRequest) throws RemoteException {
		if (shouldPull() || getHelper().userContentIsOlderThan(CONTENT_ID, SECONDS_BEFORE_STALE)) {
			// The request start is 90 days before the value of midnightTodayCopenhagen(), in
			// milliseconds.
			final long startTimestampDay = DateTools.midnightTodayCopenhagen().minusDays(90).getMillis();
			bulkRequest.addRequest(this, "listMeasurements", new Object[] { "start", startTimestampDay }, pullBulkCallback);
		}
	}
	
	private BulkRequest.BulkResultReceivedCallback pullBulkCallback = new BulkRequest.BulkResultReceivedCallback() {
		@Override
		public void onResultReceived(JSONObject requestObject, Object tag, JsonReader reader) throws RemoteException {
			ListMeasurementsResult result = getHelper().getGsonObject(reader, ListMeasurementsResult.class);
			
			if (result == null || result.days == null) {
				return;
			}
			
			// Delete synchronized entries that have no remote id
			new QueryBuilder(TableMeasurements._CONTENT_URI)
				.whereUserId(getUserAccount().id)
				.whereRemoteStateEquals(0)
				.whereColumnNull("remote_id")
				.delete(getProvider());
			
			// New rows are collected here and written in one bulkInsert after both loops.
			List<ContentValues> itemsToAdd = new LinkedList<ContentValues>();
			Set<Integer> addedMeasurementTypeIds = new HashSet<Integer>();
			for (MeasurementDay md : result.days) {
				final long timestampDay = md.timestamp;
				// The dedup set is cleared for each day, so the same value_id can be stored once
				// for each day.
				addedMeasurementTypeIds.clear();
				
				for (Measurement m : md.measurements) {
					// Within one day, an entry without list_id is skipped once an entry of the
					// same value_id with a list_id has come before it. Example: [type 3, list_id
					// 17] then [type 3, list_id null] keeps only the first. In the reverse order
					// both are processed.
					if (m.list_id == null && addedMeasurementTypeIds.contains(m.value_id)) {
						continue;
					}
					
					if (m.list_id != null) {
						addedMeasurementTypeIds.add(m.value_id);
					}
					
					final int measurementTypeId = m.value_id;
					
					ContentValues cv = new ContentValues(5);
					cv.put("user_id", getUserAccount().id);
					cv.put("remote_id", m.list_id);
					cv.put("value", m.value);
					cv.put("timestamp_added", m.timestamp_added);
					cv.put("timestamp_deleted", m.timestamp_deleted);
					cv.put("remote_state", 0);
					
					// A stored synced row is matched by user, type and day only. A non-zero count
					// means it was updated in place. A row of that type and day with a pending
					// local change is kept as it is; it is pushed on the next sync. Entries already
					// queued in itemsToAdd are not matched here.
					boolean entryFound = new QueryBuilder(TableMeasurements._CONTENT_URI)
						.whereUserId(Long.valueOf(getUserAccount().id))
						.whereColumnEquals("measurement_type", measurementTypeId)
						.whereColumnEquals("timestamp_day", timestampDay)
						.whereRemoteStateEquals(0)
						.update(getProvider(), cv) != 0;
					if (!entryFound) {
						entryFound = new QueryBuilder(TableMeasurements._CONTENT_URI)
							.whereUserId(Long.valueOf(getUserAccount().id))
							.whereColumnEquals("measurement_type", measurementTypeId)
							.whereColumnEquals("timestamp_day", timestampDay)
							.whereRemoteStateNotEquals(0)
							.queryCount(getProvider()) != 0;
					}
					
					if (!entryFound) { // New entry
						// measurement_type and timestamp_day were match keys in the update above,
						// so only inserted rows need them set.
						cv.put("measurement_type", measurementTypeId);
						cv.put("timestamp_day", timestampDay);
						
						itemsToAdd.add(cv);
					}
				}
			}
			
			// The last-update time is written only after the insert, so a RemoteException thrown
			// here leaves the stored time unchanged.
			getProvider().bulkInsert(TableMeasurements._CONTENT_URI, itemsToAdd.toArray(new ContentValues[0]));
			
			getHelper().setUserContentLastUpdatedNow(CONTENT_ID);
		}
	};
	
	
	@Override
	public SynchronizerType getType() {
		return SynchronizerType.Measurements;
	}
	
}
