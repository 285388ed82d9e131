/*
 * Mirrors social groups, their memberships and their posts from the webservice into local tables,
 * and reads them back. Every webservice action goes through call, which runs a ResultHandler's
 * store step on a background thread with a successful answer, then done or failed. storeGroups and
 * storeTopics delete the affected rows and bulk insert the answer. Operations chain: sending a
 * comment fetches that group's topics again, and joining, leaving or creating a group updates the
 * per-user feed filter in the preferences and then fetches the groups again.
 */
package com.weltenex.content.social;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;

import com.weltenex.WelteNexApplication;
import com.weltenex.content.QueryBuilder;
import com.weltenex.content.entities.EntityContent;
import com.weltenex.database.tables.TableSocialDebatTopicItems;
import com.weltenex.database.tables.TableSocialGroupMembers;
import com.weltenex.database.tables.TableSocialGroups;
import com.weltenex.webservice.WebserviceCallError;
import com.weltenex.webservice.WebserviceCallback;
import com.weltenex.webservice.json.JSONTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Social groups of the user's team group, their members, and the posts (debate topics) written in
 * them. The webservice answers "socialGroups" and "socialTopics" replace the stored rows; writing a
 * post, joining, leaving and creating a group are sent to the webservice, after which the stored
 * rows are fetched again. Which groups the post feed shows is kept per user in the preferences.
 */
public class GroupsContent {
	/**
	 * Formatted with the user id, so each user on the device keeps a separate filter; user 42 gets
	 * social_filtered_group_ids_42.
	 */
	private static final String PREF_FILTERED_GROUP_IDS = "social_filtered_group_ids_%d";

	private final WelteNexApplication app;

	public GroupsContent(WelteNexApplication app) {
		this.app = app;
	}

	/* CALLBACKS */
	public interface SendCommentCallback {
		void commentSent();

		void commentSendingFailed(WebserviceCallError error);
	}

	public interface RefreshTopicCallback {
		void topicRefreshed(long groupId);

		void error(WebserviceCallError error);
	}

	public interface RefreshGroupsCallback {
		void groupsRefreshed();

		void error(WebserviceCallError error);
	}

	public interface GroupOperationCallback {
		void operationCompleted(long groupId);

		void error(WebserviceCallError error);
	}

	public interface GetGroupInfoCallback {
		void groupsInfoRetrieved(int groupCount, int groupMemberCount);
	}

	/* TYPES */
	public static class DebatGroup {
		public long id;
		public String title;
		/**
		 * 0 a regular group, 1 a debate category; other values are special groups.
		 */
		public int typeId;
		public boolean isPrivate;

		/**
		 * Columns are looked up by name, so any projection that includes them works; a missing
		 * private column reads as false instead of failing.
		 */
		public static DebatGroup fromCursor(Cursor c) {
			DebatGroup g = new DebatGroup();
			g.id = c.getLong(c.getColumnIndex("_id"));
			g.title = c.getString(c.getColumnIndex("title"));
			g.typeId = c.getInt(c.getColumnIndex("type_id"));
			int i = c.getColumnIndex("private");
			g.isPrivate = i >= 0 && c.getInt(i) != 0;
			return g;
		}

		/**
		 * Counts membership rows synchronously; true when at least one row links this group to the
		 * given user.
		 */
		public boolean isUserMember(Context context, long userId) {
			return new QueryBuilder(TableSocialGroupMembers._CONTENT_URI)
					.whereColumnEquals("group_id", id)
					.whereUserId(userId)
					.queryCount(context) > 0;
		}
	}

	public static class DebatTopic {
		public long id;
		public long userId;
		public String text;
		public long groupId;
		/**
		 * -1 for a post, else the post this comment answers.
		 */
		public long parentTopicId;
		public long added;
		public boolean isPrivate;
		public long teamId;
		public String attachments;

		public static DebatTopic fromCursor(Cursor c) {
			DebatTopic t = new DebatTopic();
			t.id = c.getLong(c.getColumnIndex("_id"));
			t.userId = c.getLong(c.getColumnIndex("user_id"));
			t.text = c.getString(c.getColumnIndex("text"));
			t.groupId = c.getLong(c.getColumnIndex("parent_group"));
			// -1 marks a post, matching the default storeTopics writes when parent_id is absent.
			t.parentTopicId = c.getLong(c.getColumnIndex("parent_topic_item"));
			t.added = c.getLong(c.getColumnIndex("added"));
			t.isPrivate = c.getInt(c.getColumnIndex("private")) != 0;
			// team_id may be null in the table, which reads as 0.
			int i = c.getColumnIndex("team_id");
			t.teamId = !c.isNull(i) ? c.getLong(i) : 0;
			t.attachments = c.getString(c.getColumnIndex("attachments"));
			return t;
		}
	}

