/*
 * Keeps the user's notifications in TableNotifications in step with the server and raises one
 * system notification for the newest unread item. push() sends one notificationsRead request for
 * each category that has a stored last-read time, with the category as the request tag. On success
 * its callback clears that time, stores any notifications that came back and calls
 * requestAbortPullAfterPush(). pull() sends listNotifications at most hourly unless a pull is
 * requested. Both requests send the server timestamp saved by listNotificationsResultReceived,
 * which inserts or replaces rows and then calls showSystemNotification. All parsing goes through
 * sNotificationGson so that items are built by NotificationItemDeserializer.
 */
package com.weltenex.content.sync.userdata;

import android.content.ContentProviderClient;
import android.content.ContentValues;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.RemoteException;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.stream.JsonReader;
import com.weltenex.WelteNexApplication;
import com.weltenex.R;
import com.weltenex.actionbar.NotificationsContent;
import com.weltenex.config.menu.MFMenuItem;
import com.weltenex.config.menu.MFMenuItems;
import com.weltenex.content.UserAccountContent;
import com.weltenex.content.UsersContent;
import com.weltenex.content.sync.AbstractSynchronizer;
import com.weltenex.content.sync.BulkRequest;
import com.weltenex.content.sync.ContentHelper;
import com.weltenex.content.sync.SynchronizerType;
import com.weltenex.database.tables.TableNotifications;
import com.weltenex.notification.NotificationHelper;
import com.selrolor.tools.AndroidTools;

import java.lang.reflect.Type;
import java.util.List;

import org.json.JSONObject;

public class NotificationSynchronizer extends AbstractSynchronizer {
	
	
	private final static String CONTENT_ID = "notifications";
	/**
	 * Holds the server's timestamp_updated_last from the last stored batch. Both push and pull
	 * send it back as timestamp_updated_last.
	 */
	private final static String CONTENT_ID_LAST_UPDATE_TIME = CONTENT_ID + ".last_update_time";
	
	/**
	 * One hour. pull() also runs when shouldPull() returns true.
	 */
	private final static int SECONDS_BEFORE_STALE = 3600;
	
	
	/**
	 * Builds items from the keys id, timestamp_created, categoryid, typeid, read and object, where
	 * object becomes params. JsonObject.get returns null for a missing key, so every key must be
	 * present or the getAs call that follows throws.
	 */
	private static class NotificationItemDeserializer implements JsonDeserializer<NotificationItem> {
		
		@Override
		public NotificationItem deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
			JsonObject obj = json.getAsJsonObject();
			
			final long id = obj.get("id").getAsLong();
			final long timestamp_created = obj.get("timestamp_created").getAsLong();
			final int categoryid = obj.get("categoryid").getAsInt();
			final int typeid = obj.get("typeid").getAsInt();
			final boolean read = obj.get("read").getAsBoolean();
			final JsonObject params = obj.get("object").getAsJsonObject();
			
