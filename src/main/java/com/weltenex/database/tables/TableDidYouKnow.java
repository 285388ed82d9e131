/*
 * Defines the did_you_know table: text entries with a partner foreign key and an optional category
 * type, plus the CREATE statement, content URI, MIME type and upgrade steps.
 */
package com.weltenex.database.tables;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.weltenex.database.BaseTable;

public class TableDidYouKnow extends BaseTable {
    public static Uri _CONTENT_URI;
    public static final String _TABLE_NAME = "did_you_know";
    public static final String TEXT = "text";
    public static final String ID = "_id";
    public static final String CATEGORY_TYPE = "category_type";
    public static final String _CONTENT_TYPE = "vnd.android.cursor.dir/vnd.com.weltenex.did_you_know";

    public static final String[] _ALL_FIELDS = new String[] { ID, "partner_id", TEXT, CATEGORY_TYPE };

    /**
     * The id is NOT NULL UNIQUE rather than a primary key; partner_id references partners(_id) and
     * cascades on delete and update.
     */
    public static final String _SQL_CREATE = String.format("CREATE TABLE %s ("
            + "    %s INTEGER NOT NULL UNIQUE," + "    %s INTEGER NOT NULL REFERENCES %s(%s) ON DELETE CASCADE ON UPDATE CASCADE,"
            + "	%s TEXT NOT NULL," + "	%s TEXT" + ");", _TABLE_NAME, ID, "partner_id", "partners", "_id", TEXT,
            CATEGORY_TYPE);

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
        // Before version 4 the table is rebuilt with category_type already in it, so oldVersion
        // jumps to 23 and the ALTER below is skipped.
        if (oldVersion < 4) {
            db.execSQL(String.format("DROP TABLE IF EXISTS %s", _TABLE_NAME));
            db.execSQL(_SQL_CREATE);
            oldVersion = 23;
        }

        // Example: from 10 only category_type is added; from 3 the rebuild above covers it.
        if (oldVersion < 13) {
            db.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s TEXT", _TABLE_NAME, CATEGORY_TYPE));
        }
    }
}
