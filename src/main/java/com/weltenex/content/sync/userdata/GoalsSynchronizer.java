/*
 * Keeps TableStatusGoals in line with the webservice's goal list for the signed-in user. pull adds
 * a listGoals action when shouldPull() is true or the stored time is over a day old. The callback
 * replaces all of the user's rows with the answer and then stamps the time. Push adds nothing.
 */
package com.weltenex.content.sync.userdata;

import android.content.ContentProviderClient;
import android.content.ContentValues;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.RemoteException;

import com.google.gson.stream.JsonReader;
import com.weltenex.content.QueryBuilder;
import com.weltenex.content.UserAccountContent;
import com.weltenex.content.sync.AbstractSynchronizer;
import com.weltenex.content.sync.BulkRequest;
import com.weltenex.content.sync.ContentHelper;
import com.weltenex.content.sync.SynchronizerType;
import com.weltenex.database.tables.TableStatusGoals;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Pulls the user's habit goals into TableStatusGoals. Goals are created, answered and deleted by
 * direct webservice calls (MaalOgStatusContent), so nothing is pushed.
 */
public class GoalsSynchronizer extends AbstractSynchronizer {
	private final static String CONTENT_ID = "status_goals";
	/**
	 * One day.
	 */
	private final static int SECONDS_BEFORE_STALE = 24 * 60 * 60;

	public GoalsSynchronizer(Context context, Bundle extras, UserAccountContent.UserAccount userAccount,
			ContentProviderClient provider, SyncResult syncResult) {
		super(context, extras, userAccount, provider, syncResult);
	}

	@Override
	public SynchronizerType getType() {
		return SynchronizerType.Goals;
	}

	@Override
	public void push(SyncResult syncResult, BulkRequest bulkRequest) throws RemoteException {
		// Goal changes are sent at once by MaalOgStatusContent.
		return;
	}

	@Override
	public void pull(SyncResult syncResult, BulkRequest bulkRequest) throws RemoteException {
		// Either condition is enough, so a day-old copy is refreshed even when shouldPull() is
		// false.
		if (shouldPull() || getHelper().userContentIsOlderThan(CONTENT_ID, SECONDS_BEFORE_STALE)) {
			bulkRequest.addRequest(this, "listGoals", pullBulkCallback);
		}
	}

	private BulkRequest.BulkResultReceivedCallback pullBulkCallback = new BulkRequest.BulkResultReceivedCallback() {
		@Override
		public void onResultReceived(JSONObject requestObject, Object requestData, JsonReader resultReader) throws RemoteException {
			final ListGoalsResult result = getHelper().getGsonObject(resultReader, ListGoalsResult.class);
			// A missing answer or list leaves the table and timestamp untouched, so the next sync
			// asks again; an empty list, by contrast, deletes every goal of the user.
			if (result == null || result.goals == null) {
				return;
			}
			List<ContentValues> rows = new ArrayList<ContentValues>();
			for (Goal goal : result.goals) {
				ContentValues values = new ContentValues(6);
				values.put("_id", goal.id);
				// user_id is the account's id, not a value from the answer, which matches the
				// whereUserId delete below.
				values.put("user_id", getUserAccount().id);
				values.put("text", goal.text);
				values.put("status", goal.status);
				values.put("timestamp_created", goal.timestamp_created);
				values.put("timestamp_end", goal.timestamp_end);
				rows.add(values);
			}
			// All of the user's rows are deleted before the insert instead of being merged by id,
			// so goals absent from the answer are gone afterwards.
			new QueryBuilder(TableStatusGoals._CONTENT_URI)
					.whereUserId(getUserAccount().id)
					.delete(getProvider());
			getProvider().bulkInsert(TableStatusGoals._CONTENT_URI, rows.toArray(new ContentValues[rows.size()]));
			// Stamped only after the delete and insert went through; a RemoteException from either
			// one skips it.
			getHelper().setUserContentLastUpdatedNow(CONTENT_ID);
		}
	};

	private static class ListGoalsResult extends ContentHelper.WebserviceResult {
		public List<Goal> goals;
	}

	private static class Goal {
		public long id;
		public String text;
		public int status;
		public long timestamp_created;
		public long timestamp_end;
	}
}
