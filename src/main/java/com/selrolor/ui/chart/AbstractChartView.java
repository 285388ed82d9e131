package com.selrolor.ui.chart;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Pair;
import android.view.View;

import com.selrolor.common.R;
import com.selrolor.ui.UITools;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

/** This represents a simple chart view
 * 
 */
public abstract class AbstractChartView extends View {
	/** Minimum width in dp */
	private static final int MINIMUM_WIDTH_DP = 150;

	/** padding on the left of the Y axis in dp */
	private static final int PADDING_LEFT_Y_AXIS_DP = 40;
	/** padding below the X axis in dp */
	private static final int PADDING_BOTTOM_X_AXIS_DP = 30;
	
	/** padding on the top of the graph in dp */
	private static final int PADDING_GRAPH_TOP_DP = 50;
	/** horizontal padding of the inner graph in dp */
	private static final int PADDING_GRAPH_X_AXIS_DP = 20;
	
	/** padding between axis tick marks and labels in dp */
	private static final int PADDING_AXIS_LABEL_DP = 5;
	

	private static final int PADDING_LEGEND_BOTTOM_DP = 5;

	private static final int PADDING_LEGEND_TEXT_BOX_DP = 5;


	/** length of axis tick marks in dp */
	private static final int AXIS_LABEL_POINT_LENGTH_DP = 5;

	private static final int Y_AXIS_LABEL_IMAGE_SIZE_DP = 25;

	private static final int LEGEND_CENTER_PADDING_DP = 15;

	private static final int LEGEND_TEXT_SIZE_DP = 14;

	/** X axis step width in pixels. If null, will be automatic */
	private Float xAxisStepWidthUser;
	/** X axis minimum. If null, will be automatic */
	private Integer xAxisMinimumUser;
	/** X axis maximum. If null, will be automatic */
	private Integer xAxisMaximumUser;
	/** Y axis minimum. If null, will be automatic */
	private Float yAxisMinimumUser;
	/** Y axis maximum. If null, will be automatic */
	private Float yAxisMaximumUser;
	/** Number of y axis labels */
	private Integer yAxisStepCountUser;
	/** x axis minimum value */
	private int xAxisMinimum;
	/** x axis maximum value */
	private int xAxisMaximum;
	/** x axis span */
	private int xAxisSpan;
	/** x axis step width */
	private float xAxisStepWidth;
	/** y axis minimal value */
	private float yAxisMinimum;
	/** y axis maximal value */
	private float yAxisMaximum;
	/** y axis span */
	private float yAxisSpan;
	/** y axis step count */
	private int yAxisStepCount;
	/** y axis labels */
	private AxisLabel[] yAxisLabels;
	/** x axis labels */
	private AxisLabel[] xAxisLabels;
	/** Custom Y Axis Labels */
	private List<AxisLabel> yAxisLabelsUser = new LinkedList<AxisLabel>();
	/** Paint for drawing Y axis labels */
	private Paint paintYAxisLabel;
	/** Paint for drawing X axis labels */
	private Paint paintXAxisLabel;
	/** Paint for drawing background */
	private Paint paintBackground;
	/** Paint for drawing main axis lines */
	private Paint paintAxisLine;
	/** Paint for drawing Y axis grid lines */
	private Paint paintYAxisGrid;
	/** Paint for drawing Legend */
	private Paint paintLegendLabel;
	/** Paint for drawing Legend */
	private Paint paintLegendColorBorder;
	/** Paint for drawing Legend */
	private Paint paintLegendColor;

	/** Whether to add one to the X Axis Max */
	private boolean addOneToXAxisMax = false;
	
	/** padding on the left of the Y axis */
	private int paddingLeftYAxis = 0;
	/** padding below the X axis */
	private int paddingBottomXAxis = 0;
	/** padding on the top of the Graph */
	private int paddingGraphTop = 0;
	/** horizontal padding of the inner graph */
	private int paddingGraphXAxis = 0;
	/** padding between axis tick marks and labels */
	private int paddingAxisLabel = 0;
	
	private int paddingLegendBottom = 0;
	private int paddingLegendTextBox = 0;
	
	/** length of axis tick marks */
	private int axisLabelPointLength = 0;
	/** size of y axis label images */
	private int yAxisLabelImageSize = 0;
	private int legendCenterPadding = 0;
	/** previous measurement spec for the width */
	private int widthMeasureSpec;
	/** previous measurement spec for height */
	private int heightMeasureSpec;

	/** User defined text color */
	public static int TEXT_COLOR = Color.BLACK;

