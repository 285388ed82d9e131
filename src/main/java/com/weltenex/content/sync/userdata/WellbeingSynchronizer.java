/*
 * Syncs the user's wellbeing values with the webservice. push sends every local row without a
 * list_id in one "reportWellbeing" call, grouped into days by timestamp_day. The push callback
 * forces a pull when the reply has no alert and aborts the pull otherwise. pull asks
 * "listWellbeing" for the period starting 90 days before Copenhagen midnight today. It runs when a
 * pull is requested or the stored copy is more than a day old. Its callback replaces all of the
 * user's rows with the reply and stamps CONTENT_ID.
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
import com.weltenex.database.tables.TableWellbeings;
import com.selrolor.tools.DateTools;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WellbeingSynchronizer extends AbstractSynchronizer {

	public static final String CONTENT_ID = "wellbeings";

	/**
	 * 24*60*60 = 86400 seconds, one day of staleness before pull refreshes unasked.
	 */
	private static final int SECONDS_BEFORE_STALE = 24*60*60;

	/**
	 * Adds no fields; the push callback reads only the alert it inherits.
	 */
	private static class ReportWellbeingResult extends ContentHelper.WebserviceResult {
		//TODO: list_id, timestamp_modified returned?

		//TODO: Handle request denial
	}

	/**
	 * Reply shape of listWellbeing: days, each holding a day timestamp and its values.
	 */
	private static class ListWellbeingResult extends ContentHelper.WebserviceResult {
		public List<Day> days;
	}

	private static class Wellbeing {
		public int value_id;
		public int value;
		public int list_id;
		public long timestamp_added;
	}

	private static class Day {
		public List<Wellbeing> wellbeings;
		public long timestamp;
	}

	private BulkRequest.BulkResultReceivedCallback pushBulkCallback = new BulkRequest.BulkResultReceivedCallback() {
		@Override
		public void onResultReceived(JSONObject requestObject, Object tag, JsonReader reader) throws RemoteException {
			ReportWellbeingResult result = getHelper().getGsonObject(reader, ReportWellbeingResult.class);
			
			if(result != null) {
				// A reply with no alert forces a pull to fetch the server's copy; an alert aborts
				// that pull instead.
				if(result.alert == null) {
					requestForcePullAfterPush();
				} else {
					requestAbortPullAfterPush();
				}
				//TODO: List and show Warning/Error responses from API
			}
		}
	};  
	
	private BulkRequest.BulkResultReceivedCallback pullBulkCallback = new BulkRequest.BulkResultReceivedCallback() {
		@Override
		public void onResultReceived(JSONObject requestObject, Object tag, JsonReader reader) throws RemoteException {
			ListWellbeingResult result = getHelper().getGsonObject(reader, ListWellbeingResult.class);
			
			//TODO: Make sure we just insert, not delete and insert. Same for Routes, Races etc
			//TODO: Handle dirty records from our WellbeingContent (that need to be pushed, leave them and implement push first?)
			
			if(result != null && result.days != null) {							
				// Each value becomes one row with remote_state 0 and its day's timestamp in
				// timestamp_day. Values pulled this way always have a list_id, because Gson fills
				// the int with 0 when the field is absent.
				List<ContentValues> valueList = new LinkedList<ContentValues>();
				
				for(Day day : result.days) {
					for(Wellbeing wellbeing : day.wellbeings) {
						ContentValues values = new ContentValues(5);
						values.put("user_id", getUserAccount().id);
						values.put("value", wellbeing.value);
						values.put("value_id", wellbeing.value_id);
						values.put("list_id", wellbeing.list_id);
						values.put("timestamp_added", wellbeing.timestamp_added);
						values.put("timestamp_day", day.timestamp);
						values.put("remote_state", 0);
						valueList.add(values);
					}
				}

				// Runs only after every row is built. It deletes every row of this user regardless
				// of list_id or remote_state, and then inserts the reply. An empty days list
				// leaves the table empty for the user but still stamps the update time.
				new QueryBuilder(TableWellbeings._CONTENT_URI)
					.whereUserId(getUserAccount().id)
					.delete(getProvider());

				getProvider().bulkInsert(TableWellbeings._CONTENT_URI, valueList.toArray(new ContentValues[]{}));
			
				getHelper().setUserContentLastUpdatedNow(CONTENT_ID);
			}
		}
	};
	
	public WellbeingSynchronizer(Context context, Bundle extras, UserAccountContent.UserAccount userAccount, ContentProviderClient provider, SyncResult syncResult) {
		super(context, extras, userAccount, provider, syncResult);
	}
	
	@Override
	public void push(SyncResult syncResult, BulkRequest bulkRequest) throws RemoteException {
		// Rows with no list_id are the ones not taken from a pull. Sorting by timestamp_day places
		// rows of the same day next to each other for the grouping below.
		Cursor c = new QueryBuilder(TableWellbeings._CONTENT_URI)
				.select(TableWellbeings._ALL_FIELDS)
				.whereUserId(getUserAccount().id)
				.whereColumnNull("list_id")
				.orderBy("timestamp_day ASC")
				.query(getProvider());

		// With no such rows, no request is queued.
		if(c.getCount() != 0) {
			int value_idIndex = c.getColumnIndex("value_id");
			int valueIndex = c.getColumnIndex("value");
			int timestamp_dayIndex = c.getColumnIndex("timestamp_day");
			int timestamp_addedIndex = c.getColumnIndex("timestamp_added");
			
			JSONArray days = new JSONArray();
			JSONArray wellbeings = null;
			long timestamp_day = 0;
	
			try {
				while(c.moveToNext()) {
					long new_timestamp_day = c.getLong(timestamp_dayIndex);
					// A new day object is opened whenever timestamp_day changes. For example, rows
					// with days 100, 100 and 200 give two days, holding two values and one value.
					if(timestamp_day != new_timestamp_day) {
						JSONObject day = new JSONObject();
						days.put(day);					
						wellbeings = new JSONArray();
						day.put("wellbeings", wellbeings);
						day.put("timestamp", new_timestamp_day);
						timestamp_day = new_timestamp_day;
					}
					
					JSONObject wellbeing = new JSONObject();
					wellbeing.put("value_id", c.getInt(value_idIndex));
					wellbeing.put("value", c.getInt(valueIndex));
					wellbeing.put("timestamp_added", c.getLong(timestamp_addedIndex));
					// The cast selects JSONArray.put(Object), which appends the object to the
					// current day's array.
					wellbeings.put((Object)wellbeing);
				}
			} catch (JSONException e) {
				// The request is still queued after this, carrying whatever days were built before
				// the error.
				logError(e);
			}
			
			bulkRequest.addRequest(this, "reportWellbeing",
				new Object[] { 
					"days", days
				}, pushBulkCallback);
		}
		c.close();
	}

	@Override
	public void pull(SyncResult syncResult, BulkRequest bulkRequest) throws RemoteException {
		if(shouldPull() || getHelper().userContentIsOlderThan(CONTENT_ID, SECONDS_BEFORE_STALE)) {
			// The start is the Copenhagen midnight of today minus 90 days, in epoch milliseconds,
			// so the pull covers roughly the last three months.
			long start = DateTools.midnightTodayCopenhagen().minusDays(90).getMillis();

			bulkRequest.addRequest(this, "listWellbeing",
				new Object[] { 
					"start", start
				}, pullBulkCallback);
		}
	}

	@Override
	public SynchronizerType getType() {
		return SynchronizerType.Wellbeings;
	}

}
