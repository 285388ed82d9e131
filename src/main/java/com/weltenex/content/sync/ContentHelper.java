/*
 * Gives one user account scoped access to a content provider. Its queries are filtered by that
 * account's user id or partner id through QueryBuilder. Last-updated timestamps are kept per
 * content id in two tables: static content is keyed by partner and user content by user. JSON
 * objects are kept in two object tables, and each write updates the row first and inserts only
 * when no row matched. Age checks subtract a stored millisecond value from
 * DateTools.nowCopenhagen(), so a missing row (read as 0) looks very old. A shared Gson turns
 * objects into stored strings and parses webservice responses into WebserviceResult subclasses.
 * Static overloads take the entry point and ids explicitly, and instance overloads fill them in
 * from the account.
 */
package com.weltenex.content.sync;

import android.content.ContentProviderClient;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;
import com.google.gson.stream.JsonReader;
import com.weltenex.WelteNexApplication;
import com.weltenex.content.QueryBuilder;
import com.weltenex.content.UserAccountContent;
import com.weltenex.content.sync.appdata.GenericListSynchronizer;
import com.weltenex.database.tables.TableObjects;
import com.weltenex.database.tables.TableStaticContentTimestamps;
import com.weltenex.database.tables.TableUserContentTimestamps;
import com.weltenex.database.tables.TableUserObjects;
import com.selrolor.tools.DateTools;

import org.json.JSONException;
import org.json.JSONObject;

public class ContentHelper {
	private final UserAccountContent.UserAccount userAccount;
	private final ContentProviderClient provider;
	/**
	 * Wraps the same provider as the provider field. Instance wrappers pass this to the static
	 * helpers, so both call styles reach one client.
	 */
	public final QueryBuilder.ContentEntryPoint entryPoint;

	public ContentHelper(UserAccountContent.UserAccount userAccount,
			ContentProviderClient provider) {
		super();
		this.userAccount = userAccount;
		this.provider = provider;
		entryPoint = new QueryBuilder.ContentEntryPoint(provider);
	}

	public QueryBuilder.ContentEntryPoint getEntryPoint() {
		return entryPoint;
	}

	/**
	 * Rows are always limited to the account's user id and the given remote_state, and the
	 * caller's selection is added on top. The caller must close the returned cursor.
	 */
	public Cursor queryRemoteState(Uri contentUri, int remoteState,
			String[] projection, String selection, String[] selectionArgs,
			String sortOrder) throws RemoteException {
		return new QueryBuilder(contentUri).whereUserId(userAccount.id)
				.whereRemoteStateEquals(remoteState).select(projection)
				.addSelection(selection, selectionArgs).orderBy(sortOrder)
				.query(provider);
	}

	/**
	 * True when the count of rows carrying the account's partner id is non-zero.
	 */
	public boolean queryHasAnyPartnerRows(Uri contentUri) throws RemoteException {
		return new QueryBuilder(contentUri).wherePartnerId(userAccount.partnerId)
				.queryCount(provider) != 0;
	}

	/**
	 * Adds no user or partner condition, unlike the other queries here.
	 */
	public boolean queryHasAnyRows(Uri contentUri) throws RemoteException {
		return new QueryBuilder(contentUri).ignoreNoIds().queryCount(provider)
				 != 0;
	}
	
	/**
	 * The caller names the user id column. The id is bound as a selection argument, and the
	 * caller's own selection is added after it.
	 */
	public boolean queryHasAnyRows(Uri contentUri, String userIdColumnName, String selection,
			String[] selectionArgs) throws RemoteException {
		return new QueryBuilder(contentUri).ignoreNoIds()
				.addSelection(userIdColumnName + " = ?", new String[] { String.valueOf(userAccount.id) })
				.addSelection(selection, selectionArgs)
				.queryCount(provider) != 0;
	}
	
