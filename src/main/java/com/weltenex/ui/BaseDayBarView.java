/*
 * Abstract day bar view. The upper main rectangle shows a background drawable that subclasses draw
 * values over, and a fixed-height strip below it shows the day name and date. setDate triggers the
 * subclass's refreshValue. Size changes and setMaxValue trigger refreshView and a redraw, and
 * subclasses place values with getYCoordinate against the current maximum. Selection swaps the
 * background and text color, and a long click reports the bar's date to the listener.
 */
package com.weltenex.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.weltenex.WelteNexApplication;
import com.weltenex.R;
import com.selrolor.tools.DateTools;
import com.selrolor.ui.UITools;

import org.joda.time.DateMidnight;

public abstract class BaseDayBarView extends View implements View.OnLongClickListener {

    public static final int DATE_TEXTS_HEIGHT_DP = 45;
    public static final int DATE_TEXTS_SIZE_DP = 17;

    private int mDateTextsHeight = 0;
    private int mDateTextsSize = 0;

    private int mMaxValue = 0;

    private Drawable mMainRectBackground;
    private Rect mMainRect;
    private Rect mDateRect;
    private Paint mPaintDateLabel;
    private DateMidnight mDate;

    private DayBarViewListener mListener;

    //region [ Protected methods ]
    protected Rect getMainRect() {
        return mMainRect;
    }

    protected int getYCoordinate(double objectValue) {
        // Maps a value onto the main rectangle, measured up from its bottom. For example, with
        // bottom 300, height 300 and max 100, a value of 25 maps to 225. Before the first layout
        // it returns the main area's bottom edge.
        return mMainRect == null ? (this.getHeight() - mDateTextsHeight) : (int) (mMainRect.bottom - mMainRect.height() * objectValue / mMaxValue);
    }

    protected int getTextColor() {
        // Selected bars use the default text color; unselected bars are grey.
        return this.getResources().getColor((isSelected() ? R.color.default_text_color : R.color.grey));
    }

    protected void notifyActivated() {
        if (mListener != null) {
            mListener.onDayBarActivated(mDate);
        }
    }
    //endregion

    //region [ Constructors ]
    public BaseDayBarView(Context context) {
        super(context);
        init();
    }

    public BaseDayBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BaseDayBarView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }
    //endregion

    //region [ Init ]
    private void init() {
        // Starts at today's midnight so the date strip can draw before any setDate call.
        mDate = DateTools.midnightTodayCopenhagen();
        mDateTextsHeight = (int) UITools.DpToPixelsScreenSize(getContext(), DATE_TEXTS_HEIGHT_DP);
        mDateTextsSize = (int) UITools.DpToPixelsScreenSize(getContext(), DATE_TEXTS_SIZE_DP);

        mPaintDateLabel = new Paint();
        mPaintDateLabel.setTextSize(mDateTextsSize);
        mPaintDateLabel.setAntiAlias(true);

        mPaintDateLabel.setTypeface(WelteNexApplication.FONT_TYPEFACE_BOLD != null ? WelteNexApplication.FONT_TYPEFACE_BOLD
                : Typeface.DEFAULT_BOLD);

        // The view listens to its own long clicks.
        this.setOnLongClickListener(this);

        // Must run after the paint is created, because updateGraphics sets the paint's color.
        updateGraphics();
    }
    //endregion

    //region [ Getters / Setters ]
    public DateMidnight getDate() {
        return mDate;
    }

    public void setDate(DateMidnight date) {
        // A null date is ignored, so the previous date stays and refreshValue is not called.
        if (date != null) {
            mDate = date;
            this.refreshValue();
        }
    }

    public DayBarViewListener getListener() {
        return mListener;
    }

    public void setListener(DayBarViewListener listener) {
        mListener = listener;
    }
    //endregion

    //region [ UI modification ]
    private void calculateRects() {
        // The main area takes the full width and the height minus the date strip. For a 400 px
        // view with a 90 px strip, main spans 0–310 and the date strip spans 310–400.
        mMainRect = new Rect(0, 0, this.getWidth(), this.getHeight() - mDateTextsHeight);
        mDateRect = new Rect(mMainRect.left, mMainRect.bottom, mMainRect.right, this.getHeight());
        mMainRectBackground.setBounds(mMainRect);
    }

    public int getMaxValue() {
        return mMaxValue;
    }

    public void setMaxValue(int maxValue) {
        mMaxValue = maxValue;
        this.refreshView();
        this.invalidate();
    }

    private void updateGraphics() {
        // A fresh drawable is loaded on every selection change, and it gets no bounds until the
        // existing main rectangle is applied below.
        mMainRectBackground = this.getResources().getDrawable(isSelected() ? R.drawable.day_bar_view_bg_selected : R.drawable.day_bar_view_bg);

        if (mMainRect != null) {
            mMainRectBackground.setBounds(mMainRect);
        }

        mPaintDateLabel.setColor(getTextColor());

        this.invalidate();
    }

    @Override
    public void setSelected(boolean selected) {
        // super runs first so isSelected already reports the new state when updateGraphics picks
        // the drawable and color.
        super.setSelected(selected);
        updateGraphics();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        this.calculateRects();
        this.refreshView();
        this.invalidate();
    }
    //endregion

    //region [ Drawing ]
    @Override
    protected void onDraw(Canvas canvas) {
        // Relies on onSizeChanged having set the rectangles, because mDateRect is null until then.
        mMainRectBackground.draw(canvas);
        drawDateText(canvas);
    }

    private void drawDateText(Canvas canvas) {
        String s;
        float x, y;

        // the day name is drawn bold, the date below it regular
        mPaintDateLabel.setTypeface(WelteNexApplication.FONT_TYPEFACE_BOLD != null ? WelteNexApplication.FONT_TYPEFACE_BOLD
                : Typeface.DEFAULT_BOLD);
        // Bold has to be set again on each draw because the shared paint is left on the regular
        // face after the previous date line.
        s = DateTools.getDayName(mDate);
        x = (mDateRect.centerX() - mPaintDateLabel.measureText(s) / 2);
        // The day name's baseline sits one text size below the strip top, and the date line's
        // baseline one more text size lower.
        y = mDateRect.top + mPaintDateLabel.getTextSize();
        canvas.drawText(s, x, y, mPaintDateLabel);

        mPaintDateLabel.setTypeface(WelteNexApplication.FONT_TYPEFACE_REGULAR != null ? WelteNexApplication.FONT_TYPEFACE_REGULAR
                : Typeface.DEFAULT);
        s = String.format("%d. %s", mDate.getDayOfMonth(), DateTools.getMonthAbbrev(mDate));
        x = (mDateRect.centerX() - mPaintDateLabel.measureText(s) / 2);
        y += mPaintDateLabel.getTextSize();
        canvas.drawText(s, x, y, mPaintDateLabel);
    }
    //endregion

    //region [ OnLongClickListener implementation ]
    @Override
    public boolean onLongClick(View v) {
        notifyActivated();
        // Returning true consumes the long click, so no further long-press handling follows.
        return true;
    }
    //endregion

    //region [ Abstract methods ]
    public abstract void refreshValue();

    public abstract void refreshView();

    public abstract double getMinimumValueToShow();
    //endregion

    //region [ Interfaces ]
    public interface DayBarViewListener {
        void onDayBarActivated(DateMidnight baseDayBarViewClicked);
    }
    //endregion

}
