/*
 * Declares the routes table and its content URI. Each row gets a local AUTOINCREMENT _id, may
 * carry a remote_id that must be unique when present, and must reference a partners row. onUpgrade
 * steps through versions using a running currentVersion, so a table created fresh skips the column
 * addition meant for older ones.
 */
package com.weltenex.database.tables;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.weltenex.database.BaseTable;

public class TableRoutes extends BaseTable {
	public static final String _TABLE_NAME = "routes";

	public static final String ID = "_id";
	public static final String REMOTE_ID = "remote_id";
	public static final String TITLE = "title";
	public static final String TEXT = "text";
	public static final String POINTS = "points";
	public static final String START_LATITUDE = "start_latitude";
	public static final String START_LONGTIUDE = "start_longitude";
	public static final String LENGTH = "length";
	public static final String POINT_COUNT = "point_count";
	public static final String CREATOR_ID = "creator_id";
	public static final String TIMESTAMP_CREATED = "timestamp_created";

	/**
	 * partner_id and remote_state have no constants, so their literal names here must match those
	 * in _SQL_CREATE.
	 */
	public static final String[] _ALL_FIELDS = { ID, REMOTE_ID, "partner_id", TITLE, TEXT, POINTS, START_LATITUDE, START_LONGTIUDE, LENGTH, POINT_COUNT, CREATOR_ID, TIMESTAMP_CREATED, "remote_state" };

	/**
	 * AUTOINCREMENT stops SQLite from reusing the _id values of deleted rows. UNIQUE on remote_id
	 * still allows several rows with NULL there.
	 */
	public static final String _SQL_CREATE = String
			.format("CREATE TABLE %s ("
							+ "	%s INTEGER PRIMARY KEY AUTOINCREMENT,"
							+ "	%s LONG UNIQUE,"
							+ "    %s LONG NOT NULL REFERENCES %s(%s) ON DELETE CASCADE ON UPDATE CASCADE,"
							+ "	%s TEXT NOT NULL,"
							+ "	%s TEXT,"
							+ "	%s TEXT NOT NULL,"
							+ "	%s DOUBLE NOT NULL,"
							+ "	%s DOUBLE NOT NULL,"
							+ "	%s DOUBLE NOT NULL,"
							+ "	%s INTEGER NOT NULL,"
							+ "	%s LONG NOT NULL,"
							+ "	%s LONG NOT NULL,"
							+ "	%s INTEGER NOT NULL);", _TABLE_NAME,
					ID,
					REMOTE_ID,
                    "partner_id", "partners", "_id",
					TITLE,
					TEXT,
					POINTS,
					START_LATITUDE,
					START_LONGTIUDE,
					LENGTH,
					POINT_COUNT,
					CREATOR_ID,
					TIMESTAMP_CREATED,
					"remote_state");

	///////////////////////////////////////////////////////////////////////////
	// Abstract methods
	///////////////////////////////////////////////////////////////////////////
	public static final String _CONTENT_TYPE = "vnd.android.cursor.dir/vnd.com.weltenex.routes";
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
		// At version 11 the table is created and currentVersion jumps to 23, so the point_count
		// ALTER is skipped. At 12 only the ALTER runs, and at 13 or above nothing runs.
		int currentVersion = oldVersion;
		if (currentVersion < 12){
			// This creates the table without dropping it first and without IF NOT EXISTS, so it
			// expects no routes table before version 12; an existing one makes execSQL throw.
			db.execSQL(_SQL_CREATE);
			// Fresh table already has every column, skip the later steps
			currentVersion = 23;
		}
		if (currentVersion < 13){
			// The DEFAULT 0 lets existing rows satisfy NOT NULL when the column is added.
			db.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s INTEGER NOT NULL DEFAULT 0", _TABLE_NAME, POINT_COUNT));
		}
	}
}
