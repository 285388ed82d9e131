/*
 * Reads and writes rows of TableUsers as UserInfo objects, each built from one cursor row with a
 * display name that falls back on first and last name and then on the username. The static lookups
 * and getUsersInfoFromId query the content provider through QueryBuilder and close their cursors
 * before returning. getUserInfo works on an AsyncTask: it tries the stored row for the app's
 * partner first, and only when that is missing calls downloadUserInfo, which blocks on the
 * webservice, writes the profile with the same columns that saveLoginProfileAsRegularUser writes,
 * and reads the row back. The MFGetUserInfoCallback overload wraps the other callback and turns a
 * missing user into an exception.
 */
package com.weltenex.content;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

import com.weltenex.LoginProfile;
import com.weltenex.WelteNexApplication;
import com.weltenex.database.tables.TableUsers;
import com.weltenex.dto.DtoAbstractUserInfo;
import com.weltenex.webservice.WebserviceManager;
import com.weltenex.webservice.json.JSONCall;
import com.weltenex.webservice.json.JSONTask;
import com.selrolor.tools.DateTools;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Other users as known locally: the rows of TableUsers, filled by UsersSynchronizer, for the
 * logged-in user at login, and by getUserInfo for a user not stored yet.
 */
public class UsersContent {

	/**
	 * One user row held in final fields. Ordering is by display name, ignoring case, so a sorted
	 * array lists users alphabetically by the name that is shown.
	 */
	public static class UserInfo extends DtoAbstractUserInfo implements Comparable<UserInfo> {
		public final long id;
		public final String username;
		public final String firstname;
		public final String lastname;
		public final String displayName;
		public final String imageUrl;

		/**
		 * Columns are found by name, so the cursor must contain every one of them. Each query in
		 * this class selects TableUsers._ALL_FIELDS for that reason.
		 */
		private UserInfo(Cursor c) {
			id = c.getLong(c.getColumnIndex(TableUsers.ID));
			username = c.getString(c.getColumnIndex(TableUsers.USERNAME));
			firstname = c.getString(c.getColumnIndex(TableUsers.FIRST_NAME));
			lastname = c.getString(c.getColumnIndex(TableUsers.LAST_NAME));
			imageUrl = c.getString(c.getColumnIndex(TableUsers.IMAGE_URL));
			// This line is last because it reads firstname, lastname and username, which the lines
			// above have already assigned.
			displayName = makeDisplayName(c.getString(c.getColumnIndex(TableUsers.DISPLAY_NAME)), firstname, lastname, username);
		}

		@Override
		public String getDisplayName() {
			return displayName;
		}

		@Override
		public int compareTo(UserInfo another) {
			// displayName is never null, since makeDisplayName returns "" at worst, so this cannot
			// throw on a stored user. For example, "anna" sorts before "Bob".
			return displayName.compareToIgnoreCase(another.displayName);
		}
	}

	public interface GetUserInfoCallback {
		void userInfoReceived(UserInfo userInfo);

		void noUserInfoReceived(long userId);
	}

	public interface MFGetUserInfoCallback {
		void onGetUserInfoSuccess(DtoAbstractUserInfo info);

		void onGetUserInfoFailed(Exception exception);
	}

	private final WelteNexApplication app;

	public UsersContent(WelteNexApplication app) {
		this.app = app;
	}

	/**
	 * The display name, else first and last name, else the username.
	 */
	private static String makeDisplayName(String displayName, String firstname, String lastname, String username) {
		// A name made only of blanks, such as "  ", counts as empty and falls through to the next
		// choice.
		if (displayName != null && displayName.trim().length() > 0) {
			return displayName;
		}
		// Missing parts become "" before trimming. Firstname "Ana" with a null lastname gives "Ana
		// " and then "Ana". If both are null, the result " " trims to "", and the username is
		// used.
		final String name = String.format("%s %s", firstname == null ? "" : firstname, lastname == null ? "" : lastname).trim();
		if (name.length() > 0) {
			return name;
		}
		// The result is never null, so callers can compare and display it without a check.
		return username == null ? "" : username;
	}

