package com.weltenex.content;

import android.content.ContentProviderClient;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.RemoteException;
import android.support.v4.content.CursorLoader;
import android.widget.FilterQueryProvider;

import com.weltenex.WelteNexApplication;
import com.weltenex.database.tables.TableFavorites;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Builds one query, update or delete on a content URI. Every where-method adds a condition; the
 * conditions are joined with AND and every value goes to the provider as a selection argument.
 *
 * A builder must carry an id filter (whereId, whereUserId, wherePartnerId, whereTeamGroupId or
 * whereFavorite) so that it cannot touch the rows of other users or partners by accident. A query
 * that is meant to run without one says so with ignoreNoIds(); otherwise the terminal methods
 * refuse it with an IllegalStateException.
 */
public class QueryBuilder {

	/** Sort order suffix that the content provider turns into a LIMIT. */
	public static final String SQL_QUERY_LIMIT = "__sql_query_limit__";

	private final Uri mUri;
	private String[] mProjection = null;
	private final List<String> mConditions = new ArrayList<>();
	private final List<String> mArgs = new ArrayList<>();
	private String mOrderBy = null;
	private String mLimit = null;
	private String[] mSearchColumns = null;
	private boolean mHasIds = false;
	private boolean mIgnoreNoIds = false;

	public QueryBuilder(Uri uri) {
		mUri = uri;
	}

	/**
	 * Copy used by the search filter, so each search adds its condition to a fresh builder.
	 */
	private QueryBuilder(QueryBuilder other) {
		mUri = other.mUri;
		mProjection = other.mProjection;
		mConditions.addAll(other.mConditions);
		mArgs.addAll(other.mArgs);
		mOrderBy = other.mOrderBy;
		mLimit = other.mLimit;
		mSearchColumns = other.mSearchColumns;
		mHasIds = other.mHasIds;
		mIgnoreNoIds = other.mIgnoreNoIds;
	}

	// ----------------------------------------------------------------------
	// Projection, order, limit, search
	// ----------------------------------------------------------------------

	/**
	 * Columns or expressions to return ("COUNT(*) as count", "DISTINCT x"). Null returns all
	 * columns.
	 */
	public QueryBuilder select(String... columns) {
		mProjection = columns;
		return this;
	}

	public QueryBuilder orderBy(String orderBy) {
		mOrderBy = orderBy;
		return this;
	}

	public QueryBuilder limit(String limit) {
		mLimit = limit;
		return this;
	}

	/**
	 * Columns that the search text of createSearchFilterQueryProvider is matched against.
	 */
	public QueryBuilder setSearchColumns(String... columns) {
		mSearchColumns = columns;
		return this;
	}

	/**
	 * Allows this builder to run without an id filter.
	 */
	public QueryBuilder ignoreNoIds() {
		mIgnoreNoIds = true;
		return this;
	}

	// ----------------------------------------------------------------------
	// Id filters
	// ----------------------------------------------------------------------

	public QueryBuilder whereId(long id) {
		mHasIds = true;
		return addCondition("_id=?", Long.toString(id));
	}

	public QueryBuilder whereUserId(long userId) {
		mHasIds = true;
		return addCondition("user_id=?", Long.toString(userId));
	}

	public QueryBuilder wherePartnerId(int partnerId) {
		mHasIds = true;
		return addCondition("partner_id=?", Integer.toString(partnerId));
	}

	public QueryBuilder whereTeamGroupId(long teamGroupId) {
		mHasIds = true;
		return addCondition("team_group_id=?", Long.toString(teamGroupId));
	}

	/**
	 * Only rows whose _id is a favorite of the user for the given entity code. Favorites marked
	 * as deleted (remote state 4) do not count.
	 */
	public QueryBuilder whereFavorite(int entityCode, long userId) {
		mHasIds = true;
		return addCondition(String.format("_id IN (SELECT %s FROM %s WHERE %s=? AND %s=? AND %s<>4)",
				"entity_id", TableFavorites._TABLE_NAME, "entity_code", "user_id", "remote_state"),
				Integer.toString(entityCode), Long.toString(userId));
	}

	// ----------------------------------------------------------------------
	// Remote state
	// ----------------------------------------------------------------------

	public QueryBuilder whereRemoteStateEquals(int remoteState) {
		return addCondition("remote_state=?", Integer.toString(remoteState));
	}

