/*
 * Defines the SQLite table that keeps a named text object per partner, together with the time it
 * was downloaded. It also supplies the URI and MIME type that refer to the table. onCreate creates
 * the table from _SQL_CREATE and onUpgrade rebuilds it for old versions. getContentUri only gives
 * a URI after setAuthority has filled the shared static field.
 */
package com.weltenex.database.tables;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.weltenex.database.BaseTable;

/**
 * Named JSON objects per partner, as stored by ContentHelper.putStaticObject.
 */
public class TableObjects extends BaseTable {
	public static Uri _CONTENT_URI;
	public static final String _TABLE_NAME = "objects";
	public static final String NAME = "name";
	public static final String OBJECT = "object";
	public static final String TIMESTAMP_DOWNLOADED = "timestamp_downloaded";
	public static final String _CONTENT_TYPE = "vnd.android.cursor.dir/vnd.com.weltenex.object";

	/**
	 * Same order as the columns in _SQL_CREATE.
	 */
	public static final String[] _ALL_FIELDS = new String[] { NAME, "partner_id", OBJECT, TIMESTAMP_DOWNLOADED };

	/**
	 * No primary key is declared, so rows are keyed by SQLite's implicit rowid. The UNIQUE pair
	 * allows one object per name per partner: a second insert for partner 5 and name "x" fails on
	 * the constraint unless the insert uses a replacing conflict rule.
	 */
	public static final String _SQL_CREATE = String.format("CREATE TABLE %s ("
			+ "	%s TEXT NOT NULL,"
			+ "	%s INTEGER NOT NULL REFERENCES %s(%s) ON DELETE CASCADE ON UPDATE CASCADE,"
			+ "	%s TEXT NOT NULL,"
			+ "	%s LONG NOT NULL,"
			+ "	UNIQUE (%s, %s)"
			+ ");", _TABLE_NAME, NAME, "partner_id", "partners", "_id", OBJECT, TIMESTAMP_DOWNLOADED, "partner_id", NAME);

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
