/*
 * Shows today's bonus fields on a dashboard circle card, with the arc filled by today's share of
 * the daily goal and text lines for the goal and an energy figure. onCreateView inflates the
 * shared circle layout and sets placeholders, then setTodaysBonus asks the exercise content for
 * dashboard statistics. The callback replaces the placeholders when the data arrives. It returns
 * early once the fragment is no longer added, so getString and the view fields are only used while
 * the fragment is attached.
 */
package com.weltenex.dashboard_swipe.fragments;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.weltenex.WelteNexApplication;
import com.weltenex.R;
import com.weltenex.activities.base.MFActivity;
import com.weltenex.config.menu.MFMenuItems;
import com.weltenex.content.dindag.ExerciseContent;
import com.weltenex.dashboard_swipe.views.ArcImageView;
import com.weltenex.dashboard_swipe.views.CircleTextView;
import com.selrolor.tools.NumberTools;

/**
 * Dashboard card for today's bonus fields against the daily goal. Tapping it opens the exercise
 * diary.
 */
@SuppressLint("ValidFragment")
public class TodaysBonusFieldsFragment extends ClickableDashFragment {

	private DecimalFormatter oneDecimal = new DecimalFormatter("#.#");

	private CircleTextView circleView;
	private ArcImageView arcImageView;
	private TextView circletextText1;
	private TextView circletextText2;
	private TextView circletextText3;

	MFActivity rootActivity;

	public TodaysBonusFieldsFragment() {
	}

	public TodaysBonusFieldsFragment(WelteNexApplication app) {
		super(app);
	}

	private void findViews(View rootView) {
		circleView = (CircleTextView) rootView.findViewById(R.id.circle_view);
		arcImageView = (ArcImageView) rootView.findViewById(R.id.circle_percent_view);
		circletextText1 = (TextView) rootView.findViewById(R.id.circletext_text_1);
		circletextText2 = (TextView) rootView.findViewById(R.id.circletext_text_2);
		circletextText3 = (TextView) rootView.findViewById(R.id.circletext_text_3);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// A fragment built through the no-argument constructor, as the framework does when it
		// re-creates one, has no app yet, so it is taken from the host activity.
		if (app == null) {
			app = (WelteNexApplication) getActivity().getApplication();
		}

		outerLayout = (ViewGroup) inflater.inflate(R.layout.fragment_dash_circle_text, container, false);
		// The host must be an MFActivity; clickAction and the statistics call both use this field.
		rootActivity = (MFActivity) getActivity();

		setTouchableView(outerLayout);
		findViews(outerLayout);

		circletextText1.setText(R.string.dagens_bonus);
		circletextText2.setText("");
		circletextText3.setText("");
		circleView.setDisplayedData("-", getString(R.string.bonus));

		setTodaysBonus();

		return outerLayout;
	}

	private void setTodaysBonus() {
		app.content.din_dag.exercise.getDashboardStatistics(rootActivity, new ExerciseContent.GetDashboardStatisticsCallback() {

			@Override
			public void dashboardStatisticsRetrieved(float blocksToday, int blocksGoalPerDay, float blocksWeek, int blocksGoalWeek) {
				if (!isAdded()) {
					return;
				}
				circleView.setDisplayedData(oneDecimal.format(blocksToday), getString(R.string.bonus));

				// The positive-goal check avoids dividing by zero. For example, 3 fields of a goal
				// of 4 give 0.75, and 6 of 4 give 1.5, which the next line caps at 1.
				float percent = blocksGoalPerDay > 0 ? blocksToday / blocksGoalPerDay : 0;
				arcImageView.setPercent(percent > 1 ? 1 : percent);

				circletextText2.setText(getString(R.string._s_af_s_felter, oneDecimal.format(blocksToday), blocksGoalPerDay));

				// Same conversion as the week card: fields / 4.184 * 250.
				int kcals = NumberTools.round((int) (blocksToday / 4.184 * 250), 1);
				// The int cast truncates before rounding: 2.5 fields give 2.5 / 4.184 * 250 ≈
				// 149.4, so NumberTools.round receives 149.
				circletextText3.setText(getString(R.string._s_kcal_, kcals));
			}
		});
	}

	@Override
	public void clickAction() {
		rootActivity.startActivityInNewTask(MFMenuItems.DINDAG_MOTION);
	}
}
