/*
 * Tests the legacy competition screens as user test: standings, points, medals, weekly task and
 * rules. Once per class, two users report minutes of one activity to the server, mette 600 and
 * test 450, and the screens show these as points. Each test logs in again, launches one screen and
 * reads its views. The task test runs the requested sync after each action and checks the task
 * status on the server.
 */
package com.weltenex.modules.competition.legacy;

import android.graphics.Typeface;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.weltenex.AppTestCase;
import com.weltenex.R;
import com.weltenex.content.QueryBuilder;
import com.weltenex.content.competition.legacy.ScoresContent;
import com.weltenex.database.tables.TableUserObjects;
import com.weltenex.ui.MFWebView;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LegacyCompetitionTest extends AppTestCase {
	/** Mette (team Hjemmeplejen Øst) and the user (team Rådhuset) report today's exercise from their phones. */
	@BeforeClass
	public static void exercise() throws Exception {
		// Runs once per class, so each report is added only once; 600 and 450 minutes show below
		// as 600 and 450 point.
		serverCall("mette", "mette1234", "activitiesTakenUpdate", "operation", "add", "activity_id", 1, "minutes", 600);
		serverCall("test", "test1234", "activitiesTakenUpdate", "operation", "add", "activity_id", 1, "minutes", 450);
	}

	@Before
	public void login() throws Exception {
		loginAs("test", "test1234");
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** Checks the first rows of the shown standings list: title, score, and the user's row in bold. */
	private void assertStandings(StandingsActivity activity, int tab, String[] titles, String[] scores, int mine) {
		// FragmentPagerAdapter tags its pages "android:switcher:<pager id>:<position>", so this
		// finds the fragment of the given tab.
		String tag = "android:switcher:" + R.id.tab_pager + ":" + tab;
		ListView list = (ListView) activity.getSupportFragmentManager().findFragmentByTag(tag).getView().findViewById(R.id.list);
		for (int i = 0; i < titles.length; i++) {
			View row = list.getChildAt(i);
			assertEquals(titles[i], text(row, R.id.txtTitle));
			assertEquals(scores[i], text(row, R.id.txtScore));
			Typeface face = ((TextView) row.findViewById(R.id.txtTitle)).getTypeface();
			// Only the row at index mine must be bold; a null typeface counts as not bold.
			assertEquals(i == mine, face != null && face.isBold());
		}
	}

	@Test
	public void standingsListTeamsByScoreWithMyTeamMarked() throws Exception {
		StandingsActivity activity = launch(StandingsActivity.class);
		screenshot(activity, "competition-standings");
		// Teams by score, highest first: 600, 450, 30. Rådhuset at index 1 is the user's team.
		assertStandings(activity, 0, new String[] { "Hjemmeplejen Øst", "Rådhuset", "Hjemmeplejen Vest" }, new String[] { "600 point", "450 point", "30 point" }, 1);
		activity.getTab(1).select();
		// Runs the main looper's tasks due within a second, so the second tab's list is filled
		// before it is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertStandings(activity, 1, new String[] { "Mette Jensen", "Test Testesen" }, new String[] { "600 point", "450 point" }, 1);
	}

	@Test
	public void pointsShowTheUsersFigures() throws Exception {
		PointsActivity activity = launch(PointsActivity.class);
		screenshot(activity, "competition-points");
		View root = activity.getWindow().getDecorView();
		// Today, this week and total all equal 450, since the user's only points are the report
		// made for this class.
		assertEquals("450 point", text(root, R.id.txtPointsToday));
		assertEquals("450 point", text(root, R.id.txtPointsThisWeek));
		assertEquals("450 point", text(root, R.id.txtPointsTotal));

		// Opened before any points content exists, the screen keeps the titles of its tabs
		new QueryBuilder(TableUserObjects._CONTENT_URI).whereUserId(app.getUserId_2())
				.whereColumnEquals("name", ScoresContent.USER_OBJECT_POINTS).delete(app);
		// Relaunched after the user's points object was deleted locally, so the screen opens with
		// no points content.
		activity = launch(PointsActivity.class);
		assertEquals(app.getString(R.string.competition_points_your_points), activity.getTab(0).getText().toString());
	}

	@Test
	public void medalsLightUpToTheScore() throws Exception {
		MedalsActivity activity = launch(MedalsActivity.class);
		screenshot(activity, "competition-medals");
		// 450 points reach bronze (100), bronze+ (200) and silver (400), not silver+ (600).
		assertEquals("Sølv", text(activity.getWindow().getDecorView(), R.id.txtMedalStatus));
		// A reached medal is drawn fully opaque and an unreached one at 0.33 alpha, within a
		// tolerance of 0.01.
		assertEquals(1f, activity.findViewById(R.id.imgMedalBronze).getAlpha(), 0.01f);
		assertEquals(1f, activity.findViewById(R.id.imgMedalSilver).getAlpha(), 0.01f);
		assertEquals(0.33f, activity.findViewById(R.id.imgMedalSilverPlus).getAlpha(), 0.01f);
		// The large current-medal image must come from the silver drawable resource.
		assertEquals(R.drawable.competition_medal_silver_large, shadowOf(((android.widget.ImageView) activity.findViewById(R.id.imgMedalCurrent)).getDrawable()).getCreatedFromResId());
	}

	@Test
	public void weekTaskReportedDoneReachesTheServer() throws Exception {
		TaskActivity activity = launch(TaskActivity.class);
		// Sync before reading the title, so the week's task is fetched from the server.
		runRequestedSync();
		assertEquals("Ugens opgave: Trappen", text(activity.getWindow().getDecorView(), R.id.txtTitle));
		activity.findViewById(R.id.btnAccept).performClick();
		settle();
		screenshot(activity, "competition-task");
		runRequestedSync();
		// Once accepted, the server holds status 1 for the task; once reported done, it holds 5.
		assertEquals(1, serverCall("test", "test1234", "getTask").getInt("status"));
		activity.findViewById(R.id.btnCompleted).performClick();
		settle();
		runRequestedSync();
		assertEquals(5, serverCall("test", "test1234", "getTask").getInt("status"));
		assertEquals(activity.getString(R.string.competition_task_status_completed), text(activity.getWindow().getDecorView(), R.id.txtStatus));
		// Once the task is completed, its button is hidden.
		assertEquals(View.GONE, activity.findViewById(R.id.btnCompleted).getVisibility());
	}

	@Test
	public void rulesShowTheRulesText() throws Exception {
		RulesActivity activity = launch(RulesActivity.class);
		MFWebView web = (MFWebView) activity.findViewById(R.id.helpText);
		// The rules are loaded into the web view as data with a base URL; the test checks that the
		// last loaded data contains one rule sentence.
		assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("Holdet med flest point vinder"));
	}
}
