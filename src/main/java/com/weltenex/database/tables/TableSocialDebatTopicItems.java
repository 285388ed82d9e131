/*
 * Declares the social_debat_topic_items table and its content URI. Rows are identified by a
 * unique, non-null _id that each insert must supply, since the column is not an INTEGER PRIMARY
 * KEY and has no default. parent_group and parent_topic_item are plain integers with no foreign
 * key. onUpgrade keeps a running currentVersion, so a freshly rebuilt table skips the later ALTER
 * step.
 */
package com.weltenex.database.tables;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.weltenex.database.BaseTable;

public class TableSocialDebatTopicItems extends BaseTable {

    public static final String _TABLE_NAME = "social_debat_topic_items";

    public static final String ID = "_id";
    public static final String TEXT = "text";
    public static final String PARENT_GROUP = "parent_group";
    public static final String PARENT_TOPIC_ITEM = "parent_topic_item";
    public static final String TIMESTAMP_ADDED = "added";
    public static final String PRIVATE = "private";
    public static final String ATTACHMENTS = "attachments";


    /**
     * Holds the same nine columns as the CREATE statement but in a different order: user_id is
     * second here instead of fifth. A cursor using this projection follows this order.
     */
    public static final String[] _ALL_FIELDS = {ID, "user_id", TEXT,  PARENT_GROUP, PARENT_TOPIC_ITEM, TIMESTAMP_ADDED, PRIVATE, "team_id", ATTACHMENTS};

    /**
     * private is declared TINYINT, which gives it integer affinity. Only team_id and attachments
     * may be NULL.
     */
    public static final String _SQL_CREATE = String
            .format("CREATE TABLE %s ("
                            + "	%s INTEGER NOT NULL UNIQUE,"
                            + "	%s TEXT NOT NULL,"
                            + "	%s INTEGER NOT NULL,"
                            + "	%s INTEGER NOT NULL,"
                            + "	%s INTEGER NOT NULL,"
                            + "	%s INTEGER NOT NULL,"
                            + "	%s TINYINT NOT NULL,"
                            + "	%s LONG,"
                            + "	%s TEXT);"
                            , _TABLE_NAME
                            , ID
                            , TEXT
                            , PARENT_GROUP
                            , PARENT_TOPIC_ITEM
                            , "user_id"
                            , TIMESTAMP_ADDED
                            , PRIVATE
                            , "team_id"
                            , ATTACHMENTS);

    ///////////////////////////////////////////////////////////////////////////
    // Abstract methods
    ///////////////////////////////////////////////////////////////////////////
    public static final String _CONTENT_TYPE = "vnd.android.cursor.dir/vnd.com.weltenex.social_debat_topic_items";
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
        // From version 3 the table is dropped and rebuilt, and currentVersion is set to 23 so the
        // ALTER is skipped. From versions 4 to 11 only attachments is added, and from 12 on
        // nothing runs.
        int currentVersion = oldVersion;
        if (currentVersion < 4) {
            db.execSQL(String.format("DROP TABLE IF EXISTS %s", _TABLE_NAME));
            db.execSQL(_SQL_CREATE);
            // Fresh table already has every column, skip the later steps
            currentVersion = 23;
        }
        if (currentVersion < 12) {          // Version 12:  Adding column "attachments"
            // The column is added as nullable TEXT with no default, so older rows hold NULL in
            // attachments.
            db.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s TEXT", _TABLE_NAME, ATTACHMENTS));
        }
    }
}
