/*
 * Draws a right-aligned vertical scale inside the padded area, with ticks spaced evenly from the
 * bottom (minimum) to the top (maximum), each labelled to its left with its integer value and a
 * shorter tick halfway between neighbours. calculateMeasurements fills the parallel arrays stepsY
 * and stepsValue; it runs during construction, on every size change and when the maximum or step
 * count changes, while onDraw only reads those arrays. Minimum and maximum come from XML
 * attributes; the code-only constructor keeps 0 and 50.
 */
package com.weltenex.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import com.weltenex.R;
import com.selrolor.ui.UITools;

public class VerticalRuler extends View {
	/**
	 * Shared by every ruler and read only in init, so it must be set before a ruler is built to
	 * change that ruler's labels.
	 */
	public static Typeface FONT_TYPEFACE = null;

	public static final int STEP_LABEL_COLOR = Color.BLACK;
	public static final int STEP_LABEL_TEXT_SIZE_SP = 11;
	public static final int STEP_LINE_COLOR = Color.GRAY;
	public static final int STEP_LINE_WIDTH_DP = 8;
	public static final int STEP_MID_LINE_WIDTH_DP = 4;
	public static final int STEP_LABEL_LINE_PADDING_DP = 5;
	public static final int DEFAULT_STEP_COUNT = 6;

	public static final int MINIMUM_VALUE_DEFAULT = 0;
	public static final int MAXIMUM_VALUE_DEFAULT = 50;
	
	private int minimumValue = MINIMUM_VALUE_DEFAULT;
	private int maximumValue = MAXIMUM_VALUE_DEFAULT;
	/**
	 * Counts ticks including both ends, so the default 6 gives 5 intervals.
	 */
	private int mStepCount = DEFAULT_STEP_COUNT;

	private Rect mainArea;
	/**
	 * Index 0 is the bottom tick holding minimumValue; higher indexes move up the view.
	 */
	private int[] stepsY;
	private int[] stepsValue;

	private int stepLineWidth = 0;
	private int stepMidLineWidth = 0;
	private int stepLabelLinePadding = 0;
	private Paint paintStepLabel = new Paint();
	private Paint paintStepLine = new Paint();
	private Rect mStepLabelBounds = new Rect();
	
	public VerticalRuler(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initAttrs(attrs, defStyle);
	}

	public VerticalRuler(Context context, AttributeSet attrs) {
		super(context, attrs);
		initAttrs(attrs, 0);
	}

	public VerticalRuler(Context context) {
		super(context);
		init();
	}

	private void initAttrs(AttributeSet attrs, int defStyle) {
		init();
		TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.VerticalRuler, defStyle, 0);

		// init has already computed the steps with the defaults, so values read here first show up
		// at the next calculateMeasurements, such as the first onSizeChanged.
		minimumValue = a.getInteger(R.styleable.VerticalRuler_minimumValue, minimumValue);
		maximumValue = a.getInteger(R.styleable.VerticalRuler_maximumValue, maximumValue);
		
		a.recycle();
	}

	private void init() {
		stepLineWidth = (int) UITools.DpToPixelsScreenSize(getContext(), STEP_LINE_WIDTH_DP);
		stepMidLineWidth = (int) UITools.DpToPixelsScreenSize(getContext(), STEP_MID_LINE_WIDTH_DP);
		stepLabelLinePadding = (int) UITools.DpToPixelsScreenSize(getContext(), STEP_LABEL_LINE_PADDING_DP);
		
		paintStepLabel.setColor(STEP_LABEL_COLOR);
		paintStepLabel.setTextSize(UITools.SpToPixelsScreenSize(getContext(), STEP_LABEL_TEXT_SIZE_SP));
		paintStepLabel.setAntiAlias(true);

		paintStepLine.setColor(STEP_LINE_COLOR);

		if (FONT_TYPEFACE != null) {
			paintStepLabel.setTypeface(FONT_TYPEFACE);
		}
		
		initializeSteps();
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		calculateMeasurements();
	}

	private void initializeSteps() {
		// Reallocated only here, which keeps both arrays exactly mStepCount long.
		stepsY = new int[mStepCount];
		stepsValue = new int[mStepCount];
		
		calculateMeasurements();
	}
	
	private void calculateMeasurements() {
		// Before layout the width and height are 0, so every tick collapses until onSizeChanged
		// supplies the real size.
		mainArea = new Rect(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
		for (int i = 0; i < stepsY.length; i ++) {
			// With a 500 px area and 6 steps the spacing is 100 px; values are truncated, so
			// minimum 0 and maximum 7 give labels 0, 1, 2, 4, 5, 7.
			stepsY[i] = (int) (mainArea.bottom - i * ((float)mainArea.height() / (stepsY.length - 1)));
			stepsValue[i] = (int) (minimumValue + i * ((float)(maximumValue - minimumValue) / (stepsY.length - 1)));
		}
		// Requests a redraw so onDraw picks up the new positions.
		invalidate();
	}

	public void setMaxValue(int maxValue) {
		// Only the maximum can be changed after construction; the minimum stays as set.
		this.maximumValue = maxValue;
		calculateMeasurements();
	}
	
	public void setStepCount(int stepCount) {
		// An unchanged count skips reallocation and the recalculation it would trigger.
		if (stepCount != mStepCount) {
			mStepCount = stepCount;
			initializeSteps();
		}
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		for (int i = 0; i < stepsY.length; i ++) {
			canvas.drawLine(mainArea.right - stepLineWidth, stepsY[i], mainArea.right, stepsY[i], paintStepLine);
			String stepLabel = Integer.toString(stepsValue[i]);
			paintStepLabel.getTextBounds(stepLabel, 0, stepLabel.length(), mStepLabelBounds);
			// Putting the baseline half the text height below the tick centres the label
			// vertically on it.
			int stepLabelY = stepsY[i] + mStepLabelBounds.height() / 2;
			// Right-aligns the label so it ends a padding's width left of the tick.
			int stepLabelX = (int) (mainArea.right - stepLineWidth - stepLabelLinePadding - paintStepLabel.measureText(stepLabel));
			
			// Draw text but dont let it be too close to the ends
			if (stepLabelY < getHeight() && stepLabelY - paintStepLabel.getTextSize() >= 0) {
				// A label is skipped when its baseline is at or below the bottom edge, or when the
				// baseline minus the text size would rise above the top.
				canvas.drawText(stepLabel, stepLabelX, stepLabelY, paintStepLabel);
			}
			
			// Each midline lies between ticks i-1 and i, so n ticks get n-1 midlines.
			if (i > 0) {
				// Mid line
				int midLineY = stepsY[i - 1] + (stepsY[i] - stepsY[i - 1]) / 2;
				canvas.drawLine(mainArea.right - stepMidLineWidth, midLineY, mainArea.right, midLineY, paintStepLine);
			}
		}
	}
}
