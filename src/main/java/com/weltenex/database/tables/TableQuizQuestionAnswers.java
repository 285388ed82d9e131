/*
 * Defines the table of answers to quiz questions, each pointing at its quiz_questions row,
 * together with the URI and MIME type that refer to it. setAuthority must run before getContentUri
 * returns a non-null URI. onCreate and onUpgrade both build the table from _SQL_CREATE.
 */
package com.weltenex.database.tables;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.weltenex.database.BaseTable;

/**
 * Answers per quiz question. point, correct_answer and advice are null when the server sends none.
 */
public class TableQuizQuestionAnswers extends BaseTable {
	public static Uri _CONTENT_URI;
	public static final String _TABLE_NAME = "quiz_question_answers";
	public static final String ID = "_id";
	public static final String QUIZ_QUESTION_ID = "quiz_question_id";
	public static final String ANSWER = "answer";
	public static final String POINT = "point";
	public static final String CORRECT_ANSWER = "correct_answer";
	public static final String ADVICE = "advice";
	public static final String MINIMUM_AGE_REQUIRED = "minimum_age_required";
	public static final String GENDER = "gender";
	public static final String _CONTENT_TYPE = "vnd.android.cursor.dir/vnd.com.weltenex.quiz_question_answer";

	/**
	 * Same order as the columns in _SQL_CREATE.
	 */
	public static final String[] _ALL_FIELDS = new String[] { ID, QUIZ_QUESTION_ID, ANSWER, POINT, CORRECT_ANSWER, ADVICE, MINIMUM_AGE_REQUIRED, GENDER };

	/**
	 * The format arguments fill the placeholders in order, so the fourth and fifth name the
	 * referenced table and column. point, correct_answer and advice may be null, while
	 * minimum_age_required and gender hold 0 when an insert leaves them out.
	 */
	public static final String _SQL_CREATE = String.format("CREATE TABLE %s ("
			+ "	%s INTEGER PRIMARY KEY,"
			+ "	%s INTEGER NOT NULL REFERENCES %s(%s) ON DELETE CASCADE ON UPDATE CASCADE,"
			+ "	%s TEXT NOT NULL,"
			+ "	%s INTEGER,"
			+ "	%s INTEGER,"
			+ "	%s TEXT,"
			+ "	%s INTEGER NOT NULL DEFAULT 0,"
			+ "	%s INTEGER NOT NULL DEFAULT 0"
			+ ");", _TABLE_NAME, ID, QUIZ_QUESTION_ID, "quiz_questions", "_id", ANSWER, POINT, CORRECT_ANSWER, ADVICE, MINIMUM_AGE_REQUIRED, GENDER);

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

	/**
	 * An upgrade from version 23 or later, such as 23 to 25, leaves this table and its rows
	 * untouched; only older versions reach the rebuild.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Databases from before version 23 get this table rebuilt empty from the current schema.
		if (oldVersion < 23) {
			db.execSQL(String.format("DROP TABLE IF EXISTS %s", _TABLE_NAME));
			db.execSQL(_SQL_CREATE);
		}
	}
}
