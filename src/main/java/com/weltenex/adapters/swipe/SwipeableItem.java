package com.weltenex.adapters.swipe;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * One row of a SwipeableAdapter: a main view and the views that a swipe to the left brings in
 * from the right, each known by an id of the item's own choosing.
 */
public abstract class SwipeableItem {

	private final List<Integer> viewIds = new ArrayList<Integer>();

	private int currentPosition = 0;

	protected SwipeableItem(int mainViewId) {
		viewIds.add(mainViewId);
	}

	/**
	 * Adds a view after the ones already there.
	 */
	public void addSwipeRightView(int viewId) {
		viewIds.add(viewId);
	}

	public int getViewCount() {
		return viewIds.size();
	}

	/**
	 * The id of the view at a page position, or -1 when there is none.
	 */
	public int getViewId(int pagePosition) {
		if (pagePosition < 0 || pagePosition >= viewIds.size()) {
			return -1;
		}
		return viewIds.get(pagePosition);
	}

	/**
	 * The page position shown, 0 being the main view.
	 */
	public int getCurrentPosition() {
		return currentPosition;
	}

	void setCurrentPosition(int position) {
		currentPosition = position;
	}

	/**
	 * Builds the view with the given id, for a page in parent.
	 */
	public abstract View createView(int viewId, ViewGroup parent, LayoutInflater inflater);
}
