/*
 * Reads quiz definitions (quizzes, categories, questions, answers and result bands) from local
 * content-provider tables through QueryBuilder, mostly filtered by the app's partner id. It also
 * writes a user's finished answers as a row in the user-results table, and requests a QuizResults
 * push once that insert completes. A Quiz loads its questions and results on first request and
 * then reuses them, and each Question does the same with its answers. The result-string lookups on
 * Quiz query the table on every call. Question, Answer and Result are inner classes, so each
 * instance is bound to the Quiz or Question that created it.
 */
package com.weltenex.content.tests;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.weltenex.WelteNexApplication;
import com.weltenex.content.ContentManager;
import com.weltenex.content.QueryBuilder;
import com.weltenex.content.sync.SynchronizerType;
import com.weltenex.database.tables.TableQuizCategories;
import com.weltenex.database.tables.TableQuizQuestionAnswers;
import com.weltenex.database.tables.TableQuizQuestions;
import com.weltenex.database.tables.TableQuizResults;
import com.weltenex.database.tables.TableQuizUserResults;
import com.weltenex.database.tables.TableQuizzes;
import com.selrolor.tools.DateTools;

import java.util.Date;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only the application, which supplies the user id, the partner id, error logging and the
 * content manager for every query and insert below.
 */
public class QuizContent {
	private final WelteNexApplication app;

	public QuizContent(WelteNexApplication app) {
		this.app = app;
	}

	/**
	 * Gemmer et testresultat og beder om at det sendes til serveren.
	 */
	public void storeQuizResults(Activity activity, long quizId, Map<Integer, Integer> answers, final StoreQuizResultsCallback callback) {
		// Each map entry becomes one {"questionId","answerId"} object in the "answers" array. For
		// example, {3→12, 5→20} is stored as
		// {"answers":[{"questionId":3,"answerId":12},{"questionId":5,"answerId":20}]}, in the
		// map's iteration order.
		JSONObject answersObject = new JSONObject();
		JSONArray answersArray = new JSONArray();
		try {
			for(Map.Entry<Integer, Integer> e : answers.entrySet()) {
				JSONObject answerObject = new JSONObject();
				answerObject.put("questionId", e.getKey());
				answerObject.put("answerId", e.getValue());
				answersArray.put(answerObject);
			}
			answersObject.put("answers", answersArray);
		}
		catch(JSONException e) {
			app.logError(e);
		}
		// Stored as the millisecond value from DateTools, which getLatestSundhedsscoreResult later
		// sorts on to find the newest result.
		final long timestampFinished = DateTools.nowCopenhagen().getMillis();

		ContentValues values = new ContentValues();
		values.put("user_id", app.getUserId_2());
		values.put("quiz_id", quizId);
		values.put("quiz_type", "QUIZ");
		values.put("answers", answersObject.toString());
		values.put("timestamp_finished", timestampFinished);
		values.put("remote_state", 1);
		// The push is requested inside the insert callback, so it is issued only after the row has
		// been written.
		app.content.asyncInsert(TableQuizUserResults._CONTENT_URI, values,
			new ContentManager.AsyncInsertCallback() {
				@Override
				public void insertCompleted() {
					// The callback is optional; when it is null, only the notification is skipped
					// and the push is still requested.
					if(callback != null)
						callback.quizResultsReported();
					app.content.requestPush(SynchronizerType.QuizResults);
				}
			});
	}

	/**
	 * Henter sundhedstesten fra den lokale database.
	 */
	public Quiz getSundhedstest() {
		// Returns the current partner's SUNDHEDSSCORE quiz, or null when there is none.
		Cursor c = new QueryBuilder(TableQuizzes._CONTENT_URI)
			.select(TableQuizzes._ALL_FIELDS)
			.wherePartnerId(this.app.getPartnerId())
			.whereColumnEquals("type", "SUNDHEDSSCORE")
			.query(app);

		Quiz quiz = null;
		// fromCursor moves from position -1 to the first row, so if several quizzes match, the
		// first one returned is used.
		if (c.getCount() > 0) {
			quiz = Quiz.fromCursor(c);
		}
		c.close();

		return quiz;
	}

