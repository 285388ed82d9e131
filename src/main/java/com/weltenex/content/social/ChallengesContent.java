/*
 * Keeps the user's challenges in a local table and reports on them. getStatistics and
 * getMonthStatistics only read the stored rows, asynchronously, and hand the counts to their
 * callbacks. refreshChallenges, sendChallenge and updateChallenge all go through call, whose
 * background step passes the answer's challenges array to storeChallenges, which replaces the
 * stored rows before the callback runs. The local reports therefore show the last successful
 * webservice answer, so a refresh should come first when fresh numbers are needed.
 */
package com.weltenex.content.social;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.weltenex.WelteNexApplication;
import com.weltenex.content.QueryBuilder;
import com.weltenex.database.tables.TableSocialChallenges;
import com.weltenex.webservice.WebserviceCallError;
import com.weltenex.webservice.WebserviceCallback;
import com.weltenex.webservice.json.JSONTask;
import com.selrolor.tools.DateTools;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Challenges between colleagues. The webservice action "socialChallenges" answers every challenge
 * the user sent or received, which replaces the stored ones; sending a challenge and answering one
 * are sent to the webservice, after which the challenges are fetched again.
 */
public class ChallengesContent {
	private final WelteNexApplication app;

	public ChallengesContent(WelteNexApplication app) {
		this.app = app;
	}

	/**
	 * Codes stored in the status column and sent to the webservice by updateChallenge.
	 */
	public enum ChallengeStatus {
		AwaitingResponse(0),
		Accepted(1),
		Rejected(2),
		NotCompleted(3),
		PartiallyCompleted(4),
		Completed(5);

		public final int statusCode;

		ChallengeStatus(int statusCode) {
			this.statusCode = statusCode;
		}

		/**
		 * Scans every constant in turn; a code that matches none gives null, so callers must
		 * handle a missing status.
		 */
		public static ChallengeStatus fromStatusCode(int statusCode) {
			for (ChallengeStatus s : values()) {
				if (s.statusCode == statusCode)
					return s;
			}
			return null;
		}
	}

	/* CALLBACKS */
	public interface GetStatisticsCallback {
		void statisticsRetrieved(int receivedChallenges, int sentChallenges, int challengesAwaitingResponse);
	}

	public interface ChallegesMonthStatisticsCallback {
		void userMonthStatisticsRetrieved(List<MonthStatistics> statistics);
	}

	public interface ChallengeOperationCallback {
		void operationCompleted();

		void error(WebserviceCallError error);
	}

	/**
	 * Challenges received in one month, and how many of them were completed.
	 */
	public static class MonthStatistics {
		public int year;
		public int month;
		public int challenges;
		public int completed;
	}

	/* LOCAL */
	public void getStatistics(Context context, final GetStatisticsCallback callback) {
		// Read once and captured, so the callback compares rows with the same id the query
		// filtered on.
		final long userId = app.getUserId_2();
		new QueryBuilder(TableSocialChallenges._CONTENT_URI)
				.select("sender_id", "receiver_id", "status")
				.whereUserId(userId)
				.queryAsync(context, new QueryBuilder.AsyncQueryCallback() {
					@Override
					public void queryCompleted(Cursor cursor) {
						int received = 0;
						int sent = 0;
						int awaiting = 0;
						if (cursor != null) {
							while (cursor.moveToNext()) {
								// Columns follow the select order: 0 is sender_id, 1 is
								// receiver_id, 2 is status. A challenge a user sends to themselves
								// counts as both received and sent, and only received challenges
								// count as awaiting.
								if (cursor.getLong(1) == userId) {
									received++;
									if (cursor.getInt(2) == ChallengeStatus.AwaitingResponse.statusCode)
										awaiting++;
								}
								if (cursor.getLong(0) == userId)
									sent++;
							}
							cursor.close();
						}
						callback.statisticsRetrieved(received, sent, awaiting);
					}
				});
	}

