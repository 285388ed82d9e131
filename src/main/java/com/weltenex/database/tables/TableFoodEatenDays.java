/*
 * Declares a per-user, per-day table of food totals and limits and exposes it through the shared
 * table base. The five field columns default to 0, while the daily, minimum and maximum columns
 * and their remaining counterparts stay null when not given. Rows go with their user account
 * through the cascade. onUpgrade recreates the table empty only for databases below version 23.
 */
package com.weltenex.database.tables;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.weltenex.database.BaseTable;

/**
 * Per-day food totals of the user.
 */
public class TableFoodEatenDays extends BaseTable {
	public static Uri _CONTENT_URI;
	public static final String _TABLE_NAME = "food_eaten_days";
	public static final String ID = "_id";
	public static final String TIMESTAMP_DAY = "timestamp_day";
	/**
	 * These constants hold camel case column names such as "fieldBlue", unlike the snake case
	 * names of most other tables, so queries must use these exact strings.
	 */
	public static final String FIELD_BLUE = "fieldBlue";
	public static final String FIELD_RED = "fieldRed";
	public static final String FIELD_YELLOW = "fieldYellow";
	public static final String FIELD_GREEN = "fieldGreen";
	public static final String FIELD_PURPLE = "fieldPurple";
	public static final String DAILY = "daily";
	public static final String DAILY_LEFT = "dailyLeft";
	public static final String MINIMUM_BLUE = "minimumBlue";
	public static final String MINIMUM_BLUE_LEFT = "minimumBlueLeft";
	public static final String MAXIMUM_RED_PURPLE = "maximumRedPurple";
	public static final String MAXIMUM_RED_PURPLE_LEFT = "maximumRedPurpleLeft";
	public static final String BONUS_BLOCKS = "bonusBlocks";
	public static final String _CONTENT_TYPE = "vnd.android.cursor.dir/vnd.com.weltenex.food_eaten_day";

	/**
	 * Same order as the columns in _SQL_CREATE.
	 */
	public static final String[] _ALL_FIELDS = new String[] { ID, "user_id", TIMESTAMP_DAY, FIELD_BLUE, FIELD_RED, FIELD_YELLOW, FIELD_GREEN, FIELD_PURPLE, DAILY, DAILY_LEFT, MINIMUM_BLUE, MINIMUM_BLUE_LEFT, MAXIMUM_RED_PURPLE, MAXIMUM_RED_PURPLE_LEFT, BONUS_BLOCKS };

	/**
	 * String.format fills the placeholders in order: one for the table, one for _id, three for the
	 * user_id line and one for each of the 13 remaining columns, 18 in all against 18 arguments.
	 * Adding a column needs a placeholder and an argument at the matching position, because a
	 * missing argument makes String.format throw while the class is initialized. No UNIQUE
	 * constraint covers user_id and timestamp_day, so one day can have several rows.
	 */
	public static final String _SQL_CREATE = String.format("CREATE TABLE %s ("
			+ "	%s INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ "	%s LONG NOT NULL REFERENCES %s(%s) ON DELETE CASCADE ON UPDATE CASCADE,"
			+ "	%s LONG NOT NULL,"
			+ "	%s DOUBLE NOT NULL DEFAULT 0,"
			+ "	%s DOUBLE NOT NULL DEFAULT 0,"
			+ "	%s DOUBLE NOT NULL DEFAULT 0,"
			+ "	%s DOUBLE NOT NULL DEFAULT 0,"
			+ "	%s DOUBLE NOT NULL DEFAULT 0,"
			+ "	%s INTEGER,"
			+ "	%s DOUBLE,"
			+ "	%s INTEGER,"
			+ "	%s DOUBLE,"
			+ "	%s INTEGER,"
			+ "	%s DOUBLE,"
			+ "	%s DOUBLE"
			+ ");", _TABLE_NAME, ID, "user_id", "user_accounts", "user_id", TIMESTAMP_DAY, FIELD_BLUE, FIELD_RED, FIELD_YELLOW, FIELD_GREEN, FIELD_PURPLE, DAILY, DAILY_LEFT, MINIMUM_BLUE, MINIMUM_BLUE_LEFT, MAXIMUM_RED_PURPLE, MAXIMUM_RED_PURPLE_LEFT, BONUS_BLOCKS);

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
