package com.weltenex.modules.tests;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.weltenex.LoginProfile;
import com.weltenex.WelteNexApplication;
import com.weltenex.content.ContentManager;
import com.weltenex.content.QueryBuilder;
import com.weltenex.content.sync.SynchronizerType;
import com.weltenex.content.tests.QuizContent;
import com.weltenex.database.tables.TableQuizQuestionAnswers;
import com.weltenex.database.tables.TableQuizQuestions;
import com.weltenex.database.tables.TableQuizUserResults;
import com.weltenex.database.tables.TableQuizzes;
import com.selrolor.tools.DateTools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The body age test of one user: the partner's BODYAGE quiz (synced by QuizSynchronizer), its
 * questions for the user's age and gender, and the user's results.
 * <p/>
 * Each answer's points are years: the score, the sum of the chosen answers' points, is how many
 * years older than the real age the body is (a negative score: younger). The body age is the age
 * plus the score. The callers' pointYears is the opposite, the years the body is younger.
 */
public class BodyageTest {

	public static final String QUIZ_TYPE = "BODYAGE";

	/**
	 * bodyAge is Integer.MAX_VALUE when the user has no result.
	 */
	public interface GetLastBodyageResultCallback {
		void lastBodyageResultRetrieved(String resultString, DateTime timestamp, int pointYears, int bodyAge);
	}

	public static class Answer {
		public final int id;
		public final String answer;
		public final int points;
		/**
		 * The questions asked when this answer is chosen.
		 */
		public final List<Question> followUpQuestions = new ArrayList<>();

		Answer(int id, String answer, int points) {
			this.id = id;
			this.answer = answer;
			this.points = points;
		}

		@Override
		public String toString() {
			return answer;
		}
	}

	public static class Question {
		public final int id;
		public final String question;
		public final List<Answer> answers = new ArrayList<>();

		Question(int id, String question) {
			this.id = id;
			this.question = question;
		}
	}

	private static final int GENDER_ALL = 0;
	private static final int GENDER_MALE = 1;
	private static final int GENDER_FEMALE = 2;

	private final WelteNexApplication app;
	private final LoginProfile profile;

	public BodyageTest(WelteNexApplication app, LoginProfile profile) {
		this.app = app;
		this.profile = profile;
	}

	/**
	 * The partner's body age quiz, or null when none is synced.
	 */
	public QuizContent.Quiz getQuiz(Context context) {
		Cursor c = new QueryBuilder(TableQuizzes._CONTENT_URI)
				.select(TableQuizzes._ALL_FIELDS)
				.wherePartnerId(profile.partner.id)
				.whereColumnEquals("type", QUIZ_TYPE)
				.query(context);
		QuizContent.Quiz quiz = c.getCount() > 0 ? QuizContent.Quiz.fromCursor(c) : null;
		c.close();
		return quiz;
	}

	/**
	 * The questions to ask first, in the quiz's order, with their answers and the follow-up
	 * questions of each answer. Questions and answers meant for another gender or an older user
	 * are left out.
	 */
	public List<Question> getQuestions(Context context, QuizContent.Quiz quiz) {
		Cursor c = new QueryBuilder(TableQuizQuestions._CONTENT_URI)
				.ignoreNoIds()
				.select(TableQuizQuestions.ID, TableQuizQuestions.QUESTION, TableQuizQuestions.ANSWER_TRIGGER_ID,
						TableQuizQuestions.MINIMUM_AGE_REQUIRED, TableQuizQuestions.GENDER)
				.whereColumnEquals(TableQuizQuestions.QUIZ_ID, quiz.id)
				.orderBy(TableQuizQuestions.ORDER_BY + ", " + TableQuizQuestions.ID)
				.query(context);

		List<Question> mainQuestions = new ArrayList<>();
		Map<Integer, List<Question>> followUps = new HashMap<>();
		Map<Integer, Question> all = new HashMap<>();
		while (c.moveToNext()) {
			if (!isForUser(c.isNull(3) ? 0 : c.getInt(3), c.isNull(4) ? GENDER_ALL : c.getInt(4))) {
				continue;
			}
			Question question = new Question(c.getInt(0), c.getString(1));
			all.put(question.id, question);
			if (c.isNull(2)) {
				mainQuestions.add(question);
			} else {
				List<Question> list = followUps.get(c.getInt(2));
				if (list == null) {
					list = new ArrayList<>();
					followUps.put(c.getInt(2), list);
				}
				list.add(question);
			}
		}
		c.close();

		if (all.isEmpty()) {
			return mainQuestions;
		}
		Cursor a = new QueryBuilder(TableQuizQuestionAnswers._CONTENT_URI)
				.ignoreNoIds()
				.select(TableQuizQuestionAnswers.ID, TableQuizQuestionAnswers.QUIZ_QUESTION_ID, TableQuizQuestionAnswers.ANSWER,
						TableQuizQuestionAnswers.POINT, TableQuizQuestionAnswers.MINIMUM_AGE_REQUIRED, TableQuizQuestionAnswers.GENDER)
				.whereColumnValueInSet(TableQuizQuestionAnswers.QUIZ_QUESTION_ID, all.keySet())
				.orderBy(TableQuizQuestionAnswers.ID)
				.query(context);
		while (a.moveToNext()) {
			if (!isForUser(a.isNull(4) ? 0 : a.getInt(4), a.isNull(5) ? GENDER_ALL : a.getInt(5))) {
				continue;
			}
			Question question = all.get(a.getInt(1));
			Answer answer = new Answer(a.getInt(0), a.getString(2), a.isNull(3) ? 0 : a.getInt(3));
			List<Question> answerFollowUps = followUps.get(answer.id);
			if (answerFollowUps != null) {
				answer.followUpQuestions.addAll(answerFollowUps);
			}
			question.answers.add(answer);
		}
		a.close();
		return mainQuestions;
	}

