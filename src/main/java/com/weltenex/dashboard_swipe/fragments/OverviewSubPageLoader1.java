/*
 * Fills the dashboard overview page with five tiles: food fields left today, today's exercise
 * bonus, average wellbeing, latest health score and body age. loadSubPage looks up each tile's
 * container, circle and arc, and gives every container a click listener that opens the matching
 * module. It then starts one asynchronous request per tile; each callback writes that tile's
 * circle text and arc percent through the final locals it captured. The body-age tile and its
 * divider can be hidden by configuration, but its request still runs and fills the hidden views.
 */
package com.weltenex.dashboard_swipe.fragments;

import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;

import com.weltenex.LoginProfile;
import com.weltenex.WelteNexApplication;
import com.weltenex.R;
import com.weltenex.config.menu.MFMenuItems;
import com.weltenex.content.dindag.ExerciseContent;
import com.weltenex.content.dindag.KostContent;
import com.weltenex.content.dindag.WellbeingContent;
import com.weltenex.content.tests.QuizContent;
import com.weltenex.dashboard_swipe.views.ArcImageView;
import com.weltenex.dashboard_swipe.views.CircleTextView;
import com.weltenex.modules.tests.BodyageTest;
import com.weltenex.resources.ConfigurationManager;
import com.selrolor.tools.DateTools;

import java.util.Map;

import org.joda.time.DateTime;
import org.json.JSONObject;

