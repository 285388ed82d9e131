// Stand-in for the SlidingMenu library (com.slidingmenu.lib.SlidingMenu, jfeinstein10/SlidingMenu,
// ActionBarSherlock build), which no registry serves. Only the members the app calls: a menu
// behind the content (left, or left and right) that is shown by moving the content aside. No animation.
package com.slidingmenu.lib;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {

	/** Only the left menu */
	public static final int LEFT = 0;
	/** A left menu and a right (secondary) menu */
	public static final int LEFT_RIGHT = 2;

	/** The content can be dragged aside from its edge */
	public static final int TOUCHMODE_MARGIN = 0;
	/** The content can not be dragged aside */
	public static final int TOUCHMODE_NONE = 2;

	private static final int STATE_CONTENT = 0;
	private static final int STATE_MENU = 1;
	private static final int STATE_SECONDARY = 2;

	/** Width of the edge that starts a drag in TOUCHMODE_MARGIN, in dp */
	private static final int MARGIN_DP = 48;
	/** Part of the width the menus take */
	private static final float DEFAULT_MENU_PART = 0.8f;
	/** Shadow width when the drawable has none of its own, in dp */
	private static final int DEFAULT_SHADOW_DP = 8;

	private final FrameLayout mMenu;
	private final FrameLayout mSecondaryMenu;
	private final FrameLayout mAbove;

	private int mMode = LEFT;
	private int mTouchModeAbove = TOUCHMODE_MARGIN;
	private boolean mSlidingEnabled = true;
	private int mState = STATE_CONTENT;

	private int mMenuWidth = 0;

	private Drawable mSecondaryShadow;

	// touch tracking
	private final int mTouchSlop;
	private float mDownX;
	private float mDownY;
	private float mStartTranslation;
	private boolean mDragging = false;
	private boolean mTracking = false;
	private boolean mTapToClose = false;

	public SlidingMenu(Context context) {
		this(context, null);
	}

	public SlidingMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

		mMenu = new FrameLayout(context);
		mMenu.setVisibility(View.INVISIBLE);
		addView(mMenu, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.LEFT));

		mSecondaryMenu = new FrameLayout(context);
		mSecondaryMenu.setVisibility(View.INVISIBLE);
		addView(mSecondaryMenu, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.RIGHT));

		mAbove = new FrameLayout(context);
		// The content hides the menus behind it, so it gets the window background.
		TypedArray a = context.getTheme().obtainStyledAttributes(new int[] { android.R.attr.windowBackground });
		Drawable background = a.getDrawable(0);
		a.recycle();
		if (background != null) {
			mAbove.setBackgroundDrawable(background);
		}
		addView(mAbove, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		setWillNotDraw(false);
	}

	//region content and menus

	/** Sets the view above the menus (the activity's content) */
	public void setContent(View view) {
		setContent(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	public void setContent(View view, ViewGroup.LayoutParams params) {
		mAbove.removeAllViews();
		if (view != null) {
			if (view.getParent() instanceof ViewGroup) {
				((ViewGroup) view.getParent()).removeView(view);
			}
			mAbove.addView(view, params);
		}
	}

	public void setMenu(View view) {
		putInto(mMenu, view);
	}

	public void setSecondaryMenu(int layoutRes) {
		setSecondaryMenu(LayoutInflater.from(getContext()).inflate(layoutRes, mSecondaryMenu, false));
	}

	/** A null view removes the secondary menu */
	public void setSecondaryMenu(View view) {
		putInto(mSecondaryMenu, view);
		if (view == null && mState == STATE_SECONDARY) {
			showContent();
		}
	}

	private void putInto(FrameLayout container, View view) {
		container.removeAllViews();
		if (view != null) {
			if (view.getParent() instanceof ViewGroup) {
				((ViewGroup) view.getParent()).removeView(view);
			}
			ViewGroup.LayoutParams lp = view.getLayoutParams();
			container.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					lp != null ? lp.height : ViewGroup.LayoutParams.MATCH_PARENT));
		}
	}

	//endregion

	//region settings

	public void setMode(int mode) {
		if (mode != LEFT && mode != LEFT_RIGHT) {
			throw new IllegalStateException("SlidingMenu mode must be LEFT or LEFT_RIGHT");
		}
		mMode = mode;
		// The right menu is closed when the new mode lacks it.
		if (mState == STATE_SECONDARY && !hasRightMenu()) {
			showContent();
		}
	}

	public void setTouchModeAbove(int touchMode) {
		if (touchMode != TOUCHMODE_MARGIN && touchMode != TOUCHMODE_NONE) {
			throw new IllegalStateException("TouchMode must be set to either TOUCHMODE_MARGIN or TOUCHMODE_NONE.");
		}
		mTouchModeAbove = touchMode;
	}

	/** Turns dragging the content aside by touch on or off; the show methods still work */
	public void setSlidingEnabled(boolean enabled) {
		mSlidingEnabled = enabled;
	}

	/** Drawn along the right edge of the content while the right menu is shown */
	public void setSecondaryShadowDrawable(int drawableRes) {
		mSecondaryShadow = getResources().getDrawable(drawableRes);
		invalidate();
	}

	//endregion

	//region showing

	/** Shows the content if a menu is shown, else the left menu */
	public void toggle() {
		setState(isMenuShowing() ? STATE_CONTENT : STATE_MENU);
	}

	public void showContent() {
		showContent(true);
	}

	/** There is no animation, so animate makes no difference */
	public void showContent(boolean animate) {
		setState(STATE_CONTENT);
	}

	public void showSecondaryMenu() {
		if (hasRightMenu()) {
			setState(STATE_SECONDARY);
		}
	}

	/** True while the left or the right menu is shown */
	public boolean isMenuShowing() {
		return mState != STATE_CONTENT;
	}

	private boolean hasRightMenu() {
		return mMode == LEFT_RIGHT;
	}

	private void setState(int state) {
		mState = state;
		applyTranslation(targetTranslation(state));
	}

	private float targetTranslation(int state) {
		switch (state) {
			case STATE_MENU:
				return mMenuWidth;
			case STATE_SECONDARY:
				return -mMenuWidth;
			default:
				return 0f;
		}
	}

	private void applyTranslation(float translation) {
		mAbove.setTranslationX(translation);
		mMenu.setVisibility(translation > 0 ? View.VISIBLE : View.INVISIBLE);
		mSecondaryMenu.setVisibility(translation < 0 ? View.VISIBLE : View.INVISIBLE);
		invalidate();
	}

	//endregion

	//region layout and drawing

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int menuWidth = (int) (width * DEFAULT_MENU_PART);
		mMenu.getLayoutParams().width = menuWidth;
		mSecondaryMenu.getLayoutParams().width = menuWidth;
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if (menuWidth != mMenuWidth) {
			mMenuWidth = menuWidth;
			if (!mDragging) {
				mAbove.setTranslationX(targetTranslation(mState));
			}
		}
	}

	@Override
	protected void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		requestLayout();
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		float tx = mAbove.getTranslationX();
		if (tx < 0 && mSecondaryShadow != null) {
			int w = shadowWidth(mSecondaryShadow);
			int left = getWidth() + (int) tx;
			mSecondaryShadow.setBounds(left, 0, left + w, getHeight());
			mSecondaryShadow.draw(canvas);
		}
	}

	private int shadowWidth(Drawable d) {
		if (d.getIntrinsicWidth() > 0) return d.getIntrinsicWidth();
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, DEFAULT_SHADOW_DP, getResources().getDisplayMetrics());
	}

	//endregion

	//region touch

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				mDownX = ev.getX();
				mDownY = ev.getY();
				mStartTranslation = mAbove.getTranslationX();
				mDragging = false;
				mTapToClose = isMenuShowing() && isOnContent(ev.getX());
				mTracking = mTapToClose || canStartDrag(ev.getX());
				// A tap on the content part still seen closes the menu.
				return mTapToClose;
			case MotionEvent.ACTION_MOVE:
				if (mTracking && !mDragging && startsHorizontalDrag(ev)) {
					mDragging = true;
					return true;
				}
				return false;
			default:
				return false;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!mTracking) {
			return false;
		}
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				return true;
			case MotionEvent.ACTION_MOVE:
				if (!mDragging && startsHorizontalDrag(ev)) {
					mDragging = true;
				}
				if (mDragging) {
					applyTranslation(clampTranslation(mStartTranslation + ev.getX() - mDownX));
				}
				return true;
			case MotionEvent.ACTION_UP:
				if (mDragging) {
					settle();
				} else if (mTapToClose) {
					showContent();
				}
				mDragging = false;
				mTracking = false;
				return true;
			case MotionEvent.ACTION_CANCEL:
				mDragging = false;
				mTracking = false;
				setState(mState);
				return true;
			default:
				return true;
		}
	}

	private boolean isOnContent(float x) {
		float tx = mAbove.getTranslationX();
		return tx > 0 ? x >= tx : x <= getWidth() + tx;
	}

	private boolean canStartDrag(float x) {
		if (!mSlidingEnabled || mTouchModeAbove == TOUCHMODE_NONE) {
			return false;
		}
		if (isMenuShowing()) {
			return true;
		}
		int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, MARGIN_DP, getResources().getDisplayMetrics());
		return x <= margin || (hasRightMenu() && x >= getWidth() - margin);
	}

	private boolean startsHorizontalDrag(MotionEvent ev) {
		if (!mSlidingEnabled || mTouchModeAbove == TOUCHMODE_NONE) {
			return false;
		}
		float dx = ev.getX() - mDownX;
		float dy = ev.getY() - mDownY;
		return Math.abs(dx) > mTouchSlop && Math.abs(dx) > Math.abs(dy);
	}

	private float clampTranslation(float t) {
		float max = mMenuWidth;
		float min = hasRightMenu() ? -mMenuWidth : 0;
		return Math.max(min, Math.min(max, t));
	}

	/** After a drag, the side past half of the menu width wins */
	private void settle() {
		float t = mAbove.getTranslationX();
		if (t > mMenuWidth / 2f) {
			setState(STATE_MENU);
		} else if (t < -mMenuWidth / 2f) {
			setState(STATE_SECONDARY);
		} else {
			setState(STATE_CONTENT);
		}
	}

	//endregion
}
