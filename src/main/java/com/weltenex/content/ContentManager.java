/*
 * Creates one object per content area from the application and exposes them as public fields, plus
 * helpers that read and write the local database through QueryBuilder and the ContentResolver.
 * Sync requests go to Android for the current user's account. When the SyncAdapter broadcasts a
 * completed sync, the receiver registered by init notifies the observers kept per
 * SynchronizerType. Settings, per-user JSON objects and per-user timestamps are each written by
 * updating the matching row first and inserting only when none matched. They are read from the
 * first matching row, with a default when none exists. clearDatabase deletes every row of a fixed
 * list of tables.
 */
package com.weltenex.content;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.format.DateUtils;

import com.google.gson.Gson;
import com.weltenex.WelteNexApplication;
import com.weltenex.actionbar.NotificationsContent;
import com.weltenex.content.competition.CompetitionContent;
import com.weltenex.content.dindag.DiaryContent;
import com.weltenex.content.dindag.ExerciseContent;
import com.weltenex.content.dindag.KostContent;
import com.weltenex.content.dindag.WellbeingContent;
import com.weltenex.content.entities.EntityContent;
import com.weltenex.content.mailbox.MessagesContent;
import com.weltenex.content.sync.ContentHelper;
import com.weltenex.content.sync.SyncAdapter;
import com.weltenex.content.sync.SynchronizerType;
import com.weltenex.content.tests.QuizContent;
import com.weltenex.database.tables.TableActivitiesTaken;
import com.weltenex.database.tables.TableActivitiesTakenDays;
import com.weltenex.database.tables.TableActivityArticleCategories;
import com.weltenex.database.tables.TableActivityArticles;
import com.weltenex.database.tables.TableActivityBurn;
import com.weltenex.database.tables.TableComments;
import com.weltenex.database.tables.TableCompetitionEntries;
import com.weltenex.database.tables.TableCompetitionTeamMembers;
import com.weltenex.database.tables.TableCompetitionTeams;
import com.weltenex.database.tables.TableDiary;
import com.weltenex.database.tables.TableDidYouKnow;
import com.weltenex.database.tables.TableExerciseGuideArticles;
import com.weltenex.database.tables.TableFavorites;
import com.weltenex.database.tables.TableFoodArticles;
import com.weltenex.database.tables.TableFoodCategories;
import com.weltenex.database.tables.TableFoodEaten;
import com.weltenex.database.tables.TableFoodEatenDays;
import com.weltenex.database.tables.TableGeoActivityPoints;
import com.weltenex.database.tables.TableHelpTexts;
import com.weltenex.database.tables.TableMailboxMessages;
import com.weltenex.database.tables.TableMeasurements;
import com.weltenex.database.tables.TableNews;
import com.weltenex.database.tables.TableNotifications;
import com.weltenex.database.tables.TableObjects;
import com.weltenex.database.tables.TableProfileGoalPossibilities;
import com.weltenex.database.tables.TableProfileMotivationAnswers;
import com.weltenex.database.tables.TableQuizCategories;
import com.weltenex.database.tables.TableQuizQuestionAnswers;
import com.weltenex.database.tables.TableQuizQuestions;
import com.weltenex.database.tables.TableQuizResults;
import com.weltenex.database.tables.TableQuizUserResults;
import com.weltenex.database.tables.TableQuizzes;
import com.weltenex.database.tables.TableRecipeArticles;
import com.weltenex.database.tables.TableRecipeCategories;
import com.weltenex.database.tables.TableRoutes;
import com.weltenex.database.tables.TableSettings;
import com.weltenex.database.tables.TableSmokingPattern;
import com.weltenex.database.tables.TableSocialChallenges;
import com.weltenex.database.tables.TableSocialDebatTopicItems;
import com.weltenex.database.tables.TableSocialGroupMembers;
import com.weltenex.database.tables.TableSocialGroups;
import com.weltenex.database.tables.TableStaticContentTimestamps;
import com.weltenex.database.tables.TableStatusGoals;
import com.weltenex.database.tables.TableStatusGoalsDurations;
import com.weltenex.database.tables.TableStatusGoalsPredefined;
import com.weltenex.database.tables.TableStatusGoalsPredefinedCategories;
import com.weltenex.database.tables.TableTeams;
import com.weltenex.database.tables.TableTestsTests;
import com.weltenex.database.tables.TableUserContentTimestamps;
import com.weltenex.database.tables.TableUserObjects;
import com.weltenex.database.tables.TableVidenOmArticleCategories;
import com.weltenex.database.tables.TableVidenOmArticleGroups;
import com.weltenex.database.tables.TableVidenOmArticles;
import com.weltenex.database.tables.TableVideoCategories;
import com.weltenex.database.tables.TableVideoGroups;
import com.weltenex.database.tables.TableVideoTypes;
import com.weltenex.database.tables.TableVideos;
import com.weltenex.database.tables.TableWellbeings;
import com.weltenex.modules.dashboard.old.OldDashboardContent;
import com.weltenex.modules.maalogstatus.MaalOgStatusContent;
import com.weltenex.modules.recipes.RecipeContent;
import com.weltenex.modules.rygestop.RygestopContent;
import com.weltenex.modules.social.SocialContent;
import com.weltenex.providers.WelteNexContentProvider;
import com.selrolor.tools.DateTools;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The application's entry to its local content: one field per content class, the settings and
 * user objects of the current user, and the requests for synchronization.
 */
