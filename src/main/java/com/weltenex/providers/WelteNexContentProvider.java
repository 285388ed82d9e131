package com.weltenex.providers;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.weltenex.WelteNexApplication;
import com.weltenex.content.QueryBuilder;
import com.weltenex.database.BaseTable;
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
import com.weltenex.database.tables.TableExerciseGuideCategories;
import com.weltenex.database.tables.TableFavorites;
import com.weltenex.database.tables.TableFoodArticles;
import com.weltenex.database.tables.TableFoodCategories;
import com.weltenex.database.tables.TableFoodEaten;
import com.weltenex.database.tables.TableFoodEatenDays;
import com.weltenex.database.tables.TableGeoActivityPoints;
import com.weltenex.database.tables.TableHelpTexts;
import com.weltenex.database.tables.TableLog;
import com.weltenex.database.tables.TableMailboxMessages;
import com.weltenex.database.tables.TableMeasurements;
import com.weltenex.database.tables.TableNews;
import com.weltenex.database.tables.TableNotifications;
import com.weltenex.database.tables.TableObjects;
import com.weltenex.database.tables.TablePartners;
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
import com.weltenex.database.tables.TableTeamGroups;
import com.weltenex.database.tables.TableTeams;
import com.weltenex.database.tables.TableTestsTests;
import com.weltenex.database.tables.TableUserAccounts;
import com.weltenex.database.tables.TableUserContentTimestamps;
import com.weltenex.database.tables.TableUserObjects;
import com.weltenex.database.tables.TableUsers;
import com.weltenex.database.tables.TableVidenOmArticleCategories;
import com.weltenex.database.tables.TableVidenOmArticleGroups;
import com.weltenex.database.tables.TableVidenOmArticles;
import com.weltenex.database.tables.TableVideoCategories;
import com.weltenex.database.tables.TableVideoGroups;
import com.weltenex.database.tables.TableVideoTypes;
import com.weltenex.database.tables.TableVideos;
import com.weltenex.database.tables.TableWellbeings;
import com.weltenex.database.views.ViewCompetitionTeamScores;
import com.weltenex.database.views.ViewSocialGroups;
import com.weltenex.database.views.ViewSocialMyGroups;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The content provider over the app's SQLite database. Each table and view is found by its
 * content URI (content://AUTHORITY/&lt;table&gt;); the app's provider subclass sets AUTHORITY once in
 * a static block, which also gives every table its URI.
 *
 * Conventions of the callers: a ContentValues key __sql_insert_or_replace (true) turns an insert
 * into INSERT OR REPLACE, and a sort order ending in "__sql_query_limit__ N" limits the query to N
 * rows. After each write the provider notifies the URIs of the table's getOnChangeNotifyUris();
 * cursors watch the URI they were queried on.
 */
public abstract class WelteNexContentProvider extends ContentProvider {

	public static String AUTHORITY;

	public static final String SQL_INSERT_OR_REPLACE = "__sql_insert_or_replace";

	private static final String DATABASE_NAME = "weltenex.db";

	/**
	 * Version 23 is the schema of the tables' newest upgrade steps.
	 */
	private static final int DATABASE_VERSION = 23;

	/**
	 * Every table, parents before the tables that reference them.
	 */
	private static final BaseTable[] TABLES = new BaseTable[] {
		new TablePartners(),
		new TableTeamGroups(),
		new TableUserAccounts(),
		new TableStaticContentTimestamps(),
		new TableUserContentTimestamps(),
		new TableObjects(),
		new TableUserObjects(),
		new TableSettings(),
		new TableLog(),
		new TableUsers(),
		new TableTeams(),
		new TableNews(),
		new TableDidYouKnow(),
		new TableNotifications(),
		new TableHelpTexts(),
		new TableFoodCategories(),
		new TableFoodArticles(),
		new TableFoodEaten(),
		new TableFoodEatenDays(),
		new TableActivityArticleCategories(),
		new TableActivityArticles(),
		new TableActivityBurn(),
		new TableActivitiesTaken(),
		new TableActivitiesTakenDays(),
		new TableGeoActivityPoints(),
		new TableRoutes(),
		new TableExerciseGuideCategories(),
		new TableExerciseGuideArticles(),
		new TableVidenOmArticleGroups(),
		new TableVidenOmArticleCategories(),
		new TableVidenOmArticles(),
		new TableRecipeCategories(),
		new TableRecipeArticles(),
		new TableQuizCategories(),
		new TableQuizzes(),
		new TableQuizQuestions(),
		new TableQuizQuestionAnswers(),
		new TableQuizResults(),
		new TableQuizUserResults(),
		new TableTestsTests(),
		new TableProfileGoalPossibilities(),
		new TableProfileMotivationAnswers(),
		new TableStatusGoals(),
		new TableStatusGoalsPredefinedCategories(),
		new TableStatusGoalsPredefined(),
		new TableStatusGoalsDurations(),
		new TableDiary(),
		new TableFavorites(),
		new TableMeasurements(),
		new TableWellbeings(),
		new TableSmokingPattern(),
		new TableMailboxMessages(),
		new TableSocialGroups(),
		new TableSocialGroupMembers(),
		new TableSocialDebatTopicItems(),
		new TableSocialChallenges(),
		new TableComments(),
		new TableCompetitionTeams(),
		new TableCompetitionTeamMembers(),
		new TableCompetitionEntries(),
		new TableVideoTypes(),
		new TableVideoGroups(),
		new TableVideoCategories(),
		new TableVideos()
	};

	/**
	 * Views, created after all tables.
	 */
	private static final BaseTable[] VIEWS = new BaseTable[] {
		new ViewSocialGroups(),
		new ViewSocialMyGroups(),
		new ViewCompetitionTeamScores()
	};

	/**
	 * Sets the authority of the provider and the content URIs of all tables and views.
	 */
	public static void SetAuthority(String authority) {
		AUTHORITY = authority;
		for (BaseTable table : TABLES) {
			table.setAuthority(authority);
		}
		for (BaseTable view : VIEWS) {
			view.setAuthority(authority);
		}
	}

	private DatabaseHelper mHelper;

	/**
	 * While a batch runs on a thread, the URIs to notify are collected here and notified once the
	 * batch has ended.
	 */
	private final ThreadLocal<Set<Uri>> mPendingNotifications = new ThreadLocal<Set<Uri>>();

	@Override
	public boolean onCreate() {
		mHelper = new DatabaseHelper(getContext());
		return true;
	}

	@Override
	public String getType(Uri uri) {
		return getTable(uri).getContentType();
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		final BaseTable table = getTable(uri);

		String orderBy = sortOrder;
		String limit = null;
		if (sortOrder != null) {
			final int index = sortOrder.indexOf(QueryBuilder.SQL_QUERY_LIMIT);
			if (index >= 0) {
				limit = sortOrder.substring(index + QueryBuilder.SQL_QUERY_LIMIT.length()).trim();
				orderBy = sortOrder.substring(0, index).trim();
				if (orderBy.length() == 0) {
					orderBy = null;
				}
			}
		}

		final Cursor cursor = mHelper.getReadableDatabase().query(table.getTableName(), projection, selection,
				selectionArgs, null, null, orderBy, limit);
		cursor.setNotificationUri(getContext().getContentResolver(), uri);
		return cursor;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		final BaseTable table = getTable(uri);
		final long rowId = insertRow(mHelper.getWritableDatabase(), table, values);
		if (rowId < 0) {
			return null;
		}
		notifyChange(table);
		return ContentUris.withAppendedId(uri, rowId);
	}

	@Override
	public int bulkInsert(Uri uri, ContentValues[] values) {
		final BaseTable table = getTable(uri);
		final SQLiteDatabase db = mHelper.getWritableDatabase();
		int inserted = 0;
		db.beginTransaction();
		try {
			for (ContentValues rowValues : values) {
				if (insertRow(db, table, rowValues) >= 0) {
					inserted++;
				}
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		if (inserted > 0) {
			notifyChange(table);
		}
		return inserted;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		final BaseTable table = getTable(uri);
		final int count = mHelper.getWritableDatabase().update(table.getTableName(), values, selection, selectionArgs);
		if (count > 0) {
			notifyChange(table);
		}
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		final BaseTable table = getTable(uri);
		final int count = mHelper.getWritableDatabase().delete(table.getTableName(), selection, selectionArgs);
		if (count > 0) {
			notifyChange(table);
		}
		return count;
	}

	/**
	 * Applies all operations in one transaction: either all of them are stored or none. Observers
	 * are notified once, after the transaction.
	 */
	@Override
	public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
			throws OperationApplicationException {
		final SQLiteDatabase db = mHelper.getWritableDatabase();
		final Set<Uri> pending = new LinkedHashSet<Uri>();
		mPendingNotifications.set(pending);
		boolean successful = false;
		db.beginTransaction();
		try {
			final ContentProviderResult[] results = super.applyBatch(operations);
			db.setTransactionSuccessful();
			successful = true;
			return results;
		} finally {
			db.endTransaction();
			mPendingNotifications.remove();
			if (successful) {
				for (Uri uri : pending) {
					getContext().getContentResolver().notifyChange(uri, null);
				}
			}
		}
	}

	/**
	 * Inserts one row; the __sql_insert_or_replace key is taken out of the values and makes the
	 * insert replace a row with the same key. Returns the row id, or -1 when SQLite refused the row
	 * (the error is logged).
	 */
	private long insertRow(SQLiteDatabase db, BaseTable table, ContentValues values) {
		final ContentValues rowValues = new ContentValues(values);
		boolean insertOrReplace = false;
		if (rowValues.containsKey(SQL_INSERT_OR_REPLACE)) {
			final Boolean flag = rowValues.getAsBoolean(SQL_INSERT_OR_REPLACE);
			insertOrReplace = flag != null && flag;
			rowValues.remove(SQL_INSERT_OR_REPLACE);
		}
		try {
			return db.insertWithOnConflict(table.getTableName(), null, rowValues,
					insertOrReplace ? SQLiteDatabase.CONFLICT_REPLACE : SQLiteDatabase.CONFLICT_NONE);
		} catch (SQLException e) {
			WelteNexApplication.LogError(e, "Insert into %s failed: %s", table.getTableName(), rowValues);
			return -1;
		}
	}

	private void notifyChange(BaseTable table) {
		final Set<Uri> pending = mPendingNotifications.get();
		for (Uri uri : table.getOnChangeNotifyUris()) {
			if (pending != null) {
				pending.add(uri);
			} else {
				getContext().getContentResolver().notifyChange(uri, null);
			}
		}
	}

	/**
	 * The table or view whose content URI has the path of the given URI.
	 */
	private static BaseTable getTable(Uri uri) {
		final String path = uri.getPath();
		for (BaseTable table : TABLES) {
			if (table.getContentUri() != null && table.getContentUri().getPath().equals(path)) {
				return table;
			}
		}
		for (BaseTable view : VIEWS) {
			if (view.getContentUri() != null && view.getContentUri().getPath().equals(path)) {
				return view;
			}
		}
		throw new IllegalArgumentException("Unknown URI " + uri);
	}

	/**
	 * Creates every table and view, and upgrades older databases through each table's own
	 * upgrade steps. Foreign keys are enforced, so the ON DELETE CASCADE clauses take effect.
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onConfigure(SQLiteDatabase db) {
			db.setForeignKeyConstraintsEnabled(true);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			for (BaseTable table : TABLES) {
				table.onCreate(db);
			}
			for (BaseTable view : VIEWS) {
				view.onCreate(db);
			}
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			WelteNexApplication.LogDebug("Upgrading database from version %d to %d", oldVersion, newVersion);
			// The views go first, so that no table step trips over a view on a table it rebuilds.
			for (BaseTable view : VIEWS) {
				db.execSQL(String.format("DROP VIEW IF EXISTS %s", view.getTableName()));
			}
			for (BaseTable table : TABLES) {
				table.onUpgrade(db, oldVersion, newVersion);
			}
			for (BaseTable view : VIEWS) {
				view.onCreate(db);
			}
		}
	}
}
