/*
 * Base class for dashboard pages that behave as one tap target inside a vertical pager. app comes
 * from the constructor or is filled from the activity later. setTouchableView puts a touch
 * listener on a view. The listener highlights the page on down and drops the tap once the finger
 * moves past a threshold. On up it runs clickAction 100 ms later unless the pager reports a click.
 * The listener repaints outerLayout, so a subclass must set outerLayout before touches arrive, and
 * each subclass supplies clickAction.
 */
package com.weltenex.dashboard_swipe.fragments;

import android.graphics.Color;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.weltenex.WelteNexApplication;
import com.weltenex.R;
import com.weltenex.dashboard_swipe.SwipableDashboardActivity;
import com.weltenex.vertical_viewpager.VerticalViewPager;

public abstract class ClickableDashFragment extends Fragment {


	WelteNexApplication app;
	ViewGroup outerLayout;
    Handler handler = new Handler();

	public ClickableDashFragment() {


		try {
			// Before the fragment is attached getActivity() returns null, so this normally ends in
			// the caught exception and app is filled later.
			app = (WelteNexApplication) getActivity().getApplication();
		} catch (Exception e) {
			
		}
	}
	public ClickableDashFragment(WelteNexApplication app) {

		
		this.app = app;
		
		// A retained instance survives configuration changes, so the app passed in here is kept.
		setRetainInstance(true);
		
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		if (app == null) {

			// A fallback for instances made with the no-argument constructor.
			app = (WelteNexApplication) getActivity().getApplication();
		}
	
	}
	
	

	public void setTouchableView(View layout) {
        layout.setOnTouchListener(new View.OnTouchListener() {

            float eventX = 0;
            float eventY = 0;
            boolean registeringTouch = false;

            // Computed once when the listener is made, from the static pager height, e.g. a height
            // of 900 gives a 30 px threshold.
            float triggerDistance = SwipableDashboardActivity.viewPagerHeight / 30;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    outerLayout.setBackgroundColor(Color.parseColor("#BB333333"));
                    Log.i("", "subtitle: DOWN");
                    registeringTouch = true;
                    eventX = event.getX();
                    eventY = event.getY();
                } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    // Movement past the threshold on either axis turns the event into CANCEL and
                    // clears registeringTouch, so the later UP starts no click.
                    Log.i("", "subtitle: MOVE");
                    //check if the touch moved beyond the threshold
                    if ((Math.abs(eventX - event.getX()) > triggerDistance) || (Math.abs(eventY - event.getY()) > triggerDistance)) {
                        //ACTION_CANCEL will let the parent 'take over'.
                        event.setAction(MotionEvent.ACTION_CANCEL);

                        outerLayout.setBackgroundColor(getResources().getColor(R.color.dash_transp_grey));

                        registeringTouch = false;
                    }

                } else {
                    Log.i("", "subtitle: SOMETHING");
                }

                // Because the action may have been rewritten just above, this branch also resets
                // the highlight for a moved touch in the same call.
                if (event.getAction() == MotionEvent.ACTION_CANCEL) {

                    outerLayout.setBackgroundColor(getResources().getColor(R.color.dash_transp_grey));

                    Log.i("", "subtitle: CANCEL");
                }
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    outerLayout.setBackgroundColor(getResources().getColor(R.color.dash_transp_grey));

                    if (registeringTouch) {
                        // The click runs 100 ms later on this fragment's handler and is skipped if
                        // VerticalViewPager has set pagerClicked by then.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (!VerticalViewPager.getInstance().pagerClicked) {
                                    clickAction();
                                }
                            }
                        }, 100);
                    }
                }


                // Returning true for every event keeps the MOVE and UP events of the gesture
                // coming to this view.
                return true;
            }
        });

	}
	
	
	public abstract void clickAction();

}
