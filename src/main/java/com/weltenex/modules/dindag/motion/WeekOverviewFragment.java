/*
 * Shows a week of day bars for motion activity and lets the user page between weeks, pick a day
 * and open the add-activity screen. Day picks from the bar view are echoed into the date label,
 * start an asynchronous lookup of that day's bonus blocks and are passed to the host through
 * Callbacks. A content observer registered in onCreate and removed in onDestroy refreshes the bars
 * and the bonus count when the activities-taken-days data changes. Views are found in onCreateView
 * and wired in onActivityCreated, so the handlers depend on both having run.
 */
package com.weltenex.modules.dindag.motion;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.weltenex.R;
import com.weltenex.config.ApplicationConfiguration;
import com.weltenex.content.QueryBuilder;
import com.weltenex.dashboard_swipe.fragments.DecimalFormatter;
import com.weltenex.database.tables.TableActivitiesTakenDays;
import com.weltenex.fragments.base.MFFragment;
import com.weltenex.resources.ColorManager;
import com.weltenex.ui.BaseDayBarView;
import com.weltenex.ui.MFButton;
import com.weltenex.ui.MFTextView;
import com.weltenex.ui.WeekDayBarsView;
import com.selrolor.tools.DateTools;

import java.math.RoundingMode;

import org.joda.time.DateMidnight;

public class WeekOverviewFragment extends MFFragment implements View.OnClickListener, WeekDayBarsView.Callbacks {
  public static final int VERTICAL_DAY_SUMMARY_WIDTH_DP = 75;
  public static final int VERTICAL_DAY_SUMMARY_MARGIN_DP = 1;
  /**
   * Key read by hidePlannedActivities. It defaults to false, so the planned-activities legend
   * shows unless this key is set.
   */
  public static final String CONFIG_HIDE_PLANNED_ACTIVITIES = "dindag.motion.hide_planned_activities";

  private ImageView btnPreviousWeek;
  private ImageView btnNextWeek;
  private MFTextView txtCurrentWeek;
  private MFTextView txtCurrentDate;
  private MFTextView txtOptjenteBonusfelter;
  private View legendBoxBonusBlocks;
  private View legendBoxPlannedActivities;
  private MFTextView legendLabelPlannedActivities;
  private MFButton btnAddActivity;
  private WeekDayBarsView weekDayBarsView;

  private Callbacks mListener;
  private ContentObserver mActivitiesTakenDaysObserver;

  public static boolean hidePlannedActivities() {
    return ApplicationConfiguration.getBoolean(CONFIG_HIDE_PLANNED_ACTIVITIES, false);
  }

  public static int getBonusBlocksColor(Context context) {
    return ColorManager.getColor(context, R.color.dindag_motion_bonus_blocks);
  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    // The host activity must implement Callbacks, otherwise this cast throws ClassCastException on
    // attach.
    mListener = (Callbacks) activity;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setHasOptionsMenu(true);

    // opdaterer antal optjente bonusfelter for denne dag, naar
    // brugeren aendrer noget (fx redigerer en aktivitet)
    mActivitiesTakenDaysObserver =
        new ContentObserver(new Handler()) {
          @Override
          public void onChange(boolean selfChange) {
            // Notifications can arrive after the fragment is detached, and this check skips the
            // refresh in that case.
            if (getActivity() != null) {
              weekDayBarsView.refresh();
              updateEarnedBlocksField();
            }
          }
        };
    // notifyForDescendants is true, so changes to any URI below the table URI also trigger the
    // observer.
    getActivity().getContentResolver().registerContentObserver(TableActivitiesTakenDays._CONTENT_URI, true, mActivitiesTakenDaysObserver);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View rootView = inflater.inflate(R.layout.fragment_din_dag_motion_week_overview, container, false);
    findViews(rootView);
    return rootView;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    legendBoxBonusBlocks.setBackgroundColor(getBonusBlocksColor(getActivity()));
    if (hidePlannedActivities()) {
      legendBoxPlannedActivities.setVisibility(View.GONE);
      legendLabelPlannedActivities.setVisibility(View.GONE);
    }

    btnAddActivity.setOnClickListener(this);
    btnPreviousWeek.setOnClickListener(this);
    btnNextWeek.setOnClickListener(this);

    // Each day bar the view creates is a DayBarMotionView.
    weekDayBarsView.setDayBarViewFactory(new WeekDayBarsView.DayBarViewFactory() {
      @Override
      public BaseDayBarView createDayBarView(Context context) {
        return new DayBarMotionView(context);
      }
    });

    weekDayBarsView.setListener(this);

    // Sets the first week label and next-arrow state. The click handlers repeat this after every
    // week change.
    updateWeekNumber();
  }

