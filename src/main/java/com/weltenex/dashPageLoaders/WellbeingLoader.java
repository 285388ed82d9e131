/*
 * Fills the wellbeing dashboard page. It sets the title, shows a random fact from the did-you-know
 * table for mCategoryType in the subtitle, and builds the bottom area. The bottom uses a
 * three-fragment layout, or a two-fragment layout when ConfigurationManager.hideBodyage is set. A
 * shrinkGrow runnable posted on the handler rotates the fact every 15 seconds with a shrink and
 * grow animation, and stopPage halts it through the stopped flag and by removing pending posts.
 * loadPage must run first, since it stores the subtitle and activity that the runnable and click
 * actions use.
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
import com.weltenex.dashboard_swipe.fragments.BodyAgeFragment;
import com.weltenex.dashboard_swipe.fragments.HealthScoreFragment;
import com.weltenex.dashboard_swipe.fragments.WellbeingFragment;
import com.weltenex.dashboard_swipe_list.WellbeingSwipableListActivity;
import com.weltenex.database.tables.TableDidYouKnow;
import com.weltenex.resources.ConfigurationManager;

import java.util.ArrayList;
import java.util.HashMap;

public class WellbeingLoader extends DashboardLoader {

	TextView subtitle;
	/**
	 * Created without a looper argument, so it posts to the looper of the constructing thread; it
	 * schedules shrinkGrow.
	 */
	Handler handler = new Handler();
	MFActivity contextMFActivity;
	/**
	 * Fixed category for the fact query, set at construction so the filter applies from the first
	 * query on.
	 */
	String mCategoryType = "Velvaere";
	/**
	 * Set by stopPage and cleared by loadPage; checked when the shrink ends, so a stopped page
	 * does not fetch text or repost.
	 */
	boolean stopped;


	/**
	 * Pops the back stack and clears the bottom container before adding anything, so a reload does
	 * not add fragments on top of the previous page's. The advice is set before the bottom is
	 * built.
	 */
	@Override
	public void loadPage(final int moduleId, final FragmentManager fragmentManager, final MFActivity contextMFActivity, final HashMap<Integer, ArrayList<Fragment>> fragmentChache, final ViewGroup bottomContentContainer, final TextView title, final TextView subtitle) throws Exception {
		
		title.setVisibility(View.VISIBLE);
		subtitle.setVisibility(View.VISIBLE);
		
		this.subtitle = subtitle;
		this.contextMFActivity = contextMFActivity;
		final LayoutInflater inflater = LayoutInflater.from(contextMFActivity);
		title.setText(R.string.velv_re);

		fragmentManager.popBackStackImmediate();

		bottomContentContainer.removeAllViews();
		
		
		stopped = false;
		setRandomAdvice(contextMFActivity, subtitle);

		
		// The flag selects the layout without the body age fragment.
		if(ConfigurationManager.hideBodyage){
			setupBastardBottomModule(moduleId, fragmentManager, contextMFActivity, fragmentChache, bottomContentContainer, inflater);
		}else{
			setupBottom(moduleId, fragmentManager, contextMFActivity, fragmentChache, bottomContentContainer, inflater);
		}
	}
	
	/**
	 * Three slots, holding the wellbeing, health score and body age fragments. The layout is
	 * attached before the transaction so the container ids exist. Fragments are created and added
	 * only when fragmentChache holds no list for moduleId; when a list is present, the layout is
	 * attached with its containers left empty here.
	 */
	private void setupBottom(final int moduleId, final FragmentManager fragmentManager, final MFActivity contextMFActivity, final HashMap<Integer, ArrayList<Fragment>> fragmentChache, final ViewGroup bottomContentContainer, final LayoutInflater inflater){
			View wellbeingBottom = inflater.inflate(R.layout.dashbottom_diet, bottomContentContainer, false);
			ViewGroup remaingFieldsContainer = (ViewGroup)wellbeingBottom.findViewById(R.id.fragmentcontainer_remaining_fields);
			ViewGroup weightLostContainer = (ViewGroup)wellbeingBottom.findViewById(R.id.fragmentcontainer_weight_lost);
			ViewGroup weightDeadlineContainer = (ViewGroup)wellbeingBottom.findViewById(R.id.fragmentcontainer_weight_deadline);

			bottomContentContainer.addView(wellbeingBottom);


			ArrayList<Fragment> cachedFragments = fragmentChache.get(moduleId);
			if (cachedFragments == null) {
				FragmentTransaction fragmentTransition = fragmentManager.beginTransaction();
				WellbeingFragment wellBeingFragment = new WellbeingFragment(contextMFActivity.app);
				HealthScoreFragment healthScoreFragment = new HealthScoreFragment(contextMFActivity.app);
				BodyAgeFragment bodyAgeFragment = new BodyAgeFragment(contextMFActivity.app);


				fragmentTransition.add(remaingFieldsContainer.getId(), wellBeingFragment);
				fragmentTransition.add(weightLostContainer.getId(), healthScoreFragment);
				fragmentTransition.add(weightDeadlineContainer.getId(), bodyAgeFragment);

				fragmentTransition.commit();
			}
	}
	
	// Bottom without the body age fragment
	private void setupBastardBottomModule(final int moduleId, final FragmentManager fragmentManager, final MFActivity contextMFActivity, final HashMap<Integer, ArrayList<Fragment>> fragmentChache, final ViewGroup bottomContentContainer, final LayoutInflater inflater){

		// Same two-slot pattern as the smoke-stop loader, adding the wellbeing and health score
		// fragments with no cache check.
		View smokeStopBottom = inflater.inflate(R.layout.dashbottom_wellbeing_no_bodyage, bottomContentContainer, false);
		ViewGroup fragmentContainer1 = (ViewGroup)smokeStopBottom.findViewById(R.id.fragmentcontainer1);
		ViewGroup fragmentContainer2 = (ViewGroup)smokeStopBottom.findViewById(R.id.fragmentcontainer2);
		
		bottomContentContainer.addView(smokeStopBottom);
		
		FragmentTransaction fragmentTransition = fragmentManager.beginTransaction();
		WellbeingFragment wellBeingFragment = new WellbeingFragment(contextMFActivity.app);
		HealthScoreFragment healthScoreFragment = new HealthScoreFragment(contextMFActivity.app);
		
		fragmentTransition.add(fragmentContainer1.getId(), wellBeingFragment);
		fragmentTransition.add(fragmentContainer2.getId(), healthScoreFragment);
		fragmentTransition.commit();
	}
	
	/**
	 * One rotation step: shrink, swap the text unless stopped, then grow. setRandomAdvice reposts
	 * this runnable, so each step schedules the next.
	 */
	Runnable shrinkGrow = new Runnable() {
		@Override
		public void run() {
			Animation shirnk = AnimationUtils.loadAnimation(contextMFActivity, R.anim.scale_shrink);
			shirnk.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					if (!stopped) {
						setRandomAdvice(contextMFActivity, subtitle);
					}
					Animation grow = AnimationUtils.loadAnimation(contextMFActivity, R.anim.scale_grow);
					grow.setAnimationListener(new Animation.AnimationListener() {

						@Override
						public void onAnimationStart(Animation animation) {
						}

						@Override
						public void onAnimationRepeat(Animation animation) {
						}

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
	
	/**
	 * Replaces the ".. at" or ".. that" marker with a full opening and capitalizes, then resets
	 * the single 15 second timer, so clicks and the loop never leave two posts pending.
	 */
	private void setRandomAdvice(MFActivity contextMFActivity, TextView subtitle) {
		String subText = capitalize(capitalize(getRandomVidsteDuAt(contextMFActivity)
				.replace(".. at", "Vidste du at").trim()).replace(".. that", "Did you know that").trim());
		subtitle.setText(subText);
		
		// Reset timer for changing advice-text.
		handler.removeCallbacks(shrinkGrow);
		handler.postDelayed(shrinkGrow, 15000);
	}

	/**
	 * "hELLO World" becomes "Hello world"; an empty string is returned unchanged, which avoids
	 * calling substring on length 0.
	 */
	public static String capitalize(String s) {
		return s.length() != 0 ? new StringBuilder().append(s.substring(0, 1).toUpperCase()).append(s.substring(1).toLowerCase()).toString() : s;
	}
	
	/**
	 * Picks one random text row for the app's partner, filtered by category when set; returns an
	 * empty string when no row matches.
	 */
	private String getRandomVidsteDuAt(MFActivity contextMFActivity) {

		QueryBuilder qb = new QueryBuilder(TableDidYouKnow._CONTENT_URI).select("text").wherePartnerId(contextMFActivity.app.getPartnerId())
				.orderBy("RANDOM()").limit("1");

		if (mCategoryType != null) {
			qb.whereColumnEquals("category_type", mCategoryType);
		}

		String result = "";

		Cursor c = qb.query(contextMFActivity);

		if (c.getCount() > 0) {
			c.moveToFirst();
			result = c.getString(0);
		}

		// Closed on both paths once the value has been read.
		c.close();


		return result;
	}

	/**
	 * Sets stopped and drops the pending post, so a running animation ends without reposting.
	 */
	@Override
	public void stopPage() {
		stopped = true;
		handler.removeCallbacks(shrinkGrow);
	}



	/**
	 * Opens the wellbeing article list, passing the menu string resource id as the ARTICLE_TOP
	 * extra.
	 */
	@Override
	public void runTitleClickAction() {
		Intent articleListIntent = new Intent(contextMFActivity, WellbeingSwipableListActivity.class);
		articleListIntent.putExtra("ARTICLE_TOP", R.string.menu_wellbeing);
		contextMFActivity.startActivity(articleListIntent);	
	}

	/**
	 * Shows a new fact at once and restarts the 15 second wait.
	 */
	@Override
	public void runSubtitleClickAction() {
		setRandomAdvice(contextMFActivity, subtitle);
	}

	@Override
	public void runImageClickAction() {
	}
}
