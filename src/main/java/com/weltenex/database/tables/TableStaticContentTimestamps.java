package com.weltenex.database.tables;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.weltenex.database.BaseTable;

/**
 * When each kind of partner content was last synchronized; one row per partner and content id.
 */
public class TableStaticContentTimestamps extends BaseTable {
	public static Uri _CONTENT_URI;
	public static final String _TABLE_NAME = "static_content_timestamps";
	public static final String CONTENT_ID = "content_id";
	public static final String TIMESTAMP_LAST_UPDATED = "timestamp_last_updated";
	public static final String _CONTENT_TYPE = "vnd.android.cursor.dir/vnd.com.weltenex.static_content_timestamp";

	/**
	 * Same order as the columns in _SQL_CREATE.
	 */
	public static final String[] _ALL_FIELDS = new String[] { CONTENT_ID, "partner_id", TIMESTAMP_LAST_UPDATED };

	public static final String _SQL_CREATE = String.format("CREATE TABLE %s ("
			+ "	%s TEXT NOT NULL,"
			+ "	%s INTEGER NOT NULL REFERENCES %s(%s) ON DELETE CASCADE ON UPDATE CASCADE,"
			+ "	%s LONG NOT NULL,"
			+ "	UNIQUE (%s, %s)"
			+ ");", _TABLE_NAME, CONTENT_ID, "partner_id", "partners", "_id", TIMESTAMP_LAST_UPDATED, "partner_id", CONTENT_ID);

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