	public QueryBuilder whereRemoteStateNotEquals(int remoteState) {
		return addCondition("remote_state<>?", Integer.toString(remoteState));
	}

	/**
	 * Rows with local changes not yet pushed (any remote state other than 0).
	 */
	public QueryBuilder whereRemoteStateDirty() {
		return addCondition("remote_state<>?", "0");
	}

	// ----------------------------------------------------------------------
	// Column conditions
	// ----------------------------------------------------------------------

	/**
	 * A null value matches NULL.
	 */
	public QueryBuilder whereColumnEquals(String column, Object value) {
		if (value == null) {
			return whereColumnNull(column);
		}
		return addCondition(column + "=?", toArg(value));
	}

	/**
	 * A null value matches every non-NULL value.
	 */
	public QueryBuilder whereColumnNotEquals(String column, Object value) {
		if (value == null) {
			return whereColumnNotNull(column);
		}
		return addCondition(column + "<>?", toArg(value));
	}

	public QueryBuilder whereColumnGreaterThanEquals(String column, long value) {
		return addCondition(column + ">=?", Long.toString(value));
	}

	public QueryBuilder whereColumnLessThanEquals(String column, long value) {
		return addCondition(column + "<=?", Long.toString(value));
	}

	public QueryBuilder whereColumnNull(String column) {
		return addCondition(column + " IS NULL");
	}

	public QueryBuilder whereColumnNotNull(String column) {
		return addCondition(column + " IS NOT NULL");
	}

	/**
	 * The column contains the given text anywhere (LIKE, case-insensitive for ASCII).
	 */
	public QueryBuilder whereColumnStringIsLike(String column, String value) {
		return addCondition(column + " LIKE ?", "%" + value + "%");
	}

	public QueryBuilder whereColumnValueInSet(String column, int[] values) {
		return addSetCondition(column, "IN", toArgs(values));
	}

	public QueryBuilder whereColumnValueInSet(String column, long[] values) {
		return addSetCondition(column, "IN", toArgs(values));
	}

	public QueryBuilder whereColumnValueInSet(String column, Object[] values) {
		return addSetCondition(column, "IN", toArgs(Arrays.asList(values)));
	}

	public QueryBuilder whereColumnValueInSet(String column, Collection<?> values) {
		return addSetCondition(column, "IN", toArgs(values));
	}

	public QueryBuilder whereColumnValueNotInSet(String column, int[] values) {
		return addSetCondition(column, "NOT IN", toArgs(values));
	}

	public QueryBuilder whereColumnValueNotInSet(String column, long[] values) {
		return addSetCondition(column, "NOT IN", toArgs(values));
	}

	public QueryBuilder whereColumnValueNotInSet(String column, Object[] values) {
		return addSetCondition(column, "NOT IN", toArgs(Arrays.asList(values)));
	}

	public QueryBuilder whereColumnValueNotInSet(String column, Collection<?> values) {
		return addSetCondition(column, "NOT IN", toArgs(values));
	}

	/**
	 * Adds a free selection with its own "?" arguments. A null or empty selection adds nothing.
	 */
	public QueryBuilder addSelection(String selection, Object... args) {
		if (selection == null || selection.length() == 0) {
			return this;
		}
		final String[] stringArgs;
		if (args == null) {
			stringArgs = new String[0];
		} else {
			stringArgs = new String[args.length];
			for (int i = 0; i < args.length; i++) {
				stringArgs[i] = toArg(args[i]);
			}
		}
		return addCondition(selection, stringArgs);
	}

	// ----------------------------------------------------------------------
	// What the provider receives
	// ----------------------------------------------------------------------

	public Uri getUri() {
		return mUri;
	}

	public String[] getProjection() {
		return mProjection;
	}

	public String getSelection() {
		if (mConditions.isEmpty()) {
			return null;
		}
		final StringBuilder sb = new StringBuilder();
		for (String condition : mConditions) {
			if (sb.length() > 0) {
				sb.append(" AND ");
			}
			sb.append('(').append(condition).append(')');
		}
		return sb.toString();
	}

	public String[] getSelectionArgs() {
		return mArgs.isEmpty() ? null : mArgs.toArray(new String[mArgs.size()]);
	}

	/**
	 * The order with the limit appended the way the provider reads it ("title __sql_query_limit__ 1").
	 */
	public String getSortOrder() {
		if (mLimit == null) {
			return mOrderBy;
		}
		if (mOrderBy == null || mOrderBy.length() == 0) {
			return String.format("%s %s", SQL_QUERY_LIMIT, mLimit);
		}
		return String.format("%s %s %s", mOrderBy, SQL_QUERY_LIMIT, mLimit);
	}