	/**
	 * Returns the timestamp (milliseconds) of when the given static content
	 * type was last updated. 0 if it has never been updated.
	 */
	public long getStaticContentLastUpdated(String contentId) throws RemoteException {
		
		// Stays 0 when no row matches, and the age methods then measure from time zero.
		long result = 0;
		
		final Cursor c = new QueryBuilder(TableStaticContentTimestamps._CONTENT_URI)
			.select("timestamp_last_updated")
			.wherePartnerId(userAccount.partnerId)
			.whereColumnEquals("content_id", contentId)
			.query(provider);
		
		if (c.moveToFirst()) {
			// Only the first matching row is read.
			result = c.getLong(c.getColumnIndex("timestamp_last_updated"));
		}
		
		c.close();
		
		return result;
		
	}
	
	public long getStaticContentAgeInSeconds(String contentId) throws RemoteException {
		// Integer division truncates. For example, stored 1,000,000 ms and now 1,090,500 ms give
		// 90,500 / 1000 = 90 seconds.
		return (DateTools.nowCopenhagen().getMillis() - getStaticContentLastUpdated(contentId)) / 1000;
	}
	
	/**
	 * Updates the row matching partner and content id. The same values already hold both key
	 * columns, so an insert is needed only when no row matched.
	 */
	public static void setStaticContentLastUpdated(QueryBuilder.ContentEntryPoint provider, String contentId, int partnerId, long timestamp) throws RemoteException {
		final ContentValues newValues = new ContentValues(2);
		newValues.put("content_id", contentId);
		newValues.put("partner_id", partnerId);
		newValues.put("timestamp_last_updated", timestamp);
		
		final int rowsAffected = new QueryBuilder(TableStaticContentTimestamps._CONTENT_URI)
			.wherePartnerId(partnerId)
			.whereColumnEquals("content_id", contentId)
			.update(provider, newValues);
		
		if (rowsAffected == 0) {
			provider.insert(TableStaticContentTimestamps._CONTENT_URI, newValues);			
		}
	}
	
	public void setStaticContentLastUpdated(String contentId, long timestamp) throws RemoteException {
		setStaticContentLastUpdated(entryPoint, contentId, userAccount.partnerId, timestamp);
	}
	
	public static void setStaticContentLastUpdatedNow(QueryBuilder.ContentEntryPoint provider, String contentId, int partnerId) throws RemoteException {
		setStaticContentLastUpdated(provider, contentId, partnerId, DateTools.nowCopenhagen().getMillis());
	}
	
	public void setStaticContentLastUpdatedNow(String contentId) throws RemoteException {
		setStaticContentLastUpdatedNow(entryPoint, contentId, userAccount.partnerId);
	}
	
	/**
	 * The comparison is strict, so an age exactly equal to seconds returns false.
	 */
	public boolean staticContentIsOlderThan(String contentId, long seconds) throws RemoteException {
		return getStaticContentAgeInSeconds(contentId) > seconds;
	}
	
	public long getUserContentAgeInSeconds(String contentId) throws RemoteException {
		return (DateTools.nowCopenhagen().getMillis() - getUserContentLastUpdated(contentId)) / 1000;
	}
	
	public void setUserContentLastUpdated(String contentId, Long timestamp) throws RemoteException {
		setUserContentLastUpdated(entryPoint, userAccount.id, contentId, timestamp);
	}
	
	public static void setUserContentLastUpdated(QueryBuilder.ContentEntryPoint entryPoint, long userId, String contentId, Long timestamp) throws RemoteException {
		// A null timestamp deletes the row. Later reads then return 0, so the content counts as
		// never updated.
		if (timestamp == null) {
			new QueryBuilder(TableUserContentTimestamps._CONTENT_URI)
				.whereUserId(userId)
				.whereColumnEquals("content_id", contentId)
				.delete(entryPoint);
		} else {
			final ContentValues newValues = new ContentValues(2);
			// Only the timestamp is written on update. content_id and user_id are added only when
			// an insert follows.
			newValues.put("timestamp_last_updated", timestamp);
			final int rowsAffected = new QueryBuilder(TableUserContentTimestamps._CONTENT_URI)
				.whereUserId(userId)
				.whereColumnEquals("content_id", contentId)
				.update(entryPoint, newValues);
			
			if (rowsAffected == 0) {
				newValues.put("content_id", contentId);
				newValues.put("user_id", userId);
				entryPoint.insert(TableUserContentTimestamps._CONTENT_URI, newValues);			
			}
		}
		
		
	}
	
