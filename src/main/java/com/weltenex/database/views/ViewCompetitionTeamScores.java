package com.weltenex.database.views;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.weltenex.database.BaseTable;
import com.weltenex.database.tables.TableCompetitionTeamMembers;
import com.weltenex.database.tables.TableCompetitionTeams;

/**
 * Competition teams with their average score, one row per team. average_score is the team score
 * divided by the number of members (the plain team score for a team without members); user_id and
 * team_id name one member of the team and the team itself.
 * The view is read only; its tables notify its URI when they change.
 */
public class ViewCompetitionTeamScores extends BaseTable {
	public static Uri _CONTENT_URI;
	public static final String _TABLE_NAME = "view_competition_team_scores";
	public static final String ID = "_id";
	public static final String COMPETITION_ID = "competition_id";
	public static final String TITLE = "title";
	public static final String AVERAGE_SCORE = "average_score";
	public static final String TEAM_ID = "team_id";
	public static final String _CONTENT_TYPE = "vnd.android.cursor.dir/vnd.com.weltenex.view_competition_team_scores";

	public static final String[] _ALL_FIELDS = new String[] { ID, "partner_id", COMPETITION_ID, TITLE, AVERAGE_SCORE, "user_id", TEAM_ID };

	public static final String _SQL_CREATE = String.format("CREATE VIEW %s AS SELECT"
			+ " t._id AS _id, t.partner_id AS partner_id, t.competition_id AS competition_id, t.title AS title,"
			+ " IFNULL(t.score_team, 0) / MAX(COUNT(m.user_id), 1) AS average_score, m.user_id AS user_id, t._id AS team_id"
			+ " FROM %s t LEFT JOIN %s m ON m.team_id = t._id GROUP BY t._id", _TABLE_NAME,
			TableCompetitionTeams._TABLE_NAME, TableCompetitionTeamMembers._TABLE_NAME);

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
		// A view holds no rows, so it is simply built again from the current tables.
		db.execSQL(String.format("DROP VIEW IF EXISTS %s", _TABLE_NAME));
		db.execSQL(_SQL_CREATE);
	}
}
