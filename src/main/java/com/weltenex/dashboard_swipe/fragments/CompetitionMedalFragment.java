/*
 * Dashboard page that shows the user's current competition medal as an image and a text, both
 * looked up from the score that ScoresContent returns asynchronously. onCreateView inflates the
 * layout, makes the page a tap target, finds the views and then asks for the medals. A tap opens
 * the legacy medals screen.
 */
package com.weltenex.dashboard_swipe.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.weltenex.WelteNexApplication;
import com.weltenex.R;
import com.weltenex.activities.base.MFActivity;
import com.weltenex.config.menu.MFMenuItems;
import com.weltenex.content.competition.legacy.ScoresContent;

public class CompetitionMedalFragment  extends ClickableDashFragment  {


	MFActivity rootActivity;


	private TextView whatMedalText;

	private ImageView medalDashImage;

	public CompetitionMedalFragment() {

	}

	public CompetitionMedalFragment(WelteNexApplication app) {
		super(app);
	}
	
	private void findViews(View rootView) {

		medalDashImage = (ImageView) rootView.findViewById(R.id.medal_dash_image);

		whatMedalText = (TextView) rootView.findViewById(R.id.what_medal_text);



	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		try {
			// Any exception while getting the application is ignored, leaving app as it was.
			if (app == null) {
				app = (WelteNexApplication) getActivity().getApplication();
			}
		} catch (Exception e) {

		}


		outerLayout = (ViewGroup) inflater.inflate(R.layout.fragment_dash_medal, container, false);
		rootActivity = ((MFActivity) getActivity());


		setTouchableView(outerLayout);

		//find views that are fixed for this dashboard
		findViews(outerLayout);


		//load the current medal
		setTodaysActivity();


		return outerLayout;
	}


	private void setTodaysActivity() {


		// The views are filled only when the callback runs; until then the layout shows its own
		// defaults.
		app.content.competition.scores.getMedals(rootActivity, new ScoresContent.GetMedalsCallback() {
			@Override
			public void retrievedMedals(ScoresContent.MedalsInfo medalsInfo) {


				// The text and the image are both chosen from the same score through static
				// ScoresContent lookups.
				whatMedalText.setText(ScoresContent.getMedalDefaultStringRes(medalsInfo.score));
				medalDashImage.setImageResource(ScoresContent.getMedalDrawable(medalsInfo.score));


			}
		});






	}



    @Override
    public void clickAction() {
        // Opens the legacy medals screen in a new task.
        rootActivity.startActivityInNewTask(MFMenuItems.COMPETITION_LEGACY_MEDALS);
    }



}
