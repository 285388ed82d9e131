/*
 * Shows the newest news title and its relative time on a dashboard card. populate inflates the
 * news layout into the given container and keeps its two text views. refresh asks the social
 * content for dashboard statistics and fills those views, so populate must run before a result
 * arrives. Any click on the card opens the news screen.
 */
package com.weltenex.modules.dashboard.facelift.items;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.weltenex.WelteNexApplication;
import com.weltenex.R;
import com.weltenex.config.menu.MFMenuItems;
import com.weltenex.modules.dashboard.facelift.FaceliftDashboardActivity;
import com.weltenex.modules.dashboard.facelift.OldDashboardAdapter;
import com.weltenex.modules.dashboard.facelift.OldDashboardItem;
import com.weltenex.modules.social.SocialContent;
import com.weltenex.ui.MFTextView;

import org.joda.time.DateTime;

public class OldNewsDashboardItem extends OldDashboardItem
{
	private MFTextView txtTitle;
	private MFTextView txtTimestamp;

	public OldNewsDashboardItem(FaceliftDashboardActivity activity, WelteNexApplication app, OldDashboardAdapter adapter)
	{
		super(activity, app, adapter);
		setTitle(R.string.dashboard_news_title);
	}

	@Override
	protected void refresh(final DashItemViewHolder holder, final RefreshDashboardItemCallback callback)
	{
		app.content.social.getNewsStatisticsForDashboard(activity, new SocialContent.GetNewsStatisticsForDashboardCallback()
		{
			@Override
			public void newsStatisticsReceived(int totalAmount, String title, DateTime timestamp)
			{
				// With no news, title and timestamp are not read. The timestamp view is
				// cleared.
				if(totalAmount == 0)
				{
					txtTitle.setText(R.string.dashboard_news_empty);
					txtTimestamp.setText("");
				}
				else
				{
					txtTitle.setText(title);
					// The content layer turns the timestamp's milliseconds into text relative to
					// server time.
					txtTimestamp.setText(app.content.getRelativeServerTimestampString(timestamp.getMillis()));
				}

				callback.refreshed();
			}
		});
	}

	@Override
	public void populate(RelativeLayout layout1, LayoutInflater layoutInflater)
	{
		// With attachToRoot true, inflate returns the container rather than the inflated view;
		// findViews still reaches the children by searching from it.
		View root = layoutInflater.inflate(R.layout.old_dashboard_news, layout1, true);
		findViews(root);
	}

	@Override
	protected void click(int viewId)
	{
		// No view id check here: every click target on this card opens the news screen.
		activity.startActivityInNewTask(MFMenuItems.SOCIAL_NEWS);
	}

	@Override
	public com.weltenex.modules.dashboard.old.OldDashboardItem.Type getType()
	{
		return com.weltenex.modules.dashboard.old.OldDashboardItem.Type.NEWS;
	}

	/**
	 * Caches the two text views so refresh can write to them without looking them up again.
	 */
	private void findViews(View root)
	{
		txtTitle = (MFTextView)root.findViewById(R.id.txtTitle);
		txtTimestamp = (MFTextView)root.findViewById(R.id.txtTimestamp);
	}
}
