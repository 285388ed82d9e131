/*
 * Shows the kilograms lost since the weight goal's start weight on a dashboard circle card,
 * together with the goal weight and the current weight. onCreateView sets placeholders, then
 * setWeightLost reads the current login profile and asks the measurements content for the last
 * entered values. The callback fills the texts and the arc. Each early return keeps whatever is
 * already on screen, so a missing profile or start weight leaves placeholders in place of the
 * loss.
 */
package com.weltenex.dashboard_swipe.fragments;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.weltenex.LoginProfile;
import com.weltenex.WelteNexApplication;
import com.weltenex.R;
import com.weltenex.activities.base.MFActivity;
import com.weltenex.content.MeasurementsContent;
import com.weltenex.dashboard_swipe.views.ArcImageView;
import com.weltenex.dashboard_swipe.views.CircleTextView;
import com.weltenex.modules.maalogstatus.VaegtOgCmActivity;

/**
 * Dashboard card for the weight lost since the weight goal was set: the start weight from the
 * profile against the latest weight entered (or the profile's weight when none was entered). The
 * arc shows how much of the way to the desired weight is done. Tapping it opens weight and
 * measurements.
 */
@SuppressLint("ValidFragment")
public class WeightLostFragment extends ClickableDashFragment {

	private DecimalFormatter oneDecimal = new DecimalFormatter("#.#");

	private CircleTextView circleView;
	private ArcImageView arcImageView;
	private TextView circletextText1;
	private TextView circletextText2;
	private TextView circletextText3;

	MFActivity rootActivity;

	public WeightLostFragment() {
	}

	public WeightLostFragment(WelteNexApplication app) {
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

		circletextText1.setText(R.string.vaegttab);
		circletextText2.setText("-");
		circletextText3.setText("");
		circleView.setDisplayedData("-", getString(R.string.kg_tabt));

		setWeightLost();

		return outerLayout;
	}

	private void setWeightLost() {
		// Held final so the callback reads the same profile that was checked for null here.
		final LoginProfile profile = app.profileManager.getCurrentLoginProfile();
		if (profile == null) {
			return;
		}
		app.content.measurements.getLastEnteredValues(rootActivity, new MeasurementsContent.GetLastEnteredValuesCallback() {

			@Override
			public void lastEnteredValuesRetrieved(Double waist, Double hip, Double weight, Double height, Double kondital, Double fatPercent) {
				if (!isAdded()) {
					return;
				}
				// A null weight means none has been entered, so the profile's own weight is used
				// instead. A NaN result leaves the card at its placeholders.
				double currentWeight = weight != null ? weight : profile.weight;
				if (Double.isNaN(currentWeight)) {
					return;
				}
				circletextText3.setText(getString(R.string.nu_s_kg, oneDecimal.format(currentWeight)));
				if (profile.desiredWeight != null) {
					circletextText2.setText(getString(R.string.maal_s_kg, oneDecimal.format(profile.desiredWeight)));
				}

				// Without a start weight there is nothing to measure the loss from.
				if (profile.weight_loss_start_weight <= 0) {
					return;
				}
				// This is negative when the current weight is above the start weight, and the
				// circle then shows that negative number.
				double lost = profile.weight_loss_start_weight - currentWeight;
				circleView.setDisplayedData(oneDecimal.format(lost), getString(R.string.kg_tabt));

				// The range is only used when the start is above the goal, which keeps the divisor
				// positive. For example, start 90, goal 80 and now 85 give 5 / 10 = 0.5; now 92
				// gives -0.2, which is clamped to 0.
				if (profile.desiredWeight != null && profile.weight_loss_start_weight > profile.desiredWeight) {
					float percent = (float) (lost / (profile.weight_loss_start_weight - profile.desiredWeight));
					arcImageView.setPercent(percent < 0 ? 0 : (percent > 1 ? 1 : percent));
				} else {
					arcImageView.setPercent(0);
				}
			}
		});
	}

	@Override
	public void clickAction() {
		// Opens weight and measurements with a plain intent in the current task, whereas the other
		// cards use startActivityInNewTask.
		rootActivity.startActivity(new Intent(rootActivity, VaegtOgCmActivity.class));
	}
}
