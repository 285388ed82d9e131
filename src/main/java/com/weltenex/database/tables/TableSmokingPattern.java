package com.weltenex.database.tables;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.weltenex.database.BaseTable;

/**
 * Cigarettes registered by the user, one row per cigarette. remote_state 1 marks a row to push.
 */
public class TableSmokingPattern extends BaseTable {
	public static Uri _CONTENT_URI;
	public static final String _TABLE_NAME = "smoking_pattern";
	public static final String ID = "_id";
	public static final String TIMESTAMP_SMOKED = "timestamp_smoked";
	public static final String _CONTENT_TYPE = "vnd.android.cursor.dir/vnd.com.weltenex.smoking_pattern";

	/**
	 * Same order as the columns in _SQL_CREATE.
	 */
	public static final String[] _ALL_FIELDS = new String[] { ID, "user_id", TIMESTAMP_SMOKED, "remote_state" };

	public static final String _SQL_CREATE = String.format("CREATE TABLE %s ("
			+ "	%s INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ "	%s LONG NOT NULL REFERENCES %s(%s) ON DELETE CASCADE ON UPDATE CASCADE,"
			+ "	%s LONG NOT NULL,"
			+ "	%s INTEGER NOT NULL DEFAULT 0"
			+ ");", _TABLE_NAME, ID, "user_id", "user_accounts", "user_id", TIMESTAMP_SMOKED, "remote_state");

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