	public void setUserContentLastUpdatedNow(String contentId) throws RemoteException {
		// The cast boxes the millis so the Long overload is chosen.
		setUserContentLastUpdated(contentId, (Long)DateTools.nowCopenhagen().getMillis());
	}
	
	public static void setUserContentLastUpdatedNow(QueryBuilder.ContentEntryPoint entryPoint, long userId, String contentId) throws RemoteException {
		setUserContentLastUpdated(entryPoint, userId, contentId, (Long)DateTools.nowCopenhagen().getMillis());
	}
	
	public long getUserContentLastUpdated(String contentId) throws RemoteException {
		return getUserContentLastUpdated(entryPoint, userAccount.id, contentId);
	}
	
	public static long getUserContentLastUpdated(QueryBuilder.ContentEntryPoint entryPoint, long userId, String contentId) throws RemoteException {
		long result = 0;
		
		final Cursor c = new QueryBuilder(TableUserContentTimestamps._CONTENT_URI)
			.select("timestamp_last_updated")
			.whereUserId(userId)
			.whereColumnEquals("content_id", contentId)
			.query(entryPoint);
		
		if (c.moveToFirst()) {
			// Index 0 is safe because timestamp_last_updated is the only selected column.
			result = c.getLong(0);
		}
		
		c.close();
		
		return result;
	}
	
	public boolean userContentIsOlderThan(String contentId, long seconds) throws RemoteException {
		return getUserContentAgeInSeconds(contentId) > seconds;
	}

	/**
	 * Results are always limited to the account's user id. The caller closes the cursor.
	 */
	public Cursor queryUserContentInTable(Uri uri, String[] projection,
			String selection, String[] selectionArgs, String sortOrder) throws RemoteException {

		return new QueryBuilder(uri).whereUserId(userAccount.id)
				.select(projection).addSelection(selection, selectionArgs)
				.orderBy(sortOrder).query(provider);
	}

	public int deleteUserContentInTable(Uri uri, String selection,
			String[] selectionArgs) throws RemoteException {
		return deleteUserContentInTable(entryPoint, userAccount.id, uri, selection, selectionArgs);
	}
	
	/**
	 * The user id condition is always applied, so rows of other users are never deleted. Returns
	 * the count reported by the provider.
	 */
	public static int deleteUserContentInTable(QueryBuilder.ContentEntryPoint entryPoint, long userId, Uri uri, String selection, String[] selectionArgs) throws RemoteException {
		return new QueryBuilder(uri).whereUserId(userId)
		.addSelection(selection, selectionArgs)
		.delete(entryPoint);
	}

	public int updateUserContentInTable(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) throws RemoteException {
		return updateUserContentInTable(entryPoint, userAccount.id, uri, values, selection, selectionArgs);
	}
	
	/**
	 * Like deletion, the update is confined to rows of userId before the caller's selection is
	 * added.
	 */
	public static int updateUserContentInTable(QueryBuilder.ContentEntryPoint entryPoint, long userId, Uri uri, ContentValues values, String selection, String[] selectionArgs) throws RemoteException {
		return new QueryBuilder(uri)
		.whereUserId(userId)
		.addSelection(selection, selectionArgs)
		.update(entryPoint, values);
		
	}

	/**
	 * Upserts one row keyed by partner id and name. A JSONObject is stored through its own
	 * toString, and anything else goes through the shared gson. timestamp_downloaded is refreshed
	 * on every write.
	 */
	public static void putStaticObject(QueryBuilder.ContentEntryPoint entryPoint,
			String name, int partnerId, Object object) throws RemoteException {
		final ContentValues contentValues = new ContentValues();
		
		String objectString = 
				(object instanceof JSONObject) ? object.toString() : gson.toJson(object);
		
		contentValues.put("object", objectString);
		contentValues.put("timestamp_downloaded",
				DateTools.nowCopenhagen().getMillis());

		final int updated = new QueryBuilder(TableObjects._CONTENT_URI)
				.wherePartnerId(partnerId).whereColumnEquals("name", name)
				.update(entryPoint, contentValues);

		if (updated == 0) {
			// The key columns are added only for the insert. The update above matched on them
			// instead of writing them.
			contentValues.put("name", name);
			contentValues.put("partner_id", partnerId);

			entryPoint.insert(TableObjects._CONTENT_URI, contentValues);
		}
	}

