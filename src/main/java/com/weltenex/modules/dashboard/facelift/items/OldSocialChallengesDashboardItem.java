/*
 * Shows challenge counts on a dashboard card. refresh fetches challenge statistics, writes the
 * received count in the top text area and the sent count in the bottom one, then reports
 * completion. populateSwipeView builds a swipe page for id 1 as a single styled text view kept in
 * txtSummary and wrapped in the shared item shadow. Clicking view id 1000 opens the challenges
 * screen.
 */
package com.weltenex.modules.dashboard.facelift.items;

import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.weltenex.WelteNexApplication;
import com.weltenex.R;
import com.weltenex.config.menu.MFMenuItems;
import com.weltenex.content.social.ChallengesContent;
import com.weltenex.modules.dashboard.facelift.FaceliftDashboardActivity;
import com.weltenex.modules.dashboard.facelift.OldDashboardAdapter;
import com.weltenex.modules.dashboard.facelift.OldDashboardItem;
import com.weltenex.ui.MFTextView;
import com.weltenex.ui.ShadowHelper;
import com.selrolor.ui.UITools;

public class OldSocialChallengesDashboardItem extends OldDashboardItem
{
	/**
	 * Compared only inside this class's populateSwipeView, so it can share its value with other
	 * items' page ids.
	 */
	private static final int SWIPE_VIEW_SUMMARY = 1;

	private MFTextView txt;
	private MFTextView txtSummary;

	public OldSocialChallengesDashboardItem(FaceliftDashboardActivity activity, WelteNexApplication app, OldDashboardAdapter adapter)
	{
		super(activity, app, adapter);

		setTitle(R.string.dashboard_social_challenge_title);
	}

	@Override
	public int getBackgroundImageRes()
	{
		return R.drawable.dash_udfordring;
	}

	@Override
	public int getModuleIconRes()
	{
		return R.drawable.dash_icon_udfordring;
	}

	@Override
	public View populateSwipeView(int view, ViewGroup parent, LayoutInflater layoutInflater)
	{
		if(view == SWIPE_VIEW_SUMMARY)
		{
			txtSummary = new MFTextView(activity);
			txtSummary.setGravity(Gravity.CENTER_VERTICAL);
			// Left padding of 15 dp is converted to pixels for the screen; the 20 text size below
			// stays in dp because setTextSize is given the unit.
			txtSummary.setPadding((int)UITools.DpToPixelsScreenSize(activity, 15), 0, 0, 0);
			txtSummary.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
			// The shadow wrapper is returned in place of the bare text view.
			return ShadowHelper.applyShadow(txtSummary, R.dimen.dashboard_facelift_item_shadow, R.dimen.dashboard_facelift_item_shadow, 0, R.dimen.dashboard_facelift_item_shadow);
		}
		return super.populateSwipeView(view, parent, layoutInflater);
	}

	@Override
	public void refresh(final DashItemViewHolder holder, final RefreshDashboardItemCallback callback)
	{
		app.content.social.challenges.getStatistics(activity, new ChallengesContent.GetStatisticsCallback()
		{
			@Override
			public void statisticsRetrieved(int receivedChallenges, int sentChallenges, int challengesAwaitingResponse)
			{
				holder.bottomTextContainer.setVisibility(View.VISIBLE);
				holder.topTextContainer.setVisibility(View.VISIBLE);
				holder.bottomTopText.setText(R.string.sendt_);
				// Appending an empty string makes the count a string, so the text overload of
				// setText is used rather than the overload that treats an int as a resource id.
				holder.bottomMainText.setText(sentChallenges + "");
				holder.topTopText.setText(R.string.modtaget_);
				holder.topMainText.setText(receivedChallenges + "");

				// Completion is reported only after both text areas are written.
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
		// Only view id 1000 opens the module; other ids are ignored.
		if(viewId == 1000)
		{
			activity.startActivityInNewTask(MFMenuItems.SOCIAL_CHALLENGES);
		}
	}

	@Override
	public com.weltenex.modules.dashboard.old.OldDashboardItem.Type getType()
	{
		return com.weltenex.modules.dashboard.old.OldDashboardItem.Type.SOCIAL_CHALLENGES;
	}
}
