/*
 * Defines the SQLite table of activity articles: column-name constants, a CREATE statement built
 * from them, a content URI, a MIME type and schema steps. The URI sits in a static field shared by
 * every instance, and it stays null until setAuthority runs. onCreate builds the current schema in
 * one statement, and onUpgrade brings an older schema to that same shape.
 */
package com.weltenex.database.tables;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.weltenex.database.BaseTable;

public class TableActivityArticles extends BaseTable {
	public static Uri _CONTENT_URI;
	public static final String _TABLE_NAME = "activity_articles";
	public static final String TRACKED_ID_MAPPING = "tracked_id";
	public static final String CATEGORY_ID = "category_id";
	public static final String NAME = "name";
	public static final String IS_HIDDEN_FROM_SELFREPORTING = "is_hidden_from_self_reporting";
	public static final String ID = "_id";
	public static final String IMAGE_URL = "image_thumb_url";
	public static final String TRACKED_MINIMUM_SPEED_LIMIT = "tracked_minimum_speed_limit";
	public static final String LEVEL = "level";
	public static final String _CONTENT_TYPE = "vnd.android.cursor.dir/vnd.com.weltenex.activity_article";

	/**
	 * Lists five column names; the hidden flag, tracked id, image and speed-limit columns are not
	 * among them.
	 */
	public static final String[] _ALL_FIELDS = new String[] { ID, "partner_id", CATEGORY_ID, NAME, LEVEL };

	/**
	 * Placeholders fill in this order: table, id, partner_id with partners(_id), category_id with
	 * activity_article_categories(_id), then name, level, the hidden flag defaulting to 0, tracked
	 * id, image URL and speed limit.
	 */
	public static final String _SQL_CREATE = String
			.format(
					"CREATE TABLE %s ("
							+ "	%s INTEGER NOT NULL PRIMARY KEY,"
							+ "    %s INTEGER NOT NULL REFERENCES %s(%s) ON DELETE CASCADE ON UPDATE CASCADE,"
							+ "    %s INTEGER NOT NULL REFERENCES %s(%s) ON DELETE CASCADE ON UPDATE CASCADE,"
							+ "	%s TEXT NOT NULL," + "	%s INTEGER NOT NULL," + "	%s INTEGER DEFAULT 0,"
							+ "	%s INTEGER," + "	%s TEXT," + "	%s REAL" + ");", _TABLE_NAME, ID, "partner_id",
					"partners", "_id", CATEGORY_ID,
					"activity_article_categories", "_id", NAME, LEVEL,
					IS_HIDDEN_FROM_SELFREPORTING, TRACKED_ID_MAPPING, IMAGE_URL, TRACKED_MINIMUM_SPEED_LIMIT);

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
		// Before version 13 the table is dropped and rebuilt empty, so its rows are lost.
		if (oldVersion < 13) {
			db.execSQL(String.format("DROP TABLE IF EXISTS %s", _TABLE_NAME));
			db.execSQL(_SQL_CREATE);
			// Removes the user_content_timestamps row whose content_id is this table's name.
			db.execSQL(String.format("DELETE FROM %s WHERE %s='%s'", "user_content_timestamps",
					"content_id", _TABLE_NAME));
			// the recreated table already has the columns added below
			oldVersion = 23;
		}

		// Example: from 20 the three columns are added; from 12 the rebuild above has already set
		// oldVersion to 23, so this block is skipped.
		if (oldVersion < 23) {
			db.execSQL("ALTER TABLE " + _TABLE_NAME + " ADD COLUMN " + TRACKED_ID_MAPPING + " INTEGER");
			db.execSQL("ALTER TABLE " + _TABLE_NAME + " ADD COLUMN " + IMAGE_URL + " TEXT");
			db.execSQL("ALTER TABLE " + _TABLE_NAME + " ADD COLUMN " + TRACKED_MINIMUM_SPEED_LIMIT + " REAL");
		}
	}

}
