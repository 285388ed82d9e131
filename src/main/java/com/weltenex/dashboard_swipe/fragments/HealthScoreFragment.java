/*
 * Shows the user's latest health-score quiz result as a dashboard card, as a percentage in a
 * circle, on an arc and in a text line. The layout depends on ConfigurationManager.hideBodyage:
 * the regular circle-text layout, or a larger circle whose third text line may be absent.
 * onCreateView binds the views and sets the title, then getFieldsNumAndMaxFields asks the quiz
 * content for the latest result. The callback writes the score, or dashes when no result exists.
 * clickAction opens the health test.
 */
package com.weltenex.dashboard_swipe.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.weltenex.WelteNexApplication;
import com.weltenex.R;
import com.weltenex.activities.base.MFActivity;
import com.weltenex.config.menu.MFMenuItems;
import com.weltenex.content.tests.QuizContent;
import com.weltenex.dashboard_swipe.views.ArcImageView;
import com.weltenex.dashboard_swipe.views.CircleTextView;
import com.weltenex.resources.ConfigurationManager;

import org.json.JSONObject;

public class HealthScoreFragment extends ClickableDashFragment {
	
	private TextView circletextText1;
	private TextView circletextText2;
	private TextView circletextText3;
	private ArcImageView arcView;
	private CircleTextView circleView;
	
	MFActivity rootActivity;
	
	/**
	 * Used when Android re-creates the fragment; app is then null and is filled from the activity
	 * in onCreateView.
	 */
	public HealthScoreFragment() {
	}
	
	public HealthScoreFragment(WelteNexApplication app) {
		super(app);
	}
	
	final int subText = R.string.fields;
	final int introTopText = R.string.du_kan_spise;
	
	static int fieldsNum = -1;
	static int maxFields = -1;
	
	static int kcals = -1;
	
	private void findViews(View rootView) {
		circleView = (CircleTextView) rootView.findViewById(R.id.circle_view);
		arcView = (ArcImageView) rootView.findViewById(R.id.circle_percent_view);
		circletextText1 = (TextView) rootView.findViewById(R.id.circletext_text_1);
		circletextText2 = (TextView) rootView.findViewById(R.id.circletext_text_2);
		circletextText3 = (TextView) rootView.findViewById(R.id.circletext_text_3);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		// When body age is hidden the card uses the larger-circle layout, so the same fragment
		// fits either dashboard arrangement.
		if (!ConfigurationManager.hideBodyage) {
			outerLayout = (ViewGroup) inflater.inflate(R.layout.fragment_dash_circle_text, container, false);
		} else {
			outerLayout = (ViewGroup) inflater.inflate(R.layout.fragment_dash_larger_circle, container, false);
		}
		
		rootActivity = (MFActivity) getActivity();
		if (app == null) {
			app = (WelteNexApplication) rootActivity.getApplication();
		}
		
		setTouchableView(outerLayout);
		
		findViews(outerLayout);
		
		circletextText1.setText(R.string.sundhedsscore);
		
		// findViewById returns null if the inflated layout lacks the third line, so this check
		// lets both layouts work.
		if (circletextText3 != null) {
			circletextText3.setVisibility(View.GONE);
		}
		
		getFieldsNumAndMaxFields();
		
		return outerLayout;
	}
	
	/**
	 * Requests the latest health-score quiz result and writes it to the arc, the second line and
	 * the circle; both callback paths update all three views.
	 */
	private void getFieldsNumAndMaxFields() {
		app.content.tests.quiz.getLatestSundhedsscoreResult(app, new QuizContent.GetQuizResultCallback() {
			
			@Override
			public void quizResultRetrieved(JSONObject answersObject, long timestampFinished) {
				
				// getActivity is null once the fragment is detached, and the label lookup below
				// needs it.
				if (getActivity() == null) {
					return;
				}
				JSONObject test = answersObject;
				// A missing key gives 0, and the cast truncates: 72.9 shows as 72 and sets the arc
				// to 0.72.
				int result = (int) test.optDouble("last_score_percent", 0);
				
				arcView.setPercent((result / 100f));
				circletextText2.setText(result + " %");
				
				circleView.setDisplayedData("" + result, getActivity().getString(R.string.procent));
			}
			
			@Override
			public void noQuizResultsFound() {
				if (getActivity() == null) {
					return;
				}
				// With no result the arc is empty and both texts show a dash, so the placeholder
				// state is explicit.
				arcView.setPercent(0);
				circletextText2.setText("-");
				circleView.setDisplayedData("-", getActivity().getString(R.string.procent));
			}
		});
	}
	
	
	/**
	 * Opens the health test's menu item in a new task through the host MFActivity helper.
	 */
	@Override
	public void clickAction() {
		
		rootActivity.startActivityInNewTask(MFMenuItems.TESTS_SUNDHEDSTEST);
	}
}