	/**
	 * Gemmer et sundhedstestresultat og beder om at det sendes til serveren.
	 */
	public void storeSundhedstestResults(Activity activity, Map<Integer, Integer> answers, int score, final StoreQuizResultsCallback callback) {
		// Uses the same answers format as storeQuizResults, plus the score fields, and stores the
		// row with quiz_type SUNDHEDSSCORE.
		JSONObject answersObject = new JSONObject();
		JSONArray answersArray = new JSONArray();
		try {
			for(Map.Entry<Integer, Integer> e : answers.entrySet()) {
				JSONObject answerObject = new JSONObject();
				answerObject.put("questionId", e.getKey());
				answerObject.put("answerId", e.getValue());
				answersArray.put(answerObject);
			}
			answersObject.put("answers", answersArray);

			double score_percent = score / 10;
			answersObject.put("last_score", score);
			answersObject.put("last_score_percent", score_percent);
		}
		catch(JSONException e) {
			app.logError(e);
		}
		final long timestampFinished = DateTools.nowCopenhagen().getMillis();

		ContentValues values = new ContentValues();
		values.put("user_id", app.getUserId_2());
		// The quiz id is looked up again on every call, using the same partner and type filter as
		// getSundhedstest.
		values.put("quiz_id", getSundhedsscoreQuizId());
		values.put("quiz_type", "SUNDHEDSSCORE");
		values.put("answers", answersObject.toString());
		values.put("timestamp_finished", timestampFinished);
		values.put("remote_state", 1);
		app.content.asyncInsert(TableQuizUserResults._CONTENT_URI, values,
			new ContentManager.AsyncInsertCallback() {
				@Override
				public void insertCompleted() {
					if(callback != null)
						callback.quizResultsReported();
					app.content.requestPush(SynchronizerType.QuizResults);
				}
			});
	}

	/**
	 * Returns the _id of the first matching SUNDHEDSSCORE quiz for the current partner, read as an
	 * int, or null when none matches.
	 */
	public Integer getSundhedsscoreQuizId() {
		Integer ret = null;

		Cursor c = new QueryBuilder(TableQuizzes._CONTENT_URI)
			.select("_id")
			.wherePartnerId(this.app.getPartnerId())
			.whereColumnEquals("type", "SUNDHEDSSCORE")
			.query(app);
		if (c.moveToNext()) {
			ret = c.getInt(0);
		}
		c.close();

		return ret;
	}

	/**
	 * getLatestSundhedsscoreResult calls exactly one of these two methods for each query it runs.
	 */
	public interface GetQuizResultCallback {
		public void quizResultRetrieved(final JSONObject json, final long timestampFinished);
		public void noQuizResultsFound();
	}

	/**
	 * Henter asynkront det seneste sundhedsscore-resultat for brugeren fra den lokale database.
	 * Callbacket kaldes med resultatet, eller med noQuizResultsFound hvis der ikke er noget.
	 */
	public void getLatestSundhedsscoreResult(final Context context, final GetQuizResultCallback callback) {
		// With a null callback, no query is started at all.
		if(callback != null) {
			new QueryBuilder(TableQuizUserResults._CONTENT_URI)
				.select(TableQuizUserResults._ALL_FIELDS)
				.whereUserId(app.getUserId_2())
				.whereColumnEquals("quiz_type", "SUNDHEDSSCORE")
				.orderBy("timestamp_finished DESC")
				.queryAsync(app, new QueryBuilder.AsyncQueryCallback() {
					@Override
					public void queryCompleted(Cursor cursor) {
						if(cursor.getCount()==0)
							callback.noQuizResultsFound();
						else {
							// Moves from before the first row onto the newest result; the count
							// check above ensures that row exists.
							cursor.moveToNext();
							String answersObjectJson = cursor.getString(cursor.getColumnIndex("answers"));
							long timestampFinished = cursor.getLong(cursor.getColumnIndex("timestamp_finished"));
							try {
								JSONObject answersObject = new JSONObject(answersObjectJson);
								callback.quizResultRetrieved(answersObject, timestampFinished);
							}
							catch(JSONException e) {
								app.logError(e);
								callback.noQuizResultsFound();
							}
						}
						// The cursor is closed after either branch has run its callback.
						cursor.close();
					}
				});
		}
	}

	/**
	 * Does the same work as QuizCategory.fromId, but uses the app's own partner id.
	 */
	public QuizCategory getQuizCategoryFromId(int categoryId) {
		Cursor c = new QueryBuilder(TableQuizCategories._CONTENT_URI)
			.select(TableQuizCategories._ALL_FIELDS)
			.wherePartnerId(this.app.getPartnerId())
			.whereColumnEquals("_id", categoryId)
			.query(app);
		QuizCategory quizCategory = null;
		// moveToNext has already placed the cursor on row 0, so fromCursor reads that row without
		// moving again.
		if(c.moveToNext())
			quizCategory = QuizCategory.fromCursor(c);
		c.close();
		return quizCategory;
	}

