package com.weltenex.vertical_viewpager;

import android.view.View;

/**
 * Supplies the pages of a VerticalViewPager. The pager asks for a page when it comes within the
 * offscreen limit of the shown page and hands it back to destroyItem when it leaves that range.
 * The object returned by instantiateItem is the page's key; isViewFromObject ties a child view of
 * the pager to that key.
 */
public abstract class PagerAdapter {

	/**
	 * Number of pages. Page i is laid out at scroll offset height * i.
	 */
	public abstract int getCount();

	/**
	 * Creates the page for the given position and adds its view to the container.
	 */
	public abstract Object instantiateItem(View container, int position);

	public abstract boolean isViewFromObject(View view, Object object);

	/**
	 * Removes the page for the given position from the container.
	 */
	public abstract void destroyItem(View container, int position, Object object);
}