	// ----------------------------------------------------------------------
	// Terminals
	// ----------------------------------------------------------------------

	public Cursor query(Context context) {
		checkIds();
		return context.getContentResolver().query(mUri, mProjection, getSelection(), getSelectionArgs(), getSortOrder());
	}

	public Cursor query(ContentProviderClient provider) throws RemoteException {
		checkIds();
		return provider.query(mUri, mProjection, getSelection(), getSelectionArgs(), getSortOrder());
	}

	public Cursor query(ContentEntryPoint entryPoint) throws RemoteException {
		return query(entryPoint.mProvider);
	}

	public int queryCount(Context context) {
		checkIds();
		return readCount(context.getContentResolver().query(mUri, new String[] { "COUNT(*)" }, getSelection(),
				getSelectionArgs(), null));
	}

	public int queryCount(ContentProviderClient provider) throws RemoteException {
		checkIds();
		return readCount(provider.query(mUri, new String[] { "COUNT(*)" }, getSelection(), getSelectionArgs(), null));
	}

	public int update(Context context, ContentValues values) {
		checkIds();
		return context.getContentResolver().update(mUri, values, getSelection(), getSelectionArgs());
	}

	public int update(ContentProviderClient provider, ContentValues values) throws RemoteException {
		checkIds();
		return provider.update(mUri, values, getSelection(), getSelectionArgs());
	}

	public int update(ContentEntryPoint entryPoint, ContentValues values) throws RemoteException {
		return update(entryPoint.mProvider, values);
	}

	public int delete(Context context) {
		checkIds();
		return context.getContentResolver().delete(mUri, getSelection(), getSelectionArgs());
	}

	public int delete(ContentProviderClient provider) throws RemoteException {
		checkIds();
		return provider.delete(mUri, getSelection(), getSelectionArgs());
	}

	public int delete(ContentEntryPoint entryPoint) throws RemoteException {
		return delete(entryPoint.mProvider);
	}

	/**
	 * Runs the query on a background thread; the callback gets the cursor on the main thread and
	 * must close it.
	 */
	public void queryAsync(final Context context, final AsyncQueryCallback callback) {
		checkIds();
		new AsyncTask<Void, Void, Cursor>() {
			@Override
			protected Cursor doInBackground(Void... params) {
				return query(context);
			}

			@Override
			protected void onPostExecute(Cursor cursor) {
				callback.queryCompleted(cursor);
			}
		}.execute();
	}

	/**
	 * As queryAsync with an AsyncQueryCallback, but an SQLite error is logged and reported as a
	 * null cursor.
	 */
	public void queryAsync(final Context context, final SQLiteQueryCallback callback) {
		checkIds();
		new AsyncTask<Void, Void, Cursor>() {
			@Override
			protected Cursor doInBackground(Void... params) {
				try {
					return query(context);
				} catch (SQLiteException e) {
					WelteNexApplication.LogError(e);
					return null;
				}
			}

			@Override
			protected void onPostExecute(Cursor cursor) {
				callback.OnQueryFinished(cursor);
			}
		}.execute();
	}

	public void queryCountAsync(final Context context, final AsyncQueryCountCallback callback) {
		checkIds();
		new AsyncTask<Void, Void, Integer>() {
			@Override
			protected Integer doInBackground(Void... params) {
				return queryCount(context);
			}

			@Override
			protected void onPostExecute(Integer count) {
				callback.queryCountCompleted(count);
			}
		}.execute();
	}

	public void updateAsync(final Context context, final ContentValues values, final AsyncUpdateCallback callback) {
		checkIds();
		new AsyncTask<Void, Void, Integer>() {
			@Override
			protected Integer doInBackground(Void... params) {
				return update(context, values);
			}

			@Override
			protected void onPostExecute(Integer rowsAffected) {
				if (callback != null) {
					callback.updateCompleted(rowsAffected);
				}
			}
		}.execute();
	}

	public CursorLoader createCursorLoader(Context context) {
		checkIds();
		return new CursorLoader(context, mUri, mProjection, getSelection(), getSelectionArgs(), getSortOrder());
	}

