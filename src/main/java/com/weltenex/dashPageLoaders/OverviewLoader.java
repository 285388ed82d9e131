/*
 * Fills the dashboard's overview page with one OverviewFragment and cycles its subtitle through
 * four string resources every 15 seconds. loadPage shows the current entry and schedules
 * shrinkGrow; at the end of each shrink animation runSubtitleClickAction advances the index and
 * reschedules, so the timer and a subtitle click share one path. 100 ms after loading, a one-off
 * check hides the subtitle and cancels the cycle when the title's top is 0. stopPage ends the
 * cycle by setting stopped and removing the pending step.
 */
package com.weltenex.dashPageLoaders;

import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.weltenex.R;
import com.weltenex.activities.base.MFActivity;
import com.weltenex.dashboard_swipe.fragments.OverviewFragment;

import java.util.ArrayList;
import java.util.HashMap;

public class OverviewLoader extends DashboardLoader{

	MFActivity contextMFActivity ;
	LayoutInflater inflater;
	Handler handler = new Handler();
	TextView subtitle;
	FragmentManager fragmentManager;
	boolean stopped;
	/**
	 * Static, so the position is shared by all instances and kept across reloads; loadPage resumes
	 * at the last shown entry.
	 */
	static int activeSubitle = 0;
	
	/**
	 * Rotation step: shrink, advance the subtitle through runSubtitleClickAction unless stopped,
	 * then grow back; the advance also posts the next step.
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
						runSubtitleClickAction();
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
	
	
	/**
	 * Cycled in order by activeSubitle; its length sets where the index wraps.
	 */
	int[] subTitleIntoTexts = {R.string.overview_subtitle1,R.string.overview_subtitle2,R.string.overview_subtitle3,R.string.overview_subtitle4};
	
	@Override
	public void loadPage(int moduleId, FragmentManager fragmentManager,MFActivity contextMFActivity,HashMap<Integer, ArrayList<Fragment>> fragmentChache, ViewGroup bottomContentContainer,final TextView title,final TextView subtitle) throws Exception{

		this.subtitle = subtitle;

		this.contextMFActivity = contextMFActivity;
		inflater = LayoutInflater.from(contextMFActivity);
		title.setText(R.string.overblik);
		this.fragmentManager = fragmentManager;

		// Pops the top back stack entry synchronously before the container is rebuilt.
		fragmentManager.popBackStackImmediate();
		bottomContentContainer.removeAllViews();		
		View overviewBottom = inflater.inflate(R.layout.dashbottom_overview_viewpager, bottomContentContainer,false);
		ViewGroup bonusFieldsContainer = (ViewGroup)overviewBottom.findViewById(R.id.overview_container);

		// fragmentChache is not consulted here, so each load adds an OverviewFragment; commit only
		// schedules the transaction, so the layout is attached by addView below before it runs.
		FragmentTransaction fragmentTransition = fragmentManager.beginTransaction();
		OverviewFragment overviewFragment = new OverviewFragment(contextMFActivity.app);
		fragmentTransition.add(bonusFieldsContainer.getId(), overviewFragment);
		fragmentTransition.commit();
		
		bottomContentContainer.addView(overviewBottom);
		
		subtitle.setText(subTitleIntoTexts[activeSubitle]);
		stopped = false;
		// First rotation step, 15 seconds after loading.
		handler.postDelayed(shrinkGrow, 15000);
		
		// Hide the subtitle and stop its rotation when the title sits at the top of its parent
		Handler checkPositionHandler = new Handler();
		checkPositionHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				Log.i("POSITION", "title pos: "+title.getTop());
				// Checked once only; if the title is not at the top after 100 ms, the subtitle
				// keeps rotating.
				if(title.getTop()==0){
					subtitle.setVisibility(View.GONE);
					subtitle.clearAnimation();
					handler.removeCallbacks(shrinkGrow);
				}
			}
		}, 100);
	}


	@Override
	public void stopPage() {
		// Blocks the advance at the end of a running shrink, which would otherwise post the next
		// step again.
		stopped = true;
		handler .removeCallbacks(shrinkGrow);
	}

	@Override
	public void runTitleClickAction() {}

	@Override
	public void runSubtitleClickAction() {
		// Pre-increments and wraps: from index 3, the increment gives 4, which equals the array
		// length of 4, so the index resets to 0.
		if(++activeSubitle >=subTitleIntoTexts.length){
			activeSubitle = 0;
		}
		subtitle.setText(subTitleIntoTexts[activeSubitle]);
		// Removing before posting keeps one pending step, so a click restarts the 15-second wait.
		handler.removeCallbacks(shrinkGrow);
		handler.postDelayed(shrinkGrow, 15000);
	}

	@Override
	public void runImageClickAction() {}

}
