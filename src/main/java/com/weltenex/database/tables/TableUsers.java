/*
 * Declares the users table, keyed by a unique non-null LONG _id rather than an INTEGER PRIMARY
 * KEY, with every column NOT NULL and a reference to partners. The column constants, the
 * partner_id literal, _ALL_FIELDS and _SQL_CREATE all cover the same eleven columns. onUpgrade
 * brings older databases up either by a rebuild or by an ALTER, depending on oldVersion.
 */
package com.weltenex.database.tables;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.weltenex.database.BaseTable;

public class TableUsers extends BaseTable {

    public static final String _TABLE_NAME = "users";

    public static final String ID = "_id";
    public static final String BIRTHDAY = "birthday";
    public static final String IMAGE_URL = "image_url";
    public static final String USERNAME = "username";
    public static final String FIRST_NAME = "firstname";
    public static final String LAST_NAME = "lastname";
    public static final String CCCID = "cccid";
    public static final String GENDER = "gender";
    public static final String DISPLAY_NAME = "display_name";
    public static final String TIMESTAMP_DOWNLOADED = "timestamp_downloaded";


    /**
     * Same order as the CREATE statement, so the cursor column indexes follow the table's column
     * order.
     */
    public static final String[] _ALL_FIELDS = {ID, "partner_id", BIRTHDAY, IMAGE_URL, USERNAME, FIRST_NAME, LAST_NAME, CCCID, GENDER, DISPLAY_NAME, TIMESTAMP_DOWNLOADED};

    /**
     * Every column is NOT NULL and none has a default, so an insert must supply all eleven values
     * or SQLite rejects it. birthday, cccid and timestamp_downloaded are declared LONG, which
     * SQLite gives numeric affinity.
     */
    public static final String _SQL_CREATE = String
            .format("CREATE TABLE %s ("
                            + "	%s LONG NOT NULL UNIQUE,"
                            + "    %s INTEGER NOT NULL REFERENCES %s(%s) ON DELETE CASCADE ON UPDATE CASCADE,"
                            + "	%s LONG NOT NULL,"
                            + "	%s TEXT NOT NULL,"
                            + "	%s TEXT NOT NULL,"
                            + "	%s TEXT NOT NULL,"
                            + "	%s TEXT NOT NULL,"
                            + "	%s LONG NOT NULL,"
                            + "	%s TEXT NOT NULL,"
                            + "	%s TEXT NOT NULL,"
                            + "	%s LONG NOT NULL);", _TABLE_NAME,
                    ID,
                    "partner_id", "partners", "_id",
                    BIRTHDAY,
                    IMAGE_URL,
                    USERNAME,
                    FIRST_NAME,
                    LAST_NAME,
                    CCCID,
                    GENDER,
                    DISPLAY_NAME,
                    TIMESTAMP_DOWNLOADED);

    ///////////////////////////////////////////////////////////////////////////
    // Abstract methods
    ///////////////////////////////////////////////////////////////////////////
    public static final String _CONTENT_TYPE = "vnd.android.cursor.dir/vnd.com.weltenex.user";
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
        // From version 3 the table is dropped and rebuilt, which loses its rows, and
        // currentVersion becomes 23 so the ALTER is skipped. From 4 to 15 only display_name is
        // added, and from 16 on nothing runs.
        int currentVersion = oldVersion;
        if (currentVersion < 4) {
            db.execSQL(String.format("DROP TABLE IF EXISTS %s", _TABLE_NAME));
            db.execSQL(_SQL_CREATE);
            // Fresh table already has every column, skip the later steps
            currentVersion = 23;
        }
        if (currentVersion < 16) {        //  Version 16:   Adding column Display Name
            // The added column is nullable TEXT with no default, so rows that already existed hold
            // NULL there.
            db.execSQL("ALTER TABLE " + _TABLE_NAME + " ADD COLUMN " + DISPLAY_NAME  + " TEXT;");
        }
    }
}
