/*
 * Builds the competition-medals dashboard tile. refresh fetches medal info from the legacy scores
 * content, and its callback fills the view holder's two text rows before reporting completion.
 * populate adds an empty text view, and click opens the legacy medals screen in a new task.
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

public class OldCompetitionMedalsDashboardItem extends OldDashboardItem {
	private MFTextView txt;
	
	public OldCompetitionMedalsDashboardItem(FaceliftDashboardActivity activity, WelteNexApplication app, OldDashboardAdapter dashboardAdapter) {
		super(activity, app, dashboardAdapter);
		setTitle(R.string.dashboard_competition_medals_title);
		setBackgroundRes(R.drawable.dash_medaljer);
	}
	
	@Override
	public void refresh(final DashItemViewHolder holder, final RefreshDashboardItemCallback callback) {
		app.content.competition.scores.getMedals(activity, new ScoresContent.GetMedalsCallback() {
			@Override
			public void retrievedMedals(ScoresContent.MedalsInfo medalsInfo) {
				holder.bottomTextContainer.setVisibility(View.VISIBLE);
				holder.topTextContainer.setVisibility(View.VISIBLE);
				holder.topTopText.setText(R.string.du_har_);
				holder.topMainText.setText(medalsInfo.textRes);
				holder.bottomTopText.setText(R.string.n_ste_medale_);
				// score is used as an index into medals, and both checks guard that lookup: with
				// three medals, a score of 2 shows medals[2].text, while a score of 3 or a null
				// entry shows "-".
				if (medalsInfo.score < medalsInfo.medals.length && medalsInfo.medals[medalsInfo.score] != null) {
					holder.bottomMainText.setText("" + medalsInfo.medals[medalsInfo.score].text);
				} else {
					holder.bottomMainText.setText("-");
				}
				// Reached on both branches, so the adapter hears that the refresh finished
				// whatever the medal data holds.
				callback.refreshed();
			}
		});
	}

	@Override
	public int getModuleIconRes() {
		return R.drawable.dash_icon_medalje;
	}
	

	@Override
	public void populate(RelativeLayout layout, LayoutInflater inflater) {
		txt = new MFTextView(activity);
		layout.addView(txt);
 	}

	@Override
	public void click(int view) {
		// Only the click id 1000 opens the medals screen; other ids do nothing.
		if (view == 1000) {
			activity.startActivityInNewTask(MFMenuItems.COMPETITION_LEGACY_MEDALS);
		}
	}
	@Override
	public com.weltenex.modules.dashboard.old.OldDashboardItem.Type getType() {
		return com.weltenex.modules.dashboard.old.OldDashboardItem.Type.COMPETITON_MEDALS;
	}
}
