/*
 * Fits the text by trying sizes from the largest down, in 1 px steps. A change of text, view size
 * or text size only sets resizeNeeded. The next onLayout measures the box inside the compound
 * padding and calls resizeText, which clears the flag and applies the first size that fits, or the
 * minimum.
 */
package com.weltenex.ui;

import android.content.Context;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;

/**
 * MFTextView that shrinks its text, down to MIN_TEXT_SIZE_SP, until it fits the view's width (on
 * one line when single line or maxLines 1) and height. The size set in XML or by setTextSize is
 * the largest it uses.
 */
public class MFAutoResizeTextView extends MFTextView {
	private static final float MIN_TEXT_SIZE_SP = 8f;

	/**
	 * The caller's size in pixels and the upper bound of every try; the shrunk size is held only
	 * by the TextView itself.
	 */
	private float maxTextSizePx;
	private boolean resizeNeeded = true;

	public MFAutoResizeTextView(Context context) {
		super(context);
		// Read after super, so it holds the size from XML or the style.
		maxTextSizePx = getTextSize();
	}

	public MFAutoResizeTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		maxTextSizePx = getTextSize();
	}

	public MFAutoResizeTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		maxTextSizePx = getTextSize();
	}

	@Override
	public void setTextSize(int unit, float size) {
		super.setTextSize(unit, size);
		maxTextSizePx = getTextSize();
		resizeNeeded = true;
	}

	@Override
	protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
		super.onTextChanged(text, start, lengthBefore, lengthAfter);
		resizeNeeded = true;
		// A new text may leave the view's bounds unchanged, so a layout is requested to reach
		// onLayout anyway.
		requestLayout();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (w != oldw || h != oldh) {
			resizeNeeded = true;
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (resizeNeeded) {
			resizeText(right - left - getCompoundPaddingLeft() - getCompoundPaddingRight(),
					bottom - top - getCompoundPaddingTop() - getCompoundPaddingBottom());
		}
	}

	private void resizeText(int width, int height) {
		CharSequence text = getText();
		if (text == null || text.length() == 0 || width <= 0 || height <= 0 || maxTextSizePx <= 0) {
			return;
		}
		// Cleared only once there is text and room, so an empty or not yet measured view tries
		// again at its next layout.
		resizeNeeded = false;

		float minSizePx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, MIN_TEXT_SIZE_SP, getResources().getDisplayMetrics());
		TextPaint paint = new TextPaint(getPaint());
		float size = maxTextSizePx;
		// With a 24.5 px maximum and 8 sp being 16 px, the tries are 24.5, 23.5 … 16.5; if none
		// fits, the loop ends at 15.5, which the next line raises to 16.
		while (size > minSizePx && !fits(text, paint, size, width, height)) {
			size -= 1f;
		}
		size = Math.max(size, minSizePx);
		if (size != getTextSize()) {
			// super skips the override above, which would otherwise make the shrunk size the new
			// maximum.
			super.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
		}
	}

	private boolean fits(CharSequence text, TextPaint paint, float sizePx, int width, int height) {
		paint.setTextSize(sizePx);
		if (getMaxLines() == 1) {
			return paint.measureText(text, 0, text.length()) <= width && paint.getFontSpacing() <= height;
		}
		StaticLayout layout = new StaticLayout(text, paint, width, Layout.Alignment.ALIGN_NORMAL, getLineSpacingMultiplier(),
				getLineSpacingExtra(), true);
		return layout.getHeight() <= height && layout.getLineCount() <= getMaxLines();
	}
}
