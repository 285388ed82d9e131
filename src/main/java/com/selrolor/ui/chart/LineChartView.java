package com.selrolor.ui.chart;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.AttributeSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * A chart of lines: each data series is drawn as a line through its points in its own colour, and
 * is named in the legend.
 */
public class LineChartView extends AbstractChartView {
	private static final int LINE_WIDTH_DP = 2;
	private static final int POINT_RADIUS_DP = 3;

	// No initialisers: the super constructor calls getGraphPoints() before they would run.
	private GraphData graphData;
	private Paint paintLine;
	private Paint paintPoint;

	public LineChartView(Context context) {
		super(context);
		initPaints();
	}

	public LineChartView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPaints();
	}

	public LineChartView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initPaints();
	}

	private void initPaints() {
		paintLine = new Paint();
		paintLine.setAntiAlias(true);
		paintLine.setStyle(Paint.Style.STROKE);
		paintLine.setStrokeWidth(dpToPx(LINE_WIDTH_DP));
		paintPoint = new Paint();
		paintPoint.setAntiAlias(true);
		paintPoint.setStyle(Paint.Style.FILL);
	}

	/** Shows the series of the data, each named in the legend */
	public void setGraphData(GraphData data) {
		graphData = data;
		legendItems.clear();
		if (data != null) {
			for (DataSeries series : data.series) {
				legendItems.add(new LegendItem(series.color, series.label));
			}
		}
		calculateInnerMeasurements();
		requestLayout();
	}

	/** Removes all series and their legend */
	public void clearDataSeries() {
		setGraphData(null);
	}

	@Override
	public Collection<GraphPoint> getGraphPoints() {
		if (graphData == null) {
			return Collections.emptyList();
		}
		List<GraphPoint> all = new ArrayList<>();
		for (DataSeries series : graphData.series) {
			all.addAll(series.points);
		}
		return all;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (graphData == null) {
			return;
		}
		float radius = dpToPx(POINT_RADIUS_DP);
		for (DataSeries series : graphData.series) {
			List<GraphPoint> sorted = new ArrayList<>(series.points);
			Collections.sort(sorted);
			paintLine.setColor(series.color);
			paintPoint.setColor(series.color);
			Point previous = null;
			for (GraphPoint graphPoint : sorted) {
				Point p = getPoint(graphPoint.x, graphPoint.y);
				if (previous != null) {
					canvas.drawLine(previous.x, previous.y, p.x, p.y, paintLine);
				}
				canvas.drawCircle(p.x, p.y, radius, paintPoint);
				previous = p;
			}
		}
	}

	/** The series that the chart shows */
	public static class GraphData {
		public final List<DataSeries> series = new LinkedList<DataSeries>();
	}

	/** A named line of points in one colour */
	public static class DataSeries {
		public final int color;
		public final String label;
		public final List<GraphPoint> points;

		public DataSeries(int color, String label, List<GraphPoint> points) {
			this.color = color;
			this.label = label;
			this.points = points;
		}

		public void addPoints(List<GraphPoint> newPoints) {
			points.addAll(newPoints);
		}
	}
}
