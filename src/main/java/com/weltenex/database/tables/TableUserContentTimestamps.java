package com.weltenex.database.tables;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.weltenex.database.BaseTable;

/**
 * When each kind of user content was last synchronized; one row per user and content id.
 */
public class TableUserContentTimestamps extends BaseTable {
	public static Uri _CONTENT_URI;
	public static final String _TABLE_NAME = "user_content_timestamps";
	public static final String CONTENT_ID = "content_id";
	public static final String TIMESTAMP_LAST_UPDATED = "timestamp_last_updated";
	public static final String _CONTENT_TYPE = "vnd.android.cursor.dir/vnd.com.weltenex.user_content_timestamp";

	/**
	 * Same order as the columns in _SQL_CREATE.
	 */
	public static final String[] _ALL_FIELDS = new String[] { "user_id", CONTENT_ID, TIMESTAMP_LAST_UPDATED };

	public static final String _SQL_CREATE = String.format("CREATE TABLE %s ("
			+ "	%s LONG NOT NULL REFERENCES %s(%s) ON DELETE CASCADE ON UPDATE CASCADE,"
			+ "	%s TEXT NOT NULL,"
			+ "	%s LONG NOT NULL,"
			+ "	UNIQUE (%s, %s)"
			+ ");", _TABLE_NAME, "user_id", "user_accounts", "user_id", CONTENT_ID, TIMESTAMP_LAST_UPDATED, "user_id", CONTENT_ID);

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
