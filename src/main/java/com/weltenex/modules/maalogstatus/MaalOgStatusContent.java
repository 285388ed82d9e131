/*
 * Reads and changes the user's habit goals and reads the predefined data used to create them. The
 * three goal operations share callGoalAction. It sends the request, rewrites the local goal rows
 * from the returned list through storeGoals, and reports either completion or a
 * WebserviceCallError to the caller. Categories and periods are read synchronously. The
 * latest-timestamp lookup runs on an AsyncTask, and the two statistics methods run as async
 * queries; all three report through callbacks. Every query on the goal, measurement and wellbeing
 * tables filters on app.getUserId_2().
 */
package com.weltenex.modules.maalogstatus;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

import com.weltenex.WelteNexApplication;
import com.weltenex.content.QueryBuilder;
import com.weltenex.database.tables.TableMeasurements;
import com.weltenex.database.tables.TableStatusGoals;
import com.weltenex.database.tables.TableStatusGoalsDurations;
import com.weltenex.database.tables.TableStatusGoalsPredefined;
import com.weltenex.database.tables.TableStatusGoalsPredefinedCategories;
import com.weltenex.database.tables.TableWellbeings;
import com.weltenex.webservice.WebserviceCallError;
import com.weltenex.webservice.WebserviceCallback;
import com.weltenex.webservice.json.JSONTask;
import com.selrolor.tools.DateTools;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateMidnight;
import org.joda.time.DateTimeConstants;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The user's habit goals. Creating, answering and deleting a goal goes straight to the
 * webservice; every answer carries the user's full goal list, which then replaces the local rows.
 * The predefined categories, goals and periods come from the goal details sync.
 */
public class MaalOgStatusContent {

	private final WelteNexApplication app;

	public MaalOgStatusContent(WelteNexApplication application) {
		this.app = application;
	}

	/**
	 * Null for an id the user has no goal with.
	 */
	public Goal getGoalFromId(int id) {
		// Both the user and the id must match, so a goal with that id that belongs to another user
		// also yields null.
		Cursor c = new QueryBuilder(TableStatusGoals._CONTENT_URI).select(TableStatusGoals._ALL_FIELDS)
				.whereUserId(app.getUserId_2()).whereId(id).query(app);
		Goal goal = null;
		if (c.moveToFirst()) {
			goal = getGoalFromCursor(c);
		}
		c.close();
		return goal;
	}

	/**
	 * Reads the cursor's current row.
	 */
	public Goal getGoalFromCursor(Cursor c) {
		Goal goal = new Goal();
		// Columns are looked up by name, so the cursor must contain these five columns but may
		// hold them in any order.
		goal.id = c.getInt(c.getColumnIndex("_id"));
		goal.text = c.getString(c.getColumnIndex("text"));
		goal.status = c.getInt(c.getColumnIndex("status"));
		goal.timestampCreated = c.getLong(c.getColumnIndex("timestamp_created"));
		goal.timestampEnd = c.getLong(c.getColumnIndex("timestamp_end"));
		return goal;
	}

	/**
	 * Webservice goalCreate {text, duration_days}.
	 */
	public void createGoal(Context context, int durationDays, String goalText, GoalOperationCallback callback) {
		callGoalAction(context, JSONTask.StandardRequest("goalCreate", "text", goalText, "duration_days", durationDays), callback);
	}

	/**
	 * Webservice goalUpdate {id, status}; status 3 not complete, 4 partially complete, 5 complete.
	 */
	public void updateGoal(Context context, int goalId, int newStatus, GoalOperationCallback callback) {
		callGoalAction(context, JSONTask.StandardRequest("goalUpdate", "id", goalId, "status", newStatus), callback);
	}

	/**
	 * Webservice goalDelete {id}.
	 */
	public void deleteGoal(Context context, int goalId, GoalOperationCallback callback) {
		callGoalAction(context, JSONTask.StandardRequest("goalDelete", "id", goalId), callback);
	}