	/* GROUPS */
	private static final String[] GROUP_FIELDS = { "_id", "title", "type_id", "private" };

	/**
	 * Synchronous query on the caller's thread; null when the id is not stored.
	 */
	public DebatGroup getGroup(long groupId) {
		Cursor c = new QueryBuilder(TableSocialGroups._CONTENT_URI)
				.select(GROUP_FIELDS)
				.whereId(groupId)
				.query(app);
		return firstGroup(c);
	}

	/**
	 * The private group of the user's own team, or null. The webservice lists only the private
	 * group of the user's team.
	 */
	public DebatGroup getTeamPrivateGroup() {
		// Matches the current team group with private = 1 and returns only the first row.
		Cursor c = new QueryBuilder(TableSocialGroups._CONTENT_URI)
				.select(GROUP_FIELDS)
				.whereTeamGroupId(app.getTeamGroupId())
				.whereColumnEquals("private", 1)
				.query(app);
		return firstGroup(c);
	}

	/**
	 * Takes only the first row and closes any cursor it gets; null when the cursor is null or
	 * empty.
	 */
	private static DebatGroup firstGroup(Cursor c) {
		DebatGroup group = null;
		if (c != null) {
			if (c.moveToFirst())
				group = DebatGroup.fromCursor(c);
			c.close();
		}
		return group;
	}

	/**
	 * Ids of the groups the user is a member of, and of the groups of the team group that are not
	 * regular groups.
	 */
	private Set<Long> getDefaultGroupIds() {
		// The union of the user's memberships and the team group's non-regular groups (type_id not
		// 0). This is the set the feed uses while no filter has been saved.
		Set<Long> ids = new HashSet<>();
		Cursor c = new QueryBuilder(TableSocialGroupMembers._CONTENT_URI)
				.select("group_id")
				.whereUserId(app.getUserId_2())
				.query(app);
		if (c != null) {
			while (c.moveToNext())
				ids.add(c.getLong(0));
			c.close();
		}
		c = new QueryBuilder(TableSocialGroups._CONTENT_URI)
				.select("_id")
				.whereTeamGroupId(app.getTeamGroupId())
				.whereColumnNotEquals("type_id", 0)
				.query(app);
		if (c != null) {
			while (c.moveToNext())
				ids.add(c.getLong(0));
			c.close();
		}
		return ids;
	}

	private String filterPreferenceKey() {
		return String.format(PREF_FILTERED_GROUP_IDS, app.getUserId_2());
	}

	/**
	 * The groups whose posts the feed shows: the saved choice, else the default groups.
	 */
	public Set<Long> getFilteredGroupIds() {
		SharedPreferences prefs = app.sharedPreferences();
		// A null default tells "never saved" apart from a saved empty set, which hides every
		// group.
		Set<String> stored = prefs.getStringSet(filterPreferenceKey(), null);
		if (stored == null)
			return getDefaultGroupIds();
		Set<Long> ids = new HashSet<>();
		for (String s : stored) {
			try {
				// Entries that do not parse are logged and skipped, so the rest of the filter
				// still applies.
				ids.add(Long.parseLong(s));
			} catch (NumberFormatException e) {
				WelteNexApplication.LogError(e);
			}
		}
		return ids;
	}

	public void setFilteredGroupIds(Set<Long> groupIds) {
		Set<String> stored = new HashSet<>();
		for (Long id : groupIds)
			stored.add(Long.toString(id));
		// commit writes synchronously, so a getFilteredGroupIds call right after sees the new set.
		app.sharedPreferences().edit().putStringSet(filterPreferenceKey(), stored).commit();
	}

