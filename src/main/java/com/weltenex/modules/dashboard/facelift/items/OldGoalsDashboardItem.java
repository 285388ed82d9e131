/*
 * Builds the goals dashboard tile, which shows either a description or goal statistics. When
 * useDescription() holds, refresh styles the description string into the text view that populate
 * adds, then reports completion at once. Otherwise it fetches goal statistics, and this week's and
 * this month's counts fill the view holder's two rows. populate must run before the description
 * path, since that path writes into txt.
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
import com.weltenex.modules.maalogstatus.MaalOgStatusContent;
import com.weltenex.ui.MFTextView;

public class OldGoalsDashboardItem extends OldDashboardItem {
	/**
	 * Holds the layout passed to populate, because inflate with attachToRoot true returns that
	 * parent rather than the inflated view.
	 */
	private RelativeLayout outerLayout;
	private MFTextView txtThisWeek;
	private MFTextView txtLabelThisWeek;
	private MFTextView txtInTwoWeeks;
	private MFTextView txtLabelInTwoWeeks;
	private MFTextView txtThisMonth;
	private MFTextView txtLabelThisMonth;
	private MFTextView txt;

	public OldGoalsDashboardItem(FaceliftDashboardActivity activity, WelteNexApplication app, OldDashboardAdapter dashboardAdapter) {
		super(activity, app, dashboardAdapter);
		setTitle(R.string.dashboard_goals_title);
		setBackgroundRes(R.drawable.dash_vaner);
	}

	@Override
	public int getModuleIconRes() {
		return R.drawable.dash_icon_vaner;
	}
	
	@Override
	public void refresh(final DashItemViewHolder holder, final RefreshDashboardItemCallback callback) {
		// This branch reports completion synchronously, before refresh returns, while the other
		// branch reports it from the statistics callback.
		if (useDescription()) {
			setSpannableColorString(txt, "|", R.string.dashboard_goals_description);
			setTableVisibility(false);
			callback.refreshed();
		} else {
			app.content.maal_og_status.getGoalStatistics(activity, new MaalOgStatusContent.GetGoalStatisticsCallback() {
				@Override
				public void goalStatisticsRetrieved(int totalGoals, int thisWeek, int inTwoWeeks, int thisMonth) {
					holder.topTextContainer.setVisibility(View.VISIBLE);
					holder.bottomTextContainer.setVisibility(View.VISIBLE);
					holder.topTopText.setText(R.string.denne_uge_);
					// A count of exactly 1 picks the singular string, and any other count,
					// including 0, picks the plural; e.g. 1 uses the _s_vane text and 3 uses the
					// _s_vaner text.
					if (thisWeek == 1) {
						holder.topMainText.setText(activity.getString(R.string._s_vane, thisWeek));
					} else {						
						holder.topMainText.setText(activity.getString(R.string._s_vaner, thisWeek));
					}
					holder.bottomTopText.setText(R.string.denne_m_ned_);
					if (thisMonth == 1) {
						holder.bottomMainText.setText(activity.getString(R.string._s_vane, thisMonth));
					} else {						
						holder.bottomMainText.setText(activity.getString(R.string._s_vaner, thisMonth));
					}
					callback.refreshed();
				}
			});
		}
	}

	private void setTableVisibility(boolean tableVisible) {
	}

	@Override
	public void populate(RelativeLayout layout1, LayoutInflater inflater) {
		// Because the content is attached to layout1, the six lookups below search the parent's
		// subtree, which now holds the inflated views.
		outerLayout = (RelativeLayout) inflater.inflate(R.layout.old_dashboard_goals, layout1, true);
		txtThisWeek = (MFTextView) outerLayout.findViewById(R.id.txtThisWeek);
		txtLabelThisWeek = (MFTextView) outerLayout.findViewById(R.id.txtLabelThisWeek);
		txtInTwoWeeks = (MFTextView) outerLayout.findViewById(R.id.txtInTwoWeeks);
		txtLabelInTwoWeeks = (MFTextView) outerLayout.findViewById(R.id.txtLabelInTwoWeeks);
		txtThisMonth = (MFTextView) outerLayout.findViewById(R.id.txtThisMonth);
		txtLabelThisMonth = (MFTextView) outerLayout.findViewById(R.id.txtLabelThisMonth);
		txt = new MFTextView(activity);
		// txt is added to the parent after the inflated content, so where the two overlap it is
		// drawn on top.
		outerLayout.addView(txt);
	}

	@Override
	public void click(int view) {
		// Only the click id 1000 opens the goals screen; other ids do nothing.
		if (view == 1000) {
			activity.startActivityInNewTask(MFMenuItems.STATUS_GOALS);
		}
	}
	@Override
	public com.weltenex.modules.dashboard.old.OldDashboardItem.Type getType() {
		return com.weltenex.modules.dashboard.old.OldDashboardItem.Type.GOALS;
	}
}
