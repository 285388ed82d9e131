/*
 * Fills the dashboard's diet page and rotates a random tip in its subtitle. loadPage swaps in the
 * diet layout, adds three fragments when the cache has no entry for the module, and shows the
 * first tip. setRandomAdvice reads one random row of the did-you-know table for the "Kost"
 * category and schedules shrinkGrow 15 seconds later. shrinkGrow shrinks the subtitle, swaps the
 * tip when that animation ends and grows it back; the swap itself schedules the next run, so the
 * cycle repeats until stopPage sets stopped and removes the pending callback.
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
import com.weltenex.dashboard_swipe.fragments.RemainingDietFieldsFragment;
import com.weltenex.dashboard_swipe.fragments.WeightDeadlineFragment;
import com.weltenex.dashboard_swipe.fragments.WeightLostFragment;
import com.weltenex.dashboard_swipe_list.KostSwipableListAcitivity;
import com.weltenex.database.tables.TableDidYouKnow;

import java.util.ArrayList;
import java.util.HashMap;

public class DietLoader extends DashboardLoader{

	MFActivity contextMFActivity ;
	/**
	 * Created with the loader, so posted callbacks run on the looper of the thread that
	 * constructed it.
	 */
	Handler handler = new Handler();
	TextView subtitle;
	/**
	 * Category filter for the tip query; set to "Kost" in loadPage.
	 */
	String mCategoryType;
	/**
	 * Guards the text swap at the end of a shrink animation: setRandomAdvice reschedules
	 * shrinkGrow, so swapping after stopPage would restart the rotation.
	 */
	boolean stopped;
	/**
	 * One rotation step: shrink the subtitle, change the tip when the shrink ends, then grow it
	 * back; the grow runs even when stopped, so an animation already in progress still finishes.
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

		mCategoryType = "Kost";
		title.setVisibility(View.VISIBLE);
		subtitle.setVisibility(View.VISIBLE);
		this.subtitle=subtitle;

		this.contextMFActivity = contextMFActivity;
		LayoutInflater inflater = LayoutInflater.from(contextMFActivity);
		title.setText(R.string.kost);
		// Pops the top back stack entry synchronously so it is gone before the container is
		// rebuilt.
		fragmentManager.popBackStackImmediate();

		bottomContentContainer.removeAllViews();		
		View dietBottom = inflater.inflate(R.layout.dashbottom_diet, bottomContentContainer,false);
		ViewGroup remaingFieldsContainer = (ViewGroup)dietBottom.findViewById(R.id.fragmentcontainer_remaining_fields);
		ViewGroup weightLostContainer= (ViewGroup)dietBottom.findViewById(R.id.fragmentcontainer_weight_lost);
		ViewGroup weightDeadlineContainer= (ViewGroup)dietBottom.findViewById(R.id.fragmentcontainer_weight_deadline);
		
		bottomContentContainer.addView(dietBottom);
		ArrayList<Fragment> dietFragments = fragmentChache.get(moduleId);
		// Fragments are added only when no cached list exists for moduleId; the cache is read here
		// but not written.
		if(dietFragments == null){
			FragmentTransaction fragmentTransition = fragmentManager.beginTransaction();
			RemainingDietFieldsFragment remainingFieldFragment = new RemainingDietFieldsFragment(contextMFActivity.app);
			WeightLostFragment weightLostFragment = new WeightLostFragment(contextMFActivity.app);
			WeightDeadlineFragment weightDeadlineFragment = new WeightDeadlineFragment(contextMFActivity.app);
			fragmentTransition.add(remaingFieldsContainer.getId(), remainingFieldFragment);
			fragmentTransition.add(weightLostContainer.getId(), weightLostFragment);
			fragmentTransition.add(weightDeadlineContainer.getId(), weightDeadlineFragment);

			fragmentTransition.commit();
		}
		// Cleared before the first tip so shrink animations may swap text again after an earlier
		// stopPage.
		stopped = false;
		setRandomAdvice(contextMFActivity, subtitle);
	}
	/**
	 * Shows a tip now and arms the next rotation step.
	 */
	private void setRandomAdvice(MFActivity contextMFActivity, TextView subtitle) {
		String subText = getRandomVidsteDuAt(contextMFActivity);
		// Example: ".. at Water IS good" becomes "Vidste du at Water IS good", and capitalize
		// turns it into "Vidste du at water is good"; the next line finds no ".. that" and only
		// recapitalizes. An empty result stays empty.
		subText = capitalize(subText.replace(".. at", "Vidste du at").trim());
		subText = capitalize(subText.replace(".. that", "Did you know that").trim());
		subtitle.setText(subText);
		// Removing before posting keeps at most one pending shrinkGrow, so a subtitle click
		// restarts the 15-second wait instead of adding a second timer.
		handler.removeCallbacks(shrinkGrow);
		handler.postDelayed(shrinkGrow, 15000);
	}
	/**
	 * Uppercases the first character and lowercases the rest, e.g. "hELLO wORLD" becomes "Hello
	 * world"; an empty string is returned unchanged.
	 */
	public static String capitalize(String s) {
		if (s.length() == 0) return s;
		return s.substring(0, 1).toUpperCase() + s.substring(1).toLowerCase();
	}
	
	/**
	 * Queries the "text" column restricted to the app's partner id, ordered randomly and limited
	 * to one row, adding the category filter only when mCategoryType is set; returns "" when no
	 * row matches, and the cursor is closed after reading.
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
		// Blocks the text swap of any shrink already running, then drops the pending step.
		stopped = true;
		handler.removeCallbacks(shrinkGrow);
	}
	@Override
	public void runSubtitleClickAction() {
		// Shows a new tip at once and restarts the 15-second timer.
		setRandomAdvice(contextMFActivity, subtitle);
	}
	@Override
	public void runTitleClickAction() {
		// Opens the diet article list, passing the menu_kost string resource id as "ARTICLE_TOP".
		Intent articleListIntent = new Intent(contextMFActivity, KostSwipableListAcitivity.class);
		articleListIntent.putExtra("ARTICLE_TOP", R.string.menu_kost);
		contextMFActivity.startActivity(articleListIntent);
	}

	@Override
	public void runImageClickAction() {
	}


}