	public void getGroupInfo(Context context, final GetGroupInfoCallback callback) {
		new QueryBuilder(TableSocialGroupMembers._CONTENT_URI)
				.select("group_id")
				.whereUserId(app.getUserId_2())
				.queryAsync(context, new QueryBuilder.AsyncQueryCallback() {
					@Override
					public void queryCompleted(Cursor cursor) {
						// Both queries are asynchronous, so the second one starts inside the first
						// callback and captures groupIds.
						final Set<Long> groupIds = new HashSet<>();
						if (cursor != null) {
							while (cursor.moveToNext())
								groupIds.add(cursor.getLong(0));
							cursor.close();
						}
						// DISTINCT user_id makes getCount the number of different people across
						// the user's groups, the user included, so someone in two of those groups
						// counts once.
						new QueryBuilder(TableSocialGroupMembers._CONTENT_URI)
								.ignoreNoIds()
								.select("DISTINCT user_id")
								.whereColumnValueInSet("group_id", groupIds)
								.queryAsync(app, new QueryBuilder.AsyncQueryCallback() {
									@Override
									public void queryCompleted(Cursor members) {
										int memberCount = 0;
										if (members != null) {
											memberCount = members.getCount();
											members.close();
										}
										callback.groupsInfoRetrieved(groupIds.size(), memberCount);
									}
								});
					}
				});
	}

	/* WEBSERVICE */

	/**
	 * Fetches the groups and their members, then the posts of the given groups (none when the set
	 * is null or empty).
	 */
	public void refreshGroups(final Context context, final Set<Long> topicGroupIds, final RefreshGroupsCallback callback) {
		// Topics are fetched only after the groups answer has been stored, and the callback fires
		// once, after the last step or on the first failure.
		call(context, "socialGroups", new ResultHandler() {
			@Override
			public void store(JSONObject result) {
				storeGroups(result.optJSONArray("groups"));
			}

			@Override
			public void done() {
				if (topicGroupIds == null || topicGroupIds.isEmpty()) {
					if (callback != null)
						callback.groupsRefreshed();
					return;
				}
				// This handler's store is empty because fetchTopics's own handler already writes
				// the topics.
				fetchTopics(context, topicGroupIds, new ResultHandler() {
					@Override
					public void store(JSONObject result) {
					}

					@Override
					public void done() {
						if (callback != null)
							callback.groupsRefreshed();
					}

					@Override
					public void failed(WebserviceCallError error) {
						if (callback != null)
							callback.error(error);
					}
				});
			}

			@Override
			public void failed(WebserviceCallError error) {
				if (callback != null)
					callback.error(error);
			}
		});
	}

	public void refreshTopics(Context context, final long groupId, final RefreshTopicCallback callback) {
		Set<Long> ids = new HashSet<>();
		ids.add(groupId);
		fetchTopics(context, ids, new ResultHandler() {
			@Override
			public void store(JSONObject result) {
			}

			@Override
			public void done() {
				if (callback != null)
					callback.topicRefreshed(groupId);
			}

			@Override
			public void failed(WebserviceCallError error) {
				if (callback != null)
					callback.error(error);
			}
		});
	}

	private void fetchTopics(Context context, final Set<Long> groupIds, final ResultHandler handler) {
		// The requested ids go to the webservice as a JSON array under group_ids, and the same set
		// tells storeTopics which groups to replace.
		call(context, "socialTopics", new ResultHandler() {
			@Override
			public void store(JSONObject result) {
				storeTopics(groupIds, result.optJSONArray("topics"));
			}

			@Override
			public void done() {
				handler.done();
			}

			@Override
			public void failed(WebserviceCallError error) {
				handler.failed(error);
			}
		}, "group_ids", new JSONArray(groupIds));
	}

	/**
	 * Writes a post (parentTopicId -1) or a comment on a post in the group, then fetches the
	 * group's posts again.
	 */
	public void sendComment(final Context context, String text, final long groupId, long parentTopicId, boolean isPrivate,
			EntityContent.Entity[] attachments, final SendCommentCallback callback) {
		// Each attachment becomes {entity_code, entity_id}. A JSONException is only logged, and
		// the partly filled object is still added.
		JSONArray attachmentArray = new JSONArray();
		if (attachments != null) {
			for (EntityContent.Entity entity : attachments) {
				JSONObject a = new JSONObject();
				try {
					a.put("entity_code", entity.entityCode);
					a.put("entity_id", entity.id);
				} catch (JSONException e) {
					WelteNexApplication.LogError(e);
				}
				attachmentArray.put(a);
			}
		}
		call(context, "socialSendComment", new ResultHandler() {
			@Override
			public void store(JSONObject result) {
			}

			@Override
			public void done() {
				// The post is fetched back from the webservice instead of being inserted locally,
				// so the stored row carries the server's id and fields.
				refreshTopics(context, groupId, new RefreshTopicCallback() {
					@Override
					public void topicRefreshed(long id) {
						callback.commentSent();
					}

					@Override
					public void error(WebserviceCallError error) {
						// The comment is stored on the server; it shows on the next refresh.
						callback.commentSent();
					}
				});
			}

			@Override
			public void failed(WebserviceCallError error) {
				callback.commentSendingFailed(error);
			}
		}, "group_id", groupId, "parent_id", parentTopicId, "text", text, "private", isPrivate, "attachments", attachmentArray);
	}

