package com.weltenex.activities.base;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.actionbarsherlock.app.ActionBar;
import com.weltenex.R;
import com.weltenex.fragments.base.MFFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Base for screens whose pages are fragments in a ViewPager, one per action bar tab. Choosing a
 * tab shows its page and swiping to a page selects its tab. Subclasses add their pages with addTab
 * in onCreate, after super.onCreate.
 */
public abstract class MFTabActivity extends MFActivity implements ActionBar.TabListener, ViewPager.OnPageChangeListener {

	private SwipeViewPager mViewPager;
	private TabsAdapter mTabsAdapter;
	private final List<TabInfo> mTabInfos = new ArrayList<TabInfo>();
	private final List<ActionBar.Tab> mTabs = new ArrayList<ActionBar.Tab>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		mViewPager = new SwipeViewPager(this);
		// FragmentPagerAdapter finds its fragments again by the pager's id.
		mViewPager.setId(R.id.tab_pager);
		root.addView(mViewPager, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
		setContentView(root, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		mTabsAdapter = new TabsAdapter(getSupportFragmentManager());
		mViewPager.setAdapter(mTabsAdapter);
		mViewPager.setOnPageChangeListener(this);

		actionBarSetNavigationMode(NavigationMode.Tabs);
	}

	public ActionBar.Tab addTab(int titleRes, Class<? extends MFFragment> fragmentClass, Bundle args) {
		return addTab(getString(titleRes), fragmentClass, args);
	}

	/**
	 * Adds a tab with a page of the given fragment class, created with args.
	 */
	public ActionBar.Tab addTab(CharSequence title, Class<? extends MFFragment> fragmentClass, Bundle args) {
		ActionBar.Tab tab = actionBarNewTab();
		tab.setText(title);
		tab.setTabListener(this);
		mTabInfos.add(new TabInfo(fragmentClass, args));
		mTabs.add(tab);
		mTabsAdapter.notifyDataSetChanged();
		// All pages stay alive, so their state survives switching tabs.
		mViewPager.setOffscreenPageLimit(Math.max(1, mTabInfos.size() - 1));
		actionBarAddTab(tab);
		return tab;
	}

	public ActionBar.Tab getTab(int position) {
		return mTabs.get(position);
	}

	/**
	 * Shows the page of the tab; smoothScroll slides to it.
	 */
	public void selectTab(int position, boolean smoothScroll) {
		mViewPager.setCurrentItem(position, smoothScroll);
		selectActionBarTab(position);
	}

	public ViewPager getViewPager() {
		return mViewPager;
	}

	/**
	 * With swiping off, pages change only through the tabs.
	 */
	public void setSwipeEnabled(boolean enabled) {
		mViewPager.swipeEnabled = enabled;
	}

	/**
	 * Called when the page at position has its fragment, new or restored. Override to keep it.
	 */
	public void onFragmentInstantiated(int position, MFFragment fragment) {
		app.logVerbose("%s: page %d is %s", getClass().getSimpleName(), position, fragment.getClass().getSimpleName());
	}

	/**
	 * Called when another page is shown. Override to react.
	 */
	public void onTabChange(int newTab) {
		app.logVerbose("%s: tab %d", getClass().getSimpleName(), newTab);
	}

	private void selectActionBarTab(int position) {
		// In standard navigation the tabs are not shown and cannot be selected.
		if (actionBarGetNavigationMode() == NavigationMode.Tabs && actionBarGetSelectedTabPosition() != position) {
			actionBarSetSelectedNavigationItem(position);
		}
	}

	/* ActionBar.TabListener */

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		int position = mTabs.indexOf(tab);
		if (position >= 0 && mViewPager.getCurrentItem() != position) {
			mViewPager.setCurrentItem(position);
		}
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
		// The pager shows the newly selected tab's page in onTabSelected.
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
		// The tab's page is already shown.
	}

	/* ViewPager.OnPageChangeListener */

	@Override
	public void onPageSelected(int position) {
		selectActionBarTab(position);
		onTabChange(position);
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		// Only the selected page matters here.
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		// Only the selected page matters here.
	}

	private static class TabInfo {
		final Class<? extends MFFragment> fragmentClass;
		final Bundle args;

		TabInfo(Class<? extends MFFragment> fragmentClass, Bundle args) {
			this.fragmentClass = fragmentClass;
			this.args = args;
		}
	}

	private class TabsAdapter extends FragmentPagerAdapter {
		TabsAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			TabInfo info = mTabInfos.get(position);
			return Fragment.instantiate(MFTabActivity.this, info.fragmentClass.getName(), info.args);
		}

		@Override
		public int getCount() {
			return mTabInfos.size();
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			Object fragment = super.instantiateItem(container, position);
			onFragmentInstantiated(position, (MFFragment) fragment);
			return fragment;
		}
	}

	/**
	 * ViewPager whose swiping can be turned off.
	 */
	private static class SwipeViewPager extends ViewPager {
		boolean swipeEnabled = true;

		SwipeViewPager(Context context) {
			super(context);
		}

		@Override
		public boolean onInterceptTouchEvent(MotionEvent event) {
			return swipeEnabled && super.onInterceptTouchEvent(event);
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			return swipeEnabled && super.onTouchEvent(event);
		}
	}
}
