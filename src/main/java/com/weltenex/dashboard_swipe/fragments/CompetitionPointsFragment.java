/*
 * Dashboard page that shows the user's competition points as a bar toward the next medal, with a
 * line giving the points still needed. setPoints sets fixed texts and then asks for the points.
 * Inside that callback it asks for the medals, so the medals lookup only runs once points exist. A
 * tap opens the legacy points screen.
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
import com.weltenex.content.competition.legacy.ScoresContent;
import com.weltenex.dashboard_swipe.views.CompetitionPointsBarView;

@SuppressLint("ValidFragment")
public class CompetitionPointsFragment extends ClickableDashFragment {


	MFActivity rootActivity;


	private CompetitionPointsBarView barView;

	private TextView teamText;

	private TextView pointsSpotText;
	private TextView pointsSpotUntilNextPlace;

	public CompetitionPointsFragment() {

	}

	public CompetitionPointsFragment(WelteNexApplication app) {
		super(app);
	}

	private void findViews(View rootView) {
		barView = (CompetitionPointsBarView) rootView.findViewById(R.id.bar_view);

		teamText = (TextView) rootView.findViewById(R.id.competition_point_teamtext);

		pointsSpotText = (TextView) rootView.findViewById(R.id.points_spot_text);

		pointsSpotUntilNextPlace = (TextView) rootView.findViewById(R.id.points_spot_until_next_place);


	}

	/**
	 * app is taken from the activity here when missing, because setPoints uses it before onResume runs.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		outerLayout = (ViewGroup) inflater.inflate(R.layout.fragment_dash_points, container, false);
		rootActivity = ((MFActivity) getActivity());
		if (app == null) {
			app = (WelteNexApplication) rootActivity.getApplication();
		}


		setTouchableView(outerLayout);

		//find views that are fixed for this dashboard
		findViews(outerLayout);



		//load the points
		setPoints();

		return outerLayout;
	}


	private void setPoints() {


		// The team line is not used on this page.
		teamText.setVisibility(View.GONE);
		pointsSpotText.setText(R.string.mine_point);

		app.content.competition.scores.getPoints(rootActivity, new ScoresContent.GetPointsCallback() {
			@Override
			public void retrievedPoints(ScoresContent.Points points) {
				// With no points the medals are never fetched and only the fixed texts set above
				// are shown.
				if (points == null) return;


				// Kept final so the nested medals callback can read it.
				final int usersPoints = points.userTotal;

				app.content.competition.scores.getMedals(rootActivity, new ScoresContent.GetMedalsCallback() {

					@Override
					public void retrievedMedals(final ScoresContent.MedalsInfo medalsInfo) {


						ScoresContent.MedalsInfo.Medal nextMedal = null;

						// Takes the first medal, in the order medalsInfo.medals gives, that needs
						// more points than the user has, e.g. medals at 100, 250 and 500 with 180
						// points picks 250.
						for (ScoresContent.MedalsInfo.Medal medal : medalsInfo.medals) {
							if (medal.points > usersPoints) {
								nextMedal = medal;
								break;
							}
						}

						if (nextMedal != null) {
							barView.setValue(usersPoints, nextMedal.points);
							// The bar runs from the user's points to the medal's points, e.g. 180
							// of 250, and the text gives the gap, here 70, and the medal's text.
							pointsSpotUntilNextPlace.setText(getString(R.string.du_er_s_point_fra_at_opn_s_medaljen_, nextMedal.points - usersPoints, nextMedal.text));
						} else {
							// With no higher medal the bar is drawn full, value equal to its
							// maximum.
							barView.setValue(usersPoints, usersPoints);
							pointsSpotUntilNextPlace.setText(R.string.du_har_opn_et_den_h_jeste_medalje_flot_klaret_);
						}
					}
				});

			}
		});

	}





	@Override
	public void clickAction() {
		// Opens the legacy points screen in a new task.
		rootActivity.startActivityInNewTask(MFMenuItems.COMPETITION_LEGACY_POINTS);
	}

}
