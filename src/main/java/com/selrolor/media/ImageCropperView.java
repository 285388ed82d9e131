package com.selrolor.media;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.selrolor.ui.UITools;

/**
 * Shows a bitmap fitted into the view with a crop frame over it. Dragging inside the frame moves
 * it, dragging a corner resizes it (keeping the aspect ratio when one is set); the frame stays on
 * the image. getCroppedBitmap() gives the part of the bitmap inside the frame.
 */
public class ImageCropperView extends View {
	/** Colour of the crop frame */
	public static int CropFrameColor = Color.WHITE;

	private static final int FRAME_WIDTH_DP = 2;
	private static final int HANDLE_SIZE_DP = 12;
	/** How near a corner a touch must be to resize, in dp */
	private static final int CORNER_TOUCH_DP = 32;
	/** Smallest frame side, in dp */
	private static final int MIN_FRAME_DP = 48;
	/** Darkening outside the frame */
	private static final int OUTSIDE_COLOR = Color.argb(160, 0, 0, 0);

	private static final int DRAG_NONE = 0;
	private static final int DRAG_MOVE = 1;
	private static final int DRAG_CORNER = 2;

	private Bitmap mBitmap;
	private int mAspectX = 0;
	private int mAspectY = 0;

	/** Where the bitmap is drawn, in view coordinates */
	private final RectF mImageRect = new RectF();
	/** The crop frame, in view coordinates */
	private final RectF mFrame = new RectF();
	private boolean mFrameSet = false;

	private final Paint mPaintBitmap = new Paint(Paint.FILTER_BITMAP_FLAG);
	private final Paint mPaintOutside = new Paint();
	private final Paint mPaintFrame = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mPaintHandle = new Paint(Paint.ANTI_ALIAS_FLAG);

	private int mDragMode = DRAG_NONE;
	/** The corner that stays put while another corner is dragged */
	private float mAnchorX;
	private float mAnchorY;
	private float mLastX;
	private float mLastY;

	public ImageCropperView(Context context) {
		super(context);
		init();
	}

