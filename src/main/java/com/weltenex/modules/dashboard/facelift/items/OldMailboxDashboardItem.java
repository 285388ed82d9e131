/*
 * Shows inbox statistics on a dashboard card. refresh asks for the Inbox folder counts, puts the
 * total into the title and writes one of three messages into the text view that populate creates,
 * so populate must run before the statistics arrive. Clicking view id 1000 opens the mailbox.
 */
package com.weltenex.modules.dashboard.facelift.items;

import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import com.weltenex.WelteNexApplication;
import com.weltenex.R;
import com.weltenex.config.menu.MFMenuItems;
import com.weltenex.content.mailbox.MessagesContent;
import com.weltenex.modules.dashboard.facelift.FaceliftDashboardActivity;
import com.weltenex.modules.dashboard.facelift.OldDashboardAdapter;
import com.weltenex.modules.dashboard.facelift.OldDashboardItem;
import com.weltenex.ui.MFTextView;

public class OldMailboxDashboardItem extends OldDashboardItem
{
	private MFTextView txt;

	public OldMailboxDashboardItem(FaceliftDashboardActivity activity, WelteNexApplication app, OldDashboardAdapter adapter)
	{
		super(activity, app, adapter);
		setTitle(R.string.dashboard_mailbox_title);
	}

	@Override
	public void refresh(final DashItemViewHolder holder, final RefreshDashboardItemCallback callback)
	{
		app.content.mailbox.messages.GetMessageStatistics(activity, MessagesContent.MailboxFolder.Inbox, new MessagesContent.GetMessageStatisticsCallback()
		{
			@Override
			public void mailboxStatisticsRetrieved(MessagesContent.MailboxFolder folder, int messages, int unreadMessages)
			{
				// Each result replaces the plain title set in the constructor with a title that
				// includes the total message count.
				setTitle(R.string.dashboard_mailbox_title_format, messages);

				// Checks run in order. An empty inbox wins over everything else; otherwise zero
				// unread shows the no-new text. Otherwise unreadMessages both selects the plural
				// form and fills the format, so 3 unread uses the plural text with 3.
				if(messages == 0)
				{
					setSpannableColorString(txt, "|", R.string.dashboard_mailbox_no_messages);
				}
				else if(unreadMessages == 0)
				{
					setSpannableColorString(txt, "|", R.string.dashboard_mailbox_no_new_messages);
				}
				else
				{
					setSpannableColorPluralString(txt, "|", unreadMessages, R.plurals.dashboard_mailbox_new_messages_format,  unreadMessages);
				}

				// Reached in every branch, so the caller is always told the refresh finished.
				callback.refreshed();
			}
		});
	}

	@Override
	public void populate(RelativeLayout layout, LayoutInflater layoutInflater)
	{
		txt = new MFTextView(activity);
		layout.addView(txt);
	}

	@Override
	public void click(int viewId)
	{
		if(viewId == 1000)
		{
			activity.startActivityInNewTask(MFMenuItems.MAILBOX);
		}
	}

	@Override
	public com.weltenex.modules.dashboard.old.OldDashboardItem.Type getType()
	{
		return com.weltenex.modules.dashboard.old.OldDashboardItem.Type.MAILBOX;
	}
}
