package com.weltenex.database.tables;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.weltenex.database.BaseTable;

/**
 * Result texts per quiz with the thresholds that select them. The server sends no id, so _id is local.
 */
public class TableQuizResults extends BaseTable {
	public static Uri _CONTENT_URI;
	public static final String _TABLE_NAME = "quiz_results";
	public static final String ID = "_id";
	public static final String QUIZ_ID = "quizId";
	public static final String RESULT = "result";
	public static final String MIN_POINT = "min_point";
	public static final String MOST_ANSWERED_POINTS = "most_answered_points";
	public static final String MIN_PERCENT = "min_percent";
	public static final String _CONTENT_TYPE = "vnd.android.cursor.dir/vnd.com.weltenex.quiz_result";

	/**
	 * Same order as the columns in _SQL_CREATE.
	 */
	public static final String[] _ALL_FIELDS = new String[] { ID, QUIZ_ID, RESULT, MIN_POINT, MOST_ANSWERED_POINTS, MIN_PERCENT };

	public static final String _SQL_CREATE = String.format("CREATE TABLE %s ("
			+ "	%s INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ "	%s INTEGER NOT NULL REFERENCES %s(%s) ON DELETE CASCADE ON UPDATE CASCADE,"
			+ "	%s TEXT,"
			+ "	%s INTEGER,"
			+ "	%s INTEGER,"
			+ "	%s INTEGER"
			+ ");", _TABLE_NAME, ID, QUIZ_ID, "quizzes", "_id", RESULT, MIN_POINT, MOST_ANSWERED_POINTS, MIN_PERCENT);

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
		// Databases from before version 23 get this table rebuilt empty from the current schema.
		if (oldVersion < 23) {
			db.execSQL(String.format("DROP TABLE IF EXISTS %s", _TABLE_NAME));
			db.execSQL(_SQL_CREATE);
		}
	}
}
