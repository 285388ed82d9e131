/*
 * Reads and updates the current competition task, which is kept as a JSON user object through the
 * app's content manager. getTaskItemFromJSONObject turns that JSON into a TaskItem and serves both
 * the read path and the report path. getCurrentTaskItem hands its callback either the parsed item
 * or a NoTask placeholder. reportTaskStatus writes the new status into the same JSON, stores it
 * back for the current user and then requests a push. Both methods answer asynchronously. The
 * report callback runs only after the table update, or with null when nothing is stored or the
 * JSON can't be parsed.
 */
package com.weltenex.content.competition.legacy;

import android.content.ContentValues;
import android.content.Context;

import com.weltenex.WelteNexApplication;
import com.weltenex.content.ContentManager;
import com.weltenex.content.QueryBuilder;
import com.weltenex.content.sync.SynchronizerType;
import com.weltenex.database.tables.TableUserObjects;
import com.selrolor.tools.DateTools;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The week task of the legacy competition. TaskSynchronizer stores the answer of "getTask" as the
 * user object "competition_task"; a status reported here is written back into that object with
 * remote state 2, which TaskSynchronizer pushes as "reportTask".
 */
public class TaskContent {
	/**
	 * Name of the user object row that both the read and the report paths look up.
	 */
	public static final String USER_OBJECT_TASK = "competition_task";

	private final WelteNexApplication app;

	public TaskContent(WelteNexApplication app) {
		this.app = app;
	}

	public interface GetCurrentTaskItemCallback {
		void getCurrentTaskItemCompleted(TaskItem taskItem);
	}

	public interface ReportTaskCallback {
		void taskReported(TaskItem taskItem);
	}

	/**
	 * Codes as they appear in the JSON "status" field; -1 is never sent by the code here and only
	 * marks a missing task.
	 */
	public enum TaskStatus {
		NoTask(-1),
		AwaitingResponse(0),
		Accepted(1),
		Rejected(2),
		NotCompleted(3),
		PartiallyCompleted(4),
		Completed(5);

		public final int statusCode;

		TaskStatus(int statusCode) {
			this.statusCode = statusCode;
		}

		/**
		 * Linear scan over the constants; an unknown code, for example 7, maps to NoTask instead
		 * of throwing.
		 */
		public static TaskStatus fromStatusCode(int statusCode) {
			for (TaskStatus s : values()) {
				if (s.statusCode == statusCode)
					return s;
			}
			return NoTask;
		}
	}

	public static class TaskItem {
		public int id;
		public TaskStatus status;
		public String title;
		public String intro;
		public String question;
		public String inputType;
		public String inputLabel;
		public Choice[] choices;
		public long timestampModified;

		public static class Choice {
			public int id;
			public String text;
		}
	}

	/**
	 * id and status are required, since getInt throws JSONException when either is missing or not
	 * numeric; the other fields fall back to "" or 0.
	 */
	public static TaskItem getTaskItemFromJSONObject(JSONObject object) throws JSONException {
		TaskItem item = new TaskItem();
		item.id = object.getInt("id");
		item.status = TaskStatus.fromStatusCode(object.getInt("status"));
		item.title = object.optString("title", "");
		item.intro = object.optString("intro", "");
		item.question = object.optString("question", "");
		item.inputType = object.optString("input_type", "");
		item.inputLabel = object.optString("input_label", "");
		item.timestampModified = object.optLong("timestamp_modified", 0);

		JSONArray choices = object.optJSONArray("choices");
		// A missing "choices" array gives a zero-length array rather than null, so callers can
		// loop over choices without a check.
		int count = choices != null ? choices.length() : 0;
		item.choices = new TaskItem.Choice[count];
		for (int i = 0; i < count; i++) {
			// An element that is not a JSON object throws here and aborts the whole parse.
			JSONObject c = choices.getJSONObject(i);
			TaskItem.Choice choice = new TaskItem.Choice();
			choice.id = c.optInt("id");
			choice.text = c.optString("text", "");
			item.choices[i] = choice;
		}
		return item;
	}

	/**
	 * Answers a task with status NoTask (id -1) when no task has been stored (the server had none
	 * for the user), or when the stored one can't be read; the dashboards read its status.
	 */
	public void getCurrentTaskItem(Context context, final GetCurrentTaskItemCallback callback) {
		app.content.getUserObject(USER_OBJECT_TASK, new ContentManager.GetUserObjectCallback() {
			@Override
			public void userObjectRetrieved(String name, JSONObject object) {
				// A parse failure is only logged and then falls through to the placeholder below.
				TaskItem item = null;
				if (object != null) {
					try {
						item = getTaskItemFromJSONObject(object);
					} catch (JSONException e) {
						WelteNexApplication.LogError(e);
					}
				}
				// The placeholder covers both a missing object and one that could not be read.
				if (item == null) {
					item = new TaskItem();
					item.id = -1;
					item.status = TaskStatus.NoTask;
				}
				callback.getCurrentTaskItemCompleted(item);
			}
		});
	}

	/**
	 * Stores the new status of the current task and asks for a push of the Task content.
	 */
	public void reportTaskStatus(final Context context, final TaskStatus status, final ReportTaskCallback callback) {
		app.content.getUserObject(USER_OBJECT_TASK, new ContentManager.GetUserObjectCallback() {
			@Override
			public void userObjectRetrieved(String name, JSONObject object) {
				if (object == null) {
					if (callback != null)
						callback.taskReported(null);
					return;
				}
				final TaskItem item;
				try {
					// The status is put into the JSON before parsing, so the returned item and the
					// stored text both carry the new value. The retrieved object itself is
					// modified.
					object.put("status", status.statusCode);
					// Parsing also validates the JSON: if id is missing, the method returns before
					// anything is written.
					item = getTaskItemFromJSONObject(object);
				} catch (JSONException e) {
					WelteNexApplication.LogError(e);
					if (callback != null)
						callback.taskReported(null);
					return;
				}

				ContentValues values = new ContentValues();
				values.put("object", object.toString());
				values.put("timestamp_downloaded", DateTools.nowCopenhagen().getMillis());
				values.put("remote_state", 2);
				new QueryBuilder(TableUserObjects._CONTENT_URI)
						.whereUserId(app.getUserId_2())
						.whereColumnEquals("name", USER_OBJECT_TASK)
						.updateAsync(context, values, new QueryBuilder.AsyncUpdateCallback() {
							@Override
							public void updateCompleted(int rows) {
								// The push is requested only after the update completes, so it
								// sees the stored status.
								app.content.requestPush(SynchronizerType.Task);
								if (callback != null)
									callback.taskReported(item);
							}
						});
			}
		});
	}
}
