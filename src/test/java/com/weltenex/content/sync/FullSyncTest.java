/*
 * Logs in a user whose data lies on the server and checks what the full sync run by that login
 * writes. Every table in syncedTables must then hold at least one row. The food catalogue in the
 * database must also have exactly the names in the data file's foods array. The test reads the
 * file that WebserviceStub.DEFAULT_DATA_FILE names directly, to get the expected names.
 */
package com.weltenex.content.sync;

import android.database.Cursor;
import android.net.Uri;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.weltenex.content.QueryBuilder;
import com.weltenex.database.tables.*;
import com.weltenex.stub.webservice.WebserviceStub;

import org.junit.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import static org.junit.Assert.assertEquals;

public class FullSyncTest extends SyncTestCase {

	/**
	 * Every table that a synchronizer writes in a full sync, as this app is configured (route sync
	 * is off, TableObjects has no writer that a sync runs, TableLog is written by periodic syncs).
	 */
	private static Uri[] syncedTables() {
		// A table that a synchronizer starts writing must be added here to be checked; a listed
		// table that the full sync leaves empty fails the test.
		return new Uri[] { TableActivitiesTaken._CONTENT_URI, TableActivitiesTakenDays._CONTENT_URI, TableActivityArticleCategories._CONTENT_URI,
				TableActivityArticles._CONTENT_URI, TableActivityBurn._CONTENT_URI, TableDiary._CONTENT_URI, TableDidYouKnow._CONTENT_URI,
				TableExerciseGuideArticles._CONTENT_URI, TableExerciseGuideCategories._CONTENT_URI, TableFavorites._CONTENT_URI,
				TableFoodArticles._CONTENT_URI, TableFoodCategories._CONTENT_URI, TableFoodEaten._CONTENT_URI, TableFoodEatenDays._CONTENT_URI,
				TableHelpTexts._CONTENT_URI, TableMailboxMessages._CONTENT_URI, TableMeasurements._CONTENT_URI, TableNews._CONTENT_URI,
				TableNotifications._CONTENT_URI, TableProfileGoalPossibilities._CONTENT_URI, TableProfileMotivationAnswers._CONTENT_URI,
				TableQuizCategories._CONTENT_URI, TableQuizQuestionAnswers._CONTENT_URI, TableQuizQuestions._CONTENT_URI,
				TableQuizResults._CONTENT_URI, TableQuizUserResults._CONTENT_URI, TableQuizzes._CONTENT_URI, TableRecipeArticles._CONTENT_URI,
				TableRecipeCategories._CONTENT_URI, TableSmokingPattern._CONTENT_URI, TableStaticContentTimestamps._CONTENT_URI,
				TableStatusGoals._CONTENT_URI, TableStatusGoalsDurations._CONTENT_URI, TableStatusGoalsPredefined._CONTENT_URI,
				TableStatusGoalsPredefinedCategories._CONTENT_URI, TableTeams._CONTENT_URI, TableTestsTests._CONTENT_URI,
				TableUserContentTimestamps._CONTENT_URI, TableUserObjects._CONTENT_URI, TableUsers._CONTENT_URI,
				TableVidenOmArticleGroups._CONTENT_URI, TableVidenOmArticles._CONTENT_URI, TableVidenOmArticleCategories._CONTENT_URI,
				TableVideoCategories._CONTENT_URI, TableVideoGroups._CONTENT_URI, TableVideoTypes._CONTENT_URI, TableVideos._CONTENT_URI,
				TableWellbeings._CONTENT_URI };
	}

	/** Jens's own data lies on the server (data.json), as if entered on another phone. */
	@Test
	public void loginSyncFillsEveryTable() throws Exception {
		loginAs("jens", "jens1234");

		// Empty tables are gathered by their last path segment and compared as one string, so a
		// failure lists every empty table at once instead of stopping at the first.
		List<String> empty = new ArrayList<>();
		for (Uri uri : syncedTables()) {
			if (count(uri) == 0) {
				empty.add(uri.getLastPathSegment());
			}
		}
		assertEquals("[]", empty.toString());

		// The catalogue is the data file's
		TreeSet<String> fileFoods = new TreeSet<>();
		// The file is read as UTF-8, so names with letters outside ASCII match the names stored by
		// the sync.
		JsonObject file = JsonParser.parseString(new String(Files.readAllBytes(new File(WebserviceStub.DEFAULT_DATA_FILE).toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
		for (JsonElement food : file.getAsJsonArray("foods")) {
			fileFoods.add(food.getAsJsonObject().get("name").getAsString());
		}
		// Sets on both sides make the comparison ignore order and repeated names; a name that is
		// missing or extra on either side still fails the test.
		TreeSet<String> foods = new TreeSet<>();
		// Only the name column is selected, which is why it is read at index 0 below.
		Cursor c = new QueryBuilder(TableFoodArticles._CONTENT_URI).ignoreNoIds().select("name").query(app);
		while (c.moveToNext()) {
			foods.add(c.getString(0));
		}
		c.close();
		// The sets are compared only after the cursor is closed.
		assertEquals(fileFoods, foods);
	}
}
