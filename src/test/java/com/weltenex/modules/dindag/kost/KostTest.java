/*
 * Tests the food log through its screens, with the server read back to check that the data got
 * there. Foods are added by search and by category, their amount is edited, one food is deleted,
 * the energy unit is switched and the week overview is paged back and forward. Most checks read
 * today's bar of the week overview, which is selected by today's midnight in Copenhagen. The day
 * list and the server's food list are checked against the same bar. Foods reach the server only
 * after the module is paused and the requested sync is run, and the tests check that the server
 * has nothing before that.
 */
package com.weltenex.modules.dindag.kost;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SectionIndexer;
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
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class KostTest extends DinDagTestCase {

	/**
	 * Opens the module from the app menu; the cast fails if the menu item starts another screen.
	 */
	private KostActivity openKost() {
		return (KostActivity) openModule(MFMenuItems.DINDAG_KOST);
	}

	/** What today's bar of the week overview draws. */
	private List<String> todaysBar() {
		// The bar is found by today's midnight in Copenhagen, the same date that serverFoodsToday
		// asks the server for.
		return Ui.drawnTexts(bar(DateTools.midnightTodayCopenhagen()));
	}

	/**
	 * Returns the unit of the first drawn text that is a whole number, a space and kJ or kcal, so
	 * "240 kcal" gives "kcal"; it returns null when the bar draws no energy.
	 */
	private static String energyUnit(List<String> bar) {
		for (String text : bar) {
			if (text.matches("\\d+ (kJ|kcal)")) {
				return text.split(" ")[1];
			}
		}
		return null;
	}

	/**
	 * Asks for a range that starts at today's midnight and ends one millisecond later. When no day
	 * comes back the result is an empty array rather than an exception, so callers can assert a
	 * length of 0 before the first sync.
	 */
	private JSONArray serverFoodsToday(String user, String password) throws Exception {
		long today = DateTools.midnightTodayCopenhagen().getMillis();
		JSONObject answer = serverCall(user, password, "foodEatenList", "start", today, "end", today + 1);
		JSONArray days = answer.getJSONArray("days");
		return days.length() == 0 ? new JSONArray() : days.getJSONObject(0).getJSONArray("foodEaten");
	}

	@Test
	public void addTwoFoodsToToday() throws Exception {
		// a run today earns bonus blocks; the bar still counts what was eaten
		serverCall("test", "test1234", "activitiesTakenUpdate", "operation", "add", "activity_id", 103, "minutes", 60,
				"timestamp_added", System.currentTimeMillis());
		loginAs("test", "test1234");
		KostActivity kost = openKost();
		// The bar counts no fields before any food is added, even though an activity is already
		// logged for today.
		assertTrue(todaysBar().contains("0 felter"));
		kost.findViewById(R.id.btnAddFood).performClick();
		AddFoodActivity add = open(AddFoodActivity.class);

		// found by search: 1 portion of salmon, then "add more"
		ListView list = (ListView) add.findViewById(R.id.list);
		((EditText) add.findViewById(R.id.editListSearch)).setText("laks");
		settle();
		// The search text is set before the tap, so the row is looked for in the filtered list.
		Ui.tapRow(list, "Laks");
		idle();
		add.findViewById(R.id.btnTilfoej).performClick();
		settle();
		// The positive answer keeps the add screen open for another food, which the back press and
		// category tap below rely on.
		Ui.answer(AlertDialog.BUTTON_POSITIVE);

		// from a category: 2 slices of rye bread; an empty amount can't be added
		add.onBackPressed();
		Ui.tapRow(list, "Brød og korn");
		settle();
		// the A-Z index finds the foods by their names
		SectionIndexer index = (SectionIndexer) list.getAdapter();
		// The section for W is its offset in the index string, 23, because the string starts with
		// a space; the adapter must map that section to list position 1.
		assertEquals(1, index.getPositionForSection(" ABCDEFGHIJKLMNOPQRSTUVWXYZ".indexOf('W')));
		Ui.tapRow(list, "Rugbrød");
		idle();
		EditText amount = (EditText) add.findViewById(R.id.edtItemAntal);
		amount.setText("");
		// The add button is enabled only while the amount field holds a value, and entering 2
		// enables it again.
		assertFalse(add.findViewById(R.id.btnTilfoej).isEnabled());
		amount.setText("2");
		assertTrue(add.findViewById(R.id.btnTilfoej).isEnabled());
		TextView favorite = (TextView) add.findViewById(R.id.btnFavorite);
		favorite.performClick();
		assertEquals("Fjern fra favoritter", favorite.getText().toString());
		screenshot(add, "kost_add_amount");
		add.findViewById(R.id.btnTilfoej).performClick();
		settle();
		// The negative answer ends adding, so the add screen must be finishing.
		Ui.answer(AlertDialog.BUTTON_NEGATIVE);
		assertTrue(add.isFinishing());
		backToModule();

		List<String> bar = todaysBar();
		// The bar's own text is the assertion message, so a failure shows what was actually drawn.
		assertTrue(bar.toString(), bar.contains("4 felter") && bar.contains("17%") && bar.contains("240 kcal"));
		screenshot(kost, "kost_week_after_add");
		// Tab 1 is the day list, which has one row for each food eaten.
		kost.selectTab(1, false);
		idle();
		screenshot(kost, "kost_day_after_add");
		ListView day = (ListView) kost.findViewById(R.id.list);
		assertEquals(2, day.getAdapter().getCount());
		assertEquals(1, Ui.count(day, "1 x Laks, 1 portion"));
		assertEquals(1, Ui.count(day, "2 x Rugbrød, 1 skive"));
		assertEquals("4", ((TextView) kost.findViewById(R.id.txtDayListTotal)).getText().toString());

		// leaving the module sends today's foods to the server
		assertEquals(0, serverFoodsToday("test", "test1234").length());
		// Pausing the module is what asks for the sync, and the next assertion expects
		// runRequestedSync to report that a sync was run.
		module.pause();
		assertTrue(runRequestedSync());
		// The bar must still count 4 after the sync, so the data sent does not change what is
		// shown.
		assertTrue(todaysBar().toString(), todaysBar().contains("4 felter"));
		JSONArray onServer = serverFoodsToday("test", "test1234");
		assertEquals(2, onServer.length());
		double amounts = 0;
		for (int i = 0; i < onServer.length(); i++) {
			amounts += onServer.getJSONObject(i).getDouble("amount");
		}
		// One portion of salmon plus two slices of rye bread add up to the amount 3.0, checked to
		// within 0.001.
		assertEquals(3.0, amounts, 0.001);
		JSONArray favorites = serverCall("test", "test1234", "favorite", "operation", "list", "entitycode", 1)
				.getJSONArray("favorites");
		assertEquals(1, favorites.length());
		// Food 201 is the rye bread, which is the same id the edit test seeds as Rugbrød, so the
		// favorite marked on the amount screen reached the server.
		assertEquals(201, favorites.getJSONObject(0).getLong("entityid"));
	}

	@Test
	public void editAmountAndDeleteEatenFood() throws Exception {
		long now = System.currentTimeMillis();
		// Food 201 with amount 2 and food 202 with amount 1 give the 3 fields shown before
		// editing.
		serverCall("mette", "mette1234", "foodEatenUpdate", "operation", "add", "food_id", 201, "amount", 2, "timestamp_added", now);
		serverCall("mette", "mette1234", "foodEatenUpdate", "operation", "add", "food_id", 202, "amount", 1, "timestamp_added", now);
		loginAs("mette", "mette1234");
		KostActivity kost = openKost();
		assertTrue(todaysBar().contains("3 felter"));
		kost.selectTab(1, false);
		ListView day = (ListView) kost.findViewById(R.id.list);
		assertEquals(2, day.getAdapter().getCount());

		Ui.tapRow(day, "Rugbrød");
		EditFoodItemActivity edit = open(EditFoodItemActivity.class);
		TextView button = (TextView) edit.findViewById(R.id.btnTilfoej);
		// The button reads "Slet" while the amount is unchanged and "Gem ændring" once the amount
		// is edited.
		assertEquals("Slet", button.getText().toString());
		((EditText) edit.findViewById(R.id.edtItemAntal)).setText("3");
		assertEquals("Gem ændring", button.getText().toString());
		button.performClick();
		settle();
		// "add more" after a change opens add food for the same day
		Ui.answer(AlertDialog.BUTTON_POSITIVE);
		assertTrue(edit.isFinishing());
		// The edit screen's result is handed back to the module by hand, so that its result
		// handling starts the add screen checked below.
		shadowOf(kost).receiveResult(edit.getIntent(), shadowOf(edit).getResultCode(), null);
		backToModule();
		Intent more = shadowOf(kost).getNextStartedActivity();
		assertEquals(AddFoodActivity.class.getName(), more.getComponent().getClassName());
		// The add screen gets the day as its "date" extra, in milliseconds at midnight Copenhagen
		// time.
		assertEquals(DateTools.midnightTodayCopenhagen().getMillis(), more.getLongExtra("date", 0));

		Ui.tapRow(day, "Æble");
		edit = open(EditFoodItemActivity.class);
		// Opening a food and clicking at once, with no change, deletes it after the positive
		// answer.
		edit.findViewById(R.id.btnTilfoej).performClick();
		Ui.answer(AlertDialog.BUTTON_POSITIVE);
		settle();
		assertTrue(edit.isFinishing());
		backToModule();

		screenshot(kost, "kost_day_after_edit");
		assertEquals(1, day.getAdapter().getCount());
		assertEquals(1, Ui.count(day, "3 x Rugbrød"));
		assertEquals("3", ((TextView) kost.findViewById(R.id.txtDayListTotal)).getText().toString());
		// With the apple deleted and the rye bread raised from 2 to 3, the total and the bar both
		// stay at 3.
		assertTrue(todaysBar().contains("3 felter"));

		module.pause();
		assertTrue(runRequestedSync());
		JSONArray onServer = serverFoodsToday("mette", "mette1234");
		assertEquals(1, onServer.length());
		// The one food left is the one seeded as 201, with its edited amount.
		assertEquals(201, onServer.getJSONObject(0).getLong("id"));
		assertEquals(3.0, onServer.getJSONObject(0).getDouble("amount"), 0.001);
	}

	@Test
	public void switchEnergyUnitToKcal() throws Exception {
		loginAs("mette", "mette1234");
		KostActivity kost = openKost();
		assertEquals("kJ", energyUnit(todaysBar()));
		kost.findViewById(R.id.energy).performClick();
		// Choice 1 of the unit list is kcal, and the choice is stored in the login profile as
		// food_unit.
		Ui.choose(1);
		settle();
		assertEquals("kcal", energyUnit(todaysBar()));
		assertEquals("kcal", ((TextView) kost.findViewById(R.id.energy)).getText().toString().toLowerCase());
		JSONObject profile = serverCall("mette", "mette1234", "loginProfile");
		assertEquals("kcal", profile.getString("food_unit"));
	}

	@Test
	public void weekOverviewShowsPastWeeks() throws Exception {
		DateMidnight today = DateTools.midnightTodayCopenhagen();
		DateMidnight lastWeek = today.minusWeeks(1);
		serverCall("test", "test1234", "foodEatenUpdate", "operation", "add", "food_id", 201, "amount", 1,
				"timestamp_added", lastWeek.getMillis() + 12 * 3600 * 1000L);
		loginAs("test", "test1234");
		KostActivity kost = openKost();
		TextView week = (TextView) kost.findViewById(R.id.txtCurrentWeek);
		View next = kost.findViewById(R.id.btnNextWeek);
		assertEquals("Uge " + today.getWeekOfWeekyear(), week.getText().toString());
		// The week being viewed is the current one, so next is hidden but still takes up its
		// place.
		assertEquals(View.INVISIBLE, next.getVisibility());

		kost.findViewById(R.id.btnPreviousWeek).performClick();
		idle();
		screenshot(kost, "kost_last_week");
		assertEquals("Uge " + lastWeek.getWeekOfWeekyear(), week.getText().toString());
		assertEquals(View.VISIBLE, next.getVisibility());
		kost.findViewById(R.id.relativeLayoutFelter).performClick();
		View dialog = ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView();
		assertEquals("8", ((TextView) dialog.findViewById(R.id.field_blue)).getText().toString());
		assertEquals("4", ((TextView) dialog.findViewById(R.id.field_red)).getText().toString());
		// Last week's bar counts the one food entry as "1 felt", in the singular.
		assertTrue(Ui.drawnTexts(bar(lastWeek)).contains("1 felt"));
		// the same weekday stays chosen, and its fields show below the bars
		ViewGroup fields = (ViewGroup) kost.findViewById(R.id.foodFieldsViewIndtast);
		assertEquals("1", ((TextView) fields.getChildAt(0)).getText().toString());

		next.performClick();
		idle();
		assertEquals("Uge " + today.getWeekOfWeekyear(), week.getText().toString());
		assertEquals(View.INVISIBLE, next.getVisibility());
		// Moving forward keeps the same weekday, whose field is 0 because nothing was eaten on it
		// in this week.
		assertEquals("0", ((TextView) fields.getChildAt(0)).getText().toString());
	}
}
