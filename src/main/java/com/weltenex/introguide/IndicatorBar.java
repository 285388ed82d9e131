package com.weltenex.introguide;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A row of dots under the intro guide's pages, one per page; the dot of the page shown is filled
 * in the full colour, the others are faded.
 */
public class IndicatorBar extends View {

	private static final int COLOR_ACTIVE = Color.rgb(0x33, 0x66, 0x99);
	private static final int COLOR_INACTIVE = Color.rgb(0xBB, 0xCC, 0xDD);

	private int length = 0;
	private int index = 0;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public IndicatorBar(Context context) {
		super(context);
	}

	public IndicatorBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public IndicatorBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * The number of dots.
	 */
	public void setLength(int length) {
		this.length = length;
		invalidate();
	}

	/**
	 * The dot to mark, counted from 0.
	 */
	public void setIndex(int index) {
		this.index = index;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (length <= 0) {
			return;
		}
		float height = getHeight() - getPaddingTop() - getPaddingBottom();
		float width = getWidth() - getPaddingLeft() - getPaddingRight();
		// Each dot gets a cell three radii wide; the row is centred.
		float radius = Math.min(height / 2f, width / (length * 3f));
		float cell = radius * 3f;
		float left = getPaddingLeft() + (width - cell * length) / 2f;
		float cy = getPaddingTop() + height / 2f;
		for (int i = 0; i < length; i++) {
			paint.setColor(i == index ? COLOR_ACTIVE : COLOR_INACTIVE);
			canvas.drawCircle(left + cell * i + cell / 2f, cy, radius, paint);
		}
	}
}
