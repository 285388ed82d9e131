/*
 * Hosts the vertical swipe dashboard: a pager of module images from DashboardPagerAdapter, with a
 * title, subtitle and content area filled by the DashboardLoader for the page nearest the scroll
 * position. onCreate wires the pager and, after the first layout, records where each page starts.
 * onPageScrolled compares the scroll position with those offsets to detect page switches and fade
 * the content. loadPage stops the previous loader, starts the new one and rebinds the title and
 * subtitle touch handlers. activeLoader is shared with the adapter's click listener, and
 * dashboardItemOrderChanged rebuilds the adapter when the module order changes.
 */
package com.weltenex.dashboard_swipe;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.widget.TextView;
import android.widget.Toast;

import com.weltenex.R;
import com.weltenex.activities.base.MFMainActivity;
import com.weltenex.dashPageLoaders.CompetitionLoader;
import com.weltenex.dashPageLoaders.DashboardLoader;
import com.weltenex.dashPageLoaders.DietLoader;
import com.weltenex.dashPageLoaders.ExerciseLoader;
import com.weltenex.dashPageLoaders.MyWeekLoader;
import com.weltenex.dashPageLoaders.OverviewLoader;
import com.weltenex.dashPageLoaders.SmokeStopLoader;
import com.weltenex.dashPageLoaders.WellbeingLoader;
import com.weltenex.dashboard_swipe.views.DashRootView;
import com.weltenex.dashboard_swipe.views.VerticalPageIndicatorView;
import com.weltenex.modules.dashboard.facelift.OldDashboardSettingsFragment;
import com.weltenex.vertical_viewpager.VerticalViewPager;

import java.util.ArrayList;
import java.util.HashMap;

public class SwipableDashboardActivity extends MFMainActivity implements VerticalViewPager.OnPageChangeListener, SwipableDashboardSettingsFragment.Callbacks, OldDashboardSettingsFragment.Callbacks {

	Context mContext = this;
	DashRootView root;
	DashboardPagerAdapter pagerAdapter;
	VerticalPageIndicatorView verticalPageIndicator;
	VerticalViewPager viewPager;
	TextView title, subTitle;
	/**
	 * Static and 0 until the first global layout sets it, so every size derived from it is 0
	 * before then.
	 */
	public static int viewPagerHeight = 0;
	public static final int ANIMATION_SUBTITLE_CHANGE_MILLIS = 1000*15;
	ViewGroup contentContainer;
	ViewGroup bottomContentContainer;
	FragmentManager fragmentManager;

	/**
	 * Filled once after layout. While it is empty, onPageScrolled finds no page and treats page 0
	 * as closest.
	 */
	ArrayList<Integer> pageStarts = new ArrayList<Integer>();
	/**
	 * Restored in onResume so the pager and loader return to the same page.
	 */
	public int activePage = 0;

	OverviewLoader overviewLoader = new OverviewLoader();
	DietLoader dietLoader = new DietLoader();
	SmokeStopLoader smokeStopLoader = new SmokeStopLoader();
	WellbeingLoader wellbeingLoader = new WellbeingLoader();
	MyWeekLoader myWeekLoader = new MyWeekLoader();
	CompetitionLoader competitionLoader = new CompetitionLoader();
	ExerciseLoader exerciseLoader = new ExerciseLoader();
	/**
	 * Passed to every loader's loadPage call, so all loaders share one map.
	 */
	HashMap<Integer, ArrayList<Fragment>> moduleFragmentsChache = new HashMap<Integer, ArrayList<Fragment>>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		super.setContentView(R.layout.activity_swipe_dashboard);

		root = (DashRootView) findViewById(R.id.dash_root);

		viewPager = (VerticalViewPager) findViewById(R.id.dashboard_vertical_viewpager);
		title = (TextView) findViewById(R.id.dash_item_title);
		subTitle = (TextView) findViewById(R.id.dash_item_subtitle);
		verticalPageIndicator = (VerticalPageIndicatorView) findViewById(R.id.vertical_page_indicator);
		contentContainer = (ViewGroup) findViewById(R.id.dash_items_container);
		bottomContentContainer = (ViewGroup) findViewById(R.id.dash_item_content_container);