	public void joinGroup(Context context, final long groupId, final GroupOperationCallback callback) {
		groupOperation(context, "socialJoinGroup", groupId, true, callback);
	}

	public void leaveGroup(Context context, final long groupId, final GroupOperationCallback callback) {
		groupOperation(context, "socialLeaveGroup", groupId, false, callback);
	}

	/**
	 * Creates a regular group with the user as its first member. operationCompleted gets the new
	 * group's id.
	 */
	public void createGroup(final Context context, String title, final GroupOperationCallback callback) {
		// A one-element array lets the background store step hand the id to done; it stays -1 when
		// the answer has no id.
		final long[] newId = { -1 };
		call(context, "socialCreateGroup", new ResultHandler() {
			@Override
			public void store(JSONObject result) {
				newId[0] = result.optLong("id", -1);
			}

			@Override
			public void done() {
				afterGroupOperation(context, newId[0], true, callback);
			}

			@Override
			public void failed(WebserviceCallError error) {
				callback.error(error);
			}
		}, "title", title);
	}

	private void groupOperation(final Context context, String action, final long groupId, final boolean joined, final GroupOperationCallback callback) {
		call(context, action, new ResultHandler() {
			@Override
			public void store(JSONObject result) {
			}

			@Override
			public void done() {
				afterGroupOperation(context, groupId, joined, callback);
			}

			@Override
			public void failed(WebserviceCallError error) {
				callback.error(error);
			}
		}, "group_id", groupId);
	}

	/**
	 * A joined group is shown in the feed, a left one no longer; then the groups are fetched again.
	 */
	private void afterGroupOperation(Context context, final long groupId, boolean joined, final GroupOperationCallback callback) {
		// While no filter has been saved this starts from the defaults, so the first join or leave
		// turns the defaults into a saved choice. Adding an id already present changes nothing.
		Set<Long> filtered = getFilteredGroupIds();
		if (joined)
			filtered.add(groupId);
		else
			filtered.remove(groupId);
		setFilteredGroupIds(filtered);

		// Passing null topic ids fetches only the groups and memberships again, not their posts.
		refreshGroups(context, null, new RefreshGroupsCallback() {
			@Override
			public void groupsRefreshed() {
				callback.operationCompleted(groupId);
			}

			@Override
			public void error(WebserviceCallError error) {
				callback.error(error);
			}
		});
	}

	/* STORAGE (background thread) */

	/**
	 * groups: [{id, title, type_id, private, member_ids: [..]}] of the user's team group.
	 */
	private void storeGroups(JSONArray groups) {
		if (groups == null)
			return;
		final long teamGroupId = app.getTeamGroupId();

		// Ids already stored for this team group are collected so that memberships of groups the
		// answer no longer lists are deleted too. The answered ids are added because their
		// membership rows are replaced as well.
		Set<Long> oldIds = new HashSet<>();
		Cursor c = new QueryBuilder(TableSocialGroups._CONTENT_URI)
				.select("_id")
				.whereTeamGroupId(teamGroupId)
				.query(app);
		if (c != null) {
			while (c.moveToNext())
				oldIds.add(c.getLong(0));
			c.close();
		}

		List<ContentValues> groupRows = new ArrayList<>();
		List<ContentValues> memberRows = new ArrayList<>();
		for (int i = 0; i < groups.length(); i++) {
			JSONObject g = groups.optJSONObject(i);
			if (g == null)
				continue;
			long groupId = g.optLong("id");
			oldIds.add(groupId);
			ContentValues v = new ContentValues();
			v.put("_id", groupId);
			v.put("team_group_id", teamGroupId);
			v.put("title", g.optString("title", ""));
			v.put("type_id", g.optInt("type_id", 0));
			// Stored as 1 or 0, which DebatGroup.fromCursor reads back as != 0.
			v.put("private", g.optBoolean("private", false) ? 1 : 0);
			groupRows.add(v);

			JSONArray members = g.optJSONArray("member_ids");
			// member_ids is optional; a group without it gets no membership rows.
			for (int j = 0; members != null && j < members.length(); j++) {
				ContentValues m = new ContentValues();
				m.put("group_id", groupId);
				m.put("user_id", members.optLong(j));
				memberRows.add(m);
			}
		}

		// Deleting before inserting replaces rather than adds, so the tables hold exactly the last
		// answer for this team group. A null groups array returned earlier and left both tables
		// untouched.
		new QueryBuilder(TableSocialGroupMembers._CONTENT_URI)
				.ignoreNoIds()
				.whereColumnValueInSet("group_id", oldIds)
				.delete(app);
		new QueryBuilder(TableSocialGroups._CONTENT_URI)
				.whereTeamGroupId(teamGroupId)
				.delete(app);
		app.getContentResolver().bulkInsert(TableSocialGroups._CONTENT_URI, groupRows.toArray(new ContentValues[groupRows.size()]));
		app.getContentResolver().bulkInsert(TableSocialGroupMembers._CONTENT_URI, memberRows.toArray(new ContentValues[memberRows.size()]));
	}

