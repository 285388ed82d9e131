/*
 * Defines the quiz_categories table, where each row has a name, image URL and type text under a
 * partner. It also holds the content URI, the MIME type and an upgrade that only rebuilds the
 * table for versions before 4.
 */
package com.weltenex.database.tables;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.weltenex.database.BaseTable;

public class TableQuizCategories extends BaseTable {
    public static Uri _CONTENT_URI;
    public static final String _TABLE_NAME = "quiz_categories";
    public static final String ID = "_id";
    public static final String NAME = "name";
    public static final String IMAGE_URL = "image_url";
    public static final String TYPE = "type";
    public static final String _CONTENT_TYPE = "vnd.android.cursor.dir/vnd.com.weltenex.quiz_category";

    public static final String[] _ALL_FIELDS = new String[] { ID, "partner_id", NAME, IMAGE_URL, TYPE };

    /**
     * id is an INTEGER PRIMARY KEY, and all three text columns are NOT NULL.
     */
    public static final String _SQL_CREATE = String.format("CREATE TABLE %s (" + "	%s INTEGER PRIMARY KEY,"
            + "    %s INTEGER NOT NULL REFERENCES %s(%s) ON DELETE CASCADE ON UPDATE CASCADE," + "	%s TEXT NOT NULL," + "	%s TEXT NOT NULL,"
            + "	%s TEXT NOT NULL" + ");", _TABLE_NAME, ID, "partner_id", "partners", "_id", NAME, IMAGE_URL, TYPE);

    @Override
    public void setAuthority(String authority) {
        _CONTENT_URI = Uri.parse(String.format("content://%s/quiz_category", authority));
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
        // Dropping and recreating loses the table's rows; versions 4 and later leave the table
        // unchanged.
        if (oldVersion < 4) {
            db.execSQL(String.format("DROP TABLE IF EXISTS %s", _TABLE_NAME));
            db.execSQL(_SQL_CREATE);
        }
    }
}
