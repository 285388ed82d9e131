/*
 * Square round badge that draws the pie_center bitmap and, on top of it, either a check mark, a
 * cancel mark, or a large head text with an optional smaller line below. setDisplayedData stores
 * the texts and resets the text scale. onDraw then shrinks the head text step by step until it
 * fits. The bitmaps, fullView, the check-mark rectangle and the two Paint objects are static and
 * shared by every instance, while textPaint belongs to each view.
 */
package com.weltenex.dashboard_swipe.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import com.weltenex.R;

public class CircleTextView extends View {

    /**
     * Head text size is the width divided by this factor, so a 280 px wide view starts at 100 px
     * text.
     */
    private float mainTextSizeFactor = 2.8f;

    static Bitmap checkMark, cancelMark, pieCenter;

    static Rect checkMarkRect, fullView;

    public final static Paint circlePaint = new Paint();

    public final static Paint insidePaint = new Paint();

    public final TextPaint textPaint = new TextPaint();

    int circleColor = Color.parseColor("#cbe103");
    int circleBackgroundColor = Color.parseColor("#55333333");
    int silverColor = Color.parseColor("#cdced0");
    int insideColor = Color.parseColor("#454545");

    float circlePaddingFactor = 2.6F;

    boolean checkMarkOn = false, cancelMarkOn = false;
    int checkmarkWidth = 0;

    String headText = "";
    String secondaryText = "";

    RectF oval;
    double maxValue = 10;
    double actualValue = 7.8f;

    public CircleTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public CircleTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CircleTextView(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {

        circlePaint.setStyle(Paint.Style.STROKE);
        circlePaint.setAntiAlias(true);
        circlePaint.setFilterBitmap(true);

        textPaint.setColor(Color.parseColor("#FFFFFF"));
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        textPaint.setAntiAlias(true);

        insidePaint.setStyle(Paint.Style.STROKE);
        insidePaint.setAntiAlias(true);

        // The bitmaps are decoded once for all instances. fullView is computed here before layout,
        // when getWidth returns 0, and onDraw replaces it on every draw.
        if (checkMark == null || cancelMark == null || pieCenter == null || fullView == null) {
            checkMark = BitmapFactory.decodeResource(getResources(), R.drawable.ic_action_tick_light);
            cancelMark = BitmapFactory.decodeResource(getResources(), R.drawable.icon_cancel);
            pieCenter = BitmapFactory.decodeResource(getResources(), R.drawable.pie_center);
            fullView = new Rect(0, 0, getWidth(), getWidth());
        }
    }

    public void setCheckmark(boolean active) {
        checkMarkOn = active;
        invalidate();
    }

    public void setCancelmark(boolean active) {
        cancelMarkOn = active;
        invalidate();
    }

    /**
     * Only the width spec is used, so the view is always exactly as tall as it is wide.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int forcedSize = MeasureSpec.getSize(widthMeasureSpec);
        setMeasuredDimension(forcedSize, forcedSize);
    }

    /**
     * Resetting the factor lets new text start again from the largest size.
     */
    public void setDisplayedData(String maintext, String subtext) {
        headText = maintext;
        secondaryText = subtext;
        mainTextSizeFactor = 2.8f;
        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {

        fullView = new Rect(0, 0, getWidth(), getWidth());
        canvas.drawBitmap(pieCenter, null, fullView, circlePaint);

        // The check mark wins when both marks are set; the text is drawn only when neither is set.
        if (checkMarkOn) {
            int markWidth = (int) ((float) getWidth() * 0.69);
            // With width 100, markWidth is 69 and the rect runs from 31 to 69 on both axes, a
            // centred square 38 px wide.
            checkMarkRect = new Rect(getWidth() - markWidth, getWidth() - markWidth, 0 + markWidth, 0 + markWidth);
            canvas.drawBitmap(checkMark, null, checkMarkRect, circlePaint);
        } else if (cancelMarkOn) {

            int markWidth = (int) ((float) getWidth() * 0.69);
            checkMarkRect = new Rect(getWidth() - markWidth, getWidth() - markWidth, 0 + markWidth, 0 + markWidth);
            canvas.drawBitmap(cancelMark, null, checkMarkRect, circlePaint);

        } else {

            // shrink the head text until it fits inside the circle
            boolean textWasDrawn = false;
            // Each failed pass raises mainTextSizeFactor by 0.01, shrinking the text slightly. The
            // factor is reset only when new data is set, so redraws of the same text start from the reduced size.
            while (!textWasDrawn) {
                textWasDrawn = drawText(canvas);
            }
        }
    }

    /**
     * Returns false without drawing when the head text is wider than six sevenths of the view,
     * after raising the factor by 0.01. For width 280 that limit is 240 px.
     */
    private boolean drawText(Canvas canvas) {
        //drawing the text
        textPaint.setTextSize(getWidth() / mainTextSizeFactor);
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);

        float textWidth = textPaint.measureText(headText);

        float headBaseline;

        headBaseline = 0f;

        // Without a second line, the head baseline moves down by 0.3 of the text size so the text
        // sits near the centre. With a second line, the head baseline is the centre and the second
        // line goes 1.3 times its own size lower.
        if (secondaryText == null || secondaryText.equals("")) headBaseline = 0.3f;

        if (textPaint.measureText(headText) > getWidth() - getWidth() / 7f) {
            mainTextSizeFactor += 0.01;
            return false;
        }

        canvas.drawText(headText, getWidth() / 2f - textWidth / 2f, getWidth() / 2f + textPaint.getTextSize() * headBaseline, textPaint);
        // A null second line stops after the head text, while an empty one still reaches the
        // drawing below.
        if (secondaryText == null) return true;
        textPaint.setTextSize(getWidth() / 7f);
        textPaint.setTypeface(Typeface.DEFAULT);
        textWidth = textPaint.measureText(secondaryText);

        // The second line is always width / 7 in plain weight and is never shrunk to fit.
        canvas.drawText(secondaryText, getWidth() / 2f - textWidth / 2f, getWidth() / 2f + textPaint.getTextSize() * 1.3f, textPaint);

        return true;
    }

    private void drawOldCircle(Canvas canvas) {
        circlePaint.setStrokeWidth(getWidth() / 4.5f);
        oval = new RectF(getWidth() / 2f - getWidth() / (circlePaddingFactor), getWidth() / 2f - (getWidth() / (circlePaddingFactor)), getWidth() / 2f + (getWidth() / (circlePaddingFactor)), getWidth() / 2f + (getWidth() / (circlePaddingFactor)));
        circlePaint.setColor(circleBackgroundColor);

        canvas.drawCircle(getWidth() / 2f, getWidth() / 2f, getWidth() / circlePaddingFactor, circlePaint);

        circlePaint.setColor(circleColor);

        textPaint.setTextSize(getWidth() / 4f);
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);

        float strokeWidth = circlePaint.getStrokeWidth();

        float insideRadius = getWidth() / (circlePaddingFactor) - strokeWidth / 2;

        insidePaint.setStyle(Paint.Style.FILL);
        insidePaint.setColor(insideColor);
        canvas.drawCircle(getWidth() / 2f, getWidth() / 2f, insideRadius, insidePaint);

        insidePaint.setStyle(Paint.Style.STROKE);
        insidePaint.setColor(silverColor);
        insidePaint.setStrokeWidth(getWidth() / 35f);

        canvas.drawCircle(getWidth() / 2f, getWidth() / 2f, insideRadius - insidePaint.getStrokeWidth() / 2, insidePaint);
    }
}