	/**
	 * A filter for a CursorAdapter: each search text runs this query with an added condition that
	 * one of the search columns contains the text. An empty text runs the query as it is.
	 */
	public FilterQueryProvider createSearchFilterQueryProvider(final Context context) {
		checkIds();
		final QueryBuilder base = new QueryBuilder(this);
		return new FilterQueryProvider() {
			@Override
			public Cursor runQuery(CharSequence constraint) {
				final QueryBuilder qb = new QueryBuilder(base);
				if (constraint != null && constraint.toString().trim().length() > 0 && base.mSearchColumns != null
						&& base.mSearchColumns.length > 0) {
					final String text = "%" + constraint.toString().trim() + "%";
					final StringBuilder sb = new StringBuilder();
					final String[] args = new String[base.mSearchColumns.length];
					for (int i = 0; i < base.mSearchColumns.length; i++) {
						if (i > 0) {
							sb.append(" OR ");
						}
						sb.append(base.mSearchColumns[i]).append(" LIKE ?");
						args[i] = text;
					}
					qb.addCondition(sb.toString(), args);
				}
				return qb.query(context);
			}
		};
	}

	// ----------------------------------------------------------------------
	// Helpers
	// ----------------------------------------------------------------------

	private QueryBuilder addCondition(String condition, String... args) {
		mConditions.add(condition);
		for (String arg : args) {
			mArgs.add(arg);
		}
		return this;
	}

	/**
	 * "column IN (?,?,?)"; an empty set gives "column IN ()", which SQLite reads as matching
	 * nothing (and NOT IN () as matching every row).
	 */
	private QueryBuilder addSetCondition(String column, String operator, List<String> values) {
		final StringBuilder sb = new StringBuilder();
		sb.append(column).append(' ').append(operator).append(" (");
		for (int i = 0; i < values.size(); i++) {
			if (i > 0) {
				sb.append(',');
			}
			sb.append('?');
		}
		sb.append(')');
		return addCondition(sb.toString(), values.toArray(new String[values.size()]));
	}

	private void checkIds() {
		if (!mHasIds && !mIgnoreNoIds) {
			WelteNexApplication.LogError("QueryBuilder: no id filter on %s; call ignoreNoIds() if that is meant", mUri);
			throw new IllegalStateException(String.format("QueryBuilder on %s has no id filter", mUri));
		}
	}

	private static int readCount(Cursor cursor) {
		if (cursor == null) {
			return 0;
		}
		try {
			return cursor.moveToFirst() ? cursor.getInt(0) : 0;
		} finally {
			cursor.close();
		}
	}

	/**
	 * SQLite has no boolean type, so true and false go as 1 and 0.
	 */
	private static String toArg(Object value) {
		if (value instanceof Boolean) {
			return ((Boolean) value) ? "1" : "0";
		}
		return String.valueOf(value);
	}

	private static List<String> toArgs(int[] values) {
		final List<String> result = new ArrayList<>(values.length);
		for (int value : values) {
			result.add(Integer.toString(value));
		}
		return result;
	}

	private static List<String> toArgs(long[] values) {
		final List<String> result = new ArrayList<>(values.length);
		for (long value : values) {
			result.add(Long.toString(value));
		}
		return result;
	}

	private static List<String> toArgs(Collection<?> values) {
		final List<String> result = new ArrayList<>(values.size());
		for (Object value : values) {
			result.add(toArg(value));
		}
		return result;
	}

	// ----------------------------------------------------------------------
	// Callbacks and entry point
	// ----------------------------------------------------------------------

	public interface AsyncQueryCallback {
		void queryCompleted(Cursor cursor);
	}

	public interface SQLiteQueryCallback {
		void OnQueryFinished(Cursor cursor);
	}

	public interface AsyncQueryCountCallback {
		void queryCountCompleted(int count);
	}

	public interface AsyncUpdateCallback {
		void updateCompleted(int rowsAffected);
	}

	/**
	 * The provider client a synchronizer writes through, usable by the static ContentHelper
	 * methods and by the QueryBuilder terminals.
	 */
	public static class ContentEntryPoint {
		private final ContentProviderClient mProvider;

		public ContentEntryPoint(ContentProviderClient provider) {
			mProvider = provider;
		}

		public Uri insert(Uri uri, ContentValues values) throws RemoteException {
			return mProvider.insert(uri, values);
		}

		public int bulkInsert(Uri uri, ContentValues[] values) throws RemoteException {
			return mProvider.bulkInsert(uri, values);
		}
	}
}
