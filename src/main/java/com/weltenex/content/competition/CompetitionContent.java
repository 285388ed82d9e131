/*
 * Competitions live as plain JSON in one user object, while their teams, members and entries live
 * in three provider tables that are all replaced by storeCompetitions. Every webservice action
 * goes through call, which builds the request from alternating key and value parameters, stores
 * any "competitions" list on the background thread, and then returns a long id to the callback:
 * either the server's "id" or, for a refresh, the id chosen by getCurrentCompetition. Local reads
 * re-parse the user object on each call, and team details are joined from the team table and the
 * ViewCompetitionTeamScores view.
 */
package com.weltenex.content.competition;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.weltenex.WelteNexApplication;
import com.weltenex.content.QueryBuilder;
import com.weltenex.content.competition.legacy.ScoresContent;
import com.weltenex.content.competition.legacy.TaskContent;
import com.weltenex.database.tables.TableCompetitionEntries;
import com.weltenex.database.tables.TableCompetitionTeamMembers;
import com.weltenex.database.tables.TableCompetitionTeams;
import com.weltenex.database.views.ViewCompetitionTeamScores;
import com.weltenex.webservice.WebserviceCallError;
import com.weltenex.webservice.WebserviceCallback;
import com.weltenex.webservice.json.JSONTask;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Team competitions: the competitions of the user's partner, their teams, team members and the
 * members' entries. The webservice action "listCompetitions" fills them: the competitions are kept
 * as the user object "competitions", the teams, members and entries in their tables. Creating,
 * joining and leaving a team are sent to the webservice, which answers with the new state.
 */
public class CompetitionContent {
	/**
	 * This is the user-object name that storeCompetitions writes and getCompetitions reads. The
	 * object holds a single array, also called "competitions".
	 */
	public static final String USER_OBJECT_COMPETITIONS = "competitions";

	private final WelteNexApplication app;
	/**
	 * Both helpers are created once per CompetitionContent and share the same app instance.
	 */
	public final ScoresContent scores;
	public final TaskContent task;

	public CompetitionContent(WelteNexApplication app) {
		this.app = app;
		this.scores = new ScoresContent(app);
		this.task = new TaskContent(app);
	}

	/* TYPES */
	public static class Competition {
		public long id;
		public String title;
		public boolean started;
		public boolean ended;
		/**
		 * The value is boxed, but fromJSONObject always assigns it from optDouble with default 0,
		 * so competitions parsed here never have a null valueEnd.
		 */
		public Double valueEnd;
		public long timestampStart;
		public long timestampEnd;

		/**
		 * The team of the current user in this competition, or null.
		 */
		public CompetitionTeam getMyTeam(WelteNexApplication app) {
			// Looks up the current user's membership row for this competition using
			// app.getUserId_2(). If several rows match, the first one decides the team.
			Cursor c = new QueryBuilder(TableCompetitionTeamMembers._CONTENT_URI)
					.select("team_id")
					.wherePartnerId(app.getPartnerId())
					.whereUserId(app.getUserId_2())
					.whereColumnEquals("competition_id", id)
					.query(app);
			CompetitionTeam team = null;
			if (c != null) {
				if (c.moveToFirst()) {
					// The team is built through app.content.competition, so its title, score and
					// average come from the team table and the scores view.
					team = app.content.competition.getCompetitionTeamWithScoresFromId(app, c.getLong(0));
				}
				c.close();
			}
			return team;
		}

		/**
		 * These defaults match the ones storeCompetitions writes into the plain copy, so parsing
		 * the stored object yields the same values.
		 */
		static Competition fromJSONObject(JSONObject o) {
			Competition c = new Competition();
			c.id = o.optLong("id");
			c.title = o.optString("title", "");
			c.started = o.optBoolean("started", false);
			c.ended = o.optBoolean("ended", false);
			c.valueEnd = o.optDouble("value_end", 0);
			c.timestampStart = o.optLong("timestamp_start", 0);
			c.timestampEnd = o.optLong("timestamp_end", 0);
			return c;
		}
	}

	public static class CompetitionTeam {
		public long id;
		public long competitionId;
		public long captainId;

		/**
		 * Returns member ids in ascending order. A null cursor gives an empty array.
		 */
		public static long[] getMemberIds(WelteNexApplication app, long teamId) {
			Cursor c = new QueryBuilder(TableCompetitionTeamMembers._CONTENT_URI)
					.select("user_id")
					.wherePartnerId(app.getPartnerId())
					.whereColumnEquals("team_id", teamId)
					.orderBy("user_id")
					.query(app);
			if (c == null)
				return new long[0];
			// The array is sized from getCount, so each row fills exactly one slot.
			long[] ids = new long[c.getCount()];
			int i = 0;
			while (c.moveToNext()) {
				ids[i++] = c.getLong(0);
			}
			c.close();
			return ids;
		}
	}

