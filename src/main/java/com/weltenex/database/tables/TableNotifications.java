/*
 * Defines the notifications table, where each row is tied through user_id to
 * user_accounts(user_id) and carries a category, type id, read flag, creation time and text
 * params. Upgrades create the table for versions before 9 and add the read column for version 9.
 */
package com.weltenex.database.tables;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.weltenex.database.BaseTable;

public class TableNotifications extends BaseTable {
	public static Uri _CONTENT_URI;
	public static final String _TABLE_NAME = "notifications";
	public static final String ID = "_id";
	public static final String CATEGORY = "category";
	public static final String TYPE_ID = "type_id";
	public static final String READ = "read";
	public static final String TIMESTAMP_CREATED = "timestamp_created";
	public static final String PARAMS = "params";
	public static final String _CONTENT_TYPE = "vnd.android.cursor.dir/vnd.com.weltenex.notifications";

	public static final String[] _ALL_FIELDS = new String[] { ID, "user_id", CATEGORY, TYPE_ID, READ, TIMESTAMP_CREATED, PARAMS };

	/**
	 * The id is declared NOT NULL with no default, so each insert has to supply it.
	 */
	public static final String _SQL_CREATE = String.format("CREATE TABLE %s ("
			+ "	%s LONG NOT NULL PRIMARY KEY," + "    %s LONG NOT NULL REFERENCES %s(%s) ON DELETE CASCADE ON UPDATE CASCADE,"
			+ "	%s INTEGER NOT NULL," + "	%s INTEGER NOT NULL,"
			+ "	%s INTEGER NOT NULL," + "	%s LONG NOT NULL," + "	%s TEXT NOT NULL" + ");", _TABLE_NAME, ID,
			"user_id", "user_accounts", "user_id", CATEGORY, TYPE_ID, READ,
			TIMESTAMP_CREATED, PARAMS);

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
		// Before version 9 the table is created with read already included, and oldVersion jumps
		// to 23 to skip the ALTER.
		if (oldVersion < 9) {
			db.execSQL(_SQL_CREATE);
			oldVersion = 23;
		}

		if (oldVersion < 10) {
			// The default of 1 fills read for existing rows, and the NOT NULL column needs it.
			// Example: from 9 only this runs; from 8 the create above covers it.
			db.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s INTEGER NOT NULL DEFAULT 1", _TABLE_NAME, READ));
		}
	}
}
