/*
 * Defines the activities_taken_days table for the content provider, where each row holds a set of
 * per-day totals for a user. It has the same URI, create and upgrade hooks as the other tables,
 * and each row belongs to a user_accounts row through user_id.
 */
package com.weltenex.database.tables;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.weltenex.database.BaseTable;

/**
 * Per-day activity totals of the user.
 */
public class TableActivitiesTakenDays extends BaseTable {
	public static Uri _CONTENT_URI;
	public static final String _TABLE_NAME = "activities_taken_days";
	public static final String ID = "_id";
	public static final String TIMESTAMP_DAY = "timestamp_day";
	public static final String TOTAL_MINUTES = "total_minutes";
	public static final String BONUSBLOCKS = "bonusblocks";
	public static final String DAILY = "daily";
	public static final String DAILY_PLANNED = "daily_planned";
	public static final String DAILY_LABEL_SUFFIX = "daily_label_suffix";
	public static final String DAILY_LABEL_SHOW = "daily_label_show";
	public static final String WEIGHTJ = "weightj";
	public static final String _CONTENT_TYPE = "vnd.android.cursor.dir/vnd.com.weltenex.activity_taken_day";

	/**
	 * Same order as the columns in _SQL_CREATE.
	 */
	public static final String[] _ALL_FIELDS = new String[] { ID, "user_id", TIMESTAMP_DAY, TOTAL_MINUTES, BONUSBLOCKS, DAILY, DAILY_PLANNED, DAILY_LABEL_SUFFIX, DAILY_LABEL_SHOW, WEIGHTJ };

	/**
	 * The 13 format arguments fill the %s slots in order. total_minutes, bonusblocks and
	 * daily_label_show are NOT NULL with default 0, so inserts may leave them out, while
	 * timestamp_day must always be given.
	 */
	public static final String _SQL_CREATE = String.format("CREATE TABLE %s ("
			+ "	%s INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ "	%s LONG NOT NULL REFERENCES %s(%s) ON DELETE CASCADE ON UPDATE CASCADE,"
			+ "	%s LONG NOT NULL,"
			+ "	%s INTEGER NOT NULL DEFAULT 0,"
			+ "	%s DOUBLE NOT NULL DEFAULT 0,"
			+ "	%s DOUBLE,"
			+ "	%s DOUBLE,"
			+ "	%s TEXT,"
			+ "	%s INTEGER NOT NULL DEFAULT 0,"
			+ "	%s DOUBLE"
			+ ");", _TABLE_NAME, ID, "user_id", "user_accounts", "user_id", TIMESTAMP_DAY, TOTAL_MINUTES, BONUSBLOCKS, DAILY, DAILY_PLANNED, DAILY_LABEL_SUFFIX, DAILY_LABEL_SHOW, WEIGHTJ);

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
			// The drop discards any stored totals; for databases at version 23 or later, onUpgrade
			// leaves the table alone.
			db.execSQL(String.format("DROP TABLE IF EXISTS %s", _TABLE_NAME));
			db.execSQL(_SQL_CREATE);
		}
	}
}
