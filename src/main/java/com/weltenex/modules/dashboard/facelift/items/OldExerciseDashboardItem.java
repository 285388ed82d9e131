/*
 * Builds the daily-exercise dashboard tile. refresh asks the exercise content for the activity of
 * the day starting at the instant from DateTools.midnightTodayCopenhagen(). The callback writes
 * the minutes into the top row and the bonus blocks into the bottom row. The bonus blocks go
 * through a formatter built with the "#.#" pattern, which is held in a field so each refresh
 * reuses it. click opens the exercise screen in a new task.
 */
package com.weltenex.modules.dashboard.facelift.items;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.weltenex.WelteNexApplication;
import com.weltenex.R;
import com.weltenex.config.menu.MFMenuItems;
import com.weltenex.content.dindag.ExerciseContent;
import com.weltenex.dashboard_swipe.fragments.DecimalFormatter;
import com.weltenex.modules.dashboard.facelift.FaceliftDashboardActivity;
import com.weltenex.modules.dashboard.facelift.OldDashboardAdapter;
import com.weltenex.modules.dashboard.facelift.OldDashboardItem;
import com.weltenex.ui.MFTextView;
import com.selrolor.tools.DateTools;

public class OldExerciseDashboardItem extends OldDashboardItem {
	private MFTextView txt;
	private DecimalFormatter oneDecimal = new DecimalFormatter("#.#");

	public OldExerciseDashboardItem(FaceliftDashboardActivity activity, WelteNexApplication app, OldDashboardAdapter dashboardAdapter) {
		super(activity, app, dashboardAdapter);
		setTitle(R.string.dashboard_exercise_title);
		setBackgroundRes(R.drawable.dash_motion);
	}

	@Override
	public int getModuleIconRes() {
		return R.drawable.dash_icon_motion;
	}
	
	@Override
	public void refresh(final DashItemViewHolder holder, final RefreshDashboardItemCallback callback) {
		// The day is passed as the millisecond value of that midnight.
		app.content.din_dag.exercise.getActivityForDay(activity, DateTools.midnightTodayCopenhagen().getMillis(), new ExerciseContent.GetActivityForDayCallback() {
			@Override
			public void activityForDayRetrieved(double bonusBlocks, double minutes) {
				holder.bottomTextContainer.setVisibility(View.VISIBLE);
				holder.topTextContainer.setVisibility(View.VISIBLE);
				holder.topTopText.setText(R.string.dagens_aktivitet_);
				// The cast drops the fraction rather than rounding, e.g. 42.9 minutes is shown as
				// 42.
				holder.topMainText.setText(activity.getString(R.string._s_min, (int) minutes));
				holder.bottomTopText.setText(R.string.optjent_bonus_);
				holder.bottomMainText.setText(activity.getString(R.string._s_felter, oneDecimal.format(bonusBlocks)));
				// Reached after both rows are filled, so the adapter learns of completion only
				// with the new values in place.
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
		// Only the click id 1000 opens the exercise screen; other ids do nothing.
		if (view == 1000) {
			activity.startActivityInNewTask(MFMenuItems.DINDAG_MOTION);
		}
	}
	@Override
	public com.weltenex.modules.dashboard.old.OldDashboardItem.Type getType() {
		return com.weltenex.modules.dashboard.old.OldDashboardItem.Type.EXERCISE;
	}
}
