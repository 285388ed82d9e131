package com.selrolor.ui.chart;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * A chart of bars: each bar stands in the step right of its x value, from the bottom of the y axis
 * (or 0) up to its value, in its own colour. The legend is filled by the caller.
 */
public class BarChartView extends AbstractChartView {
	/** Part of an x step that a bar's width takes */
	private static final float BAR_WIDTH_PART = 0.7f;

	// No initialisers: the super constructor calls getGraphPoints() before they would run.
	private GraphData graphData;
	private Paint paintBar;

	public BarChartView(Context context) {
		super(context);
		init();
	}

	public BarChartView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public BarChartView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		paintBar = new Paint();
		paintBar.setAntiAlias(true);
		paintBar.setStyle(Paint.Style.FILL);
		// The last bar needs the step right of the largest x value.
		addOneToXAxisMax(true);
		calculateInnerMeasurements();
	}

	public void setGraphData(GraphData data) {
		graphData = data;
		calculateInnerMeasurements();
		requestLayout();
	}

	/** Removes all bars; the legend stays */
	public void clearDataSeries() {
		setGraphData(null);
	}

	public void addLegendItem(int color, String label) {
		legendItems.add(new LegendItem(color, label));
		invalidate();
	}

	public void clearLegend() {
		legendItems.clear();
		invalidate();
	}

	@Override
	public Collection<GraphPoint> getGraphPoints() {
		if (graphData == null) {
			return Collections.emptyList();
		}
		List<GraphPoint> all = new ArrayList<>();
		for (DataSeries series : graphData.series) {
			for (Bar bar : series.bars) {
				all.add(new GraphPoint(bar.x, bar.value));
			}
		}
		return all;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (graphData == null) {
			return;
		}
		float baseValue = Math.max(getYAxisMinimum(), 0f);
		int baseY = getYAxisCoordinate(baseValue);
		for (DataSeries series : graphData.series) {
			for (Bar bar : series.bars) {
				int stepLeft = getXAxisCoordinate(bar.x);
				int stepRight = getXAxisCoordinate(bar.x + 1);
				float margin = (stepRight - stepLeft) * (1f - BAR_WIDTH_PART) / 2f;
				int top = getYAxisCoordinate(bar.value);
				paintBar.setColor(bar.color);
				canvas.drawRect(stepLeft + margin, Math.min(top, baseY), stepRight - margin, Math.max(top, baseY), paintBar);
			}
		}
	}

	/** The bars that the chart shows */
	public static class GraphData {
		public final List<DataSeries> series = new LinkedList<DataSeries>();
	}

	/** Bars, each with its own colour */
	public static class DataSeries {
		public final List<Bar> bars = new LinkedList<Bar>();

		public DataSeries() {
		}

		public void addPoint(int x, float value, int color) {
			bars.add(new Bar(x, value, color));
		}
	}

	/** One bar at x with a height of value */
	public static class Bar {
		public final int x;
		public final float value;
		public final int color;

		public Bar(int x, float value, int color) {
			this.x = x;
			this.value = value;
			this.color = color;
		}
	}
}
