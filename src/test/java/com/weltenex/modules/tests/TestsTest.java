/*
 * Runs the dashboard's two self-tests, the health score and the body age quiz, by clicking radio
 * answers by position and reading the result text. Each test then checks that a sync is requested,
 * that the server holds the score and that a freshly launched dashboard shows it on its circle.
 * The body age test also opens a dashboard that is destroyed while its queued background queries
 * are still held back. Those queries are then run late, and the same quiz is answered again to
 * check the older and younger verdicts.
 */
package com.weltenex.modules.tests;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.weltenex.AppTestCase;
import com.weltenex.R;
import com.weltenex.dashboard_swipe.SwipableDashboardActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class TestsTest extends AppTestCase {
	@Test
	public void healthScoreIsStoredShownAndSent() throws Exception {
		Activity dash = loginAs("test", "test1234");
		dash.findViewById(R.id.overview_healthscore_container).performClick();
		SundhedstestActivity test = (SundhedstestActivity) followStarted(dash);
		// 5 of 10 points and 10 of 10 points: 75 %.
		answer(test, 0, 1);
		test.findViewById(R.id.btnShowResult).performClick();
		settle();
		assertEquals(test.getString(R.string.tests_answer_all_questions),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// An unanswered quiz neither shows a result nor requests a sync.
		assertFalse(runRequestedSync());
		answer(test, 1, 1);
		test.findViewById(R.id.btnShowResult).performClick();
		settle();
		TextView result = (TextView) test.findViewById(R.id.txtResult);
		assertTrue(result.getText().toString(), result.getText().toString().contains("75"));
		assertTrue(result.getText().toString().contains("Din sundhed er god."));
		((ScrollView) test.findViewById(R.id.layoutQuestions).getParent().getParent()).scrollTo(0, 10000);
		screenshot(test, "sundhedstest_result");

		assertTrue(runRequestedSync());
		// The server reports the same 75 as the screen.
		assertEquals(75, serverCall("test", "test1234", "getQuiz", "type", "SUNDHEDSSCORE").getInt("last_score_percent"));
		Activity again = launch(SwipableDashboardActivity.class);
		// The circle's text is read from its headText field by reflection.
		assertEquals("75", ReflectionHelpers.getField(again.findViewById(R.id.overview_healthscore_circle_inside), "headText"));
		screenshot(again, "dashboard_healthscore");
	}

	@Test
	public void bodyAgeCardShowsTheComputedAge() throws Exception {
		Activity dash = loginAs("test", "test1234");
		dash.findViewById(R.id.overview_bodyage_container).performClick();
		BodyageTestActivity test = (BodyageTestActivity) followStarted(dash);
		// "Sjældent" (3 years) brings its follow-up: "6 timer eller mere" (2 years); waist under 94 cm (0).
		answer(test, 0, 0);
		ViewGroup followUps = (ViewGroup) ((ViewGroup) test.findViewById(R.id.layoutQuestions)).getChildAt(0).findViewById(R.id.layoutFollowUps);
		// Only the one follow-up brought by the first answer is shown.
		assertEquals(1, followUps.getChildCount());
		((ViewGroup) followUps.getChildAt(0).findViewById(R.id.radioGroupAnswers)).getChildAt(1).performClick();
		answer(test, 1, 0);
		test.findViewById(R.id.btnShowResult).performClick();
		settle();
		int age = app.profileManager.getCurrentLoginProfile().getAge();
		String result = ((TextView) test.findViewById(R.id.txtResult)).getText().toString();
		assertTrue(result, result.contains(String.valueOf(age + 5)));
		assertTrue(result, result.contains("Din krop er ældre end din alder."));
		((ScrollView) test.findViewById(R.id.layoutQuestions).getParent().getParent()).scrollTo(0, 10000);
		screenshot(test, "bodyage_result");

		Activity again = launch(SwipableDashboardActivity.class);
		// The dashboard circle shows the difference, not the age.
		assertEquals("+5", ReflectionHelpers.getField(again.findViewById(R.id.overview_bodyage_circle_inside), "headText"));
		screenshot(again, "dashboard_bodyage");
		assertTrue(runRequestedSync());
		assertEquals(5, serverCall("test", "test1234", "getQuiz", "type", "BODYAGE").getInt("last_score"));

		// The wellbeing page's body age card, left before its last result arrives.
		ActivityController<SwipableDashboardActivity> left = Robolectric.buildActivity(SwipableDashboardActivity.class).setup();
		settle();
		swipeUp(left.get());
		settle();
		swipeUp(left.get());
		settle();
		List<Runnable> queries = new ArrayList<>();
		// While the executor is overridden, each async task started by the third swipe is only
		// queued, not run.
		ShadowPausedAsyncTask.overrideExecutor(queries::add);
		swipeUp(left.get());
		idleFor(500);
		// The activity is torn down first, and its queued queries run only afterward, against a
		// destroyed screen.
		left.pause().stop().destroy();
		ShadowPausedAsyncTask.overrideExecutor(null);
		for (Runnable query : queries) {
			query.run();
		}
		settle();

		// "Flere gange om ugen" (-2 years) and 94 cm or more (3 years): one year older; under 94 cm: two years younger.
		answer(test, 0, 1);
		answer(test, 1, 1);
		test.findViewById(R.id.btnShowResult).performClick();
		settle();
		assertTrue(text(test, R.id.txtResult).contains("Din krop er ældre end din alder."));
		// Changing the waist answer to 0 leaves -2 + 0 = 2 years younger.
		answer(test, 1, 0);
		test.findViewById(R.id.btnShowResult).performClick();
		settle();
		assertTrue(text(test, R.id.txtResult).contains("Din krop er yngre end din alder."));
	}

	/** Checks the answer at position answer of the question at position question. */
	private static void answer(Activity test, int question, int answer) {
		// Questions and their radio groups are matched by child index, so a layout that adds other
		// children would shift the positions.
		ViewGroup questions = (ViewGroup) test.findViewById(R.id.layoutQuestions);
		View view = questions.getChildAt(question);
		((ViewGroup) view.findViewById(R.id.radioGroupAnswers)).getChildAt(answer).performClick();
	}
}