	/**
	 * The caller builds the request once, and getRequestObject returns it unchanged.
	 */
	private void callGoalAction(final Context context, final JSONObject request, final GoalOperationCallback callback) {
		app.webservice.call(context, new WebserviceCallback() {
			@Override
			public JSONObject getRequestObject(int action, Object state) {
				return request;
			}

			@Override
			public Object parseResultOnBackgroundThread(JSONObject result, int action, Object state) {
				// A result with a goals array counts as success, even when the array is empty.
				// Without one, an Alert object supplies the server's message for a RemoteError.
				// With neither, the call fails as InvalidResult and nothing is stored.
				JSONArray goals = result == null ? null : result.optJSONArray("goals");
				if (goals == null) {
					JSONObject alert = result == null ? null : result.optJSONObject("Alert");
					return alert != null ? WebserviceCallError.RemoteError(alert.optString("message"))
							: WebserviceCallError.InvalidResult;
				}
				// Goals are stored here, on the background thread, and only when the goals array
				// is present.
				storeGoals(context, goals);
				return null;
			}

			@Override
			public void parseResult(JSONObject result, Object processed, int action, Object state) {
				// A null callback is allowed; the goals are still stored.
				if (callback == null) {
					return;
				}
				// An error object in processed means the background step rejected the result;
				// anything else counts as completion.
				if (processed instanceof WebserviceCallError) {
					callback.error((WebserviceCallError) processed);
				} else {
					callback.goalOperationCompleted();
				}
			}

			@Override
			public void onError(WebserviceCallError error, int action, Object state) {
				if (callback != null) {
					callback.error(error);
				}
			}
		});
	}

	/**
	 * Replaces the user's goal rows with the given list of {id, text, status, timestamp_created,
	 * timestamp_end}.
	 */
	private void storeGoals(Context context, JSONArray goals) {
		// All rows are built before the delete below runs. An empty array therefore deletes all of
		// the user's goals and inserts nothing.
		ContentValues[] rows = new ContentValues[goals.length()];
		for (int i = 0; i < goals.length(); i++) {
			JSONObject goal = goals.optJSONObject(i);
			ContentValues row = new ContentValues();
			row.put("_id", goal.optLong("id"));
			// The answer carries no user id, so each row gets the current user's id, which the
			// delete and the user-filtered queries match on.
			row.put("user_id", app.getUserId_2());
			row.put("text", goal.optString("text"));
			row.put("status", goal.optInt("status"));
			row.put("timestamp_created", goal.optLong("timestamp_created"));
			row.put("timestamp_end", goal.optLong("timestamp_end"));
			rows[i] = row;
		}
		// Delete followed by insert replaces the whole list, so goals removed on the server also
		// disappear locally.
		new QueryBuilder(TableStatusGoals._CONTENT_URI).whereUserId(app.getUserId_2()).delete(context);
		context.getContentResolver().bulkInsert(TableStatusGoals._CONTENT_URI, rows);
	}

	/**
	 * The partner's predefined goal categories, each with its goals, sorted by title.
	 */
	public GoalArticleCategoryItem[] getGoalCategories(Context context) {
		List<GoalArticleCategoryItem> result = new ArrayList<GoalArticleCategoryItem>();
		// There is one query for the categories, plus one more per category for its goals; both
		// filter on the partner id.
		Cursor c = new QueryBuilder(TableStatusGoalsPredefinedCategories._CONTENT_URI).select("_id", "title")
				.wherePartnerId(app.getPartnerId()).orderBy("title").query(context);
		while (c.moveToNext()) {
			GoalArticleCategoryItem category = new GoalArticleCategoryItem();
			category.id = c.getInt(0);
			category.title = c.getString(1);

			List<GoalArticleItem> articles = new ArrayList<GoalArticleItem>();
			Cursor a = new QueryBuilder(TableStatusGoalsPredefined._CONTENT_URI).select("_id", "text")
					.wherePartnerId(app.getPartnerId()).whereColumnEquals("category_id", category.id).orderBy("text")
					.query(context);
			while (a.moveToNext()) {
				GoalArticleItem article = new GoalArticleItem();
				article.id = a.getInt(0);
				article.name = a.getString(1);
				articles.add(article);
			}
			a.close();
			category.articles = articles.toArray(new GoalArticleItem[articles.size()]);
			result.add(category);
		}
		c.close();
		return result.toArray(new GoalArticleCategoryItem[result.size()]);
	}

