// Stand-in for DragSortListView (bauerca/drag-sort-listview, com.mobeta.android.dslv), which no
// registry serves. Only the members the app calls: a ListView whose rows are dragged to a new place
// after a long press; on release the DropListener gets the old and the new position.
package com.mobeta.android.dslv;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView;
import android.widget.ListView;

public class DragSortListView extends ListView {

	/** Told where a dragged row was dropped */
	public interface DropListener {
		/** The row at from was dropped at to; the caller moves the item */
		void drop(int from, int to);
	}

	/** Alpha of the row left in place while it is dragged */
	private static final float DRAGGED_ROW_ALPHA = 0.3f;
	/** Alpha of the floating copy of the dragged row, 0..255 */
	private static final int FLOAT_ALPHA = 200;

	private DropListener mDropListener;
	private AdapterView.OnItemLongClickListener mOnItemLongClickListener;
	private boolean mItemsHorizontallyScrollable = false;

	private final int mTouchSlop;
	private final Paint mFloatPaint = new Paint();

	// current gesture
	private float mDownX;
	private float mDownY;
	private float mLastY;
	/** Set when the gesture moved sideways inside a horizontally scrollable row */
	private boolean mHorizontalGesture = false;

	// current drag
	private boolean mDragging = false;
	private int mFromPosition;
	private View mDraggedRow;
	private Bitmap mFloatBitmap;
	private float mFloatTop;
	private float mTouchOffsetY;

	public DragSortListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mFloatPaint.setAlpha(FLOAT_ALPHA);
		super.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				if (mHorizontalGesture) {
					// The long press came during a sideways swipe of the row.
					return false;
				}
				if (mOnItemLongClickListener != null) {
					mOnItemLongClickListener.onItemLongClick(parent, view, position, id);
				}
				startDrag(position, view);
				return true;
			}
		});
	}

	public void setDropListener(DropListener listener) {
		mDropListener = listener;
	}

	/**
	 * With true, a sideways swipe that a row handles itself (e.g. a pager inside the row) is left to
	 * the row and never turns into a drag.
	 */
	public void setItemsHorizontallyScrollable(boolean scrollable) {
		mItemsHorizontallyScrollable = scrollable;
	}

	/** The listener is told first; the long press then starts the drag */
	@Override
	public void setOnItemLongClickListener(AdapterView.OnItemLongClickListener listener) {
		mOnItemLongClickListener = listener;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (mDragging) {
			// The drag takes the rest of the gesture, even a lift right after the long press that
			// began it; the rows were cancelled when it began.
			return onTouchEvent(ev);
		}
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				mDownX = ev.getX();
				mDownY = ev.getY();
				mLastY = ev.getY();
				mHorizontalGesture = false;
				break;
			case MotionEvent.ACTION_MOVE:
				if (mItemsHorizontallyScrollable && !mDragging && !mHorizontalGesture) {
					float dx = Math.abs(ev.getX() - mDownX);
					float dy = Math.abs(ev.getY() - mDownY);
					mHorizontalGesture = dx > mTouchSlop && dx > dy;
				}
				break;
			default:
				break;
		}
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (mDragging) {
			return true;
		}
		if (mHorizontalGesture) {
			return false;
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!mDragging) {
			return super.onTouchEvent(ev);
		}
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_MOVE:
				mLastY = ev.getY();
				mFloatTop = mLastY - mTouchOffsetY;
				scrollNearEdges(mLastY);
				invalidate();
				break;
			case MotionEvent.ACTION_UP:
				mLastY = ev.getY();
				int to = targetPosition(mLastY);
				int from = mFromPosition;
				endDrag();
				if (to != from && mDropListener != null) {
					mDropListener.drop(from, to);
				}
				break;
			case MotionEvent.ACTION_CANCEL:
				endDrag();
				break;
			default:
				break;
		}
		return true;
	}

	private void startDrag(int position, View row) {
		if (row == null || row.getWidth() <= 0 || row.getHeight() <= 0) {
			return;
		}
		mFromPosition = position - getHeaderViewsCount();
		mDraggedRow = row;
		mFloatBitmap = Bitmap.createBitmap(row.getWidth(), row.getHeight(), Bitmap.Config.ARGB_8888);
		row.draw(new Canvas(mFloatBitmap));
		mFloatTop = row.getTop();
		mTouchOffsetY = mLastY - row.getTop();
		row.setAlpha(DRAGGED_ROW_ALPHA);
		mDragging = true;
		// The rows must not keep a touch that now belongs to the drag.
		MotionEvent cancel = MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0, 0, 0);
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).dispatchTouchEvent(cancel);
		}
		cancel.recycle();
		invalidate();
	}

	private void endDrag() {
		if (mDraggedRow != null) {
			mDraggedRow.setAlpha(1f);
		}
		mDraggedRow = null;
		if (mFloatBitmap != null) {
			mFloatBitmap.recycle();
			mFloatBitmap = null;
		}
		mDragging = false;
		invalidate();
	}

	/** The position of the row under y; above or below the rows it is the first or last row shown */
	private int targetPosition(float y) {
		int count = getCount();
		if (count == 0) {
			return mFromPosition;
		}
		int position = pointToPosition(getWidth() / 2, (int) y);
		if (position == INVALID_POSITION) {
			View first = getChildAt(0);
			position = (first != null && y < first.getTop()) ? getFirstVisiblePosition() : getLastVisiblePosition();
		}
		position -= getHeaderViewsCount();
		int items = count - getHeaderViewsCount() - getFooterViewsCount();
		return Math.max(0, Math.min(items - 1, position));
	}

	/** Scrolls the list while the dragged row is held near its top or bottom */
	private void scrollNearEdges(float y) {
		int edge = getHeight() / 6;
		int step = Math.max(1, mTouchSlop);
		if (y < edge && canScrollList(-1)) {
			scrollListBy(-step);
		} else if (y > getHeight() - edge && canScrollList(1)) {
			scrollListBy(step);
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (mDragging && mFloatBitmap != null) {
			canvas.drawBitmap(mFloatBitmap, 0, mFloatTop, mFloatPaint);
		}
	}
}
