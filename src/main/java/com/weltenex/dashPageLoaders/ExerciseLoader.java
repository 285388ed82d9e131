/*
 * Fills the dashboard's exercise page and rotates a random tip in its subtitle. loadPage swaps in
 * the exercise layout, adds fragments for today's bonus fields, today's planned fields and this
 * week's activity when the cache has no entry for the module, and shows the first tip.
 * setRandomAdvice picks one random did-you-know row for the "Motion" category and schedules
 * shrinkGrow 15 seconds later. Each shrinkGrow run swaps the tip between a shrink and a grow
 * animation and, through setRandomAdvice, posts the next run, until stopPage sets stopped and
 * removes the pending callback.
 */
package com.weltenex.dashPageLoaders;

import android.content.Intent;
import android.database.Cursor;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.weltenex.R;
import com.weltenex.activities.base.MFActivity;
import com.weltenex.content.QueryBuilder;
import com.weltenex.dashboard_swipe.fragments.FieldsActivityThisWeekFragment;
import com.weltenex.dashboard_swipe.fragments.TodaysBonusFieldsFragment;
import com.weltenex.dashboard_swipe.fragments.TodaysPlannedFieldsFragment;
import com.weltenex.dashboard_swipe_list.MotionSwipableListActivity;
import com.weltenex.database.tables.TableDidYouKnow;

import java.util.ArrayList;
import java.util.HashMap;

public class ExerciseLoader extends DashboardLoader{

