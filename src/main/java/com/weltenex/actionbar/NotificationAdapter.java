/*
 * Binds list rows from a cursor over TableNotifications. The adapter starts without a cursor, so
 * it shows no rows until one is set. newView inflates a row and keeps its views in a holder on the
 * row's tag. bindView turns the current row into a typed notification through
 * NotificationsContent.fromCursor and fills the holder. getItem returns the same parsed object for
 * a position, so click handlers can test its type.
 */
package com.weltenex.actionbar;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.weltenex.WelteNexApplication;
import com.weltenex.R;
import com.weltenex.ui.MFTextView;

/**
 * The rows of one notification list: an icon for the category, the notification's text and how
 * long ago it came. Unread notifications are shown in bold on a tinted row.
 */
public class NotificationAdapter extends CursorAdapter {

	private final WelteNexApplication app;
	private final LayoutInflater inflater;

	public NotificationAdapter(Context context, WelteNexApplication app) {
		// Flags 0 register no content observer, so the rows change only when a new cursor is
		// given.
		super(context, null, 0);
		this.app = app;
		this.inflater = LayoutInflater.from(context);
	}

	private static class ViewHolder {
		final ImageView icon;
		final MFTextView txtText;
		final MFTextView txtTimestamp;

		ViewHolder(View row) {
			icon = (ImageView) row.findViewById(R.id.icon);
			txtText = (MFTextView) row.findViewById(R.id.txtText);
			txtTimestamp = (MFTextView) row.findViewById(R.id.txtTimestamp);
		}
	}

	@Override
	public NotificationsContent.BaseNotification getItem(int position) {
		// The base getItem returns the cursor moved to the position, or null when there is no
		// cursor; each call parses the row anew.
		Cursor cursor = (Cursor) super.getItem(position);
		return cursor == null ? null : NotificationsContent.fromCursor(cursor);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View row = inflater.inflate(R.layout.listitem_notification, parent, false);
		row.setTag(new ViewHolder(row));
		return row;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		// newView always sets the holder as the tag, so rows handed back for reuse always carry
		// one.
		ViewHolder holder = (ViewHolder) view.getTag();
		NotificationsContent.BaseNotification notification = NotificationsContent.fromCursor(cursor);

		holder.icon.setImageResource(getIconRes(notification.category));
		holder.txtText.setText(notification.getText(context));
		// Both the typeface and the background are set on every bind, so a reused row never keeps
		// the bold text or tint of an earlier unread row.
		holder.txtText.setTypeface(null, notification.read ? Typeface.NORMAL : Typeface.BOLD);
		holder.txtTimestamp.setText(app.content.getRelativeServerTimestampString(notification.timestampCreated));
		view.setBackgroundResource(notification.read ? R.color.notification_read_background : R.color.notification_unread_background);
	}

	/**
	 * Any category other than competition or messages, such as social or an unknown 7, gets the
	 * social icon.
	 */
	private static int getIconRes(int category) {
		switch (category) {
		case NotificationsContent.CATEGORY_COMPETITION:
			return R.drawable.action_bar_notification_competition_active;
		case NotificationsContent.CATEGORY_MESSAGES:
			return R.drawable.action_bar_notification_messages_active;
		default:
			return R.drawable.action_bar_notification_social_active;
		}
	}
}
