/*
 * Defines the activity_article_categories table for the content provider, with one row per
 * category of a partner and the same URI, create and upgrade hooks as the other tables.
 */
package com.weltenex.database.tables;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.weltenex.database.BaseTable;

/**
 * Activity categories per partner. Activity articles reference them.
 */
public class TableActivityArticleCategories extends BaseTable {
	public static Uri _CONTENT_URI;
	public static final String _TABLE_NAME = "activity_article_categories";
	public static final String ID = "_id";
	public static final String NAME = "name";
	public static final String IMAGE_URL = "image_url";
	public static final String _CONTENT_TYPE = "vnd.android.cursor.dir/vnd.com.weltenex.activity_article_category";

	/**
	 * Same order as the columns in _SQL_CREATE.
	 */
	public static final String[] _ALL_FIELDS = new String[] { ID, "partner_id", NAME, IMAGE_URL };

	/**
	 * The id is INTEGER PRIMARY KEY without AUTOINCREMENT, so an insert may supply its own id.
	 * Name is required and image_url may be null. partner_id references partners(_id), and deletes
	 * and updates cascade only while SQLite foreign key enforcement is on.
	 */
	public static final String _SQL_CREATE = String.format("CREATE TABLE %s ("
			+ "	%s INTEGER PRIMARY KEY,"
			+ "	%s INTEGER NOT NULL REFERENCES %s(%s) ON DELETE CASCADE ON UPDATE CASCADE,"
			+ "	%s TEXT NOT NULL,"
			+ "	%s TEXT"
			+ ");", _TABLE_NAME, ID, "partner_id", "partners", "_id", NAME, IMAGE_URL);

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
			// IF EXISTS lets the drop run where the table was never created; any stored categories
			// are lost.
			db.execSQL(String.format("DROP TABLE IF EXISTS %s", _TABLE_NAME));
			db.execSQL(_SQL_CREATE);
		}
	}
}
