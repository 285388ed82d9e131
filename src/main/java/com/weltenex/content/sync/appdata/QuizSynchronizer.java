/*
 * Pulls quiz and test content from a webservice through one bulk request and mirrors it into local
 * provider tables. pull queues up to four calls, each only when a staleness mark for its content
 * id is older than seven days: listQuizzes2 for types QUIZ and TEST, and getQuiz for SUNDHEDSSCORE
 * and BODYAGE. Each call is tagged with its content id. The shared callback dispatches on that
 * tag. List results are compared against a stored modification timestamp and written as
 * categories, quizzes, results, questions and answers, while each single-quiz result is rewritten
 * whole along with the user's last result. push is empty, so data only flows from server to
 * device.
 */
package com.weltenex.content.sync.appdata;

import android.annotation.SuppressLint;
import android.content.ContentProviderClient;
import android.content.ContentValues;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.RemoteException;

import com.google.gson.stream.JsonReader;
import com.weltenex.WelteNexApplication;
import com.weltenex.content.QueryBuilder;
import com.weltenex.content.UserAccountContent;
import com.weltenex.content.sync.AbstractSynchronizer;
import com.weltenex.content.sync.BulkRequest;
import com.weltenex.content.sync.ContentHelper;
import com.weltenex.content.sync.SynchronizerType;
import com.weltenex.content.tests.QuizContent;
import com.weltenex.database.tables.TableQuizCategories;
import com.weltenex.database.tables.TableQuizQuestionAnswers;
import com.weltenex.database.tables.TableQuizQuestions;
import com.weltenex.database.tables.TableQuizResults;
import com.weltenex.database.tables.TableQuizUserResults;
import com.weltenex.database.tables.TableQuizzes;
import com.weltenex.modules.tests.TestsContent;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The webservice returns all entities that are referenced from the base object (in this case quizzes and categories)
 * within that same call. Therefore we call listQuizzes2 for each type of quiz and this returns all the information
 * we need from one call. The sundhedstest and bodyage quizzes are fetched separately with getQuiz.
 */
public class QuizSynchronizer extends AbstractSynchronizer {
	/**
	 * Each content id serves as the tag the callback dispatches on and as the key of the helper's
	 * last-updated marks.
	 */
	public static final String CONTENT_ID_QUIZZES = "tests_quizzes_regular";
	public static final String CONTENT_ID_BODYAGE = "tests_quizzes_bodyage";
	public static final String CONTENT_ID_SUNDHEDSTEST = "tests_quizzes_sundhedstest";
	public static final String CONTENT_ID_TESTS = "tests_quizzes_tests";
		
    /**
     * 1 * 60 * 60 * 24 * 7 = 604800 seconds, the one threshold used by all four staleness checks
     * in pull.
     */
    public static final long SECONDS_BEFORE_STALE = 1 * 60 * 60 * 24 * 7; // 7 days, also used for the bodyage test

	/**
	 * Everything is handed to the base class; the account, provider and helper used below are read
	 * back through its getters.
	 */
	public QuizSynchronizer(Context context, Bundle extras, UserAccountContent.UserAccount userAccount, ContentProviderClient provider, SyncResult syncResult) {
		super(context, extras, userAccount, provider, syncResult);
	}

	@Override
	public SynchronizerType getType() {
		return SynchronizerType.Quizzes;
	}

	/**
	 * Nothing is queued for upload, so local quiz rows are never sent to the server from here.
	 */
	@Override
	public void push(SyncResult syncResult, BulkRequest bulkRequest) throws RemoteException {
		// intentionally left blank
	}

