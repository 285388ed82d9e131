/*
 * Fills the dashboard's week page from the current Copenhagen date. The title and subtitle are set
 * first, then a fresh bottom layout is inflated, and the week's activity fragment is placed into
 * it. loadPage stores the activity in contextMFActivity, and all three click actions use that
 * field. So the click actions need loadPage to have run first.
 */
package com.weltenex.dashPageLoaders;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.weltenex.WelteNexApplication;
import com.weltenex.R;
import com.weltenex.activities.base.MFActivity;
import com.weltenex.config.menu.MFMenuItems;
import com.weltenex.dashboard_swipe.fragments.FieldsActivityThisWeekFragment;
import com.selrolor.tools.DateTools;

import org.joda.time.DateTime;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Dashboard page for the current week: the week number and its Monday to Sunday as subtitle, and
 * the week's activity below. Title, subtitle and image open the user's status.
 */
public class MyWeekLoader extends DashboardLoader {

	/**
	 * This is null until loadPage sets it.
	 */
	MFActivity contextMFActivity;

	@Override
	public void loadPage(int moduleId, FragmentManager fragmentManager, MFActivity contextMFActivity, HashMap<Integer, ArrayList<Fragment>> fragmentChache, ViewGroup bottomContentContainer, TextView title, TextView subtitle) throws Exception {
		title.setVisibility(View.VISIBLE);
		subtitle.setVisibility(View.VISIBLE);
		this.contextMFActivity = contextMFActivity;
		title.setText(R.string.min_uge);

		DateTime today = DateTools.nowCopenhagen();
		// In Joda's ISO weeks, day 1 is Monday and day 7 is Sunday of today's week. "d.M" prints
		// day and month without leading zeros.
		DateTime monday = today.withDayOfWeek(1);
		DateTime sunday = today.withDayOfWeek(7);
		subtitle.setText(contextMFActivity.getString(R.string.uge_s_fra_s_til_s, today.getWeekOfWeekyear(), monday.toString("d.M"), sunday.toString("d.M")));

		// This pops the top back-stack entry at once, before the old page's views are removed.
		fragmentManager.popBackStackImmediate();
		bottomContentContainer.removeAllViews();
		// The layout is inflated without attaching it, and addView attaches it explicitly.
		View weekBottom = LayoutInflater.from(contextMFActivity).inflate(R.layout.dashbottom_myweek, bottomContentContainer, false);
		ViewGroup weekActivityContainer = (ViewGroup) weekBottom.findViewById(R.id.fragmentcontainer_week_activity);
		bottomContentContainer.addView(weekBottom);

		// The fragment is placed only when the shared cache holds no entry for this module. This
		// method never writes to the cache. With an entry present, it places no fragment.
		if (fragmentChache.get(moduleId) == null) {
			FragmentTransaction fragmentTransition = fragmentManager.beginTransaction();
			fragmentTransition.replace(weekActivityContainer.getId(), new FieldsActivityThisWeekFragment(contextMFActivity.app));
			fragmentTransition.commit();
		}
	}

	@Override
	public void stopPage() {
		// Nothing runs on its own on this page.
		WelteNexApplication.LogDebug("MyWeekLoader.stopPage()");
	}

	@Override
	public void runTitleClickAction() {
		contextMFActivity.startActivityInNewTask(MFMenuItems.STATUS_MY_STATUS);
	}

	@Override
	public void runSubtitleClickAction() {
		contextMFActivity.startActivityInNewTask(MFMenuItems.STATUS_MY_STATUS);
	}

	@Override
	public void runImageClickAction() {
		contextMFActivity.startActivityInNewTask(MFMenuItems.STATUS_MY_STATUS);
	}
}
