/*
 * Defines the SQLite schema and content-provider identity of the quiz_questions table, whose
 * quizId column points at the quizzes table declared in TableQuizzes. The column-name constants
 * feed both _ALL_FIELDS and the CREATE statement, and the BaseTable overrides expose the table
 * name, MIME type and URI. setAuthority must run before getContentUri, which returns the shared
 * static _CONTENT_URI and so gives null until then.
 */
package com.weltenex.database.tables;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.weltenex.database.BaseTable;

public class TableQuizQuestions extends BaseTable {

	public static final String _TABLE_NAME = "quiz_questions";

	public static final String ID = "_id";
	public static final String QUIZ_ID = "quizId";
	public static final String QUESTION = "question";
	public static final String ANSWER_COMMENT = "answer_comment";
	public static final String ANSWER_TRIGGER_ID = "answer_trigger_id";
	public static final String MINIMUM_AGE_REQUIRED = "minimum_age_required";
	public static final String GENDER = "gender";
	public static final String ORDER_BY = "order_by";

	public static final String[] _ALL_FIELDS = { ID, QUIZ_ID, QUESTION, ANSWER_COMMENT, ANSWER_TRIGGER_ID, MINIMUM_AGE_REQUIRED, GENDER, ORDER_BY };

	/**
	 * Built once when the class loads. Each column adds one %s and one argument in the same
	 * position, here 11 of each. Too few arguments make String.format throw, which fails class
	 * initialisation.
	 */
	public static final String _SQL_CREATE = String
			.format("CREATE TABLE %s ("
							+ "\t%s INTEGER PRIMARY KEY,"
							+ "\t%s INTEGER REFERENCES %s(%s) ON DELETE CASCADE ON UPDATE CASCADE,"
							+ "\t%s TEXT NOT NULL,"
							+ "\t%s TEXT,"
							+ "\t%s INTEGER,"
							+ "\t%s INTEGER NOT NULL DEFAULT 0,"
							+ "\t%s INTEGER NOT NULL DEFAULT 0,"
							+ "\t%s INTEGER NOT NULL);", _TABLE_NAME,
					ID,
					QUIZ_ID, TableQuizzes._TABLE_NAME, TableQuizzes.ID,
					QUESTION,
					ANSWER_COMMENT,
					ANSWER_TRIGGER_ID,
					MINIMUM_AGE_REQUIRED,
					GENDER,
					ORDER_BY
			);
	///////////////////////////////////////////////////////////////////////////
	// Abstract methods
	///////////////////////////////////////////////////////////////////////////
	public static final String _CONTENT_TYPE = "vnd.android.cursor.dir/vnd.com.weltenex.quiz_question";
	public static Uri _CONTENT_URI;

	@Override
	public void setAuthority(final String authority) {
		_CONTENT_URI = Uri.parse( String.format("content://%s/%s", authority, _TABLE_NAME) );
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

        // A database older than version 7 loses all its question rows because the table is dropped
        // and rebuilt from _SQL_CREATE. From version 7 on nothing changes, and newVersion is never
        // read.
        if (oldVersion < 7) {
            db.execSQL(String.format("DROP TABLE IF EXISTS %s", _TABLE_NAME));
            db.execSQL(_SQL_CREATE);
        }
    }
}
