/*
 * Keeps the user's local list of smoking times in step with the server, in both directions. push
 * queues one "smokingPatternUpdate" add per row at remote_state 1, tagged with that row's _id. A
 * successful answer sets the row to 0 and requests a forced pull. pull runs when forced or when
 * the list is over a day old, and asks for "smokingPatternList" from midnight 90 days back, using
 * that start as the tag. Its callback replaces the synced rows in that window with the server's
 * rows. Rows not yet pushed are kept, because only rows at remote_state 0 are deleted.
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
import com.weltenex.database.tables.TableSmokingPattern;
import com.selrolor.tools.DateTools;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Syncs the times the user smoked a cigarette. Push sends each new row (remote_state 1); pull
 * replaces the synced rows of the last 90 days with the server's list and keeps rows not yet
 * pushed.
 */
public class SmokingPatternSynchronizer extends AbstractSynchronizer {
	/**
	 * This key names the last-update time that pull's staleness check reads and the pull callback
	 * writes.
	 */
	private final static String CONTENT_ID = "smoking_pattern";
	/**
	 * This is the width of the pulled window, counted back from midnight today in Copenhagen time.
	 */
	private final static int SYNCHRONIZE_DAYS_BACK = 90;
	/**
	 * One day.
	 */
	private final static int SECONDS_BEFORE_STALE = 24 * 60 * 60;

	public SmokingPatternSynchronizer(Context context, Bundle extras, UserAccountContent.UserAccount userAccount,
			ContentProviderClient provider, SyncResult syncResult) {
		super(context, extras, userAccount, provider, syncResult);
	}

	@Override
	public SynchronizerType getType() {
		return SynchronizerType.SmokingPattern;
	}

	@Override
	public void push(SyncResult syncResult, BulkRequest bulkRequest) throws RemoteException {
		Cursor c = new QueryBuilder(TableSmokingPattern._CONTENT_URI)
				.select("_id", "timestamp_smoked")
				.whereUserId(getUserAccount().id)
				.whereRemoteStateEquals(1)
				.query(getProvider());
		// Each unsent row becomes its own request, and the local _id rides along as the tag.
		while (c.moveToNext()) {
			bulkRequest.addRequest(this, "smokingPatternUpdate",
					new Object[] {
							"operation", "add",
							"timestamp_smoked", c.getLong(1),
					}, pushBulkCallback, c.getLong(0));
		}
		c.close();
	}

	private BulkRequest.BulkResultReceivedCallback pushBulkCallback = new BulkRequest.BulkResultReceivedCallback() {
		@Override
		public void onResultReceived(JSONObject requestObject, Object requestData, JsonReader resultReader) throws RemoteException {
			final UpdateResult result = getHelper().getGsonObject(resultReader, UpdateResult.class);
			// success defaults to false, so an answer without it counts as a failure and the row
			// stays at 1.
			if (result != null && result.success) {
				ContentValues values = new ContentValues(1);
				values.put("remote_state", 0);
				new QueryBuilder(TableSmokingPattern._CONTENT_URI)
						.whereId((Long) requestData)
						.whereUserId(getUserAccount().id)
						.update(getProvider(), values);
				// This is called once for every accepted row, not once per push.
				requestForcePullAfterPush();
			}
		}
	};

	@Override
	public void pull(SyncResult syncResult, BulkRequest bulkRequest) throws RemoteException {
		// Without a forced pull this returns unless the last update is more than 86400 seconds
		// old. For example, a list pulled 3 hours ago is left alone.
		if (!shouldPull() && !getHelper().userContentIsOlderThan(CONTENT_ID, SECONDS_BEFORE_STALE)) {
			return;
		}
		// This is midnight today in Copenhagen minus 90 days, in epoch milliseconds. The same
		// value is sent as "start" and passed as the tag, so the callback deletes exactly the
		// window that was asked for.
		long start = DateTools.midnightTodayCopenhagen().minusDays(SYNCHRONIZE_DAYS_BACK).getMillis();
		bulkRequest.addRequest(this, "smokingPatternList", new Object[] { "start", start }, pullBulkCallback, start);
	}

	private BulkRequest.BulkResultReceivedCallback pullBulkCallback = new BulkRequest.BulkResultReceivedCallback() {
		@Override
		public void onResultReceived(JSONObject requestObject, Object requestData, JsonReader resultReader) throws RemoteException {
			final ListResult result = getHelper().getGsonObject(resultReader, ListResult.class);
			// With no list, the stored rows and the last-update time stay as they were, so the
			// staleness check keeps asking for a pull.
			if (result == null || result.cigarettes == null) {
				return;
			}
			List<ContentValues> rows = new ArrayList<ContentValues>();
			for (Cigarette cigarette : result.cigarettes) {
				// The server's rows get new local _ids and remote_state 0, which marks them as
				// already synced.
				ContentValues values = new ContentValues(3);
				values.put("user_id", getUserAccount().id);
				values.put("timestamp_smoked", cigarette.timestamp_smoked);
				values.put("remote_state", 0);
				rows.add(values);
			}
			// This deletes only synced rows with timestamp_smoked at or after the start. Older
			// rows and unsent rows stay. The cast needs the Long tag that pull passed.
			new QueryBuilder(TableSmokingPattern._CONTENT_URI)
					.whereUserId(getUserAccount().id)
					.whereRemoteStateEquals(0)
					.addSelection(String.format("%s>=?", "timestamp_smoked"), (Long) requestData)
					.delete(getProvider());
			// An empty server list still clears the window, and then inserts nothing.
			getProvider().bulkInsert(TableSmokingPattern._CONTENT_URI, rows.toArray(new ContentValues[rows.size()]));
			getHelper().setUserContentLastUpdatedNow(CONTENT_ID);
		}
	};

	private static class UpdateResult extends ContentHelper.WebserviceResult {
		public boolean success = false;
	}

	private static class ListResult extends ContentHelper.WebserviceResult {
		public List<Cigarette> cigarettes;
	}

	/**
	 * Only timestamp_smoked is read from each entry in the answer.
	 */
	private static class Cigarette {
		public long timestamp_smoked;
	}
}
