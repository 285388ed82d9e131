/*
 * Fetches the signup questions (goal choices, motivation answers and teams) and caches them both
 * in local tables and as a stored object. pull queues "signupQuestions" once the user's copy is a
 * week old, and the callback hands the reply to the static parseReceivedSignupQuestions. Being
 * public and static, the parser can also run without an account by taking a signup code instead of
 * a user id. Each table is replaced per partner by a delete followed by a bulk insert, and the
 * parsed object is then saved per user or per signup code and returned.
 */
package com.weltenex.content.sync.appdata;

import android.content.ContentProviderClient;
import android.content.ContentValues;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.RemoteException;

import com.weltenex.WelteNexApplication;
import com.weltenex.content.QueryBuilder;
import com.weltenex.content.UserAccountContent;
import com.weltenex.content.sync.AbstractSynchronizer;
import com.weltenex.content.sync.BulkRequest;
import com.weltenex.content.sync.ContentHelper;
import com.weltenex.content.sync.SynchronizerType;
import com.weltenex.database.tables.TableProfileGoalPossibilities;
import com.weltenex.database.tables.TableProfileMotivationAnswers;
import com.weltenex.database.tables.TableTeams;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ProfileDataSynchronizer extends AbstractSynchronizer {

	/**
	 * Identifies the 'profile_data' content holding the signup questions
	 */
	public static final String CONTENT_ID_SIGNUP_QUESTIONS = "profile_data";
	public static final String OBJECT_ID_USER_SIGNUP_QUESTIONS = "signup_questions";
	/**
	 * Expands to CONTENT_ID_SIGNUP_QUESTIONS, an underscore and the value passed in.
	 */
	public static final String OBJECT_ID_SIGNUP_QUESTIONS_FORMAT = CONTENT_ID_SIGNUP_QUESTIONS + "_%s";
	public static final int SECONDS_BEFORE_SIGNUP_QUESTIONS_STALE = 86400 * 7;
	
	/**
	 * e.g. code "ABC" gives "profile_data_ABC", and a null code gives
	 * "profile_data_no_signup_code", so even a missing code yields a usable object id.
	 */
	public static final String getSignupQuestionsObjectId (String signupCode) {
		
		return String.format(OBJECT_ID_SIGNUP_QUESTIONS_FORMAT, signupCode == null ? "no_signup_code" : signupCode);
	}
	
	/**
	 * Field initializers act as defaults, such as minimum_signup_age 18, when the reply has no
	 * matching key, because Gson builds the object through its no-argument constructor.
	 */
	public static class SignupQuestionsResult extends ContentHelper.WebserviceResult {

		public List<Goal> goals = new ArrayList<Goal>();
		public Motivation motivation;
		public List<Team> teams;
		public List<TeamCategory> teamcategories;
		public String teamcategory_label;
		public String smoking_question;
		public String question;
		public String smoking_answer;
		public String pregnant_disclaimer;
		public int minimum_signup_age = 18;
		public String label_male = "Mand";
		public String label_female = "Kvinde";
		public boolean pregnant_question_hidden = false;
		public String text_bmi_below25;
		/**
		 * Boxed so that having no default goal (null) stays distinct from goal id 0.
		 */
		public Integer goal_default_id = null;

		public static class Goal {

			public int id;
			public String label;
			public boolean requires_weight_details = false;

			@Override
			public String toString() {
				return label;
			}
		}

		public static class MotivationAnswer {

			public int id;
			public String answer;

			@Override
			public String toString() {
				return answer;
			}
		}

		/**
		 * answer_default_id is not written to any table; it survives only in the stored object.
		 */
		public static class Motivation {

			public String question;
			public int answer_default_id;
			public List<MotivationAnswer> answers;
		}

		public static class Team {

			public int id;
			public String label;

			@Override
			public String toString() {
				return label;
			}
		}

		public static class TeamCategory {

			public String label;

			public String team_label;

			public List<Team> teams;

			@Override
			public String toString() {
				return label;
			}
		}
	}
	
	public ProfileDataSynchronizer (android.content.Context context, Bundle arguments, UserAccountContent.UserAccount dbUserAccount,
			ContentProviderClient providerClient, SyncResult syncResult) {
			
		super (context, arguments, dbUserAccount, providerClient, syncResult);
	}
	
	@Override
	public void push(SyncResult result, BulkRequest bulkRequest) throws RemoteException {
	}
	
	@Override
	public void pull(SyncResult result, BulkRequest bulkRequest) throws RemoteException {
		
		// Checked against the user's own last-update stamp rather than static content, so each
		// account keeps its own one-week window.
		if(getHelper().userContentIsOlderThan(CONTENT_ID_SIGNUP_QUESTIONS, SECONDS_BEFORE_SIGNUP_QUESTIONS_STALE) == false) {
			
			return;
		}
		
		bulkRequest.addRequest(this, "signupQuestions", new Object[] { "registration_requires_activation_code", false }, pullBulkCallback);
	}
	
	private BulkRequest.BulkResultReceivedCallback pullBulkCallback = new BulkRequest.BulkResultReceivedCallback () {

		@Override
		public void onResultReceived(JSONObject requestData, Object requestTag, com.google.gson.stream.JsonReader reader) throws RemoteException {
			
			// Passes the account id, so the result is saved per user rather than per signup code.
			parseReceivedSignupQuestions(getHelper().entryPoint, getUserAccount().id, getUserAccount().partnerId, reader);
		}
	};

	public static SignupQuestionsResult parseReceivedSignupQuestions (QueryBuilder.ContentEntryPoint entryPoint, long userId, int partnerId, com.google.gson.stream.JsonReader reader) {
	
		return parseReceivedSignupQuestions(entryPoint, userId, null, partnerId, reader);
	}

	/**
	 * For use without an account: userId 0 makes the parser save the result under the signup
	 * code's object id instead of per user.
	 */
	public static SignupQuestionsResult parseReceivedSignupQuestions (QueryBuilder.ContentEntryPoint entryPoint, String signupCode, int partnerId, com.google.gson.stream.JsonReader reader) {
		
		return parseReceivedSignupQuestions(entryPoint, 0L, signupCode, partnerId, reader);
	}
	
    private static SignupQuestionsResult parseReceivedSignupQuestions (QueryBuilder.ContentEntryPoint entryPoint, long userId, String signupCode, int partnerId, com.google.gson.stream.JsonReader reader) {

		SignupQuestionsResult object = ContentHelper.getGsonObjectStatic(reader, SignupQuestionsResult.class);
		// Missing parts end the parse before any table is touched; the caller still gets the
		// partial object, or null if parsing failed. Teams may arrive as a flat list, inside
		// categories or both, but at least one of the two must be present.
		if(object == null || object.motivation == null || (object.teams == null && object.teamcategories == null) || object.goals == null) {

			return object;
		}

		List<ContentValues> values = new ArrayList<ContentValues>();

		for(SignupQuestionsResult.Goal goal : object.goals) {

			ContentValues goalValues = new ContentValues(3);
	        goalValues.put("_id", goal.id);
	        goalValues.put("partner_id", partnerId);
	        goalValues.put("requires_weight_details", goal.requires_weight_details);
	        goalValues.put("label", goal.label);
	        values.add(goalValues);
		}

		// Each table has its own try, so a RemoteException is logged and the next table is still
		// processed; if the delete fails the insert is skipped and the table stays as it was, but
		// if the insert fails the partner's rows are already gone.
		try {
			
			new QueryBuilder(TableProfileGoalPossibilities._CONTENT_URI)
					.wherePartnerId(partnerId)
					.delete(entryPoint);
			
			entryPoint.bulkInsert(TableProfileGoalPossibilities._CONTENT_URI, values.toArray(new ContentValues[values.size()]));
		} catch (RemoteException e) {
			WelteNexApplication.LogError(e);
		}
		
		// The same list is reused for every table, so it must be emptied before the next group is
		// collected.
		values.clear();

		for(SignupQuestionsResult.MotivationAnswer answer : object.motivation.answers) {

			ContentValues answerValues = new ContentValues(3);
			answerValues.put("_id", answer.id);
			answerValues.put("partner_id", partnerId);
			answerValues.put("answer", answer.answer);
			values.add(answerValues);
		}

		try {
			
			new QueryBuilder(TableProfileMotivationAnswers._CONTENT_URI).wherePartnerId(partnerId).delete(entryPoint);
			entryPoint.bulkInsert(TableProfileMotivationAnswers._CONTENT_URI, values.toArray(new ContentValues[values.size()]));
		} catch (RemoteException e) {
			WelteNexApplication.LogError(e);
		}
		
		values.clear();

		// Flat and categorized teams go into one list and one table; e.g. flat team 1 and category
		// team 2 give two rows, and only row 2 gets a category_name, taken from the category's
		// team_label rather than its label.
		if(object.teams != null) {
			
			for(SignupQuestionsResult.Team team : object.teams) {

				ContentValues teamValues = new ContentValues(4);
				teamValues.put("__sql_insert_or_replace", true);
				teamValues.put("_id", team.id);
				teamValues.put("partner_id", partnerId);
				teamValues.put("name", team.label);
				values.add(teamValues);
			}
		}

		if(object.teamcategories != null) {
			
			for(SignupQuestionsResult.TeamCategory teamCategory : object.teamcategories) {

				if(teamCategory.teams != null) {
					
					for(SignupQuestionsResult.Team team : teamCategory.teams) {

						ContentValues teamValues = new ContentValues(4);
						teamValues.put("__sql_insert_or_replace", true);
						teamValues.put("_id", team.id);
						teamValues.put("partner_id", partnerId);
						teamValues.put("name", team.label);
						teamValues.put("category_name", teamCategory.team_label);
						values.add(teamValues);
					}
				}
			}
		}

		try {
			
			// Teams are replaced as a whole for the partner, so a team missing from both lists
			// disappears.
			new QueryBuilder(TableTeams._CONTENT_URI).wherePartnerId(partnerId).delete(entryPoint);
			entryPoint.bulkInsert(TableTeams._CONTENT_URI, values.toArray(new ContentValues[values.size()]));
		} catch (RemoteException e) {
			WelteNexApplication.LogError(e);
		}
		
		
		try {
				// userId takes priority: with a user the stamp is refreshed and the object saved
				// per user; otherwise it is saved under the signup code's object id; with neither,
				// nothing is stored although the tables were already rewritten.
				if (userId != 0L) {
					
					// Refreshing this stamp restarts the one-week window that pull checks.
					ContentHelper.setUserContentLastUpdatedNow (entryPoint, userId, CONTENT_ID_SIGNUP_QUESTIONS);
					
					// save the object into the DB as well so we can query for it later
					ContentHelper.putUserObject(entryPoint, userId, OBJECT_ID_USER_SIGNUP_QUESTIONS, object);
					
				} else if (signupCode != null){
					ContentHelper.putStaticObject(entryPoint, getSignupQuestionsObjectId (signupCode), partnerId, object);
				}
						
		} catch (RemoteException e) {

			WelteNexApplication.LogError(e);
			
		}
		
		// Returned even when some table writes failed, since those errors were only logged.
		return object;
	}

	@Override
	public SynchronizerType getType() {
		return SynchronizerType.ProfileData;
	}
}
