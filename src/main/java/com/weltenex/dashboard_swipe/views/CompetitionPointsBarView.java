/*
 * Vertical points bar: a background bitmap stretched over the whole view, then a fill bitmap
 * stretched over the bottom part in proportion to value / maxValue. The whole-number value and a
 * "point" label are drawn centred near the bottom. setValue or setPoints stores the numbers and
 * requests a redraw. The bitmaps and both paints are static and shared by all instances.
 */
package com.weltenex.dashboard_swipe.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import com.weltenex.R;

public class CompetitionPointsBarView extends View {

    static Bitmap barBackground, barImage;

    static Paint mPaint = new Paint();

    static TextPaint textPaint = new TextPaint();

    double value, maxValue;

    public CompetitionPointsBarView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public CompetitionPointsBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CompetitionPointsBarView(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {

        mPaint.setAntiAlias(true);
        mPaint.setFilterBitmap(true);

        if (barBackground == null || barImage == null) {
            barBackground = BitmapFactory.decodeResource(getResources(), R.drawable.graph_vertical_bg);
            barImage = BitmapFactory.decodeResource(getResources(), R.drawable.graph_vertical_full);
        }

        textPaint.setColor(Color.parseColor("#000000"));
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
    }

    public void setValue(double v, double mx) {
        value = v;
        maxValue = mx;
        invalidate();
    }

    /**
     * Whole points, in the same order as setValue: the points shown and the points that fill the
     * bar.
     */
    public void setPoints(int points, int maxPoints) {
        setValue(points, maxPoints);
    }

    @Override
    public void onDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();

        Rect doimgRect = new Rect(0, 0, width, height);
        canvas.drawBitmap(barBackground, null, doimgRect, mPaint);

        // Value 30, maxValue 120 and height 400 give percent 0.25, a fill 100 px tall and a top of
        // 300; a value above maxValue gives a negative top, so the fill extends past the upper
        // edge.
        double percent = (value) / maxValue;
        int shaderHeight = (int) (height * percent);
        int top = height - shaderHeight;

        // the filled bar grows upwards from the bottom edge
        Rect barImageRect = new Rect(0, top, width, height);
        // The fill bitmap is scaled into the rectangle, not cropped, so its whole image is
        // squeezed to the filled height.
        canvas.drawBitmap(barImage, null, barImageRect, mPaint);

        textPaint.setTextSize(getWidth() / 5f);
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        // The value is truncated to int for display. Text size is a fifth of the width; the
        // value's baseline sits 2.5 text sizes above the bottom and the label's 1.2.
        canvas.drawText(((int) value) + "", getWidth() / 2f - textPaint.measureText(((int) value) + "") / 2f, height - (int) (textPaint.getTextSize() * 2.5f), textPaint);

        textPaint.setTypeface(Typeface.DEFAULT);
        canvas.drawText(getContext().getString(R.string.point), getWidth() / 2f - textPaint.measureText(getContext().getString(R.string.point)) / 2f, height - (int) (textPaint.getTextSize() * 1.2f), textPaint);
    }

}
