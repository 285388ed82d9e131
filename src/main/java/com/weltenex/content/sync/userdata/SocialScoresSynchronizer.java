package com.weltenex.content.sync.userdata;

import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.RemoteException;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.stream.JsonReader;
import com.weltenex.content.UserAccountContent;
import com.weltenex.content.sync.AbstractSynchronizer;
import com.weltenex.content.sync.BulkRequest;
import com.weltenex.content.sync.ContentHelper;
import com.weltenex.content.sync.SynchronizerType;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Pulls the user's competition scores with "getScores", whose answer holds "points", "medals" and
 * "standings". Each part is kept as it came, as the user object named in OBJECT_ID_*, for
 * ScoresContent to read. Nothing is pushed: points are earned by the other content.
 */
public class SocialScoresSynchronizer extends AbstractSynchronizer {
	private static final String CONTENT_ID = "social_scores";

	/**
	 * 60*60 = 3600 seconds, so an unforced pull happens at most once an hour.
	 */
	private static final int SECONDS_BEFORE_STALE = 60 * 60;

	public static final String OBJECT_ID_POINTS = "competition_points";
	public static final String OBJECT_ID_MEDALS = "competition_medals";
	public static final String OBJECT_ID_STANDINGS = "competition_standings";

	/**
	 * A missing, non-object or login_failed answer keeps the stored objects, and so does a
	 * missing part.
	 */
	private BulkRequest.BulkResultReceivedCallback pullBulkCallback = new BulkRequest.BulkResultReceivedCallback() {
		@Override
		public void onResultReceived(JSONObject requestObject, Object tag, JsonReader reader) throws RemoteException {
			final JsonElement result = ContentHelper.gson.fromJson(reader, JsonElement.class);
			if (result == null || !result.isJsonObject()) {
				return;
			}

			final JsonObject object = result.getAsJsonObject();
			if (object.has("error_reason") && "login_failed".equals(object.get("error_reason").getAsString())) {
				logWarn("login_failed");
				return;
			}

			try {
				putPart(object, "points", OBJECT_ID_POINTS);
				putPart(object, "medals", OBJECT_ID_MEDALS);
				putPart(object, "standings", OBJECT_ID_STANDINGS);
				getHelper().setUserContentLastUpdatedNow(CONTENT_ID);
			} catch (JSONException e) {
				logError(e);
			}
		}
	};

	private void putPart(JsonObject result, String key, String objectId) throws RemoteException, JSONException {
		final JsonElement part = result.get(key);
		if (part != null && part.isJsonObject()) {
			getHelper().putUserObject(objectId, new JSONObject(part.toString()));
		}
	}

	public SocialScoresSynchronizer(Context context, Bundle extras, UserAccountContent.UserAccount userAccount, ContentProviderClient provider, SyncResult syncResult) {
		super(context, extras, userAccount, provider, syncResult);
	}

	@Override
	public void push(SyncResult syncResult, BulkRequest bulkRequest) throws RemoteException {
		// Scores are only downloaded.
	}

	@Override
	public void pull(SyncResult syncResult, BulkRequest bulkRequest) throws RemoteException {
		if (shouldPull() || getHelper().userContentIsOlderThan(CONTENT_ID, SECONDS_BEFORE_STALE)) {
			bulkRequest.addRequest(this, "getScores", pullBulkCallback);
		}
	}

	@Override
	public SynchronizerType getType() {
		return SynchronizerType.SocialScores;
	}
}
