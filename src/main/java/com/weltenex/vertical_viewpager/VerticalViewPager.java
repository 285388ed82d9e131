package com.weltenex.vertical_viewpager;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.Scroller;

import com.weltenex.WelteNexApplication;

/**
 * A pager whose pages are stacked vertically, one page per pager height. Dragging up or down
 * moves between them and a release settles on the nearest page, or on the next one after a
 * fling.
 * The support library's ViewPager is not used: it scrolls sideways, while the dashboard reads the
 * vertical offset through getScrollY() (final in View). Here page i starts at scroll offset
 * height * i.
 * pagerClicked tells the views above the pager whether the pager took the last touch for itself:
 * it is true when the touch became a drag of the pager, or when it was a tap that reached the
 * pager itself rather than a view lying above it.
 */
public class VerticalViewPager extends ViewGroup {

	public interface OnPageChangeListener {
		void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);

		void onPageSelected(int position);

		void onPageScrollStateChanged(int state);
	}

	public static final int SCROLL_STATE_IDLE = 0;
	public static final int SCROLL_STATE_DRAGGING = 1;
	public static final int SCROLL_STATE_SETTLING = 2;

	/**
	 * At least the pages next to the shown one are kept, since a drag shows two pages at once.
	 */
	private static final int MIN_OFFSCREEN_PAGES = 1;
	private static final int MAX_SETTLE_DURATION = 600;
	private static final int MIN_FLING_VELOCITY_DP = 400;
	private static final int MIN_FLING_DISTANCE_DP = 25;

	private static VerticalViewPager sInstance;

	public static VerticalViewPager getInstance() {
		return sInstance;
	}

	public static void setInstance(VerticalViewPager pager) {
		sInstance = pager;
	}

	public boolean pagerClicked = false;

	private PagerAdapter mAdapter;
	private OnPageChangeListener mListener;
	private final SparseArray<Object> mItems = new SparseArray<Object>();
	private int mCurItem = 0;
	private int mOffscreenPageLimit = MIN_OFFSCREEN_PAGES;
	private int mScrollState = SCROLL_STATE_IDLE;

	private Scroller mScroller;
	private VelocityTracker mVelocityTracker;
	private int mTouchSlop;
	private int mMinimumVelocity;
	private int mMaximumVelocity;
	private int mFlingDistance;
	private boolean mIsBeingDragged = false;
	private float mInitialMotionY;
	private float mLastMotionX;
	private float mLastMotionY;

	/**
	 * Time and action of the last event taken in, to know the same event when it comes a second
	 * time.
	 */
	private long mLastEventTime = -1;
	private int mLastAction = -1;

	private final Runnable mSettleRunnable = new Runnable() {
		@Override
		public void run() {
			if (mScroller.computeScrollOffset()) {
				scrollTo(0, mScroller.getCurrY());
				postOnAnimation(this);
			} else {
				scrollTo(0, mScroller.getFinalY());
				setScrollState(SCROLL_STATE_IDLE);
				populate();
			}
		}
	};

	public VerticalViewPager(Context context) {
		super(context);
		init(context);
	}

	public VerticalViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		mScroller = new Scroller(context, new DecelerateInterpolator());
		final ViewConfiguration configuration = ViewConfiguration.get(context);
		final float density = context.getResources().getDisplayMetrics().density;
		mTouchSlop = configuration.getScaledTouchSlop();
		mMinimumVelocity = (int) (MIN_FLING_VELOCITY_DP * density);
		mMaximumVelocity = configuration.getScaledMaximumFlingVelocity();
		mFlingDistance = (int) (MIN_FLING_DISTANCE_DP * density);
	}

	public void setAdapter(PagerAdapter adapter) {
		if (mAdapter != null) {
			for (int i = 0; i < mItems.size(); i++) {
				mAdapter.destroyItem(this, mItems.keyAt(i), mItems.valueAt(i));
			}
			mItems.clear();
			removeAllViews();
			mScroller.abortAnimation();
			removeCallbacks(mSettleRunnable);
			mCurItem = 0;
			scrollTo(0, 0);
		}
		mAdapter = adapter;
		populate();
		requestLayout();
	}

	public PagerAdapter getAdapter() {
		return mAdapter;
	}

	public void setOnPageChangeListener(OnPageChangeListener listener) {
		mListener = listener;
	}

	/**
	 * Values below 1 are raised to 1.
	 */
	public void setOffscreenPageLimit(int limit) {
		if (limit < MIN_OFFSCREEN_PAGES) {
			WelteNexApplication.LogDebug("VerticalViewPager: offscreen limit %d raised to %d", limit, MIN_OFFSCREEN_PAGES);
			limit = MIN_OFFSCREEN_PAGES;
		}
		if (limit != mOffscreenPageLimit) {
			mOffscreenPageLimit = limit;
			populate();
		}
	}

	public int getCurrentItem() {
		return mCurItem;
	}

	/**
	 * Jumps to the page at once, without an animation.
	 */
	public void setCurrentItem(int item) {
		if (mAdapter == null || mAdapter.getCount() == 0) {
			return;
		}
		item = clampPage(item);
		mScroller.abortAnimation();
		removeCallbacks(mSettleRunnable);
		final boolean changed = item != mCurItem;
		mCurItem = item;
		scrollTo(0, item * getPageHeight());
		setScrollState(SCROLL_STATE_IDLE);
		populate();
		if (changed && mListener != null) {
			mListener.onPageSelected(item);
		}
	}

	private int clampPage(int item) {
		final int count = mAdapter == null ? 0 : mAdapter.getCount();
		if (item >= count) {
			item = count - 1;
		}
		if (item < 0) {
			item = 0;
		}
		return item;
	}

	private int getPageHeight() {
		return getHeight() - getPaddingTop() - getPaddingBottom();
	}

	private int getMaxScrollY() {
		final int count = mAdapter == null ? 0 : mAdapter.getCount();
		return Math.max(0, (count - 1) * getPageHeight());
	}

	private void setScrollState(int state) {
		if (mScrollState != state) {
			mScrollState = state;
			if (mListener != null) {
				mListener.onPageScrollStateChanged(state);
			}
		}
	}

	/**
	 * Keeps the pages from the one nearest the scroll offset, and the current one, out to the
	 * offscreen limit; the others are handed back to the adapter.
	 */
	void populate() {
		if (mAdapter == null) {
			return;
		}
		final int count = mAdapter.getCount();
		final int pageHeight = getPageHeight();
		final int scrolledPage = pageHeight > 0 ? getScrollY() / pageHeight : mCurItem;
		final int start = Math.max(0, Math.min(scrolledPage, mCurItem) - mOffscreenPageLimit);
		final int end = Math.min(count - 1, Math.max(scrolledPage + 1, mCurItem) + mOffscreenPageLimit);

		for (int i = mItems.size() - 1; i >= 0; i--) {
			final int position = mItems.keyAt(i);
			if (position < start || position > end || position >= count) {
				final Object object = mItems.valueAt(i);
				mItems.removeAt(i);
				mAdapter.destroyItem(this, position, object);
			}
		}
		for (int position = start; position <= end; position++) {
			if (mItems.indexOfKey(position) < 0) {
				mItems.put(position, mAdapter.instantiateItem(this, position));
			}
		}
	}

	private int positionForChild(View child) {
		for (int i = 0; i < mItems.size(); i++) {
			if (mAdapter.isViewFromObject(child, mItems.valueAt(i))) {
				return mItems.keyAt(i);
			}
		}
		return -1;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), getDefaultSize(0, heightMeasureSpec));
		final int childWidth = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
		final int childHeight = getMeasuredHeight() - getPaddingTop() - getPaddingBottom();
		final int widthSpec = MeasureSpec.makeMeasureSpec(Math.max(0, childWidth), MeasureSpec.EXACTLY);
		final int heightSpec = MeasureSpec.makeMeasureSpec(Math.max(0, childHeight), MeasureSpec.EXACTLY);
		for (int i = 0; i < getChildCount(); i++) {
			final View child = getChildAt(i);
			if (child.getVisibility() != GONE) {
				child.measure(widthSpec, heightSpec);
			}
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		final int pageHeight = getPageHeight();
		for (int i = 0; i < getChildCount(); i++) {
			final View child = getChildAt(i);
			final int position = positionForChild(child);
			if (child.getVisibility() == GONE || position < 0) {
				continue;
			}
			final int top = getPaddingTop() + position * pageHeight;
			child.layout(getPaddingLeft(), top, getPaddingLeft() + child.getMeasuredWidth(), top + child.getMeasuredHeight());
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (h != oldh) {
			// Keep the current page in view when the height changes, e.g. on the first layout.
			mScroller.abortAnimation();
			removeCallbacks(mSettleRunnable);
			scrollTo(0, mCurItem * getPageHeight());
			setScrollState(SCROLL_STATE_IDLE);
		}
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		final int pageHeight = getPageHeight();
		if (pageHeight <= 0) {
			return;
		}
		final int position = t / pageHeight;
		final int offsetPixels = t - position * pageHeight;
		if (mListener != null) {
			mListener.onPageScrolled(position, (float) offsetPixels / pageHeight, offsetPixels);
		}
		if (mIsBeingDragged || mScrollState == SCROLL_STATE_SETTLING) {
			populate();
		}
	}

	/**
	 * DashRootView hands every touch to the pager first, and the normal dispatch then hands it
	 * the same event again when no view above the pager took the touch. That second delivery is
	 * not handled again; its ACTION_DOWN marks a tap on the pager itself. Keeping it means the
	 * rest of the gesture still comes through the root.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		final int action = ev.getActionMasked();
		if (ev.getEventTime() == mLastEventTime && action == mLastAction) {
			if (action == MotionEvent.ACTION_DOWN) {
				pagerClicked = true;
			}
			return true;
		}
		mLastEventTime = ev.getEventTime();
		mLastAction = action;
		if (action == MotionEvent.ACTION_DOWN) {
			pagerClicked = false;
		}
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (mAdapter == null || mAdapter.getCount() == 0) {
			return false;
		}
		final int action = ev.getActionMasked();
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			startTracking(ev);
			if (mScrollState == SCROLL_STATE_SETTLING) {
				// A touch while settling catches the pages where they are.
				mScroller.abortAnimation();
				removeCallbacks(mSettleRunnable);
				startDrag();
			}
			break;
		case MotionEvent.ACTION_MOVE:
			trackVelocity(ev);
			if (!mIsBeingDragged) {
				final float dy = Math.abs(ev.getY() - mInitialMotionY);
				final float dx = Math.abs(ev.getX() - mLastMotionX);
				if (dy > mTouchSlop && dy > dx) {
					startDrag();
					mLastMotionY = ev.getY();
				}
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			endDrag();
			break;
		}
		return mIsBeingDragged;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mAdapter == null || mAdapter.getCount() == 0) {
			return false;
		}
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			startTracking(ev);
			mScroller.abortAnimation();
			removeCallbacks(mSettleRunnable);
			break;
		case MotionEvent.ACTION_MOVE:
			trackVelocity(ev);
			if (!mIsBeingDragged && Math.abs(ev.getY() - mInitialMotionY) > mTouchSlop) {
				startDrag();
			}
			if (mIsBeingDragged) {
				final float y = ev.getY();
				final int newScrollY = (int) Math.max(0, Math.min(getMaxScrollY(), getScrollY() + (mLastMotionY - y)));
				mLastMotionY = y;
				scrollTo(0, newScrollY);
			}
			break;
		case MotionEvent.ACTION_UP:
			if (mIsBeingDragged) {
				trackVelocity(ev);
				mVelocityTracker.computeCurrentVelocity(1000, mMaximumVelocity);
				final float velocity = mVelocityTracker.getYVelocity();
				final int totalDelta = (int) (ev.getY() - mInitialMotionY);
				settleOn(determineTargetPage(velocity, totalDelta), velocity);
			} else {
				settleOn(mCurItem, 0);
			}
			endDrag();
			break;
		case MotionEvent.ACTION_CANCEL:
			if (mIsBeingDragged) {
				settleOn(determineTargetPage(0, 0), 0);
			}
			endDrag();
			break;
		}
		return true;
	}

	private void startTracking(MotionEvent ev) {
		mInitialMotionY = mLastMotionY = ev.getY();
		mLastMotionX = ev.getX();
		mIsBeingDragged = false;
		if (mVelocityTracker != null) {
			mVelocityTracker.clear();
		}
		trackVelocity(ev);
	}

	private void trackVelocity(MotionEvent ev) {
		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(ev);
	}

	/**
	 * The parent is not asked to stop intercepting: DashRootView passes the touches on to the
	 * pager from its onInterceptTouchEvent.
	 */
	private void startDrag() {
		mIsBeingDragged = true;
		pagerClicked = true;
		setScrollState(SCROLL_STATE_DRAGGING);
	}

	private void endDrag() {
		mIsBeingDragged = false;
		if (mVelocityTracker != null) {
			mVelocityTracker.recycle();
			mVelocityTracker = null;
		}
	}

	/**
	 * A fast and long enough drag goes on to the next page in its direction; otherwise the page
	 * that covers most of the pager wins. A positive velocity is a finger moving down, which
	 * brings the page above into view.
	 */
	private int determineTargetPage(float velocity, int totalDelta) {
		final int pageHeight = getPageHeight();
		if (pageHeight <= 0) {
			return mCurItem;
		}
		final int currentPage = getScrollY() / pageHeight;
		final float pageOffset = (float) (getScrollY() - currentPage * pageHeight) / pageHeight;
		if (Math.abs(velocity) > mMinimumVelocity && Math.abs(totalDelta) > mFlingDistance) {
			return clampPage(velocity > 0 ? currentPage : currentPage + 1);
		}
		return clampPage((int) (currentPage + pageOffset + 0.5f));
	}

	private void settleOn(int page, float velocity) {
		page = clampPage(page);
		final boolean changed = page != mCurItem;
		mCurItem = page;
		if (changed && mListener != null) {
			mListener.onPageSelected(page);
		}
		final int dy = page * getPageHeight() - getScrollY();
		if (dy == 0) {
			setScrollState(SCROLL_STATE_IDLE);
			populate();
			return;
		}
		int duration;
		velocity = Math.abs(velocity);
		if (velocity > 0) {
			duration = 4 * Math.round(1000 * Math.abs((float) dy / velocity));
		} else {
			duration = (int) ((Math.abs((float) dy) / Math.max(1, getPageHeight()) + 1) * 200);
		}
		duration = Math.min(duration, MAX_SETTLE_DURATION);
		mScroller.startScroll(0, getScrollY(), 0, dy, duration);
		setScrollState(SCROLL_STATE_SETTLING);
		removeCallbacks(mSettleRunnable);
		postOnAnimation(mSettleRunnable);
	}

	@Override
	protected void onDetachedFromWindow() {
		removeCallbacks(mSettleRunnable);
		super.onDetachedFromWindow();
	}
}
