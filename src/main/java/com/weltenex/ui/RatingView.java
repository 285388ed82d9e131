package com.weltenex.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.ViewGroup;
import android.view.View;

import com.weltenex.R;
import com.weltenex.resources.ColorManager;

/**
 * Five stars showing an average rating from 0 to 5; the part of the stars up to the rating is in
 * the theme colour, the rest grey. Fractions fill part of a star.
 */
public class RatingView extends View {
	private static final int STARS = 5;

	private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint emptyPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Path starPath = new Path();
	private float rating = 0f;

	public RatingView(Context context) {
		super(context);
		// The partner's theme colour once loaded, else the bundled one.
		int themeColor = ColorManager.getColor(context, R.color.theme_color);
		fillPaint.setColor(themeColor != 0 ? themeColor : context.getResources().getColor(R.color.theme_color));
		emptyPaint.setColor(context.getResources().getColor(R.color.grey));
	}

	/**
	 * Adds a new rating view, filling the parent, on the given background colour.
	 */
	public static RatingView insertNewInto(ViewGroup parent, int backgroundColor) {
		RatingView view = new RatingView(parent.getContext());
		view.setBackgroundColor(backgroundColor);
		parent.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		return view;
	}

	public void setRating(float rating) {
		this.rating = Math.max(0f, Math.min(STARS, rating));
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int w = getWidth() - getPaddingLeft() - getPaddingRight();
		int h = getHeight() - getPaddingTop() - getPaddingBottom();
		if (w <= 0 || h <= 0) {
			return;
		}
		float starSize = Math.min(h, w / (float) STARS);
		float top = getPaddingTop() + (h - starSize) / 2f;
		for (int i = 0; i < STARS; i++) {
			float left = getPaddingLeft() + i * starSize;
			buildStar(left, top, starSize);
			canvas.drawPath(starPath, emptyPaint);
			float filled = Math.max(0f, Math.min(1f, rating - i));
			if (filled > 0f) {
				canvas.save();
				canvas.clipRect(left, top, left + starSize * filled, top + starSize);
				canvas.drawPath(starPath, fillPaint);
				canvas.restore();
			}
		}
	}

	/**
	 * A five-pointed star in the square at (left, top) with side size.
	 */
	private void buildStar(float left, float top, float size) {
		starPath.reset();
		float cx = left + size / 2f;
		float cy = top + size / 2f;
		float outer = size / 2f * 0.95f;
		float inner = outer * 0.4f;
		for (int p = 0; p < 10; p++) {
			double angle = Math.PI / 2 + p * Math.PI / 5;
			float r = p % 2 == 0 ? outer : inner;
			float x = cx + (float) (r * Math.cos(angle));
			float y = cy - (float) (r * Math.sin(angle));
			if (p == 0) {
				starPath.moveTo(x, y);
			} else {
				starPath.lineTo(x, y);
			}
		}
		starPath.close();
	}
}
