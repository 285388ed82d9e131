/*
 * Draws a date as a calendar sheet inside the view's padding: a rounded body, a band over the top
 * HEADER_PART of the height, and a border on top of both. setDate stores the date and invalidates,
 * and onDraw reads it on every pass, so no other call is needed after a change. Every constructor
 * calls init, which gives the paints their colours, alignment and fonts once. FONT_TYPEFACE is
 * read only there, so it must be set before the views are built. onMeasure asks for a square of
 * DEFAULT_SIZE_DP, which the parent's spec may shrink or fix.
 */
package com.selrolor.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import com.selrolor.tools.DateTools;

import org.joda.time.DateTime;

/**
 * A date drawn as a calendar sheet: the month abbreviation in a coloured band on top and the day
 * of the month below it.
 */
public class CalendarDateView extends View {
	/** Font of the texts; null for the default font */
	public static Typeface FONT_TYPEFACE = null;

	private static final int DEFAULT_SIZE_DP = 48;
	private static final int HEADER_COLOR = Color.rgb(0xC6, 0x28, 0x28);
	private static final int BODY_COLOR = Color.WHITE;
	private static final int BORDER_COLOR = Color.rgb(0x9E, 0x9E, 0x9E);
	private static final int DAY_TEXT_COLOR = Color.rgb(0x21, 0x21, 0x21);
	private static final int MONTH_TEXT_COLOR = Color.WHITE;
	/** Part of the height that the month band takes */
	private static final float HEADER_PART = 0.32f;

	private final Paint mPaintHeader = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mPaintBody = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mPaintBorder = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mPaintMonth = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mPaintDay = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF mRect = new RectF();

	private DateTime mDate;

	public CalendarDateView(Context context) {
		super(context);
		init();
	}

	public CalendarDateView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public CalendarDateView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		mPaintHeader.setColor(HEADER_COLOR);
		mPaintBody.setColor(BODY_COLOR);
		mPaintBorder.setColor(BORDER_COLOR);
		mPaintBorder.setStyle(Paint.Style.STROKE);
		// The border stroke is 1 dp wide at the screen's density, so it is 2 px at density 2.
		mPaintBorder.setStrokeWidth(UITools.DpToPixels(getContext(), 1));
		mPaintMonth.setColor(MONTH_TEXT_COLOR);
		mPaintMonth.setTextAlign(Paint.Align.CENTER);
		mPaintDay.setColor(DAY_TEXT_COLOR);
		mPaintDay.setTextAlign(Paint.Align.CENTER);
		Typeface typeface = FONT_TYPEFACE != null ? FONT_TYPEFACE : Typeface.DEFAULT;
		mPaintMonth.setTypeface(typeface);
		mPaintDay.setTypeface(Typeface.create(typeface, Typeface.BOLD));
	}

	public void setDate(DateTime date) {
		mDate = date;
		invalidate();
	}

	public DateTime getDate() {
		return mDate;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// resolveSize keeps the wanted size unless the spec limits it; at density 2 the wish is 96
		// px, and an AT_MOST 80 spec gives 80.
		int size = (int) UITools.DpToPixels(getContext(), DEFAULT_SIZE_DP);
		setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// A stroke is centred on its path, so moving the edges in by half the stroke keeps the
		// whole border inside the padding.
		float inset = mPaintBorder.getStrokeWidth() / 2;
		float left = getPaddingLeft() + inset;
		float top = getPaddingTop() + inset;
		float right = getWidth() - getPaddingRight() - inset;
		float bottom = getHeight() - getPaddingBottom() - inset;
		// When the padding leaves no room nothing is drawn, which avoids inverted rectangles.
		if (right <= left || bottom <= top) {
			return;
		}
		float height = bottom - top;
		float headerBottom = top + height * HEADER_PART;
		// The corner radius is a tenth of the shorter side, so a 96 px by 96 px sheet gets corners
		// of about 9.6 px.
		float corner = Math.min(right - left, height) / 10f;

		mRect.set(left, top, right, bottom);
		canvas.drawRoundRect(mRect, corner, corner, mPaintBody);
		// The band's rectangle reaches corner pixels below headerBottom and is then clipped at
		// headerBottom. This rounds only its top corners and leaves a straight lower edge.
		mRect.set(left, top, right, headerBottom + corner);
		canvas.save();
		canvas.clipRect(left, top, right, headerBottom);
		canvas.drawRoundRect(mRect, corner, corner, mPaintHeader);
		canvas.restore();
		mRect.set(left, top, right, bottom);
		canvas.drawRoundRect(mRect, corner, corner, mPaintBorder);

		// Without a date the empty sheet is still drawn.
		if (mDate == null) {
			return;
		}
		float centerX = (left + right) / 2;
		// Month and day are both read in DateTools.ZONE_COPENHAGEN, so the sheet shows that zone's
		// date whatever the device zone is.
		String month = DateTools.getMonthAbbrev(mDate.withZone(DateTools.ZONE_COPENHAGEN).toDateMidnight());
		mPaintMonth.setTextSize((headerBottom - top) * 0.7f);
		// Ascent is negative and descent positive, so subtracting their mean centres the glyphs on
		// the band's middle; with ascent -28 and descent 7 the baseline sits 10.5 px below that
		// middle.
		float monthBaseline = (top + headerBottom) / 2 - (mPaintMonth.descent() + mPaintMonth.ascent()) / 2;
		canvas.drawText(month, centerX, monthBaseline, mPaintMonth);

		String day = Integer.toString(mDate.withZone(DateTools.ZONE_COPENHAGEN).getDayOfMonth());
		mPaintDay.setTextSize((bottom - headerBottom) * 0.65f);
		float dayBaseline = (headerBottom + bottom) / 2 - (mPaintDay.descent() + mPaintDay.ascent()) / 2;
		canvas.drawText(day, centerX, dayBaseline, mPaintDay);
	}
}
