/*
 * Defines the competition_teams table: column constants, a CREATE statement with foreign keys to
 * partners and team_groups, the content URI and MIME type, and the upgrade steps. Its
 * change-notify URIs include the team-scores view as well as the table, so a write here also
 * reaches observers of that view. The URI is static and stays null until setAuthority runs.
 */
package com.weltenex.database.tables;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

import com.weltenex.database.BaseTable;
import com.weltenex.database.views.ViewCompetitionTeamScores;

public class TableCompetitionTeams extends BaseTable {
    public static Uri _CONTENT_URI;
    public static final String _TABLE_NAME = "competition_teams";
    public static final String TIMESTAMP_CREATED = "timestamp_created";
    public static final String TIMESTAMP_MODIFIED = "timestamp_modified";
    public static final String TIMESTAMP_DELETED = "timestamp_deleted";
    public static final String COMPETITION_ID = "competition_id";
    public static final String TITLE = "title";
    public static final String ID = "_id";
    public static final String _CONTENT_TYPE = "vnd.android.cursor.dir/vnd.com.weltenex.competition_team";
    public static final String CAPTAIN_USER_ID = "captain_id";
    public static final String SCORE_TEAM = "score_team";

    public static final String[] _ALL_FIELDS = new String[] { ID, "partner_id", "team_group_id", COMPETITION_ID, TITLE, TIMESTAMP_CREATED, TIMESTAMP_MODIFIED,
        TIMESTAMP_DELETED, CAPTAIN_USER_ID, SCORE_TEAM };

    /**
     * team_group_id references team_groups(_id); captain_id and score_team are nullable, so rows
     * that existed before an ALTER added them hold NULL.
     */
    public static final String _SQL_CREATE = String.format("CREATE TABLE %s ("
            + "	%s INTEGER PRIMARY KEY AUTOINCREMENT," + "    %s LONG NOT NULL REFERENCES %s(%s) ON DELETE CASCADE ON UPDATE CASCADE,"
            + "    %s LONG NOT NULL REFERENCES %s(%s) ON DELETE CASCADE ON UPDATE CASCADE," + "    %s LONG NOT NULL,"
            + "	%s TEXT NOT NULL," + "	%s LONG NOT NULL," + "	%s LONG NOT NULL," + "	%s LONG," + "	%s LONG," + "	%s REAL" + ");",
            _TABLE_NAME, ID, "partner_id", "partners", "_id", "team_group_id", "team_groups",
            "_id", COMPETITION_ID, TITLE, TIMESTAMP_CREATED, TIMESTAMP_MODIFIED, TIMESTAMP_DELETED, CAPTAIN_USER_ID, SCORE_TEAM);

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
    public Uri[] getOnChangeNotifyUris() {
        // Lists both the table URI and ViewCompetitionTeamScores._CONTENT_URI, so a change to
        // teams is also signalled for the scores view.
        return new Uri[] { _CONTENT_URI, ViewCompetitionTeamScores._CONTENT_URI };
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(_SQL_CREATE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Before version 15 the table is created with the full current schema, captain_id and
        // score_team included.
        if (oldVersion < 15) {
            // table didn't exist before
            db.execSQL(_SQL_CREATE);
        }

        // The test is <= 18, so a start at version 18 itself also gets the columns.
        if (oldVersion <= 18) {
            // Example: from 14 the table made above already has captain_id, so the first ALTER
            // throws and the second is skipped; the catch logs this and the upgrade goes on. From
            // 17 both columns are added.
            try {
                db.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s LONG", _TABLE_NAME, CAPTAIN_USER_ID));
                db.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s REAL", _TABLE_NAME, SCORE_TEAM));
            } catch (Exception e) {
                Log.e("", "", e);
            }
        }
    }
}
