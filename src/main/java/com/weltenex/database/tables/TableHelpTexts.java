/*
 * Defines the help texts table and gives the shared base its name, MIME type and URI. A row is
 * identified by the partner_id and controller_name pair. There is no _id column, so a cursor over
 * the table carries none unless the query selects SQLite's hidden rowid under that name. Rows are
 * deleted with their partner, and onUpgrade rebuilds the table empty when the old version is below
 * 23.
 */
package com.weltenex.database.tables;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.weltenex.database.BaseTable;

/**
 * Help texts per partner, keyed by the controller name they belong to.
 */
public class TableHelpTexts extends BaseTable {
	public static Uri _CONTENT_URI;
	public static final String _TABLE_NAME = "help_texts";
	public static final String CONTROLLER_NAME = "controller_name";
	public static final String TITLE = "title";
	public static final String CONTENT = "content";
	public static final String TIMESTAMP_CREATED = "timestamp_created";
	public static final String TIMESTAMP_MODIFIED = "timestamp_modified";
	public static final String _CONTENT_TYPE = "vnd.android.cursor.dir/vnd.com.weltenex.help_text";

	/**
	 * Same order as the columns in _SQL_CREATE.
	 */
	public static final String[] _ALL_FIELDS = new String[] { CONTROLLER_NAME, "partner_id", TITLE, CONTENT, TIMESTAMP_CREATED, TIMESTAMP_MODIFIED };

	/**
	 * The UNIQUE constraint allows one help text per controller for each partner; a second insert
	 * for the same pair fails unless a conflict algorithm such as REPLACE is used. title and
	 * content may be null.
	 */
	public static final String _SQL_CREATE = String.format("CREATE TABLE %s ("
			+ "	%s TEXT NOT NULL,"
			+ "	%s INTEGER NOT NULL REFERENCES %s(%s) ON DELETE CASCADE ON UPDATE CASCADE,"
			+ "	%s TEXT,"
			+ "	%s TEXT,"
			+ "	%s LONG,"
			+ "	%s LONG,"
			+ "	UNIQUE (%s, %s)"
			+ ");", _TABLE_NAME, CONTROLLER_NAME, "partner_id", "partners", "_id", TITLE, CONTENT, TIMESTAMP_CREATED, TIMESTAMP_MODIFIED, "partner_id", CONTROLLER_NAME);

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
