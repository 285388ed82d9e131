/*
 * Declares the viden_om_articles_categories table. Each row belongs to a partners row and may
 * point at a viden_om_article_groups row through group_id. _ALL_FIELDS lists five of the seven
 * columns and leaves out group_id and type, so queries using it don't return those two. The
 * content URI and MIME type come from the BaseTable overrides, and the static URI is null until
 * setAuthority runs.
 */
package com.weltenex.database.tables;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.weltenex.database.BaseTable;

public class TableVidenOmArticleCategories extends BaseTable {

	public static final String _TABLE_NAME = "viden_om_articles_categories";

	public static final String ID = "_id";
	public static final String NAME = "name";
	public static final String IMAGE_URL = "image_url";
	public static final String ORDER_BY = "order_by";
	public static final String TYPE = "type";
	public static final String GROUP_ID = "group_id";

	public static final String[] _ALL_FIELDS = {ID, "partner_id", NAME, IMAGE_URL, ORDER_BY};

	/**
	 * The seven columns need twelve %s placeholders, counting the table name and each referenced
	 * table and column. The arguments must stay in placeholder order.
	 */
	public static final String _SQL_CREATE = String
			.format("CREATE TABLE %s ("
							+ "	%s INTEGER PRIMARY KEY,"
							+ "    %s INTEGER NOT NULL REFERENCES %s(%s) ON DELETE CASCADE ON UPDATE CASCADE,"
							+ "    %s INTEGER REFERENCES %s(%s) ON DELETE CASCADE ON UPDATE CASCADE,"
							+ "	%s TEXT NOT NULL,"
							+ "	%s TEXT,"
							+ "	%s TEXT,"
							+ "	%s INTEGER NOT NULL);", _TABLE_NAME,
					ID,
					"partner_id", "partners", "_id",
					GROUP_ID, "viden_om_article_groups", "_id",
					NAME,
					TYPE,
					IMAGE_URL,
					ORDER_BY);
	///////////////////////////////////////////////////////////////////////////
	// Abstract methods
	///////////////////////////////////////////////////////////////////////////
	public static final String _CONTENT_TYPE = "vnd.android.cursor.dir/vnd.com.weltenex.viden_om_articles_category";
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
		// From version 3 the table is rebuilt with group_id and type, and currentVersion jumps to
		// 23. From 4 to 12 both columns are added by ALTER, and from 13 on nothing runs.
		int currentVersion = oldVersion;
        if (currentVersion < 4){
            db.execSQL(String.format("DROP TABLE IF EXISTS %s", _TABLE_NAME));
            db.execSQL(_SQL_CREATE);
            // Fresh table already has every column, skip the later steps
            currentVersion = 23;
        }
		if (currentVersion < 13){
			// Both added columns are nullable with no default, so existing rows get NULL in
			// group_id and type.
			db.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s INTEGER REFERENCES %s(%s) ON DELETE CASCADE ON UPDATE CASCADE", _TABLE_NAME, GROUP_ID, "viden_om_article_groups", "_id"));
			db.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s TEXT", _TABLE_NAME, TYPE));
		}
    }
}
