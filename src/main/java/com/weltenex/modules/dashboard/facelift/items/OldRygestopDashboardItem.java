/*
 * Shows smoking-cessation progress on a dashboard card. refresh fetches the smoking status and,
 * based on its numeric code, writes either a start date or a day count into the holder's bottom
 * text area. Both text areas are hidden first, so a null status or an unmatched code leaves the
 * card without text. Day counts are the whole days between the status day and today's midnight,
 * both in Copenhagen time, and choose a singular or plural string. Completion is reported after
 * the views are set, including when the status is null.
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
import com.weltenex.modules.rygestop.RygestopContent;
import com.weltenex.ui.MFTextView;
import com.selrolor.tools.DateTools;

import org.joda.time.Days;

public class OldRygestopDashboardItem extends OldDashboardItem
{
	private static final int SWIPE_VIEW_SAVINGS = 100;
	private MFTextView txt;

	public OldRygestopDashboardItem(FaceliftDashboardActivity activity, WelteNexApplication app, OldDashboardAdapter adapter)
	{
		super(activity, app, adapter);
		setTitle(R.string.dashboard_rygestop_title);
	}

	@Override
	public int getBackgroundImageRes()
	{
		return R.drawable.dash_rygestop;
	}

	@Override
	public int getModuleIconRes()
	{
		return R.drawable.dash_icon_rygning;
	}

	@Override
	public void refresh(final DashItemViewHolder holder, final RefreshDashboardItemCallback callback)
	{
		app.content.rygestop.getSmokingStatus(activity, new RygestopContent.RetrieveSmokingStatusCallback()
		{
			@Override
			public void smokingStatusRetrieved(RygestopContent.SmokingStatus status)
			{
				// Hiding first clears anything left by an earlier refresh; only the matched cases
				// below make the bottom area visible again.
				holder.topTextContainer.setVisibility(View.GONE);
				holder.bottomTextContainer.setVisibility(View.GONE);
				if(status == null)
				{
					callback.refreshed();
				}
				else
				{
					switch(status.status)
					{
						case 1: // cutting down
						{
							final boolean future;
							// Counts as future only when the status day is strictly after today's
							// midnight; a status day equal to today takes the elapsed branch.
							future = DateTools.midnightTodayCopenhagen().getMillis() < status.timestampDay;
							if(future)
							{
								holder.bottomTextContainer.setVisibility(View.VISIBLE);
								holder.bottomTopText.setText("Du skär ner fr.o.m.:");
								// Formats the day without a leading zero, the month with two
								// digits and a two-digit year.
								holder.bottomMainText.setText(DateTools.millisCopenhagen(status.timestampDay).toString("d.MM.yy"));
								if(DateTools.midnightTodayCopenhagen().getMillis() == status.timestampDay)
								{
									holder.bottomMainText.setText(R.string.i_dag);
								}

							}
							else
							{
								holder.bottomTextContainer.setVisibility(View.VISIBLE);
								holder.bottomTopText.setText("Du har skurit ner i:");
								int amountDays = 0;
								// The absolute value keeps the count non-negative; a status day
								// three days before today gives 3 and the plural string.
								amountDays = Math.abs(Days.daysBetween(DateTools.millisCopenhagen(status.timestampDay), DateTools.midnightTodayCopenhagen()).getDays());
								// Exactly 1 uses the singular string; 0 and 2 or more use the
								// plural one.
								if(amountDays == 1)
								{
									holder.bottomMainText.setText(activity.getString(R.string._s_dag, amountDays));
								}
								else
								{
									holder.bottomMainText.setText(activity.getString(R.string._s_dagar, amountDays));
								}
							}
							break;
						}
						case 0: // nothing chosen yet
						{
							holder.bottomTextContainer.setVisibility(View.VISIBLE);
							holder.bottomTopText.setText("Du har inte valt om du vill skära ner eller sluta helt.");
							holder.bottomMainText.setText("");
							break;
						}
						case 2: // smoke free
						{
							holder.bottomTextContainer.setVisibility(View.VISIBLE);
							int amountDays = 0;
							// Computed before the future check because both branches show it; the
							// absolute value means a start two days ahead also shows 2.
							amountDays = Math.abs(Days.daysBetween(DateTools.millisCopenhagen(status.timestampDay), DateTools.midnightTodayCopenhagen()).getDays());
							final boolean future;
							future = DateTools.midnightTodayCopenhagen().getMillis() < status.timestampDay;
							if(future)
							{
								holder.bottomTopText.setText("Din rökavvänjning börjar om:");
								if(amountDays == 1)
								{
									holder.bottomMainText.setText(activity.getString(R.string._s_dag, amountDays));
								}
								else
								{
									holder.bottomMainText.setText(activity.getString(R.string._s_dagar, amountDays));
								}
							}
							else
							{
								holder.bottomTopText.setText("Du har varit rökfri i:");
								if(amountDays == 1)
								{
									holder.bottomMainText.setText(activity.getString(R.string._s_dag, amountDays));
								}
								else
								{
									holder.bottomMainText.setText(activity.getString(R.string._s_dagar, amountDays));
								}
							}

							break;
						}
					}
					// Reached after every switch outcome, including a code that matches no case.
					callback.refreshed();
				}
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
		// Only view id 1000 opens the module.
		if(viewId == 1000)
		{
			activity.startActivityInNewTask(MFMenuItems.DINDAG_RYGESTOP);
		}
	}

	@Override
	public com.weltenex.modules.dashboard.old.OldDashboardItem.Type getType()
	{
		return com.weltenex.modules.dashboard.old.OldDashboardItem.Type.RYGESTOP;
	}
}