  public void onClick(View v) {
    if (v == btnAddActivity) {
      startAddActivityActivity();
    } else if (v == btnPreviousWeek) {
      weekDayBarsView.goToPreviousWeek();
      updateWeekNumber();
    } else if (v == btnNextWeek) {
      weekDayBarsView.goToNextWeek();
      updateWeekNumber();
    }
  }

  public void onDateSelected(DateMidnight date) {
    txtCurrentDate.setText(String.format("%d. %s %d", date.getDayOfMonth(), DateTools.getMonth(date), date.getYear()));
    updateEarnedBlocksField();
    // Only this callback differs from onDateActivated: daySelected updates the day list, while
    // dayInfoClicked also switches the host to the day tab.
    mListener.daySelected(date);
  }

  public void onDateActivated(DateMidnight date) {
    txtCurrentDate.setText(String.format("%d. %s %d", date.getDayOfMonth(), DateTools.getMonth(date), date.getYear()));
    updateEarnedBlocksField();
    mListener.dayInfoClicked(date);
  }

  private void updateWeekNumber() {
    DateMidnight monday = weekDayBarsView.getMondayMidnight();
    String currentWeek = getString(R.string.time_week_no_format, monday.getWeekOfWeekyear());
    txtCurrentWeek.setText(currentWeek);
    // INVISIBLE rather than GONE keeps the arrow's space in the layout while canAdvanceToNextWeek
    // is false.
    btnNextWeek.setVisibility(weekDayBarsView.canAdvanceToNextWeek() ? View.VISIBLE : View.INVISIBLE);
  }

  private void startAddActivityActivity() {
    // Set before startActivity so that MotionActivity.onPause, which runs when the new screen
    // covers it, skips its sync and clears the flag.
    MotionActivity.startingMotionEditOrAddActivity = true;
    Intent i = new Intent(getActivity(), AddActivityActivity.class);
    // The chosen day is passed as milliseconds under the key "date".
    i.putExtra("date", weekDayBarsView.getCurrentDate().getMillis());
    startActivity(i);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // Pairs with the registration in onCreate so the observer does not outlive the fragment.
    getActivity().getContentResolver().unregisterContentObserver(mActivitiesTakenDaysObserver);
  }

  private void updateEarnedBlocksField() {
    // Queries bonusblocks for the current user and for the bar view's current day, matching
    // timestamp_day against that day's getMillis value. The result arrives later in
    // queryCompleted.
    new QueryBuilder(TableActivitiesTakenDays._CONTENT_URI)
        .select("bonusblocks")
        .whereUserId(app.getUserId_2())
        .whereColumnEquals("timestamp_day", weekDayBarsView.getCurrentDate().getMillis())
        .queryAsync(getActivity(), new QueryBuilder.AsyncQueryCallback() {
          @Override
          public void queryCompleted(Cursor c) {

            double bonus = 0.0;
            // Only the first row is read. With no row for that day, the field shows the formatted
            // 0.0.
            if (c.moveToNext()) {
              bonus = c.getDouble(c.getColumnIndex("bonusblocks"));
            }

            DecimalFormatter df = new DecimalFormatter("#.#");
            df.setRoundingMode(RoundingMode.HALF_UP);
            txtOptjenteBonusfelter.setText(df.format(bonus));
          }
        });
  }

  private void findViews(View rootView) {
    btnPreviousWeek = (ImageView) rootView.findViewById(R.id.btnPreviousWeek);
    txtCurrentWeek = (MFTextView) rootView.findViewById(R.id.txtCurrentWeek);
    txtCurrentDate = (MFTextView) rootView.findViewById(R.id.txtCurrentDate);
    btnNextWeek = (ImageView) rootView.findViewById(R.id.btnNextWeek);
    txtOptjenteBonusfelter = (MFTextView) rootView.findViewById(R.id.txtOptjenteBonusfelter);
    legendBoxBonusBlocks = rootView.findViewById(R.id.legendBoxBonusBlocks);
    legendBoxPlannedActivities = rootView.findViewById(R.id.legendBoxPlannedActivities);
    legendLabelPlannedActivities = (MFTextView) rootView.findViewById(R.id.legendLabelPlannedActivities);
    btnAddActivity = (MFButton) rootView.findViewById(R.id.btnAddActivity);
    weekDayBarsView = (WeekDayBarsView) rootView.findViewById(R.id.weekDayBarsView);
  }

  public interface Callbacks {
    void dayInfoClicked(DateMidnight date);
    void daySelected(DateMidnight date);
  }
}
