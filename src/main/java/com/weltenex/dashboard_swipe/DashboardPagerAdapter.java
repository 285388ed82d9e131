/*
 * Supplies the vertical pager with one full-size background image per dashboard module, in the
 * order held in the static moduleIds array. The constructor replaces that array with the order
 * from the app's dashboard content, so getCount and getModuleId both follow it, and the activity
 * uses getModuleId to choose which loader fills a page. Each image forwards clicks to the
 * activity's active loader title action when the pager reports a click. Pages are inserted at
 * index 0 and removed in destroyItem, and the view itself is the page key.
 */
package com.weltenex.dashboard_swipe;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.weltenex.R;
import com.weltenex.vertical_viewpager.PagerAdapter;
import com.weltenex.vertical_viewpager.VerticalViewPager;

public class DashboardPagerAdapter extends PagerAdapter {

	/**
	 * Default order, static so every adapter instance shares it; the constructor overwrites it, so
	 * page 1 maps to module 6 only until then.
	 */
	public static int[] moduleIds = new int[] {0,6,2,4,1,3,5};
	/**
	 * Cloned at class initialisation, so it keeps the default order even after a constructor
	 * replaces moduleIds.
	 */
	public static int[] originalModuleIds = moduleIds.clone();
	int screenWidth;
	LayoutInflater inflater;
	SwipableDashboardActivity mContext;

	public DashboardPagerAdapter(SwipableDashboardActivity context){
		mContext = context;
		inflater = LayoutInflater.from(mContext);
		screenWidth = mContext.getResources().getDisplayMetrics().widthPixels;
		// Assigned to the static field, so building a new adapter changes the order seen by every
		// existing instance too.
		moduleIds = context.app.content.dashboard.getSwipableDashboardOrder();
	}

	@Override
	public int getCount() {
		return moduleIds.length;
	}

	/**
	 * Position must be in 0..length-1, otherwise an ArrayIndexOutOfBoundsException is thrown.
	 */
	public int getModuleId(int pagePosition){
		return moduleIds[pagePosition];
	}

	@Override
	public Object instantiateItem(View container, int position) {
		ImageView layout = (ImageView) inflater.inflate(R.layout.item_swipdash_image, null);

		layout.setTag("dash_image");
		try {

			try {
				// Any exception here, including a bad position or a failed image load, is logged
				// by the catches below and leaves the image empty. An id with no case also leaves
				// it unset.
				switch (getModuleId(position)){
				case ModuleIds.MODULE_DIET:
					layout.setImageResource(R.drawable.bg_kost);
					break;
				case ModuleIds.MODULE_COMPETIION:
					layout.setImageResource(R.drawable.bg_konkurrence);
					break;
				case ModuleIds.MODULE_EXERCISE:
					layout.setImageResource(R.drawable.bg_motion);
					break;
				case ModuleIds.MODULE_OVERVIEW:
					layout.setImageResource(R.drawable.bg_overview_frontpage);
					break;
				case ModuleIds.MODULE_SMOKING:
					layout.setImageResource(R.drawable.bg_rygestop);
					break;
				case ModuleIds.MODULE_WELLBEING:
					layout.setImageResource(R.drawable.bg_velvaere);
					break;
				case ModuleIds.MODULE_WEEK:
					layout.setImageResource(R.drawable.bg_ugen);
					break;
				}
			} catch (OutOfMemoryError e) {Log.e("","",e);
			} catch (Error e) {Log.e("","",e);
			} catch (Exception e) {Log.e("","",e);
			} catch (Throwable e) {Log.e("","",e);}

			layout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Acts only when the shared pager instance flags the touch as a click and the
					// activity has a loader for the current page.
					if(VerticalViewPager.getInstance().pagerClicked){
						if(mContext.activeLoader != null){
							mContext.activeLoader.runTitleClickAction();
						}
					}
				}
			});

			((VerticalViewPager)container).addView(layout, 0);
		} catch (Error e){
			Log.e("", "", e);
		} catch (Exception e){
			Log.e("", "", e);
		}

		return layout;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// The page key is the ImageView that instantiateItem returned, so identity comparison is
		// enough.
		return view == ((View) object);
	}

	@Override
	public void destroyItem(View container, int position, Object object) {
		((VerticalViewPager) container).removeView((View) object);
	}


}
