/*
 * Shows the fields planned for today on a dashboard circle card, and fills the arc with the share
 * of that plan covered by today's bonus fields. onCreateView sets placeholders and hides the third
 * text line. setPlannedFields then chains two asynchronous exercise-content calls for the same
 * day: the planned value first, then the bonus value from inside its callback. Nothing is drawn
 * until both have arrived, and the inner callback is the only place that checks the fragment is
 * still added.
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
import com.selrolor.tools.DateTools;

/**
 * Dashboard card for the fields planned for today. The arc shows how much of the plan the bonus
 * fields earned today cover. Tapping it opens the exercise diary.
 */
@SuppressLint("ValidFragment")
public class TodaysPlannedFieldsFragment extends ClickableDashFragment {

	private DecimalFormatter oneDecimal = new DecimalFormatter("#.#");

	private CircleTextView circleView;
	private ArcImageView arcImageView;
	private TextView circletextText1;
	private TextView circletextText2;
	private TextView circletextText3;

	MFActivity rootActivity;

	public TodaysPlannedFieldsFragment() {
	}

	public TodaysPlannedFieldsFragment(WelteNexApplication app) {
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
		if (app == null) {
			app = (WelteNexApplication) getActivity().getApplication();
		}

		outerLayout = (ViewGroup) inflater.inflate(R.layout.fragment_dash_circle_text, container, false);
		rootActivity = (MFActivity) getActivity();

		setTouchableView(outerLayout);
		findViews(outerLayout);

		circletextText1.setText(R.string.planlagt_i_dag);
		circletextText2.setText("");
		circletextText3.setVisibility(View.GONE);
		circleView.setDisplayedData("-", getString(R.string.planlagt));

		setPlannedFields();

		return outerLayout;
	}

	private void setPlannedFields() {
		// Both calls use this one day value, which is final so the anonymous callbacks can read
		// it. Fixing it up front keeps the plan and the bonus on the same day even if midnight
		// passes between the two calls.
		final long today = DateTools.midnightTodayCopenhagen().getMillis();
		app.content.din_dag.exercise.getPlannedBlocksForDay(rootActivity, today, new ExerciseContent.GetPlannedBlocksForDayCallback() {

			@Override
			public void plannedBlocksForDayRetrieved(final double plannedBlocks) {
				// The fields earned today are fetched once the plan is known.
				app.content.din_dag.exercise.getBonusBlocksForDay(rootActivity, today, new ExerciseContent.GetBonusBlocksForDayCallback() {

					@Override
					public void bonusBlocksForDayRetrieved(double bonusBlocks) {
						if (!isAdded()) {
							return;
						}
						// The circle shows the plan, while the text line below shows bonus against
						// plan.
						circleView.setDisplayedData(oneDecimal.format(plannedBlocks), getString(R.string.planlagt));
						// A plan of zero or less leaves the arc empty instead of dividing by it.
						// For example, 1.5 bonus fields of 3 planned give 0.5, and 4 of 3 are
						// capped at 1.
						if (plannedBlocks > 0) {
							float percent = (float) (bonusBlocks / plannedBlocks);
							arcImageView.setPercent(percent > 1 ? 1 : percent);
						} else {
							arcImageView.setPercent(0);
						}
						circletextText2.setText(getString(R.string._s_af_s_felter, oneDecimal.format(bonusBlocks), oneDecimal.format(plannedBlocks)));
					}
				});
			}
		});
	}

	@Override
	public void clickAction() {
		rootActivity.startActivityInNewTask(MFMenuItems.DINDAG_MOTION);
	}
}
