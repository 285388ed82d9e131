/*
 * Tests the smoke-stop module: daily cigarette counts, single cigarettes added to a day's
 * timeline, and the dashboard cards computed from the counts. Counts are entered on the
 * registration screen, reach the server's wellbeing days and become week-graph points on the
 * status screen. Each test first marks a different user as a smoker on the server, so the
 * dashboard gets its fifth, smoke-stop page. The clock is set to last Wednesday noon, or to the
 * day before, so graph points land at x 1 and x 2.
 */
package com.weltenex.modules.rygestop;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.weltenex.AppTestCase;
import com.weltenex.R;
import com.weltenex.dashboard_swipe.SwipableDashboardActivity;
import com.weltenex.modules.maalogstatus.MinStatusActivity;
import com.selrolor.ui.chart.LineChartView;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PaaVejTest extends AppTestCase {
	/** In the week graph Monday is x 0, yesterday x 1 and today x 2. */
	private static final DateTime WEDNESDAY = lastWednesdayNoon();

	/**
	 * Logs in a user who has told that they smoke, so the dashboard has its smoke-stop page. The
	 * tests of a class share one server, so each test has its own user.
	 */
	private Activity loginAsSmoker(String username, String password) throws Exception {
		// The server profile is updated before login, so the login already loads the smoker flag.
		serverCall(username, password, "loginProfileUpdate", new JSONObject().put("smoking", true));
		return loginAs(username, password);
	}

	/** The smoke-stop page is the fifth page of the dashboard. */
	private void showSmokeStopPage(Activity dashboard) {
		// Four swipes from the first page reach the fifth.
		for (int i = 0; i < 4; i++) {
			swipeUp(dashboard);
		}
		settle();
		// Checking the title confirms that the swipes landed on the smoke-stop page.
		assertEquals("Rygestop", ((TextView) dashboard.findViewById(R.id.dash_item_title)).getText().toString());
	}

	private static ViewGroup card(Activity dashboard, int container) {
		// Each card is the first child of its container.
		return (ViewGroup) ((ViewGroup) dashboard.findViewById(container)).getChildAt(0);
	}

	private static String texts(ViewGroup card) {
		return ((TextView) card.findViewById(R.id.circletext_text_1)).getText() + " | " + ((TextView) card.findViewById(R.id.circletext_text_2)).getText();
	}

	private void register(Activity screen, int cigarettes) {
		((Spinner) screen.findViewById(R.id.spinnerAntalCigaretter)).setSelection(cigarettes);
		// Spinner selection listeners run later on the main looper, so idling lets the screen see
		// the new count before saving.
		idle();
		screen.findViewById(R.id.btnGem).performClick();
		settle();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Dit forbrug er registreret.", shadowOf(dialog).getMessage().toString());
		dialog.dismiss();
	}

	private static int cigarettesOnServer(JSONObject day) throws Exception {
		JSONArray values = day.getJSONArray("wellbeings");
		for (int i = 0; i < values.length(); i++) {
			// The entry with value_id 11 is read as the day's cigarette count. The method returns
			// -1 when the day has no such entry.
			if (values.getJSONObject(i).getInt("value_id") == 11) {
				return values.getJSONObject(i).getInt("value");
			}
		}
		return -1;
	}

	@Test
	public void countsOfTwoDaysShowInGraphAndReachServer() throws Exception {
		setClock(WEDNESDAY.minusDays(1).getMillis());
		Activity dashboard = loginAsSmoker("test", "test1234");
		showSmokeStopPage(dashboard);
		assertEquals("Røget i dag | Intet registreret i dag", texts(card(dashboard, R.id.fragmentcontainer1)));
		assertEquals("Rygestop | Intet rygestop planlagt", texts(card(dashboard, R.id.fragmentcontainer2)));
		tap(dashboard, card(dashboard, R.id.fragmentcontainer1));
		Activity screen = followStarted(dashboard);
		register(screen, 15);
		assertEquals("Sidst indtastet: 15 cigaretter", ((TextView) screen.findViewById(R.id.txtRygningSidstIndtastet)).getText().toString());
		// After a registration the screen disables saving.
		assertFalse(screen.findViewById(R.id.btnGem).isEnabled());
		runRequestedSync();

		setClock(WEDNESDAY.getMillis());
		// On Wednesday the registration screen is opened from the menu instead of from the card.
		screen = openFromMenu(launch(SwipableDashboardActivity.class), PaaVejActivity.class);
		register(screen, 12);
		screenshot(screen, "rygestop-registration");
		runRequestedSync();
		JSONArray days = serverCall("test", "test1234", "listWellbeing").getJSONArray("days");
		// Days come back oldest first: Tuesday's 15, then Wednesday's 12.
		assertEquals(15, cigarettesOnServer(days.getJSONObject(0)));
		assertEquals(12, cigarettesOnServer(days.getJSONObject(1)));

		screen.findViewById(R.id.btnSeUdvikling).performClick();
		MinStatusActivity status = (MinStatusActivity) followStarted(screen);
		screenshot(status, "smoking-graph");
		assertEquals("Rygning", ((TextView) status.findViewById(R.id.txtGraphType)).getText().toString());
		assertEquals("[GraphPoint(1, 15.00), GraphPoint(2, 12.00)]", chartPoints((LineChartView) status.findViewById(R.id.lineChart)));
	}

	/** Picks the day in the pattern tab's calendar. */
	private void chooseDay(PaaVejActivity screen, DateTime day) {
		assertTrue(clickMenuItem(screen, R.id.calendar));
		DatePickerDialog calendar = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePicker months start at 0 and Joda months at 1, so one is subtracted.
		calendar.updateDate(day.getYear(), day.getMonthOfYear() - 1, day.getDayOfMonth());
		calendar.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
	}

	/** Adds a cigarette at the time on the timeline's day, from the screen the add item opens. */
	private void addCigarette(PaaVejActivity screen, int hour, int minute) throws Exception {
		assertTrue(clickMenuItem(screen, R.id.add));
		Activity add = followStarted(screen);
		TimePicker time = (TimePicker) add.findViewById(R.id.timePicker);
		time.setCurrentHour(hour);
		time.setCurrentMinute(minute);
		screenshot(add, "add-cigarette");
		add.findViewById(R.id.btnGem).performClick();
		settle();
		// Robolectric does not deliver a started activity's result by itself, so the add screen's
		// result code and intent are handed back to the timeline screen.
		shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, shadowOf(add).getResultCode(),
				shadowOf(add).getResultIntent());
		settle();
	}

	/** The timeline's rows: number and time. */
	private static String timeline(PaaVejActivity screen) {
		ListView rows = (ListView) screen.findViewById(R.id.patternList);
		StringBuilder out = new StringBuilder();
		// Only the list's laid-out children are read. Rows are joined as "number time" with ", "
		// between them.
		for (int i = 0; i < rows.getChildCount(); i++) {
			out.append(i == 0 ? "" : ", ").append(((TextView) rows.getChildAt(i).findViewById(R.id.txtNumber)).getText()).append(' ')
					.append(((TextView) rows.getChildAt(i).findViewById(R.id.txtTime)).getText());
		}
		return out.toString();
	}

	@Test
	public void cigarettesAddedOnTwoDaysShowInTheirDaysTimelinesAndRaiseTheirCounts() throws Exception {
		setClock(WEDNESDAY.getMillis());
		PaaVejActivity screen = (PaaVejActivity) openFromMenu(loginAsSmoker("mette", "mette1234"), PaaVejActivity.class);
		// Three are registered first, so today's count later becomes 3 plus the one added.
		register(screen, 3);
		screen.getSupportActionBar().getTabAt(1).select();
		settle();
		TextView empty = (TextView) screen.findViewById(R.id.patternListEmpty);
		assertEquals(View.VISIBLE, empty.getVisibility());
		assertEquals("Intet rygemønster registreret " + com.selrolor.tools.DateTools.formatDateFullShort(WEDNESDAY) + ".", empty.getText().toString());

		// Yesterday, from the calendar: two cigarettes, listed in time order.
		chooseDay(screen, WEDNESDAY.minusDays(1));
		addCigarette(screen, 22, 15);
		addCigarette(screen, 7, 5);
		// The two cigarettes were added at 22:15 and then 07:05, yet they are numbered in time
		// order.
		assertEquals("1. cigaret kl. 07:05, 2. cigaret kl. 22:15", timeline(screen));

		// Today: one cigarette on top of the 3 registered.
		chooseDay(screen, WEDNESDAY);
		addCigarette(screen, 8, 30);
		screenshot(screen, "smoking-timeline");
		assertEquals("1. cigaret kl. 08:30", timeline(screen));

		runRequestedSync();
		JSONArray days = serverCall("mette", "mette1234", "listWellbeing").getJSONArray("days");
		assertEquals(2, days.length());
		assertEquals(2, cigarettesOnServer(days.getJSONObject(0)));
		// Yesterday has only the two added cigarettes, so its count is 2; today is 3 registered +
		// 1 added = 4. The pattern list on the server holds all three single cigarettes.
		assertEquals(4, cigarettesOnServer(days.getJSONObject(1)));
		assertEquals(3, serverCall("mette", "mette1234", "smokingPatternList").getJSONArray("cigarettes").length());

		screen.findViewById(R.id.btnSeUdvikling).performClick();
		LineChartView graph = (LineChartView) followStarted(screen).findViewById(R.id.lineChart);
		assertEquals("[GraphPoint(1, 2.00), GraphPoint(2, 4.00)]", chartPoints(graph));
	}

	@Test
	public void smokeStopCardsShowStatusComputedFromCounts() throws Exception {
		// Counts 20, 15 and 0 go to Sunday, Monday and Tuesday: day i is 3 - i days before
		// Wednesday.
		JSONArray days = new JSONArray();
		int[] counts = { 20, 15, 0 };
		for (int i = 0; i < counts.length; i++) {
			DateTime day = WEDNESDAY.minusDays(3 - i);
			// Each day's timestamp is its midnight, while the entry's timestamp_added is noon of
			// that day.
			days.put(new JSONObject().put("timestamp", day.withTimeAtStartOfDay().getMillis()).put("wellbeings", new JSONArray()
					.put(new JSONObject().put("value_id", 11).put("value", counts[i]).put("timestamp_added", day.getMillis()))));
		}
		// The counts are reported straight to the server before the app logs in, so the app
		// receives them with the login.
		serverCall("raadgiver", "raad1234", "reportWellbeing", new JSONObject().put("days", days));
		setClock(WEDNESDAY.getMillis());
		Activity dashboard = loginAsSmoker("raadgiver", "raad1234");
		// No cigarettes since yesterday: smoke free for one day.
		showSmokeStopPage(dashboard);
		// The card dates the smoke-free run from Tuesday, the day with 0, written in d.MM.yy form.
		assertEquals("Røgfri | Siden " + WEDNESDAY.minusDays(1).toString("d.MM.yy"), texts(card(dashboard, R.id.overview_container)));

		// Smoking again, but fewer than at first: cutting down since the first lower day.
		register(openFromMenu(dashboard, PaaVejActivity.class), 5);
		dashboard = launch(SwipableDashboardActivity.class);
		showSmokeStopPage(dashboard);
		assertEquals("Røget i dag | 5 cigaretter i dag", texts(card(dashboard, R.id.fragmentcontainer1)));
		// Monday's 15 is the first day below Sunday's 20. Monday is two days before Wednesday, and
		// the card shows it as the stop day.
		assertEquals("Skærer ned | Rygestopdag: " + WEDNESDAY.minusDays(2).toString("d.MM.yy"), texts(card(dashboard, R.id.fragmentcontainer2)));
	}
}
