/*
 * Defines the table of food entries the user logged, one row per entry with its amount, the five
 * color quantities and its day. Each row belongs to a user account and is deleted with it through
 * the cascade. The static _CONTENT_URI is set only by setAuthority, so that call must come before
 * getContentUri or any direct use of the field. onUpgrade rebuilds the table empty from versions
 * below 23 and does nothing afterwards.
 */
package com.weltenex.database.tables;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.weltenex.database.BaseTable;

/**
 * Food registered by the user. list_id is the server id (null until pushed); remote_state 1 new, 2 changed, 4 deleted.
 */
public class TableFoodEaten extends BaseTable {
	public static Uri _CONTENT_URI;
	public static final String _TABLE_NAME = "food_eaten";
	public static final String ID = "_id";
	public static final String LIST_ID = "list_id";
	public static final String FOOD_ID = "food_id";
	public static final String AMOUNT = "amount";
	public static final String BLUE = "blue";
	public static final String RED = "red";
	public static final String YELLOW = "yellow";
	public static final String GREEN = "green";
	public static final String PURPLE = "purple";
	public static final String TIMESTAMP_DAY = "timestamp_day";
	public static final String TIMESTAMP_ADDED = "timestamp_added";
	public static final String TIMESTAMP_MODIFIED = "timestamp_modified";
	public static final String _CONTENT_TYPE = "vnd.android.cursor.dir/vnd.com.weltenex.food_eaten";

	/**
	 * Same order as the columns in _SQL_CREATE.
	 */
	public static final String[] _ALL_FIELDS = new String[] { ID, "user_id", LIST_ID, FOOD_ID, AMOUNT, BLUE, RED, YELLOW, GREEN, PURPLE, TIMESTAMP_DAY, TIMESTAMP_ADDED, TIMESTAMP_MODIFIED, "remote_state" };

	/**
	 * food_id has no foreign key, so it is not checked against any food table. amount is required.
	 * The five color columns default to 0, so an entry that gives only blue = 2.5 stores 2.5 and
	 * four zeros. timestamp_day is required, while timestamp_added and timestamp_modified may be
	 * null.
	 */
	public static final String _SQL_CREATE = String.format("CREATE TABLE %s ("
			+ "	%s INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ "	%s LONG NOT NULL REFERENCES %s(%s) ON DELETE CASCADE ON UPDATE CASCADE,"
			+ "	%s LONG,"
			+ "	%s INTEGER NOT NULL,"
			+ "	%s DOUBLE NOT NULL,"
			+ "	%s DOUBLE NOT NULL DEFAULT 0,"
			+ "	%s DOUBLE NOT NULL DEFAULT 0,"
			+ "	%s DOUBLE NOT NULL DEFAULT 0,"
			+ "	%s DOUBLE NOT NULL DEFAULT 0,"
			+ "	%s DOUBLE NOT NULL DEFAULT 0,"
			+ "	%s LONG NOT NULL,"
			+ "	%s LONG,"
			+ "	%s LONG,"
			+ "	%s INTEGER NOT NULL DEFAULT 0"
			+ ");", _TABLE_NAME, ID, "user_id", "user_accounts", "user_id", LIST_ID, FOOD_ID, AMOUNT, BLUE, RED, YELLOW, GREEN, PURPLE, TIMESTAMP_DAY, TIMESTAMP_ADDED, TIMESTAMP_MODIFIED, "remote_state");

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
