/*
 * Defines the news table: title, text, an HTML body, two image URLs and an added timestamp per
 * partner, plus the CREATE statement, content URI, MIME type and upgrades. Upgrades rebuild the
 * table for very old versions and otherwise add the HTML and image columns in place.
 */
package com.weltenex.database.tables;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.weltenex.database.BaseTable;

public class TableNews extends BaseTable {
	public static Uri _CONTENT_URI;
	public static final String _TABLE_NAME = "news";
	public static final String TITLE = "title";
	public static final String TEXT = "text";
	public static final String HTML = "html";
	public static final String ID = "_id";
	public static final String TIMESTAMP_ADDED = "timestamp_added";
	public static final String THUMB_URL = "thumb_url";
	public static final String IMAGE_URL = "image_url";
	public static final String _CONTENT_TYPE = "vnd.android.cursor.dir/vnd.com.weltenex.news";

	public static final String[] _ALL_FIELDS = new String[] { ID, "partner_id", TITLE, TEXT, HTML, THUMB_URL, IMAGE_URL, TIMESTAMP_ADDED };

	/**
	 * id is NOT NULL UNIQUE; title, text and html are required, the two URLs are optional, and
	 * timestamp_added is a required LONG.
	 */
	public static final String _SQL_CREATE = String.format("CREATE TABLE %s ("

				+ "	%s INTEGER NOT NULL UNIQUE,"
				+ "    %s INTEGER NOT NULL REFERENCES %s(%s) ON DELETE CASCADE ON UPDATE CASCADE,"

				+ "	%s TEXT NOT NULL," + "	%s TEXT NOT NULL," + "	%s TEXT NOT NULL," + "	%s TEXT,"
				+ "	%s TEXT," + "	%s LONG NOT NULL" +

				");",

				_TABLE_NAME,

				ID, "partner_id", "partners", "_id",

				TITLE, TEXT, HTML, THUMB_URL, IMAGE_URL, TIMESTAMP_ADDED);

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
		// Before version 4 the table is rebuilt with every current column, so oldVersion jumps to
		// 23 and the ALTERs below are skipped.
		if (oldVersion < 4) {
			db.execSQL(String.format("DROP TABLE IF EXISTS %s", _TABLE_NAME));
			db.execSQL(_SQL_CREATE);
			oldVersion = 23;
		}

		if (oldVersion < 14) {
			// SQLite lets ADD COLUMN add a NOT NULL column only when it has a non-null default, so
			// existing rows get an empty html string.
			db.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s TEXT NOT NULL DEFAULT ''", _TABLE_NAME, HTML));
			db.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s TEXT", _TABLE_NAME, THUMB_URL));
			db.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s TEXT", _TABLE_NAME, IMAGE_URL));

			// Clears the static_content_timestamps row keyed by this table's name. Example: from
			// 13 all three columns are added and that row is removed.
			db.execSQL(String.format("DELETE FROM %s WHERE %s='%s'", "static_content_timestamps",
					"content_id", _TABLE_NAME));
		}
	}
}
