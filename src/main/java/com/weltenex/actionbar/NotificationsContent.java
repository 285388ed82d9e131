/*
 * Turns TableNotifications rows into typed notification objects and marks a category as read.
 * fromCursor reads a row's columns and parses its params JSON. createNotification then picks a
 * subclass by category and type. Each subclass pulls its own fields from params in its constructor
 * and builds its list line in getText. markNotificationsAsRead updates the rows on a worker thread
 * and records the read time under a content id for each category. It then asks for a push on the
 * main thread.
 */
package com.weltenex.actionbar;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.weltenex.WelteNexApplication;
import com.weltenex.R;
import com.weltenex.content.QueryBuilder;
import com.weltenex.content.sync.SynchronizerType;
import com.weltenex.database.tables.TableNotifications;

/**
 * The user's notifications, kept in TableNotifications by the NotificationSynchronizer.
 * Categories and types, as the webservice sends them (categoryid, typeid, object):
 * 1 social: 1 challenge received {username, userid}, 2 answer to a challenge
 * {username, userid, status 0..5 as ChallengeStatus}, 3 new thread in a group {username, userid},
 * 4 new comment on a thread {username, userid};
 * 2 competition: 1 new medal {medal_text}, 2 points earned {points};
 * 3 messages: 1 new message from the supervisor {supervisor_name}.
 * Reading a category marks its rows read and stores the time under getLastReadTimeContentId,
 * which the synchronizer pushes as notificationsRead.
 */
public class NotificationsContent {

	public static final int CATEGORY_SOCIAL = 1;
	public static final int CATEGORY_COMPETITION = 2;
	public static final int CATEGORY_MESSAGES = 3;

	/**
	 * In the order of the action bar icons and the dialog's pages.
	 */
	public static final int[] CATEGORIES = { CATEGORY_SOCIAL, CATEGORY_COMPETITION, CATEGORY_MESSAGES };

	/**
	 * Type numbers overlap across categories, so a type means something only together with its
	 * category: type 1 is a challenge, a medal or a supervisor message depending on the category.
	 */
	public static final int TYPE_SOCIAL_CHALLENGE_RECEIVED = 1;
	public static final int TYPE_SOCIAL_CHALLENGE_RESPONSE = 2;
	public static final int TYPE_SOCIAL_NEW_THREAD = 3;
	public static final int TYPE_SOCIAL_NEW_THREAD_COMMENT = 4;
	public static final int TYPE_COMPETITION_NEW_MEDAL = 1;
	public static final int TYPE_COMPETITION_POINTS_EARNED = 2;
	public static final int TYPE_MESSAGES_NEW_MESSAGE_FROM_SUPERVISOR = 1;

	private static final String CONTENT_ID_LAST_READ_TIME_FORMAT = "notifications.last_read_time.%d";

	private final WelteNexApplication app;

	public NotificationsContent(WelteNexApplication app) {
		this.app = app;
	}

	/**
	 * The category number fills the %d, giving one content id per category; category 2 gives
	 * notifications.last_read_time.2.
	 */
	public static String getLastReadTimeContentId(int category) {
		return String.format(CONTENT_ID_LAST_READ_TIME_FORMAT, category);
	}

