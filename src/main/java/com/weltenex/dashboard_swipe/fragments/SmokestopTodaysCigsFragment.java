/*
 * Shows the cigarettes registered today, fetched asynchronously as the latest wellbeing value for
 * cigarettes. onCreateView sets the defaults first and then starts the fetch. A registration from
 * an earlier day changes only the subtitle. A registration from today fills the circle, the plural
 * subtitle and the arc.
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
import com.weltenex.content.dindag.WellbeingContent;
import com.weltenex.dashboard_swipe.views.ArcImageView;
import com.weltenex.dashboard_swipe.views.CircleTextView;
import com.weltenex.modules.rygestop.RygestopContent;
import com.selrolor.tools.DateTools;

/**
 * Dashboard card for the cigarettes registered today. The arc fills with one pack and turns red
 * past it. Tapping it opens the registration of cigarettes.
 */
@SuppressLint("ValidFragment")
public class SmokestopTodaysCigsFragment extends ClickableDashFragment {

	/**
	 * Today's count is divided by this number, so 10 cigarettes give 0.5.
	 */
	static final int CIGARETTES_PER_PACK = 20;

	private RygestopContent.SmokingStatus status;

	private CircleTextView circleView;
	private ArcImageView arcImageView;
	private TextView circletextText1;
	private TextView circletextText2;
	private TextView circletextText3;

	MFActivity rootActivity;

	public SmokestopTodaysCigsFragment() {
	}

	public SmokestopTodaysCigsFragment(WelteNexApplication app, RygestopContent.SmokingStatus status) {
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

		circletextText1.setText(R.string.roeget_i_dag);
		circletextText2.setText(R.string.ingen_registrering_i_dag);
		circletextText3.setVisibility(View.GONE);
		circleView.setDisplayedData("-", getString(R.string.cigaretter));
		arcImageView.setRedRoundtripEnabled(true);
		arcImageView.setPercent(0);

		setTodaysCigarettes();

		return outerLayout;
	}

	private void setTodaysCigarettes() {
		// The callback receives the latest value whatever its date, so its day is checked below.
		app.content.din_dag.wellbeing.getLatestWellbeingValue(rootActivity, RygestopContent.VALUE_ID_CIGARETTES, new WellbeingContent.GetLatestWellbeingValueCallback() {

			@Override
			public void latestWellbeingValueRetrieved(int valueId, int value, long timestampDay) {
				// The callback is asynchronous, so it does nothing once the fragment is detached.
				if (!isAdded()) {
					return;
				}
				// Only a registration for today counts as today's cigarettes.
				if (timestampDay != DateTools.midnightTodayCopenhagen().getMillis()) {
					// An older registration is shown as its date and value in the subtitle. The
					// circle keeps its "-".
					circletextText2.setText(getString(R.string.sidst_s_s, DateTools.millisCopenhagen(timestampDay).toString("d.MM"), value));
					return;
				}
				circleView.setDisplayedData(String.valueOf(value), getString(R.string.cigaretter));
				circletextText2.setText(getResources().getQuantityString(R.plurals.dash_cigaretter_i_dag, value, value));
				// Nothing clamps the value here. For example, 30 cigarettes pass 1.5 to the view.
				arcImageView.setPercent((float) value / CIGARETTES_PER_PACK);
			}
		});
	}

	@Override
	public void clickAction() {
		// This opens the cigarette registration screen, not the smoke-stop screen that the other
		// cards open.
		rootActivity.startActivityInNewTask(MFMenuItems.DINDAG_RYGESTOP);
	}
}