	/**
	 * Null when the user is not stored for the partner.
	 */
	public static UserInfo getUserInfoFromId(Context context, long userId, int partnerId) {
		final Cursor c = new QueryBuilder(TableUsers._CONTENT_URI)
				.select(TableUsers._ALL_FIELDS)
				.wherePartnerId(partnerId)
				.whereId(userId)
				.query(context);

		UserInfo result = null;
		// Only the first matching row is used. The cursor is closed on both the found and the
		// not-found path.
		if (c.moveToFirst()) {
			result = new UserInfo(c);
		}
		c.close();
		return result;
	}

	/**
	 * The users among the ids that are stored for the partner; unknown ids are left out.
	 */
	public UserInfo[] getUsersInfoFromId(long[] userIds, int partnerId) {
		final List<UserInfo> result = new ArrayList<>();
		// A null or empty array skips the query entirely and returns an empty array, never null.
		if (userIds != null && userIds.length > 0) {
			final Cursor c = new QueryBuilder(TableUsers._CONTENT_URI)
					.select(TableUsers._ALL_FIELDS)
					.wherePartnerId(partnerId)
					.whereColumnValueInSet(TableUsers.ID, userIds)
					.query(app);
			// Results come in the order the query returns them, not the order of userIds, so
			// callers must not match them to the input by index.
			while (c.moveToNext()) {
				result.add(new UserInfo(c));
			}
			c.close();
		}
		return result.toArray(new UserInfo[result.size()]);
	}

	/**
	 * "" when the user is not stored.
	 */
	public static String getDisplaynameFromId(Context context, long userId) {
		// Unlike getUserInfoFromId, there is no partner filter here, so a user stored under any
		// partner matches, and the first row wins.
		final Cursor c = new QueryBuilder(TableUsers._CONTENT_URI)
				.select(TableUsers._ALL_FIELDS)
				.whereId(userId)
				.query(context);

		String result = "";
		if (c.moveToFirst()) {
			result = new UserInfo(c).displayName;
		}
		c.close();
		return result;
	}

	/**
	 * Looks the user up in the background and answers on the main thread; a user not stored for
	 * the partner is asked of the webservice and stored.
	 */
	public void getUserInfo(final Context context, final long userId, final GetUserInfoCallback callback) {
		// doInBackground runs off the main thread, so both the blocking database read and the
		// blocking webservice call happen there. onPostExecute then hands the result to the
		// callback on the main thread.
		new AsyncTask<Void, Void, UserInfo>() {
			@Override
			protected UserInfo doInBackground(Void... params) {
				final UserInfo stored = getUserInfoFromId(context, userId, app.getPartnerId());
				// The network is used only when no row is stored for this partner.
				return stored != null ? stored : downloadUserInfo(context, userId);
			}

			@Override
			protected void onPostExecute(UserInfo result) {
				// A null result covers both an unknown user and a failed download. The callback
				// cannot tell these two cases apart.
				if (result != null) {
					callback.userInfoReceived(result);
				} else {
					callback.noUserInfoReceived(userId);
				}
			}
		}.execute();
	}