	/**
	 * Each of the four checks adds at most one request, so a sync queues between zero and four
	 * calls; when nothing is stale no request is added and the callback never runs.
	 */
	@SuppressLint("UseSparseArrays")
	@Override
	public void pull(SyncResult syncResult, BulkRequest bulkRequest) throws RemoteException {	
		// Example: if the regular quiz mark is 8 days old (691200 s > 604800 s) the list is
		// requested; at 6 days it is skipped.
		if (getHelper().staticContentIsOlderThan(CONTENT_ID_QUIZZES, SECONDS_BEFORE_STALE)) {
			bulkRequest.addRequest(
					this,
			    "listQuizzes2",
			    new Object[] {"type", "QUIZ", "full", true }, 
			    pullBulkCallback,
			    CONTENT_ID_QUIZZES
			);		    
		}

		// Same call and callback as the QUIZ list. The callback reads the "type" value back from
		// the request object to scope its category update and quiz deletion.
		if (getHelper().staticContentIsOlderThan(CONTENT_ID_TESTS, SECONDS_BEFORE_STALE)) {
			bulkRequest.addRequest(
					this,
			    "listQuizzes2",
			    new Object[] {"type", "TEST", "full", true}, 
			    pullBulkCallback,
			    CONTENT_ID_TESTS
			);		    
		}
		
		// The sundhedstest is refetched when either its static or its user mark is stale, because
		// its response also carries the user's saved answers.
		if (getHelper().userContentIsOlderThan(CONTENT_ID_SUNDHEDSTEST, SECONDS_BEFORE_STALE) 
				|| getHelper().staticContentIsOlderThan(CONTENT_ID_SUNDHEDSTEST, SECONDS_BEFORE_STALE)) {
				bulkRequest.addRequest(
						this,
				    "getQuiz",
				    new Object[] {"type", "SUNDHEDSSCORE"},
				    pullBulkCallback,
				    CONTENT_ID_SUNDHEDSTEST
				);		    
		}
		
		// Body age has only a static check; the user score in its response does not gate the
		// request.
		if (getHelper().staticContentIsOlderThan(CONTENT_ID_BODYAGE, SECONDS_BEFORE_STALE)) {
				bulkRequest.addRequest(
						this,
				    "getQuiz",
				    new Object[] {"type", "BODYAGE"},
				    pullBulkCallback,
				    CONTENT_ID_BODYAGE
				);		    
		}
	}
	