		// Stored statically so the adapter's click listener can read pagerClicked through
		// VerticalViewPager.getInstance().
		VerticalViewPager.setInstance(viewPager);

		// The adapter constructor loads the saved module order, so the page count is known before
		// setAdapter.
		pagerAdapter = new DashboardPagerAdapter(this);

		viewPager.setAdapter(pagerAdapter);

		viewPager.setOnPageChangeListener(this);
		viewPager.setOffscreenPageLimit(0);

		fragmentManager = getSupportFragmentManager();
		
		viewPager.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@SuppressWarnings("deprecation")
			@Override
			public void onGlobalLayout() {
				// Removed on its first call, so the height and page offsets are computed only
				// once.
				viewPager.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				viewPagerHeight = viewPager.getHeight();

				// Vertical scroll offset at which each page begins
				for (int i = 0; i < pagerAdapter.getCount(); i++) {
					// With a height of 1200 and seven pages this gives 0, 1200, 2400, …, 7200.
					pageStarts.add(viewPagerHeight*i);
				}
			}
		});

		// Fills the title and content for the first page right away. onResume then loads the
		// active page again.
		loadPage(0);
		@SuppressWarnings("unused")
		SwipableDashboardSettingsFragment settingsFragment = (SwipableDashboardSettingsFragment) setRightMenuFragment(SwipableDashboardSettingsFragment.class, null);
	}

	/**
	 * Signed offset of the scroll position from its closest page, as measured at the previous
	 * scroll callback.
	 */
	int savedRealDistanceToClosestPage = 0;
	@Override
	public void onPageScrolled(int position, float positionOffset,int positionOffsetPixels) {
		int closestDistancePage = Integer.MAX_VALUE;
		int realPixelDistance = 0;
		int closestPage = 0;

		int currentPos = viewPager.getScrollY();

		for (int i = 0; i < pageStarts.size(); i++) {
			int pageStart = pageStarts.get(i);

			// The strict comparison keeps the earlier page when two are equally close.
			int currentDistance = Math.abs(pageStart - currentPos);
			if(closestDistancePage>currentDistance){
				closestDistancePage = currentDistance;
				realPixelDistance = currentPos - pageStart;
				closestPage = i;
			}
		}

		// A jump of more than a third of the pager height means another page became the closest one
		if(Math.abs(savedRealDistanceToClosestPage + (realPixelDistance*-1))>(viewPagerHeight/3f)){
			// At height 1200, scrolling from Y 599 to 601 moves the closest page from 0 (offset
			// +599) to 1 (offset -599); 599 + 599 = 1198 > 400, so page 1 loads. Moves within one
			// page change the offset by only a few pixels.
			Log.i("", "PAGESWITCH: " + closestPage);
			loadPage(closestPage);
		}
		
		// Kept for the next callback's comparison.
		savedRealDistanceToClosestPage = realPixelDistance;

		// Fade the content out as the pager moves away from the closest page
		float alphaValue = 1f - (((float)Math.abs(realPixelDistance)/viewPagerHeight)*4);

		// A zero-duration animation with fillAfter applies and keeps the alpha at once. At height
		// 1200 an offset of 150 gives 1 - 0.125*4 = 0.5, and 300 or more gives 0 or less.
		AlphaAnimation alphaAnimation = new AlphaAnimation(0, alphaValue);

		alphaAnimation.setDuration(0);
		alphaAnimation.setFillAfter(true);
		contentContainer.startAnimation(alphaAnimation);

	}

	/**
	 * Page changes are detected from the scroll offsets in onPageScrolled instead.
	 */
	@Override
	public void onPageSelected(int position) {

	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onPause() {
		super.onPause();
		// Resetting on pause means a back press after returning to the activity asks for
		// confirmation again.
		backPressed = false;
	}

	boolean backPressed = false;

	@Override
	public void onBackPressed() {
		// The first press only shows a toast; a second press before the activity pauses exits.
		if(!backPressed){
			backPressed = true;
		Toast.makeText(mContext, getString(R.string.tryk_tilbage_igen_for_at_g_ud_af_life, getString(R.string.app_name)), 0).show();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// loadPage stops the current loader first, so calling it again here restarts the page's
		// loader.
		viewPager.setCurrentItem(activePage);
		loadPage(activePage);
		verticalPageIndicator.setPages(pagerAdapter.getCount());
	}

	Handler clickDelayHandler = new Handler();

	/**
	 * Read by the adapter's image click listener and by the delayed touch actions. It stays null
	 * if stopPage was called and the module id matched no case.
	 */
	DashboardLoader activeLoader = null;

	@SuppressWarnings("deprecation")
	private void loadPage(int closestPage) {
		// Any exception is logged so scrolling and page switching keep working.
		try {
			subTitle.setVisibility(View.VISIBLE);


			verticalPageIndicator.setActivePage(closestPage);
			activePage = closestPage;
			// With the default order, page 1 gives module id 6, which selects the diet loader.
			int currentModuleId = pagerAdapter.getModuleId(closestPage);

			try{
				// A failing stopPage is only logged, and activeLoader is cleared anyway so the
				// switch continues.
				if(activeLoader != null){
					activeLoader.stopPage();
				}
			} catch (Exception e){
				Log.e("", "", e);
			}
			activeLoader = null;

			// The case numbers equal the ModuleIds constants, 0 for overview through 6 for diet.
			switch (currentModuleId) {
			case 0:
				activeLoader = overviewLoader;
				overviewLoader.loadPage(ModuleIds.MODULE_OVERVIEW, fragmentManager, this, moduleFragmentsChache, bottomContentContainer, title, subTitle);
				break;
			case 1:
				activeLoader = smokeStopLoader;
				smokeStopLoader.loadPage(ModuleIds.MODULE_SMOKING, fragmentManager, this, moduleFragmentsChache, bottomContentContainer, title, subTitle);
				break;
			case 2:
				activeLoader = exerciseLoader;
				exerciseLoader.loadPage(ModuleIds.MODULE_EXERCISE, fragmentManager, this, moduleFragmentsChache, bottomContentContainer, title, subTitle);
				break;
			case 3:
				activeLoader = competitionLoader;
				competitionLoader.loadPage(ModuleIds.MODULE_COMPETIION, fragmentManager, this, moduleFragmentsChache, bottomContentContainer, title, subTitle);
				break;
			case 4:
				activeLoader = wellbeingLoader;
				wellbeingLoader.loadPage(ModuleIds.MODULE_WELLBEING, fragmentManager, this, moduleFragmentsChache, bottomContentContainer, title, subTitle);
				break;
			case 5:
				activeLoader = myWeekLoader;
				myWeekLoader.loadPage(ModuleIds.MODULE_WEEK, fragmentManager, this, moduleFragmentsChache, bottomContentContainer, title, subTitle);
				break;
			case 6:
				activeLoader = dietLoader;
				dietLoader.loadPage(ModuleIds.MODULE_DIET, fragmentManager, this, moduleFragmentsChache, bottomContentContainer, title, subTitle);

				break;
			}

			// A new listener is set on each load, which resets its tap state. It reads
			// activeLoader when it fires, not when it is created.
			subTitle.setOnTouchListener(new View.OnTouchListener() {

				boolean registeringTouch = false;
				float eventX = 0, eventY = 0;
				// Integer division: at height 1200 this is 30 px, and 0 while the height is still
				// 0.
				float triggerDistance = viewPagerHeight/40;

				@Override
				public boolean onTouch(View v, MotionEvent event) {

					if(event.getAction() == MotionEvent.ACTION_DOWN){
						subTitle.setBackgroundColor(Color.parseColor("#BB333333"));
						Log.i("", "subtitle: DOWN");
						registeringTouch = true;
						eventX = event.getX();
						eventY = event.getY();
					} else if(event.getAction() == MotionEvent.ACTION_MOVE){
						Log.i("", "subtitle: MOVE");
						// Moving past the trigger distance on either axis ends the tap, so the
						// following ACTION_UP runs no action.
						if(Math.abs(eventX-event.getX()) > triggerDistance|| Math.abs(eventY-event.getY()) > triggerDistance){
							event.setAction(MotionEvent.ACTION_CANCEL);
							subTitle.setBackgroundColor(Color.parseColor("#99333333"));
							registeringTouch = false;
						}
					} else {
						Log.i("", "subtitle: SOMETHING");
					}

					if(event.getAction() == MotionEvent.ACTION_CANCEL){
						subTitle.setBackgroundColor(Color.parseColor("#99333333"));
						Log.i("", "subtitle: CANCEL");
					}

					if(event.getAction() == MotionEvent.ACTION_UP){
						subTitle.setBackgroundColor(Color.parseColor("#99333333"));
						if(registeringTouch && activeLoader != null){
							// Waits 100 ms and then skips the action if the pager flagged the
							// touch as its own click. It uses activeLoader as it is at that
							// moment.
							clickDelayHandler.postDelayed(new Runnable() {

								@Override
								public void run() {
									if(!viewPager.pagerClicked){
										activeLoader.runSubtitleClickAction();
									}

								}
							}, 100);
						}
					}
					// Consumes every event so the whole gesture reaches this listener.
					return true;
				}
			});

			// Same tap detection as for the subtitle, but it triggers the loader's title action.
			title.setOnTouchListener(new View.OnTouchListener() {

				boolean registeringTouch = false;
				float eventX = 0, eventY = 0;
				float triggerDistance = viewPagerHeight/40;

				@Override
				public boolean onTouch(View v, MotionEvent event) {

					if(event.getAction() == MotionEvent.ACTION_DOWN){
						title.setBackgroundColor(Color.parseColor("#BB333333"));
						Log.i("", "subtitle: DOWN");
						registeringTouch = true;
						eventX = event.getX();
						eventY = event.getY();
					} else if(event.getAction() == MotionEvent.ACTION_MOVE){
						Log.i("", "subtitle: MOVE");
						if(Math.abs(eventX-event.getX()) > triggerDistance || Math.abs(eventY-event.getY()) > triggerDistance){
							event.setAction(MotionEvent.ACTION_CANCEL);
							subTitle.setBackgroundColor(Color.parseColor("#99333333"));
							registeringTouch = false;
						}
					} else {
						Log.i("", "subtitle: SOMETHING");
					}

					if(event.getAction() == MotionEvent.ACTION_CANCEL){
						title.setBackgroundColor(Color.parseColor("#99333333"));
						Log.i("", "subtitle: CANCEL");
					}

					if(event.getAction() == MotionEvent.ACTION_UP){
						title.setBackgroundColor(Color.parseColor("#99333333"));
						if(registeringTouch && activeLoader != null){
							clickDelayHandler.postDelayed(new Runnable() {

								@Override
								public void run() {
									if(!viewPager.pagerClicked){
										activeLoader.runTitleClickAction();
									}

								}
							}, 100);
						}
					}
					return true;
				}
			});

		} catch (Exception e){
			Log.e("", "", e);
		}
	}


	@Override
	public String getNameForStatistics() {
		return null;
	}

	@Override
	public void dashboardItemOrderChanged() {
		// Reading the dashboard order again replaces the static moduleIds, and the new adapter
		// takes the new page count.
		pagerAdapter = new DashboardPagerAdapter(this);
		viewPager.setAdapter(pagerAdapter);

		verticalPageIndicator.setPages(pagerAdapter.getCount());

		// After a reorder the dashboard always returns to the first page and its loader.
		loadPage(0);
	}
}