	/**
	 * The profile from the webservice's loginProfiles, stored as UsersSynchronizer stores it; null
	 * when the server does not know the user or the call fails.
	 */
	private UserInfo downloadUserInfo(Context context, long userId) {
		try {
			// Sends a "loginProfiles" request whose "ids" array holds just this one id. The call
			// blocks the current thread, so it must stay inside doInBackground.
			final JSONObject result = WebserviceManager.callBlocking(context, JSONTask.StandardRequest("loginProfiles", "ids", new JSONArray().put(userId)));
			final JSONArray profiles = result.optJSONArray("profiles");
			final JSONObject profile = profiles != null ? profiles.optJSONObject(0) : null;
			// Only the first profile is examined. It must carry the requested id, and optLong
			// yields 0 when "id" is missing, so a profile without an id is rejected unless userId
			// is 0.
			if (profile == null || profile.optLong("id") != userId) {
				return null;
			}
			// The capacity of 12 matches the twelve keys put below.
			final ContentValues values = new ContentValues(12);
			// The same flag is set in saveLoginProfileAsRegularUser, so both writers send their
			// rows to the provider the same way.
			values.put("__sql_insert_or_replace", true);
			values.put(TableUsers.ID, userId);
			values.put("partner_id", app.getPartnerId());
			values.put(TableUsers.BIRTHDAY, profile.optLong("birthday"));
			values.put(TableUsers.IMAGE_URL, profile.optString("image_url"));
			values.put(TableUsers.USERNAME, profile.optString("username"));
			values.put(TableUsers.FIRST_NAME, profile.optString("firstname"));
			values.put(TableUsers.LAST_NAME, profile.optString("lastname"));
			values.put(TableUsers.CCCID, profile.optInt("cccid"));
			values.put(TableUsers.GENDER, profile.optString("gender"));
			// The server's display name is stored as received, possibly "". UserInfo applies the
			// fallback again whenever the row is read.
			values.put(TableUsers.DISPLAY_NAME, profile.optString("display_name"));
			values.put(TableUsers.TIMESTAMP_DOWNLOADED, DateTools.nowCopenhagen().getMillis());
			context.getContentResolver().insert(TableUsers._CONTENT_URI, values);
			// Reading the row back gives the download the same cursor path and display-name
			// fallback as stored users. The result is null if no row exists for the partner after
			// the insert.
			return getUserInfoFromId(context, userId, app.getPartnerId());
		} catch (JSONCall.JSONCallException e) {
			WelteNexApplication.LogError(e);
			return null;
		}
	}

	/**
	 * Adapts the GetUserInfoCallback version: a found user is passed on as a DtoAbstractUserInfo,
	 * and a missing one becomes an IllegalArgumentException naming the id, for example "No user
	 * with id 42".
	 */
	public void getUserInfo(final Context context, final long userId, final MFGetUserInfoCallback callback) {
		getUserInfo(context, userId, new GetUserInfoCallback() {
			@Override
			public void userInfoReceived(UserInfo userInfo) {
				callback.onGetUserInfoSuccess(userInfo);
			}

			@Override
			public void noUserInfoReceived(long id) {
				callback.onGetUserInfoFailed(new IllegalArgumentException(String.format("No user with id %d", id)));
			}
		});
	}

	/**
	 * Stores the logged-in user among the other users, so that it can be shown like them.
	 */
	public void saveLoginProfileAsRegularUser(Context context, LoginProfile loginProfile) {
		// Writes the same columns as downloadUserInfo, but takes the partner from
		// loginProfile.partner rather than from app.getPartnerId().
		final ContentValues values = new ContentValues(12);
		values.put("__sql_insert_or_replace", true);
		values.put(TableUsers.ID, loginProfile.id);
		values.put("partner_id", loginProfile.partner.id);
		values.put(TableUsers.BIRTHDAY, loginProfile.birthday_timestamp);
		values.put(TableUsers.IMAGE_URL, loginProfile.profilePictureUrl);
		values.put(TableUsers.USERNAME, loginProfile.username);
		values.put(TableUsers.FIRST_NAME, loginProfile.firstname);
		values.put(TableUsers.LAST_NAME, loginProfile.lastname);
		// cccid is read here with optLong, while downloadUserInfo reads it with optInt.
		values.put(TableUsers.CCCID, loginProfile.raw.optLong("cccid"));
		values.put(TableUsers.GENDER, loginProfile.raw.optString("gender"));
		// The display name is stored already resolved, so the row holds the shown name even when
		// the profile has no "display_name".
		values.put(TableUsers.DISPLAY_NAME, makeDisplayName(loginProfile.raw.optString("display_name"),
				loginProfile.firstname, loginProfile.lastname, loginProfile.username));
		values.put(TableUsers.TIMESTAMP_DOWNLOADED, DateTools.nowCopenhagen().getMillis());
		context.getContentResolver().insert(TableUsers._CONTENT_URI, values);
	}
}
