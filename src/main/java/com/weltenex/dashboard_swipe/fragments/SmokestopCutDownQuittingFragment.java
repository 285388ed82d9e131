/*
 * showStatus chooses one of three displays from status. With no plan, it shows a dash and an empty
 * arc. Before the quit day, it shows the days left, and the arc shows how much of the span from
 * goal start to quit day has passed. From the quit day on, it shows the days since and a full arc.
 * onCreateView registers the layout as touchable before showStatus fills it.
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
import com.weltenex.dashboard_swipe.views.ArcImageView;
import com.weltenex.dashboard_swipe.views.CircleTextView;
import com.weltenex.modules.rygestop.RygestopContent;
import com.selrolor.tools.DateTools;

import org.joda.time.Days;

/**
 * Dashboard card for the smoke-stop plan: the days left to the quit day while cutting down or
 * waiting for it, and the days since it once it has passed. The arc shows how much of the time
 * from the goal's start to the quit day has gone. Tapping it opens smoke stop.
 */
@SuppressLint("ValidFragment")
public class SmokestopCutDownQuittingFragment extends ClickableDashFragment {

	private RygestopContent.SmokingStatus status;

	private CircleTextView circleView;
	private ArcImageView arcImageView;
	private TextView circletextText1;
	private TextView circletextText2;
	private TextView circletextText3;

	MFActivity rootActivity;

	public SmokestopCutDownQuittingFragment() {
	}

	public SmokestopCutDownQuittingFragment(WelteNexApplication app, RygestopContent.SmokingStatus status) {
		super(app);
		this.status = status;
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
		circletextText3.setVisibility(View.GONE);

		showStatus();

		return outerLayout;
	}

	private void showStatus() {
		// Status 0, or no status (the fragment was made again by the system): no plan yet.
		if (status == null || status.status == 0 || status.timestampDay <= 0) {
			circletextText1.setText(R.string.rygestop);
			circletextText2.setText(R.string.intet_rygestopmaal);
			circleView.setDisplayedData("-", "");
			arcImageView.setPercent(0);
			return;
		}

		// Status 1 gets the cut-down label, and any other non-zero status gets the smoke-stop
		// label.
		circletextText1.setText(status.status == 1 ? R.string.skaerer_ned : R.string.rygestop);
		circletextText2.setText(getString(R.string.rygestop_dag_s, DateTools.millisCopenhagen(status.timestampDay).toString("d.MM.yy")));

		long today = DateTools.midnightTodayCopenhagen().getMillis();
		// The absolute value lets one count serve both branches. A quit day 5 days ahead gives -5
		// here and is shown as 5.
		int days = Math.abs(Days.daysBetween(DateTools.millisCopenhagen(status.timestampDay), DateTools.midnightTodayCopenhagen()).getDays());

		// Only a quit day after midnight today counts as still ahead. On the quit day itself, the
		// else branch shows 0 days with a full arc.
		if (today < status.timestampDay) {
			circleView.setDisplayedData(String.valueOf(days), getString(R.string.dage_til));
			long total = status.timestampDay - status.timestampGoalStarted;
			// Elapsed time is measured from the goal start to now, not to midnight. A 10-day span
			// with 4 days gone gives 0.4, and a span of 0 or less gives 0.
			float percent = total > 0 ? (float) (System.currentTimeMillis() - status.timestampGoalStarted) / total : 0;
			// The value is clamped to the range 0 to 1. A clock before the goal start gives a
			// negative fraction, which shows as 0.
			arcImageView.setPercent(percent < 0 ? 0 : (percent > 1 ? 1 : percent));
		} else {
			circleView.setDisplayedData(String.valueOf(days), getString(R.string.dage));
			arcImageView.setPercent(1);
		}
	}

	@Override
	public void clickAction() {
		rootActivity.startActivityInNewTask(MFMenuItems.RYGESTOP);
	}
}