	public static class CompetitionTeamWithScores extends CompetitionTeam {
		public String title;
		public double scoreTeam;
		/**
		 * Filled from the view's "average_score" column. It stays 0 when the view has no row for
		 * the team.
		 */
		public int averageScore;
	}

	public static class CompetitionTeamMemberStatus {
		public int stepsToday;
		public long timestampLastEntry;
	}

	public interface CompetitionStatusCallback {
		void onSuccess(CompetitionTeamMemberStatus status);

		void onFailed(Exception e);
	}

	public interface CompetitionOperationCallback {
		/**
		 * id is the competition, the new team or the joined/left team, as the operation names it.
		 */
		void operationCompleted(long id);

		void error(WebserviceCallError error);
	}

	/* LOCAL LOOKUPS */
	private List<Competition> getCompetitions() {
		// Each call reads the user object blocking, so getCompetitionFromId and
		// getCurrentCompetition block their caller; call uses the latter on the webservice
		// background thread.
		List<Competition> list = new ArrayList<>();
		JSONObject object = app.content.getUserObjectBlocking(USER_OBJECT_COMPETITIONS);
		if (object != null) {
			// A missing object or array gives an empty list, and null elements are skipped.
			JSONArray array = object.optJSONArray("competitions");
			if (array != null) {
				for (int i = 0; i < array.length(); i++) {
					JSONObject o = array.optJSONObject(i);
					if (o != null)
						list.add(Competition.fromJSONObject(o));
				}
			}
		}
		return list;
	}

	/**
	 * Re-parses the whole stored list on every call and returns the first match. It returns null
	 * if there is no match or nothing has been stored yet.
	 */
	public Competition getCompetitionFromId(Context context, long id) {
		for (Competition c : getCompetitions()) {
			if (c.id == id)
				return c;
		}
		return null;
	}

	/**
	 * The running competition, else the next one to start, else the last one; null if there are
	 * none.
	 */
	public Competition getCurrentCompetition(Context context) {
		Competition result = null;
		for (Competition c : getCompetitions()) {
			// A lower rank wins. Among competitions that have not started, the earliest start
			// wins; among running or ended ones, the latest start wins. For example, ended A
			// starting at 100 and ended B at 200 give B, while unstarted C at 500 and D at 300
			// give D. Equal start times keep the one met first.
			if (result == null || rank(c) < rank(result) || (rank(c) == rank(result) && (rank(c) == 1 ? c.timestampStart < result.timestampStart : c.timestampStart > result.timestampStart))) {
				result = c;
			}
		}
		return result;
	}

	/**
	 * Ranks are 0 for running, 1 for not started and 2 for ended. The not-started test comes
	 * before ended, so a competition that is ended but not started still ranks 1.
	 */
	private static int rank(Competition c) {
		if (c.started && !c.ended)
			return 0;
		if (!c.started)
			return 1;
		return 2;
	}

	public CompetitionTeamWithScores getCompetitionTeamWithScoresFromId(Context context, long teamId) {
		// Selected by _id only, with no partner filter. Null cursor or no row yields null.
		Cursor c = new QueryBuilder(TableCompetitionTeams._CONTENT_URI)
				.select("_id", "competition_id", "title", "captain_id", "score_team")
				.whereId(teamId)
				.query(context);
		CompetitionTeamWithScores team = null;
		if (c != null) {
			if (c.moveToFirst()) {
				team = new CompetitionTeamWithScores();
				team.id = c.getLong(0);
				team.competitionId = c.getLong(1);
				team.title = c.getString(2);
				// Null captain and score columns are read as 0.
				team.captainId = c.isNull(3) ? 0 : c.getLong(3);
				team.scoreTeam = c.isNull(4) ? 0 : c.getDouble(4);
			}
			c.close();
		}
		if (team != null) {
			// The view is queried only once the team row exists. averageScore keeps its default of
			// 0 if the view has no row.
			Cursor s = new QueryBuilder(ViewCompetitionTeamScores._CONTENT_URI)
					.select("average_score")
					.whereId(teamId)
					.query(context);
			if (s != null) {
				if (s.moveToFirst())
					team.averageScore = s.getInt(0);
				s.close();
			}
		}
		return team;
	}

