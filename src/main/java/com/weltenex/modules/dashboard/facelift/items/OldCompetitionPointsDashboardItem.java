/*
 * Builds the competition-points dashboard tile. refresh fetches the user's and the team's point
 * totals from the legacy scores content, and the callback writes them into the view holder's two
 * text rows. The title is set in the constructor, while the background and the module icon come
 * from overrides. click opens the legacy points screen in a new task.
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

public class OldCompetitionPointsDashboardItem extends OldDashboardItem {
	private MFTextView txt;

	public OldCompetitionPointsDashboardItem(FaceliftDashboardActivity activity, WelteNexApplication app, OldDashboardAdapter dashboardAdapter) {
		super(activity, app, dashboardAdapter);
		setTitle(R.string.dashboard_competition_points_title);
	}

	@Override
	public int getBackgroundImageRes() {
		return R.drawable.dash_point;
	}
	
	@Override
	public int getModuleIconRes() {
		return R.drawable.dash_icon_point;
	}
	
	@Override
	public void refresh(final DashItemViewHolder holder, final RefreshDashboardItemCallback callback) {
		app.content.competition.scores.getPoints(activity, new ScoresContent.GetPointsCallback() {
			@Override
			public void retrievedPoints(ScoresContent.Points points) {
				// A null result still ends the refresh, so the adapter is told it finished; the
				// holder's rows keep whatever they showed before.
				if (points == null) { callback.refreshed(); return; }
				holder.bottomTextContainer.setVisibility(View.VISIBLE);
				holder.topTextContainer.setVisibility(View.VISIBLE);
				holder.topTopText.setText(R.string.dine_point_);
				// Concatenating with "" hands setText a String of the total rather than a bare
				// number.
				holder.topMainText.setText("" + points.userTotal);
				holder.bottomTopText.setText(R.string.dit_holds_point_);
				holder.bottomMainText.setText("" + points.teamTotal);
				callback.refreshed();
			}
		});
	}
	
	private static class BooleanWrapper {
		public boolean isRefreshed = false;
	}
	
	@Override
	public void populate(RelativeLayout layout, LayoutInflater inflater) {
		txt = new MFTextView(activity);
		layout.addView(txt);
 	}

	@Override
	public void click(int view) {
		// Only the click id 1000 opens the points screen; other ids do nothing.
		if (view == 1000) {
			activity.startActivityInNewTask(MFMenuItems.COMPETITION_LEGACY_POINTS);
		}
	}
	@Override
	public com.weltenex.modules.dashboard.old.OldDashboardItem.Type getType() {
		return com.weltenex.modules.dashboard.old.OldDashboardItem.Type.COMPETITON_POINTS;
	}
}
