package com.weltenex.modules.tests;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import com.weltenex.R;
import com.weltenex.content.tests.QuizContent;
import com.weltenex.ui.dialogs.MFDialog;

import org.joda.time.DateTime;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The body age test (the partner's BODYAGE quiz, menu item TESTS_BODYAGE). Some answers bring
 * follow-up questions, shown under their question while the answer is chosen. The result is
 * stored through BodyageTest and shown as the body age with the quiz's text for the score.
 */
public class BodyageTestActivity extends TestActivity {

	private BodyageTest test;
	private QuizContent.Quiz quiz;
	/**
	 * Every question on the screen by its view, follow-ups included.
	 */
	private final Map<View, BodyageTest.Question> questionOfView = new LinkedHashMap<>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		actionBarSetTitle(R.string.menu_tests_bodyage);

		test = new BodyageTest(app, app.profileManager.getCurrentLoginProfile());
		quiz = test.getQuiz(this);
		if (quiz == null) {
			showNotAvailable();
			return;
		}
		txtIntro.setText(quiz.intro);

		for (BodyageTest.Question question : test.getQuestions(this, quiz)) {
			addQuestion(layoutQuestions, question);
		}

		// The last result shows until a new one is worked out.
		test.getLastResult(new BodyageTest.GetLastBodyageResultCallback() {
			@Override
			public void lastBodyageResultRetrieved(String resultString, DateTime timestamp, int pointYears, int bodyAge) {
				if (bodyAge != Integer.MAX_VALUE && txtResult.getVisibility() != View.VISIBLE) {
					showResult(getString(R.string.tests_bodyage_last_result_format, bodyAge));
				}
			}
		});
	}

	private void addQuestion(ViewGroup parent, final BodyageTest.Question question) {
		final View view = addQuestionView(parent, question.question, question.answers.toArray());
		questionOfView.put(view, question);
		final ViewGroup followUps = (ViewGroup) view.findViewById(R.id.layoutFollowUps);
		((RadioGroup) view.findViewById(R.id.radioGroupAnswers)).setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// The follow-ups of the chosen answer replace those of the answer chosen before.
				removeQuestions(followUps);
				int index = getCheckedAnswerIndex(view);
				if (index >= 0) {
					for (BodyageTest.Question followUp : question.answers.get(index).followUpQuestions) {
						addQuestion(followUps, followUp);
					}
				}
			}
		});
	}

	private void removeQuestions(ViewGroup parent) {
		for (int i = 0; i < parent.getChildCount(); i++) {
			View child = parent.getChildAt(i);
			removeQuestions((ViewGroup) child.findViewById(R.id.layoutFollowUps));
			questionOfView.remove(child);
		}
		parent.removeAllViews();
	}

	@Override
	protected void showResultClicked() {
		final Map<Integer, Integer> answers = new HashMap<>();
		int score = 0;
		for (Map.Entry<View, BodyageTest.Question> entry : questionOfView.entrySet()) {
			int index = getCheckedAnswerIndex(entry.getKey());
			if (index < 0) {
				MFDialog.showOKDialog(this, R.string.tests_answer_all_questions);
				return;
			}
			BodyageTest.Answer answer = entry.getValue().answers.get(index);
			answers.put(entry.getValue().id, answer.id);
			score += answer.points;
		}

		final int finalScore = score;
		btnShowResult.setEnabled(false);
		test.storeResult(quiz.id, answers, score, new QuizContent.StoreQuizResultsCallback() {
			@Override
			public void quizResultsReported() {
				btnShowResult.setEnabled(true);
				StringBuilder text = new StringBuilder(getString(R.string.tests_bodyage_result_format, test.getBodyAge(finalScore)));
				String resultString = quiz.getResultStringForPoints(BodyageTestActivity.this, finalScore);
				if (!TextUtils.isEmpty(resultString)) {
					text.append("\n\n").append(resultString);
				}
				showResult(text);
			}
		});
	}

	@Override
	public String getNameForStatistics() {
		return "Test: Kropsalder";
	}
}