	public interface StoreQuizResultsCallback {
		public void quizResultsReported();
	}

	public static final long QUIZ_CATEGORY_FAVORITE_ID = -10000;
	public static class QuizCategory {
		public final int id;
		public final String name;
		public QuizCategory(int id, String name) {
			this.id = id;
			this.name = name;
		}

		/**
		 * If the cursor is already positioned, this reads the current row. Otherwise it advances
		 * to the first row, and it returns null when the cursor has no rows.
		 */
		public static QuizCategory fromCursor(Cursor c) {
			if(c.getPosition()!=-1 || c.moveToNext()) {
				int id = c.getInt(c.getColumnIndex("_id"));
				String name = c.getString(c.getColumnIndex("name"));
				return new QuizCategory(id, name);
			}
			else
				return null;
		}

		/**
		 * Like getQuizCategoryFromId, but the caller supplies the partner id and the Context used
		 * for the query.
		 */
		public static QuizCategory fromId(Context context, int id, int partnerId) {
			Cursor c = new QueryBuilder(TableQuizCategories._CONTENT_URI)
				.select(TableQuizCategories._ALL_FIELDS)
				.wherePartnerId(partnerId)
				.whereColumnEquals("_id", id)
				.query(context);
			QuizCategory quizCategory = null;
			if(c.moveToNext())
				quizCategory = QuizCategory.fromCursor(c);
			c.close();
			return quizCategory;
		}
	}

	/**
	 * Header fields are final and read from the quizzes table. The questions and results arrays
	 * start null and are filled on first request.
	 */
	public static class Quiz {
		private Question[] questions;
		private QuizContent.Quiz.Result[] results;
		public final long id;
		public final int categoryId;
		public final String title;
		public final String imageUrl;
		public final String imageUrlLarge;
		public final Date timestamp_modified;
		public final String type;
		public final String intro;
		public final ResponseType responseType;

		public Quiz(long id, int categoryId, String title, String imageUrl, String imageUrlLarge, Date timestamp_modified, String type, String intro, ResponseType responseType) {
			this.id = id;
			this.categoryId = categoryId;
			this.title = title;
			this.imageUrl = imageUrl;
			this.imageUrlLarge = imageUrlLarge;
			this.timestamp_modified = timestamp_modified;
			this.type = type;
			this.intro = intro;
			this.responseType = responseType;
		}

		/**
		 * The first call queries the questions ordered by order_by and caches them. Later calls
		 * return that same array without using the context, so database changes after the first
		 * load are not seen.
		 */
		public Question[] getQuestions(Context context) {
			if(questions==null) {
				Cursor questionsCursor = new QueryBuilder(TableQuizQuestions._CONTENT_URI)
					.select(TableQuizQuestions._ALL_FIELDS)
					.ignoreNoIds()
					.whereColumnEquals("quizId", this.id)
					.orderBy("order_by")
					.query(context);

				// The array is sized from the row count, so the loop fills every slot once, in
				// cursor order.
				questions = new Question[questionsCursor.getCount()];
				for(int i = 0; questionsCursor.moveToNext(); i++) {
					int id = questionsCursor.getInt(questionsCursor.getColumnIndex("_id"));
					String question = questionsCursor.getString(questionsCursor.getColumnIndex("question"));
					String answerComment = questionsCursor.getString(questionsCursor.getColumnIndex("answer_comment"));
					int order = questionsCursor.getInt(questionsCursor.getColumnIndex("order_by"));
					questions[i] = new Question(id, question, answerComment, order);
				}
				questionsCursor.close();

				return questions;
			}
			else
				return questions;
		}

		/**
		 * A non-static inner class, so each Question holds a reference to the Quiz that built it.
		 */
		public class Question {
			private Answer[] answers;
			public final int id;
			public final String question;
			public final String answerComment;
			public final int order;
			public Question(int id, String question, String answerComment, int order) {
				this.id = id;
				this.question = question;
				this.answerComment = answerComment;
				this.order = order;
			}

