package com.weltenex.database.tables;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.weltenex.database.BaseTable;

/**
 * One row per account logged in on this device. user_id is the primary key, so user-scoped tables can reference it.
 */
public class TableUserAccounts extends BaseTable {
	public static Uri _CONTENT_URI;
	public static final String _TABLE_NAME = "user_accounts";
	public static final String USERNAME = "username";
	public static final String HASHED_PASSWORD = "hashed_password";
	public static final String LOGIN_PROFILE_JSON = "login_profile_json";
	public static final String _CONTENT_TYPE = "vnd.android.cursor.dir/vnd.com.weltenex.user_account";

	/**
	 * Same order as the columns in _SQL_CREATE.
	 */
	public static final String[] _ALL_FIELDS = new String[] { "user_id", USERNAME, HASHED_PASSWORD, "partner_id", LOGIN_PROFILE_JSON };

	public static final String _SQL_CREATE = String.format("CREATE TABLE %s ("
			+ "	%s LONG NOT NULL PRIMARY KEY,"
			+ "	%s TEXT NOT NULL,"
			+ "	%s TEXT NOT NULL,"
			+ "	%s INTEGER NOT NULL REFERENCES %s(%s) ON DELETE CASCADE ON UPDATE CASCADE,"
			+ "	%s TEXT NOT NULL"
			+ ");", _TABLE_NAME, "user_id", USERNAME, HASHED_PASSWORD, "partner_id", "partners", "_id", LOGIN_PROFILE_JSON);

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
