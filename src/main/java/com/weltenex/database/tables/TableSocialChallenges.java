/*
 * Defines the table of the user's social challenges and the URI and MIME type that refer to it.
 * Rows hang off a user_accounts row and are removed with it while foreign keys are on. onCreate
 * builds the table from _SQL_CREATE, and onUpgrade rebuilds it for versions before 23.
 * setAuthority sets the static URI that getContentUri hands back.
 */
package com.weltenex.database.tables;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.weltenex.database.BaseTable;

/**
 * Challenges sent and received by the user (user_id), with the server id in remote_id.
 */
public class TableSocialChallenges extends BaseTable {
	public static Uri _CONTENT_URI;
	public static final String _TABLE_NAME = "social_challenges";
	public static final String ID = "_id";
	public static final String REMOTE_ID = "remote_id";
	public static final String SENDER_ID = "sender_id";
	public static final String RECEIVER_ID = "receiver_id";
	public static final String STATUS = "status";
	public static final String TEXT = "text";
	public static final String TIMESTAMP_CREATED = "timestamp_created";
	public static final String _CONTENT_TYPE = "vnd.android.cursor.dir/vnd.com.weltenex.social_challenge";

	/**
	 * Same order as the columns in _SQL_CREATE.
	 */
	public static final String[] _ALL_FIELDS = new String[] { ID, "user_id", REMOTE_ID, SENDER_ID, RECEIVER_ID, STATUS, TEXT, TIMESTAMP_CREATED };

	/**
	 * sender_id and receiver_id are required but carry no foreign key, so they can name users
	 * without a local account row. remote_id, text and timestamp_created may be null, and status
	 * is 0 when an insert omits it. _id uses AUTOINCREMENT, so ids of deleted rows are not handed
	 * out again.
	 */
	public static final String _SQL_CREATE = String.format("CREATE TABLE %s ("
			+ "	%s INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ "	%s LONG NOT NULL REFERENCES %s(%s) ON DELETE CASCADE ON UPDATE CASCADE,"
			+ "	%s LONG,"
			+ "	%s LONG NOT NULL,"
			+ "	%s LONG NOT NULL,"
			+ "	%s INTEGER NOT NULL DEFAULT 0,"
			+ "	%s TEXT,"
			+ "	%s LONG"
			+ ");", _TABLE_NAME, ID, "user_id", "user_accounts", "user_id", REMOTE_ID, SENDER_ID, RECEIVER_ID, STATUS, TEXT, TIMESTAMP_CREATED);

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
