/*
 * Shows how many days remain until the weight goal's deadline, and fills the arc with the share of
 * the goal period already gone. Unlike the other cards, setDeadline works synchronously from the
 * current login profile, so the views are filled before onCreateView returns. The period starts on
 * the day of the profile's weight-goal timestamp and lasts the profile's timeframe in weeks.
 */
package com.weltenex.dashboard_swipe.fragments;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.weltenex.LoginProfile;
import com.weltenex.WelteNexApplication;
import com.weltenex.R;
import com.weltenex.activities.base.MFActivity;
import com.weltenex.config.menu.MFMenuItems;
import com.weltenex.dashboard_swipe.views.ArcImageView;
import com.weltenex.dashboard_swipe.views.CircleTextView;
import com.selrolor.tools.DateTools;

import org.joda.time.DateTime;
import org.joda.time.Days;

/**
 * Dashboard card for the days left to reach the weight goal. The goal runs for the profile's
 * timeframe in weeks from the day it was set; the arc shows how much of that time has passed.
 * Tapping it opens the settings, where the goal is set.
 */
@SuppressLint("ValidFragment")
public class WeightDeadlineFragment extends ClickableDashFragment {

	private CircleTextView circleView;
	private ArcImageView arcImageView;
	private TextView circletextText1;
	private TextView circletextText2;
	private TextView circletextText3;

	MFActivity rootActivity;

	public WeightDeadlineFragment() {
	}

	public WeightDeadlineFragment(WelteNexApplication app) {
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

		circletextText1.setText(R.string.vaegtmaal);
		circletextText3.setVisibility(View.GONE);

		setDeadline();

		return outerLayout;
	}

	private void setDeadline() {
		LoginProfile profile = app.profileManager.getCurrentLoginProfile();
		// A missing profile, a missing timeframe or a timestamp that is not positive means no goal
		// is set. The card then shows a dash, the no-goal text and an empty arc.
		if (profile == null || profile.weightlossTimeframe == null || profile.timestamp_modified_weight_lost <= 0) {
			circleView.setDisplayedData("-", getString(R.string.dage_tilbage));
			circletextText2.setText(R.string.intet_vaegtmaal);
			arcImageView.setPercent(0);
			return;
		}

		// Start and today are both taken at the start of the day, so daysBetween counts whole
		// calendar days.
		DateTime start = DateTools.millisCopenhagen(profile.timestamp_modified_weight_lost).withTimeAtStartOfDay();
		DateTime deadline = start.plusWeeks(profile.weightlossTimeframe);
		DateTime today = DateTools.midnightTodayCopenhagen().toDateTime();

		int totalDays = Days.daysBetween(start, deadline).getDays();
		// After the deadline the count stops at 0 rather than going negative.
		int daysLeft = Math.max(0, Days.daysBetween(today, deadline).getDays());

		circleView.setDisplayedData(String.valueOf(daysLeft), getString(R.string.dage_tilbage));
		// The Joda pattern prints the day without a leading zero, then a two-digit month and year.
		circletextText2.setText(getString(R.string.slut_s, deadline.toString("d.MM.yy")));

		// For example, a 4-week goal gives totalDays 28; ten days in, daysLeft is 18 and the arc
		// shows 10 / 28 ≈ 0.36. After the deadline the arc is full. A start in the future gives a
		// negative share, which is clamped to 0. A timeframe of 0 weeks or less gives a full arc.
		float percent = totalDays > 0 ? (float) (totalDays - daysLeft) / totalDays : 1;
		arcImageView.setPercent(percent < 0 ? 0 : (percent > 1 ? 1 : percent));
	}

	@Override
	public void clickAction() {
		rootActivity.startActivityInNewTask(MFMenuItems.SETTINGS);
	}
}