	public ImageCropperView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public ImageCropperView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		mPaintOutside.setColor(OUTSIDE_COLOR);
		mPaintFrame.setStyle(Paint.Style.STROKE);
		mPaintFrame.setStrokeWidth(UITools.DpToPixels(getContext(), FRAME_WIDTH_DP));
	}

	/** The bitmap to crop and the frame's aspect ratio (aspectX to aspectY; 0 for free) */
	public void setImage(Bitmap bitmap, int aspectX, int aspectY) {
		mBitmap = bitmap;
		mAspectX = aspectX;
		mAspectY = aspectY;
		mFrameSet = false;
		layoutImage();
		invalidate();
	}

	/** The part of the bitmap inside the frame */
	public Bitmap getCroppedBitmap() {
		if (mBitmap == null || mImageRect.width() <= 0 || mImageRect.height() <= 0) {
			return null;
		}
		float scale = mBitmap.getWidth() / mImageRect.width();
		int left = clamp(Math.round((mFrame.left - mImageRect.left) * scale), 0, mBitmap.getWidth() - 1);
		int top = clamp(Math.round((mFrame.top - mImageRect.top) * scale), 0, mBitmap.getHeight() - 1);
		int width = clamp(Math.round(mFrame.width() * scale), 1, mBitmap.getWidth() - left);
		int height = clamp(Math.round(mFrame.height() * scale), 1, mBitmap.getHeight() - top);
		return Bitmap.createBitmap(mBitmap, left, top, width, height);
	}

	private static int clamp(int value, int min, int max) {
		return Math.max(min, Math.min(max, value));
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		mFrameSet = false;
		layoutImage();
	}

	/** Fits the bitmap into the view and, the first time, puts the largest frame in its middle */
	private void layoutImage() {
		int availableWidth = getWidth() - getPaddingLeft() - getPaddingRight();
		int availableHeight = getHeight() - getPaddingTop() - getPaddingBottom();
		if (mBitmap == null || availableWidth <= 0 || availableHeight <= 0) {
			return;
		}
		float scale = Math.min((float) availableWidth / mBitmap.getWidth(), (float) availableHeight / mBitmap.getHeight());
		float w = mBitmap.getWidth() * scale;
		float h = mBitmap.getHeight() * scale;
		float left = getPaddingLeft() + (availableWidth - w) / 2;
		float top = getPaddingTop() + (availableHeight - h) / 2;
		mImageRect.set(left, top, left + w, top + h);

		if (!mFrameSet) {
			float frameW = w;
			float frameH = h;
			if (hasAspect()) {
				if (w / h > aspect()) {
					frameW = h * aspect();
				} else {
					frameH = w / aspect();
				}
			}
			mFrame.set(mImageRect.centerX() - frameW / 2, mImageRect.centerY() - frameH / 2,
					mImageRect.centerX() + frameW / 2, mImageRect.centerY() + frameH / 2);
			mFrameSet = true;
		}
	}

	private boolean hasAspect() {
		return mAspectX > 0 && mAspectY > 0;
	}

	private float aspect() {
		return (float) mAspectX / mAspectY;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mBitmap == null || !mFrameSet) {
			return;
		}
		canvas.drawBitmap(mBitmap, null, mImageRect, mPaintBitmap);

		// darken the image outside the frame
		canvas.drawRect(mImageRect.left, mImageRect.top, mImageRect.right, mFrame.top, mPaintOutside);
		canvas.drawRect(mImageRect.left, mFrame.bottom, mImageRect.right, mImageRect.bottom, mPaintOutside);
		canvas.drawRect(mImageRect.left, mFrame.top, mFrame.left, mFrame.bottom, mPaintOutside);
		canvas.drawRect(mFrame.right, mFrame.top, mImageRect.right, mFrame.bottom, mPaintOutside);

		mPaintFrame.setColor(CropFrameColor);
		canvas.drawRect(mFrame, mPaintFrame);

		mPaintHandle.setColor(CropFrameColor);
		float half = UITools.DpToPixels(getContext(), HANDLE_SIZE_DP) / 2;
		drawHandle(canvas, mFrame.left, mFrame.top, half);
		drawHandle(canvas, mFrame.right, mFrame.top, half);
		drawHandle(canvas, mFrame.left, mFrame.bottom, half);
		drawHandle(canvas, mFrame.right, mFrame.bottom, half);
	}

	private void drawHandle(Canvas canvas, float x, float y, float half) {
		canvas.drawRect(x - half, y - half, x + half, y + half, mPaintHandle);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mBitmap == null || !mFrameSet) {
			return false;
		}
		float x = event.getX();
		float y = event.getY();
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				mDragMode = startDrag(x, y);
				mLastX = x;
				mLastY = y;
				if (mDragMode != DRAG_NONE) {
					getParent().requestDisallowInterceptTouchEvent(true);
				}
				return mDragMode != DRAG_NONE;
			case MotionEvent.ACTION_MOVE:
				if (mDragMode == DRAG_MOVE) {
					moveFrame(x - mLastX, y - mLastY);
				} else if (mDragMode == DRAG_CORNER) {
					resizeFrame(x, y);
				}
				mLastX = x;
				mLastY = y;
				invalidate();
				return true;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				mDragMode = DRAG_NONE;
				return true;
			default:
				return true;
		}
	}

	/** A touch near a corner resizes (the opposite corner is the anchor), inside the frame moves */
	private int startDrag(float x, float y) {
		float reach = UITools.DpToPixels(getContext(), CORNER_TOUCH_DP);
		float[][] corners = { { mFrame.left, mFrame.top }, { mFrame.right, mFrame.top }, { mFrame.left, mFrame.bottom }, { mFrame.right, mFrame.bottom } };
		for (float[] corner : corners) {
			if (Math.abs(x - corner[0]) <= reach && Math.abs(y - corner[1]) <= reach) {
				mAnchorX = corner[0] == mFrame.left ? mFrame.right : mFrame.left;
				mAnchorY = corner[1] == mFrame.top ? mFrame.bottom : mFrame.top;
				return DRAG_CORNER;
			}
		}
		if (mFrame.contains(x, y)) {
			return DRAG_MOVE;
		}
		return DRAG_NONE;
	}

	private void moveFrame(float dx, float dy) {
		dx = Math.max(mImageRect.left - mFrame.left, Math.min(mImageRect.right - mFrame.right, dx));
		dy = Math.max(mImageRect.top - mFrame.top, Math.min(mImageRect.bottom - mFrame.bottom, dy));
		mFrame.offset(dx, dy);
	}

	/** The dragged corner follows the finger; the frame stays on the image and keeps its aspect */
	private void resizeFrame(float x, float y) {
		float minSide = UITools.DpToPixels(getContext(), MIN_FRAME_DP);
		boolean right = x >= mAnchorX;
		boolean down = y >= mAnchorY;
		// the room from the anchor to the image edge in the drag direction
		float maxW = right ? mImageRect.right - mAnchorX : mAnchorX - mImageRect.left;
		float maxH = down ? mImageRect.bottom - mAnchorY : mAnchorY - mImageRect.top;
		float w = Math.max(Math.min(Math.abs(x - mAnchorX), maxW), Math.min(minSide, maxW));
		float h = Math.max(Math.min(Math.abs(y - mAnchorY), maxH), Math.min(minSide, maxH));
		if (hasAspect()) {
			// the larger of the two sides leads, within the room there is
			if (w / h > aspect()) {
				h = w / aspect();
			} else {
				w = h * aspect();
			}
			if (h > maxH) {
				h = maxH;
				w = h * aspect();
			}
			if (w > maxW) {
				w = maxW;
				h = w / aspect();
			}
		}
		float left = right ? mAnchorX : mAnchorX - w;
		float top = down ? mAnchorY : mAnchorY - h;
		mFrame.set(left, top, left + w, top + h);
	}
}
