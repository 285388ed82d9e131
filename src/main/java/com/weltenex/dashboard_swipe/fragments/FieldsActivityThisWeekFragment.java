/*
 * Shows the user's exercise bonus for the current week as a dashboard card. The card has a circle
 * value, a progress arc toward 35 points, and two text lines: the bonus and a kcal figure derived
 * from it. onCreateView inflates the shared circle-text layout, binds the views through findViews,
 * sets the title and clears the other two lines. It then starts an asynchronous week request whose
 * callback fills in every view. clickAction opens the status screen on the bonus-point graph.
 */
package com.weltenex.dashboard_swipe.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.weltenex.WelteNexApplication;
import com.weltenex.R;
import com.weltenex.activities.base.MFActivity;
import com.weltenex.content.dindag.ExerciseContent;
import com.weltenex.dashboard_swipe.views.ArcImageView;
import com.weltenex.dashboard_swipe.views.CircleTextView;
import com.weltenex.modules.maalogstatus.MinStatusActivity;
import com.selrolor.tools.NumberTools;

public class FieldsActivityThisWeekFragment extends ClickableDashFragment {
	
	/**
	 * The circle text and the second text line share this formatter, so both show the bonus with
	 * the same "#.#" pattern.
	 */
	private DecimalFormatter oneDecimal = new DecimalFormatter("#.#");
	
	private TextView circletextText1;
	private TextView circletextText2;
	private TextView circletextText3;
	private ArcImageView arcImageView;
	private CircleTextView circleView;
	
	MFActivity rootActivity;
	
	/**
	 * Android re-creates fragments through the public no-arg constructor, which leaves app unset;
	 * onCreateView fills it from the host activity.
	 */
	public FieldsActivityThisWeekFragment() {
	}
	
	public FieldsActivityThisWeekFragment(WelteNexApplication app) {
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
		
		// If looking up the application throws, the exception is swallowed and app keeps whatever
		// value it had.
		try {
			if(app == null) {
				app = (WelteNexApplication) getActivity().getApplication();
			}
		} catch(Exception e) {
		}
		
		outerLayout = (ViewGroup) inflater.inflate(R.layout.fragment_dash_circle_text, container, false);
		
		// Kept for the bonus request and for clickAction; the cast requires the host to be an
		// MFActivity.
		rootActivity = (MFActivity) getActivity();
		
		setTouchableView(outerLayout);
		
		// The views must be bound before the texts below are set and before the callback writes to
		// them.
		findViews(outerLayout);
		
		circletextText1.setText(R.string.ugens_aktivitet);
		circletextText2.setText("");
		circletextText3.setText("");
		
		setTodaysActivity();
		
		return outerLayout;
	}
	
	
	/**
	 * Requests the week's bonus through the host activity's app content, reusing the day-callback
	 * interface; every view update happens in the callback.
	 */
	private void setTodaysActivity() {
		((MFActivity) rootActivity).app.content.din_dag.exercise.getBonusBlocksForWeek(getActivity(), new ExerciseContent.GetBonusBlocksForDayCallback() {
			
			@Override
			public void bonusBlocksForDayRetrieved(double bonusPoints) {
				// A fragment replaced by a later load of the week page is detached by now.
				if (getActivity() == null) {
					return;
				}
				circleView.setDisplayedData(oneDecimal.format(bonusPoints), getActivity().getString(R.string.week_activiy_bonus));
				
				// Weekly target for a full arc: 17.5 points gives 0.5, and anything above 35 is
				// capped at 1.
				int recomended = 35 ;
				
				float percent = (float) (bonusPoints/(float)recomended);
				arcImageView.setPercent(percent > 1 ? 1 : percent);
				
				circletextText2.setText(oneDecimal.format(bonusPoints) + " " + getActivity().getString(R.string.act_bonus));
				
				double caloriesPerMin = 250;
				// The bonus is divided by 4.184, scaled by 250 and truncated: 10 points gives 2.39
				// × 250 = 597.5, stored as 597.
				double kcal = (int)(bonusPoints/4.184*caloriesPerMin);
				int kcals = NumberTools.round((int) kcal, 1);
				circletextText3.setText(getString(R.string._s_kcal_, kcals));
			}
		});
		
	}
	
	/**
	 * Opens MinStatusActivity in a new task, passing the BonusPoint graph type by name in the
	 * "graphType" extra.
	 */
	@Override
	public void clickAction() {
		// start activity statistics
		rootActivity.startActivity(new Intent(rootActivity, MinStatusActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtra("graphType", MinStatusActivity.GraphType.BonusPoint.toString()));
	}
}
