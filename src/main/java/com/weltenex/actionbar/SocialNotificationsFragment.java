/*
 * Sets up the social notification list, which shows challenge and group-thread notifications. init
 * fills in the list's title and its empty-list text, and createAdapter returns a plain
 * NotificationAdapter. getNotificationCategory reports CATEGORY_SOCIAL. onNotificationClick picks
 * a screen from the notification's class and opens it in a new task through the hosting activity.
 */
package com.weltenex.actionbar;

import android.content.Context;

import com.weltenex.WelteNexApplication;
import com.weltenex.R;
import com.weltenex.config.menu.MFMenuItems;
import com.weltenex.modules.social.SocialContent;
import com.selrolor.tools.AndroidTools;

/**
 * Notifications about challenges and group threads. A challenge opens the challenges, an answer
 * to a challenge the challenges sent, and a thread the groups.
 */
public class SocialNotificationsFragment extends NotificationsBaseFragment {

	@Override
	public void init(ViewHolder holder, NotificationAdapter adapter) {
		holder.txtTitle.setText(R.string.notifications_social_title);
		holder.empty.setText(R.string.notifications_social_empty);
	}

	@Override
	public NotificationAdapter createAdapter(Context context, WelteNexApplication app) {
		return new NotificationAdapter(context, app);
	}

	@Override
	protected void onNotificationClick(NotificationsContent.BaseNotification notification) {
		// Notifications of any other class match no branch, so a click on them does nothing.
		if (notification instanceof NotificationsContent.NotificationSocialChallengeReceived) {
			activity.startActivityInNewTask(MFMenuItems.SOCIAL_CHALLENGES);
		} else if (notification instanceof NotificationsContent.NotificationSocialChallengeResponse) {
			// The bundle flag makes the challenges screen open on the challenges the user sent.
			activity.startActivityInNewTask(MFMenuItems.SOCIAL_CHALLENGES, AndroidTools.createBundle("start_with_sent_challenges", true));
		} else if (notification instanceof NotificationsContent.NotificationSocialNewThread
				|| notification instanceof NotificationsContent.NotificationSocialNewThreadComment) {
			// The groups screen opens only when SocialContent.useLegacyGroupsAndDebate() is true.
			// Otherwise the posts view opens.
			activity.startActivityInNewTask(SocialContent.useLegacyGroupsAndDebate() ? MFMenuItems.SOCIAL_GROUPS : MFMenuItems.SOCIAL_VIEW_POSTS);
		}
	}

	@Override
	public int getNotificationCategory() {
		return NotificationsContent.CATEGORY_SOCIAL;
	}
}
