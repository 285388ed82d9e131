package com.weltenex.modules.competition.legacy;

import android.graphics.Typeface;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.weltenex.AppTestCase;
import com.weltenex.R;
import com.weltenex.ui.MFWebView;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LegacyCompetitionTest extends AppTestCase {
	private static boolean sExercised = false;

	/** Mette (team Hjemmeplejen Øst) and the user (team Rådhuset) report today's exercise from their phones. */
	@Before
	public void exercise() throws Exception {
		if (!sExercised) {
			serverCall("mette", "mette1234", "activitiesTakenUpdate", "operation", "add", "activity_id", 1, "minutes", 600);
			serverCall("test", "test1234", "activitiesTakenUpdate", "operation", "add", "activity_id", 1, "minutes", 450);
			sExercised = true;
		}
		loginAs("test", "test1234");
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	@Test
	public void standingsListTeamsByScoreWithMyTeamMarked() throws Exception {
		StandingsActivity activity = launch(StandingsActivity.class);
		screenshot(activity, "competition-standings");
		ListView list = (ListView) activity.findViewById(R.id.list);
		assertEquals(3, list.getChildCount());
		String[] titles = { "Hjemmeplejen Øst", "Rådhuset", "Hjemmeplejen Vest" };
		String[] scores = { "600 point", "450 point", "0 point" };
		for (int i = 0; i < 3; i++) {
			View row = list.getChildAt(i);
			assertEquals(titles[i], text(row, R.id.txtTitle));
			assertEquals(scores[i], text(row, R.id.txtScore));
			Typeface face = ((TextView) row.findViewById(R.id.txtTitle)).getTypeface();
			assertEquals(i == 1, face != null && face.isBold());
		}
	}

	@Test
	public void pointsShowTheUsersFigures() throws Exception {
		PointsActivity activity = launch(PointsActivity.class);
		screenshot(activity, "competition-points");
		View root = activity.getWindow().getDecorView();
		assertEquals("450 point", text(root, R.id.txtPointsToday));
		assertEquals("450 point", text(root, R.id.txtPointsThisWeek));
		assertEquals("450 point", text(root, R.id.txtPointsTotal));
	}

	@Test
	public void medalsLightUpToTheScore() throws Exception {
		MedalsActivity activity = launch(MedalsActivity.class);
		screenshot(activity, "competition-medals");
		// 450 points reach bronze (100), bronze+ (200) and silver (400), not silver+ (600).
		assertEquals("Sølv", text(activity.getWindow().getDecorView(), R.id.txtMedalStatus));
		assertEquals(1f, activity.findViewById(R.id.imgMedalBronze).getAlpha(), 0.01f);
		assertEquals(1f, activity.findViewById(R.id.imgMedalSilver).getAlpha(), 0.01f);
		assertEquals(0.33f, activity.findViewById(R.id.imgMedalSilverPlus).getAlpha(), 0.01f);
		assertEquals(R.drawable.competition_medal_silver_large, shadowOf(((android.widget.ImageView) activity.findViewById(R.id.imgMedalCurrent)).getDrawable()).getCreatedFromResId());
	}

	@Test
	public void weekTaskReportedDoneReachesTheServer() throws Exception {
		TaskActivity activity = launch(TaskActivity.class);
		runRequestedSync();
		assertEquals("Ugens opgave: Trappen", text(activity.getWindow().getDecorView(), R.id.txtTitle));
		activity.findViewById(R.id.btnAccept).performClick();
		settle();
		runRequestedSync();
		assertEquals(1, serverCall("test", "test1234", "getTask").getInt("status"));
		activity.findViewById(R.id.btnCompleted).performClick();
		settle();
		runRequestedSync();
		screenshot(activity, "competition-task");
		assertEquals(5, serverCall("test", "test1234", "getTask").getInt("status"));
		assertEquals(activity.getString(R.string.competition_task_status_completed), text(activity.getWindow().getDecorView(), R.id.txtStatus));
		assertEquals(View.GONE, activity.findViewById(R.id.btnCompleted).getVisibility());
	}

	@Test
	public void rulesShowTheRulesText() throws Exception {
		RulesActivity activity = launch(RulesActivity.class);
		MFWebView web = (MFWebView) activity.findViewById(R.id.helpText);
		assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("Holdet med flest point vinder"));
	}
}
