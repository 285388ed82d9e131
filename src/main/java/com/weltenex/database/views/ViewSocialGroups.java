/*
 * Defines a SQLite view that gives each row of the social groups table a member_count taken from
 * the group members table, and builds its content URI from the provider authority. onCreate
 * creates the view, and onUpgrade drops it and creates it again. _CONTENT_URI stays null until
 * setAuthority has run, so getContentUri needs that call first.
 */
package com.weltenex.database.views;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.weltenex.database.BaseTable;
import com.weltenex.database.tables.TableSocialGroupMembers;
import com.weltenex.database.tables.TableSocialGroups;

/**
 * Social groups with their member count, one row per group.
 * The view is read only; its tables notify its URI when they change.
 */
public class ViewSocialGroups extends BaseTable {
	/**
	 * Static, so every instance shares one URI and the last setAuthority call decides it.
	 */
	public static Uri _CONTENT_URI;
	public static final String _TABLE_NAME = "view_social_groups";
	public static final String ID = "_id";
	public static final String TITLE = "title";
	public static final String TYPE_ID = "type_id";
	public static final String PRIVATE = "private";
	public static final String MEMBER_COUNT = "member_count";
	public static final String _CONTENT_TYPE = "vnd.android.cursor.dir/vnd.com.weltenex.view_social_groups";

	/**
	 * Lists the columns in the view's select order; team_group_id is the one column without a
	 * constant of its own.
	 */
	public static final String[] _ALL_FIELDS = new String[] { ID, "team_group_id", TITLE, TYPE_ID, PRIVATE, MEMBER_COUNT };

	/**
	 * member_count comes from a correlated subquery rather than a join, so a group with no members
	 * still gives exactly one row with 0, and a group never repeats. For example, group 5 with
	 * three member rows reads member_count 3.
	 */
	public static final String _SQL_CREATE = String.format("CREATE VIEW %s AS SELECT"
			+ " g._id AS _id, g.team_group_id AS team_group_id, g.title AS title, g.type_id AS type_id, g.private AS private,"
			+ " (SELECT COUNT(*) FROM %s m WHERE m.group_id = g._id) AS member_count"
			+ " FROM %s g", _TABLE_NAME, TableSocialGroupMembers._TABLE_NAME, TableSocialGroups._TABLE_NAME);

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
