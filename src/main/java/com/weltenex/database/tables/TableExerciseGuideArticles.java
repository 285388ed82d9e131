/*
 * Declares the exercise guide articles table and the identifiers used to query it through the
 * content provider. Every article belongs to a partner row, and deleting or renumbering that
 * partner's _id deletes or updates the article rows through the cascades. onCreate creates the
 * table, onUpgrade recreates it empty for versions below 23, and later upgrades leave it alone.
 */
package com.weltenex.database.tables;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.weltenex.database.BaseTable;

/**
 * Exercise guide articles per category.
 */
public class TableExerciseGuideArticles extends BaseTable {
	public static Uri _CONTENT_URI;
	public static final String _TABLE_NAME = "exercise_guide_articles";
	public static final String ID = "_id";
	/**
	 * The column name is the camel case "categoryId", unlike the snake case names of the other
	 * columns, and queries must use it exactly.
	 */
	public static final String CATEGORY_ID = "categoryId";
	public static final String TITLE = "title";
	public static final String TEXT = "text";
	public static final String VIDEO_URL = "video_url";
	public static final String RATING = "rating";
	public static final String TIMESTAMP_MODIFIED = "timestamp_modified";
	public static final String _CONTENT_TYPE = "vnd.android.cursor.dir/vnd.com.weltenex.exercise_guide_article";

	/**
	 * Same order as the columns in _SQL_CREATE.
	 */
	public static final String[] _ALL_FIELDS = new String[] { ID, "partner_id", CATEGORY_ID, TITLE, TEXT, VIDEO_URL, RATING, TIMESTAMP_MODIFIED };

	/**
	 * categoryId is a plain NOT NULL integer with no foreign key, so an article can hold a
	 * category id that has no row anywhere. rating is DOUBLE, which SQLite stores with REAL
	 * affinity.
	 */
	public static final String _SQL_CREATE = String.format("CREATE TABLE %s ("
			+ "	%s INTEGER PRIMARY KEY,"
			+ "	%s INTEGER NOT NULL REFERENCES %s(%s) ON DELETE CASCADE ON UPDATE CASCADE,"
			+ "	%s INTEGER NOT NULL,"
			+ "	%s TEXT NOT NULL,"
			+ "	%s TEXT,"
			+ "	%s TEXT,"
			+ "	%s DOUBLE,"
			+ "	%s LONG"
			+ ");", _TABLE_NAME, ID, "partner_id", "partners", "_id", CATEGORY_ID, TITLE, TEXT, VIDEO_URL, RATING, TIMESTAMP_MODIFIED);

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
