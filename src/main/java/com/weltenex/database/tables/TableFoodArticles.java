/*
 * Defines the food_articles table: per-article name, ingredients, five colour-named numeric
 * fields, grams and a rating, tied to a partner and a food category. It also holds the CREATE
 * statement, content URI and MIME type. Upgrades rebuild the table empty for versions before 4.
 * From 4 to 10 they rebuild it and copy every row across, logging each statement through
 * WelteNexApplication.LogDebug before running it.
 */
package com.weltenex.database.tables;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.weltenex.WelteNexApplication;
import com.weltenex.database.BaseTable;

public class TableFoodArticles extends BaseTable {
	public static Uri _CONTENT_URI;
	public static final String _TABLE_NAME = "food_articles";
	public static final String ID = "_id";
	public static final String CATEGORY_ID = "categoryId";

	public static final String NAME = "name";
	public static final String INGREDIENTS = "ingredients";
	public static final String FIELD_BLUE = "field_blue";
	public static final String FIELD_RED = "field_red";
	public static final String FIELD_YELLOW = "field_yellow";
	public static final String FIELD_GREEN = "field_green";
	public static final String FIELD_PURPLE = "field_purple";
	public static final String GRAMS = "grams";
	public static final String TIMESTAMP_MODIFIED = "timestamp_modified";
	public static final String _CONTENT_TYPE = "vnd.android.cursor.dir/vnd.com.weltenex.food_articles";

	/**
	 * Includes the "rating" column, which has no named constant of its own.
	 */
	public static final String[] _ALL_FIELDS = new String[] { ID, NAME, "partner_id", CATEGORY_ID, INGREDIENTS,
			TIMESTAMP_MODIFIED, FIELD_BLUE, FIELD_RED, FIELD_YELLOW, FIELD_GREEN, FIELD_PURPLE, GRAMS, "rating" };

	/**
	 * id is a plain INTEGER NOT NULL; categoryId references food_categories(_id). The five colour
	 * fields and rating are DOUBLE NOT NULL, grams is a nullable INTEGER, and timestamp_modified
	 * is a required LONG.
	 */
	public static final String _SQL_CREATE = String.format(
			"CREATE TABLE %s (" + "	%s INTEGER NOT NULL," + "    %s INTEGER NOT NULL REFERENCES %s(%s) ON DELETE CASCADE ON UPDATE CASCADE,"
					+ "	%s INTEGER NOT NULL REFERENCES %s (%s) ON DELETE CASCADE ON UPDATE CASCADE,"
					+ "	%s TEXT NOT NULL," + "	%s TEXT NOT NULL," + "	%s LONG NOT NULL," + "	%s DOUBLE NOT NULL,"
					+ "	%s DOUBLE NOT NULL," + "	%s DOUBLE NOT NULL," + "	%s DOUBLE NOT NULL,"
					+ "	%s DOUBLE NOT NULL," + "	%s INTEGER," + "	%s DOUBLE NOT NULL" + ");", _TABLE_NAME, ID,
			"partner_id", "partners", "_id", CATEGORY_ID,
			"food_categories", "_id", NAME, INGREDIENTS, TIMESTAMP_MODIFIED, FIELD_BLUE,
			FIELD_RED, FIELD_YELLOW, FIELD_GREEN, FIELD_PURPLE, GRAMS, "rating");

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
		// Before version 4 the table is dropped and rebuilt empty, and oldVersion jumps to 23 so
		// the copy step below does not run.
		if (oldVersion < 4) {
			db.execSQL(String.format("DROP TABLE IF EXISTS %s", _TABLE_NAME));
			db.execSQL(_SQL_CREATE);
			oldVersion = 23;
		}

		// From 4 to 10 the table is renamed to food_articles_old, recreated under the current
		// schema, filled from the old copy, and the old copy is dropped. The rename must come
		// first so the new table can take the name, and the drop must come last so rows are copied
		// before they go.
		if (oldVersion < 11) {
			String oldTableName = _TABLE_NAME + "_old";

			WelteNexApplication.LogDebug("ALTER TABLE %s RENAME TO %s", _TABLE_NAME, oldTableName);
			db.execSQL(String.format("ALTER TABLE %s RENAME TO %s", _TABLE_NAME, oldTableName));

			WelteNexApplication.LogDebug(_SQL_CREATE);
			db.execSQL(_SQL_CREATE);

			// Logs the same INSERT text that the next statement runs.
			WelteNexApplication.LogDebug(String.format(
					"INSERT INTO %s (%s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s) SELECT %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s FROM %s",
					_TABLE_NAME, ID, "partner_id", CATEGORY_ID, NAME, INGREDIENTS, TIMESTAMP_MODIFIED, FIELD_BLUE,
					FIELD_RED, FIELD_YELLOW, FIELD_GREEN, FIELD_PURPLE, GRAMS, "rating", ID, "partner_id",
					CATEGORY_ID, NAME, INGREDIENTS, TIMESTAMP_MODIFIED, FIELD_BLUE, FIELD_RED, FIELD_YELLOW,
					FIELD_GREEN, FIELD_PURPLE, GRAMS, "rating", oldTableName));
			// Copies the same 13 columns by name on both sides, so the old table must already have
			// each of them, grams and rating included, or the statement fails. The new NOT NULL
			// rules apply to the copied values, so a NULL in any of those columns also makes the
			// insert fail.
			db.execSQL(String.format(
					"INSERT INTO %s (%s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s) SELECT %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s FROM %s",
					_TABLE_NAME, ID, "partner_id", CATEGORY_ID, NAME, INGREDIENTS, TIMESTAMP_MODIFIED, FIELD_BLUE,
					FIELD_RED, FIELD_YELLOW, FIELD_GREEN, FIELD_PURPLE, GRAMS, "rating", ID, "partner_id",
					CATEGORY_ID, NAME, INGREDIENTS, TIMESTAMP_MODIFIED, FIELD_BLUE, FIELD_RED, FIELD_YELLOW,
					FIELD_GREEN, FIELD_PURPLE, GRAMS, "rating", oldTableName));

			WelteNexApplication.LogDebug(String.format("DROP TABLE %s", oldTableName));
			db.execSQL(String.format("DROP TABLE %s", oldTableName));
		}
	}
}
