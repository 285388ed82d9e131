/*
 * Defines the SQLite table of the user's measurements, along with the content URI and MIME type
 * that refer to it. onCreate builds the table from _SQL_CREATE, and onUpgrade rebuilds it for old
 * schema versions. getContentUri returns null until setAuthority has run. Each row belongs to a
 * user_accounts row and is removed with it while SQLite foreign keys are enforced.
 */
package com.weltenex.database.tables;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.weltenex.database.BaseTable;

/**
 * Measurements of the user (measurement_type 1 waist, 2 hip, 3 weight, 8 kondital, 11 fat percent). remote_id is null until pushed.
 */
public class TableMeasurements extends BaseTable {
	/**
	 * Static, so every instance shares one value. It stays null until setAuthority runs, and each
	 * later call overwrites it.
	 */
	public static Uri _CONTENT_URI;
	public static final String _TABLE_NAME = "measurements";
	public static final String ID = "_id";
	public static final String REMOTE_ID = "remote_id";
	public static final String MEASUREMENT_TYPE = "measurement_type";
	public static final String VALUE = "value";
	public static final String TIMESTAMP_DAY = "timestamp_day";
	public static final String TIMESTAMP_ADDED = "timestamp_added";
	public static final String TIMESTAMP_DELETED = "timestamp_deleted";
	public static final String _CONTENT_TYPE = "vnd.android.cursor.dir/vnd.com.weltenex.measurement";

	/**
	 * Same order as the columns in _SQL_CREATE.
	 */
	public static final String[] _ALL_FIELDS = new String[] { ID, "user_id", REMOTE_ID, MEASUREMENT_TYPE, VALUE, TIMESTAMP_DAY, TIMESTAMP_ADDED, TIMESTAMP_DELETED, "remote_state" };

	/**
	 * LONG and DOUBLE are not SQLite storage classes. By SQLite's affinity rules LONG gets NUMERIC
	 * affinity and DOUBLE gets REAL, so a timestamp such as 86400000 is still stored as an
	 * integer.
	 */
	public static final String _SQL_CREATE = String.format("CREATE TABLE %s ("
			+ "	%s INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ "	%s LONG NOT NULL REFERENCES %s(%s) ON DELETE CASCADE ON UPDATE CASCADE,"
			+ "	%s LONG,"
			+ "	%s INTEGER NOT NULL,"
			+ "	%s DOUBLE,"
			+ "	%s LONG NOT NULL,"
			+ "	%s LONG,"
			+ "	%s LONG,"
			+ "	%s INTEGER NOT NULL DEFAULT 0"
			+ ");", _TABLE_NAME, ID, "user_id", "user_accounts", "user_id", REMOTE_ID, MEASUREMENT_TYPE, VALUE, TIMESTAMP_DAY, TIMESTAMP_ADDED, TIMESTAMP_DELETED, "remote_state");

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
