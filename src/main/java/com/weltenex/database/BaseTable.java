package com.weltenex.database;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * One table (or view) of the content provider's database. The provider keeps one instance of each
 * subclass, hands every one the authority before use, finds a table by its content URI, runs SQL
 * on its table name and notifies the URIs of getOnChangeNotifyUris() after each write.
 */
public abstract class BaseTable {

	/**
	 * Builds the content URI from the provider authority. Subclasses keep it in a static field, so
	 * it stays null until this has run.
	 */
	public abstract void setAuthority(String authority);

	public abstract Uri getContentUri();

	public abstract String getContentType();

	public abstract String getTableName();

	public abstract void onCreate(SQLiteDatabase db);

	public abstract void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);

	/**
	 * The URIs whose observers are told about a change to this table. By default only the table's
	 * own content URI.
	 */
	public Uri[] getOnChangeNotifyUris() {
		return new Uri[] { getContentUri() };
	}
}