public class OverviewSubPageLoader1 {

	
	/**
	 * All views are found inside overView, so it must be the inflated overview layout containing
	 * every id used here.
	 */
	public static void loadSubPage(final WelteNexApplication app, View overView){
		// One formatter is shared by the food, bonus and wellbeing callbacks, which all show
		// one-decimal values.
		final DecimalFormatter oneDecimal = new DecimalFormatter("#.#");
		
		LinearLayout layout = (LinearLayout) overView.findViewById(R.id.dash_item_content_container);
		final 	LinearLayout overviewCanEatContainer = (LinearLayout) overView.findViewById(R.id.overview_can_eat_container);
		final 	CircleTextView overviewCanEatCircleInside = (CircleTextView) overView.findViewById(R.id.overview_can_eat_circle_inside);
		final 	ArcImageView overviewCanEatPercentView = (ArcImageView) overView.findViewById(R.id.overview_can_eat_percent_view);
		
		final 	LinearLayout overviewActivityTodayContainer = (LinearLayout) overView.findViewById(R.id.overview_activity_today_container);
		final 	CircleTextView overviewActivityTodayCircleInside = (CircleTextView) overView.findViewById(R.id.overview_activity_today_circle_inside);
		final 	ArcImageView overviewActivityTodayPercentView = (ArcImageView) overView.findViewById(R.id.overview_activity_today_percent_view);
		
		final 	LinearLayout overviewWellbeingContainer = (LinearLayout) overView.findViewById(R.id.overview_wellbeing_container);
		final 	CircleTextView overviewWellbeingCircleInside = (CircleTextView) overView.findViewById(R.id.overview_wellbeing_circle_inside);
		final 	ArcImageView overviewWellbeingPercentView = (ArcImageView) overView.findViewById(R.id.overview_wellbeing_percent_view);
		
		final 	LinearLayout overviewHealthscoreContainer = (LinearLayout) overView.findViewById(R.id.overview_healthscore_container);
		final 	CircleTextView overviewHealthscoreCircleInside = (CircleTextView) overView.findViewById(R.id.overview_healthscore_circle_inside);
		final 	ArcImageView overviewHealthscorePercentView = (ArcImageView) overView.findViewById(R.id.overview_healthscore_percent_view);
		
		final 	LinearLayout overviewBodyageContainer = (LinearLayout) overView.findViewById(R.id.overview_bodyage_container);
		final 	CircleTextView overviewBodyageCircleInside = (CircleTextView) overView.findViewById(R.id.overview_bodyage_circle_inside);
		final 	ArcImageView overviewBodyagePercentView = (ArcImageView) overView.findViewById(R.id.overview_bodyage_percent_view);

		
		overviewCanEatContainer.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// KOST
				app.startActivity(new Intent(app, MFMenuItems.DINDAG_KOST.activityClass).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); 
				
			}
		});
		
		// Today is taken as midnight in the Copenhagen time zone, so the day boundary does not
		// follow the device's zone.
		app.content.din_dag.kost.getFieldsForDay(app, DateTools.midnightTodayCopenhagen().getMillis(), new KostContent.GetFieldsForDayCallback() {
			
			@Override
			public void fieldsForDayRetrieved(int fieldsTotal, double fieldsLeft, double fieldsUsed, double blue, double red, double purple, double yellow, double green, int minimumBlue, int maximumRedPurple) {
				// An overspent day shows 0 fields left instead of a negative count.
				if(fieldsLeft < 0){
					fieldsLeft = 0;
				}
				
				overviewCanEatCircleInside.setDisplayedData(oneDecimal.format(fieldsLeft), app.getString(R.string.felter));
				overviewCanEatPercentView.setRedRoundtripEnabled(true);
				// The fieldsLeft terms cancel, so the arc is fieldsUsed / fieldsTotal; for
				// example, 6 of 8 fields used gives 0.75.
				overviewCanEatPercentView.setPercent( (float) (fieldsUsed + fieldsLeft - (float) fieldsLeft) / fieldsTotal );
				
			}

		});
		
		
		
		overviewActivityTodayContainer.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// MOTION
				app.startActivity(new Intent(app, MFMenuItems.DINDAG_MOTION.activityClass).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));

			}
		});
		
		app.content.din_dag.exercise.getBonusBlocksForDay(app, DateTools.midnightTodayCopenhagen().getMillis(), new ExerciseContent.GetBonusBlocksForDayCallback() {
			
			@Override
			public void bonusBlocksForDayRetrieved(double bonusBlocks) {
				overviewActivityTodayCircleInside.setDisplayedData(oneDecimal.format(bonusBlocks), app.getString(R.string.bonus));
				// Five bonus blocks fill the arc: 2.5 gives 0.5, and anything above 5 is capped at
				// 1.
				float percent = (float)(bonusBlocks / (float)5f);
				overviewActivityTodayPercentView.setPercent(percent > 1 ? 1 : percent);
				
			}
		});
		
		
		

		overviewWellbeingContainer.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// WELLBEING
				app.startActivity(new Intent(app, MFMenuItems.DINDAG_VELVAERE.activityClass).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));

			}
		});
		
		// The same current profile supplies the wellbeing question ids here and the body-age test
		// below.
		final LoginProfile profile = app.profileManager.getCurrentLoginProfile();
		final LoginProfile.WellbeingDetails[] details = profile.getWellbeingDetails();
		
		app.content.din_dag.wellbeing.getLatestWellbeingValues(app, new WellbeingContent.GetLatestWellbeingValuesCallback() {
			
			@Override
			public void latestWellbeingValuesRetrieved(Map<Integer, Integer> values) {
				// Without profile details or stored values the tile shows a dash and the arc is
				// left untouched.
				if(details == null || values == null){
					overviewWellbeingCircleInside.setDisplayedData("-", "");
					return;
				}
				
				double avgWellbeing = 0;
				
				int valuesNum = 0;
				try {
					// Only the profile's wellbeing ids that have a stored value count toward the
					// average: values 4 and 3 give 3.5 and an arc of 0.7.
					for (int i = 0; i < details.length; i++) {
						if(values.containsKey(details[i].valueId)){
							avgWellbeing += values.get(details[i].valueId);
							valuesNum++;
						}
					}
					// When no id matches, valuesNum is 0 and the division gives NaN, which is
					// compared against both spellings and replaced by a dash.
					String wellbeing = oneDecimal.format(avgWellbeing / valuesNum);
					if(wellbeing.equals("Nan") || wellbeing.equals("NaN")){
						wellbeing = "-";
					}
					
					overviewWellbeingCircleInside.setDisplayedData(wellbeing, "");
					// A dash makes parseFloat throw, and the empty catch then leaves the arc as it
					// was.
					overviewWellbeingPercentView.setPercent(Float.parseFloat(wellbeing)/5);
				} catch (Exception e) {
				}
				
			}
		});
		
		
		

		overviewHealthscoreContainer.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// HEALTH SCORE
				app.startActivity(new Intent(app, MFMenuItems.TESTS_SUNDHEDSTEST.activityClass).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));

			}
		});
		
		
		app.content.tests.quiz.getLatestSundhedsscoreResult(app, new QuizContent.GetQuizResultCallback() {
			
			@Override
			public void quizResultRetrieved(JSONObject answersObject, long timestampFinished) {
				
				JSONObject test = answersObject;
				// The score is truncated to an int percent; a missing key gives 0.
				int result = (int) test.optDouble("last_score_percent", 0);
				
				overviewHealthscoreCircleInside.setDisplayedData(result+"", app.getString(R.string.procent));
				overviewHealthscorePercentView.setPercent(result/100f);
			}
			
			@Override
			public void noQuizResultsFound() {
				overviewHealthscoreCircleInside.setDisplayedData("-", app.getString(R.string.procent));
				overviewHealthscorePercentView.setPercent(0);
			}
		});
		
		
		// Hiding removes both the tile and its divider, so the row shows no gap.
		if(ConfigurationManager.hideBodyage) { // if remove body age
			overviewBodyageContainer.setVisibility(View.GONE);
			overView.findViewById(R.id.bodyage_container_divider).setVisibility(View.GONE);
		}
		
		
		overviewBodyageContainer.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// BODY AGE
				app.startActivity(new Intent(app, MFMenuItems.TESTS_BODYAGE.activityClass).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));

			}
		});
		

		BodyageTest test = new BodyageTest(app, profile);
		test.getLastResult(new BodyageTest.GetLastBodyageResultCallback() {
			
			@Override
			public void lastBodyageResultRetrieved(String resultString, DateTime timestamp, int pointYears, int bodyAge) {
				// Integer.MAX_VALUE from the body-age callback is treated as no result: the tile
				// shows a dash and an empty arc.
				if(bodyAge == Integer.MAX_VALUE) {
					overviewBodyageCircleInside.setDisplayedData("-", "");
					overviewBodyagePercentView.setPercent(0);
				} else {
					// pointYears is negated, so a positive i shows "+i" with the _r_ldre label,
					// and a negative i shows its absolute value with the _r_yngre label.
					int i = pointYears * -1;
					if( i == 0) {
						overviewBodyageCircleInside.setDisplayedData(bodyAge+"", app.getString(R.string.bodyage_years_at_zero));
						overviewBodyagePercentView.setPercent(1);
					} else if( i > 0) {
						overviewBodyageCircleInside.setDisplayedData("+"+i, app.getString(R.string._r_ldre));
						// For bodyAge 50 and i 5 this computes 50 / 45 ≈ 1.11; the arc then gets
						// the value of the following setPercent call.
						float percent = (float) (bodyAge / (float) (bodyAge - i));
						overviewBodyagePercentView.setPercent(percent);
						overviewBodyagePercentView.setPercent(3);
					} else {
						overviewBodyageCircleInside.setDisplayedData(Math.abs(i)+"", app.getString(R.string._r_yngre));
						// For bodyAge 40 and i -4 this computes 36 / 40 = 0.9; the arc then gets
						// the value of the following setPercent call.
						overviewBodyagePercentView.setPercent((float) (bodyAge + i) / (float) bodyAge);
						overviewBodyagePercentView.setPercent(1);
					}
				}
			}
		});
	}
}
