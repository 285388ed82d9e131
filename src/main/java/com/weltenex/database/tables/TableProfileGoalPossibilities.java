/*
 * Defines the table of goal choices, each tied to a partner row and carrying a label and a
 * weight-details flag, plus the URI and MIME type that refer to it. onCreate creates the table
 * from _SQL_CREATE, and onUpgrade rebuilds it only for databases older than version 23.
 * setAuthority fills the static URI that getContentUri returns.
 */
package com.weltenex.database.tables;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.weltenex.database.BaseTable;

/**
 * Goal choices offered in the profile, per partner.
 */
public class TableProfileGoalPossibilities extends BaseTable {
	public static Uri _CONTENT_URI;
	public static final String _TABLE_NAME = "profile_goal_possibilities";
	public static final String ID = "_id";
	public static final String REQUIRES_WEIGHT_DETAILS = "requires_weight_details";
	public static final String LABEL = "label";
	public static final String _CONTENT_TYPE = "vnd.android.cursor.dir/vnd.com.weltenex.profile_goal_possibility";

	/**
	 * Same order as the columns in _SQL_CREATE.
	 */
	public static final String[] _ALL_FIELDS = new String[] { ID, "partner_id", REQUIRES_WEIGHT_DETAILS, LABEL };

	/**
	 * _id has no AUTOINCREMENT, so an insert keeps any id it is given. requires_weight_details is
	 * 0 when an insert omits it. Deleting a partner removes its choices while SQLite foreign keys
	 * are on.
	 */
	public static final String _SQL_CREATE = String.format("CREATE TABLE %s ("
			+ "	%s INTEGER PRIMARY KEY,"
			+ "	%s INTEGER NOT NULL REFERENCES %s(%s) ON DELETE CASCADE ON UPDATE CASCADE,"
			+ "	%s INTEGER NOT NULL DEFAULT 0,"
			+ "	%s TEXT NOT NULL"
			+ ");", _TABLE_NAME, ID, "partner_id", "partners", "_id", REQUIRES_WEIGHT_DETAILS, LABEL);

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
