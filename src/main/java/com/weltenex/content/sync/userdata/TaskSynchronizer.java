/*
 * Keeps the user's single competition task in step with the webservice, stored locally as the
 * "competition_task" user object. push queues a "reportTask" call for a stored task whose remote
 * state is 2. Any reply to that call requests a forced pull. pull queues "getTask" when a pull is
 * asked for or the stored copy is more than a day old. Its callback overwrites the stored task
 * with the server's and may raise a notification when the task id has changed.
 */
package com.weltenex.content.sync.userdata;

import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SyncResult;
import android.database.Cursor;
import android.os.Bundle;
import android.os.RemoteException;

import com.google.gson.stream.JsonReader;
import com.weltenex.R;
import com.weltenex.config.menu.MFMenuItems;
import com.weltenex.content.QueryBuilder;
import com.weltenex.content.UserAccountContent;
import com.weltenex.content.competition.legacy.TaskContent;
import com.weltenex.content.sync.AbstractSynchronizer;
import com.weltenex.content.sync.BulkRequest;
import com.weltenex.content.sync.ContentHelper;
import com.weltenex.content.sync.SynchronizerType;
import com.weltenex.database.tables.TableUserObjects;
import com.weltenex.notification.NotificationHelper;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class TaskSynchronizer extends AbstractSynchronizer {
	/**
	 * Key for this content's last-updated stamp, set by the pull callback and compared in pull.
	 */
	private static final String CONTENT_ID = "task";
	
	/**
	 * 24*60*60 = 86400 seconds, so pull refreshes the task once the stored copy is more than one
	 * day old, even when no pull was requested.
	 */
	private static final int SECONDS_BEFORE_STALE = 24*60*60;

	protected static class Choice {
		public int id;
		public String text;
	}
	
	/**
	 * Filled from the getTask response. The default status -10 is below the -1 threshold the pull
	 * callback requires, so a result that keeps it is neither stored nor stamped.
	 */
	protected static class GetTaskResult extends ContentHelper.WebserviceResult {
		public int id = -1; 
		public String title;
		public String intro;
		public String question;
		public String input_type;
		public String input_label;
		public List<Choice> choices;
		public int status = -10;
		public long timestamp_modified;
		public long userid;
	}

	/**
	 * The reply body is never read; any result for reportTask asks for a forced pull, so the
	 * stored task is re-read from the server.
	 */
	private BulkRequest.BulkResultReceivedCallback pushBulkCallback = new BulkRequest.BulkResultReceivedCallback() {
		@Override
		public void onResultReceived(JSONObject requestObject, Object tag, JsonReader reader) throws RemoteException {
			requestForcePullAfterPush();
		}
	};  
	
	private BulkRequest.BulkResultReceivedCallback pullBulkCallback = new BulkRequest.BulkResultReceivedCallback() {
		@Override
		public void onResultReceived(JSONObject requestObject, Object tag, JsonReader reader) throws RemoteException {
			GetTaskResult result = getHelper().getGsonObject(reader, GetTaskResult.class);
			
			// Accepts -1 and above; e.g. status 0 is stored, while status -10 leaves the stored
			// task and its last-updated stamp untouched.
			if(result != null && result.status >= -1) {
				// Read before the overwrite so the previous task's id can be compared for the
				// notification below.
				JSONObject oldTask = getHelper().getUserObject("competition_task");
							
				try {
					// The whole result, choices included, is turned into JSON text and stored. A
					// JSONException is only logged, and the stamp below is still set.
					getHelper().putUserObject("competition_task", new JSONObject(getHelper().getJsonString(result)));
				} catch (JSONException e) {
					logError(e);
				}
				getHelper().setUserContentLastUpdatedNow(CONTENT_ID);
				
				// Notifies only for a replaced task. There must be an old task with an id
				// different from the new one, the new status must be 0 and the new task must have
				// a title. E.g. old id 4 and new id 5 notify, but a first task (no old object)
				// stays silent.
				if(showNotifications() &&
					oldTask != null && oldTask.has("id") &&
					oldTask.optInt("id", -1) != result.id &&
					result.status == 0 && 
					result.title != null) {
					NotificationHelper.showNotification(getContext(), getContext().getString(R.string.notification_task_new_title), result.title, MFMenuItems.COMPETITION_LEGACY_TASK);
				}
			}
		}
	};
	
	public TaskSynchronizer(Context context, Bundle extras, UserAccountContent.UserAccount userAccount, ContentProviderClient provider, SyncResult syncResult) {
		super(context, extras, userAccount, provider, syncResult);
	}

	@Override
	public void push(SyncResult syncResult, BulkRequest bulkRequest) throws RemoteException {
		Cursor c = new QueryBuilder(TableUserObjects._CONTENT_URI)
				.select("object")
				.whereUserId(getUserAccount().id)
				.whereColumnEquals("name", "competition_task")
				.whereRemoteStateEquals(2)
				.query(getProvider());
		
		// Only the first matching row is reported, even if the query returns more.
		if(c.moveToNext()) {
			String object = c.getString(0);
			
			try {
				JSONObject jsonObject = new JSONObject(object);
				// Parsed into a TaskItem so the status is sent as its numeric status code.
				TaskContent.TaskItem taskItem = TaskContent.getTaskItemFromJSONObject(jsonObject);
				bulkRequest.addRequest(this, "reportTask",
					new Object[] { 
						"id", taskItem.id,
						"status", taskItem.status.statusCode
					}, pushBulkCallback);
			} catch (JSONException e) {
				logError(e);
			}
		}

		c.close();
	}

	@Override
	public void pull(SyncResult syncResult, BulkRequest bulkRequest) throws RemoteException {
		if(shouldPull() || getHelper().userContentIsOlderThan(CONTENT_ID, SECONDS_BEFORE_STALE)) {
			bulkRequest.addRequest(this, "getTask", pullBulkCallback);
		}
	}

	@Override
	public SynchronizerType getType() {
		return SynchronizerType.Task;
	}

}
