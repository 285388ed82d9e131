/*
 * Declares the video group table, where each group has a partner, a type_id, a title, image,
 * thumbnail and web URLs, an order_by sort value and a modification time. partner_id is the only
 * enforced reference; type_id is stored without a foreign key. BaseTable callers read the name,
 * MIME type and URI from the overrides and run onCreate or onUpgrade with the static statement.
 */
package com.weltenex.database.tables;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.weltenex.database.BaseTable;

/**
 * Video groups per type.
 */
public class TableVideoGroups extends BaseTable {
	public static Uri _CONTENT_URI;
	public static final String _TABLE_NAME = "video_groups";
	public static final String ID = "_id";
	public static final String TYPE_ID = "type_id";
	public static final String TITLE = "title";
	public static final String IMAGE_URL = "image_url";
	public static final String THUMB_URL = "thumb_url";
	public static final String WEB_URL = "web_url";
	public static final String ORDER_BY = "order_by";
	public static final String TIMESTAMP_MODIFIED = "timestamp_modified";
	public static final String _CONTENT_TYPE = "vnd.android.cursor.dir/vnd.com.weltenex.video_group";

	/**
	 * Same order as the columns in _SQL_CREATE.
	 */
	public static final String[] _ALL_FIELDS = new String[] { ID, "partner_id", TYPE_ID, TITLE, IMAGE_URL, THUMB_URL, WEB_URL, ORDER_BY, TIMESTAMP_MODIFIED };

	/**
	 * Only partner rows cascade here. When changing columns, keep _ALL_FIELDS, the placeholders
	 * and the argument list in the same order, because String.format fills placeholders strictly
	 * by position.
	 */
	public static final String _SQL_CREATE = String.format("CREATE TABLE %s ("
			+ "	%s INTEGER PRIMARY KEY,"
			+ "	%s INTEGER NOT NULL REFERENCES %s(%s) ON DELETE CASCADE ON UPDATE CASCADE,"
			+ "	%s INTEGER,"
			+ "	%s TEXT,"
			+ "	%s TEXT,"
			+ "	%s TEXT,"
			+ "	%s TEXT,"
			+ "	%s INTEGER,"
			+ "	%s LONG"
			+ ");", _TABLE_NAME, ID, "partner_id", "partners", "_id", TYPE_ID, TITLE, IMAGE_URL, THUMB_URL, WEB_URL, ORDER_BY, TIMESTAMP_MODIFIED);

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
			// The drop comes before recreation so that the unconditional CREATE TABLE does not
			// meet an existing table.
			db.execSQL(String.format("DROP TABLE IF EXISTS %s", _TABLE_NAME));
			db.execSQL(_SQL_CREATE);
		}
	}
}