	/**
	 * The goal periods; the id of a period is its length in days.
	 */
	public GoalTimePeriod[] getGoalTimePeriods(Context context) {
		List<GoalTimePeriod> result = new ArrayList<GoalTimePeriod>();
		// The _id column holds the number of days, so ordering by it sorts the periods from
		// shortest to longest.
		Cursor c = new QueryBuilder(TableStatusGoalsDurations._CONTENT_URI).select("_id", "text").ignoreNoIds()
				.orderBy("_id").query(context);
		while (c.moveToNext()) {
			GoalTimePeriod period = new GoalTimePeriod();
			// The period's id is stored as its length in days.
			period.durationDays = c.getInt(0);
			period.text = c.getString(1);
			result.add(period);
		}
		c.close();
		return result.toArray(new GoalTimePeriod[result.size()]);
	}

	/**
	 * Reports the newest time a measurement or a wellbeing value was added, 0 when there is none.
	 */
	public void getLatestRegisteredValueTimestamp(final Context context, final GetLatestRegisteredValueTimestampCallback callback) {
		new AsyncTask<Void, Void, Long>() {
			@Override
			protected Long doInBackground(Void... params) {
				// MAX over no rows gives one row with NULL, hence the isNull checks. With no data
				// in either table the result stays 0.
				long latest = 0L;
				Cursor c = new QueryBuilder(TableMeasurements._CONTENT_URI).select("MAX(timestamp_added) as latest")
						.whereUserId(app.getUserId_2()).query(context);
				if (c.moveToFirst() && !c.isNull(0)) {
					latest = Math.max(latest, c.getLong(0));
				}
				c.close();
				c = new QueryBuilder(TableWellbeings._CONTENT_URI).select("MAX(timestamp_added) as latest")
						.whereUserId(app.getUserId_2()).query(context);
				if (c.moveToFirst() && !c.isNull(0)) {
					// The larger maximum wins: for example, 1000 for measurements and 1500 for
					// wellbeing give 1500.
					latest = Math.max(latest, c.getLong(0));
				}
				c.close();
				return latest;
			}

			@Override
			protected void onPostExecute(Long latest) {
				// onPostExecute runs on the main thread, so the callback may update views.
				if (callback != null) {
					callback.latestRegisteredValueTimestamp(latest);
				}
			}
		}.execute();
	}

	/**
	 * Reports the number of goals, and how many goals still awaiting an answer end this week
	 * (before next Monday), within two weeks and this month.
	 */
	public void getGoalStatistics(Context context, final GetGoalStatisticsCallback callback) {
		new QueryBuilder(TableStatusGoals._CONTENT_URI).select("status", "timestamp_end").whereUserId(app.getUserId_2())
				.queryAsync(context, new QueryBuilder.AsyncQueryCallback() {
					@Override
					public void queryCompleted(Cursor c) {
						// All bounds are midnights in the Copenhagen zone. On a Wednesday the loop
						// steps back two days to Monday, and one week on from there is next
						// Monday, the end of this week. On a Monday the loop does not run at all.
						DateMidnight today = DateTools.midnightTodayCopenhagen();
						DateMidnight monday = today;
						while (monday.getDayOfWeek() != DateTimeConstants.MONDAY) {
							monday = monday.minusDays(1);
						}
						long weekEnd = monday.plusWeeks(1).getMillis();
						// The two-week bound counts from today, not from Monday. The month bound
						// is the first day of the next month: for any day in February it is 1
						// March.
						long twoWeeksEnd = today.plusWeeks(2).getMillis();
						long monthEnd = today.withDayOfMonth(1).plusMonths(1).getMillis();

						int total = 0, thisWeek = 0, inTwoWeeks = 0, thisMonth = 0;
						// total counts every goal, but only goals awaiting a response (status 2)
						// enter the three time counts.
						while (c.moveToNext()) {
							total++;
							if (c.getInt(0) != GoalStatus.AwaitingResponse.statusCode) {
								continue;
							}
							long end = c.getLong(1);
							// The three tests are independent, so one goal can count in several of
							// them. A goal whose end has already passed counts in all three.
							if (end < weekEnd) {
								thisWeek++;
							}
							if (end < twoWeeksEnd) {
								inTwoWeeks++;
							}
							if (end < monthEnd) {
								thisMonth++;
							}
						}
						c.close();
						if (callback != null) {
							callback.goalStatisticsRetrieved(total, thisWeek, inTwoWeeks, thisMonth);
						}
					}
				});
	}

