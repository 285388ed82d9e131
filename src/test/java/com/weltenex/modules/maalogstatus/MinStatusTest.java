package com.weltenex.modules.maalogstatus;

import android.app.AlertDialog;
import android.view.View;
import android.widget.Spinner;

import com.weltenex.AppTestCase;
import com.weltenex.R;
import com.selrolor.ui.chart.BarChartView;
import com.selrolor.ui.chart.LineChartView;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class MinStatusTest extends AppTestCase {
	/** In the week graph Monday is x 0, yesterday x 1 and today x 2. */
	private static final DateTime WEDNESDAY = lastWednesdayNoon();

	/** One day's values as the app reports them: {"days":[{timestamp, KEY:[{value_id, value}]}]}. */
	private static JSONObject day(String key, int daysAgo, double... idsAndValues) throws Exception {
		JSONArray values = new JSONArray();
		for (int i = 0; i < idsAndValues.length; i += 2) {
			values.put(new JSONObject().put("value_id", (int) idsAndValues[i]).put("value", idsAndValues[i + 1])
					.put("timestamp_added", WEDNESDAY.minusDays(daysAgo).getMillis()));
		}
		return new JSONObject().put("timestamp", WEDNESDAY.minusDays(daysAgo).withTimeAtStartOfDay().getMillis()).put(key, values);
	}

	private MinStatusActivity status;

	private String draw(int graphType, int period) {
		ShadowDialog.reset();
		((Spinner) status.findViewById(R.id.spinnerFelter)).setSelection(graphType);
		((Spinner) status.findViewById(R.id.spinnerTidsperiode)).setSelection(period);
		idle();
		if (ShadowDialog.getLatestDialog() != null) {
			return shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
		}
		LineChartView line = (LineChartView) status.findViewById(R.id.lineChart);
		return line.getVisibility() == View.VISIBLE ? chartPoints(line) : chartPoints((BarChartView) status.findViewById(R.id.barChart));
	}

	@Test
	public void everyGraphTypeAndPeriodDrawsTheUsersData() throws Exception {
		// Mood (1) today and 10 days ago, sleep (2) yesterday, a my-day value (7) today, cigarettes
		// (11) today and 20 days ago; weight (3) 40 days ago and today, waist (1) on Monday, hip (2)
		// today.
		serverCall("test", "test1234", "reportWellbeing", new JSONObject().put("days", new JSONArray()
				.put(day("wellbeings", 0, 1, 4, 7, 5, 11, 10)).put(day("wellbeings", 1, 2, 2))
				.put(day("wellbeings", 10, 1, 3)).put(day("wellbeings", 20, 11, 20))));
		serverCall("test", "test1234", "reportMeasurements", new JSONObject().put("days", new JSONArray()
				.put(day("measurements", 40, 3, 82)).put(day("measurements", 2, 1, 90)).put(day("measurements", 0, 3, 80, 2, 100))));
		setClock(WEDNESDAY.getMillis());
		status = (MinStatusActivity) openFromMenu(loginAs("test", "test1234"), MinStatusActivity.class);
		assertEquals("Der er ingen data for perioden.", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());

		String[] week = new String[8], month = new String[8], quarter = new String[8];
		for (int type = 0; type < 8; type++) {
			week[type] = draw(type, 0);
			month[type] = draw(type, 1);
			quarter[type] = draw(type, 2);
		}
		screenshot(status, "min-status");
		// Food fields: no day logged.
		assertEquals("Der er ingen data for perioden.", week[0]);
		// Wellbeing: in the week only this week's days; a month starts 30 days ago at x 0.
		assertEquals("[GraphPoint(1, 2.00), GraphPoint(2, 4.00)]", week[2]);
		assertEquals("[GraphPoint(20, 3.00), GraphPoint(29, 2.00), GraphPoint(30, 4.00)]", month[2]);
		assertEquals("[GraphPoint(80, 3.00), GraphPoint(89, 2.00), GraphPoint(90, 4.00)]", quarter[2]);
		// My day values.
		assertEquals("[GraphPoint(2, 5.00)]", week[3]);
		// Waist and hip: Monday's waist is the week's start point.
		assertEquals("[GraphPoint(0, 90.00), GraphPoint(2, 100.00)]", week[4]);
		assertEquals("[GraphPoint(88, 90.00), GraphPoint(90, 100.00)]", quarter[4]);
		// BMI and weight: the last weight before the period is drawn at its start.
		assertEquals("[GraphPoint(0, 25.31), GraphPoint(2, 24.69)]", week[5]);
		assertEquals("[GraphPoint(50, 25.31), GraphPoint(90, 24.69)]", quarter[5]);
		assertEquals("[GraphPoint(0, 82.00), GraphPoint(2, 80.00)]", week[6]);
		assertEquals("[GraphPoint(0, 82.00), GraphPoint(30, 80.00)]", month[6]);
		assertEquals("[GraphPoint(50, 82.00), GraphPoint(90, 80.00)]", quarter[6]);
		// Cigarettes.
		assertEquals("[GraphPoint(2, 10.00)]", week[7]);
		assertEquals("[GraphPoint(10, 20.00), GraphPoint(30, 10.00)]", month[7]);
	}
}
