/*
 * Tests the exercise log the way KostTest tests the food log, with minutes where KostTest has
 * amounts. Activities are added from a search and from the favourites, their minutes are edited,
 * one activity is deleted and past weeks are paged. The minutes are checked in today's bar, in the
 * day list and, after the module is paused and a sync is run, on the server. The bar also shows
 * the bonus fields earned, and the test checks that they match the count shown under the week.
 */
package com.weltenex.modules.dindag.motion;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.selrolor.tools.DateTools;
import com.weltenex.R;
import com.weltenex.config.menu.MFMenuItems;
import com.weltenex.modules.dindag.DinDagTestCase;
import com.weltenex.modules.dindag.Ui;

import org.joda.time.DateMidnight;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MotionTest extends DinDagTestCase {

	private List<String> todaysBar() {
		return Ui.drawnTexts(bar(DateTools.midnightTodayCopenhagen()));
	}

	/**
	 * The same one-millisecond range from today's midnight as in KostTest; an empty array stands
	 * for no logged day.
	 */
	private JSONArray serverActivitiesToday(String user, String password) throws Exception {
		long today = DateTools.midnightTodayCopenhagen().getMillis();
		JSONObject answer = serverCall(user, password, "activitiesTakenList", "start", today, "end", today + 1);
		JSONArray days = answer.getJSONArray("days");
		return days.length() == 0 ? new JSONArray() : days.getJSONObject(0).getJSONArray("activitiesTaken");
	}

	/**
	 * Spinner positions are used as minute counts, so position 30 must mean 30 minutes, as the day
	 * list rows "30 min Cykling" and "40 min Gåtur" confirm.
	 */
	private void chooseMinutes(Activity screen, int minutes) {
		((Spinner) screen.findViewById(R.id.spinnerItemMinutter)).setSelection(minutes);
		idle();
	}

	@Test
	public void addTwoActivitiesToToday() throws Exception {
		// Activity 105 is made a favourite before login, so it is listed under favourites when the
		// add screen opens.
		serverCall("test", "test1234", "favorite", "operation", "create", "entitycode", 2, "entityid", 105);
		loginAs("test", "test1234");
		MotionActivity motion = (MotionActivity) openModule(MFMenuItems.DINDAG_MOTION);
		screenshot(motion, "motion_week");
		motion.findViewById(R.id.btnAddActivity).performClick();
		AddActivityActivity add = open(AddActivityActivity.class);
		screenshot(add, "motion_add");

		// found by search: 30 minutes of cycling; 0 minutes can't be added
		ListView list = (ListView) add.findViewById(R.id.list);
		((EditText) add.findViewById(R.id.editListSearch)).setText("cykl");
		settle();
		Ui.tapRow(list, "Cykling");
		idle();
		screenshot(add, "motion_edit_new");
		// No minutes are chosen yet, so the add button is disabled until a count above 0 is
		// picked.
		assertFalse(add.findViewById(R.id.btnTilfoej).isEnabled());
		chooseMinutes(add, 30);
		assertTrue(add.findViewById(R.id.btnTilfoej).isEnabled());
		add.findViewById(R.id.btnTilfoej).performClick();
		settle();
		Ui.answer(AlertDialog.BUTTON_POSITIVE);

		// from the favourites: 45 minutes of yoga
		add.onBackPressed();
		add.findViewById(R.id.favorites).performClick();
		settle();
		screenshot(add, "motion_favorites");
		Ui.tapRow(list, "Yoga");
		idle();
		chooseMinutes(add, 45);
		add.findViewById(R.id.btnTilfoej).performClick();
		settle();
		// The negative answer ends adding, just as in KostTest.
		Ui.answer(AlertDialog.BUTTON_NEGATIVE);
		assertTrue(add.isFinishing());
		backToModule();

		screenshot(motion, "motion_week_after_add");
		List<String> bar = todaysBar();
		String blocks = ((TextView) motion.findViewById(R.id.txtOptjenteBonusfelter)).getText().toString();
		// 30 + 45 gives the 75 minutes, and the bar must draw the same field count as the
		// earned-bonus text above it.
		assertTrue(bar.toString(), bar.contains("75 min") && bar.contains(blocks + " felter"));
		assertTrue(blocks, Double.parseDouble(blocks) > 0);
		motion.selectTab(1, false);
		idle();
		ListView day = (ListView) motion.findViewById(R.id.list);
		assertEquals(2, day.getAdapter().getCount());
		assertEquals(1, Ui.count(day, "30 min Cykling"));
		assertEquals(1, Ui.count(day, "45 min Yoga"));

		// leaving the module sends today's activities to the server
		assertEquals(0, serverActivitiesToday("test", "test1234").length());
		// The module goes through pause, stop and destroy before the sync, which shows that the
		// sync still runs after the screen is gone.
		module.pause().stop().destroy();
		assertTrue(runRequestedSync());
		JSONArray onServer = serverActivitiesToday("test", "test1234");
		assertEquals(2, onServer.length());
		int minutes = 0;
		for (int i = 0; i < onServer.length(); i++) {
			minutes += onServer.getJSONObject(i).getInt("minutes");
		}
		// The two activities on the server add up to the 75 minutes.
		assertEquals(75, minutes);
	}

	@Test
	public void editMinutesAndDeleteActivity() throws Exception {
		long now = System.currentTimeMillis();
		// 20 minutes of activity 101 and 30 minutes of activity 104 give the 50 minutes checked
		// below.
		serverCall("mette", "mette1234", "activitiesTakenUpdate", "operation", "add", "activity_id", 101, "minutes", 20, "timestamp_added", now);
		serverCall("mette", "mette1234", "activitiesTakenUpdate", "operation", "add", "activity_id", 104, "minutes", 30, "timestamp_added", now);
		loginAs("mette", "mette1234");
		MotionActivity motion = (MotionActivity) openModule(MFMenuItems.DINDAG_MOTION);
		assertTrue(todaysBar().contains("50 min"));
		motion.selectTab(1, false);
		ListView day = (ListView) motion.findViewById(R.id.list);
		assertEquals(2, day.getAdapter().getCount());

		Ui.tapRow(day, "Gåtur");
		EditActivityItemActivity edit = open(EditActivityItemActivity.class);
		TextView button = (TextView) edit.findViewById(R.id.btnTilfoej);
		assertEquals("Slet", button.getText().toString());
		chooseMinutes(edit, 40);
		assertEquals("Gem ændring", button.getText().toString());
		button.performClick();
		settle();
		// "add more" after a change opens add activity for the same day
		Ui.answer(AlertDialog.BUTTON_POSITIVE);
		assertTrue(edit.isFinishing());
		// The edit screen's result is handed back to the module by hand so that it starts the add
		// screen for the same day.
		shadowOf(motion).receiveResult(edit.getIntent(), shadowOf(edit).getResultCode(), null);
		backToModule();
		Intent more = shadowOf(motion).getNextStartedActivity();
		assertEquals(AddActivityActivity.class.getName(), more.getComponent().getClassName());
		assertEquals(DateTools.midnightTodayCopenhagen().getMillis(), more.getLongExtra("date", 0));

		Ui.tapRow(day, "Styrketræning");
		edit = open(EditActivityItemActivity.class);
		chooseMinutes(edit, 0);
		// Choosing 0 minutes is not a change: the button still reads "Slet", and clicking it
		// deletes the activity.
		assertEquals("Slet", ((TextView) edit.findViewById(R.id.btnTilfoej)).getText().toString());
		edit.findViewById(R.id.btnTilfoej).performClick();
		Ui.answer(AlertDialog.BUTTON_POSITIVE);
		settle();
		assertTrue(edit.isFinishing());
		backToModule();

		screenshot(motion, "motion_day_after_edit");
		assertEquals(1, day.getAdapter().getCount());
		assertEquals(1, Ui.count(day, "40 min Gåtur"));
		assertTrue(todaysBar().contains("40 min"));

		module.pause();
		assertTrue(runRequestedSync());
		JSONArray onServer = serverActivitiesToday("mette", "mette1234");
		assertEquals(1, onServer.length());
		// Only activity 101, the walk, remains, with its edited 40 minutes.
		assertEquals(101, onServer.getJSONObject(0).getLong("id"));
		assertEquals(40, onServer.getJSONObject(0).getInt("minutes"));
	}

	@Test
	public void weekOverviewShowsPastWeeks() throws Exception {
		DateMidnight today = DateTools.midnightTodayCopenhagen();
		DateMidnight lastWeek = today.minusWeeks(1);
		serverCall("raadgiver", "raad1234", "activitiesTakenUpdate", "operation", "add", "activity_id", 103, "minutes", 25,
				"timestamp_added", lastWeek.getMillis() + 12 * 3600 * 1000L);
		loginAs("raadgiver", "raad1234");
		MotionActivity motion = (MotionActivity) openModule(MFMenuItems.DINDAG_MOTION);
		TextView week = (TextView) motion.findViewById(R.id.txtCurrentWeek);
		TextView earned = (TextView) motion.findViewById(R.id.txtOptjenteBonusfelter);
		View next = motion.findViewById(R.id.btnNextWeek);
		assertEquals(View.INVISIBLE, next.getVisibility());

		motion.findViewById(R.id.btnPreviousWeek).performClick();
		settle();
		screenshot(motion, "motion_last_week");
		assertEquals("Uge " + lastWeek.getWeekOfWeekyear(), week.getText().toString());
		assertEquals(View.VISIBLE, next.getVisibility());
		List<String> bar = Ui.drawnTexts(bar(lastWeek));
		assertTrue(bar.toString(), bar.contains("25 min") && bar.contains(earned.getText() + " felter"));
		// Last week earned more than 0 bonus fields from 25 minutes, while the current week, which
		// has nothing logged, shows "0" below.
		assertTrue(Double.parseDouble(earned.getText().toString()) > 0);

		next.performClick();
		settle();
		assertEquals("Uge " + today.getWeekOfWeekyear(), week.getText().toString());
		assertEquals("0", earned.getText().toString());
	}
}