	public void putStaticObject(String name, Object object)
			throws RemoteException {
		putStaticObject(entryPoint, name, userAccount.partnerId, object);
		
	}

	/**
	 * Returns null when no row matches or when the stored string does not parse as a JSONObject; a
	 * parse error is logged. The cursor is closed before parsing, once the string has been copied.
	 */
	public static JSONObject getStaticObject(QueryBuilder.ContentEntryPoint entryPoint, String name, int partnerId)
			throws RemoteException {

		final Cursor cursor = new QueryBuilder(TableObjects._CONTENT_URI)
				.select("object").wherePartnerId(partnerId)
				.whereColumnEquals("name", name)
				.query(entryPoint);

		JSONObject returnObject;
		if (!cursor.moveToNext()) {
			cursor.close();
			returnObject = null;
		} else {
			final String objectString = cursor.getString(0);
			cursor.close();
			try {
				returnObject = new JSONObject(objectString);
			} catch (JSONException e) {
				WelteNexApplication.LogError(e);
				returnObject = null;
			}
		}

		return returnObject;
	}
	
	public JSONObject getStaticObject(String name) throws RemoteException {
		return getStaticObject(entryPoint, name, userAccount.partnerId);
	}

	/**
	 * Same upsert pattern as putStaticObject, but keyed by user id and name. It also writes
	 * remote_state, which replaces the previous value on update.
	 */
	public static void putUserObject(QueryBuilder.ContentEntryPoint entryPoint,
			long userId, String name, Object object, int remoteState) throws RemoteException {
		
		String objectString = 
				(object instanceof JSONObject) ? object.toString() : gson.toJson(object);
		
		final ContentValues contentValues = new ContentValues();
		contentValues.put("object", objectString);
		contentValues.put("timestamp_downloaded",
				DateTools.nowCopenhagen().getMillis());
		contentValues.put("remote_state", remoteState);

		final int updated = new QueryBuilder(TableUserObjects._CONTENT_URI)
				.whereUserId(userId).whereColumnEquals("name", name)
				.update(entryPoint, contentValues);

		if (updated == 0) {
			contentValues.put("user_id", userId);
			contentValues.put("name", name);
			entryPoint.insert(TableUserObjects._CONTENT_URI, contentValues);
		}
	}
	
	/**
	 * Stores the object with remote state 0.
	 */
	public static void putUserObject(QueryBuilder.ContentEntryPoint entryPoint,
			long userId, String name, Object object) throws RemoteException {
		putUserObject(entryPoint, userId, name, object, 0);
	}
	
	public void putUserObject(String name, JSONObject object, int remoteState)
			throws RemoteException {
		putUserObject(entryPoint, userAccount.id, name, object, remoteState);
	}

	/**
	 * Stores the object with remote state 0.
	 */
	public void putUserObject(String name, JSONObject object)
			throws RemoteException {
		putUserObject(name, object, 0);
		
	}

	/**
	 * Same lookup and null cases as getStaticObject, but it is filtered by the account's user id
	 * and uses provider directly.
	 */
	public JSONObject getUserObject(String name) throws RemoteException {
		final Cursor cursor = new QueryBuilder(TableUserObjects._CONTENT_URI)
				.select("object").whereUserId(userAccount.id)
				.whereColumnEquals("name", name)
				.query(provider);

		JSONObject returnObject;
		if (!cursor.moveToNext()) {
			cursor.close();
			returnObject = null;
		} else {
			final String objectString = cursor.getString(0);
			cursor.close();
			try {
				returnObject = new JSONObject(objectString);
			} catch (JSONException e) {
				WelteNexApplication.LogError(e);
				returnObject = null;
			}
		}

		return returnObject;
	}

