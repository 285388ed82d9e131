/*
 * Layout that hands each touch event it intercepts to every one of its children directly, so all
 * children get the gesture wherever it lands.
 */
package com.weltenex.dashboard_swipe.views;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.widget.RelativeLayout;

import com.weltenex.vertical_viewpager.VerticalViewPager;

public class DashRootView extends RelativeLayout implements OnTouchListener, TouchDispatcher {

    public DashRootView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public DashRootView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DashRootView(Context context) {
        super(context);
        init();
    }

    private void init() {

        setOnTouchListener(this);
    }

    /**
     * Returning false lets normal dispatch continue after the forwarding.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        dispatchTouches(ev);
        return false;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Consuming the event keeps this view as the target for the rest of a gesture that no
        // child takes.
        return true;
    }

    @Override
    public void dispatchTouches(MotionEvent event) {
        for (int i = 0; i < getChildCount(); i++){
            Log.i("TOUCH_MYSTERY", "touch of child");
            View child = getChildAt(i);
            MotionEvent childEvent = MotionEvent.obtain(event);
            // Moves the copy into the child's coordinates: with no scroll, a child at left 100
            // receives x 150 as x 50.
            childEvent.offsetLocation(getScrollX() - child.getLeft(), getScrollY() - child.getTop());
            child.dispatchTouchEvent(childEvent);
            // Each copy made by obtain is recycled right after its child has handled it.
            childEvent.recycle();
        }
    }

    public void setViewPager(VerticalViewPager vp) {

    }
}
