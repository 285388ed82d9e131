/*
 * Drives the wellbeing screen end to end with the clock fixed at a Wednesday noon, so that the
 * week graph has Monday, yesterday and today. One test rates two days through the smiley rows,
 * saves each day and then checks the same answers in three places: the day screen, the status week
 * graph and the server's list of days. The other test checks how the day can be chosen. The date
 * picker refuses a future day and leaves the date as it was, and picking today changes nothing.
 * Saving with no answer shows no dialog, and the right arrow is hidden only while today is shown.
 */
package com.weltenex.modules.dindag;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.weltenex.AppTestCase;
import com.weltenex.R;
import com.weltenex.modules.maalogstatus.MinStatusActivity;
import com.weltenex.ui.WellbeingRadioGroup;
import com.selrolor.ui.chart.LineChartView;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.TreeMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class WellbeingTest extends AppTestCase {
	/** In the week graph Monday is x 0, yesterday x 1 and today x 2. */
	private static final DateTime WEDNESDAY = lastWednesdayNoon();

	/**
	 * Finds a row's radio group by its place in the wellbeing list, so row 0 is the first question
	 * shown; the tests below work only with places, not with question ids.
	 */
	private WellbeingRadioGroup row(Activity screen, int row) {
		LinearLayout rows = (LinearLayout) screen.findViewById(R.id.linearLayoutWellbeings);
		return (WellbeingRadioGroup) rows.getChildAt(row).findViewById(R.id.wellbeingRadioGroup);
	}

	/**
	 * The smiley is counted from 1, as the user sees it, so smiley 4 clicks imgSmiley4 at array
	 * index 3; a value outside 1 to 5 throws ArrayIndexOutOfBoundsException.
	 */
	private void rate(Activity screen, int row, int smiley) {
		int[] smileys = { R.id.imgSmiley1, R.id.imgSmiley2, R.id.imgSmiley3, R.id.imgSmiley4, R.id.imgSmiley5 };
		row(screen, row).findViewById(smileys[smiley - 1]).performClick();
	}

	/**
	 * Every save must show the confirmation dialog; dismissing it lets the next click reach the
	 * screen instead of a dialog left open over it.
	 */
	private void save(Activity screen) {
		screen.findViewById(R.id.btnSave).performClick();
		settle();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Din velvære er gemt.", shadowOf(dialog).getMessage());
		dialog.dismiss();
	}

	@Test
	public void ratingsOfTodayAndYesterdayShowInWeekGraphAndReachServer() throws Exception {
		setClock(WEDNESDAY.getMillis());
		Activity dashboard = loginAs("test", "test1234");
		dashboard.findViewById(R.id.overview_wellbeing_container).performClick();
		Activity screen = followStarted(dashboard);
		// The assertion expects exactly three questions, which the rows 0 to 2 rated below rely
		// on.
		assertEquals(3, ((LinearLayout) screen.findViewById(R.id.linearLayoutWellbeings)).getChildCount());
		rate(screen, 0, 4);
		rate(screen, 1, 2);
		save(screen);

		screen.findViewById(R.id.wellbeing_day_arrow_left).performClick();
		settle();
		// -1 means no smiley is chosen, so the answers saved for today are not shown on yesterday.
		assertEquals(-1, row(screen, 0).getSelectedNumber());
		rate(screen, 0, 3);
		rate(screen, 2, 5);
		save(screen);
		screen.findViewById(R.id.wellbeing_day_arrow_right).performClick();
		settle();
		assertEquals(3, row(screen, 0).getSelectedNumber());
		screenshot(screen, "wellbeing");

		screen.findViewById(R.id.btnStatus).performClick();
		MinStatusActivity status = (MinStatusActivity) followStarted(screen);
		screenshot(status, "wellbeing-week-graph");
		assertEquals("Velvære", ((TextView) status.findViewById(R.id.txtGraphType)).getText().toString());
		// Monday is x 0: mood 3 and energy 5 yesterday, mood 4 and sleep 2 today.
		assertEquals("[GraphPoint(1, 3.00), GraphPoint(1, 5.00), GraphPoint(2, 2.00), GraphPoint(2, 4.00)]",
				chartPoints((LineChartView) status.findViewById(R.id.lineChart)));

		// Ratings reach the server only through the sync run here; the server call that follows
		// reads what that sync sent.
		runRequestedSync();
		JSONArray days = serverCall("test", "test1234", "listWellbeing").getJSONArray("days");
		assertEquals(2, days.length());
		// Days come back in order with yesterday first, each stamped with its midnight; row 0 is
		// stored as value_id 1 and row 2 as value_id 3, so yesterday's row 0 = 3 and row 2 = 5
		// read as {1=3, 3=5}.
		assertEquals(WEDNESDAY.minusDays(1).withTimeAtStartOfDay().getMillis(), days.getJSONObject(0).getLong("timestamp"));
		assertEquals("{1=3, 3=5}", values(days.getJSONObject(0)));
		assertEquals("{1=4, 2=2}", values(days.getJSONObject(1)));
	}

	@Test
	public void dayChoiceStopsAtToday() throws Exception {
		setClock(WEDNESDAY.getMillis());
		loginAs("test", "test1234");
		WellbeingActivity screen = launch(WellbeingActivity.class);
		TextView date = (TextView) screen.findViewById(R.id.date_textview);
		String today = date.getText().toString();
		// On today there is no later day to go to, so the right arrow starts out GONE.
		assertEquals(android.view.View.GONE, screen.findViewById(R.id.wellbeing_day_arrow_right).getVisibility());

		date.performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		DateTime tomorrow = WEDNESDAY.plusDays(1);
		// DatePickerDialog counts months from 0, while Joda counts them from 1, hence the minus
		// one.
		picker.updateDate(tomorrow.getYear(), tomorrow.getMonthOfYear() - 1, tomorrow.getDayOfMonth());
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
		assertEquals("Vælg en dag i fortiden", ShadowToast.getTextOfLatestToast());
		assertEquals(today, date.getText().toString());

		// Today itself is taken as picked.
		ShadowToast.reset();
		date.performClick();
		picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateDate(WEDNESDAY.getYear(), WEDNESDAY.getMonthOfYear() - 1, WEDNESDAY.getDayOfMonth());
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
		assertNull(ShadowToast.getTextOfLatestToast());
		assertEquals(today, date.getText().toString());

		// Saving with no answer stores nothing and confirms nothing.
		ShadowDialog.reset();
		screen.findViewById(R.id.btnSave).performClick();
		settle();
		assertNull(ShadowDialog.getLatestDialog());

		screen.findViewById(R.id.wellbeing_day_arrow_left).performClick();
		assertEquals(android.view.View.VISIBLE, screen.findViewById(R.id.wellbeing_day_arrow_right).getVisibility());
		// One step back must both show the right arrow again and change the date text.
		assertTrue(!today.equals(date.getText().toString()));
	}

	/**
	 * A TreeMap keys the answers by value_id, so the text does not depend on the order the server
	 * lists them in, for example {1=3, 3=5}; a repeated value_id keeps only its last value.
	 */
	private static String values(JSONObject day) throws Exception {
		TreeMap<Integer, Integer> values = new TreeMap<Integer, Integer>();
		JSONArray wellbeings = day.getJSONArray("wellbeings");
		for (int i = 0; i < wellbeings.length(); i++) {
			values.put(wellbeings.getJSONObject(i).getInt("value_id"), wellbeings.getJSONObject(i).getInt("value"));
		}
		return values.toString();
	}
}
