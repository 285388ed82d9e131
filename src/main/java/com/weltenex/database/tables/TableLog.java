/*
 * Defines the sync log table and a static helper that appends one message through a
 * ContentProviderClient. The helper posts to the static _CONTENT_URI, which exists only after
 * setAuthority has run on an instance, so the authority must be set before the first log write.
 * AUTOINCREMENT gives each row a larger id than any earlier row. onUpgrade drops the log for
 * databases below version 23.
 */
package com.weltenex.database.tables;

import android.content.ContentProviderClient;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.RemoteException;

import com.weltenex.database.BaseTable;

/**
 * Messages written by the sync adapter after a synchronization.
 */
public class TableLog extends BaseTable {
	public static Uri _CONTENT_URI;
	public static final String _TABLE_NAME = "log";
	public static final String ID = "_id";
	public static final String TIMESTAMP = "timestamp";
	public static final String MESSAGE = "message";
	public static final String _CONTENT_TYPE = "vnd.android.cursor.dir/vnd.com.weltenex.log";

	/**
	 * Same order as the columns in _SQL_CREATE.
	 */
	public static final String[] _ALL_FIELDS = new String[] { ID, TIMESTAMP, MESSAGE };

	public static final String _SQL_CREATE = String.format("CREATE TABLE %s ("
			+ "	%s INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ "	%s LONG NOT NULL,"
			+ "	%s TEXT NOT NULL"
			+ ");", _TABLE_NAME, ID, TIMESTAMP, MESSAGE);

	/**
	 * Adds one log row stamped with the current time.
	 */
	public static void insert(ContentProviderClient provider, String message) throws RemoteException {
		// A capacity of 2 fits the two values put below; _id is left for SQLite to assign.
		final ContentValues values = new ContentValues(2);
		// Milliseconds since the epoch, stored in the LONG timestamp column.
		values.put(TIMESTAMP, System.currentTimeMillis());
		values.put(MESSAGE, message);
		// A RemoteException from the provider passes on to the caller, and the returned row URI is
		// discarded.
		provider.insert(_CONTENT_URI, values);
	}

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
