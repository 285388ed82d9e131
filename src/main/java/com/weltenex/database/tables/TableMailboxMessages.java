/*
 * Defines the mailbox messages table and the identifiers the shared base uses for it. Each message
 * belongs to a user account and cascades with it, while list_id, folder_id, supervisor_id and
 * reply_to_id are plain columns with no foreign key. remote_state is a bit set, so several pending
 * actions can sit in one value. onUpgrade recreates the table empty for databases below version 23
 * and leaves it alone afterwards.
 */
package com.weltenex.database.tables;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.weltenex.database.BaseTable;

/**
 * Mailbox messages of the user. remote_state bits: 1 to send, 4 to delete, 0x10000 read to push.
 */
public class TableMailboxMessages extends BaseTable {
	public static Uri _CONTENT_URI;
	public static final String _TABLE_NAME = "mailbox_messages";
	public static final String ID = "_id";
	public static final String LIST_ID = "list_id";
	public static final String FOLDER_ID = "folder_id";
	/**
	 * Unlike timestamp_created, which is LONG, timestamp is a TEXT column, so ordering by it
	 * compares strings.
	 */
	public static final String TIMESTAMP = "timestamp";
	public static final String TIMESTAMP_CREATED = "timestamp_created";
	public static final String SUBJECT = "subject";
	public static final String MESSAGE = "message";
	public static final String TEXT = "text";
	public static final String READ = "read";
	public static final String SUPERVISOR_ID = "supervisor_id";
	public static final String TYPE = "type";
	public static final String REPLY_TO_ID = "reply_to_id";
	public static final String _CONTENT_TYPE = "vnd.android.cursor.dir/vnd.com.weltenex.mailbox_message";

	/**
	 * Same order as the columns in _SQL_CREATE.
	 */
	public static final String[] _ALL_FIELDS = new String[] { ID, "user_id", LIST_ID, FOLDER_ID, TIMESTAMP, TIMESTAMP_CREATED, SUBJECT, MESSAGE, TEXT, READ, SUPERVISOR_ID, TYPE, REPLY_TO_ID, "remote_state" };

	/**
	 * read and remote_state both default to 0. Flags combine by bitwise OR: a message waiting to
	 * be sent that also has a read flag to push holds 1 | 0x10000 = 65537, and testing
	 * remote_state & 4 finds messages to delete whatever other bits are set.
	 */
	public static final String _SQL_CREATE = String.format("CREATE TABLE %s ("
			+ "	%s INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ "	%s LONG NOT NULL REFERENCES %s(%s) ON DELETE CASCADE ON UPDATE CASCADE,"
			+ "	%s LONG,"
			+ "	%s INTEGER,"
			+ "	%s TEXT,"
			+ "	%s LONG,"
			+ "	%s TEXT,"
			+ "	%s TEXT,"
			+ "	%s TEXT,"
			+ "	%s INTEGER NOT NULL DEFAULT 0,"
			+ "	%s LONG,"
			+ "	%s INTEGER,"
			+ "	%s LONG,"
			+ "	%s INTEGER NOT NULL DEFAULT 0"
			+ ");", _TABLE_NAME, ID, "user_id", "user_accounts", "user_id", LIST_ID, FOLDER_ID, TIMESTAMP, TIMESTAMP_CREATED, SUBJECT, MESSAGE, TEXT, READ, SUPERVISOR_ID, TYPE, REPLY_TO_ID, "remote_state");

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
