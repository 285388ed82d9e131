/*
 * Shows one chart of the user's tracked health data for a chosen period. One spinner picks a
 * GraphType and a second picks one of three TimePeriods, and each later selection change calls
 * updateGraph. updateGraph clears both chart views and runs one content-provider query through
 * QueryBuilder. Each row becomes a point whose x value is its day offset from the period start;
 * the method then sets the y-axis bounds, shows either the line or the bar chart, and opens an OK
 * dialog when no series has points. The current graph type and period are fields shared by the
 * spinner listeners and updateGraph, so onCreate must build the views and the initial selection
 * before its first updateGraph call.
 */
package com.weltenex.modules.maalogstatus;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.util.FloatMath;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.weltenex.LoginProfile;
import com.weltenex.R;
import com.weltenex.activities.base.MFActivity;
import com.weltenex.config.ApplicationConfiguration;
import com.weltenex.content.QueryBuilder;
import com.weltenex.database.tables.TableActivitiesTakenDays;
import com.weltenex.database.tables.TableFoodEatenDays;
import com.weltenex.database.tables.TableMeasurements;
import com.weltenex.database.tables.TableWellbeings;
import com.weltenex.ui.MFTextView;
import com.weltenex.ui.dialogs.MFDialog;
import com.selrolor.tools.DateTools;
import com.selrolor.ui.chart.AbstractChartView;
import com.selrolor.ui.chart.BarChartView;
import com.selrolor.ui.chart.LineChartView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.joda.time.DateMidnight;
import org.joda.time.Days;

/**
 * Screen that keeps the current graph type and time period and redraws the matching chart whenever
 * either changes.
 */
public class MinStatusActivity extends MFActivity {
	
	/**
	 * Configuration key that enables the graphs for Kondital and Fedtprocent. The graphs are
	 * left out unless this configuration value is set to true.
	 */
	public static final String CONFIG_ENABLE_KONDITAL_AND_FAT_PERCENT_GRAPHS = "maal_og_status.status.enable_kondital_fat_percent";
	/**
	 * Intent extra holding a GraphType constant name. setInitialGraphType passes it to
	 * GraphType.valueOf, so it must match an enum name exactly or valueOf throws
	 * IllegalArgumentException.
	 */
	public static final String EXTRA_GRAPH_TYPE = "graphType";
	
	/**
	 * Order of the graph-type spinner entries: a spinner position is an index into this list, and
	 * indexOf maps a GraphType back to a position. Kondital and FatPercent are added only when the
	 * configuration flag is true at class initialization, so Smoking sits at index 9 with the flag
	 * and at index 7 without it.
	 */
	public static final List<GraphType> GRAPH_TYPES = new ArrayList<GraphType>();
	static {
		GRAPH_TYPES.add(GraphType.DineFelter);
		GRAPH_TYPES.add(GraphType.BonusPoint);
		GRAPH_TYPES.add(GraphType.Wellbeing);
		GRAPH_TYPES.add(GraphType.KvikTast);
		GRAPH_TYPES.add(GraphType.WaistAndHip);
		GRAPH_TYPES.add(GraphType.BMI);
		GRAPH_TYPES.add(GraphType.Weight);
		// Evaluated once, in the static initializer, so the list keeps the same entries for the
		// life of the loaded class.
		if (areKonditalAndFatPercentGraphsEnabled()) {
			GRAPH_TYPES.add(GraphType.Kondital);
			GRAPH_TYPES.add(GraphType.FatPercent);
		}
		GRAPH_TYPES.add(GraphType.Smoking);
	}
	/**
	 * Ids switched on by TimePeriod.getStarttime and getEndtime; any other id makes both return
	 * null.
	 */
	public static final int TIME_PERIOD_1_WEEK = 1;
	public static final int TIME_PERIOD_1_MONTH = 2;
	public static final int TIME_PERIOD_3_MONTHS = 3;
	
	private static boolean areKonditalAndFatPercentGraphsEnabled() {
		// Passes false as the default value for the key.
		return ApplicationConfiguration.getBoolean(CONFIG_ENABLE_KONDITAL_AND_FAT_PERCENT_GRAPHS, false);
	}
    
	/**
	 * Read by the Wellbeing, KvikTast and BMI cases for the profile's wellbeing details, my-day
	 * details and height.
	 */
	private LoginProfile loginProfile;
    private Spinner spinnerFelter;
	private Spinner spinnerTidsperiode;
	private MFTextView txtGraphType;
	private MFTextView txtTimePeriod;
	private GraphType currentGraphType;
	private TimePeriod currentTimePeriod;
	private ArrayAdapter<String> adapterFelter;
	private ArrayAdapter<String> adapterTidsperiode;

	private LineChartView lineChart;
	private BarChartView barChart;
	