public class ContentManager {

	public interface StoreContentCallback {
		void storeContentFinished();
	}

	/**
	 * Called on the main thread once the insert has run, whatever it returned; asyncInsert accepts
	 * a null callback.
	 */
	public interface AsyncInsertCallback {
		void insertCompleted();
	}

	/**
	 * Observers are held weakly, so the caller must keep its own reference. An observer made as a
	 * throwaway anonymous object can be collected and then never hears of a sync.
	 */
	public interface SynchronizerObserver {
		void synchronizerComplete(SynchronizerType type);
	}

	/**
	 * The object is null when the current user has no row with that name or its text does not
	 * parse as JSON.
	 */
	public interface GetUserObjectCallback {
		void userObjectRetrieved(String name, JSONObject object);
	}

	/**
	 * Groups the four DINDAG content objects under din_dag; its package-private constructor is
	 * called from ContentManager's constructor.
	 */
	public static class DinDagContents {
		public final ExerciseContent exercise;
		public final KostContent kost;
		public final WellbeingContent wellbeing;
		public final DiaryContent diary;

		DinDagContents(WelteNexApplication app) {
			exercise = new ExerciseContent(app);
			kost = new KostContent(app);
			wellbeing = new WellbeingContent(app);
			diary = new DiaryContent(app);
		}
	}

	public static class TestsContents {
		public final QuizContent quiz;

		TestsContents(WelteNexApplication app) {
			quiz = new QuizContent(app);
		}
	}

	public static class MailboxContents {
		public final MessagesContent messages;

		MailboxContents(WelteNexApplication app) {
			messages = new MessagesContent(app);
		}
	}