	/**
	 * Reads the member's entry in the team's competition; fails when the member has none.
	 */
	public void getMemberStatusInTeam(Context context, final CompetitionTeam team, final long userId, final CompetitionStatusCallback callback) {
		// The query filters by partner, user and the team's competition, not by the team id, so
		// the entry found is the user's entry anywhere in that competition.
		new QueryBuilder(TableCompetitionEntries._CONTENT_URI)
				.select("steps_today", "timestamp_last_entry")
				.wherePartnerId(app.getPartnerId())
				.whereUserId(userId)
				.whereColumnEquals("competition_id", team.competitionId)
				.queryAsync(context, new QueryBuilder.AsyncQueryCallback() {
					@Override
					public void queryCompleted(Cursor cursor) {
						CompetitionTeamMemberStatus status = null;
						if (cursor != null) {
							// Only the first row is used. A null cursor and an empty result both
							// lead to onFailed.
							if (cursor.moveToFirst()) {
								status = new CompetitionTeamMemberStatus();
								status.stepsToday = cursor.getInt(0);
								status.timestampLastEntry = cursor.getLong(1);
							}
							cursor.close();
						}
						if (status != null)
							callback.onSuccess(status);
						else
							callback.onFailed(new Exception(String.format("No entry for user %d in team %d", userId, team.id)));
					}
				});
	}

	/* WEBSERVICE */

	/**
	 * Fetches the competitions of the partner with their teams, members and entries, and replaces
	 * the stored ones. operationCompleted gets the id of the current competition (-1 if none).
	 */
	public void refreshCompetitions(final Context context, final CompetitionOperationCallback callback) {
		// answerCurrent is true, so the callback receives the current competition id computed
		// after storing, or -1, rather than any "id" from the server.
		call(context, callback, "listCompetitions", true);
	}

	public void createTeam(final Context context, final long competitionId, final String title, final CompetitionOperationCallback callback) {
		// The parameters alternate key and value and are passed unchanged to
		// JSONTask.StandardRequest.
		call(context, callback, "competitionCreateTeam", false, "competition_id", competitionId, "title", title);
	}

	public void joinTeam(final Context context, final long teamId, final CompetitionOperationCallback callback) {
		call(context, callback, "competitionJoinTeam", false, "team_id", teamId);
	}

	public void leaveTeam(final Context context, final long teamId, final CompetitionOperationCallback callback) {
		call(context, callback, "competitionLeaveTeam", false, "team_id", teamId);
	}

	/**
	 * The create/join/leave actions answer with "id" and the same "competitions" list as
	 * "listCompetitions", so the stored state follows every operation.
	 */
	private void call(final Context context, final CompetitionOperationCallback callback, final String action, final boolean answerCurrent, final Object... params) {
		app.webservice.call(context, new WebserviceCallback() {
			@Override
			public JSONObject getRequestObject(int id, Object tag) {
				return JSONTask.StandardRequest(action, params);
			}

			@Override
			public Object parseResultOnBackgroundThread(JSONObject result, int id, Object tag) {
				// A null result or one with an "error" key yields null, which parseResult reports
				// as an error.
				if (result == null || result.has("error"))
					return null;
				JSONArray competitions = result.optJSONArray("competitions");
				// The stored state is replaced only when the answer contains the list; otherwise
				// tables and user object stay as they were.
				if (competitions != null)
					storeCompetitions(competitions);
				if (answerCurrent) {
					// Runs after storeCompetitions, so the choice is made over the list just
					// received.
					Competition current = getCurrentCompetition(context);
					return current != null ? current.id : -1L;
				}
				// Uses the server's "id", or -1 if it is missing.
				return result.optLong("id", -1);
			}

			@Override
			public void parseResult(JSONObject result, Object parsed, int id, Object tag) {
				// A null callback is allowed: the answer is still stored, and only the
				// notification is skipped.
				if (callback == null)
					return;
				if (parsed == null) {
					// Reports the server's error text when present; otherwise, such as for a null
					// result, it reports InvalidResult.
					callback.error(result != null && result.has("error")
							? WebserviceCallError.RemoteError(result.optString("error"))
							: WebserviceCallError.InvalidResult);
				} else {
					// The cast always holds, since both branches of the background parse return a
					// boxed long.
					callback.operationCompleted((Long) parsed);
				}
			}

			@Override
			public void onError(WebserviceCallError error, int id, Object tag) {
				if (callback != null)
					callback.error(error);
			}
		});
	}

