// Stand-in for the SlidingMenu library's com.slidingmenu.lib.app.SlidingFragmentActivity
// (jfeinstein10/SlidingMenu, ActionBarSherlock build), which no registry serves. Only the members
// the app calls: an ActionBarSherlock fragment activity whose content sits above a SlidingMenu.
package com.slidingmenu.lib.app;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.slidingmenu.lib.SlidingMenu;

public class SlidingFragmentActivity extends SherlockFragmentActivity {

	private SlidingMenu mSlidingMenu;
	/** True once the sliding menu is the window's content view */
	private boolean mAttached = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mSlidingMenu = new SlidingMenu(this);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		if (!mAttached) {
			// No setContentView was called: whatever the window's content holds goes above the menu.
			ViewGroup contentParent = (ViewGroup) getWindow().getDecorView().findViewById(android.R.id.content);
			View content;
			if (contentParent.getChildCount() == 1) {
				content = contentParent.getChildAt(0);
				contentParent.removeView(content);
			} else {
				FrameLayout holder = new FrameLayout(this);
				while (contentParent.getChildCount() > 0) {
					View child = contentParent.getChildAt(0);
					contentParent.removeView(child);
					holder.addView(child);
				}
				content = holder;
			}
			mSlidingMenu.setContent(content);
			attach();
		}
	}

	private void attach() {
		mAttached = true;
		super.setContentView(mSlidingMenu, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	@Override
	public void setContentView(int layoutResID) {
		setContentView(getLayoutInflater().inflate(layoutResID, null));
	}

	@Override
	public void setContentView(View v) {
		setContentView(v, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	/** The view goes above the sliding menu, which is the window's content */
	@Override
	public void setContentView(View v, LayoutParams params) {
		if (!mAttached) {
			attach();
		}
		mSlidingMenu.setContent(v, params);
	}

	public void setBehindContentView(int layoutResID) {
		setBehindContentView(getLayoutInflater().inflate(layoutResID, null));
	}

	public void setBehindContentView(View v) {
		setBehindContentView(v, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setBehindContentView(View v, LayoutParams params) {
		v.setLayoutParams(params);
		mSlidingMenu.setMenu(v);
	}

	/** Also finds views in the menus while they are not yet in the window */
	@Override
	public View findViewById(int id) {
		View v = super.findViewById(id);
		if (v == null && mSlidingMenu != null) {
			v = mSlidingMenu.findViewById(id);
		}
		return v;
	}

	public SlidingMenu getSlidingMenu() {
		return mSlidingMenu;
	}

	public void toggle() {
		mSlidingMenu.toggle();
	}

	/** Back closes an open menu first */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && mSlidingMenu != null && mSlidingMenu.isMenuShowing()) {
			mSlidingMenu.showContent();
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}
}