			/**
			 * Cached the same way as getQuestions. No order is given, so answers come back in
			 * whatever order the provider returns them.
			 */
			public Answer[] getAnswers(Context context) {
				if(answers==null) {
					Cursor answersCursor = new QueryBuilder(TableQuizQuestionAnswers._CONTENT_URI)
						.ignoreNoIds()
						.select(TableQuizQuestionAnswers._ALL_FIELDS)
						.whereColumnEquals("quiz_question_id", this.id)
						.query(context);

					answers = new Answer[answersCursor.getCount()];
					for(int i = 0; answersCursor.moveToNext(); i++) {
						int id = answersCursor.getInt(answersCursor.getColumnIndex("_id"));
						String answer = answersCursor.getString(answersCursor.getColumnIndex("answer"));
						int columnIndexPoint = answersCursor.getColumnIndex("point");
						// A NULL point value becomes null rather than 0, so callers can tell an
						// unscored answer from a zero score.
						Integer points = answersCursor.isNull(columnIndexPoint) ? null : answersCursor.getInt(columnIndexPoint);
						int columnIndexCorrectAnswer = answersCursor.getColumnIndex("correct_answer");
						// correct_answer is stored as an integer: any nonzero value becomes true,
						// zero becomes false, and NULL becomes null.
						Boolean correctAnswer = answersCursor.isNull(columnIndexCorrectAnswer) ? null : answersCursor.getInt(columnIndexCorrectAnswer)!=0;
						int columnIndexAdvice = answersCursor.getColumnIndex("advice");
						String advice = answersCursor.isNull(columnIndexAdvice) ? null : answersCursor.getString(columnIndexAdvice);
						answers[i] = new Answer(id, answer, points, correctAnswer, advice);
					}
					answersCursor.close();

					return answers;
				}
				else
					return answers;
			}

			public class Answer {
				public final int id;
				public final String answer;
				public final Integer points;
				public final Boolean correctAnswer;
				public final String advice;
				public Answer(int id, String answer, Integer points, Boolean correctAnswer, String advice) {
					this.id = id;
					this.answer = answer;
					this.points = points;
					this.correctAnswer = correctAnswer;
					this.advice = advice;
				}
			}
		}
		/**
		 * One result band for the quiz. Each threshold is nullable, because a band may be meant
		 * for percent, point or answer-index lookup.
		 */
		public class Result {
			public final int id;
			public final String result;
			public final Integer minPoint;
			public final Integer mostAnsweredPoints;
			public final Integer minPercent;
			public Result(int id, String result, Integer minPoint, Integer mostAnsweredPoints, Integer minPercent) {
				this.id = id;
				this.result = result;
				this.minPoint = minPoint;
				this.mostAnsweredPoints = mostAnsweredPoints;
				this.minPercent = minPercent;
			}
		}

		/**
		 * Results are cached like questions. Column indexes are resolved once before the loop
		 * instead of once per row.
		 */
		public Result[] getResults(Context context) {
			if(results==null) {
				Cursor resultsCursor = new QueryBuilder(TableQuizResults._CONTENT_URI)
					.select(TableQuizResults._ALL_FIELDS)
					.ignoreNoIds()
					.whereColumnEquals("quizId", this.id)
					.query(context);

				int id_index = resultsCursor.getColumnIndex("_id");
				int result_index = resultsCursor.getColumnIndex("result");
				int minPoint_index = resultsCursor.getColumnIndex("min_point");
				int mostAnsweredPoints_index = resultsCursor.getColumnIndex("most_answered_points");
				int minPercent_index = resultsCursor.getColumnIndex("min_percent");

				results = new Result[resultsCursor.getCount()];
				for(int i = 0; resultsCursor.moveToNext(); i++) {
					int id = resultsCursor.getInt(id_index);
					String result = resultsCursor.getString(result_index);
					Integer minPoint = resultsCursor.isNull(minPoint_index) ? null : resultsCursor.getInt(minPoint_index);
					Integer mostAnsweredPoints = resultsCursor.isNull(mostAnsweredPoints_index) ? null : resultsCursor.getInt(mostAnsweredPoints_index);
					Integer minPercent = resultsCursor.isNull(minPercent_index) ? null : resultsCursor.getInt(minPercent_index);
					results[i] = new Result(id, result, minPoint, mostAnsweredPoints, minPercent);
				}
				resultsCursor.close();

				return results;
			}
			else
				return results;
		}

		/**
		 * Returns null, with the error logged by fromCursor, when no quiz has this id for the
		 * given partner.
		 */
		public static Quiz fromId(Context context, long quizId, int partnerId) {
			Cursor c = new QueryBuilder(TableQuizzes._CONTENT_URI)
				.select(TableQuizzes._ALL_FIELDS)
				.wherePartnerId(partnerId)
				.whereId(quizId)
				.query(context);
			Quiz quiz = fromCursor(c);

			c.close();

			return quiz;
		}