	/**
	 * Tables that clearDatabase keeps: the accounts and what they refer to, the app settings, the
	 * sync log and the known users.
	 */
	private static Uri[] getClearableTableUris() {
		// clearDatabase deletes every row of each table returned here, so a table left off this
		// list survives a clear. TableSettings is not listed, so settings outlast it. A new array
		// is built on each call.
		return new Uri[] {
				TableActivitiesTaken._CONTENT_URI, TableActivitiesTakenDays._CONTENT_URI, TableActivityArticleCategories._CONTENT_URI,
				TableActivityArticles._CONTENT_URI, TableActivityBurn._CONTENT_URI, TableComments._CONTENT_URI,
				TableCompetitionEntries._CONTENT_URI, TableCompetitionTeamMembers._CONTENT_URI, TableCompetitionTeams._CONTENT_URI,
				TableDiary._CONTENT_URI, TableDidYouKnow._CONTENT_URI, TableExerciseGuideArticles._CONTENT_URI,
				TableFavorites._CONTENT_URI, TableFoodArticles._CONTENT_URI, TableFoodCategories._CONTENT_URI,
				TableFoodEaten._CONTENT_URI, TableFoodEatenDays._CONTENT_URI, TableGeoActivityPoints._CONTENT_URI,
				TableHelpTexts._CONTENT_URI, TableMailboxMessages._CONTENT_URI, TableMeasurements._CONTENT_URI,
				TableNews._CONTENT_URI, TableNotifications._CONTENT_URI, TableObjects._CONTENT_URI,
				TableProfileGoalPossibilities._CONTENT_URI, TableProfileMotivationAnswers._CONTENT_URI, TableQuizCategories._CONTENT_URI,
				TableQuizQuestionAnswers._CONTENT_URI, TableQuizQuestions._CONTENT_URI, TableQuizResults._CONTENT_URI,
				TableQuizUserResults._CONTENT_URI, TableQuizzes._CONTENT_URI, TableRecipeArticles._CONTENT_URI,
				TableRecipeCategories._CONTENT_URI, TableRoutes._CONTENT_URI, TableSmokingPattern._CONTENT_URI,
				TableSocialChallenges._CONTENT_URI, TableSocialDebatTopicItems._CONTENT_URI, TableSocialGroupMembers._CONTENT_URI,
				TableSocialGroups._CONTENT_URI, TableStaticContentTimestamps._CONTENT_URI, TableStatusGoals._CONTENT_URI,
				TableStatusGoalsDurations._CONTENT_URI, TableStatusGoalsPredefined._CONTENT_URI, TableStatusGoalsPredefinedCategories._CONTENT_URI,
				TableTeams._CONTENT_URI, TableTestsTests._CONTENT_URI, TableUserContentTimestamps._CONTENT_URI,
				TableUserObjects._CONTENT_URI, TableVidenOmArticleCategories._CONTENT_URI, TableVidenOmArticleGroups._CONTENT_URI,
				TableVidenOmArticles._CONTENT_URI, TableVideoCategories._CONTENT_URI, TableVideoGroups._CONTENT_URI,
				TableVideoTypes._CONTENT_URI, TableVideos._CONTENT_URI, TableWellbeings._CONTENT_URI };
	}

	/**
	 * The screen's simple class name fills %s, so classes with the same simple name in different
	 * packages would share one timestamp.
	 */
	private static final String CONTENT_ID_ACTIVITY_VISITED_FORMAT = "activity_visited.%s";

	private final WelteNexApplication app;

	/**
	 * The Gson instance from ContentHelper, referenced rather than built per manager.
	 */
	public final Gson gson = ContentHelper.gson;

	/**
	 * Each content field is set once in the constructor, from the same application object, and
	 * never replaced.
	 */
	public final ProfileContent profile;
	public final SignupContent signup;
	public final UserAccountContent userAccount;
	public final UsersContent users;
	public final HelpContent help;
	public final MeasurementsContent measurements;
	public final DinDagContents din_dag;
	public final TestsContents tests;
	public final CompetitionContent competition;
	public final SocialContent social;
	public final MailboxContents mailbox;
	public final EntityContent entities;
	public final FavoritesContent favorites;
	public final RecipeContent recipes;
	public final RygestopContent rygestop;
	public final MaalOgStatusContent maal_og_status;
	public final NotificationsContent notifications;
	public final OldDashboardContent dashboard;

	/**
	 * Holds an entry only for types someone has registered for; the receiver skips types with no
	 * entry.
	 */
	private final Map<SynchronizerType, Set<SynchronizerObserver>> synchronizerObservers = new EnumMap<>(SynchronizerType.class);