	/**
	 * Shared by all four requests. The tag picks the model to parse the stream into and the tables
	 * to write through getProvider(); a tag matching none of the four ids is ignored.
	 */
	private BulkRequest.BulkResultReceivedCallback pullBulkCallback = new BulkRequest.BulkResultReceivedCallback() {		
		@Override
		public void onResultReceived(JSONObject requestObject, Object tag, JsonReader jsonReader)
				throws RemoteException {
			
			// Both list calls take one path. The tag keys the last-updated mark, and the request
			// type scopes the category update and the stale-quiz delete.
			if (CONTENT_ID_QUIZZES.equals(tag) || CONTENT_ID_TESTS.equals(tag)) {
				// A null result writes nothing and leaves the mark as it was; only a result
				// without groups is counted as a parse error below.
				ListQuizzes2Result result = getHelper().getGsonObject(jsonReader, ListQuizzes2Result.class);
				
				if (result != null) {
					// The request type, for example "QUIZ" or "TEST", limits the category update
					// and the stale-quiz delete to rows of that type.
					String requestType = requestObject.optString("type");
					
			    // allQuizzesIds collects every listed quiz, modified or not, so unchanged quizzes
			    // survive the delete below; updatedIds collects only those newer than the mark,
			    // whose child rows are replaced.
			    Set<Integer> allQuizzesIds = new HashSet<Integer>();
			    Set<Integer> updatedIds = new HashSet<Integer>();
			    List<ContentValues> quizzes = new ArrayList<ContentValues>();
			    // The stored mark is the largest timestamp_modified written on an earlier pass.
			    // Example: with mark 1000 and quizzes at 900 and 1200, only the 1200 quiz is
			    // rewritten and the mark becomes 1200. Because biggestTimestamp starts at the
			    // mark, it never moves backwards.
			    long lastUpdated = getHelper().getStaticContentLastUpdated((String)tag);
			    long biggestTimestamp = lastUpdated; // this accumulates the biggest timestamp to remember for the next request
			    
			    List<ContentValues> quizResults = new ArrayList<ContentValues>();
			    Set<Integer> questionIds = new HashSet<Integer>();
			    List<ContentValues> questions = new ArrayList<ContentValues>();
			    Set<Integer> answerIds = new HashSet<Integer>();
			    List<ContentValues> answers = new ArrayList<ContentValues>();
			    
			    if (result.groups != null) {
				    for (Category category : result.groups) {				    	
				    	ContentValues vals = new ContentValues(4);		   
				    	int categoryId;
				    	
				    	// A "motion" category is stored under the id TestsContent gives for the
				    	// account's partner instead of the server id, and its quizzes get that
				    	// same id as categoryId.
				    	if ("motion".equals(category.subtype)) {
				    		categoryId = TestsContent.getTestsMotionCategoryId(getUserAccount().partnerId);
				    	} else {
				    	   categoryId = category.id;
				    	}

				    	vals.put("_id", categoryId);
				    	vals.put("partner_id", getUserAccount().partnerId);
				    	vals.put("image_url", category.image_url);
				    	vals.put("name", category.name);
				    	vals.put("type", category.type);
		      		
							// Update-then-insert: an existing row matching partner, id and request
							// type is rewritten, otherwise a new row is inserted.
							if (new QueryBuilder(TableQuizCategories._CONTENT_URI)
					    	.wherePartnerId(getUserAccount().partnerId)
				  			.whereColumnEquals("_id", categoryId)
				  			.whereColumnEquals("type", requestType)
				  			.update(getProvider(), vals) == 0) {
						    getProvider().insert(TableQuizCategories._CONTENT_URI, vals);
				  		}
							
							if (category.quizzes != null) {
								for (GetQuizResult quiz : category.quizzes) {
									// Added before the timestamp check so an unchanged quiz is
									// still kept by the delete below.
									allQuizzesIds.add(quiz.id);
									
									// skip unmodified quizzes
									if (quiz.timestamp_modified > lastUpdated) {
										// The comparison is strict, so a quiz whose timestamp
										// equals the mark was already written on the pass that set
										// it.
										updatedIds.add(quiz.id);

										// Max rather than last value, since quizzes arrive in
										// whatever order the server lists them.
										biggestTimestamp = Math.max(quiz.timestamp_modified, biggestTimestamp); 
	
										vals = new ContentValues(12);
										// Quiz, question and answer rows carry this flag into
										// bulkInsert; result rows do not, and old results are
										// deleted beforehand instead.
										vals.put("__sql_insert_or_replace", true);
										vals.put("_id", quiz.id);
										vals.put("partner_id", getUserAccount().partnerId);
										vals.put("categoryId", categoryId);
										vals.put("title", quiz.title);
										vals.put("image_url", quiz.image_url);
										vals.put("image_url_large", quiz.image_url_large);
										vals.put("timestamp_modified", quiz.timestamp_modified);
										vals.put("type", quiz.type);
										vals.put("intro", quiz.intro);			
										
										if ("TEST".equals(quiz.type)) {
											// Only TEST quizzes use response_type. Its string must
											// name a ResponseType constant, and that constant's id
											// is what gets stored.
											QuizContent.Quiz.ResponseType responseType = QuizContent.Quiz.ResponseType.valueOf(quiz.response_type);
											if (responseType != null) {
												vals.put("response_type", responseType.id);
											} 
										}
										
										vals.put("rating", quiz.rating);
										quizzes.add(vals);
										
										// quiz results
										for (Result quizResult : quiz.results) {
											// Result rows have no id of their own, so they are
											// replaced wholesale: all results of updated quizzes
											// are deleted before the insert.
											vals = new ContentValues(5);
											vals.put("quizId", quiz.id);
											vals.put("result", quizResult.result);
											vals.put("min_point", quizResult.minPoint);
											vals.put("most_answered_points", quizResult.mostAnsweredPoints);
											vals.put("min_percent", quizResult.minPercent);
											quizResults.add(vals);
										}
										
										// quiz questions
										int questionOrd = 0;
										// order_by follows the server's question order, counting
										// 0, 1, 2… within each quiz because questionOrd restarts
										// per quiz.
										for (Question question : quiz.questions) {
											questionIds.add(question.questionId);
											vals = new ContentValues(6);
											vals.put("__sql_insert_or_replace", true);
											vals.put("_id", question.questionId);
											vals.put("quizId", quiz.id);
											vals.put("question", question.question);
											vals.put("answer_comment", question.answerComment);
											vals.put("order_by", questionOrd++);
											questions.add(vals);
	
											// question answers
											for (Answer answer : question.answers) {
												// Gathers every answer id of every updated quiz for
												// the obsolete-answer delete below.
												answerIds.add(answer.answerId);
												vals = new ContentValues(7);
												vals.put("__sql_insert_or_replace", true);
												vals.put("_id", answer.answerId);
												vals.put("quiz_question_id", question.questionId);
												vals.put("answer", answer.answer);
												vals.put("point", answer.point);
												// correct_answer is written as 1 or 0 only when the
												// server sent it; otherwise the column is left out
												// of the row.
												if (answer.correctAnswer != null) {
													vals.put("correct_answer", answer.correctAnswer ? 1 : 0);
												}
												vals.put("advice", answer.advice);
												answers.add(vals);															
											}
										}
									}
								}
							}
				    }
			    
				    // quizzes
				    // delete old quizzes
						Integer[] allQuizzesIdsArray = allQuizzesIds.toArray( new Integer[allQuizzesIds.size()] );
	
						// All four deletes run before the bulk inserts and use the id sets
						// gathered in the loop above.
						int partnerId = getUserAccount().partnerId;
						// Removes this partner's quizzes of the requested type that the server no
						// longer lists; the tests' own rows (negative ids) are TestsSynchronizer's.
						new QueryBuilder(TableQuizzes._CONTENT_URI)
			        .wherePartnerId(partnerId)
			  			.whereColumnEquals("type", requestType)			  			
			  			.whereColumnValueNotInSet("_id", allQuizzesIdsArray)
			  			.whereColumnGreaterThanEquals("_id", 0)
			        .delete(getProvider());
						
						// delete quiz results for updated quizzes
		    		Integer[] updatedIdsArray = updatedIds.toArray( new Integer[updatedIds.size()] );
						// Every result row of an updated quiz is dropped; quizzes that were not
						// updated keep their results.
						new QueryBuilder(TableQuizResults._CONTENT_URI)
							.ignoreNoIds()
							.whereColumnValueInSet("quizId", updatedIdsArray)							
							.delete(getProvider());
					    		
		    		// delete obsolete quiz questions
		    		Integer[] questionIdsArray = questionIds.toArray( new Integer[questionIds.size()] );
						// Questions are removed only from updated quizzes, and only when their id
						// is no longer listed; the kept ones are overwritten by the bulk insert.
						new QueryBuilder(TableQuizQuestions._CONTENT_URI)
							.ignoreNoIds()
							.whereColumnValueInSet("quizId", updatedIdsArray)
			  			.whereColumnValueNotInSet("_id", questionIdsArray)
							.delete(getProvider());
						
						// delete obsolete quiz question answers
		    		Integer[] answerIdsArray = answerIds.toArray( new Integer[answerIds.size()] );
						// Answers are scoped by question id rather than quiz id, so only answers
						// under questions still listed are checked against answerIds.
						new QueryBuilder(TableQuizQuestionAnswers._CONTENT_URI)
							.ignoreNoIds()
							.whereColumnValueInSet("quiz_question_id", questionIdsArray)
			  			.whereColumnValueNotInSet("_id", answerIdsArray)
							.delete(getProvider());
						
						// bulk insert (with replace) for the whole shebang
						getProvider().bulkInsert(TableQuizzes._CONTENT_URI, quizzes.toArray(new ContentValues[quizzes.size()]));
						getProvider().bulkInsert(TableQuizResults._CONTENT_URI, quizResults.toArray(new ContentValues[quizResults.size()]));
						getProvider().bulkInsert(TableQuizQuestions._CONTENT_URI, questions.toArray(new ContentValues[questions.size()]));
						getProvider().bulkInsert(TableQuizQuestionAnswers._CONTENT_URI, answers.toArray(new ContentValues[answers.size()]));
						
						// The mark is saved only after every write; if an earlier call throws
						// RemoteException, the mark stays and the same quizzes are rewritten on
						// the next sync.
						getHelper().setStaticContentLastUpdated((String)tag, biggestTimestamp);
			    }  else {
			    	// A response without groups writes nothing and leaves the mark unchanged.
			    	syncResult.stats.numParseExceptions++;
			    }
				}
			} else if (CONTENT_ID_SUNDHEDSTEST.equals(tag)) {
				// The sundhedstest is a single quiz that is fully rewritten on every fetch, with
				// no timestamp comparison.
				GetQuizResult result = getHelper().getGsonObject(jsonReader, GetQuizResult.class);
				if (result != null) {
			    long timestamp_modified = result.timestamp_modified;

			    List<ContentValues> quizResults = new ArrayList<ContentValues>();
			    Set<Integer> questionIds = new HashSet<Integer>();
			    List<ContentValues> questions = new ArrayList<ContentValues>();
			    Set<Integer> answerIds = new HashSet<Integer>();
			    List<ContentValues> answers = new ArrayList<ContentValues>();
			   
	    		// quiz
					ContentValues vals = new ContentValues(8);
					vals.put("_id", result.id);
					vals.put("partner_id", getUserAccount().partnerId);
					vals.put("title", result.title);
					vals.put("image_url", result.image_url);
					vals.put("timestamp_modified", timestamp_modified);
					vals.put("type", result.type);
					vals.put("intro", result.intro);		
				  vals.put("rating", result.rating);
					
		  		// The row is matched by partner and type SUNDHEDSSCORE rather than by id. If the
		  		// server id changes, the update rewrites the existing row's _id instead of adding
		  		// a second row.
		  		if (new QueryBuilder(TableQuizzes._CONTENT_URI)
		        .wherePartnerId(getUserAccount().partnerId)
		  			.whereColumnEquals("type", "SUNDHEDSSCORE")
		  			.update(getProvider(), vals) == 0) {
						getProvider().insert(TableQuizzes._CONTENT_URI, vals);
		  		}

		    	// quiz results
		    	for (Result quizResult : result.results) {	    		
						// Only the result text and min_percent are stored for this quiz; the point
						// columns stay unset.
						vals = new ContentValues(3);
						vals.put("quizId", result.id);
						vals.put("result", quizResult.result);
						vals.put("min_percent", quizResult.minPercent);
						quizResults.add(vals);
		    	}
		    	
	    		int questionOrd = 0;
	    		for (Question question : result.questions) {	    		
	    			questionIds.add(question.questionId);
						vals = new ContentValues(6);
						vals.put("__sql_insert_or_replace", true);
						vals.put("_id", question.questionId);
						vals.put("quizId", result.id);
						vals.put("question", question.question);
						vals.put("answer_comment", question.answerComment);
						vals.put("order_by", questionOrd++);
						questions.add(vals);
	    			
	    			// question answers
	    			for (Answer answer : question.answers) {	    		
	    				answerIds.add(answer.answerId);
							vals = new ContentValues(6);
							vals.put("__sql_insert_or_replace", true);
							vals.put("_id", answer.answerId);
							vals.put("quiz_question_id", question.questionId);
							vals.put("answer", answer.answer);
							// getQuiz sends answer scores as points, while the list call uses
							// point; Answer has a field for each.
							vals.put("point", answer.points);
							vals.put("advice", answer.advice);
							answers.add(vals);	    			
	    			}
	    		}
		    	
		    	// user answers
		    	if (result.user_answers != null) {	    	
			    	// A user result is written only when no row exists for this user, quiz type
			    	// and finish time, so an unchanged answer set is not rewritten on every sync.
			    	long user_timestamp = result.user_timestamp;
						if (new QueryBuilder(TableQuizUserResults._CONTENT_URI)
								.whereUserId(getUserAccount().id)
					  		.whereColumnEquals("quiz_type", result.type)
					  		.whereColumnEquals("timestamp_finished", user_timestamp)
					  		.queryCount(getProvider()) == 0) { 
			  			// insert a new quiz result for this time around
				    	
							// get old answers
							JSONObject answers2 = new JSONObject();
							try {
								answers2.put("last_score", result.last_score);
								answers2.put("last_score_percent", result.last_score_percent);
								
								JSONArray answersJson = new JSONArray();
								// questionIds and answerIds are parallel, so both lists must be
								// the same length. Example: [3,5] and [11,20] give
								// [{questionId:3,answerId:11},{questionId:5,answerId:20}].
								for (int i=0; i<result.user_answers.questionIds.size(); i++) {
									JSONObject json = new JSONObject();
									json.put("questionId", result.user_answers.questionIds.get(i));
									json.put("answerId", result.user_answers.answerIds.get(i));
									answersJson.put(json);
								}
								
								answers2.put("answers", answersJson);
								
								// save the old answers to keep in sundheds test
								vals = new ContentValues();
								vals.put("user_id", getUserAccount().id);
								vals.put("quiz_id", result.id);
								vals.put("quiz_type", result.type);
								vals.put("answers", answers2.toString());
								vals.put("timestamp_finished", user_timestamp);
								vals.put("remote_state", 0);
								
					  		// The upsert is keyed on user and quiz type only, so each user keeps
					  		// one sundhedstest result, which the newer finish time replaces.
					  		if (new QueryBuilder(TableQuizUserResults._CONTENT_URI)
						  		.whereColumnEquals("quiz_type", result.type)
				        	.whereUserId(getUserAccount().id)
				        	.update(getProvider(), vals) == 0) {
						  	getProvider().insert(TableQuizUserResults._CONTENT_URI, vals);
						  }
								
							} catch (JSONException e) {
								// A JSON failure skips only the user result; the quiz content
								// below is still written.
								WelteNexApplication.LogError(e);
							}
		    		}
					}
					
		    	// delete quiz results
					new QueryBuilder(TableQuizResults._CONTENT_URI)
						.ignoreNoIds()
						.whereColumnEquals("quizId", result.id)
						.delete(getProvider());
			    		
	    		// delete quiz questions
	    		Integer[] questionIdsArray = questionIds.toArray( new Integer[questionIds.size()] );
					// Same pattern as the list path, limited to this one quiz id: all its results
					// are removed, and so are questions and answers missing from the response.
					new QueryBuilder(TableQuizQuestions._CONTENT_URI)
						.ignoreNoIds()
						.whereColumnEquals("quizId", result.id)
		  			.whereColumnValueNotInSet("_id", questionIdsArray)
						.delete(getProvider());
					
					// delete quiz question answers
	    		Integer[] answerIdsArray = answerIds.toArray( new Integer[answerIds.size()] );
					new QueryBuilder(TableQuizQuestionAnswers._CONTENT_URI)
						.ignoreNoIds()
						.whereColumnValueInSet("quiz_question_id", questionIdsArray)
		  			.whereColumnValueNotInSet("_id", answerIdsArray)
						.delete(getProvider());
					
					getProvider().bulkInsert(TableQuizResults._CONTENT_URI, quizResults.toArray(new ContentValues[quizResults.size()]));
					getProvider().bulkInsert(TableQuizQuestions._CONTENT_URI, questions.toArray(new ContentValues[questions.size()]));
					getProvider().bulkInsert(TableQuizQuestionAnswers._CONTENT_URI, answers.toArray(new ContentValues[answers.size()]));
					
					// Both marks are set to now, clearing whichever staleness condition in pull
					// caused the request.
					getHelper().setStaticContentLastUpdatedNow(CONTENT_ID_SUNDHEDSTEST);
					getHelper().setUserContentLastUpdatedNow(CONTENT_ID_SUNDHEDSTEST);
				}
			} else if (CONTENT_ID_BODYAGE.equals(tag)) {
				GetQuizResult result = getHelper().getGsonObject(jsonReader, GetQuizResult.class);
				// Questions and results must both be present; otherwise nothing is written and the
				// mark stays, so pull requests the quiz again next sync.
				if (result != null && result.questions != null && result.results != null) {
					ContentValues vals;					
					ArrayList<ContentValues> questions = new ArrayList<ContentValues>();
					ArrayList<ContentValues> answers = new ArrayList<ContentValues>();
					ArrayList<ContentValues> questionTriggers = new ArrayList<ContentValues>();
					ArrayList<ContentValues> answerTriggers = new ArrayList<ContentValues>();
					ArrayList<ContentValues> resultValues = new ArrayList<ContentValues>();
					int order = 0;

					vals = new ContentValues(9);
					vals.put("__sql_insert_or_replace", true);
					vals.put("_id", result.id);
					vals.put("partner_id", getUserAccount().partnerId);
					vals.put("title", result.title);
					// The image url is written as an empty string whatever the response holds.
					vals.put("image_url", "");
					vals.put("timestamp_modified", result.timestamp_modified);
					vals.put("type", result.type);
					vals.put("intro", result.intro);		
				  vals.put("rating", result.rating);
					
					// The quiz row is a plain insert carrying the insert-or-replace flag, not the
					// update-then-insert used for the sundhedstest row.
					getProvider().insert(TableQuizzes._CONTENT_URI, vals);
					
					// Builds two levels: top-level questions with their answers, and follow-up
					// questions tied to an answer through answer_trigger_id, each with its own
					// answers. Questions nested under follow-up answers are not read.
					for (Question quest : result.questions) {
						// question			
						vals = new ContentValues(7);
						vals.put("__sql_insert_or_replace", true);
						vals.put("_id", quest.questionId);
						vals.put("quizId", result.id);
						vals.put("question", quest.question);
						vals.put("minimum_age_required", quest.minimum_age_required);
						// minimum_age_required and gender are stored on every question and answer
						// row, with gender mapped by getGenderInt.
						vals.put("gender", getGenderInt(quest.gender));
						// Only top-level questions get consecutive order_by values; every
						// follow-up question gets 0.
						vals.put("order_by", order++);
						
						questions.add(vals);					
	
						for (Answer ans : quest.answers) {
							// answer												
							vals = new ContentValues(8);
							vals.put("__sql_insert_or_replace", true);
							vals.put("_id", ans.answerId);
							vals.put("quiz_question_id", quest.questionId);
							vals.put("answer", ans.answer);
							vals.put("point", ans.points);
							vals.put("minimum_age_required", ans.minimum_age_required);
							vals.put("gender", getGenderInt(ans.gender));
							
							answers.add(vals);					
							
							if (ans.questions != null) {
								for (Question quest2 : ans.questions) {
									// question trigger		
									vals = new ContentValues(8);
									vals.put("__sql_insert_or_replace", true);
									vals.put("_id", quest2.questionId);
									vals.put("quizId", result.id);
									vals.put("question", quest2.question);
									vals.put("answer_trigger_id", ans.answerId);
									vals.put("minimum_age_required", quest2.minimum_age_required);
									vals.put("gender", getGenderInt(quest2.gender));
									vals.put("order_by", 0);
									
									questionTriggers.add(vals);					
				
									for (Answer ans2 : quest2.answers) {
										// answer trigger											
										vals = new ContentValues(8);
										vals.put("__sql_insert_or_replace", true);
										vals.put("_id", ans2.answerId);
										vals.put("quiz_question_id", quest2.questionId);
										vals.put("answer", ans2.answer);
										vals.put("point", ans2.points);
										vals.put("minimum_age_required", ans2.minimum_age_required);
										vals.put("gender", getGenderInt(ans2.gender));
										
										answerTriggers.add(vals);					
									} // for			
								} // for					
							} // if
						} // for
					} // for

		  		
					// delete old quiz results
					new QueryBuilder(TableQuizResults._CONTENT_URI)
						.ignoreNoIds()
						.whereColumnEquals("quizId", result.id)
						.delete(getProvider());

					// Old results for this quiz were deleted just above, so these rows replace
					// them; only the text and min_point are kept.
					for (Result res : result.results) {
						vals = new ContentValues(4);
						vals.put("__sql_insert_or_replace", true);
						vals.put("quizId", result.id); 
						vals.put("result", res.result);
						vals.put("min_point", res.minPoint);
						resultValues.add(vals);
					} // for
					
					// insert/replace the lot
					getProvider().bulkInsert(TableQuizQuestions._CONTENT_URI, questions.toArray(new ContentValues[questions.size()]));
					getProvider().bulkInsert(TableQuizQuestionAnswers._CONTENT_URI, answers.toArray(new ContentValues[answers.size()]));		
					// Follow-up questions and answers go into the same tables as the top-level
					// ones, in separate batches after them.
					getProvider().bulkInsert(TableQuizQuestions._CONTENT_URI, questionTriggers.toArray(new ContentValues[questionTriggers.size()]));		
					getProvider().bulkInsert(TableQuizQuestionAnswers._CONTENT_URI, answerTriggers.toArray(new ContentValues[answerTriggers.size()]));		
					getProvider().bulkInsert(TableQuizResults._CONTENT_URI, resultValues.toArray(new ContentValues[resultValues.size()]));
					
					// add the user result if present
					if (result.last_score_timestamp >= 0) {
						ContentValues 	values = new ContentValues();  			
						values.put("user_id", getUserAccount().id);
						values.put("quiz_id", result.id);
						values.put("quiz_type", "BODYAGE");
						// Body age keeps only the score, so the answers column is an empty JSON
						// object.
						values.put("answers", "{}");
						values.put("score", result.last_score); 
						values.put("timestamp_finished", result.last_score_timestamp);
						values.put("remote_state", 0);
						
				  	// Each user has one body age result: an existing row is overwritten, otherwise
				  	// one is inserted.
				  	if (new QueryBuilder(TableQuizUserResults._CONTENT_URI)
				  		.whereUserId(getUserAccount().id)
				  		.whereColumnEquals("quiz_type", "BODYAGE")
				  		.update(getProvider(), values) == 0) {
							getProvider().insert(TableQuizUserResults._CONTENT_URI, values);
				  	}
					}
					// Only the static mark is set, matching pull, which checks no user mark for
					// body age.
					getHelper().setStaticContentLastUpdatedNow(CONTENT_ID_BODYAGE);
				}
			}
		}
	};	
		
