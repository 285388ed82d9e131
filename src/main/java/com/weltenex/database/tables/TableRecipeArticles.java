/*
 * Defines the recipe table and the URI and MIME type that refer to it. Each recipe references both
 * a partners row and a recipe_categories row, so removing either removes the recipe while SQLite
 * foreign keys are on. onCreate creates the table, and onUpgrade rebuilds it for versions before
 * 23. getContentUri returns whatever setAuthority last stored in the static URI, or null before
 * that.
 */
package com.weltenex.database.tables;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.weltenex.database.BaseTable;

/**
 * Recipes per category.
 */
public class TableRecipeArticles extends BaseTable {
	public static Uri _CONTENT_URI;
	public static final String _TABLE_NAME = "recipe_articles";
	public static final String ID = "_id";
	/**
	 * Unlike the other column names this one is camel case; SQLite matches column names without
	 * regard to case.
	 */
	public static final String CATEGORY_ID = "categoryId";
	public static final String TITLE = "title";
	public static final String INGREDIENTS = "ingredients";
	public static final String DIRECTIONS = "directions";
	public static final String SHOPPING_LIST = "shopping_list";
	public static final String FIELD_BLUE = "field_blue";
	public static final String FIELD_RED = "field_red";
	public static final String FIELD_YELLOW = "field_yellow";
	public static final String FIELD_GREEN = "field_green";
	public static final String FIELD_PURPLE = "field_purple";
	public static final String PREPARATION_TIME = "preparation_time";
	public static final String COOKING_TIME = "cooking_time";
	public static final String DIFFICULTY_LEVEL = "difficulty_level";
	public static final String SERVING = "serving";
	public static final String RATING = "rating";
	public static final String TIMESTAMP_MODIFIED = "timestamp_modified";
	public static final String LINK = "link";
	public static final String _CONTENT_TYPE = "vnd.android.cursor.dir/vnd.com.weltenex.recipe_article";

	/**
	 * Same order as the columns in _SQL_CREATE.
	 */
	public static final String[] _ALL_FIELDS = new String[] { ID, "partner_id", CATEGORY_ID, TITLE, INGREDIENTS, DIRECTIONS, SHOPPING_LIST, FIELD_BLUE, FIELD_RED, FIELD_YELLOW, FIELD_GREEN, FIELD_PURPLE, PREPARATION_TIME, COOKING_TIME, DIFFICULTY_LEVEL, SERVING, RATING, TIMESTAMP_MODIFIED, LINK };

	/**
	 * The string takes 24 arguments: the table name, the 19 column names, and a referenced table
	 * and column for each of the two foreign keys, all in placeholder order. Adding a column
	 * therefore means adding its placeholder, its argument and its _ALL_FIELDS entry at matching
	 * positions. The five colour fields and rating get REAL affinity. preparation_time,
	 * cooking_time and serving are text, and title is the only required text column.
	 */
	public static final String _SQL_CREATE = String.format("CREATE TABLE %s ("
			+ "	%s INTEGER PRIMARY KEY,"
			+ "	%s INTEGER NOT NULL REFERENCES %s(%s) ON DELETE CASCADE ON UPDATE CASCADE,"
			+ "	%s INTEGER NOT NULL REFERENCES %s(%s) ON DELETE CASCADE ON UPDATE CASCADE,"
			+ "	%s TEXT NOT NULL,"
			+ "	%s TEXT,"
			+ "	%s TEXT,"
			+ "	%s TEXT,"
			+ "	%s DOUBLE,"
			+ "	%s DOUBLE,"
			+ "	%s DOUBLE,"
			+ "	%s DOUBLE,"
			+ "	%s DOUBLE,"
			+ "	%s TEXT,"
			+ "	%s TEXT,"
			+ "	%s INTEGER,"
			+ "	%s TEXT,"
			+ "	%s DOUBLE,"
			+ "	%s LONG,"
			+ "	%s TEXT"
			+ ");", _TABLE_NAME, ID, "partner_id", "partners", "_id", CATEGORY_ID, "recipe_categories", "_id", TITLE, INGREDIENTS, DIRECTIONS, SHOPPING_LIST, FIELD_BLUE, FIELD_RED, FIELD_YELLOW, FIELD_GREEN, FIELD_PURPLE, PREPARATION_TIME, COOKING_TIME, DIFFICULTY_LEVEL, SERVING, RATING, TIMESTAMP_MODIFIED, LINK);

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