	/**
	 * Tells the observers of a type when a sync of it completes. A completed full sync (no content
	 * type) counts as a sync of every type.
	 */
	private final BroadcastReceiver syncCompleteReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only the completion state is acted on; a broadcast for any other state returns here.
			if (intent.getIntExtra(SyncAdapter.SyncBroadcast.EXTRA_STATE, 0) != SyncAdapter.SyncBroadcast.STATE_COMPLETE) {
				return;
			}
			// Null means the sync covered all types, which the loop below turns into a call for
			// every registered type.
			final String contentType = intent.getStringExtra(SyncAdapter.SyncBroadcast.EXTRA_CONTENT_TYPE_SYNCED);
			for (SynchronizerType type : SynchronizerType.values()) {
				// Matches the type's toString, the same text requestSync puts into
				// EXTRA_ONLY_SYNC_TYPE. A broadcast naming one type therefore notifies only that
				// type's observers.
				if (contentType == null || contentType.equals(type.toString())) {
					final Set<SynchronizerObserver> observers = synchronizerObservers.get(type);
					if (observers != null) {
						// Iterates a copy, so an observer that registers another observer inside
						// its callback does not change the set being looped over.
						for (SynchronizerObserver observer : new ArrayList<>(observers)) {
							observer.synchronizerComplete(type);
						}
					}
				}
			}
		}
	};

	public ContentManager(WelteNexApplication app) {
		this.app = app;

		profile = new ProfileContent(app);
		signup = new SignupContent(app);
		userAccount = new UserAccountContent(app);
		users = new UsersContent(app);
		help = new HelpContent(app);
		measurements = new MeasurementsContent(app);
		din_dag = new DinDagContents(app);
		tests = new TestsContents(app);
		competition = new CompetitionContent(app);
		social = new SocialContent(app);
		mailbox = new MailboxContents(app);
		entities = new EntityContent(app);
		favorites = new FavoritesContent(app);
		recipes = new RecipeContent(app);
		rygestop = new RygestopContent(app);
		maal_og_status = new MaalOgStatusContent(app);
		notifications = new NotificationsContent(app);
		dashboard = new OldDashboardContent(app);
	}

	/**
	 * Until this runs no broadcast is received, so registered observers are never called. The
	 * receiver is registered on the application object.
	 */
	public void init() {
		app.registerReceiver(syncCompleteReceiver, new IntentFilter(SyncAdapter.SyncBroadcast.ACTION));
	}

	/* ------------------------------------------------------------------
	 * Synchronization
	 * ------------------------------------------------------------------ */

	public void requestSync() {
		// A null type leaves EXTRA_ONLY_SYNC_TYPE out, so the sync is not limited to one type.
		requestSync(null, false);
	}

	public void requestSync(SynchronizerType type) {
		requestSync(type, false);
	}

	/**
	 * Applies the same type limit as requestSync(type), with SYNC_EXTRAS_UPLOAD set as well.
	 */
	public void requestPush(SynchronizerType type) {
		requestSync(type, true);
	}

	/**
	 * Asks Android to sync the current user's account now: one type, or all when type is null;
	 * only the push when onlyPush is set. Without a logged-in user nothing is requested.
	 */
	private void requestSync(SynchronizerType type, boolean onlyPush) {
		final UserAccountContent.UserAccount ua = app.profileManager.getCurrentUserAccount();
		// Checked before any extras are built: with no user, or a user without an Android account,
		// the request is only logged.
		if (ua == null || ua.account == null) {
			WelteNexApplication.LogDebug("requestSync(%s): no current account", type);
			return;
		}

		final Bundle extras = new Bundle();
		if (type != null) {
			extras.putString(SyncAdapter.EXTRA_ONLY_SYNC_TYPE, type.toString());
		}
		if (onlyPush) {
			// Only added when true; the SyncAdapter finds this standard upload flag in its extras.
			extras.putBoolean(ContentResolver.SYNC_EXTRAS_UPLOAD, true);
		}
		// MANUAL asks the system to run the sync even when automatic sync is off, and EXPEDITED
		// puts it ahead of queued syncs.
		extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
		extras.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
		// The sync runs asynchronously in the sync adapter; its end is seen here through the
		// completion broadcast.
		ContentResolver.requestSync(ua.account, WelteNexContentProvider.AUTHORITY, extras);
	}

	/**
	 * Registering the same observer twice for a type keeps one entry. One observer may register
	 * for several types and is then called once per completed type.
	 */
	public void registerSynchronizerObserver(SynchronizerType type, SynchronizerObserver observer) {
		Set<SynchronizerObserver> observers = synchronizerObservers.get(type);
		if (observers == null) {
			// Weak, since nothing unregisters: a finished screen drops out by itself.
			observers = Collections.newSetFromMap(new WeakHashMap<SynchronizerObserver, Boolean>());
			synchronizerObservers.put(type, observers);
		}
		observers.add(observer);
	}

	/* ------------------------------------------------------------------
	 * Database
	 * ------------------------------------------------------------------ */

	public void asyncInsert(final Uri uri, final ContentValues values, final AsyncInsertCallback callback) {
		// Inserts on a background thread and calls back on the main thread. The returned Uri is
		// discarded, so a null result still triggers insertCompleted.
		new AsyncTask<Void, Void, Uri>() {
			@Override
			protected Uri doInBackground(Void... params) {
				return app.getContentResolver().insert(uri, values);
			}

			@Override
			protected void onPostExecute(Uri result) {
				if (callback != null) {
					callback.insertCompleted();
				}
			}
		}.execute();
	}

	/**
	 * Removes the downloaded and entered content, timestamps included, so that the next sync
	 * fetches everything again. The accounts stay, so the current user can sync at once.
	 */
	public void clearDatabase() {
		// Runs all deletes on the calling thread, one table at a time; an exception on one table
		// stops the rest.
		for (Uri uri : getClearableTableUris()) {
			new QueryBuilder(uri).ignoreNoIds().delete(app);
		}
	}

	/* ------------------------------------------------------------------
	 * Settings (TableSettings)
	 * ------------------------------------------------------------------ */

	public int getSettingInt(String key, int defaultValue) {
		// Values are stored as text. A stored "7" returns 7, while "abc" logs the
		// NumberFormatException and returns defaultValue, as does a missing key.
		final Cursor c = new QueryBuilder(TableSettings._CONTENT_URI)
				.select(TableSettings.VALUE)
				.ignoreNoIds()
				.whereColumnEquals(TableSettings.KEY, key)
				.query(app);

		int result = defaultValue;
		if (c.moveToFirst()) {
			try {
				result = Integer.parseInt(c.getString(0));
			} catch (NumberFormatException e) {
				WelteNexApplication.LogError(e);
			}
		}
		// Reached on every path, since the parse error is caught above and cannot skip the close.
		c.close();
		return result;
	}

	public void putSettingInt(String key, int value) {
		// The key goes in only for the insert below; the update leaves it alone, as it is already
		// the where-clause value.
		final ContentValues values = new ContentValues(3);
		values.put(TableSettings.VALUE, Integer.toString(value));
		values.put(TableSettings.TIMESTAMP, DateTools.nowCopenhagen().getMillis());

		final int updated = new QueryBuilder(TableSettings._CONTENT_URI)
				.ignoreNoIds()
				.whereColumnEquals(TableSettings.KEY, key)
				.update(app, values);
		// No row had this key, so one is inserted with the same value and timestamp plus the key.
		if (updated == 0) {
			values.put(TableSettings.KEY, key);
			app.getContentResolver().insert(TableSettings._CONTENT_URI, values);
		}
	}

	/* ------------------------------------------------------------------
	 * User objects and timestamps of the current user
	 * ------------------------------------------------------------------ */

	/**
	 * Stores the object for the current user with remote state 0, as ContentHelper.putUserObject
	 * does; no synchronizer pushes these objects.
	 */
	public void putUserObject(String name, JSONObject object) {
		// Read once, so the update and the fallback insert use the same user id.
		final long userId = app.getUserId_2();

		final ContentValues values = new ContentValues();
		values.put("object", object.toString());
		values.put("timestamp_downloaded", DateTools.nowCopenhagen().getMillis());
		// Each write sets remote_state back to 0 and refreshes timestamp_downloaded, on update and
		// on insert alike.
		values.put("remote_state", 0);

		final int updated = new QueryBuilder(TableUserObjects._CONTENT_URI)
				.whereUserId(userId)
				.whereColumnEquals("name", name)
				.update(app, values);
		// user_id and name are only needed for a new row; an existing row already matched them.
		if (updated == 0) {
			values.put("user_id", userId);
			values.put("name", name);
			app.getContentResolver().insert(TableUserObjects._CONTENT_URI, values);
		}
	}

	/**
	 * Null when the current user has no such object.
	 */
	public JSONObject getUserObjectBlocking(String name) {
		// Queries on the calling thread, so from the main thread getUserObject is the variant to
		// use. Only the first matching row is read.
		final Cursor c = new QueryBuilder(TableUserObjects._CONTENT_URI)
				.select("object")
				.whereUserId(app.getUserId_2())
				.whereColumnEquals("name", name)
				.query(app);

		JSONObject result = null;
		if (c.moveToFirst()) {
			try {
				// A stored text that is not valid JSON is logged and read as null, the same as no
				// row.
				result = new JSONObject(c.getString(0));
			} catch (JSONException e) {
				WelteNexApplication.LogError(e);
			}
		}
		c.close();
		return result;
	}

	public void getUserObject(final String name, final GetUserObjectCallback callback) {
		// Runs getUserObjectBlocking in the background and hands the result to the callback on the
		// main thread. The callback must not be null, as it is called without a check.
		new AsyncTask<Void, Void, JSONObject>() {
			@Override
			protected JSONObject doInBackground(Void... params) {
				return getUserObjectBlocking(name);
			}

			@Override
			protected void onPostExecute(JSONObject result) {
				callback.userObjectRetrieved(name, result);
			}
		}.execute();
	}

	/**
	 * 0 when the current user has no timestamp with this id.
	 */
	public long getUserLastUpdatedTimestamp(String contentId) {
		// Queries on the calling thread and reads only the first matching row.
		final Cursor c = new QueryBuilder(TableUserContentTimestamps._CONTENT_URI)
				.select("timestamp_last_updated")
				.whereUserId(app.getUserId_2())
				.whereColumnEquals("content_id", contentId)
				.query(app);

		long result = 0;
		if (c.moveToFirst()) {
			// The stored value is in milliseconds, as written by setUserLastUpdatedNow.
			result = c.getLong(0);
		}
		c.close();
		return result;
	}

	/**
	 * Sets the timestamp for contentId to the current time for the current user, creating the row
	 * the first time. getUserLastUpdatedTimestamp returns 0 until then.
	 */
	public void setUserLastUpdatedNow(String contentId) {
		final long userId = app.getUserId_2();

		final ContentValues values = new ContentValues(3);
		values.put("timestamp_last_updated", DateTools.nowCopenhagen().getMillis());

		final int updated = new QueryBuilder(TableUserContentTimestamps._CONTENT_URI)
				.whereUserId(userId)
				.whereColumnEquals("content_id", contentId)
				.update(app, values);
		if (updated == 0) {
			values.put("content_id", contentId);
			values.put("user_id", userId);
			app.getContentResolver().insert(TableUserContentTimestamps._CONTENT_URI, values);
		}
	}

	/**
	 * Records when the current user last opened the screen.
	 */
	public void setActivityVisited(Class<?> activityClass) {
		// For example, a screen of class KostActivity stores its time under
		// "activity_visited.KostActivity", which getUserLastUpdatedTimestamp reads back.
		setUserLastUpdatedNow(String.format(CONTENT_ID_ACTIVITY_VISITED_FORMAT, activityClass.getSimpleName()));
	}

	/**
	 * A server time relative to now, e.g. "for 5 minutter siden".
	 */
	public String getRelativeServerTimestampString(long timestamp) {
		// Resolution is minutes, so a time less than a minute away reads as 0 minutes. The text
		// follows the device's language and, from a week away on, turns into a date.
		return DateUtils.getRelativeTimeSpanString(timestamp, DateTools.nowCopenhagen().getMillis(),
				DateUtils.MINUTE_IN_MILLIS).toString();
	}
}