	/**
	 * Reports the number of answered goals and how many of them were answered complete and
	 * partially complete.
	 */
	public void GetGoalPercents(Context context, final GetGoalPercentsCallback callback) {
		// The query already leaves out goals awaiting a response, so total is the number of
		// answered goals.
		new QueryBuilder(TableStatusGoals._CONTENT_URI).select("status").whereUserId(app.getUserId_2())
				.whereColumnNotEquals("status", GoalStatus.AwaitingResponse.statusCode)
				.queryAsync(context, new QueryBuilder.AsyncQueryCallback() {
					@Override
					public void queryCompleted(Cursor c) {
						int total = 0, complete = 0, partially = 0;
						while (c.moveToNext()) {
							total++;
							int status = c.getInt(0);
							// Not complete (status 3) counts only in total. For example, statuses
							// 3, 4, 5, 5 give total 4, complete 2 and partially 1.
							if (status == GoalStatus.Complete.statusCode) {
								complete++;
							} else if (status == GoalStatus.PartiallyComplete.statusCode) {
								partially++;
							}
						}
						c.close();
						if (callback != null) {
							callback.goalStatusesRetrieved(total, complete, partially);
						}
					}
				});
	}

	/**
	 * One row of the goal table; status holds one of the GoalStatus codes.
	 */
	public static class Goal {
		public int id;
		public String text;
		public int status;
		public long timestampCreated;
		public long timestampEnd;
	}

	/**
	 * The same codes are stored in the status column and sent by updateGoal.
	 */
	public enum GoalStatus {
		AwaitingResponse(2), NotComplete(3), PartiallyComplete(4), Complete(5);

		public final int statusCode;

		GoalStatus(int statusCode) {
			this.statusCode = statusCode;
		}
	}

	/**
	 * toString returns the title, so this is the text shown wherever the object is turned into a
	 * string.
	 */
	public static class GoalArticleCategoryItem {
		public int id;
		public String title;
		public GoalArticleItem[] articles;

		@Override
		public String toString() {
			return title;
		}
	}

	public static class GoalArticleItem {
		public int id;
		public String name;

		@Override
		public String toString() {
			return name;
		}
	}

	/**
	 * durationDays holds the table's _id, which is the period length in days.
	 */
	public static class GoalTimePeriod {
		public int durationDays;
		public String text;

		@Override
		public String toString() {
			return text;
		}
	}

	/**
	 * error receives either the server's Alert message, InvalidResult, or whatever error the
	 * webservice layer reports through onError.
	 */
	public interface GoalOperationCallback {
		void goalOperationCompleted();

		void error(WebserviceCallError error);
	}

	public interface GetLatestRegisteredValueTimestampCallback {
		void latestRegisteredValueTimestamp(long timestamp);
	}

	/**
	 * thisWeek, inTwoWeeks and thisMonth count only goals that are awaiting a response.
	 */
	public interface GetGoalStatisticsCallback {
		void goalStatisticsRetrieved(int totalGoals, int thisWeek, int inTwoWeeks, int thisMonth);
	}

	/**
	 * totalGoals counts answered goals only; goals that were not complete are the remainder after
	 * the other two counts.
	 */
	public interface GetGoalPercentsCallback {
		void goalStatusesRetrieved(int totalGoals, int totalComplete, int totalpartiallyComplete);
	}
}
