/*
 * Declares a key/value settings table that stores a timestamp on each row, plus its content URI
 * and MIME type. The table has no primary key or unique constraint, so the same key can appear on
 * several rows unless writers prevent it.
 */
package com.weltenex.database.tables;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

import com.weltenex.database.BaseTable;

public class TableSettings extends BaseTable {
	public static final String _TABLE_NAME = "settings";

	public static final String KEY = "key";
	public static final String VALUE = "value";
	public static final String TIMESTAMP = "timestamp";

	public static final String[] _ALL_FIELDS = { KEY, VALUE, TIMESTAMP };

	public static final String _SQL_CREATE = String
			.format("CREATE TABLE %s ("
							+ "	%s TEXT NOT NULL,"
							+ "	%s TEXT NOT NULL,"
							+ "	%s LONG NOT NULL);", _TABLE_NAME,
							KEY,
							VALUE,
							TIMESTAMP);
	///////////////////////////////////////////////////////////////////////////
	// Abstract methods
	///////////////////////////////////////////////////////////////////////////
	public static final String _CONTENT_TYPE = "vnd.android.cursor.dir/vnd.com.weltenex.setting";
	public static Uri _CONTENT_URI;

	@Override
	public void setAuthority(final String authority) {
		_CONTENT_URI = Uri.parse( String.format("content://%s/%s", authority, _TABLE_NAME) );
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
		// Databases older than version 17 get the table created. Any failure, such as the table
		// already existing, is logged with an empty tag and message and then swallowed, so the
		// rest of the upgrade goes on.
		if (oldVersion < 17){
			try{
				db.execSQL(_SQL_CREATE);
			}catch (Exception e){
				Log.e("", "", e);
			}
		}
	}
}
