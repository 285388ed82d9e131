/*
 * Defines the geo_activity_points table of location samples: latitude, longitude, accuracy, speed,
 * a timestamp and activity_parent_guess. It also holds the content URI and MIME type. Its upgrade
 * step does nothing, so the table keeps whatever shape it already has.
 */
package com.weltenex.database.tables;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.weltenex.database.BaseTable;

public class TableGeoActivityPoints extends BaseTable {
	public static final String _TABLE_NAME = "geo_activity_points";
	public static final String LAT = "latitude";
	public static final String LON = "longitude";
	public static final String ACCURACY = "accuracy";
	public static final String SPEED = "speed";
	public static final String TIMESTAMP = "timestamp_for_geo";
	public static final String ACTIVITY_PARENT = "activity_parent_guess";
	public static Uri _CONTENT_URI;
	public static final String _CONTENT_TYPE = "vnd.android.cursor.dir/vnd.com.weltenex.geo_activity_points";

	/**
	 * Holds no column names.
	 */
	public static final String[] _ALL_FIELDS = new String[] {};

	/**
	 * Written as a literal rather than built from the constants, so renaming a constant does not
	 * change the schema; each name has to be matched by hand.
	 */
	public static final String _SQL_CREATE = "CREATE TABLE geo_activity_points (" + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ "latitude DOUBLE," + "longitude DOUBLE," + "accuracy DOUBLE," + "speed DOUBLE," + "timestamp_for_geo INTEGER,"
			+ "activity_parent_guess INTEGER);";

	@Override
	public void setAuthority(String authority) {
		_CONTENT_URI = Uri.parse(String.format("content://%s/%s", authority, "geoactivitypoints"));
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
	}

}