	/* models from webservice calls */
	
	private static class ListQuizzes2Result extends ContentHelper.WebserviceResult {
		/**
		 * Top-level categories of the list response; each nests its quizzes, and each quiz its
		 * results, questions and answers.
		 */
		public List<Category> groups;
	}
	
	private static class Category {
		public int id;
		public String subtype; // "motion" maps to the tests motion category
		public String name;
		public String type;
		public String image_url;
		/**
		 * Stored under the category's id, or under the motion id when subtype is "motion".
		 */
		public List<GetQuizResult> quizzes;
	}
	
	/** Some attributes may not be present, depending on which webservice call */
	private static class GetQuizResult extends ContentHelper.WebserviceResult {
		/**
		 * Gson model for one quiz, used both nested under Category and as the whole getQuiz
		 * response. Fields absent from a response keep their Java defaults or the initializers
		 * given here.
		 */
		public int id;

		public List<Question> questions;	
		public double rating;

		public double last_score_percent; // set for sundhedstest
		public UserAnswers user_answers;
		public long user_timestamp;
		
		public String title;
		public String image_url = ""; // defaults to empty string
		public String image_url_large;
		public long timestamp_modified;
		public String type;
		public String intro;
		public List<Result> results;
		public String response_type;

		/**
		 * -1 serves as "no score sent"; the body age path tests last_score_timestamp >= 0 on this
		 * basis.
		 */
		public int last_score = -1;
		public long last_score_timestamp = -1;
	}	
	
