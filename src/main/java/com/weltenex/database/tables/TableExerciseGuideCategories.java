/*
 * Defines the exercise guide categories table for the shared table base. Unlike the sibling
 * tables, onUpgrade never drops it: on every upgrade it only creates the table if it is absent.
 * Existing rows therefore survive, and a changed _SQL_CREATE does not alter a table that already
 * exists.
 */
package com.weltenex.database.tables;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.weltenex.database.BaseTable;

/**
 * Categories of exercise guide articles, filled by the exercise guide sync. Rows reference
 * partners and are deleted with them.
 */
public class TableExerciseGuideCategories extends BaseTable {
	public static Uri _CONTENT_URI;
	public static final String _TABLE_NAME = "exercise_guide_categories";
	public static final String ID = "_id";
	public static final String NAME = "name";
	public static final String IMAGE_URL = "image_url";
	public static final String _CONTENT_TYPE = "vnd.android.cursor.dir/vnd.com.weltenex.exercise_guide_categories";

	/**
	 * Order matches _SQL_CREATE, with partner_id last.
	 */
	public static final String[] _ALL_FIELDS = new String[] { ID, NAME, IMAGE_URL, "partner_id" };

	public static final String _SQL_CREATE = String.format("CREATE TABLE %s (" + "	%s INTEGER NOT NULL PRIMARY KEY,"
			+ "	%s TEXT NOT NULL," + "	%s TEXT,"
			+ "	%s INTEGER NOT NULL REFERENCES %s(%s) ON DELETE CASCADE ON UPDATE CASCADE" + ");", _TABLE_NAME, ID, NAME,
			IMAGE_URL, "partner_id", "partners", "_id");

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
		// Cuts the leading "CREATE TABLE " and prefixes "CREATE TABLE IF NOT EXISTS ", turning
		// "CREATE TABLE exercise_guide_categories (...)" into "CREATE TABLE IF NOT EXISTS
		// exercise_guide_categories (...)". This depends on _SQL_CREATE starting with exactly that
		// prefix.
		db.execSQL(String.format("CREATE TABLE IF NOT EXISTS %s", _SQL_CREATE.substring("CREATE TABLE ".length())));
	}
}
