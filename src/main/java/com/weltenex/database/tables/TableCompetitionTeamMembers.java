package com.weltenex.database.tables;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.weltenex.database.BaseTable;
import com.weltenex.database.views.ViewCompetitionTeamScores;

/**
 * Members of the competition teams. Rows are deleted with their team.
 */
public class TableCompetitionTeamMembers extends BaseTable {
	public static Uri _CONTENT_URI;
	public static final String _TABLE_NAME = "competition_team_members";
	public static final String ID = "_id";
	public static final String COMPETITION_ID = "competition_id";
	public static final String TEAM_ID = "team_id";
	public static final String _CONTENT_TYPE = "vnd.android.cursor.dir/vnd.com.weltenex.competition_team_member";

	/**
	 * Same order as the columns in _SQL_CREATE.
	 */
	public static final String[] _ALL_FIELDS = new String[] { ID, "partner_id", COMPETITION_ID, TEAM_ID, "user_id" };

	public static final String _SQL_CREATE = String.format("CREATE TABLE %s ("
			+ "	%s INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ "	%s INTEGER NOT NULL REFERENCES %s(%s) ON DELETE CASCADE ON UPDATE CASCADE,"
			+ "	%s LONG NOT NULL,"
			+ "	%s LONG NOT NULL REFERENCES %s(%s) ON DELETE CASCADE ON UPDATE CASCADE,"
			+ "	%s LONG NOT NULL,"
			+ "	UNIQUE (%s, %s)"
			+ ");", _TABLE_NAME, ID, "partner_id", "partners", "_id", COMPETITION_ID, TEAM_ID, "competition_teams", "_id", "user_id", TEAM_ID, "user_id");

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
		// Changes here also change what the views built on this table show.
		return new Uri[] { _CONTENT_URI, ViewCompetitionTeamScores._CONTENT_URI };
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