	/**
	 * One entry per month (oldest first) in which the user received challenges.
	 */
	public void getMonthStatistics(Context context, final ChallegesMonthStatisticsCallback callback) {
		// Limited first to this user's stored rows, then to the challenges they received.
		new QueryBuilder(TableSocialChallenges._CONTENT_URI)
				.select("timestamp_created", "status")
				.whereUserId(app.getUserId_2())
				.whereColumnEquals("receiver_id", app.getUserId_2())
				.queryAsync(context, new QueryBuilder.AsyncQueryCallback() {
					@Override
					public void queryCompleted(Cursor cursor) {
						// The TreeMap is keyed by year * 100 + month, which keeps entries in time
						// order. For year Y, December gives Y*100+12, which sorts below January of
						// the next year, (Y+1)*100+1. Months 1 to 12 never collide across years.
						Map<Integer, MonthStatistics> months = new TreeMap<>();
						if (cursor != null) {
							while (cursor.moveToNext()) {
								// The month comes from the DateTime that
								// DateTools.millisCopenhagen builds from the stored timestamp, so
								// month boundaries follow that conversion.
								DateTime created = DateTools.millisCopenhagen(cursor.getLong(0));
								int key = created.getYear() * 100 + created.getMonthOfYear();
								MonthStatistics m = months.get(key);
								if (m == null) {
									m = new MonthStatistics();
									m.year = created.getYear();
									m.month = created.getMonthOfYear();
									months.put(key, m);
								}
								m.challenges++;
								if (cursor.getInt(1) == ChallengeStatus.Completed.statusCode)
									m.completed++;
							}
							cursor.close();
						}
						// The list is empty when no challenges were received or the query gave no
						// cursor.
						callback.userMonthStatisticsRetrieved(new ArrayList<>(months.values()));
					}
				});
	}

	/* WEBSERVICE */
	public void refreshChallenges(Context context, final ChallengeOperationCallback callback) {
		call(context, "socialChallenges", callback);
	}

	public void sendChallenge(Context context, long receiverId, String text, ChallengeOperationCallback callback) {
		call(context, "socialChallengeCreate", callback, "receiver_id", receiverId, "text", text);
	}

	/**
	 * Answers a received challenge: accept (1), reject (2), or report its result (3, 4, 5).
	 */
	public void updateChallenge(Context context, int remoteId, int status, ChallengeOperationCallback callback) {
		call(context, "socialChallengeUpdate", callback, "id", remoteId, "status", status);
	}

	/**
	 * Every action answers with the user's challenges, which replace the stored ones.
	 */
	private void call(Context context, final String action, final ChallengeOperationCallback callback, final Object... params) {
		app.webservice.call(context, new WebserviceCallback() {
			@Override
			public JSONObject getRequestObject(int id, Object tag) {
				// params alternate key and value, for example "receiver_id", receiverId, "text",
				// text.
				return JSONTask.StandardRequest(action, params);
			}

			@Override
			public Object parseResultOnBackgroundThread(JSONObject result, int id, Object tag) {
				// A missing answer, or one with an error field, becomes an error object and
				// storage is skipped, so the stored challenges stay as they were.
				if (result == null)
					return WebserviceCallError.InvalidResult;
				if (result.has("error"))
					return WebserviceCallError.RemoteError(result.optString("error"));
				// Stores on the background thread; an answer with no challenges array leaves the
				// stored rows untouched.
				storeChallenges(result.optJSONArray("challenges"));
				return null;
			}

			@Override
			public void parseResult(JSONObject result, Object parsed, int id, Object tag) {
				if (callback != null)
					callback.operationCompleted();
			}

			@Override
			public void onError(WebserviceCallError error, int id, Object tag) {
				// Without a callback the failure is only logged, together with the action name.
				if (callback != null)
					callback.error(error);
				else
					WelteNexApplication.LogWarn("ChallengesContent: %s failed: %s", action, error);
			}
		});
	}

	/**
	 * challenges: [{id, sender_id, receiver_id, text, status, timestamp_created}]
	 */
	private void storeChallenges(JSONArray challenges) {
		if (challenges == null)
			return;
		final long userId = app.getUserId_2();
		// Sized for every element. Non-object elements are skipped and leave trailing nulls, which
		// the copy into filled drops before the insert.
		ContentValues[] rows = new ContentValues[challenges.length()];
		int n = 0;
		for (int i = 0; i < challenges.length(); i++) {
			JSONObject c = challenges.optJSONObject(i);
			if (c == null)
				continue;
			ContentValues v = new ContentValues();
			v.put("user_id", userId);
			v.put("remote_id", c.optLong("id"));
			v.put("sender_id", c.optLong("sender_id"));
			v.put("receiver_id", c.optLong("receiver_id"));
			v.put("text", c.optString("text", ""));
			v.put("status", c.optInt("status", 0));
			v.put("timestamp_created", c.optLong("timestamp_created"));
			rows[n++] = v;
		}
		ContentValues[] filled = new ContentValues[n];
		System.arraycopy(rows, 0, filled, 0, n);
		// Deleting and then inserting replaces all of this user's rows, so challenges missing from
		// the answer disappear locally; an empty array empties the table for the user.
		new QueryBuilder(TableSocialChallenges._CONTENT_URI)
				.whereUserId(userId)
				.delete(app);
		app.getContentResolver().bulkInsert(TableSocialChallenges._CONTENT_URI, filled);
	}
}