	/**
	 * Scans CATEGORIES in order. Any other value, such as 0 or 4, is rejected, and
	 * markNotificationsAsRead then does nothing.
	 */
	public static boolean isValidCategory(int category) {
		for (int c : CATEGORIES) {
			if (c == category) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Marks the current user's unread notifications of the category as read, stores the time of
	 * reading and asks for the read state to be pushed.
	 */
	public void markNotificationsAsRead(final int category) {
		if (!isValidCategory(category)) {
			return;
		}
		// The user id is taken on the calling thread when the call is made, and the background
		// update uses that value.
		final long userId = app.getUserId_2();
		// AsyncTask runs doInBackground on a worker thread and onPostExecute on the main thread.
		// The database update and the content write therefore stay off the main thread, and only
		// the log and the push request run on it.
		new AsyncTask<Void, Void, Integer>() {
			@Override
			protected Integer doInBackground(Void... params) {
				final ContentValues values = new ContentValues(1);
				values.put(TableNotifications.READ, 1);
				// Only rows with READ 0 match, so rows already read are not rewritten and updated
				// counts just the newly read ones. Zero is a normal result.
				final int updated = new QueryBuilder(TableNotifications._CONTENT_URI)
						.whereUserId(userId)
						.whereColumnEquals(TableNotifications.CATEGORY, category)
						.whereColumnEquals(TableNotifications.READ, 0)
						.update(app, values);
				// This call is made whatever updated is, so opening a category with nothing unread
				// still records a read time.
				app.content.setUserLastUpdatedNow(getLastReadTimeContentId(category));
				return updated;
			}

			@Override
			protected void onPostExecute(Integer updated) {
				WelteNexApplication.LogDebug("NotificationsContent: %d notifications in category %d marked read", updated, category);
				// The push is requested only after doInBackground has returned, so both the row
				// update and the read time are written before it.
				app.content.requestPush(SynchronizerType.Notifications);
			}
		}.execute();
	}

	/**
	 * Builds the notification of a TableNotifications row.
	 */
	public static BaseNotification fromCursor(Cursor cursor) {
		JsonObject params;
		try {
			// Text that does not parse makes Gson throw a RuntimeException. A value that parses to
			// something other than an object, such as an array or a number, is ignored. Both cases
			// leave an empty params object, so the subclass constructors fall back to their
			// defaults.
			JsonElement element = JsonParser.parseString(cursor.getString(cursor.getColumnIndex(TableNotifications.PARAMS)));
			params = element.isJsonObject() ? element.getAsJsonObject() : new JsonObject();
		} catch (RuntimeException e) {
			WelteNexApplication.LogError(e, "NotificationsContent: params not readable");
			params = new JsonObject();
		}
		// Column indexes are looked up by name on each call. READ is stored as an int, and any
		// nonzero value counts as read.
		return createNotification(cursor.getLong(cursor.getColumnIndex(TableNotifications.ID)),
				cursor.getInt(cursor.getColumnIndex(TableNotifications.CATEGORY)),
				cursor.getInt(cursor.getColumnIndex(TableNotifications.TYPE_ID)),
				cursor.getInt(cursor.getColumnIndex(TableNotifications.READ)) != 0,
				cursor.getLong(cursor.getColumnIndex(TableNotifications.TIMESTAMP_CREATED)),
				params);
	}

	/**
	 * A category and type not known here gives a plain BaseNotification.
	 */
	public static BaseNotification createNotification(long id, int categoryid, int typeid, boolean read, long timestampCreated, JsonObject params) {
		// Dispatch first on category, then on type. A type with no case falls out of its switch to
		// the plain BaseNotification at the end, as with category 2 and type 5, and so does an
		// unknown category.
		if (categoryid == CATEGORY_SOCIAL) {
			switch (typeid) {
			case TYPE_SOCIAL_CHALLENGE_RECEIVED:
				return new NotificationSocialChallengeReceived(id, categoryid, typeid, read, timestampCreated, params);
			case TYPE_SOCIAL_CHALLENGE_RESPONSE:
				return new NotificationSocialChallengeResponse(id, categoryid, typeid, read, timestampCreated, params);
			case TYPE_SOCIAL_NEW_THREAD:
				return new NotificationSocialNewThread(id, categoryid, typeid, read, timestampCreated, params);
			case TYPE_SOCIAL_NEW_THREAD_COMMENT:
				return new NotificationSocialNewThreadComment(id, categoryid, typeid, read, timestampCreated, params);
			}
		} else if (categoryid == CATEGORY_COMPETITION) {
			switch (typeid) {
			case TYPE_COMPETITION_NEW_MEDAL:
				return new NotificationCompetitionNewMedal(id, categoryid, typeid, read, timestampCreated, params);
			case TYPE_COMPETITION_POINTS_EARNED:
				return new NotificationCompetitionPointsEarned(id, categoryid, typeid, read, timestampCreated, params);
			}
		} else if (categoryid == CATEGORY_MESSAGES) {
			if (typeid == TYPE_MESSAGES_NEW_MESSAGE_FROM_SUPERVISOR) {
				return new NotificationMessagesNewMessageFromSupervisor(id, categoryid, typeid, read, timestampCreated, params);
			}
		}
		return new BaseNotification(id, categoryid, typeid, read, timestampCreated);
	}

	/**
	 * A missing key or a JSON null gives an empty string. A present value goes through Gson's
	 * getAsString, so a number 5 reads as "5".
	 */
	static String optString(JsonObject params, String name) {
		JsonElement e = params.get(name);
		return e == null || e.isJsonNull() ? "" : e.getAsString();
	}

	/**
	 * A missing key or a JSON null gives 0. A present value goes through Gson's getAsLong, so a
	 * string "12" reads as 12.
	 */
	static long optLong(JsonObject params, String name) {
		JsonElement e = params.get(name);
		return e == null || e.isJsonNull() ? 0L : e.getAsLong();
	}

	/**
	 * A missing or null key gives 0, which ChallengeStatus.fromInt maps to AwaitingResponse and
	 * which the points text shows as 0.
	 */
	static int optInt(JsonObject params, String name) {
		JsonElement e = params.get(name);
		return e == null || e.isJsonNull() ? 0 : e.getAsInt();
	}

	/**
	 * Holds a row's columns. Subclasses add the fields they read from params. Unknown category and
	 * type pairs use this class as is, and getText then shows a generic line.
	 */
	public static class BaseNotification {
		public final long id;
		public final int category;
		public final int typeId;
		public final boolean read;
		public final long timestampCreated;

		public BaseNotification(long id, int category, int typeId, boolean read, long timestampCreated) {
			this.id = id;
			this.category = category;
			this.typeId = typeId;
			this.read = read;
			this.timestampCreated = timestampCreated;
		}

		/**
		 * The line shown in the notification list.
		 */
		public String getText(Context context) {
			return context.getString(R.string.notification_list_unknown);
		}
	}

	public static class NotificationSocialChallengeReceived extends BaseNotification {
		public final String username;
		public final long userId;

		public NotificationSocialChallengeReceived(long id, int category, int typeId, boolean read, long timestampCreated, JsonObject params) {
			super(id, category, typeId, read, timestampCreated);
			this.username = optString(params, "username");
			this.userId = optLong(params, "userid");
		}

		@Override
		public String getText(Context context) {
			return context.getString(R.string.notification_list_social_challenge_received_format, username);
		}
	}

	/**
	 * The state of a challenge, numbered as the webservice sends it.
	 */
	public enum ChallengeStatus {
		/**
		 * Ordinals are the wire numbers: AwaitingResponse is 0 and Completed is 5. Reordering or
		 * inserting constants changes how every stored status is read.
		 */
		AwaitingResponse, Accepted, Rejected, NotCompleted, PartiallyCompleted, Completed;

		public static ChallengeStatus fromInt(int status) {
			ChallengeStatus[] values = values();
			// An out-of-range status, such as -1 or 6, gives AwaitingResponse, just like a missing
			// one.
			return status >= 0 && status < values.length ? values[status] : AwaitingResponse;
		}
	}

	public static class NotificationSocialChallengeResponse extends BaseNotification {
		public final ChallengeStatus status;
		public final String username;
		public final long userId;

		public NotificationSocialChallengeResponse(long id, int category, int typeId, boolean read, long timestampCreated, JsonObject params) {
			super(id, category, typeId, read, timestampCreated);
			this.status = ChallengeStatus.fromInt(optInt(params, "status"));
			this.username = optString(params, "username");
			this.userId = optLong(params, "userid");
		}

		@Override
		public String getText(Context context) {
			// AwaitingResponse has no case of its own and is reached through default, as is any
			// constant without a case.
			switch (status) {
			case Accepted:
				return context.getString(R.string.notification_list_social_challenge_accepted_format, username);
			case Rejected:
				return context.getString(R.string.notification_list_social_challenge_rejected_format, username);
			case NotCompleted:
				return context.getString(R.string.notification_list_social_challenge_not_completed_format, username);
			case PartiallyCompleted:
				return context.getString(R.string.notification_list_social_challenge_partially_completed_format, username);
			case Completed:
				return context.getString(R.string.notification_list_social_challenge_completed_format, username);
			default:
				return context.getString(R.string.notification_list_social_challenge_awaiting_format, username);
			}
		}
	}

	public static class NotificationSocialNewThread extends BaseNotification {
		public final String username;
		public final long userId;

		public NotificationSocialNewThread(long id, int category, int typeId, boolean read, long timestampCreated, JsonObject params) {
			super(id, category, typeId, read, timestampCreated);
			this.username = optString(params, "username");
			this.userId = optLong(params, "userid");
		}

		@Override
		public String getText(Context context) {
			return context.getString(R.string.notification_list_social_new_thread_format, username);
		}
	}

	public static class NotificationSocialNewThreadComment extends BaseNotification {
		public final String username;
		public final long userId;

		public NotificationSocialNewThreadComment(long id, int category, int typeId, boolean read, long timestampCreated, JsonObject params) {
			super(id, category, typeId, read, timestampCreated);
			this.username = optString(params, "username");
			this.userId = optLong(params, "userid");
		}

		@Override
		public String getText(Context context) {
			return context.getString(R.string.notification_list_social_new_thread_comment_format, username);
		}
	}

	public static class NotificationCompetitionNewMedal extends BaseNotification {
		public final String medalText;

		public NotificationCompetitionNewMedal(long id, int category, int typeId, boolean read, long timestampCreated, JsonObject params) {
			super(id, category, typeId, read, timestampCreated);
			// A missing medal_text leaves an empty string, which is still put into the format.
			this.medalText = optString(params, "medal_text");
		}

		@Override
		public String getText(Context context) {
			return context.getString(R.string.notification_list_competition_new_medal_format, medalText);
		}
	}

	public static class NotificationCompetitionPointsEarned extends BaseNotification {
		public final int points;

		public NotificationCompetitionPointsEarned(long id, int category, int typeId, boolean read, long timestampCreated, JsonObject params) {
			super(id, category, typeId, read, timestampCreated);
			this.points = optInt(params, "points");
		}

		@Override
		public String getText(Context context) {
			// getQuantityString picks the plural form by points and also passes points as the
			// format argument, so 1 and 5 can take different wordings.
			return context.getResources().getQuantityString(R.plurals.notification_list_competition_points_earned_format, points, points);
		}
	}

	public static class NotificationMessagesNewMessageFromSupervisor extends BaseNotification {
		public final String supervisorName;

		public NotificationMessagesNewMessageFromSupervisor(long id, int category, int typeId, boolean read, long timestampCreated, JsonObject params) {
			super(id, category, typeId, read, timestampCreated);
			this.supervisorName = optString(params, "supervisor_name");
		}

		@Override
		public String getText(Context context) {
			return context.getString(R.string.notification_list_messages_new_message_from_supervisor_format, supervisorName);
		}
	}
}
