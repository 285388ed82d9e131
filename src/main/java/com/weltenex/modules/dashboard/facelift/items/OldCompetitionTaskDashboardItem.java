/*
 * Builds the competition-task dashboard tile. refresh asks the legacy task content for the current
 * task item, and when it arrives hides both of the view holder's text rows before reporting
 * completion. populate stacks two text views in the tile layout: a bold, coloured title, and an
 * ellipsized text placed under it by a RelativeLayout rule tied to the title's id. click opens the
 * legacy task screen in a new task.
 */
package com.weltenex.modules.dashboard.facelift.items;

import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.weltenex.WelteNexApplication;
import com.weltenex.R;
import com.weltenex.config.menu.MFMenuItems;
import com.weltenex.content.competition.legacy.TaskContent;
import com.weltenex.modules.dashboard.facelift.FaceliftDashboardActivity;
import com.weltenex.modules.dashboard.facelift.OldDashboardAdapter;
import com.weltenex.modules.dashboard.facelift.OldDashboardItem;
import com.weltenex.ui.MFTextView;

public class OldCompetitionTaskDashboardItem extends OldDashboardItem {
	private MFTextView title;
	private MFTextView txt;
	
	public OldCompetitionTaskDashboardItem(FaceliftDashboardActivity activity, WelteNexApplication app, OldDashboardAdapter dashboardAdapter) {
		super(activity, app, dashboardAdapter);
		setTitle(R.string.dashboard_competition_task_title);
		setBackgroundRes(R.drawable.dash_opgave);
	}
	
	@Override
	public int getModuleIconRes() {
		return R.drawable.dash_icon_opgave;
	}

	@Override
	public void refresh(final DashItemViewHolder holder, final RefreshDashboardItemCallback callback) {
		app.content.competition.task.getCurrentTaskItem(activity, new TaskContent.GetCurrentTaskItemCallback() {
			@Override
			public void getCurrentTaskItemCompleted(TaskContent.TaskItem taskItem) {
				// Both rows are hidden whatever task item arrives, so this tile's refresh leaves
				// no holder text rows visible.
				holder.topTextContainer.setVisibility(View.GONE);
				holder.bottomTextContainer.setVisibility(View.GONE);			
				callback.refreshed();
			}
		});
	}
	
	@Override
	public void populate(RelativeLayout layout, LayoutInflater inflater) {
		// WRAP_CONTENT in both directions sizes the title to its own text.
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
  		title = new MFTextView(activity);
		// Fixed view id so the text below can be positioned relative to the title
		int id = 0xDEADBEEF;
		// The BELOW rule on the text's layout params refers to this same id, so the two must stay
		// equal for the text to sit under the title.
		title.setId(id);
		title.setTextColor(activity.getResources().getColor(R.color.dashboard_colored_text));
		title.setTypeface(Typeface.DEFAULT_BOLD);
		layout.addView(title, lp);

		RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		txt = new MFTextView(activity);
		txt.setEllipsize(TextUtils.TruncateAt.END);
		lp1.addRule(RelativeLayout.BELOW, id);
		layout.addView(txt, lp1);
	}

	@Override
	public void click(int view) {
		// Only the click id 1000 opens the task screen; other ids do nothing.
		if (view == 1000) {
			activity.startActivityInNewTask(MFMenuItems.COMPETITION_LEGACY_TASK);
		}
	}

	@Override
	public com.weltenex.modules.dashboard.old.OldDashboardItem.Type getType() {
		return com.weltenex.modules.dashboard.old.OldDashboardItem.Type.COMPETITON_TASK;
	}
}