	private static class UserAnswers {
		/**
		 * Parallel to questionIds: entry i of both lists forms one answer pair.
		 */
		public List<Integer> questionIds;
		public List<Integer> answerIds;
	}

	
	private static class Question {
		public int questionId;
		public String gender;
		public int minimum_age_required;
		
		public String question;
		public List<Answer> answers;
		public String answerComment;
	}
	
	private static class Answer {
		public int answerId;
		public String answer;
		/**
		 * Both fields are nullable so a missing score stays null rather than 0; which one is
		 * filled depends on the call.
		 */
		public Integer point = null;
		public Integer points = null;
		public String gender;
		public int minimum_age_required;
		/**
		 * Follow-up questions triggered by this answer; only the body age path reads them.
		 */
		public List<Question> questions;
		
		/**
		 * Boolean rather than boolean, so a missing flag can be told apart from false.
		 */
		public Boolean correctAnswer = null;
		public String advice = null;
	}
	
	private static class Result {
		public String result;
		/**
		 * Nullable thresholds; each path stores only those its quiz kind uses.
		 */
		public Integer minPoint = null;
		public Integer mostAnsweredPoints = null;
		public Integer minPercent = null;
	}
	
	/**
	 * Matching is exact and case-sensitive, so null, "Male" or any other string gives 0.
	 */
	private int getGenderInt(String gender){
		//0 other, 1 male, 2 female
		if ("male".equals(gender)) return 1;
		if ("female".equals(gender)) return 2;
		
		return 0;
	}
}
