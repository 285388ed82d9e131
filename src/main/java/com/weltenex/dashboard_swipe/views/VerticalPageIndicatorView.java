package com.weltenex.dashboard_swipe.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A column of dots, one per page, with the active page drawn brighter. The vertical counterpart
 * of HorizontalPageIndicatorView: the width is given by the layout and the height follows the
 * page count.
 */
public class VerticalPageIndicatorView extends View {

    final Paint mPaint = new Paint();

    int pages = 2, activePage = 0, inactiveColor = Color.parseColor("#77FFFFFF"), activeColor = Color.parseColor("#FFFFFF");

    public float paddingFactor = 0.9f;

    public VerticalPageIndicatorView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public VerticalPageIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public VerticalPageIndicatorView(Context context) {
        super(context);
        init();
    }

    private void init() {
        mPaint.setAntiAlias(true);
    }

    public void setPages(int num) {
        pages = num;
        // The measured height depends on the page count.
        requestLayout();
        invalidate();
    }

    public void setActivePage(int page) {
        activePage = page;
        invalidate();
    }

    public void setColors(int active, int inactive) {
        activeColor = active;
        inactiveColor = inactive;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int forcedWidth = MeasureSpec.getSize(widthMeasureSpec);
        // Same spacing as the horizontal indicator, turned on its side.
        int size = (int) (pages * (((double) forcedWidth / paddingFactor))) + (pages - 1) * forcedWidth - (int) (forcedWidth / 2f);
        setMeasuredDimension(forcedWidth, Math.max(0, size));
    }

    @Override
    public void onDraw(Canvas canvas) {
        float top = getWidth() / 2f;

        for (int i = 0; i < pages; i++) {
            mPaint.setColor(i == activePage ? activeColor : inactiveColor);
            canvas.drawCircle(getWidth() / 2f, top, getWidth() / 3f, mPaint);
            top += getWidth() / 2f + getWidth() / paddingFactor;
        }
    }
}
