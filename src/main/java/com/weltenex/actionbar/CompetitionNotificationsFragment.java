/*
 * Competition page of the notifications. It sets its own title and empty text, lists its rows with
 * a plain NotificationAdapter and reports CATEGORY_COMPETITION as the category it shows.
 */
package com.weltenex.actionbar;

import android.content.Context;

import com.weltenex.WelteNexApplication;
import com.weltenex.R;
import com.weltenex.config.menu.MFMenuItems;

/**
 * Notifications about medals and points. A medal opens the medals, points open the points.
 */
public class CompetitionNotificationsFragment extends NotificationsBaseFragment {

	@Override
	public void init(ViewHolder holder, NotificationAdapter adapter) {
		holder.txtTitle.setText(R.string.notifications_competition_title);
		holder.empty.setText(R.string.notifications_competition_empty);
	}

	@Override
	public NotificationAdapter createAdapter(Context context, WelteNexApplication app) {
		return new NotificationAdapter(context, app);
	}

	@Override
	protected void onNotificationClick(NotificationsContent.BaseNotification notification) {
		// Only medal and points notifications react, each opening its screen in a new task. Any
		// other notification in this category does nothing on click.
		if (notification instanceof NotificationsContent.NotificationCompetitionNewMedal) {
			activity.startActivityInNewTask(MFMenuItems.COMPETITION_LEGACY_MEDALS);
		} else if (notification instanceof NotificationsContent.NotificationCompetitionPointsEarned) {
			activity.startActivityInNewTask(MFMenuItems.COMPETITION_LEGACY_POINTS);
		}
	}

	@Override
	public int getNotificationCategory() {
		return NotificationsContent.CATEGORY_COMPETITION;
	}
}
