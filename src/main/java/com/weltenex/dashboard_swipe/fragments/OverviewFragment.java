/*
 * Builds the overview area as a ViewPager of two sub-pages that are inflated when needed and
 * filled by the sub-page loaders. A row of dots follows the selected page. SUB_PAGE_LAYOUTS sets
 * both the page count and the number of dots. The app reference comes from the constructor, or
 * from the activity when the system recreates the fragment through the empty constructor.
 */
package com.weltenex.dashboard_swipe.fragments;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.weltenex.WelteNexApplication;
import com.weltenex.R;
import com.weltenex.dashboard_swipe.views.HorizontalPageIndicatorView;

/**
 * The overview page's bottom area: two sub-pages side by side in a pager, the day's figures
 * (OverviewSubPageLoader1) and the competition, habit and challenge status
 * (OverviewSubPageLoader2), with dots telling which one is shown. Each block on the sub-pages
 * opens its own screen.
 */
@SuppressLint("ValidFragment")
public class OverviewFragment extends Fragment {

	/**
	 * The index is the pager position. Position 0 uses OverviewSubPageLoader1 and every other
	 * position uses OverviewSubPageLoader2, so a third layout would also be filled by the second
	 * loader.
	 */
	static final int[] SUB_PAGE_LAYOUTS = { R.layout.dash_overview_subpage1, R.layout.dash_overview_subpage2 };

	WelteNexApplication app;

	private ViewPager pager;
	private HorizontalPageIndicatorView pageIndicator;

	/**
	 * The system uses this constructor when it recreates the fragment, which leaves app null until
	 * onCreateView.
	 */
	public OverviewFragment() {
	}

	public OverviewFragment(WelteNexApplication app) {
		this.app = app;
		// Retaining the instance keeps it, and its app field, across configuration changes.
		setRetainInstance(true);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (app == null) {
			app = (WelteNexApplication) getActivity().getApplication();
		}

		View root = inflater.inflate(R.layout.fragment_dash_overview, container, false);
		pager = (ViewPager) root.findViewById(R.id.overview_pager);
		pageIndicator = (HorizontalPageIndicatorView) root.findViewById(R.id.overview_page_indicator);

		pageIndicator.setPages(SUB_PAGE_LAYOUTS.length);
		// Dot 0 matches the pager's starting position.
		pageIndicator.setActivePage(0);

		pager.setAdapter(new PagerAdapter() {

			@Override
			public int getCount() {
				return SUB_PAGE_LAYOUTS.length;
			}

			@Override
			public Object instantiateItem(ViewGroup pagerContainer, int position) {
				// The page is filled each time it is instantiated, because the pager may destroy a
				// page and build it again later.
				View subPage = inflater.inflate(SUB_PAGE_LAYOUTS[position], pagerContainer, false);
				if (position == 0) {
					OverviewSubPageLoader1.loadSubPage(app, subPage);
				} else {
					OverviewSubPageLoader2.loadSubPage(app, subPage);
				}
				pagerContainer.addView(subPage);
				// The view itself is the key object, which is why isViewFromObject compares by
				// identity.
				return subPage;
			}

			@Override
			public void destroyItem(ViewGroup pagerContainer, int position, Object object) {
				pagerContainer.removeView((View) object);
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}
		});

		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				pageIndicator.setActivePage(position);
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				// The dots change only when a page is selected.
			}

			@Override
			public void onPageScrollStateChanged(int state) {
				// As above.
			}
		});

		return root;
	}
}
