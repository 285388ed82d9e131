package com.weltenex.modules.tests;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import com.weltenex.R;
import com.weltenex.activities.base.MFActivity;
import com.weltenex.ui.MFButton;
import com.weltenex.ui.MFRadioButton;
import com.weltenex.ui.MFTextView;

/**
 * The screen of a test: its intro, its questions each with one choice of answers, a button that
 * works out and stores the result, and the result. Subclasses fill in the questions and the
 * result.
 */
public abstract class TestActivity extends MFActivity {

	protected MFTextView txtIntro;
	protected LinearLayout layoutQuestions;
	protected MFButton btnShowResult;
	protected MFTextView txtResult;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tests_quiz);

		txtIntro = (MFTextView) findViewById(R.id.txtIntro);
		layoutQuestions = (LinearLayout) findViewById(R.id.layoutQuestions);
		btnShowResult = (MFButton) findViewById(R.id.btnShowResult);
		txtResult = (MFTextView) findViewById(R.id.txtResult);
		txtResult.setVisibility(View.GONE);

		btnShowResult.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showResultClicked();
			}
		});
	}

	/**
	 * Called by the result button.
	 */
	protected abstract void showResultClicked();

	/**
	 * Shows that the test is not on the device (not synced yet, or the partner has none).
	 */
	protected void showNotAvailable() {
		txtIntro.setText(R.string.tests_not_available);
		btnShowResult.setVisibility(View.GONE);
	}

	/**
	 * Adds a question with its answers to parent. The answers' radio buttons have the ids 1, 2, ...
	 * in the given order; the returned view holds the group (R.id.radioGroupAnswers) and a place
	 * for follow-up questions (R.id.layoutFollowUps).
	 */
	protected View addQuestionView(ViewGroup parent, String question, Object[] answers) {
		View view = getLayoutInflater().inflate(R.layout.listitem_tests_question, parent, false);
		((MFTextView) view.findViewById(R.id.txtQuestion)).setText(question);
		RadioGroup group = (RadioGroup) view.findViewById(R.id.radioGroupAnswers);
		for (int i = 0; i < answers.length; i++) {
			MFRadioButton radio = new MFRadioButton(this);
			radio.setId(i + 1);
			radio.setText(String.valueOf(answers[i]));
			group.addView(radio);
		}
		parent.addView(view);
		return view;
	}

	/**
	 * The position of the checked answer of a view from addQuestionView, or -1.
	 */
	protected static int getCheckedAnswerIndex(View questionView) {
		RadioGroup group = (RadioGroup) questionView.findViewById(R.id.radioGroupAnswers);
		return group.getCheckedRadioButtonId() > 0 ? group.getCheckedRadioButtonId() - 1 : -1;
	}

	protected void showResult(CharSequence text) {
		txtResult.setText(text);
		txtResult.setVisibility(View.VISIBLE);
	}
}
