/*
 * Defines the activities_taken table for the content provider: its column names, an all-fields
 * array and the CREATE statement. It also implements the BaseTable hooks that build the content
 * URI, create the table and rebuild it on upgrade. Each row belongs to a user_accounts row through
 * user_id.
 */
package com.weltenex.database.tables;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.weltenex.database.BaseTable;

/**
 * Activities registered by the user. list_id is the server id (null until pushed); remote_state 1 new, 2 changed, 4 deleted.
 */
public class TableActivitiesTaken extends BaseTable {
	public static Uri _CONTENT_URI;
	public static final String _TABLE_NAME = "activities_taken";
	public static final String ID = "_id";
	public static final String ACTIVITY_ID = "activity_id";
	public static final String MINUTES = "minutes";
	public static final String LEVEL = "level";
	public static final String LIST_ID = "list_id";
	public static final String TIMESTAMP_DAY = "timestamp_day";
	public static final String TIMESTAMP_ADDED = "timestamp_added";
	public static final String TIMESTAMP_MODIFIED = "timestamp_modified";
	public static final String TIMESTAMP_START_OF_ACTIVITY = "timestamp_start_of_activity";
	public static final String TIMESTAMP_END_OF_ACTIVITY = "timestamp_end_of_activity";
	public static final String CONFIDENCE_LEVEL = "confidence_level";
	public static final String GEO_DISTANCE_TAKEN = "geo_distance_taken";
	public static final String STEPS = "steps";
	public static final String SPEED_KM_PR_HOURS_FROM_GEO = "speed_km_pr_hours_from_geo";
	public static final String _CONTENT_TYPE = "vnd.android.cursor.dir/vnd.com.weltenex.activity_taken";

	/**
	 * Same order as the columns in _SQL_CREATE.
	 */
	public static final String[] _ALL_FIELDS = new String[] { ID, "user_id", ACTIVITY_ID, MINUTES, LEVEL, LIST_ID, TIMESTAMP_DAY, TIMESTAMP_ADDED, TIMESTAMP_MODIFIED, "remote_state", TIMESTAMP_START_OF_ACTIVITY, TIMESTAMP_END_OF_ACTIVITY, CONFIDENCE_LEVEL, GEO_DISTANCE_TAKEN, STEPS, SPEED_KM_PR_HOURS_FROM_GEO };

	/**
	 * The format arguments fill the %s slots in order, 19 in all, so a new column needs a slot and
	 * an argument at the same position. Declaring LONG gives a column SQLite's NUMERIC affinity,
	 * and DOUBLE gives REAL. Deleting or re-keying a user_accounts row removes or updates that
	 * user's rows, but only while SQLite foreign key enforcement is on for the connection.
	 */
	public static final String _SQL_CREATE = String.format("CREATE TABLE %s ("
			+ "	%s INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ "	%s LONG NOT NULL REFERENCES %s(%s) ON DELETE CASCADE ON UPDATE CASCADE,"
			+ "	%s INTEGER NOT NULL,"
			+ "	%s INTEGER NOT NULL,"
			+ "	%s INTEGER,"
			+ "	%s LONG,"
			+ "	%s LONG NOT NULL,"
			+ "	%s LONG,"
			+ "	%s LONG,"
			+ "	%s INTEGER NOT NULL DEFAULT 0,"
			+ "	%s LONG,"
			+ "	%s LONG,"
			+ "	%s DOUBLE,"
			+ "	%s DOUBLE,"
			+ "	%s INTEGER,"
			+ "	%s DOUBLE"
			+ ");", _TABLE_NAME, ID, "user_id", "user_accounts", "user_id", ACTIVITY_ID, MINUTES, LEVEL, LIST_ID, TIMESTAMP_DAY, TIMESTAMP_ADDED, TIMESTAMP_MODIFIED, "remote_state", TIMESTAMP_START_OF_ACTIVITY, TIMESTAMP_END_OF_ACTIVITY, CONFIDENCE_LEVEL, GEO_DISTANCE_TAKEN, STEPS, SPEED_KM_PR_HOURS_FROM_GEO);

	@Override
	public void setAuthority(String authority) {
		_CONTENT_URI = Uri.parse(String.format("content://%s/%s", authority, _TABLE_NAME));
	}

	@Override
	public Uri getContentUri() {
		return _CONTENT_URI;
	}

	@Override
	public String getContentType() {
		return _CONTENT_TYPE;
	}

	@Override
	public String getTableName() {
		return _TABLE_NAME;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(_SQL_CREATE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Databases from before version 23 get this table rebuilt empty from the current schema.
		if (oldVersion < 23) {
			// IF EXISTS lets the drop run even on databases where the table was never created. Any
			// rows already stored are lost.
			db.execSQL(String.format("DROP TABLE IF EXISTS %s", _TABLE_NAME));
			db.execSQL(_SQL_CREATE);
		}
	}
}
