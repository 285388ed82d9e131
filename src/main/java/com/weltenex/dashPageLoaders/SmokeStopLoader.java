/*
 * Fills the smoke-stop dashboard page. It sets the title, asks the rygestop content for the user's
 * smoking status and, in that callback, inflates a bottom layout and adds fragments chosen by the
 * status. The subtitle shows a random fact from the did-you-know table, filtered by mCategoryType,
 * and a shrinkGrow runnable posted on the handler swaps the fact every 15 seconds with a shrink
 * and grow animation. loadPage must run before the click actions and the runnable, since it stores
 * subtitle and contextMainMFActivity. stopPage ends the rotation by setting stopped and removing
 * pending posts.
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
import com.weltenex.dashboard_swipe.fragments.SmokestopAfterCompletionOverviewFragment;
import com.weltenex.dashboard_swipe.fragments.SmokestopCutDownQuittingFragment;
import com.weltenex.dashboard_swipe.fragments.SmokestopSavingsCompressedFragment;
import com.weltenex.dashboard_swipe.fragments.SmokestopTodaysCigsFragment;
import com.weltenex.dashboard_swipe_list.SmokestopSwipableListActivity;
import com.weltenex.database.tables.TableDidYouKnow;
import com.weltenex.modules.rygestop.RygestopContent;
import com.selrolor.tools.DateTools;

import java.util.ArrayList;
import java.util.HashMap;

public class SmokeStopLoader extends DashboardLoader {

	/**
	 * Subtitle view handed in by loadPage; the advice text and both animations target it.
	 */
	TextView subtitle;
	/**
	 * Created without a looper argument, so it posts to the looper of the thread that constructs
	 * the loader; it schedules shrinkGrow.
	 */
	Handler handler = new Handler();
	MFActivity contextMainMFActivity;
	/**
	 * Category filter for the fact query; loadPage sets it before the first query, and
	 * getRandomVidsteDuAt skips the filter while it is null.
	 */
	String mCategoryType;
	/**
	 * Set by stopPage and cleared by loadPage; checked when the shrink animation ends, so a
	 * stopped page neither fetches new text nor reposts the timer.
	 */
	boolean stopped;


	/**
	 * Clears the previous page first by popping the back stack entry and removing all bottom
	 * views, so the fragments added later do not stack on old ones. The bottom content is built in
	 * the status callback, while the advice timer is started at the end of this method.
	 */
	@Override
	public void loadPage(final int moduleId, final FragmentManager fragmentManager, final MFActivity contextMFActivity, final HashMap<Integer, ArrayList<Fragment>> fragmentChache, final ViewGroup bottomContentContainer, final TextView title, final TextView subtitle) throws Exception {
		
		mCategoryType = "Rygestop";
		title.setVisibility(View.VISIBLE);
		subtitle.setVisibility(View.VISIBLE);

		this.subtitle = subtitle;
		this.contextMainMFActivity = contextMFActivity;
		final LayoutInflater inflater = LayoutInflater.from(contextMFActivity);
		title.setText(R.string.rygestop);

		fragmentManager.popBackStackImmediate();

		bottomContentContainer.removeAllViews();
		
		contextMFActivity.app.content.rygestop.getSmokingStatus(contextMFActivity, new RygestopContent.RetrieveSmokingStatusCallback() {
			
			@Override
			public void smokingStatusRetrieved(RygestopContent.SmokingStatus status) {
				// A null status leaves the bottom container empty, and a status value other than
				// 0, 1 or 2 adds nothing either.
				if (status != null) {
					switch (status.status) {
					case 0:
					case 1:
						loadCutDownOrDecidingFragments(fragmentManager, bottomContentContainer, inflater, status);
						break;
					case 2:
						// A quit day that is still ahead is shown like the cut-down phase
						final boolean future = (DateTools.midnightTodayCopenhagen().getMillis() < status.timestampDay);
						if (future) {
							loadCutDownOrDecidingFragments(fragmentManager, bottomContentContainer, inflater, status);
						} else {
							loadSavingsAndQuitFragments(fragmentManager, bottomContentContainer, inflater, status);
						}
						break;
					}
				}
			}



			// Puts the compressed savings fragment in the first slot and the cut-down and quitting
			// fragment in the second, using the same two-slot layout as the cut-down phase.
			private void loadSavingsAndQuitFragmentsOld(FragmentManager fragmentManager, ViewGroup bottomContentContainer, LayoutInflater inflater, RygestopContent.SmokingStatus status) {
				View smokeStopBottom = inflater.inflate(R.layout.dashbottom_smokestop, bottomContentContainer, false);
				ViewGroup fragmentContainer1 = (ViewGroup)smokeStopBottom.findViewById(R.id.fragmentcontainer1);
				ViewGroup fragmentContainer2 = (ViewGroup)smokeStopBottom.findViewById(R.id.fragmentcontainer2);
				
				bottomContentContainer.addView(smokeStopBottom);
				
				FragmentTransaction fragmentTransition = fragmentManager.beginTransaction();
				SmokestopSavingsCompressedFragment savingsFragment = new SmokestopSavingsCompressedFragment(contextMainMFActivity.app, status);
				SmokestopCutDownQuittingFragment cutDownQuittingFragment = new SmokestopCutDownQuittingFragment(contextMainMFActivity.app, status);
				
				fragmentTransition.add(fragmentContainer1.getId(), savingsFragment);
				fragmentTransition.add(fragmentContainer2.getId(), cutDownQuittingFragment);
				
				fragmentTransition.commit();
			}
			
			
			
			// Uses a layout with a single overview container. The transaction is committed before
			// the layout is attached; this works because commit only schedules the transaction to
			// run later on the main thread.
			private void loadSavingsAndQuitFragments(FragmentManager fragmentManager, ViewGroup bottomContentContainer, LayoutInflater inflater, RygestopContent.SmokingStatus status) {
				View smokeStopBottom = inflater.inflate(R.layout.dashbottom_overview_aftersmokestop, bottomContentContainer, false);
				ViewGroup bonusFieldsContainer = (ViewGroup)smokeStopBottom.findViewById(R.id.overview_container);
				
				FragmentTransaction fragmentTransition = fragmentManager.beginTransaction();
				SmokestopAfterCompletionOverviewFragment smokestopDoneFragment = new SmokestopAfterCompletionOverviewFragment(contextMainMFActivity.app, status);
				fragmentTransition.add(bonusFieldsContainer.getId(), smokestopDoneFragment);
				fragmentTransition.commit();
				
				bottomContentContainer.addView(smokeStopBottom);
			}



			// Shows today's cigarettes in the first slot and the cut-down and quitting fragment in
			// the second. The layout is attached before the transaction so both container ids
			// exist in the view tree.
			private void loadCutDownOrDecidingFragments(FragmentManager fragmentManager, ViewGroup bottomContentContainer, LayoutInflater inflater, RygestopContent.SmokingStatus status) {
				View smokeStopBottom = inflater.inflate(R.layout.dashbottom_smokestop, bottomContentContainer, false);
				ViewGroup fragmentContainer1 = (ViewGroup)smokeStopBottom.findViewById(R.id.fragmentcontainer1);
				ViewGroup fragmentContainer2 = (ViewGroup)smokeStopBottom.findViewById(R.id.fragmentcontainer2);
				
				bottomContentContainer.addView(smokeStopBottom);
				
				FragmentTransaction fragmentTransition = fragmentManager.beginTransaction();
				SmokestopTodaysCigsFragment todaysCigsFragment = new SmokestopTodaysCigsFragment(contextMainMFActivity.app, status);
				SmokestopCutDownQuittingFragment cutDownQuittingFragment = new SmokestopCutDownQuittingFragment(contextMainMFActivity.app, status);
				
				fragmentTransition.add(fragmentContainer1.getId(), todaysCigsFragment);
				fragmentTransition.add(fragmentContainer2.getId(), cutDownQuittingFragment);
				
				fragmentTransition.commit();
			}
		});
		
		// Cleared before the first advice so the animation loop can repost again after an earlier
		// stopPage.
		stopped = false;
		setRandomAdvice(contextMFActivity, subtitle);
	}
	
	/**
	 * One rotation step: shrink the subtitle, swap in new text when the shrink ends (unless
	 * stopped), then grow it back. Because setRandomAdvice reposts this runnable, each step
	 * schedules the next, about every 15 seconds plus the animation time.
	 */
	Runnable shrinkGrow = new Runnable() {
		@Override
		public void run() {
			Animation shirnk = AnimationUtils.loadAnimation(contextMainMFActivity, R.anim.scale_shrink);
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
						setRandomAdvice(contextMainMFActivity, subtitle);
					}
					Animation grow = AnimationUtils.loadAnimation(contextMainMFActivity, R.anim.scale_grow);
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
	 * Replaces the raw fact's ".. at" or ".. that" marker with a full opening, capitalizing before
	 * and after. Example: ".. that the HEART beats" becomes ".. that the heart beats", then "Did
	 * you know that the heart beats". Removing any pending post before posting keeps a single
	 * timer alive when both a click and the loop call this.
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
	 * Upper-cases the first character and lower-cases the rest, so "hELLO World" becomes "Hello
	 * world"; an empty string is returned unchanged, which avoids calling substring on length 0.
	 */
	public static String capitalize(String s) {
		return s.length() != 0 ? new StringBuilder().append(s.substring(0, 1).toUpperCase()).append(s.substring(1).toLowerCase()).toString() : s;
	}
	
	/**
	 * Queries the content provider for one text row of the did-you-know table for the app's
	 * partner, in random order. The query is limited to the category when mCategoryType is set.
	 * Returns an empty string when no row matches.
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
	 * Removes the pending rotation and sets stopped, so an animation already running ends without
	 * fetching text or reposting.
	 */
	@Override
	public void stopPage() {
		stopped = true;
		handler.removeCallbacks(shrinkGrow);
	}



	/**
	 * Opens the smoke-stop article list, passing the menu string resource id as the ARTICLE_TOP
	 * extra.
	 */
	@Override
	public void runTitleClickAction() {
		Intent articleListIntent = new Intent(contextMainMFActivity, SmokestopSwipableListActivity.class);
		articleListIntent.putExtra("ARTICLE_TOP", R.string.menu_rygestop);
		contextMainMFActivity.startActivity(articleListIntent);		
	}

	/**
	 * Shows a new fact at once and restarts the 15 second wait.
	 */
	@Override
	public void runSubtitleClickAction() {
		setRandomAdvice(contextMainMFActivity, subtitle);
	}

	@Override
	public void runImageClickAction() {
	}
}
