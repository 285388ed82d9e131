/*
 * Declares the quizzes table: its column names, the CREATE statement that ties each quiz to a
 * partners row and optionally to a quiz_categories row, and the content URI and MIME type handed
 * out through the BaseTable overrides. partner_id and rating have no constants and appear as
 * literals in both _ALL_FIELDS and _SQL_CREATE, so renaming either means editing both places.
 * _CONTENT_URI is static and stays null until setAuthority has run.
 */
package com.weltenex.database.tables;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.weltenex.database.BaseTable;

public class TableQuizzes extends BaseTable {

    public static final String _TABLE_NAME = "quizzes";

    public static final String QUIZ_TYPE_QUIZ = "QUIZ";
    public static final String QUIZ_TYPE_TEST = "TEST";
    public static final String QUIZ_TYPE_BODYAGE = "BODYAGE";
    public static final String QUIZ_TYPE_SUNDHEDSSCORE = "SUNDHEDSSCORE";

    public static final String ID = "_id";
    public static final String CATEGORY_ID = "categoryId";
    public static final String TITLE = "title";
    public static final String IMAGE_URL = "image_url";
    public static final String IMAGE_URL_LARGE = "image_url_large";
    public static final String TIMESTAMP_MODIFIED = "timestamp_modified";
    public static final String TYPE = "type";
    public static final String INTRO = "intro";
    public static final String RESPONSE_TYPE = "response_type";

    /**
     * Lists the columns in the same order as the CREATE statement, eleven entries for eleven
     * columns, so it can serve as a full projection.
     */
    public static final String[] _ALL_FIELDS = {ID, "partner_id", CATEGORY_ID, TITLE, IMAGE_URL, IMAGE_URL_LARGE, TIMESTAMP_MODIFIED, TYPE, INTRO, RESPONSE_TYPE, "rating"};

    /**
     * timestamp_modified is declared LONG, which SQLite gives numeric affinity, and rating is
     * declared DOUBLE, which it gives real affinity. The cascades on partner_id and categoryId act
     * only when the connection enforces foreign keys.
     */
    public static final String _SQL_CREATE = String
            .format("CREATE TABLE %s ("
                            + "	%s INTEGER PRIMARY KEY,"
                            + "    %s INTEGER NOT NULL REFERENCES %s(%s) ON DELETE CASCADE ON UPDATE CASCADE,"
                            + "	%s INTEGER REFERENCES %s(%s) ON DELETE CASCADE ON UPDATE CASCADE,"
                            + "	%s TEXT NOT NULL,"
                            + "	%s TEXT NOT NULL,"
                            + "	%s TEXT,"
                            + "	%s LONG NOT NULL,"
                            + "	%s TEXT NOT NULL,"
                            + "	%s TEXT NOT NULL,"
                            + "	%s INTEGER,"
                            + "	%s DOUBLE NOT NULL);", _TABLE_NAME,
                    ID,
                    "partner_id", "partners", "_id",
                    CATEGORY_ID, "quiz_categories", "_id",
                    TITLE,
                    IMAGE_URL,
                    IMAGE_URL_LARGE,
                    TIMESTAMP_MODIFIED,
                    TYPE,
                    INTRO,
                    RESPONSE_TYPE,
                    "rating");

    ///////////////////////////////////////////////////////////////////////////
    // Abstract methods
    ///////////////////////////////////////////////////////////////////////////
    public static final String _CONTENT_TYPE = "vnd.android.cursor.dir/vnd.com.weltenex.quiz";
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
        // Below version 4 the table is dropped and recreated, which discards its rows. Versions 4
        // and up are left untouched.
        if (oldVersion < 4) {
            db.execSQL(String.format("DROP TABLE IF EXISTS %s", _TABLE_NAME));
            db.execSQL(_SQL_CREATE);
        }
    }
}
