/*
 * Defines the competition entries table and the strings the rest of the database layer needs to
 * reach it: table name, MIME type, column list and content URI. onCreate runs _SQL_CREATE, and
 * onUpgrade drops and recreates the table for old databases but does nothing from version 23 on.
 * setAuthority writes the static _CONTENT_URI that getContentUri returns, so a call made before
 * setAuthority yields null.
 */
package com.weltenex.database.tables;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.weltenex.database.BaseTable;

/**
 * Users entered in the competitions of a partner, with their team and latest step count.
 */
public class TableCompetitionEntries extends BaseTable {
	public static Uri _CONTENT_URI;
	public static final String _TABLE_NAME = "competition_entries";
	public static final String ID = "_id";
	public static final String COMPETITION_ID = "competition_id";
	public static final String TEAM_ID = "team_id";
	public static final String STEPS_TODAY = "steps_today";
	public static final String TIMESTAMP_LAST_ENTRY = "timestamp_last_entry";
	public static final String _CONTENT_TYPE = "vnd.android.cursor.dir/vnd.com.weltenex.competition_entry";

	/**
	 * Same order as the columns in _SQL_CREATE.
	 */
	public static final String[] _ALL_FIELDS = new String[] { ID, "partner_id", COMPETITION_ID, "user_id", TEAM_ID, STEPS_TODAY, TIMESTAMP_LAST_ENTRY };

	/**
	 * The UNIQUE pair allows one row per user per competition; inserting a second row for the same
	 * pair fails with a constraint error unless a conflict algorithm such as REPLACE is chosen.
	 * steps_today is 0 when omitted, and team_id may be null.
	 */
	public static final String _SQL_CREATE = String.format("CREATE TABLE %s ("
			+ "	%s INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ "	%s INTEGER NOT NULL REFERENCES %s(%s) ON DELETE CASCADE ON UPDATE CASCADE,"
			+ "	%s LONG NOT NULL,"
			+ "	%s LONG NOT NULL,"
			+ "	%s LONG,"
			+ "	%s INTEGER NOT NULL DEFAULT 0,"
			+ "	%s LONG,"
			+ "	UNIQUE (%s, %s)"
			+ ");", _TABLE_NAME, ID, "partner_id", "partners", "_id", COMPETITION_ID, "user_id", TEAM_ID, STEPS_TODAY, TIMESTAMP_LAST_ENTRY, COMPETITION_ID, "user_id");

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
			db.execSQL(String.format("DROP TABLE IF EXISTS %s", _TABLE_NAME));
			db.execSQL(_SQL_CREATE);
		}
	}
}