	/** User defined Font */
	public static Typeface FONT_TYPEFACE = null;

	/** Represents area of the view, excluding padding and border */
	private Rect mainArea;
	/** Represents 'outer' drawable region, bounded by the axes */
	private Rect outerGraphArea;
	/** represents 'inner' drawable region, points and lines drawn here */
	protected Rect innerGraphArea;
	/** represents legend area */
	private Rect legendArea;
	
// DEBUG TEXT	
private String testString = "";	private String testString2 = "";	private String testString3 = "";
	
	/** list of legend items */
	protected List<LegendItem> legendItems = new LinkedList<LegendItem>();
	
	protected Resources resources;

	private DisplayMetrics displayMetrics;

	/** Normal constructor
	 * @param context associated context
	 * @param attrs XML attributes defined for the view
	 */
	public AbstractChartView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initAttrs(attrs, 0);
	}
	
	/** Constructor which allows a default style to be sent along
	 * @param context Activity context that is associated
	 * @param attrs attributes that were defined for the view
	 * @param defStyle A default style that is used
	 */
	public AbstractChartView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initAttrs(attrs, defStyle);
	}

	/** Initialize the chart with no default style */
	public AbstractChartView(Context context) {
		super(context);
		init();
	}

	/** method that inits the attributes. Used to clean up code some
	 * @param attrs attributes defined in XML
	 * @param defStyle optional default style associated with the view
	 */
	private void initAttrs(AttributeSet attrs, int defStyle) {
		init();

		// init() runs first because each getDimension fallback reads the paint defaults it sets,
		// so an attribute missing from XML keeps that default.
		final TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.AbstractChartView, defStyle, 0);
		paintYAxisLabel.setTextSize(a.getDimension(R.styleable.AbstractChartView_yAxisTextSize, paintYAxisLabel.getTextSize()));
		paintXAxisLabel.setTextSize(a.getDimension(R.styleable.AbstractChartView_xAxisTextSize, paintXAxisLabel.getTextSize()));
		// hasValue tells an absent attribute from a set one. When absent, the field stays null and
		// onMeasure uses the width from the measure spec.
		xAxisStepWidthUser = (a.hasValue(R.styleable.AbstractChartView_xAxisStepWidth)) ? a.getDimension(R.styleable.AbstractChartView_xAxisStepWidth, -1f) : null;
		paintAxisLine.setStrokeWidth(a.getDimension(R.styleable.AbstractChartView_axisLineWidth, paintAxisLine.getStrokeWidth()));
		paintYAxisGrid.setStrokeWidth(a.getDimension(R.styleable.AbstractChartView_yAxisGridWidth, paintYAxisGrid.getStrokeWidth()));
		// This replaces the dp default from init(). The rectangles init() already built still use
		// the old value until the next onSizeChanged.
		paddingBottomXAxis = (int) a.getDimension(R.styleable.AbstractChartView_xAxisPadBottom, paddingBottomXAxis);
		
		// The TypedArray is recycled only after every attribute is read; reading it afterwards is
		// not allowed.
		a.recycle();
	}

	/** Initialization method */
	private void init() {
		resources = getContext().getResources();
		displayMetrics = resources.getDisplayMetrics();
		setMinimumWidth(dpToPx(MINIMUM_WIDTH_DP));
		initPaints();

		paddingLeftYAxis = dpToPx(PADDING_LEFT_Y_AXIS_DP);
		paddingBottomXAxis = dpToPx(PADDING_BOTTOM_X_AXIS_DP);
		paddingGraphTop = dpToPx(PADDING_GRAPH_TOP_DP);
		paddingGraphXAxis = dpToPx(PADDING_GRAPH_X_AXIS_DP);
		paddingAxisLabel = dpToPx(PADDING_AXIS_LABEL_DP);
		paddingLegendBottom = dpToPx(PADDING_LEGEND_BOTTOM_DP);
		axisLabelPointLength = dpToPx(AXIS_LABEL_POINT_LENGTH_DP);
		paddingLegendTextBox = dpToPx(PADDING_LEGEND_TEXT_BOX_DP);
		yAxisLabelImageSize = dpToPx(Y_AXIS_LABEL_IMAGE_SIZE_DP);
		legendCenterPadding = dpToPx(LEGEND_CENTER_PADDING_DP);

		// This runs from the constructor, so getWidth() and getHeight() are still 0 and the
		// rectangles hold only padding. It also calls the abstract getGraphPoints() before
		// subclass fields are initialised, so a subclass must cope with that call.
		calculateMeasurements();
	}

	/** Initialize the paints to their default state */
	private void initPaints() {
		paintAxisLine = new Paint();
		paintAxisLine.setARGB(255, 0, 0, 0);
		paintAxisLine.setAntiAlias(true);
		
		paintXAxisLabel = new Paint();
		paintXAxisLabel.setARGB(255, 0, 0, 0);
		// setColor replaces the colour set by setARGB just above, so TEXT_COLOR wins. TEXT_COLOR
		// and FONT_TYPEFACE are read only here, so changing them later does not affect views
		// already built.
		paintXAxisLabel.setColor(TEXT_COLOR);
		paintXAxisLabel.setAntiAlias(true);
		
		paintYAxisLabel = new Paint();
		paintYAxisLabel.setARGB(255, 0, 0, 0);
		paintYAxisLabel.setColor(TEXT_COLOR);
		paintYAxisLabel.setAntiAlias(true);
		
		paintBackground = new Paint();
		paintBackground.setARGB(255, 0, 0, 0);
		// Alpha 0 makes the background fully transparent, so its drawRect in onDraw leaves nothing
		// visible.
		paintBackground.setAlpha(0);

		paintYAxisGrid = new Paint();
		// Alpha 64 of 255 keeps the grid lines faint behind the data.
		paintYAxisGrid.setARGB(64, 0, 0, 0);
		paintYAxisGrid.setAntiAlias(true);

		paintLegendLabel = new Paint();
		paintLegendLabel.setARGB(255, 0, 0, 0);
		paintLegendLabel.setTextSize(dpToPx(LEGEND_TEXT_SIZE_DP));
		paintLegendLabel.setColor(TEXT_COLOR);
		paintLegendLabel.setAntiAlias(true);

		paintLegendColor = new Paint();
		paintLegendColor.setStyle(Paint.Style.FILL);
		
		paintLegendColorBorder = new Paint();
		paintLegendColorBorder.setARGB(255, 0, 0, 0);
		paintLegendColorBorder.setStyle(Paint.Style.STROKE);
		// Stroke width 0 draws a hairline one pixel wide at any canvas scale.
		paintLegendColorBorder.setStrokeWidth(0);

		// Handle User Defined Font
		if(FONT_TYPEFACE != null){
			// Only the axis label paints take the typeface; the legend keeps the default.
			paintXAxisLabel.setTypeface( FONT_TYPEFACE );
			paintYAxisLabel.setTypeface( FONT_TYPEFACE );
		}
	}

	/**
	 * Sets whether one is added to the X axis maximum, so that the
	 * range extends one step past the largest X value.
	 * @param addOneToXAxisMax true to add one to the X axis maximum
	 */
	protected void addOneToXAxisMax(boolean addOneToXAxisMax) {
		this.addOneToXAxisMax = addOneToXAxisMax;
	}

	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// draw border / background
		canvas.drawRect(outerGraphArea, paintBackground);
		// draw horizontal axis
		canvas.drawLine(outerGraphArea.left, outerGraphArea.bottom, outerGraphArea.right, outerGraphArea.bottom, paintAxisLine);
		// draw vertical axis
		canvas.drawLine(outerGraphArea.left, outerGraphArea.bottom, outerGraphArea.left, outerGraphArea.top, paintAxisLine);
		// draw the Y Axis Labels
		drawYAxisLabels(canvas);
		// draw x-axis labels
		for (AxisLabel label: xAxisLabels) {
			// X labels carry no text, so only a tick below the inner area is drawn at each
			// position.
			canvas.drawLine(label.position, innerGraphArea.bottom, label.position, innerGraphArea.bottom + axisLabelPointLength, paintAxisLine);
		}
		// Draw Debug Text
		canvas.drawText(testString, 10, 250, paintAxisLine);
		canvas.drawText(testString2, 10, 275, paintAxisLine);
		canvas.drawText(testString3, 10, 300, paintAxisLine);
		
		// Draw Legend
		drawLegend(canvas);
		
	}

	/** method to draw all the labels 
	 * @param canvas Canvas to draw labels on
	 */
	private void drawYAxisLabels(Canvas canvas) {
		// draw tick marks, labels and grid lines
		for (AxisLabel label: yAxisLabels) {
			// y line
			canvas.drawLine(outerGraphArea.left, label.position, outerGraphArea.left - axisLabelPointLength, label.position, paintAxisLine);
			// y label
			if (label.label != null) {
				// The text ends paddingAxisLabel pixels left of the tick's outer end.
				float labelLeft = outerGraphArea.left - axisLabelPointLength - paddingAxisLabel - paintYAxisLabel.measureText(label.label);
				// A third of the text size below the tick roughly centres the text on the tick.
				// With a text size of 30 px the baseline sits 10 px lower.
				canvas.drawText(label.label, labelLeft, label.position + (paintYAxisLabel.getTextSize() / 3), paintYAxisLabel);
			} else if (label.labelImage != null) {
				float imageRight = outerGraphArea.left - axisLabelPointLength - paddingAxisLabel;
				// A square of yAxisLabelImageSize, centred on the tick, right-aligned like the
				// text labels. The half size uses integer division.
				Rect dest = new Rect((int)(imageRight - yAxisLabelImageSize), 
						(int)(label.position - (yAxisLabelImageSize / 2)), 
						(int) imageRight, 
						(int) (label.position + (yAxisLabelImageSize / 2)));
				// A null source rect scales the whole bitmap into dest.
				canvas.drawBitmap(label.labelImage, null, dest, null);
			}
			// x line
			canvas.drawLine(outerGraphArea.left, label.position, outerGraphArea.right, label.position, paintYAxisGrid);
		}
	}

	/** Draws up to four legend items, even items on the right and
	 * odd items on the left, the first two in the top row.
	 * @param canvas Canvas to draw the legend on
	 */
	private void drawLegend(Canvas canvas) {
		// Find the widest text among the left items and among the right items,
		// depending on the number of items to draw.
		int maxLeftTextWidth = 0;
		int maxRightTextWidth = 0;
		// Items 0 and 2 form the right column, items 1 and 3 the left. With a single item both
		// widths stay 0, because that item is placed on its own. Items after the fourth are never
		// drawn.
		if(legendItems.size() >= 2) {
			maxLeftTextWidth = (int)paintLegendLabel.measureText(legendItems.get(1).label);
			maxRightTextWidth = (int)paintLegendLabel.measureText(legendItems.get(0).label);
		}
		if(legendItems.size() >= 3) {
			maxRightTextWidth = Math.max(maxRightTextWidth, (int)paintLegendLabel.measureText(legendItems.get(2).label));
		}
		if(legendItems.size() == 4) {
			maxLeftTextWidth = Math.max(maxLeftTextWidth, (int)paintLegendLabel.measureText(legendItems.get(3).label));
		}
		// now that we have the text widths we can use this to total and then build from there.
		int maxTextWidth = maxLeftTextWidth + maxRightTextWidth;

		// These are static values that will be used for each item
		int centerYTop = legendArea.centerY() - (legendArea.height() / 4);
		// The two rows sit at the quarter and three-quarter heights of the legend area.
		int centerYBottom = legendArea.centerY() + (legendArea.height() / 4);
		int textSize = (int)paintLegendLabel.getTextSize();
		int legendYSize = textSize;
		int legendXSize = textSize;

		// Find the beginning of the full legend on the left
		int legendWidth = (legendXSize * 2 + maxTextWidth + (paddingLegendTextBox * 2) + legendCenterPadding);
		// The left column starts half the total width left of centre. The right column always
		// starts legendCenterPadding right of centre, whatever the text widths.
		int legendLeft = legendArea.centerX() - (legendWidth / 2);

		// For up to four legend items lets do calculations based on item order
		for(int i = 0; i < 4 && i < legendItems.size(); i++) {
			// If this is an even number then we are drawing on the right side
			boolean right = i % 2 == 0?true:false;
			// If this is a low number then we are at the top
			boolean top = i<2?true:false;

			// Get the current item
			LegendItem item = legendItems.get(i);
			// These elements will need to be calculated depending on our position
			Rect box;
			int x;
			int y;
			if(legendItems.size() == 1) {
				// A single item is centered horizontally in the top row
				x = (int) (legendArea.centerX() - (paintLegendLabel.measureText(item.label) / 2f));
				// Ascent is negative, so this moves the baseline down by half the ascent to centre
				// the text on the row. An ascent of -20 puts the baseline 10 px below the row
				// centre.
				y = centerYTop - paintLegendLabel.getFontMetricsInt().ascent / 2;
				// Now lastly, the Rect should be right aligned to the text
				box = new Rect(x - paddingLegendTextBox - legendXSize, y - legendYSize, x - paddingLegendTextBox, y);
			} else if(right) {
				y = (top?centerYTop:centerYBottom) - paintLegendLabel.getFontMetricsInt().ascent / 2;
				// Place the Color Rect just right of the center
				box = new Rect(legendArea.centerX() + legendCenterPadding, y - legendYSize, legendArea.centerX() + legendCenterPadding + legendXSize, y);
				// Then set the x based on the end of the rect
				x = box.right + paddingLegendTextBox;
			} else {
				y = (top?centerYTop:centerYBottom) - paintLegendLabel.getFontMetricsInt().ascent / 2;
				box = new Rect(legendLeft, y - legendYSize, legendLeft + legendXSize, y);
				x = box.right + paddingLegendTextBox;
			}
			
			// Draw Text
			canvas.drawText(item.label, x, y - 2, paintLegendLabel);
			// Draw Box
			paintLegendColor.setColor(item.color);
			canvas.drawRect(box,paintLegendColor);
			// Draw Box Border
			canvas.drawRect(box,paintLegendColorBorder);
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// All rectangles and axis coordinates depend on the view size, so they are rebuilt
		// whenever it changes.
		calculateMeasurements();
	}

	/** Calculate the various aspects of the view */
	public void calculateMeasurements() {
		// The outer rectangles must come first; the inner area and legend are derived from
		// outerGraphArea.
		calculateOuterMeasurements();
		calculateInnerMeasurements();
		invalidate();
	}

	/** Calculate the various aspects of the view that have to handle padding */
	private void calculateOuterMeasurements() {
		// Calculate area of whole view
		mainArea = new Rect(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
		// Calculate outer graph area, outside of padding
		outerGraphArea = new Rect(mainArea.left + paddingLeftYAxis, mainArea.top, mainArea.right, mainArea.bottom - paddingBottomXAxis - axisLabelPointLength);
	}

	/**
	 * Setters call this alone. It keeps mainArea and outerGraphArea and rebuilds everything inside
	 * them.
	 */
	public void calculateInnerMeasurements() {
		// Calculate inner graph area, where points and lines are drawn.
		innerGraphArea = new Rect(outerGraphArea.left + paddingGraphXAxis,outerGraphArea.top + paddingGraphTop,
				outerGraphArea.right - paddingGraphXAxis, outerGraphArea.bottom);
		// now that we have an appropriate top of the inner area we can figure out where the legend should be drawn 
		legendArea = new Rect(outerGraphArea.left, outerGraphArea.top, 
				outerGraphArea.right,innerGraphArea.top - paddingLegendBottom);
		// Figure out where and what properties appropriate for drawing are
		decideXAxisProperties();
		// Both need innerGraphArea. Each sets its own minimum and maximum before converting values
		// to coordinates.
		decideYAxisProperties();
		invalidate();
	}

	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The specs are kept in fields; height is always taken from the spec size, whatever its
		// mode.
		this.widthMeasureSpec = widthMeasureSpec;
		this.heightMeasureSpec = heightMeasureSpec;
		// determine height
		int height = MeasureSpec.getSize(this.heightMeasureSpec);

		// determine width
		int width = MeasureSpec.getSize(this.widthMeasureSpec);
		// a user defined step width fixes the width of each x step
		if (xAxisStepWidthUser != null) {
			// A fixed step width makes the inner width step times the axis range, plus the
			// paddings, ignoring the spec. A range of 10 with 40 px steps gives an inner width of
			// 400 px. The range comes from the last axis calculation.
			width = (int) (xAxisStepWidthUser * getXAxisRange()) + paddingLeftYAxis + 2 * paddingGraphXAxis + getPaddingLeft() + getPaddingRight();
		}
		// The width never drops below the 150 dp minimum set in init().
		width = Math.max(width, getSuggestedMinimumWidth());
		setMeasuredDimension(width, height);
	}

	/** Requests a new layout so that a changed step width is measured again
	 */
	private void reMeasure() {
		// requestLayout makes onMeasure run again with the new step width. onSizeChanged then
		// rebuilds the measurements if the size changed.
		requestLayout();
	}

	/** Finds the Y Min and Y Max from the GraphPoints object
	 * @return pair of minimum and maximum y values, (0, 0) if there are no points
	 */
	private Pair<Float, Float> findYValueExtremes() {
		float yMin = Float.MAX_VALUE;
		// -Float.MAX_VALUE is the most negative float; Float.MIN_VALUE would be the smallest
		// positive one.
		float yMax = -Float.MAX_VALUE;

		for (GraphPoint point: getGraphPoints()) {
			yMin = Math.min(yMin, point.y);
			yMax = Math.max(yMax, point.y);
		}

		// Both sentinels remain only when there are no points.
		if (yMin == Float.MAX_VALUE && yMax == -Float.MAX_VALUE) return new Pair<Float, Float>(0f, 0f);
		return new Pair<Float, Float>(yMin, yMax);
	}

	/** Finds the X Min and X Max from the GraphPoints object
	 * @return pair of minimum and maximum x values, (0, 0) if there are no points
	 */
	private Pair<Integer, Integer> findXValueExtremes() {
		int xMin = Integer.MAX_VALUE;
		int xMax = Integer.MIN_VALUE;

		for (GraphPoint point: getGraphPoints()) {
			xMin = Math.min(xMin, point.x);
			xMax = Math.max(xMax, point.x);
		}

		if (xMin == Integer.MAX_VALUE && xMax == Integer.MIN_VALUE) return new Pair<Integer, Integer>(0, 0);
		return new Pair<Integer, Integer>(xMin, xMax);
	}

	/** calculate the various y axis properties */
	@SuppressLint("FloatMath")
	private void decideYAxisProperties() {
		Pair<Float, Float> yValueExtremes = findYValueExtremes();

		// set y axis minimum and maximum
		if (yAxisMinimumUser == null) {
			// buffer the minimum slightly below the lowest value
			yAxisMinimum = (float) Math.floor(yValueExtremes.first - .01);
		} else {
			yAxisMinimum = yAxisMinimumUser;
		}
		if (yAxisMaximumUser == null) {
			// buffer the maximum slightly above the highest value
			yAxisMaximum = (float) Math.ceil(yValueExtremes.second + .01);
		} else {
			yAxisMaximum = yAxisMaximumUser;
		}

		// set y axis span
		yAxisSpan = yAxisMaximum - yAxisMinimum;
		// set y axis step count depending on if we are using custom steps
		yAxisStepCount = (yAxisStepCountUser == null) ? (int)Math.min(8, yAxisSpan + 1) : yAxisStepCountUser;

		int labelCount = yAxisStepCount;
		// how much to increase each step by
		float stepValue = yAxisSpan / (labelCount-1);

		// decide y axis label positions
		if (yAxisLabelsUser.isEmpty()) {
			yAxisLabels = new AxisLabel[labelCount];
			for (int i = 0; i < labelCount; i++) {
				// Text and position use the same rounded value, so each tick matches its number.
				// From 0 to 10 with 8 labels the step is about 1.43, giving 0, 1, 3, 4, 6, 7, 9,
				// 10.
				int integerPosition = Math.round((i*stepValue)+yAxisMinimum);
				yAxisLabels[i] = new AxisLabel(getYAxisCoordinate(integerPosition), Integer.toString(integerPosition));
			}
		} else {
			// use the user defined yAxisLabelsUser array
			yAxisLabels = new AxisLabel[yAxisLabelsUser.size()];
			// copy the user defined yAxisLabelsUser each time we need to recalculate since
			// the position and what not might change so having a consistent copy to
			// work from would be helpful.
			int i = 0;
			for (AxisLabel label: yAxisLabelsUser) {
				// we want a clone so the original isn't effected on coordinates we are 
				// working with and the user needs to clear it
				AxisLabel newLabel = label.clone();
				// the position is a y value, so convert it to a display coordinate
				newLabel.position = getYAxisCoordinate(label.position);
				yAxisLabels[i++] = newLabel;
			}
		}
	}

	/** calculate x axis properties */
	private void decideXAxisProperties() {
		Pair<Integer, Integer> xValueExtremes = findXValueExtremes();

		// set x axis minimum and maximum
		xAxisMinimum = (xAxisMinimumUser != null) ? xAxisMinimumUser : xValueExtremes.first;
		// The span is taken before the optional +1. The labels therefore cover only the data
		// range, while coordinates use the extended maximum and leave one empty step on the right.
		xAxisMaximum = (xAxisMaximumUser != null) ? xAxisMaximumUser : xValueExtremes.second;

		// set x axis span
		xAxisSpan = xAxisMaximum - xAxisMinimum;
		
		// Optionally extend the maximum by one
		if(addOneToXAxisMax) {
			// With x from 0 to 5 there are 6 ticks, and the tick for 5 lands at 5/6 of the inner
			// width. getXAxisMaximum returns this extended value.
			xAxisMaximum = xAxisMaximum + 1;
		}

		xAxisStepWidth = innerGraphArea.width() / (float) getXAxisRange();

		// decide x coordinates of each label
		xAxisLabels = new AxisLabel[xAxisSpan+1];
		for (int i = 0; i <= xAxisSpan; i++) {
			xAxisLabels[i] = new AxisLabel(getXAxisCoordinate(xAxisMinimum + i));
		}
	}

	/**
	 * Returns the Y-coordinate of a value, relative to the y axis minimum and maximum
	 * @param yValue Y value of point
	 * @return Y-coordinate of point
	 */
	protected int getYAxisCoordinate(float yValue) {
		// set 0 to y axis minimum
		float zeroAlignedYValue = yValue - yAxisMinimum;
		// go from y value percentage of the maximum scale
		float ratioOfMaximum = (zeroAlignedYValue) / (yAxisMaximum - yAxisMinimum);
		// get graph height
		int graphHeight = innerGraphArea.bottom - innerGraphArea.top;

		// Screen y grows downward, so the ratio is inverted. From 0 to 10 with the inner area top
		// at 50 and 200 px high, 10 maps to 50 and 0 maps to 250. Values outside the range are not
		// clamped.
		float pixelCoordinate = (graphHeight * (1.f-ratioOfMaximum)) + innerGraphArea.top;
		return (int)pixelCoordinate;
	}

	/**
	 * Returns the X-Coordinate of the point
	 * @param xValue X value of point
	 * @return X-coordinate of point
	 */
	protected int getXAxisCoordinate(float xValue) {
		// set 0 to x axis minimum
		float zeroAlignedYValue = xValue - xAxisMinimum;
		// go from x value percentage of the maximum scale
		float ratioOfMaximum = (zeroAlignedYValue) / getXAxisRange();
		// From 0 to 4 with the inner area left at 60 and 400 px wide, x = 1 maps to 160.
		float pixelCoordinate = (innerGraphArea.width() * ratioOfMaximum) + innerGraphArea.left;
		return (int) pixelCoordinate;
	}

	/** Returns the x axis range used for coordinates, 1 when minimum and maximum are equal */
	private int getXAxisRange() {
		int range = xAxisMaximum - xAxisMinimum;
		return (range == 0) ? 1 : range;
	}

	/** returns a point from graph values
	 * @param x x value of point
	 * @param y y value of point
	 * @return Point
	 */
	protected Point getPoint(int x, float y) {
		return new Point(getXAxisCoordinate(x), getYAxisCoordinate(y));
	}

	/** Gets all of the graph points
	 * @return the graph points to be shown
	 */
	public abstract Collection<GraphPoint> getGraphPoints();

	/** 
	 * 
	 * @param dp a value in dp. Truncated to a whole number
	 * @return pixels corresponding to the dp at the resolution of the current device
	 * Converts a dp measurement to px based on current device resolution
	 */
	protected float dpToPx(float dp) {
		// The dp value is truncated before conversion, so 1.5 dp converts as 1 dp.
		return UITools.DpToPixelsScreenSize(getContext(), (int)dp);
	}
	
	/** 
	 * 
	 * @param dp a value in dp
	 * @return pixels corresponding to the dp at the resolution of the current device
	 * Converts a dp measurement to px based on current device resolution
	 */
	protected int dpToPx(int dp) {
		// The pixel result is truncated toward zero.
		return (int) UITools.DpToPixelsScreenSize(getContext(), dp);
	}


	////////// getters and setters ////////////

	/** The current textSize of the X Axis
	 * @return text size of the X axis labels
	 */
	public float getXAxisTextSize() {
		return paintXAxisLabel.getTextSize();
	}

	/** Sets the textSize of the X Axis
	 * @param textSize text size of the X axis labels
	 */
	public void setXAxisTextSize(float textSize) {
		paintXAxisLabel.setTextSize(textSize);
	}

	/** Returns the textSize of the Y Axis
	 * @return text size of the Y axis labels
	 */
	public float getYAxisTextSize() {
		return paintYAxisLabel.getTextSize();
	}

	/** Sets the textSize of the Y Axis
	 * @param textSize text size of the Y axis labels
	 */
	public void setYAxisTextSize(float textSize) {
		paintYAxisLabel.setTextSize(textSize);
	}

	/** Gets the number of pixels wide each point is
	 * @return x axis step width
	 */
	public float getXAxisStepWidth() {
		return xAxisStepWidth;
	}

	/** Sets the width of each point on the x axis. So if this is 100 they will be 100px apart. 
	 * @param stepWidth the width of each step of the axis
	 */
	public void setXAxisStepWidth(Float stepWidth) {
		xAxisStepWidthUser = stepWidth;
		reMeasure();
	}

	/** get the x axis minimum
	 * @return x axis minimum
	 */
	public Integer getXAxisMinimum() {
		return xAxisMinimum;
	}

	/** Set the current Minimum for the X axis
	 * @param xAxisMinimum minimum, or null for automatic
	 */
	public void setXAxisMinimum(Integer xAxisMinimum) {
		xAxisMinimumUser = xAxisMinimum;
		// Axis setters recompute the axes and redraw without a new layout, so the measured width
		// is left as it is.
		calculateInnerMeasurements();
	}

	/** get the x axis maximum
	 * @return x axis maximum
	 */
	public Integer getXAxisMaximum() {
		return xAxisMaximum;
	}

	/** Set the current maximum for the X axis. So for instance if the biggest point is 100 and we set
	 * 150 then it should have 50 more then 100 and there will be whitespace
	 * @param xAxisMaximum maximum, or null for automatic
	 */
	public void setXAxisMaximum(Integer xAxisMaximum) {
		xAxisMaximumUser = xAxisMaximum;
		calculateInnerMeasurements();
	}

	/** get the y axis minimum
	 * @return y axis minimum
	 */
	public float getYAxisMinimum() {
		return yAxisMinimum;
	}

	/** set the y axis minimum
	 * @param yAxisMinimum minimum, or null for automatic
	 */
	public void setYAxisMinimum(Float yAxisMinimum) {
		yAxisMinimumUser = yAxisMinimum;
		calculateInnerMeasurements();
	}

	/** Get YAxis maximum
	 * @return y axis maximum
	 */
	public float getYAxisMaximum() {
		return yAxisMaximum;
	}

	/** set the y axis maximum
	 * @param yAxisMaximum maximum, or null for automatic
	 */
	public void setYAxisMaximum(Float yAxisMaximum) {
		yAxisMaximumUser = yAxisMaximum;
		calculateInnerMeasurements();
	}

	/** get the y axis step count
	 * @return y axis step count
	 */
	public float getYAxixStepCount() {
		return yAxisStepCount;
	}

	/** set the y axis step count
	 * @param yAxisStepCount step count, or null for automatic
	 */
	public void setYAxisStepCount(Integer yAxisStepCount) {
		yAxisStepCountUser = yAxisStepCount;
		calculateInnerMeasurements();
	}

	/** Can be used to add a custom label
	 * @param label label whose position is a y value
	 */
	public void addYAxisLabel(AxisLabel label) {
		// Any custom label replaces all automatic Y labels. Its position is a y value, converted
		// again on every recalculation.
		yAxisLabelsUser.add(label);
		calculateInnerMeasurements();
	}

	/** clear all set y axis labels
	 */
	public void clearYAxisLabels() {
		yAxisLabelsUser.clear();
		calculateInnerMeasurements();
	}
	
	///////// Inner Classes /////////////
	
	/** small class for handling axis label information
	 * 
	 */
	public static class AxisLabel {
		public float position;
		public String label;
		public Bitmap labelImage;
		
		/**
		 * @param position position of the label
		 * @param label label text; text is drawn instead of an image when set
		 */
		public AxisLabel(float position, String label) {
			this.position = position;
			this.label = label;
			this.labelImage = null;
		}
		
		public AxisLabel(float position, Bitmap labelImage) {
			this.position = position;
			this.label = null;
			this.labelImage = labelImage;
		}
		
		public AxisLabel(float position) {
			this.position = position;
			this.label = null;
			this.labelImage = null;
		}
		
		@Override
		protected AxisLabel clone() {
			// The copy shares the label string and the bitmap with the original; only the position
			// is changed later.
			AxisLabel newLabel = new AxisLabel(position);
			newLabel.label = label;
			newLabel.labelImage = labelImage;
			return newLabel;
		}
	}
	
	/** This is the class that should be used for graph points.
	 * 
	 */
	public static class GraphPoint implements Comparable<GraphPoint> {
		public final int x;
		public final float y;

		public GraphPoint(int x, float y ) {
			this.x = x;
			this.y = y;
		}

		@Override
		public int compareTo(GraphPoint another) {
			// Points order by x, then by y.
			if (x == another.x) return Float.compare(y, another.y);
			return x - another.x;
		}

		@Override
		public String toString() {
			return String.format("GraphPoint(%d, %.2f)", x, y);
		}
	}
	
	// Holds the color and label of a legend item
	protected static class LegendItem {
		public final int color;
		public final String label;
		
		public LegendItem(int color, String label) {
			this.color = color;
			this.label = label;
		}
		
	}

	protected void v(String string, Object ... vars) {
		// The arguments are formatted before logging, even when verbose logging is off.
		Log.v("AbstractChartView",String.format(string, vars));
	}
}
