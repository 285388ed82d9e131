/*
 * Messages page of the notifications. It sets its own title and empty text, uses a plain
 * NotificationAdapter and shows CATEGORY_MESSAGES.
 */
package com.weltenex.actionbar;

import android.content.Context;

import com.weltenex.WelteNexApplication;
import com.weltenex.R;
import com.weltenex.config.menu.MFMenuItems;

/**
 * Notifications about new messages. A message opens the mailbox.
 */
public class MessageNotificationsFragment extends NotificationsBaseFragment {

	@Override
	public void init(ViewHolder holder, NotificationAdapter adapter) {
		holder.txtTitle.setText(R.string.notifications_messages_title);
		holder.empty.setText(R.string.notifications_messages_empty);
	}

	@Override
	public NotificationAdapter createAdapter(Context context, WelteNexApplication app) {
		return new NotificationAdapter(context, app);
	}

	@Override
	protected void onNotificationClick(NotificationsContent.BaseNotification notification) {
		// The argument is not looked at, so every notification on this page opens the mailbox
		// whatever its type.
		activity.startActivityInNewTask(MFMenuItems.MAILBOX);
	}

	@Override
	public int getNotificationCategory() {
		return NotificationsContent.CATEGORY_MESSAGES;
	}
}
