package com.weltenex.dashboard_swipe.views;

import android.view.MotionEvent;

/**
 * A view that hands a touch event on to other views besides the normal dispatch.
 */
public interface TouchDispatcher {

	void dispatchTouches(MotionEvent event);
}
