/*
 * Row of round page dots whose width follows from the height and the page count; the dot at
 * activePage uses the active colour and the rest the inactive one.
 */
package com.weltenex.dashboard_swipe.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class HorizontalPageIndicatorView extends View {

    final Paint mPaint = new Paint();

    int pages = 2, activePage = 0, inactiveColor = Color.parseColor("#77FFFFFF"), activeColor = Color.parseColor("#FFFFFF"), componentHeight;

    Context mContext;

    public float paddingFactor = 0.9f;

    public HorizontalPageIndicatorView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public HorizontalPageIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public HorizontalPageIndicatorView(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
        mContext = context;
        mPaint.setAntiAlias(true);
    }

    /**
     * The measured width depends on the page count, so a relayout is requested as well as a
     * redraw.
     */
    public void setPages(int num) {
        pages = num;
        requestLayout();
        invalidate();
    }

    /**
     * An index outside 0 to pages - 1 leaves every dot in the inactive colour.
     */
    public void setActivePage(int page) {
        activePage = page;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int forcedHeight = MeasureSpec.getSize(heightMeasureSpec);
        // For height 20, three pages and factor 0.9: 3 × 22.2 gives 66, plus 2 × 20, minus 10,
        // making 96 px.
        int size = (int) (pages * (((double) forcedHeight / paddingFactor))) + (pages - 1) * forcedHeight - (int) (forcedHeight / 2f);
        setMeasuredDimension(size, forcedHeight);
    }

    /**
     * No redraw is requested, so the new colours appear at the next draw.
     */
    public void setColors(int active, int inactive) {
        activeColor = active;
        inactiveColor = inactive;
    }

    @Override
    public void onDraw(Canvas canvas) {

        componentHeight = getHeight();

        // Dots have radius height / 3, the first centre sits half a height in, and each next
        // centre is height / 2 + height / paddingFactor further, so height 20 gives centres at 10,
        // about 42.2 and 74.4.
        float left = getHeight() / 2f;

        for (int i = 0; i < pages; i++) {
            if (i == activePage) {
                //activeColor
                mPaint.setColor(activeColor);
                canvas.drawCircle(left, getHeight() / 2f, getHeight() / 3f, mPaint);
            } else {
                //inactiveColor
                mPaint.setColor(inactiveColor);
                canvas.drawCircle(left, getHeight() / 2f, getHeight() / 3f, mPaint);
            }
            //drawing with padding

            left += getHeight() / 2f + getHeight() / (paddingFactor);
        }
    }
}
