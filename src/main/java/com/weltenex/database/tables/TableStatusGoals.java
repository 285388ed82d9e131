/*
 * Declares the schema of a user-scoped goal table and exposes it through the BaseTable overrides.
 * The static _SQL_CREATE string is built once at class load, onCreate runs it on a fresh database,
 * and onUpgrade drops the table and runs it again for old versions. setAuthority must run before
 * getContentUri, because _CONTENT_URI stays null until then.
 */
package com.weltenex.database.tables;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.weltenex.database.BaseTable;

/**
 * Habit goals of the user with their status.
 */
public class TableStatusGoals extends BaseTable {
	/**
	 * Static, so one setAuthority call sets it for every instance; it is null until that call.
	 */
	public static Uri _CONTENT_URI;
	public static final String _TABLE_NAME = "status_goals";
	public static final String ID = "_id";
	public static final String STATUS = "status";
	public static final String TEXT = "text";
	public static final String TIMESTAMP_CREATED = "timestamp_created";
	public static final String TIMESTAMP_END = "timestamp_end";
	public static final String _CONTENT_TYPE = "vnd.android.cursor.dir/vnd.com.weltenex.status_goal";

	/**
	 * Same order as the columns in _SQL_CREATE.
	 */
	public static final String[] _ALL_FIELDS = new String[] { ID, "user_id", STATUS, TEXT, TIMESTAMP_CREATED, TIMESTAMP_END };

	/**
	 * user_id points at user_accounts.user_id, so when SQLite foreign key enforcement is on,
	 * deleting an account deletes its goals. TIMESTAMP_END is the only nullable column.
	 */
	public static final String _SQL_CREATE = String.format("CREATE TABLE %s ("
			+ "	%s INTEGER PRIMARY KEY,"
			+ "	%s LONG NOT NULL REFERENCES %s(%s) ON DELETE CASCADE ON UPDATE CASCADE,"
			+ "	%s INTEGER NOT NULL,"
			+ "	%s TEXT NOT NULL,"
			+ "	%s LONG NOT NULL,"
			+ "	%s LONG"
			+ ");", _TABLE_NAME, ID, "user_id", "user_accounts", "user_id", STATUS, TEXT, TIMESTAMP_CREATED, TIMESTAMP_END);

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
			// Dropping first lets the plain CREATE TABLE below succeed, since it has no IF NOT
			// EXISTS; every existing row is lost.
			db.execSQL(String.format("DROP TABLE IF EXISTS %s", _TABLE_NAME));
			db.execSQL(_SQL_CREATE);
		}
	}
}