			return new NotificationItem(id, timestamp_created, categoryid, typeid, read, params);
		}
		
	}
	
	/**
	 * The fields are final and are set only through the constructor, which the deserializer calls.
	 */
	private static class NotificationItem {
		
		public final long id;
		public final long timestamp_created;
		public final int categoryid;
		public final int typeid;
		public final boolean read;
		public final JsonObject params;
		
		public NotificationItem(long id, long timestamp_created, int categoryid, int typeid, boolean read, JsonObject params) {
			this.id = id;
			this.timestamp_created = timestamp_created;
			this.categoryid = categoryid;
			this.typeid = typeid;
			this.read = read;
			this.params = params;
		}
		
		@Override
		public String toString() {
			return "NotificationItem [id=" + id + ", timestamp_created=" + timestamp_created + ", categoryid=" + categoryid + ", typeid=" + typeid + ", read=" + read
				+ ", params=" + params + "]";
		}
		
	}
	
	private static class ListNotificationsResult extends ContentHelper.WebserviceResult {
		
		public int partnerid;
		public List<NotificationItem> notifications;
		
		@Override
		public String toString() {
			return "NotificationResult [partnerid=" + partnerid + ", notifications=" + notifications + "]";
		}
		
	}
	
	/**
	 * The push response adds success to the list fields, so one read report can also return
	 * notifications. errorReason, alert and timestamp_updated_last come from WebserviceResult.
	 */
	private static class NotificationsReadResult extends ListNotificationsResult {
		
		public boolean success;
		
		@Override
		public String toString() {
			return "NotificationsReadResult [success=" + success + ", partnerid=" + partnerid + ", notifications=" + notifications + ", errorReason=" + errorReason
				+ ", alert=" + alert + ", timestamp_updated_last=" + timestamp_updated_last + "]";
		}
		
	}
	
	
	/**
	 * A single static instance shared by both callbacks. Without the registered adapter,
	 * NotificationItem would not be built through its constructor.
	 */
	private static final Gson sNotificationGson = new GsonBuilder()
		.registerTypeAdapter(NotificationItem.class, new NotificationItemDeserializer())
		.create();
	
	
	public NotificationSynchronizer(Context context, Bundle extras, UserAccountContent.UserAccount userAccount, ContentProviderClient provider, SyncResult syncResult) {
		super(context, extras, userAccount, provider, syncResult);
	}
	
	@Override
	public void push(SyncResult syncResult, BulkRequest bulkRequest) throws RemoteException {
		// The last-read time is kept under a separate key for each category, and a category whose
		// value is 0 sends nothing.
		for (int category : NotificationsContent.CATEGORIES) {
			final long timestampRead = getHelper().getUserContentLastUpdated(NotificationsContent.getLastReadTimeContentId(category));
			
			if (timestampRead != 0) { // Push when there's unpushed data
				final long timestampUpdatedLast = getHelper().getUserContentLastUpdated(CONTENT_ID_LAST_UPDATE_TIME);
				// The category is passed as the tag so the shared callback can tell which
				// last-read key to clear.
				bulkRequest.addRequest(this, "notificationsRead", new Object[] {
					"categoryid", category, "timestamp_read", timestampRead, "timestamp_updated_last", timestampUpdatedLast
				}, pushBulkCallback, category);
			}
		}
	}
	
	private BulkRequest.BulkResultReceivedCallback pushBulkCallback = new BulkRequest.BulkResultReceivedCallback() {
		@Override
		public void onResultReceived(JSONObject requestObject, Object tag, JsonReader reader) throws RemoteException {
			// The tag is checked and then validated with isValidCategory before anything is
			// stored, so a missing or foreign tag changes nothing.
			if (tag == null || !(tag instanceof Integer)) {
				return;
			}
			
			final int categoryid = (Integer)tag;
			
			WelteNexApplication.LogDebug("NotificationSync.pushResult %d", categoryid);
			
			if (!NotificationsContent.isValidCategory(categoryid)) {
				return;
			}
			
			NotificationsReadResult result = ContentHelper.getGsonObject(sNotificationGson, reader, NotificationsReadResult.class);
			WelteNexApplication.LogDebug("NotificationSync.pushResult %d, result %s", categoryid, result);
			
			if (result == null || !result.success) {
				return;
			}
			
			// A null is stored only after success, so a failed report leaves the read time in
			// place and it is sent again on the next push.
			getHelper().setUserContentLastUpdated(NotificationsContent.getLastReadTimeContentId(categoryid), null);
			
			// Notifications returned with the read report are stored and announced the same way as
			// a pull result.
			if (result.notifications != null) {
				listNotificationsResultReceived(result);
			}
			
			requestAbortPullAfterPush();
		}
	};
	
	@Override
	public void pull(SyncResult syncResult, BulkRequest bulkRequest) throws RemoteException {
		if (shouldPull() || getHelper().userContentIsOlderThan(CONTENT_ID, SECONDS_BEFORE_STALE)) {
			final long timestampUpdatedLast = getHelper().getUserContentLastUpdated(CONTENT_ID_LAST_UPDATE_TIME);
			
			bulkRequest.addRequest(this, "listNotifications", new Object[] { "timestamp_updated_last", timestampUpdatedLast }, pullBulkCallback);
		}
	}
	
	private BulkRequest.BulkResultReceivedCallback pullBulkCallback = new BulkRequest.BulkResultReceivedCallback() {
		@Override
		public void onResultReceived(JSONObject requestObject, Object tag, JsonReader reader) throws RemoteException {
			// The pull time is recorded before the empty check, so an empty list still counts as
			// fresh. CONTENT_ID_LAST_UPDATE_TIME changes only when rows are stored.
			ListNotificationsResult result = ContentHelper.getGsonObject(sNotificationGson, reader, ListNotificationsResult.class);
			
			if (result == null || result.notifications == null) {
				return;
			}
			getHelper().setUserContentLastUpdatedNow(CONTENT_ID);
			
			if (result.notifications.size() == 0) {
				return;
			}
			
			listNotificationsResultReceived(result);
		}
		
	};
	
	
	/**
	 * Writes every item as a row, then saves the server timestamp for the next request. At most
	 * one system notification is raised per batch. Callers make sure notifications is not null.
	 */
	private void listNotificationsResultReceived(ListNotificationsResult result) throws RemoteException {
		ContentValues[] items = new ContentValues[result.notifications.size()];
		
		int i = 0;
		NotificationItem latestUnreadNotification = null;
		for (NotificationItem ni : result.notifications) {
			ContentValues cv = new ContentValues(7);
			// _id is set to the server id, so each notification always maps to the same row key,
			// and the flag goes to the provider along with the values.
			cv.put("__sql_insert_or_replace", true);
			cv.put("_id", ni.id);
			cv.put("user_id", getUserAccount().id);
			cv.put("category", ni.categoryid);
			cv.put("type_id", ni.typeid);
			cv.put("read", ni.read);
			cv.put("timestamp_created", ni.timestamp_created);
			cv.put("params", ni.params.toString());
			
			items[i++] = cv;
			
			// Only unread items count, and the strict comparison keeps the first item seen on
			// ties. Example: unread at 100 and 250 plus read at 300 selects the item at 250.
			if (!ni.read && (latestUnreadNotification == null || latestUnreadNotification.timestamp_created < ni.timestamp_created)) {
				latestUnreadNotification = ni;
			}
		}
		
		logDebug("listNotificationsResultReceived %d %s", items.length, latestUnreadNotification);
		
		getProvider().bulkInsert(TableNotifications._CONTENT_URI, items);
		// The server's timestamp is stored, not the local clock, and it is sent on the next push
		// or pull.
		getHelper().setUserContentLastUpdated(CONTENT_ID_LAST_UPDATE_TIME, result.timestamp_updated_last);
		
		if (latestUnreadNotification != null) {
			showSystemNotification(latestUnreadNotification);
		}
	}
	
	/**
	 * Picks the content text, icon user and screen to open by the concrete notification class
	 * returned by createNotification.
	 */
	private void showSystemNotification(NotificationItem item) {
		NotificationsContent.BaseNotification notification = NotificationsContent.createNotification(item.id, item.categoryid, item.typeid, item.read, item.timestamp_created, item.params);
		
		String title = null;
		String content = null;
		Long userIdIcon = null;
		MFMenuItem itemToStart = null;
		Bundle itemToStartExtras = null;
		
		final Context context = getContext();
		// The title is always the app name, so whether anything is shown depends only on content.
		title = context.getString(R.string.app_name);
		
		if (notification instanceof NotificationsContent.NotificationSocialChallengeReceived) {
			NotificationsContent.NotificationSocialChallengeReceived n = (NotificationsContent.NotificationSocialChallengeReceived)notification;
			content = context.getString(R.string.notification_social_challenge_received_content_short_format, n.username);
			userIdIcon = n.userId;
			itemToStart = MFMenuItems.SOCIAL_CHALLENGES;
		} else if (notification instanceof NotificationsContent.NotificationSocialChallengeResponse) {
			NotificationsContent.NotificationSocialChallengeResponse n = (NotificationsContent.NotificationSocialChallengeResponse)notification;
			
			// A status that no case handles leaves content null, and then no notification is
			// shown.
			switch (n.status) {
				case Accepted:
					content = context.getString(R.string.notification_social_challenge_response_accepted_content_short_format, n.username);
					break;
				case Rejected:
					content = context.getString(R.string.notification_social_challenge_response_rejected_content_short_format, n.username);
					break;
				case NotCompleted:
					content = context.getString(R.string.notification_social_challenge_response_did_not_complete_content_short_format, n.username);
					break;
				case PartiallyCompleted:
					content = context.getString(R.string.notification_social_challenge_response_partially_completed_content_short_format, n.username);
					break;
				case Completed:
					content = context.getString(R.string.notification_social_challenge_response_completed_content_short_format, n.username);
					break;
				default:
					break;
			}
			
			userIdIcon = n.userId;
			itemToStart = MFMenuItems.SOCIAL_CHALLENGES;
			itemToStartExtras = AndroidTools.createBundle("start_with_sent_challenges", true);
		} else if (notification instanceof NotificationsContent.NotificationSocialNewThread) {
			// Thread types set no screen, so SUMMARY is opened.
			NotificationsContent.NotificationSocialNewThread n = (NotificationsContent.NotificationSocialNewThread)notification;
			content = context.getString(R.string.notification_social_groups_new_thread_content_short_format, n.username);
			
			userIdIcon = n.userId;
		} else if (notification instanceof NotificationsContent.NotificationSocialNewThreadComment) {
			NotificationsContent.NotificationSocialNewThreadComment n = (NotificationsContent.NotificationSocialNewThreadComment)notification;
			content = context.getString(R.string.notification_social_groups_new_thread_comment_content_short_format, n.username);
			
			userIdIcon = n.userId;
		} else if (notification instanceof NotificationsContent.NotificationCompetitionNewMedal) {
			NotificationsContent.NotificationCompetitionNewMedal n = (NotificationsContent.NotificationCompetitionNewMedal)notification;
			content = context.getString(R.string.notification_competition_new_medal_content_short_format, n.medalText);
			itemToStart = MFMenuItems.COMPETITION_LEGACY_MEDALS;
		} else if (notification instanceof NotificationsContent.NotificationCompetitionPointsEarned) {
			NotificationsContent.NotificationCompetitionPointsEarned n = (NotificationsContent.NotificationCompetitionPointsEarned)notification;
			content = context.getString(R.string.notification_competition_points_earned_content_short_format, n.points);
			itemToStart = MFMenuItems.COMPETITION_LEGACY_POINTS;
		} else if (notification instanceof NotificationsContent.NotificationMessagesNewMessageFromSupervisor) {
			NotificationsContent.NotificationMessagesNewMessageFromSupervisor n = (NotificationsContent.NotificationMessagesNewMessageFromSupervisor)notification;
			content = context.getString(R.string.notification_message_new_message_from_supervisor_content_short_format, n.supervisorName);
			itemToStart = MFMenuItems.MAILBOX;
		}
		
		String iconUrl = null;
		// The icon URL comes from the stored user info. If there is no user id or no info, the
		// notification has no icon.
		if (userIdIcon != null) {
			UsersContent.UserInfo ui = UsersContent.getUserInfoFromId(context, userIdIcon, getUserAccount().partnerId);
			if (ui != null) {
				iconUrl = ui.imageUrl;
			}
		}
		
		logDebug("showSystemNotification '%s', '%s', '%s'", title, content, iconUrl);
		// A type that no branch matches leaves content null and shows nothing. Otherwise SUMMARY
		// is used when no screen was chosen.
		if (title != null && content != null) {
			if (itemToStart == null) {
				itemToStart = MFMenuItems.SUMMARY;
			}
			
			NotificationHelper.showNotification(context, title, content, iconUrl, itemToStart, itemToStartExtras);
		}
	}
	
	@Override
	public SynchronizerType getType() {
		return SynchronizerType.Notifications;
	}
	
}