		public static Quiz fromCursor(Cursor c) {
			// Uses the same positioning rule as QuizCategory.fromCursor, so a cursor already moved
			// to a row is read in place.
			if(c.getPosition()!=-1 || c.moveToNext()) {
				int columnIndexImageUrlLarge = c.getColumnIndex("image_url_large");
				int id = c.getInt(c.getColumnIndex("_id"));
				int categoryId = c.getInt(c.getColumnIndex("categoryId"));
				String title = c.getString(c.getColumnIndex("title"));
				String imageUrl = c.getString(c.getColumnIndex("image_url"));
				String imageUrlLarge = c.isNull(columnIndexImageUrlLarge) ? null : c.getString(columnIndexImageUrlLarge);
				Date timestamp_modified = new Date(c.getLong(c.getColumnIndex("timestamp_modified")));
				String type = c.getString(c.getColumnIndex("type"));
				String intro = c.getString(c.getColumnIndex("intro"));
				ResponseType responseType = null;
				int columnIndexResponseType = c.getColumnIndex("response_type");
				// Both a NULL response_type and an id with no matching enum value leave
				// responseType null.
				if(!c.isNull(columnIndexResponseType)) responseType = ResponseType.fromId(c.getInt(columnIndexResponseType));
				Quiz quiz = new Quiz(id, categoryId, title, imageUrl, imageUrlLarge, timestamp_modified, type, intro, responseType);
				return quiz;
			}
			else {
				WelteNexApplication.LogError("Quiz.fromCursor: cursor exhausted");
				return null;
			}
		}

		/**
		 * The stored response_type integer maps to these ids 1 to 4.
		 */
		public enum ResponseType {
			Test(1), AnswerIndexBased(2), Sparetest(3), TestDigSelvMotion(4);
			public final int id;
			ResponseType(int id) {
				this.id = id;
			}
			/**
			 * A linear scan over the four values; any id outside 1 to 4 returns null.
			 */
			public static ResponseType fromId(int id) {
				for(ResponseType responseType : values()) {
					if(responseType.id==id)
						return responseType;
				}
				return null;
			}
		}

		/**
		 * Picks the band with the largest min_percent that does not exceed percent. With bands 0,
		 * 50 and 80, a percent of 65 matches 0 and 50, and the descending sort returns 50. The
		 * result is null when percent is below every band, and rows with a NULL min_percent never
		 * match.
		 */
		public String getResultStringForPercent(Context context, double percent) {
			String resultString = null;
			Cursor c = new QueryBuilder(TableQuizResults._CONTENT_URI)
				.select("result")
				.ignoreNoIds()
				.whereColumnEquals("quizId", this.id)
				.addSelection(String.format("%s<=?", "min_percent"), percent)
				.orderBy(String.format("%s DESC", "min_percent"))
				.query(context);
			if(c.moveToNext())
				resultString = c.getString(0);
			c.close();
			return resultString;
		}

		/**
		 * Same rule applied to min_point, and the bound is inclusive. With bands 0, 50 and 80, 80
		 * points return the 80 band and 79 points return the 50 band.
		 */
		public String getResultStringForPoints(Context context, int points) {
			String resultString = null;
			Cursor c = new QueryBuilder(TableQuizResults._CONTENT_URI)
				.select("result")
				.ignoreNoIds()
				.whereColumnEquals("quizId", this.id)
				.addSelection(String.format("%s<=?", "min_point"), points)
				.orderBy(String.format("%s DESC", "min_point"))
				.query(context);
			if(c.moveToNext())
				resultString = c.getString(0);
			c.close();
			return resultString;
		}

		/**
		 * Requires an exact match on most_answered_points. If several rows match, no order is
		 * given, so the first row returned wins. Null when none match.
		 */
		public String getResultStringForAnswerIndex(Context context, int answerIndex) {
			String resultString = null;
			Cursor c = new QueryBuilder(TableQuizResults._CONTENT_URI)
				.select("result")
				.ignoreNoIds()
				.whereColumnEquals("quizId", this.id)
				.addSelection(String.format("%s=?", "most_answered_points"), answerIndex)
				.query(context);
			if(c.moveToNext())
				resultString = c.getString(0);
			c.close();
			return resultString;
		}
	}
}
