/*
 * Shows a circle card with the number of whole smoke-free days, counted from status.timestampDay.
 * The status comes only through the two-argument constructor. When the system recreates the
 * fragment, status is null and the card shows "-". onCreateView inflates the layout, registers it
 * as the touchable view that triggers clickAction, and then fills the texts and the arc.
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
 * Dashboard card shown from the quit day on: the number of smoke-free days since the quit day.
 * Tapping it opens smoke stop.
 */
@SuppressLint("ValidFragment")
public class SmokestopAfterCompletionOverviewFragment extends ClickableDashFragment {

	private RygestopContent.SmokingStatus status;

	private CircleTextView circleView;
	private ArcImageView arcImageView;
	private TextView circletextText1;
	private TextView circletextText2;
	private TextView circletextText3;

	MFActivity rootActivity;

	public SmokestopAfterCompletionOverviewFragment() {
	}

	public SmokestopAfterCompletionOverviewFragment(WelteNexApplication app, RygestopContent.SmokingStatus status) {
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
		// clickAction uses this activity, so a tap relies on onCreateView having run.
		rootActivity = (MFActivity) getActivity();

		setTouchableView(outerLayout);
		findViews(outerLayout);

		circletextText1.setText(R.string.roegfri);
		circletextText3.setVisibility(View.GONE);

		// A missing status or a day at or below 0 means there is no quit day to count from.
		if (status == null || status.timestampDay <= 0) {
			circleView.setDisplayedData("-", getString(R.string.roegfri_dage));
			circletextText2.setText("");
			arcImageView.setPercent(0);
		} else {
			// Counts whole days from the quit day to midnight today, both in Copenhagen time. A
			// quit day of 1 March and a today of 11 March give 10. A quit day still ahead gives a
			// negative count, which is clamped to 0.
			int days = Math.max(0, Days.daysBetween(DateTools.millisCopenhagen(status.timestampDay), DateTools.midnightTodayCopenhagen()).getDays());
			circleView.setDisplayedData(String.valueOf(days), getString(R.string.roegfri_dage));
			// The pattern gives the day without a leading zero, then a two-digit month and a
			// two-digit year.
			circletextText2.setText(getString(R.string.siden_s, DateTools.millisCopenhagen(status.timestampDay).toString("d.MM.yy")));
			arcImageView.setPercent(1);
		}

		return outerLayout;
	}

	@Override
	public void clickAction() {
		rootActivity.startActivityInNewTask(MFMenuItems.RYGESTOP);
	}
}
