/*
 * Hosts two tabs: a week overview in tab 0 and one day's food list in tab 1. Week callbacks store
 * the chosen date, pass it to the day fragment if it already exists, and relabel tab 1 as today,
 * tomorrow, yesterday or a formatted date. A day fragment created later receives the stored date
 * in onFragmentInstantiated. Back returns to tab 0 before leaving, and pausing requests a content
 * sync unless the static startingFoodActivity flag is set.
 */
package com.weltenex.modules.dindag.kost;

import android.os.Bundle;

import com.actionbarsherlock.app.ActionBar;
import com.weltenex.R;
import com.weltenex.activities.base.MFTabActivity;
import com.weltenex.fragments.base.MFFragment;
import com.selrolor.tools.DateTools;

import org.joda.time.DateMidnight;

/**
 * This class implements tabs to show a week overview in tab 0, and the food list of a single selected day in tab 1.
 */
public class KostActivity extends MFTabActivity implements WeekOverviewFragment.Callbacks {

	/**
	 * Consumed by the next onPause: when set, that one pause skips the sync and resets the flag.
	 */
	public static boolean startingFoodActivity = false;

	private DayFoodListFragment mDayFoodListFragment = null;
	/**
	 * Defaults to today in Copenhagen, used if tab 1 is built before any day is chosen.
	 */
	private DateMidnight mCurrentDate = DateTools.midnightTodayCopenhagen();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addTab(R.string.indtast, WeekOverviewFragment.class, null);
		addTab(R.string.today, DayFoodListFragment.class, null);
		actionBarSetTitle(R.string.din_dag_kost);
	}

	@Override
	public void onFragmentInstantiated(int position, MFFragment fragment) {
		// Tab 1's fragment can be created after a day was picked, so the stored date is applied
		// here.
		if (position == 1) {
			mDayFoodListFragment = (DayFoodListFragment) fragment;
			mDayFoodListFragment.setDate(mCurrentDate);
		}
	}

	private void prepareSingleDayFoodList(DateMidnight day) {
		mCurrentDate = day;
		if (mDayFoodListFragment != null) {
			mDayFoodListFragment.setDate(day);
		}
		// Example: with today at midnight D, D+1 is labelled tomorrow, D-1 yesterday, and D+5 gets
		// the day-name, day-of-month and month string.
		DateMidnight today = DateTools.midnightTodayCopenhagen();
		ActionBar.Tab tab = getTab(1);
		if (day.equals(today)) {
			tab.setText(R.string.today);
		} else if (day.equals(today.plusDays(1))) {
			tab.setText(R.string.tomorrow);
		} else if (day.equals(today.minusDays(1))) {
			tab.setText(R.string.yesterday);
		} else {
			tab.setText(getDayString());
		}
	}

	@Override
	public void onTabChange(int newTab) {
		if (newTab == 0) {
			actionBarSetSubtitle(null);
		} else {
			// Tab 1's subtitle shows the full date even when its tab label reads today.
			actionBarSetSubtitle(getDayString());
		}
	}

	private String getDayString() {
		return String.format("%s, %d. %s", DateTools.getDayName(mCurrentDate), mCurrentDate.getDayOfMonth(),
				DateTools.getMonth(mCurrentDate));
	}

	@Override
	public void onPause() {
		super.onPause();
		if (startingFoodActivity) {
			startingFoodActivity = false;
		} else {
			app.content.requestSync();
		}
	}

	@Override
	public void onBackPressed() {
		if (actionBarGetSelectedTabPosition() != 0) {
			selectTab(0, true);
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void dayInfoClicked(DateMidnight day) {
		prepareSingleDayFoodList(day);
		selectTab(1, true);
	}

	@Override
	public void daySelected(DateMidnight day) {
		// Unlike dayInfoClicked, only updates the date and label without switching to tab 1.
		prepareSingleDayFoodList(day);
	}

	@Override
	public String getNameForStatistics() {
		return "Kost";
	}
}