	/**
	 * competitions: [{id, title, started, ended, value_end, timestamp_start, timestamp_end,
	 * teams: [{id, title, captain_id, score_team, timestamp_created, timestamp_modified, member_ids: [..]}],
	 * entries: [{user_id, team_id, steps_today, timestamp_last_entry}]}]
	 */
	private void storeCompetitions(JSONArray competitions) {
		// Read once, so every row written in this pass carries the same partner and team group.
		final int partnerId = app.getPartnerId();
		final long teamGroupId = app.getTeamGroupId();

		JSONArray stored = new JSONArray();
		List<ContentValues> teams = new ArrayList<>();
		List<ContentValues> members = new ArrayList<>();
		List<ContentValues> entries = new ArrayList<>();

		for (int i = 0; i < competitions.length(); i++) {
			JSONObject c = competitions.optJSONObject(i);
			if (c == null)
				continue;
			long competitionId = c.optLong("id");
			// The plain copy keeps only the scalar fields that Competition.fromJSONObject reads;
			// teams and entries go into the tables instead.
			JSONObject plain = new JSONObject();
			try {
				plain.put("id", competitionId);
				plain.put("title", c.optString("title", ""));
				plain.put("started", c.optBoolean("started", false));
				plain.put("ended", c.optBoolean("ended", false));
				plain.put("value_end", c.optDouble("value_end", 0));
				plain.put("timestamp_start", c.optLong("timestamp_start", 0));
				plain.put("timestamp_end", c.optLong("timestamp_end", 0));
			} catch (org.json.JSONException e) {
				WelteNexApplication.LogError(e);
			}
			stored.put(plain);

			JSONArray t = c.optJSONArray("teams");
			// A missing "teams" array is handled by the loop condition, and null elements are
			// skipped.
			for (int j = 0; t != null && j < t.length(); j++) {
				JSONObject team = t.optJSONObject(j);
				if (team == null)
					continue;
				// A team without an "id" gets 0, and its member rows use that same 0 as team_id.
				long teamId = team.optLong("id");
				ContentValues v = new ContentValues();
				v.put("_id", teamId);
				v.put("partner_id", partnerId);
				v.put("team_group_id", teamGroupId);
				v.put("competition_id", competitionId);
				v.put("title", team.optString("title", ""));
				v.put("timestamp_created", team.optLong("timestamp_created", 0));
				v.put("timestamp_modified", team.optLong("timestamp_modified", 0));
				v.put("captain_id", team.optLong("captain_id", 0));
				v.put("score_team", team.optDouble("score_team", 0));
				teams.add(v);

				JSONArray m = team.optJSONArray("member_ids");
				// Writes one member row per id, each carrying the team's competition id so that
				// getMyTeam can filter by competition.
				for (int k = 0; m != null && k < m.length(); k++) {
					ContentValues mv = new ContentValues();
					mv.put("partner_id", partnerId);
					mv.put("competition_id", competitionId);
					mv.put("team_id", teamId);
					mv.put("user_id", m.optLong(k));
					members.add(mv);
				}
			}

			JSONArray e = c.optJSONArray("entries");
			for (int j = 0; e != null && j < e.length(); j++) {
				JSONObject entry = e.optJSONObject(j);
				if (entry == null)
					continue;
				ContentValues ev = new ContentValues();
				ev.put("partner_id", partnerId);
				ev.put("competition_id", competitionId);
				ev.put("user_id", entry.optLong("user_id"));
				// An entry without a team is stored with team_id 0.
				ev.put("team_id", entry.optLong("team_id", 0));
				ev.put("steps_today", entry.optInt("steps_today", 0));
				ev.put("timestamp_last_entry", entry.optLong("timestamp_last_entry", 0));
				entries.add(ev);
			}
		}

		// The deletes happen only after every row has been built. They remove all of the partner's
		// rows, so teams, members and entries missing from the answer disappear. Deletion goes
		// from entries to teams, and insertion runs in the reverse order.
		new QueryBuilder(TableCompetitionEntries._CONTENT_URI).wherePartnerId(partnerId).delete(app);
		new QueryBuilder(TableCompetitionTeamMembers._CONTENT_URI).wherePartnerId(partnerId).delete(app);
		new QueryBuilder(TableCompetitionTeams._CONTENT_URI).wherePartnerId(partnerId).delete(app);
		// When the answer has no teams, the array is simply empty.
		app.getContentResolver().bulkInsert(TableCompetitionTeams._CONTENT_URI, teams.toArray(new ContentValues[teams.size()]));
		app.getContentResolver().bulkInsert(TableCompetitionTeamMembers._CONTENT_URI, members.toArray(new ContentValues[members.size()]));
		app.getContentResolver().bulkInsert(TableCompetitionEntries._CONTENT_URI, entries.toArray(new ContentValues[entries.size()]));

		JSONObject object = new JSONObject();
		try {
			object.put("competitions", stored);
		} catch (org.json.JSONException e) {
			WelteNexApplication.LogError(e);
		}
		// Replaces the whole user object, so competitions missing from the answer no longer appear
		// in getCompetitions.
		app.content.putUserObject(USER_OBJECT_COMPETITIONS, object);
	}
}
