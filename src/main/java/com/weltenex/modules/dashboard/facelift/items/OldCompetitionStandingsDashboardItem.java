/*
 * Builds the competition-standings dashboard tile. The constructor picks one of two titles
 * depending on whether the app is a private partner. refresh fetches standings from the legacy
 * scores content and shows the team's place in the bottom text row alone. click opens the legacy
 * standings screen in a new task.
 */
package com.weltenex.modules.dashboard.facelift.items;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.weltenex.WelteNexApplication;
import com.weltenex.R;
import com.weltenex.config.menu.MFMenuItems;
import com.weltenex.content.competition.legacy.ScoresContent;
import com.weltenex.modules.dashboard.facelift.FaceliftDashboardActivity;
import com.weltenex.modules.dashboard.facelift.OldDashboardAdapter;
import com.weltenex.modules.dashboard.facelift.OldDashboardItem;
import com.weltenex.ui.MFTextView;

public class OldCompetitionStandingsDashboardItem extends OldDashboardItem {
	private MFTextView txt;
	

	public OldCompetitionStandingsDashboardItem(FaceliftDashboardActivity activity, WelteNexApplication app, OldDashboardAdapter dashboardAdapter) {
		super(activity, app, dashboardAdapter);
		// The title is chosen once here, so if isPrivatePartner later changes, an existing tile
		// keeps its first title.
		if (app.isPrivatePartner()) {
			setTitle(R.string.dashboard_competition_standings_title_private_partner);
		} else {
			setTitle(R.string.dashboard_competition_standings_title);
		}
	}

	@Override
	public int getBackgroundImageRes() {
		return R.drawable.dash_konkurrence;
	}
	
	@Override
	public int getModuleIconRes() {
		return R.drawable.dash_icon_konkurrence;
	}
	
	@Override
	public void refresh(final DashItemViewHolder holder, final RefreshDashboardItemCallback callback) {
		app.content.competition.scores.getStandings(activity, new ScoresContent.GetStandingsCallback() {
			@Override
			public void retrievedStandings(ScoresContent.Standings standings) {

				holder.bottomTextContainer.setVisibility(View.VISIBLE);
				// With the top container gone, the tile shows a single row: the team's place.
				holder.topTextContainer.setVisibility(View.GONE);
				holder.bottomTopText.setText(R.string.dit_hold_er_);
				// myTeamPlace counts from 0, so the first place is shown as "Nr. 1".
				holder.bottomMainText.setText(activity.getString(R.string.nr_s, standings.myTeamPlace + 1));
				// Called after the text is set, so completion is reported only once the place is
				// on screen.
				callback.refreshed();
			}
		});
	}
	
		

	@Override
	public void populate(RelativeLayout layout, LayoutInflater inflater) {
		txt = new MFTextView(activity);
		layout.addView(txt);
 	}

	@Override
	public void click(int view) {
		// Only the click id 1000 opens the standings screen; other ids do nothing.
		if (view == 1000) {
			activity.startActivityInNewTask(MFMenuItems.COMPETITION_LEGACY_STANDINGS);
		}
	}
	@Override
	public com.weltenex.modules.dashboard.old.OldDashboardItem.Type getType() {
		return com.weltenex.modules.dashboard.old.OldDashboardItem.Type.COMPETITON_STANDINGS;
	}
}
