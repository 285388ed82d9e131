/*
 * Hosts the motion module as two tabs: a week overview and a list of one day's activities. The
 * overview reports chosen days through its callbacks. Each choice is stored in mCurrentDate,
 * pushed to the day list if that fragment exists yet, and used to relabel the second tab. A static
 * flag set before the add/edit screen opens makes the next onPause skip its sync request.
 */
package com.weltenex.modules.dindag.motion;

import android.os.Bundle;

import com.actionbarsherlock.app.ActionBar;
import com.weltenex.R;
import com.weltenex.activities.base.MFTabActivity;
import com.weltenex.fragments.base.MFFragment;
import com.selrolor.tools.DateTools;

import org.joda.time.DateMidnight;

public class MotionActivity extends MFTabActivity implements WeekOverviewFragment.Callbacks {
  public static boolean startingMotionEditOrAddActivity = false;
  private DayActivityListFragment mDayActivityListFragment = null;

  /**
   * Starts at today, so the day list shows today if it is created before any day is chosen.
   */
  private DateMidnight mCurrentDate = DateTools.midnightTodayCopenhagen();

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    addTab(R.string.indtast, WeekOverviewFragment.class, null);
    addTab(R.string.today, DayActivityListFragment.class, null);
    actionBarSetTitle(R.string.din_dag_motion);
  }

  @Override
  public void onFragmentInstantiated(int position, MFFragment fragment) {
    // Position 1 is the day-list tab, the second one added in onCreate. The stored date is applied
    // here because the fragment may be created after a day was already chosen.
    if (position == 1) {
      mDayActivityListFragment = (DayActivityListFragment) fragment;
      mDayActivityListFragment.setDate(mCurrentDate);
    }
  }

  private void prepareSingleDayActivityList(DateMidnight day) {
    mCurrentDate = day;
    if (mDayActivityListFragment != null) {
      mDayActivityListFragment.setDate(day);
    }

    DateMidnight today = DateTools.midnightTodayCopenhagen();
    // getDayString reads mCurrentDate, so that field must be assigned above before the fallback
    // label is built. Example: with today's midnight as T, T.plusDays(1) gives "tomorrow", while
    // T.plusDays(3) gives the weekday, day number and month.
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
      // oversigt
      actionBarSetSubtitle(null);
    } else {
      actionBarSetSubtitle(getDayString());
    }
  }

  private String getDayString() {
    return String.format("%s, %d. %s", DateTools.getDayName(mCurrentDate), mCurrentDate.getDayOfMonth(), DateTools.getMonth(mCurrentDate));
  }

  @Override
  public void onBackPressed() {
    // From the day tab, Back returns to the overview instead of leaving the screen.
    if (actionBarGetSelectedTabPosition() != 0) {
      selectTab(0, true);
    } else {
      super.onBackPressed();
    }
  }

  @Override
  public void dayInfoClicked(DateMidnight day) {
    prepareSingleDayActivityList(day);
    selectTab(1, true);
  }

  @Override
  public void daySelected(DateMidnight day) {
    prepareSingleDayActivityList(day);
  }

  @Override
  public String getNameForStatistics() {
    return "Motion";
  }

  @Override
  public void onPause() {
    super.onPause();

    if (startingMotionEditOrAddActivity) {
      startingMotionEditOrAddActivity = false;
    } else {
      app.content.requestSync();
    }
  }

}