	MFActivity contextMFActivity ;
	/**
	 * Created with the loader, so posted callbacks run on the looper of the thread that
	 * constructed it.
	 */
	Handler handler = new Handler();
	TextView subtitle;
	/**
	 * Category filter for the tip query; set to "Motion" in loadPage.
	 */
	String mCategoryType;
	/**
	 * Checked when a shrink animation ends: the swap would repost shrinkGrow, so after stopPage
	 * the text is left alone and the rotation ends.
	 */
	boolean stopped;
	/**
	 * One rotation step: shrink, swap the tip unless stopped, then grow back; the grow plays even
	 * after stopPage so a running animation completes.
	 */
	Runnable shrinkGrow = new Runnable() {
		@Override
		public void run() {

			Animation shirnk = AnimationUtils.loadAnimation(contextMFActivity, R.anim.scale_shrink);
			shirnk.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {}

				@Override
				public void onAnimationRepeat(Animation animation) {}

				@Override
				public void onAnimationEnd(Animation animation) {
					if (!stopped) {
						setRandomAdvice(contextMFActivity, subtitle);
					}
					Animation grow = AnimationUtils.loadAnimation(contextMFActivity, R.anim.scale_grow);
					grow.setAnimationListener(new Animation.AnimationListener() {

						@Override
						public void onAnimationStart(Animation animation) {}
						@Override
						public void onAnimationRepeat(Animation animation) {}

						@Override
						public void onAnimationEnd(Animation animation) {
						}
					});
					subtitle.startAnimation(grow);
				}
			});
			subtitle.startAnimation(shirnk);
		}
	};

	@Override
	public void loadPage(int moduleId, FragmentManager fragmentManager,MFActivity contextMFActivity,HashMap<Integer, ArrayList<Fragment>> fragmentChache, ViewGroup bottomContentContainer,TextView title,TextView subtitle ) throws Exception{

		mCategoryType = "Motion";
		title.setVisibility(View.VISIBLE);
		subtitle.setVisibility(View.VISIBLE);
		this.subtitle=subtitle;

		this.contextMFActivity = contextMFActivity;
		LayoutInflater inflater = LayoutInflater.from(contextMFActivity);
		title.setText(R.string.motion);
		// Pops the top back stack entry synchronously so it is gone before the container is
		// cleared and refilled.
		fragmentManager.popBackStackImmediate();

		bottomContentContainer.removeAllViews();		
		View exerciseBottom = inflater.inflate(R.layout.dashbottom_exercise, bottomContentContainer,false);
		ViewGroup bonusFieldsContainer = (ViewGroup)exerciseBottom.findViewById(R.id.fragmentcontainer_bonus_fields);
		ViewGroup plannedFieldsContainer= (ViewGroup)exerciseBottom.findViewById(R.id.fragmentcontainer_planned_fields);
		ViewGroup daysTrainingContainer= (ViewGroup)exerciseBottom.findViewById(R.id.fragmentcontainer_days_training);
		
		bottomContentContainer.addView(exerciseBottom);
		ArrayList<Fragment> cachedFragments = fragmentChache.get(moduleId);
		// The three fragments are added only when no cached list exists for moduleId; the cache is
		// only read here.
		if(cachedFragments == null){
			FragmentTransaction fragmentTransition = fragmentManager.beginTransaction();
			TodaysBonusFieldsFragment bonusFieldsFragment = new TodaysBonusFieldsFragment(contextMFActivity.app);
			TodaysPlannedFieldsFragment plannedFieldsFragment = new TodaysPlannedFieldsFragment(contextMFActivity.app);
			FieldsActivityThisWeekFragment daysTrainingFragment = new FieldsActivityThisWeekFragment(contextMFActivity.app);
			fragmentTransition.add(bonusFieldsContainer.getId(), bonusFieldsFragment);
			fragmentTransition.add(plannedFieldsContainer.getId(), plannedFieldsFragment);
			fragmentTransition.add(daysTrainingContainer.getId(), daysTrainingFragment);

			fragmentTransition.commit();
		}
		// Reset so rotation resumes after a previous stopPage.
		stopped = false;
		setRandomAdvice(contextMFActivity, subtitle);
	}
	/**
	 * Shows a tip now and arms the next rotation step.
	 */
	private void setRandomAdvice(MFActivity contextMFActivity, TextView subtitle) {
		String subText = getRandomVidsteDuAt(contextMFActivity);
		// Example: ".. that Rest IS key" is unchanged by the first replace and becomes "Did you
		// know that rest is key" after the second replace and capitalize; an empty tip stays
		// empty.
		subText = capitalize(subText.replace(".. at", "Vidste du at").trim());
		subText = capitalize(subText.replace(".. that", "Did you know that").trim());
		subtitle.setText(subText);
		// Removing first keeps a single pending shrinkGrow, so a click restarts the 15-second wait
		// rather than stacking timers.
		handler.removeCallbacks(shrinkGrow);
		handler.postDelayed(shrinkGrow, 15000);
	}
	/**
	 * First character uppercased and the rest lowercased, e.g. "rUN" becomes "Run"; an empty
	 * string returns as is.
	 */
	public static String capitalize(String s) {
		if (s.length() == 0) return s;
		return s.substring(0, 1).toUpperCase() + s.substring(1).toLowerCase();
	}
	/**
	 * One random "text" row for the app's partner id, filtered by category when mCategoryType is
	 * non-null; yields "" when nothing matches, and the cursor is closed after reading.
	 */
	private String getRandomVidsteDuAt(MFActivity contextMFActivity) {
		QueryBuilder qb = new QueryBuilder(TableDidYouKnow._CONTENT_URI)
				.select("text")
				.wherePartnerId(contextMFActivity.app.getPartnerId())
				.orderBy("RANDOM()")
				.limit("1");
		if(mCategoryType != null){
			qb.whereColumnEquals("category_type", mCategoryType);
		}
		String result = "";
		Cursor c = qb.query(contextMFActivity);
		if (c.getCount() > 0) {
			c.moveToFirst();
			result = c.getString(0);
		}
		c.close();
		
		return result;
	}

	@Override
	public void stopPage() {
		// Stops a shrink already in flight from swapping text, then removes the queued step.
		stopped = true;
		handler.removeCallbacks(shrinkGrow);
	}
	@Override
	public void runSubtitleClickAction() {
		// Immediate new tip, and the 15-second timer starts over.
		setRandomAdvice(contextMFActivity, subtitle);
	}
	@Override
	public void runTitleClickAction() {
		// Opens the motion article list, passing the menu_motion string resource id as
		// "ARTICLE_TOP".
		Intent articleListIntent = new Intent(contextMFActivity, MotionSwipableListActivity.class);
		articleListIntent.putExtra("ARTICLE_TOP", R.string.menu_motion);
		contextMFActivity.startActivity(articleListIntent);
	}

	@Override
	public void runImageClickAction() {
	}


}
