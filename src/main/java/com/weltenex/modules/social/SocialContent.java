package com.weltenex.modules.social;

import android.content.Context;
import android.database.Cursor;

import com.weltenex.R;
import com.weltenex.WelteNexApplication;
import com.weltenex.config.ApplicationConfiguration;
import com.weltenex.content.QueryBuilder;
import com.weltenex.content.social.ChallengesContent;
import com.weltenex.content.social.GroupsContent;
import com.weltenex.database.tables.TableNews;
import com.selrolor.tools.DateTools;

import org.joda.time.DateTime;

/**
 * The social parts of the app: groups and their posts, challenges, the post filter, and the
 * partner's news.
 */
public class SocialContent {
	/**
	 * The same key as the groups tile of the dashboard: true (the default) opens the post feed,
	 * false the legacy groups and debate screens.
	 */
	public static final String CONFIG_USE_NEW_GROUPS_MODULE = "dashboard.old.items.socialgroups.use_new_groups_module";
	private static final String PREF_TOPIC_FILTER_PRIVATE = "social_topic_filter_private_%d";

	private final WelteNexApplication app;
	public final GroupsContent groups;
	public final ChallengesContent challenges;
	public final SocialTools tools;

	public SocialContent(WelteNexApplication app) {
		this.app = app;
		this.groups = new GroupsContent(app);
		this.challenges = new ChallengesContent(app);
		this.tools = new SocialTools(app, this);
	}

	public static boolean useLegacyGroupsAndDebate() {
		return !ApplicationConfiguration.getBoolean(CONFIG_USE_NEW_GROUPS_MODULE, true);
	}

	public interface GetNewsStatisticsForDashboardCallback {
		/**
		 * title and timestamp are those of the newest item, null when there is none.
		 */
		void newsStatisticsReceived(int totalAmount, String title, DateTime timestamp);
	}

	public void getNewsStatisticsForDashboard(Context context, final GetNewsStatisticsForDashboardCallback callback) {
		new QueryBuilder(TableNews._CONTENT_URI)
				.select(TableNews.TITLE, TableNews.TIMESTAMP_ADDED)
				.wherePartnerId(app.getPartnerId())
				.orderBy(String.format("%s DESC", TableNews.TIMESTAMP_ADDED))
				.queryAsync(context, new QueryBuilder.AsyncQueryCallback() {
					@Override
					public void queryCompleted(Cursor cursor) {
						int total = 0;
						String title = null;
						DateTime timestamp = null;
						if (cursor != null) {
							total = cursor.getCount();
							if (cursor.moveToFirst()) {
								title = cursor.getString(0);
								timestamp = DateTools.millisCopenhagen(cursor.getLong(1));
							}
							cursor.close();
						}
						callback.newsStatisticsReceived(total, title, timestamp);
					}
				});
	}

	public String getChallengeStatusString(int status) {
		ChallengesContent.ChallengeStatus s = ChallengesContent.ChallengeStatus.fromStatusCode(status);
		if (s == null)
			return app.getString(R.string.social_challenge_status_unknown);
		switch (s) {
		case AwaitingResponse:
			return app.getString(R.string.social_challenge_status_awaiting_response);
		case Accepted:
			return app.getString(R.string.social_challenge_status_accepted);
		case Rejected:
			return app.getString(R.string.social_challenge_status_rejected);
		case NotCompleted:
			return app.getString(R.string.social_challenge_status_not_completed);
		case PartiallyCompleted:
			return app.getString(R.string.social_challenge_status_partially_completed);
		case Completed:
			return app.getString(R.string.social_challenge_status_completed);
		default:
			return app.getString(R.string.social_challenge_status_unknown);
		}
	}

	private String topicFilterPreferenceKey() {
		return String.format(PREF_TOPIC_FILTER_PRIVATE, app.getUserId_2());
	}

	/**
	 * True when the user chose to see only the posts of the own team and friends.
	 */
	public boolean isTopicFilterSetToPrivate() {
		return app.sharedPreferences().getBoolean(topicFilterPreferenceKey(), false);
	}

	void setTopicFilterPrivate(boolean isPrivate) {
		app.sharedPreferences().edit().putBoolean(topicFilterPreferenceKey(), isPrivate).commit();
	}
}
