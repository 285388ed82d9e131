/*
 * Builds one question view per quiz question and keeps the views in questionViews at the same
 * index as the questions array, so the two can be walked together later. The last stored percent
 * shows until the user asks for a new result. On the button, every question must be answered. Each
 * question adds its chosen answer's points and its highest possible points. The ratio is stored,
 * and once it is stored the percent, the quiz's text for it and the collected advice are shown.
 */
package com.weltenex.modules.tests;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.weltenex.R;
import com.weltenex.content.tests.QuizContent;
import com.weltenex.ui.dialogs.MFDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * The health test (the partner's SUNDHEDSSCORE quiz, menu item TESTS_SUNDHEDSTEST). The score is
 * the chosen answers' points against the most points the questions can give, in tenths of a
 * percent as QuizContent.storeSundhedstestResults counts it (1000 = every best answer). The result
 * text is the quiz's text for the percent, followed by the advice of the chosen answers.
 */
public class SundhedstestActivity extends TestActivity {

	private QuizContent.Quiz quiz;
	private QuizContent.Quiz.Question[] questions;
	/**
	 * Entry i is the view of questions[i]; showResultClicked relies on this pairing to read each
	 * question's checked answer.
	 */
	private final List<View> questionViews = new ArrayList<>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		actionBarSetTitle(R.string.menu_tests_sundhedstest);

		quiz = app.content.tests.quiz.getSundhedstest();
		if (quiz == null) {
			showNotAvailable();
			return;
		}
		txtIntro.setText(quiz.intro);

		questions = quiz.getQuestions(this);
		for (QuizContent.Quiz.Question question : questions) {
			// The radio positions follow this array's order, and showResultClicked calls
			// getAnswers again and indexes it by the checked position, so both calls must list the
			// answers in the same order.
			QuizContent.Quiz.Question.Answer[] answers = question.getAnswers(this);
			String[] answerTexts = new String[answers.length];
			for (int i = 0; i < answers.length; i++) {
				answerTexts[i] = answers[i].answer;
			}
			questionViews.add(addQuestionView(layoutQuestions, question.question, answerTexts));
		}

		// The last result shows until a new one is worked out.
		app.content.tests.quiz.getLatestSundhedsscoreResult(this, new QuizContent.GetQuizResultCallback() {
			@Override
			public void quizResultRetrieved(JSONObject json, long timestampFinished) {
				if (txtResult.getVisibility() != View.VISIBLE) {
					// The stored percent is read as a double and cut to an int, and a missing key
					// shows 0; the visibility check keeps a fresh result from being overwritten.
					showResult(getString(R.string.tests_sundhedstest_last_result_format, (int) json.optDouble("last_score_percent", 0)));
				}
			}

			@Override
			public void noQuizResultsFound() {
			}
		});
	}

	@Override
	protected void showResultClicked() {
		final Map<Integer, Integer> answers = new HashMap<>();
		int points = 0;
		int maxPoints = 0;
		final StringBuilder advice = new StringBuilder();
		for (int i = 0; i < questions.length; i++) {
			QuizContent.Quiz.Question.Answer[] questionAnswers = questions[i].getAnswers(this);
			int checked = getCheckedAnswerIndex(questionViews.get(i));
			// One unanswered question stops the whole calculation before anything is stored.
			if (checked < 0) {
				MFDialog.showOKDialog(this, R.string.tests_answer_all_questions);
				return;
			}
			// best starts at 0, so a question whose answers all have null or negative points adds
			// nothing to maxPoints.
			int best = 0;
			for (QuizContent.Quiz.Question.Answer answer : questionAnswers) {
				if (answer.points != null) {
					best = Math.max(best, answer.points.intValue());
				}
			}
			maxPoints += best;

			QuizContent.Quiz.Question.Answer answer = questionAnswers[checked];
			answers.put(questions[i].id, answer.id);
			if (answer.points != null) {
				points += answer.points.intValue();
			}
			if (!TextUtils.isEmpty(answer.advice)) {
				advice.append("\n\n").append(answer.advice);
			}
		}

		// Example: 7 points of a possible 9 gives round(7000 / 9) = 778; if no question can give
		// points, maxPoints is 0 and the score is 0 instead of a division by zero.
		final int score = maxPoints > 0 ? Math.round(points * 1000f / maxPoints) : 0;
		btnShowResult.setEnabled(false);
		app.content.tests.quiz.storeSundhedstestResults(this, answers, score, new QuizContent.StoreQuizResultsCallback() {
			@Override
			public void quizResultsReported() {
				btnShowResult.setEnabled(true);
				// Integer division drops the tenths, so a score of 778 shows as 77 percent.
				int percent = score / 10;
				StringBuilder text = new StringBuilder(getString(R.string.tests_sundhedstest_result_format, percent));
				String resultString = quiz.getResultStringForPercent(SundhedstestActivity.this, percent);
				if (!TextUtils.isEmpty(resultString)) {
					text.append("\n\n").append(resultString);
				}
				// Each piece of advice already starts with two line breaks, so it follows the
				// result text after a blank line.
				text.append(advice);
				showResult(text);
			}
		});
	}

	@Override
	public String getNameForStatistics() {
		return "Test: Sundhedstest";
	}
}