	private boolean isForUser(int minimumAge, int gender) {
		if (minimumAge > profile.getAge()) {
			return false;
		}
		return gender == GENDER_ALL
				|| (gender == GENDER_MALE && profile.genderMale)
				|| (gender == GENDER_FEMALE && !profile.genderMale);
	}

	/**
	 * The age the score gives the user's body.
	 */
	public int getBodyAge(int score) {
		return profile.getAge() + score;
	}

	/**
	 * Stores a finished test (answers: question id to answer id) and asks for it to be sent to the
	 * server. The callback runs once it is stored on the device.
	 */
	public void storeResult(long quizId, Map<Integer, Integer> answers, int score, final QuizContent.StoreQuizResultsCallback callback) {
		JSONObject answersObject = new JSONObject();
		JSONArray answersArray = new JSONArray();
		try {
			for (Map.Entry<Integer, Integer> e : answers.entrySet()) {
				JSONObject answerObject = new JSONObject();
				answerObject.put("questionId", e.getKey());
				answerObject.put("answerId", e.getValue());
				answersArray.put(answerObject);
			}
			answersObject.put("answers", answersArray);
			answersObject.put("last_score", score);
		} catch (JSONException e) {
			app.logError(e);
		}

		ContentValues values = new ContentValues();
		values.put("user_id", profile.id);
		values.put("quiz_id", quizId);
		values.put("quiz_type", QUIZ_TYPE);
		values.put("answers", answersObject.toString());
		values.put("score", score);
		values.put("timestamp_finished", DateTools.nowCopenhagen().getMillis());
		values.put("remote_state", 1);
		app.content.asyncInsert(TableQuizUserResults._CONTENT_URI, values, new ContentManager.AsyncInsertCallback() {
			@Override
			public void insertCompleted() {
				if (callback != null) {
					callback.quizResultsReported();
				}
				app.content.requestPush(SynchronizerType.QuizResults);
			}
		});
	}

	/**
	 * The user's latest result, on the main thread.
	 */
	public void getLastResult(final GetLastBodyageResultCallback callback) {
		new QueryBuilder(TableQuizUserResults._CONTENT_URI)
				.select(TableQuizUserResults.SCORE, TableQuizUserResults.TIMESTAMP_FINISHED)
				.whereUserId(profile.id)
				.whereColumnEquals(TableQuizUserResults.QUIZ_TYPE, QUIZ_TYPE)
				.orderBy(TableQuizUserResults.TIMESTAMP_FINISHED + " DESC")
				.queryAsync(app, new QueryBuilder.AsyncQueryCallback() {
					@Override
					public void queryCompleted(Cursor cursor) {
						if (cursor == null || !cursor.moveToFirst() || cursor.isNull(0)) {
							if (cursor != null) {
								cursor.close();
							}
							callback.lastBodyageResultRetrieved(null, null, 0, Integer.MAX_VALUE);
							return;
						}
						int score = (int) Math.round(cursor.getDouble(0));
						DateTime timestamp = DateTools.millisCopenhagen(cursor.getLong(1));
						cursor.close();

						QuizContent.Quiz quiz = getQuiz(app);
						String resultString = quiz != null ? quiz.getResultStringForPoints(app, score) : null;
						callback.lastBodyageResultRetrieved(resultString, timestamp, -score, getBodyAge(score));
					}
				});
	}
}