	/**
	 * topics: [{id, user_id, text, group_id, parent_id, added, private, team_id, attachments}], all
	 * posts and comments of the requested groups that the user may see.
	 */
	private void storeTopics(Set<Long> groupIds, JSONArray topics) {
		if (topics == null)
			return;
		List<ContentValues> rows = new ArrayList<>();
		for (int i = 0; i < topics.length(); i++) {
			JSONObject t = topics.optJSONObject(i);
			if (t == null)
				continue;
			ContentValues v = new ContentValues();
			v.put("_id", t.optLong("id"));
			v.put("user_id", t.optLong("user_id"));
			v.put("text", t.optString("text", ""));
			v.put("parent_group", t.optLong("group_id"));
			// An absent parent_id becomes -1, the post marker DebatTopic uses.
			v.put("parent_topic_item", t.optLong("parent_id", -1));
			v.put("added", t.optLong("added"));
			v.put("private", t.optBoolean("private", false) ? 1 : 0);
			v.put("team_id", t.optLong("team_id", 0));
			JSONArray attachments = t.optJSONArray("attachments");
			// Attachments are kept as raw JSON text and only when non-empty, so the column stays
			// null otherwise.
			if (attachments != null && attachments.length() > 0)
				v.put("attachments", attachments.toString());
			rows.add(v);
		}
		// Every stored row of the requested groups is deleted, so posts removed on the server
		// disappear locally, and a requested group missing from the answer ends up empty.
		new QueryBuilder(TableSocialDebatTopicItems._CONTENT_URI)
				.ignoreNoIds()
				.whereColumnValueInSet("parent_group", groupIds)
				.delete(app);
		app.getContentResolver().bulkInsert(TableSocialDebatTopicItems._CONTENT_URI, rows.toArray(new ContentValues[rows.size()]));
	}

	/* CALL */
	private interface ResultHandler {
		/**
		 * Runs on the background thread with a successful answer.
		 */
		void store(JSONObject result);

		void done();

		void failed(WebserviceCallError error);
	}

	/**
	 * Errors found while parsing come back as the parsed object and are routed to failed, so done
	 * only follows an answer that store has handled.
	 */
	private void call(Context context, final String action, final ResultHandler handler, final Object... params) {
		app.webservice.call(context, new WebserviceCallback() {
			@Override
			public JSONObject getRequestObject(int id, Object tag) {
				return JSONTask.StandardRequest(action, params);
			}

			@Override
			public Object parseResultOnBackgroundThread(JSONObject result, int id, Object tag) {
				// store is skipped for a missing answer or one with an error field.
				if (result == null)
					return WebserviceCallError.InvalidResult;
				if (result.has("error"))
					return WebserviceCallError.RemoteError(result.optString("error"));
				handler.store(result);
				return null;
			}

			@Override
			public void parseResult(JSONObject result, Object parsed, int id, Object tag) {
				if (parsed instanceof WebserviceCallError)
					handler.failed((WebserviceCallError) parsed);
				else
					handler.done();
			}

			@Override
			public void onError(WebserviceCallError error, int id, Object tag) {
				handler.failed(error);
			}
		});
	}
}