	/**
	 * Four palette colors used by the line-chart cases, indexed 0 to 3 by value id or by the color
	 * counter in updateGraph.
	 */
	private int[] legendColors;
	/**
	 * Bar colors for the DineFelter case, chosen by how large a share of the daily amount was
	 * eaten.
	 */
	private int colorFieldsGood;	
	private int colorFieldsAverage;	
	private int colorFieldsBelow;	
	private int colorFieldsAbove;	
	/**
	 * Bar colors for the BonusPoint case, chosen by the thresholds 5 and 10.
	 */
	private int colorExerciseGood;
	private int colorExerciseAverage;
	private int colorExerciseBelow;
	private int colorCigarettes;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_maal_og_status_min_status);
		
		actionBarSetTitle(R.string.maal_og_status_min_status);
		// Must be set before updateGraph, because three graph cases read this profile.
		loginProfile = app.profileManager.getCurrentLoginProfile();
		// Colors are resolved before the first draw, because updateGraph only copies these ints
		// into series and legends.
		initializeColors();
		// Views must exist before setInitialGraphType selects a spinner entry and before
		// updateGraph writes to the charts.
		initializeViews();
		setInitialGraphType();
		// Draws the first chart directly, because both spinner listeners skip their first
		// selection callback.
		updateGraph();
	}
	
	private void initializeColors() {
		final Resources res = getResources();
		legendColors = new int[] { res.getColor(R.color.graph_legend_color_1), res.getColor(R.color.graph_legend_color_2), 
				res.getColor(R.color.graph_legend_color_3), res.getColor(R.color.graph_legend_color_4) }; 
		
		colorFieldsGood = res.getColor(R.color.graph_legend_fields_color_good);
		colorFieldsAverage = res.getColor(R.color.graph_legend_fields_color_average);
		colorFieldsBelow = res.getColor(R.color.graph_legend_fields_color_below);
		colorFieldsAbove = res.getColor(R.color.graph_legend_fields_color_above);		
		colorExerciseGood = res.getColor(R.color.graph_legend_exercise_color_good);
		colorExerciseAverage = res.getColor(R.color.graph_legend_exercise_color_average);
		colorExerciseBelow = res.getColor(R.color.graph_legend_exercise_color_below);
		colorCigarettes = res.getColor(R.color.graph_legend_color_cigarettes);
	}

	private void setInitialGraphType() {
		// The one-week period is the starting period; it must be set before any updateGraph call
		// reads currentTimePeriod.
		currentTimePeriod = timePeriods[0];
		currentGraphType = GraphType.DineFelter;
		if (getIntent().hasExtra(EXTRA_GRAPH_TYPE)) {
			// An extra chooses the opening chart, for example the name "BMI" opens on BMI; without
			// it DineFelter is shown.
			currentGraphType = GraphType.valueOf(getIntent().getStringExtra(EXTRA_GRAPH_TYPE));
		}
		// Moves the spinner to the chosen type so its label matches the chart; the position comes
		// from GRAPH_TYPES, not from the enum's ordinal.
		spinnerFelter.setSelection(GRAPH_TYPES.indexOf(currentGraphType));
	}
	
	private void initializeViews() {
        // Spinners and text views are looked up before initializeSpinners, which attaches adapters
        // and listeners to them.
        spinnerFelter = (Spinner) findViewById(R.id.spinnerFelter);
		spinnerTidsperiode = (Spinner) findViewById(R.id.spinnerTidsperiode);
    	txtGraphType = (MFTextView) findViewById(R.id.txtGraphType);
    	txtTimePeriod = (MFTextView) findViewById(R.id.txtTimePeriod);
    	initializeSpinners();
    	
    	lineChart = (LineChartView) findViewById(R.id.lineChart);
    	barChart = (BarChartView) findViewById(R.id.barChart);
	}
	
	/**
	 * Spinner order of the periods, shared statically so setInitialGraphType and the listener use
	 * the same instances; index 0 is the one-week period. Each entry's text is filled in by
	 * getText during initializeSpinners.
	 */
	private static final TimePeriod[] timePeriods = { 
		new TimePeriod(TIME_PERIOD_1_WEEK, R.string.maal_og_status_min_status_time_period_1_week),
		new TimePeriod(TIME_PERIOD_1_MONTH, R.string.maal_og_status_min_status_time_period_1_month),
		new TimePeriod(TIME_PERIOD_3_MONTHS, R.string.maal_og_status_min_status_time_period_3_months)
	};
	
    /**
     * Formats msg with args through String.format and logs the result at verbose level under the
     * activity's tag.
     */
    private void v(String msg, Object ... args) {
		Log.v("MinStatusActivity", String.format(msg, args));
	}
	/**
	 * Initializes both spinners representing field/type and timeperiod.
	 */
	private void initializeSpinners() {
		// Labels are built in GRAPH_TYPES order, so spinner position i always refers to
		// GRAPH_TYPES.get(i).
		String[] felter = new String[GRAPH_TYPES.size()];		
		for (int i=0; i < felter.length; i++) {
			GraphType type = GRAPH_TYPES.get(i);
			felter[i] = getString(type.resId);
		}
		adapterFelter = new ArrayAdapter<String>(this, R.layout.spinneritem_simple, R.id.txt, felter);
		adapterFelter.setDropDownViewResource(R.layout.spinneritem_simple_dropdown);
		spinnerFelter.setAdapter(adapterFelter);
		spinnerFelter.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			 // The spinner's first onItemSelected comes from its initial selection; ignoring it
			 // avoids a second redraw, since onCreate already calls updateGraph.
			 private boolean firstRun = true;
	    	 @Override
	          public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
	    		 if (firstRun) {
	    			 firstRun = false;
	    		 }
	    		 else {
		    		 // An out-of-range position keeps the previous graph type, but the chart is
		    		 // still redrawn.
		    		 if (position>=0 && position < GRAPH_TYPES.size()) {
		    			 currentGraphType = GRAPH_TYPES.get(position);
		    		 }
		    		 updateGraph();
	    		 }
	          }

	          @Override
	          public void onNothingSelected(AdapterView<?> adapterView) {
	        	  // Not used
	          }
		});
		
		felter = new String[timePeriods.length];
		for (int i=0; i<timePeriods.length; i++) {
			TimePeriod p = timePeriods[i];
			// getText stores the resolved string in p.text instead of returning it, so it has to
			// run before text is read on the next line.
			p.getText(this);
			felter[i] = p.text;
		}
		adapterTidsperiode = new ArrayAdapter<String>(this, R.layout.spinneritem_simple, R.id.txt, felter);
		adapterTidsperiode.setDropDownViewResource(R.layout.spinneritem_simple_dropdown);
		spinnerTidsperiode.setAdapter(adapterTidsperiode);
		
		spinnerTidsperiode.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			// Unlike the graph-type listener, this one still updates the date label on its first
			// callback and only skips the redraw.
			private boolean firstRun = true;
	    	 @Override
	          public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
		    	 // An out-of-range position keeps the previous period, whose dates are still
		    	 // written to the label.
		    	 if (position>=0 && position < timePeriods.length) {
	    			 currentTimePeriod = timePeriods[position];
		    	 }
		    	 
				 // Start and end are recomputed from today's date on every selection and shown as
				 // day/month-year.
				 String startDate = currentTimePeriod.getStarttime().toString("dd/MM-yyyy");
				 String endDate = currentTimePeriod.getEndtime().toString("dd/MM-yyyy");
				 
				 txtTimePeriod.setText(String.format("%s - %s", startDate, endDate));				 
				 if (firstRun) {
					 firstRun = false;
				 } else {
					 updateGraph();
				 }
	          }

	          @Override
	          public void onNothingSelected(AdapterView<?> adapterView) {
	        	  // Not used
	          }
		});
	}
	
	// ---------------------------------------------------------------------------------------------
	// GRAPH OPERATIONS
	// ---------------------------------------------------------------------------------------------
	
    /**
	 * Updates the chart series (line and bar charts)	 
	 */
	@SuppressLint("UseSparseArrays") 
	public void updateGraph() {
		// Sets the title from the current type's label before any querying, so the title changes
		// even when the chosen period has no data.
		txtGraphType.setText(currentGraphType.resId);		
		
		// Both charts are hidden here; the final block shows only the one the chosen case flagged.
		lineChart.setVisibility(View.GONE);
		barChart.setVisibility(View.GONE);
		
		LineChartView.GraphData lineGraphData = null;
		BarChartView.GraphData barGraphData = null;
		
		// Counter used by the single-series line cases: color++ followed by legendColors[color -
		// 1] picks legendColors[0]. Bonus bars reuse it to hold a bar color.
		int color = 0;
		boolean chartTypeLine = false;
		boolean chartTypeBar = false;		
		// Set when a descending scan reaches a reading dated on or before the period start; that
		// reading ends the scan.
		boolean hasFirstDayOfPeriod = false;
		// Running y extremes that each plotted value widens. Count-style cases use the int pair
		// and measurement cases use the double pair.
		int yAxisMaxInt = Integer.MIN_VALUE;
		int yAxisMinInt = Integer.MAX_VALUE;
		double yAxisMaxDouble = Double.MIN_VALUE;
		double yAxisMinDouble = Double.MAX_VALUE;
		
		{
			// Each call starts from empty series, labels and legend and from null axis bounds and
			// step count, so settings from the previously shown graph type are not reused.
			lineChart.clearDataSeries();
			lineChart.clearYAxisLabels();
			lineChart.setYAxisMinimum(null);
			lineChart.setYAxisMaximum(null);
			lineChart.setYAxisStepCount(null);
			
			barChart.clearDataSeries();
			barChart.clearYAxisLabels();
			barChart.clearLegend();
			barChart.setYAxisMinimum(null);
			barChart.setYAxisMaximum(null);
			barChart.setYAxisStepCount(null);
		}
		
		// Each case assigns at most one cursor; it is closed once after the switch instead of
		// inside every case.
		Cursor cursor = null;
		switch (currentGraphType) {
			case DineFelter: {
				
				BarChartView.DataSeries barDataSeries = new BarChartView.DataSeries();				
				// Daily food rows for the user, limited on both ends to the period's start and end
				// midnights.
				cursor = new QueryBuilder(TableFoodEatenDays._CONTENT_URI)
				.select("timestamp_day", "daily", "dailyLeft")
				.whereUserId(app.getUserId_2())
				// Inclusive tests - results will be exactly equal if that's the desired interval
				.whereColumnGreaterThanEquals("timestamp_day", currentTimePeriod.getStarttime().getMillis())
				.whereColumnLessThanEquals("timestamp_day", currentTimePeriod.getEndtime().getMillis())
				.query(this);
				
				while (cursor.moveToNext()) {
					DateMidnight t = DateTools.midnightMillisCopenhagen(cursor.getLong(0));
					int daily = cursor.getInt(1);
					double dailyLeft  = cursor.getDouble(2);
					// Amount eaten on the day, for example daily 30 and dailyLeft 12 give 18.
					double dailyEaten = daily - dailyLeft;

					float value = (float) dailyEaten;
					// A day whose eaten amount rounds to zero gets no bar and does not affect the
					// axis maximum.
					if (Math.abs(value) < 0.01) {
						// Values without measurements should not be added
						continue;
					}
					yAxisMaxDouble = Math.max((double)value, yAxisMaxDouble);
					// A zero daily amount falls back to 30, so the share thresholds below are not
					// all zero.
					if (Math.abs(daily) < 0.01d) {
						daily = 30;
					}
					
					// Color by the share of the daily fields that has been eaten
					int barColor;
					// With daily 30 the bands are: up to 12 below, up to 21 average, up to 33
					// good, above 33 over. Eaten 18 gives the average color.
					if (value <= 0.4d * daily) {
						barColor = colorFieldsBelow;
					}
					else if (value <= 0.7d * daily) {
						barColor = colorFieldsAverage;
					}
					else if (value <= 1.1d * daily) {
						barColor = colorFieldsGood;
					}
					else {
						barColor = colorFieldsAbove;
					}
					// The x value is the number of days from the period start, for example 2 for
					// the Wednesday of a Monday-based week.
					barDataSeries.addPoint(currentTimePeriod.getXCoordinateForTimestamp(t), value, barColor);
				}
				
				barGraphData = new BarChartView.GraphData();
				barGraphData.series.add(barDataSeries);

				// The axis runs from 0 up to the maximum rounded up past the next multiple of 10,
				// for example 18 gives 20. With no bars, the maximum is still the initial tiny
				// value and getYAxisMax returns 10.
				barChart.setYAxisMinimum(0f);
				barChart.setYAxisStepCount(11);
				barChart.setYAxisMaximum(getYAxisMax(yAxisMaxDouble, 10));				
				chartTypeBar = true;
				// Legend entries are added in this order regardless of which colors actually
				// appear in the bars.
				barChart.addLegendItem(colorFieldsGood, getString(R.string.maal_og_status_status_godt));
				barChart.addLegendItem(colorFieldsBelow, getString(R.string.maal_og_status_status_under));
				barChart.addLegendItem(colorFieldsAbove, getString(R.string.maal_og_status_status_over));
				barChart.addLegendItem(colorFieldsAverage, getString(R.string.maal_og_status_status_middel));
			} break;
			
			case BonusPoint: {
				
				// Daily bonus-block totals for the user within the period, inclusive on both ends.
				cursor = new QueryBuilder(TableActivitiesTakenDays._CONTENT_URI)
				.select("timestamp_day", "bonusblocks")
				.whereUserId(app.getUserId_2())
				// Inclusive tests - results will be exactly equal if that's the desired interval
				.whereColumnGreaterThanEquals("timestamp_day", currentTimePeriod.getStarttime().getMillis())
				.whereColumnLessThanEquals("timestamp_day", currentTimePeriod.getEndtime().getMillis())
				.query(this);
				
				BarChartView.DataSeries barDataSeries = new BarChartView.DataSeries();

				while (cursor.moveToNext()) {
					DateMidnight t = DateTools.midnightMillisCopenhagen(cursor.getLong(0));
					double bonusBlocks = cursor.getDouble(1);
					
					color = colorExerciseGood;
					yAxisMaxDouble = Math.max((double)bonusBlocks, yAxisMaxDouble);
					// Below 5 is shown as under, 5 up to but not including 10 as average, and 10
					// or more as good; for example 7.5 is average.
					if (bonusBlocks < 5) {
						color = colorExerciseBelow;
					} 
					else if (bonusBlocks < 10) {
						color = colorExerciseAverage;
					} 									
					barDataSeries.addPoint(currentTimePeriod.getXCoordinateForTimestamp(t), (float) bonusBlocks, color);
				}
				
				barGraphData = new BarChartView.GraphData();
				barGraphData.series.add(barDataSeries);

				// The axis is set the same way as DineFelter: 0 up to a multiple of 10 above the
				// largest total, for example 12 gives 20.
				barChart.setYAxisMinimum(0f);
				barChart.setYAxisStepCount(11);
				barChart.setYAxisMaximum(getYAxisMax(yAxisMaxDouble, 10));				
				chartTypeBar = true;
				barChart.addLegendItem(colorExerciseAverage, getString(R.string.maal_og_status_status_middel));
				barChart.addLegendItem(colorExerciseBelow, getString(R.string.maal_og_status_status_under));
				barChart.addLegendItem(colorExerciseGood, getString(R.string.maal_og_status_status_godt));
			} break;
			
			case Wellbeing: {

				// Only the value ids listed in the profile's wellbeing details are queried,
				// through the IN-set filter on value_id.
				LoginProfile.WellbeingDetails[] wellbeingDetails = loginProfile.getWellbeingDetails();
				List<LineChartView.DataSeries> dataSeries = new LinkedList<LineChartView.DataSeries>();
				lineGraphData = new LineChartView.GraphData();
				Map<Integer, List<AbstractChartView.GraphPoint>> values = new HashMap<Integer, List<AbstractChartView.GraphPoint>>(); 

				int[] wellbeingIds = new int[wellbeingDetails.length];
				for (int i=0; i<wellbeingIds.length; i++) {
					wellbeingIds[i] = wellbeingDetails[i].valueId;
				}

				cursor = new QueryBuilder(TableWellbeings._CONTENT_URI)
				.select("timestamp_day", "value_id", "value")
				.whereUserId(app.getUserId_2())				
				.whereColumnValueInSet("value_id", wellbeingIds)				
				.whereColumnGreaterThanEquals("timestamp_day", currentTimePeriod.getStarttime().getMillis())
				.whereColumnLessThanEquals("timestamp_day", currentTimePeriod.getEndtime().getMillis())
				.query(this);
				
				while (cursor.moveToNext()) {
					DateMidnight t = DateTools.midnightMillisCopenhagen(cursor.getLong(0));
					int valueId = cursor.getInt(1);					
					float wellbeingValue = cursor.getInt(2);
					
					// Points are grouped per value id in the order the provider returns rows,
					// since no ordering is requested.
					if (!values.containsKey(valueId)) {
						values.put(valueId, new LinkedList<AbstractChartView.GraphPoint>());
					}
					
					List<AbstractChartView.GraphPoint> pointList = values.get(valueId);
					AbstractChartView.GraphPoint point = new AbstractChartView.GraphPoint(
							currentTimePeriod.getXCoordinateForTimestamp(t), 
							wellbeingValue);
					pointList.add(point);					
				}
				
				// fixed order, so the series are always added and colored the same way
				for (int valueId : new int[] { 2, 3, 1, 5, 16 }) {
					List<AbstractChartView.GraphPoint> pointList = values.get(valueId);
					if (pointList != null) {
						LoginProfile.WellbeingDetails details = null;
						for (LoginProfile.WellbeingDetails det : wellbeingDetails) {
							if (det.valueId == valueId) {
								details = det;
								break;
							}
						}
						if (details != null) {
							
							int lineColor = legendColors[0];
							switch (valueId) {
								case 1:
									lineColor = legendColors[1];
									break;
								case 2:
									lineColor = legendColors[0];
									break;
								case 3:
								case 16:
									lineColor = legendColors[2];
									break;
								case 5:
									lineColor = legendColors[3];
									break;																																			
							}							

							LineChartView.DataSeries lineDataSeries = new LineChartView.DataSeries(lineColor, details.label, new LinkedList<AbstractChartView.GraphPoint>());
							lineDataSeries.addPoints(pointList);

							lineGraphData.series.add(lineDataSeries);
						}
					}
				}

				// Fixed scale for wellbeing values, with a little padding below 1 and above 5.
				lineChart.setYAxisStepCount(6);
				lineChart.setYAxisMinimum(0.5f);
				lineChart.setYAxisMaximum(5.3f);
				
			} chartTypeLine = true; break;			

			case KvikTast: {

				// My-day values are stored in the wellbeings table too; the ids from the profile's
				// my-day details select them.
				LoginProfile.MyDayDetails[] myDayDetails = loginProfile.getMyDayDetails();
				lineGraphData = new LineChartView.GraphData();
				Map<Integer, List<AbstractChartView.GraphPoint>> values = new HashMap<Integer, List<AbstractChartView.GraphPoint>>(); 

				int[] myDayIds = new int[myDayDetails.length];
				for (int i=0; i<myDayIds.length; i++) {
					myDayIds[i] = myDayDetails[i].valueId;
				}

				cursor = new QueryBuilder(TableWellbeings._CONTENT_URI)
				.select("timestamp_day", "value_id", "value")
				.whereUserId(app.getUserId_2())				
				.whereColumnValueInSet("value_id", myDayIds)				
				.whereColumnGreaterThanEquals("timestamp_day", currentTimePeriod.getStarttime().getMillis())
				.whereColumnLessThanEquals("timestamp_day", currentTimePeriod.getEndtime().getMillis())
				.query(this);
				
				while (cursor.moveToNext()) {
					DateMidnight t = DateTools.midnightMillisCopenhagen(cursor.getLong(0));
					int myDayValueId = cursor.getInt(1);					
					float myDayValue = cursor.getInt(2);
					
					if (!values.containsKey(myDayValueId)) {
						values.put(myDayValueId, new LinkedList<AbstractChartView.GraphPoint>());
					}
					
					List<AbstractChartView.GraphPoint> pointList = values.get(myDayValueId);
					AbstractChartView.GraphPoint point = new AbstractChartView.GraphPoint(currentTimePeriod.getXCoordinateForTimestamp(t), myDayValue);
					pointList.add(point);
				}
				
				// fixed order, so the series are always added and colored the same way
				for (int valueId : new int[] { 7, 9, 6, 8 }) {
					LoginProfile.MyDayDetails details = null;
					for (LoginProfile.MyDayDetails det : myDayDetails) {
						if (det.valueId == valueId) {
							details = det;
							break;
						}
					}
					List<AbstractChartView.GraphPoint> pointList = values.get(valueId);
					if (details != null && pointList != null) {
						
						int lineColor = legendColors[0];
						switch (valueId) {
							case 6:
								lineColor = legendColors[1];
								break;
							case 7: 
								lineColor = legendColors[0];
								break;
							case 8:
								lineColor = legendColors[2];
								break;
							case 9: 
								lineColor = legendColors[3];
								break;
						}		
						
						LineChartView.DataSeries lineDataSeries = new LineChartView.DataSeries(lineColor, details.label, new LinkedList<AbstractChartView.GraphPoint>());
						lineDataSeries.addPoints(pointList);
						lineGraphData.series.add(lineDataSeries);
					}
				}
				
				// The axis covers the union of every my-day detail's valueMin and valueMax,
				// including details that have no points in this period.
				for (LoginProfile.MyDayDetails details : loginProfile.getMyDayDetails()) {
					yAxisMinInt = Math.min(yAxisMinInt, details.valueMin);
					yAxisMaxInt = Math.max(yAxisMaxInt, details.valueMax);
				}

				// One axis step per whole value, for example min 1 and max 5 give 5 steps.
				lineChart.setYAxisStepCount(yAxisMaxInt - yAxisMinInt + 1);
				lineChart.setYAxisMinimum((float) yAxisMinInt);
				lineChart.setYAxisMaximum((float) yAxisMaxInt);
				
			} chartTypeLine = true; break;
			
			case WaistAndHip: {

				lineGraphData = new LineChartView.GraphData();
				Map<Integer, List<AbstractChartView.GraphPoint>> values = new HashMap<Integer, List<AbstractChartView.GraphPoint>>();

				// There is no start bound and rows come newest first, so the scan can reach the
				// latest reading taken on or before the period start.
				cursor = new QueryBuilder(TableMeasurements._CONTENT_URI)
				.select("timestamp_day", "measurement_type", "value")
				.whereUserId(app.getUserId_2())
				.whereColumnValueInSet("measurement_type", new int[] { 1, 2 })
				.whereColumnLessThanEquals(  "timestamp_day", currentTimePeriod.getEndtime().getMillis())
				.orderBy(String.format("%s DESC", "timestamp_day"))
				.query(this);
				
				Set<Integer> measurementTypesFetchedBeforeOrFirstDay = new HashSet<Integer>();
				// For each of waist (1) and hip (2), readings inside the period become points. The
				// first reading dated on or before the start is drawn at x 0 and ends that type,
				// and older rows of that type are skipped. For example waist Wed (x 2), then waist
				// from the previous week (x 0, done), then hip Tue (x 1), then an older hip (x 0)
				// leaves both types done.
				while (cursor.moveToNext()) {
					DateMidnight t = DateTools.midnightMillisCopenhagen(cursor.getLong(0));
					int measurementType = cursor.getInt(1);
					
					if (measurementTypesFetchedBeforeOrFirstDay.contains(measurementType)) {
						continue; 
					}
					
					// !isAfter also matches a reading taken on the start day itself, which is
					// likewise drawn at x 0.
					if (!t.isAfter(currentTimePeriod.getStarttime())) {
						measurementTypesFetchedBeforeOrFirstDay.add(measurementType);
						t = currentTimePeriod.getStarttime();
					}
					
					float measurementValue = cursor.getFloat(2);
					if (!values.containsKey(measurementType)) {
						values.put(measurementType, new LinkedList<AbstractChartView.GraphPoint>());
					}

					yAxisMaxDouble = Math.max((double)measurementValue, yAxisMaxDouble);
					yAxisMinDouble = Math.min((double)measurementValue, yAxisMinDouble);
		
					List<AbstractChartView.GraphPoint> pointList = values.get(measurementType);
					AbstractChartView.GraphPoint point = new AbstractChartView.GraphPoint(
							currentTimePeriod.getXCoordinateForTimestamp(t), 
							measurementValue);
					pointList.add(point);
					
					// Stops reading once both types have their starting-value point, since every
					// remaining row is older.
					if (measurementTypesFetchedBeforeOrFirstDay.contains(1) && measurementTypesFetchedBeforeOrFirstDay.contains(2)){
						break;
					}					
				}
				
				// The query admits only types 1 and 2, so the "Ukendt" label and third color are a
				// fallback.
				for (int valueId : values.keySet()) {
					String label = "Ukendt";
					color = legendColors[2];
					switch (valueId) {
						case 1: 
							label = getString(R.string.maal_og_status_min_status_talje);
							color = legendColors[1];
							break;
						case 2:
							label = getString(R.string.maal_og_status_min_status_hofte);
							color = legendColors[0];
							break;
					}
					List<AbstractChartView.GraphPoint> pointList = values.get(valueId);
					LineChartView.DataSeries lineDataSeries = new LineChartView.DataSeries(color, label, new LinkedList<AbstractChartView.GraphPoint>());
					lineDataSeries.addPoints(pointList);					
					lineGraphData.series.add(lineDataSeries);
				}
				
				// Axis bounds are rounded outward to multiples of 10, for example a minimum of
				// 82.4 and a maximum of 97 give 80 to 100.
				lineChart.setYAxisStepCount(11);
				lineChart.setYAxisMinimum(getYAxisMin(yAxisMinDouble, 10));
				lineChart.setYAxisMaximum(getYAxisMax(yAxisMaxDouble, 10));
			} chartTypeLine = true; break;

			case BMI: {

				lineGraphData = new LineChartView.GraphData();
				List<AbstractChartView.GraphPoint> pointList = new LinkedList<AbstractChartView.GraphPoint>();
				
				// Reads measurement type 3, the same rows the Weight case plots, and scans newest
				// first with no start bound, like WaistAndHip.
				cursor = new QueryBuilder(TableMeasurements._CONTENT_URI)
				.select("timestamp_day", "measurement_type", "value")
				.whereUserId(app.getUserId_2())
				.whereColumnEquals( "measurement_type", 3)
				.whereColumnLessThanEquals(  "timestamp_day", currentTimePeriod.getEndtime().getMillis())
				.orderBy(String.format("%s DESC", "timestamp_day"))
				.query(this);
				
				// Holds raw row timestamps, so two rows with exactly the same timestamp yield only
				// one point; rows on the same day with different times both count.
				Set<Long> measurementTypesFetchedBeforeOrFirstDay = new HashSet<Long>();
				while (cursor.moveToNext()) {
					long measurementTimestamp = cursor.getLong(0);
					DateMidnight t = DateTools.midnightMillisCopenhagen(measurementTimestamp);
					
					// The reading on or before the start is moved to x 0; the break after it
					// leaves that reading as the period's starting value.
					if (!t.isAfter(currentTimePeriod.getStarttime())) {
						hasFirstDayOfPeriod = true;
						t = currentTimePeriod.getStarttime();						
					}

					if (measurementTypesFetchedBeforeOrFirstDay.contains(measurementTimestamp)) 
						continue;

					measurementTypesFetchedBeforeOrFirstDay.add(measurementTimestamp);
					double measurementValueGrams = cursor.getDouble(2);
					// BMI from the stored value and the profile height, for example 80 and 180
					// give 800000 / 180 / 180, about 24.7.
					float measurementValuePounds = (float) (measurementValueGrams * 10000d / loginProfile.height / loginProfile.height);
					
					yAxisMaxDouble = Math.max((double)measurementValuePounds, yAxisMaxDouble);
					yAxisMinDouble = Math.min((double)measurementValuePounds, yAxisMinDouble);
		
					AbstractChartView.GraphPoint point = new AbstractChartView.GraphPoint(currentTimePeriod.getXCoordinateForTimestamp(t), measurementValuePounds);
					pointList.add(point);
					
					if (hasFirstDayOfPeriod) {
						break;
					}					
				}
				// Raises color to 1, so the series below uses legendColors[0].
				color++;

				LineChartView.DataSeries lineDataSeries = new LineChartView.DataSeries(legendColors[color - 1], getString(R.string.maal_og_status_min_status_bmi), new LinkedList<AbstractChartView.GraphPoint>());
				lineDataSeries.addPoints(pointList);
				lineGraphData.series.add(lineDataSeries);
				
				lineChart.setYAxisStepCount(11);
				// Bounds are rounded outward to multiples of 5, for example 24.7 to 26.1 gives 20
				// to 30.
				lineChart.setYAxisMinimum(getYAxisMin(yAxisMinDouble, 5));
				lineChart.setYAxisMaximum(getYAxisMax(yAxisMaxDouble, 5));
			} chartTypeLine = true; break;
			
			case Weight: {
				
				lineGraphData = new LineChartView.GraphData();
				List<AbstractChartView.GraphPoint> pointList = new LinkedList<AbstractChartView.GraphPoint>();
				
				cursor = new QueryBuilder(TableMeasurements._CONTENT_URI)
				.select("timestamp_day", "value")
				.whereUserId(app.getUserId_2())
				.whereColumnEquals( "measurement_type", 3)
				.whereColumnLessThanEquals(  "timestamp_day", currentTimePeriod.getEndtime().getMillis())
				.orderBy(String.format("%s DESC", "timestamp_day"))
				.query(this);
				
				Set<Long> measurementTypesFetchedBeforeOrFirstDay = new HashSet<Long>();
				while (cursor.moveToNext()) {
					long measurementTimestamp = cursor.getLong(0);
					DateMidnight t = DateTools.midnightMillisCopenhagen(measurementTimestamp);
					
					if (!t.isAfter(currentTimePeriod.getStarttime())) {
						hasFirstDayOfPeriod = true;
						t = currentTimePeriod.getStarttime();						
					}

					if (measurementTypesFetchedBeforeOrFirstDay.contains(measurementTimestamp)) 
						continue;

					measurementTypesFetchedBeforeOrFirstDay.add(measurementTimestamp);
					float measurementValue = cursor.getFloat(1);
					
					yAxisMaxDouble = Math.max(measurementValue, yAxisMaxDouble);
					yAxisMinDouble = Math.min(measurementValue, yAxisMinDouble);
					
					AbstractChartView.GraphPoint point = new AbstractChartView.GraphPoint(currentTimePeriod.getXCoordinateForTimestamp(t), measurementValue);
					pointList.add(point);
					
					if (hasFirstDayOfPeriod) {
						break;						
					}
				}
				
				// With no readings the axis falls back to 60 to 100, which the rounding below
				// turns into 55 to 105.
				if (pointList.size() == 0) {
					yAxisMaxDouble = 100;
					yAxisMinDouble = 60;
				}  										
				lineChart.setYAxisStepCount(11);

				int minIntervalValue = (int) (yAxisMaxDouble - ((yAxisMaxDouble - yAxisMinDouble) / 2));
				lineChart.setYAxisMinimum(getYAxisMin(yAxisMinDouble, 5));
				lineChart.setYAxisMaximum(getYAxisMax(yAxisMaxDouble, 5));
				
				
				color++;
				LineChartView.DataSeries lineDataSeries = new LineChartView.DataSeries(legendColors[color - 1], this.getString(R.string.maal_og_status_min_status_vaegt), new LinkedList<AbstractChartView.GraphPoint>());
				lineDataSeries.addPoints(pointList);
				lineGraphData.series.add(lineDataSeries);				
			} chartTypeLine = true; break;

			case Smoking: {
				List<AbstractChartView.GraphPoint> pointList = new LinkedList<AbstractChartView.GraphPoint>();
				// Starting at 10 keeps the axis at least 0 to 10 even when every count is smaller.
				yAxisMaxInt = 10;

				// Cigarette counts are stored in the wellbeings table under value_id 11 and
				// limited to the period on both ends.
				cursor = new QueryBuilder(TableWellbeings._CONTENT_URI)
				.select("timestamp_day", "value")
				.whereUserId(app.getUserId_2())
				.whereColumnEquals("value_id", 11)
				// Inclusive tests - results will be exactly equal if that's the desired interval
				.whereColumnGreaterThanEquals("timestamp_day", currentTimePeriod.getStarttime().getMillis())
				.whereColumnLessThanEquals("timestamp_day", currentTimePeriod.getEndtime().getMillis())
				.query(this);
				
				while (cursor.moveToNext()) {
					DateMidnight t = DateTools.midnightMillisCopenhagen(cursor.getLong(0));
					float count = cursor.getInt(1);
					AbstractChartView.GraphPoint point = new AbstractChartView.GraphPoint(currentTimePeriod.getXCoordinateForTimestamp(t), count);
					yAxisMaxInt = (int) Math.max(count, yAxisMaxInt);
					pointList.add(point);
				}

				// The point list is passed to the series directly rather than copied in through
				// addPoints.
				LineChartView.DataSeries lineDataSeries = new LineChartView.DataSeries(colorCigarettes, this.getString(R.string.status_graph_type_cigarettes), pointList);
				lineGraphData = new LineChartView.GraphData();
				lineChart.setYAxisStepCount(11);
				lineChart.setYAxisMinimum(0F);
				// Rounds the largest count up to a multiple of 10, for example 23 gives 2.3, then
				// 3, then 30.
				lineChart.setYAxisMaximum(FloatMath.ceil(yAxisMaxInt / 10F) * 10);
				lineGraphData.series.add(lineDataSeries);
				
			} chartTypeLine = true; break;

			case Kondital: {

				lineGraphData = new LineChartView.GraphData();
				List<AbstractChartView.GraphPoint> pointList = new LinkedList<AbstractChartView.GraphPoint>();
				
				// Type 8 readings scanned newest first, using the same starting-value logic as the
				// Weight case.
				cursor = new QueryBuilder(TableMeasurements._CONTENT_URI)
				.select("timestamp_day", "value")
				.whereUserId(app.getUserId_2())
				.whereColumnEquals( "measurement_type", 8)
				.whereColumnLessThanEquals(  "timestamp_day", currentTimePeriod.getEndtime().getMillis())
				.orderBy(String.format("%s DESC", "timestamp_day"))
				.query(this);
				
				Set<Long> measurementTypesFetchedBeforeOrFirstDay = new HashSet<Long>();
				while (cursor.moveToNext()) {
					long measurementTimestamp = cursor.getLong(0);
					DateMidnight t = DateTools.midnightMillisCopenhagen(measurementTimestamp);
					
					if (!t.isAfter(currentTimePeriod.getStarttime())) {
						hasFirstDayOfPeriod = true;
						t = currentTimePeriod.getStarttime();						
					}

					if (measurementTypesFetchedBeforeOrFirstDay.contains(measurementTimestamp)) 
						continue;

					measurementTypesFetchedBeforeOrFirstDay.add(measurementTimestamp);
					float measurementValue = cursor.getFloat(1);
					
					yAxisMaxDouble = Math.max(measurementValue, yAxisMaxDouble);
					yAxisMinDouble = Math.min(measurementValue, yAxisMinDouble);
					
					AbstractChartView.GraphPoint point = new AbstractChartView.GraphPoint(currentTimePeriod.getXCoordinateForTimestamp(t), measurementValue);
					pointList.add(point);
					
					if (hasFirstDayOfPeriod) {
						break;						
					}
				}
				
				// With no readings, a default range of 20 to 60 gives a spread of 40, a midpoint
				// of 40 and an axis of 15 to 65.
				if (pointList.size() == 0) {
					yAxisMaxDouble = 60;
					yAxisMinDouble = 20;
				}  			
										
				lineChart.setYAxisStepCount(11);

				// Truncated midpoint of the range, (max + min) / 2. For example 38 and 45 give 41;
				// the spread of 7 is at most 18, so the axis is 31 to 51.
				int minIntervalValue = (int) (yAxisMaxDouble - ((yAxisMaxDouble - yAxisMinDouble) / 2));				
				if (yAxisMaxDouble - yAxisMinDouble <= 18) {
					lineChart.setYAxisMinimum(minIntervalValue - 10f);
					lineChart.setYAxisMaximum(minIntervalValue + 10f);				
				}
				else if (yAxisMaxDouble - yAxisMinDouble <= 45) {
					lineChart.setYAxisMinimum(minIntervalValue - 25f);
					lineChart.setYAxisMaximum(minIntervalValue + 25f);				
				}
				else {
					lineChart.setYAxisMinimum(0f);
					lineChart.setYAxisMaximum(200f);
				}
				
				color++;
				LineChartView.DataSeries lineDataSeries = new LineChartView.DataSeries(legendColors[color - 1], this.getString(R.string.maal_og_status_min_status_kondital), new LinkedList<AbstractChartView.GraphPoint>());
				lineDataSeries.addPoints(pointList);
				lineGraphData.series.add(lineDataSeries);				
			} chartTypeLine = true; break;
			
			case FatPercent: {
				
				lineGraphData = new LineChartView.GraphData();
				List<AbstractChartView.GraphPoint> pointList = new LinkedList<AbstractChartView.GraphPoint>();
				
				// Type 11 readings scanned newest first, using the same starting-value logic and
				// axis rules as Kondital.
				cursor = new QueryBuilder(TableMeasurements._CONTENT_URI)
				.select("timestamp_day", "value")
				.whereUserId(app.getUserId_2())
				.whereColumnEquals( "measurement_type", 11)
				.whereColumnLessThanEquals(  "timestamp_day", currentTimePeriod.getEndtime().getMillis())
				.orderBy(String.format("%s DESC", "timestamp_day"))
				.query(this);
				
				Set<Long> measurementTypesFetchedBeforeOrFirstDay = new HashSet<Long>();
				while (cursor.moveToNext()) {
					long measurementTimestamp = cursor.getLong(0);
					DateMidnight t = DateTools.midnightMillisCopenhagen(measurementTimestamp);
					
					if (!t.isAfter(currentTimePeriod.getStarttime())) {
						hasFirstDayOfPeriod = true;
						t = currentTimePeriod.getStarttime();						
					}

					if (measurementTypesFetchedBeforeOrFirstDay.contains(measurementTimestamp)) 
						continue;

					measurementTypesFetchedBeforeOrFirstDay.add(measurementTimestamp);
					float measurementValue = cursor.getFloat(1);
					
					yAxisMaxDouble = Math.max(measurementValue, yAxisMaxDouble);
					yAxisMinDouble = Math.min(measurementValue, yAxisMinDouble);
					
					AbstractChartView.GraphPoint point = new AbstractChartView.GraphPoint(currentTimePeriod.getXCoordinateForTimestamp(t), measurementValue);
					pointList.add(point);
					
					if (hasFirstDayOfPeriod) {
						break;						
					}
				}
				
				// With no readings, 15 to 35 has a spread of 20 and a midpoint of 25, so the ±25
				// rule gives an axis of 0 to 50.
				if (pointList.size() == 0) {
					yAxisMaxDouble = 35;
					yAxisMinDouble = 15;
				}  										
				lineChart.setYAxisStepCount(11);

				int minIntervalValue = (int) (yAxisMaxDouble - ((yAxisMaxDouble - yAxisMinDouble) / 2));				
				if (yAxisMaxDouble - yAxisMinDouble <= 18) {
					lineChart.setYAxisMinimum(minIntervalValue - 10f);
					lineChart.setYAxisMaximum(minIntervalValue + 10f);				
				}
				else if (yAxisMaxDouble - yAxisMinDouble <= 45) {
					lineChart.setYAxisMinimum(minIntervalValue - 25f);
					lineChart.setYAxisMaximum(minIntervalValue + 25f);				
				}
				else {
					lineChart.setYAxisMinimum(0f);
					lineChart.setYAxisMaximum(200f);
				}

				color++;
				LineChartView.DataSeries lineDataSeries = new LineChartView.DataSeries(legendColors[color - 1], this.getString(R.string.maal_og_status_min_status_fat_percent), new LinkedList<AbstractChartView.GraphPoint>());
				lineDataSeries.addPoints(pointList);
				lineGraphData.series.add(lineDataSeries);
				
			} chartTypeLine = true; break;
		}
		
		// Close the cursor in all cases (doesn't hurt if it is null)
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}

		// Stays true unless some series of the shown chart has at least one point; break outer
		// stops at the first one found.
		boolean emptyDataSet = true;
		outer : { 
			if (chartTypeLine) {
				lineChart.setVisibility(View.VISIBLE);
				lineChart.setGraphData(lineGraphData);
				lineChart.setXAxisMinimum(0);
				// The x range matches getXCoordinateForTimestamp's offsets: a Monday-to-Sunday
				// week has 7 days, so the axis runs 0 to 6.
				lineChart.setXAxisMaximum(currentTimePeriod.getDays() - 1);
				
				for (LineChartView.DataSeries dataSeries : lineGraphData.series) {
					if (dataSeries.points.size() > 0) {
						emptyDataSet = false;
						break outer;
					}
				}
			}			
			else if (chartTypeBar){
				barChart.setVisibility(View.VISIBLE);
				barChart.setGraphData(barGraphData);
				barChart.setXAxisMinimum(0);
				barChart.setXAxisMaximum(currentTimePeriod.getDays() - 1);
				
				for (BarChartView.DataSeries dataSeries : barGraphData.series) {
					if (dataSeries.bars.size() > 0) {
						emptyDataSet = false;
						break outer;
					}
				}				
			}
		}
		
		// The chart stays visible with its empty axes behind the dialog.
		if (emptyDataSet) {
			MFDialog.showOKDialog(this, R.string.maal_og_status_min_status_no_data_for_period);
		}
	}

	/**
	 * Rounds down to a multiple of stepValue below minValue's truncated value and clamps negatives
	 * to 0. For example 82.4 gives 81, then 80, and 3.0 with step 5 gives 2, then 0. A negative
	 * start such as -3 moves down to -5, since Java's remainder keeps the sign, and is then
	 * clamped to 0.
	 */
	private float getYAxisMin(double minValue, int stepValue) {
		int value = (int)(minValue - 1);
		while ( value % stepValue != 0 ) {
			value--;
		}
		return (value < 0) ? 0f : value;
	}

	/**
	 * Rounds up to a multiple of stepValue above maxValue, with stepValue as the floor. A maximum
	 * that is already a multiple still gains headroom, for example 20 gives 21 and then 30.
	 */
	private float getYAxisMax(double maxValue, int stepValue) {
		int value = (int)(1 + maxValue);
		while ( value % stepValue != 0 ) {
			value++;
		}
		return (value < stepValue) ? stepValue : value;
	}
	
	/**
	 * One selectable period. Its dates are recomputed from today's midnight on every call, so
	 * start, end, day count and x offsets always follow the current day.
	 */
	private static class TimePeriod {
		public final int resId;
		public final int id;
		/**
		 * Null until getText runs; initializeSpinners fills it for each shared instance.
		 */
		public String text;
		
		public TimePeriod(int id, int resId) {
			this.id = id;
			this.resId = resId;
		}
		
		public void getText(Context context) {
			this.text = context.getString(resId);
		}
		
		/**
		 * For the week period the end moves forward to Sunday (Joda day 7), so Sunday itself stays
		 * put.
		 */
		public DateMidnight getEndtime() {
			DateMidnight dt = DateTools.midnightTodayCopenhagen();
			switch (this.id) {
				case TIME_PERIOD_1_WEEK:
					while (dt.getDayOfWeek() != 7) {
						dt = dt.plusDays(1);
					}
					break;
				case TIME_PERIOD_1_MONTH:
				case TIME_PERIOD_3_MONTHS:
					dt.plusDays(1);
					break;
				// Unknown ids return null, and callers would fail when they call getMillis or
				// toString on the result.
				default:
					dt = null;
			}
			return dt;
		}		
		
		/**
		 * The week period moves back to Monday (Joda day 1); the other periods start 30 or 90 days
		 * before today.
		 */
		public DateMidnight getStarttime() {
			DateMidnight dt = DateTools.midnightTodayCopenhagen();
			switch (this.id) {
				case TIME_PERIOD_1_WEEK:
					while (dt.getDayOfWeek() != 1) {
						dt = dt.minusDays(1);
					}
					break;
				case TIME_PERIOD_1_MONTH:
					dt = dt.minusDays(30);
					break;
				case TIME_PERIOD_3_MONTHS:
					dt = dt.minusDays(90);
					break;
				default:
					dt = null;
			}
			return dt;
		}
		
		/**
		 * Counts days inclusively, for example Monday to Sunday gives 6 + 1 = 7 plotted positions.
		 */
		public int getDays() {
			return Days.daysBetween(getStarttime(), getEndtime()).getDays() + 1;
		}
		
		/**
		 * Whole days from the start, so a timestamp before the start would be negative; the
		 * measurement cases move such readings to the start for that reason.
		 */
		public int getXCoordinateForTimestamp(DateMidnight t) {
			return Days.daysBetween(getStarttime(), t).getDays();
		}
	}
	
	@Override
	public String getNameForStatistics() {
		// Fixed screen name reported to MFActivity's statistics hook.
		return "Min status";
	}
	
	/**
	 * Graph types with their label resources. Declaration order differs from GRAPH_TYPES, and the
	 * spinner uses GRAPH_TYPES, while EXTRA_GRAPH_TYPE matches the constant names here.
	 */
	public enum GraphType {
		
		DineFelter(R.string.maal_og_status_min_status_graph_type_fields), 
		BonusPoint(R.string.maal_og_status_min_status_graph_type_bonus_fields), 
		Wellbeing(R.string.maal_og_status_min_status_graph_type_wellbeing),
		KvikTast(R.string.maal_og_status_min_status_graph_type_kvik_tast),
		WaistAndHip(R.string.maal_og_status_min_status_graph_type_waist_hip),
		BMI(R.string.maal_og_status_min_status_graph_type_bmi),
		Weight(R.string.maal_og_status_min_status_graph_type_weight),
		Smoking(R.string.maal_og_status_min_status_graph_type_smoking), 
		Kondital(R.string.maal_og_status_min_status_graph_type_kondital), 
		FatPercent(R.string.maal_og_status_min_status_graph_type_fat_percent), 
		;
		
		/**
		 * String resource shown both in the spinner and as the chart title.
		 */
		public final int resId;
		
		GraphType(int resId) {
			this.resId = resId;
		}
	}
	
}