	/**
	 * Returns the object's timestamp_downloaded, or 0 when no row has this name. The age check
	 * below then treats the object as very old.
	 */
	public long getUserObjectLastUpdated(String objectId) throws RemoteException {

		final Cursor cursor = new QueryBuilder(TableUserObjects._CONTENT_URI)
				.select("timestamp_downloaded")
				.whereUserId(userAccount.id).whereColumnEquals("name", objectId)
				.query(provider);

		final long returnValue;
		if (!cursor.moveToNext()) {
			cursor.close();
			returnValue = 0;
		} else {
			returnValue = cursor.getLong(0);
			cursor.close();
		}

		return returnValue;
	}

	public long getUserObjectAgeInSeconds(String objectId) throws RemoteException {
		return (DateTools.nowCopenhagen().getMillis() - getUserObjectLastUpdated(objectId)) / 1000;
	}

	public boolean userObjectIsOlderThan(String objectId, long seconds)
			throws RemoteException {
		return getUserObjectAgeInSeconds(objectId) > seconds;
	}

	/**
	 * Its toString is what the alert warning in getGsonObject prints.
	 */
	public static class WebserviceAlert {
		public String message;

		@Override
		public String toString() {
			return String.format("WebserviceAlert: %s", message);
		}
	}
	
	/**
	 * Base class for objects retrieved from the webservice, carrying a
	 * potential alert and error reason from the server.
	 */
	public abstract static class WebserviceResult {
		/**
		 * Filled from the JSON key "Alert" rather than the field name.
		 */
		@SerializedName("Alert")
		public WebserviceAlert alert;
		
		@SerializedName("error_reason")
		public String errorReason;
		
		/**
		 * It has no SerializedName, so Gson matches the JSON key by the field name as written.
		 */
		public Long timestamp_updated_last = null;

	}
	

	// Object configuration and instantiation
	public final static Gson gson = new GsonBuilder()
			.registerTypeAdapter(GenericListSynchronizer.GenericItem.class, new GenericListSynchronizer.GenericItemDeserializer())
			.create();

	/**
	 * Parses one value from the reader, logs it and times it. It returns null in three cases: Gson
	 * yields null, errorReason is "login_failed", or any exception is thrown. A result that
	 * carries an alert is still returned after a warning is logged.
	 */
	public static <T extends WebserviceResult> T getGsonObject(Gson gson,
			JsonReader reader, Class<T> type) {
		final long start = System.currentTimeMillis();
		
		T result;

		try {
			// Parse the reader to a POJO
			result = gson.fromJson(reader, type);

			// Serializes the parsed result a second time just for logging. The timing below is
			// taken afterwards, so it includes this cost.
			Log.i("", "JSON BLOCK: " + gson.toJson(result).toString());
			
			// Log some info about the parsed result
			final long end = System.currentTimeMillis();
			final long took = end - start;
			
			if (result == null) {
				WelteNexApplication.LogError("gson.fromJson returned null!");
				result = null;
			} else {
				WelteNexApplication.LogVerbose("Creating GSON Object %s took %.3fs (%dms)",
						type.getSimpleName(), took / 1000f, took);
				
				if (result.alert != null) {
					WelteNexApplication.LogWarn("Alert result: %s (%s)",
							result.alert, type.getSimpleName());
				}
				
				// Only this exact reason discards the result. Any other errorReason reaches the
				// caller with the field set.
				if (result.errorReason != null &&
					result.errorReason.equals("login_failed")) {
					result = null;
				}
			}
		
		} catch (Exception e) {
			// This also catches failures from the logging serialization above, so a parsed result
			// can still be dropped here.
			result = null;
			Log.e("", "gson error", e);
		}

		
		return result;
	}
	
	/**
	 * Uses the shared gson with the GenericItem deserializer.
	 */
	public <T extends WebserviceResult> T getGsonObject(
			JsonReader reader, Class<T> type ) {
		return getGsonObject(gson, reader, type);
	}
	
	/**
	 * Static form of the wrapper above, using the same shared gson.
	 */
	public static <T extends WebserviceResult> T getGsonObjectStatic(
			JsonReader reader, Class<T> type ) {
		return getGsonObject(gson, reader, type);
	}

	/**
	 * Uses the shared gson, so GenericItem values are handled by its registered adapter.
	 */
	public String getJsonString(Object object) {
		return gson.toJson(object);
	}
}
