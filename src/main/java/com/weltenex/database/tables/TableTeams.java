/*
 * Declares the teams table, in which each row is tied to a partners row, plus its content URI and
 * MIME type. category_name exists in the table but is absent from _ALL_FIELDS, so queries using
 * that projection don't return it.
 */
package com.weltenex.database.tables;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.weltenex.database.BaseTable;

public class TableTeams extends BaseTable {

    public static final String _TABLE_NAME = "teams";

    public static final String ID = "_id";
    public static final String CATEGORY_NAME = "category_name";
    public static final String NAME = "name";

    /**
     * The trailing comma is legal in a Java array initializer and adds no element, so the array
     * has three entries.
     */
    public static final String[] _ALL_FIELDS = {ID, "partner_id", NAME,};

    public static final String _SQL_CREATE = String
            .format("CREATE TABLE %s ("
                            + "	%s INTEGER PRIMARY KEY,"
                            + "    %s INTEGER NOT NULL REFERENCES %s(%s) ON DELETE CASCADE ON UPDATE CASCADE,"
                            + "	%s TEXT,"
                            + "	%s TEXT NOT NULL);", _TABLE_NAME,
                    ID,
                    "partner_id", "partners", "_id",
                    CATEGORY_NAME,
                    NAME);

    ///////////////////////////////////////////////////////////////////////////
    // Abstract methods
    ///////////////////////////////////////////////////////////////////////////
    public static final String _CONTENT_TYPE = "vnd.android.cursor.dir/vnd.com.weltenex.team";
    public static Uri _CONTENT_URI;

    @Override
    public void setAuthority(final String authority) {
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
        // From version 3 the table is dropped and recreated with category_name, and currentVersion
        // jumps to 23. From 4 to 11 only the ALTER runs, leaving category_name NULL on existing
        // rows. From 12 on nothing runs.
        int currentVersion = oldVersion;
        if (currentVersion < 4) {
            db.execSQL(String.format("DROP TABLE IF EXISTS %s", _TABLE_NAME));
            db.execSQL(_SQL_CREATE);
            // Fresh table already has every column, skip the later steps
            currentVersion = 23;
        }
        if (currentVersion < 12) {          // Version 12:  Adding column "category_name"
            db.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s TEXT", _TABLE_NAME, CATEGORY_NAME));
        }
    }
}
