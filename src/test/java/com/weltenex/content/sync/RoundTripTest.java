/*
 * Checks that one entry of each kind a user types in (food, activity, measurement, wellbeing) goes
 * to the server and can be fetched back. After the entries are stored, all four rows wait with
 * remote_state=1. A requested sync sets them to 0. The local database is then cleared, and a
 * second requested sync must pull the same rows again. enteredData joins the current user's rows
 * of the four tables into one string, so each check is a single string comparison.
 */
package com.weltenex.content.sync;

import com.selrolor.tools.DateTools;
import com.weltenex.content.dindag.ExerciseContent;
import com.weltenex.content.dindag.KostContent;
import com.weltenex.database.tables.TableActivitiesTaken;
import com.weltenex.database.tables.TableFoodEaten;
import com.weltenex.database.tables.TableMeasurements;
import com.weltenex.database.tables.TableWellbeings;

import org.junit.Test;

import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;

public class RoundTripTest extends SyncTestCase {

	/**
	 * Reads the tables in a fixed order (food, activity, measurement, wellbeing), so each expected
	 * string lists its lines in that order.
	 */
	private String enteredData() {
		return rows(TableFoodEaten._CONTENT_URI, "food_id", "amount", "remote_state")
				+ rows(TableActivitiesTaken._CONTENT_URI, "activity_id", "minutes", "remote_state")
				+ rows(TableMeasurements._CONTENT_URI, "measurement_type", "value", "remote_state")
				+ rows(TableWellbeings._CONTENT_URI, "value_id", "value", "remote_state");
	}

	@Test
	public void enteredDataReachesServerAndComesBack() throws Exception {
		loginAs("test", "test1234");
		// The food and activity items are looked up for the logged-in user's partner.
		int partnerId = app.profileManager.getCurrentUserAccount().partnerId;
		// Every entry is filed under midnight today in Copenhagen time.
		long today = DateTools.midnightTodayCopenhagen().getMillis();

		app.content.din_dag.kost.addFoodEaten(app, KostContent.FoodArticleItem.fromId(app, 201, partnerId), today, 1.5, null);
		app.content.din_dag.exercise.addActivitiesTaken(app, ExerciseContent.ActivityArticleItem.fromId(app, 101, partnerId), today, 30, null);
		app.content.measurements.reportMeasurement(app, 3, 70.5, null);
		Map<Integer, Integer> wellbeing = new HashMap<>();
		wellbeing.put(1, 5);
		app.content.din_dag.wellbeing.storeWellbeingValues(app, wellbeing, null);
		// Waits for the background writes, so the rows exist before they are read.
		settle();
		assertEquals("food_id=201 amount=1.5 remote_state=1\nactivity_id=101 minutes=30 remote_state=1\n"
				+ "measurement_type=3 value=70.5 remote_state=1\nvalue_id=1 value=5 remote_state=1\n", enteredData());

		app.content.requestSync();
		runRequestedSync();
		String synced = "food_id=201 amount=1.5 remote_state=0\nactivity_id=101 minutes=30 remote_state=0\n"
				+ "measurement_type=3 value=70.5 remote_state=0\nvalue_id=1 value=5 remote_state=0\n";
		assertEquals(synced, enteredData());

		// The tables must be empty here. The rows checked last can then only have come from the
		// server's pull.
		app.content.clearDatabase();
		assertEquals("", enteredData());
		app.content.requestSync();
		runRequestedSync();
		assertEquals(synced, enteredData());
	}
}
