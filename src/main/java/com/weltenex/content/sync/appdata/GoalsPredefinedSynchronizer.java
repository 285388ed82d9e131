/*
 * Refreshes the locally stored predefined goal categories, their goals and the duration options
 * from the "goalDetails" call, at most once per staleness window. pull only queues the request on
 * the BulkRequest, and the work happens later in pullBulkCallback. That callback parses the reply,
 * bulk-inserts all three tables, deletes rows whose ids the reply no longer contains and finally
 * stamps the content as updated. push is empty, so nothing is sent from the device.
 */
package com.weltenex.content.sync.appdata;

import android.content.ContentProviderClient;
import android.content.ContentValues;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.RemoteException;

import com.weltenex.content.QueryBuilder;
import com.weltenex.content.UserAccountContent;
import com.weltenex.content.sync.AbstractSynchronizer;
import com.weltenex.content.sync.BulkRequest;
import com.weltenex.content.sync.ContentHelper;
import com.weltenex.content.sync.SynchronizerType;
import com.weltenex.database.tables.TableStatusGoalsDurations;
import com.weltenex.database.tables.TableStatusGoalsPredefined;
import com.weltenex.database.tables.TableStatusGoalsPredefinedCategories;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.json.JSONObject;

public class GoalsPredefinedSynchronizer extends AbstractSynchronizer {

    /**
	 * Identifies the static content 'goals_predefined_data'
	 */
	public static final String CONTENT_ID = "goals_predefined_data";
	
	
	/**
	 * Reply shape parsed by getGsonObject: each category nests its own goals, while duration
	 * options sit beside the categories and belong to none.
	 */
	private static class GoalsPredefinedResult extends ContentHelper.WebserviceResult {
		public List<Category> categories;
		public List<DurationOption> duration_options;
	}

	private static class Category {
		public int id;
		public String title;
		public List<PredefinedGoal> predefined_goals;
	}

	private static class PredefinedGoal {
		public int id;
		public String text;
	}

	private static class DurationOption {
		public int id;
		public String text;
	}
	
	public GoalsPredefinedSynchronizer (android.content.Context context, Bundle arguments, UserAccountContent.UserAccount dbUserAccount,
			ContentProviderClient providerClient, SyncResult syncResult) {
		
		super (context, arguments, dbUserAccount, providerClient, syncResult);
	}

	@Override
	public void push(SyncResult result, BulkRequest bulkRequest) throws RemoteException {
	}

	/**
	 * 86400 × 7 = 604800 seconds; pull queues no request until the stored content is older than
	 * this.
	 */
	public static final long SECONDS_BEFORE_STALE = 86400L * 7L; // 1 week

	@Override
	public void pull(SyncResult result, BulkRequest bulkRequest) throws RemoteException {
		
		// A false result means the stored copy is still fresh, so nothing is queued for this sync.
		if(getHelper().staticContentIsOlderThan(CONTENT_ID, SECONDS_BEFORE_STALE) == false) {
			
			return;
		}
		
		// Only registers the call and its callback; nothing is written until pullBulkCallback
		// runs.
		bulkRequest.addRequest(this, "goalDetails", pullBulkCallback);  
	}
	
	private BulkRequest.BulkResultReceivedCallback pullBulkCallback = new BulkRequest.BulkResultReceivedCallback () {

		@Override
		public void onResultReceived(JSONObject requestData, Object requestTag, com.google.gson.stream.JsonReader reader) throws RemoteException {
			
			GoalsPredefinedResult object = getHelper().getGsonObject(reader, GoalsPredefinedResult.class);
	        // A reply that cannot be parsed leaves all three tables and the last-updated stamp
	        // untouched, so the content stays stale and the next sync asks again.
	        if(object == null) {

	        	return;
	        }
	        // Only the current partner's category rows are cleared before the reinsert below.
	        getProvider().delete(TableStatusGoalsPredefinedCategories._CONTENT_URI, "partner_id = ?",
	                new String[] { String.valueOf(getUserAccount().partnerId) });

	        // These sets gather every id present in the reply; the cleanup deletes at the end
	        // remove stored rows whose ids are not among them.
	        HashSet<Integer> categoryIds = new HashSet<Integer>();
	        HashSet<Integer> goalIds = new HashSet<Integer>();
	        HashSet<Integer> durationIds = new HashSet<Integer>();

	        List<ContentValues> categories = new ArrayList<ContentValues>();
	        List<ContentValues> goals = new ArrayList<ContentValues>();
	        List<ContentValues> durationOptions = new ArrayList<ContentValues>();

	        // Each category's goals are flattened into one goals list and tagged with the parent
	        // category's id, which links goal rows back to their category through category_id.
	        for (Category category : object.categories) {

	            categoryIds.add(category.id);

	            ContentValues values = new ContentValues(4);
	            values.put("__sql_insert_or_replace", true);
	            values.put("_id", category.id);
	            values.put("partner_id", getUserAccount().partnerId);
	            values.put("title", category.title);
	            categories.add(values);

	            for (PredefinedGoal goal : category.predefined_goals) {

	                goalIds.add(goal.id);

	                ContentValues goalContentVals = new ContentValues(5);
	                goalContentVals.put("__sql_insert_or_replace", true);
	                goalContentVals.put("_id", goal.id);
	                goalContentVals.put("partner_id", getUserAccount().partnerId);
	                goalContentVals.put("category_id", category.id);
	                goalContentVals.put("text", goal.text);
	                goals.add(goalContentVals);
	            }
	        }

	        // Duration options get no partner_id column, unlike categories and goals.
	        for (DurationOption durationOption : object.duration_options) {
	            durationIds.add(durationOption.id);

	            ContentValues values = new ContentValues(3);
	            values.put("__sql_insert_or_replace", true);
	            values.put("_id", durationOption.id);
	            values.put("text", durationOption.text);
	            durationOptions.add(values);
	        }

	        // All rows are written before any cleanup delete, so rows that appear in the reply are
	        // kept whether or not they already existed.
	        getProvider().bulkInsert(TableStatusGoalsPredefinedCategories._CONTENT_URI, categories.toArray(new ContentValues[0]));
	        getProvider().bulkInsert(TableStatusGoalsPredefined._CONTENT_URI, goals.toArray(new ContentValues[0]));
	        getProvider().bulkInsert(TableStatusGoalsDurations._CONTENT_URI, durationOptions.toArray(new ContentValues[0]));

	        Integer[] categoryIdsArr = categoryIds.toArray(new Integer[categoryIds.size()]);

	        // Runs only when at least one category arrived; it removes the partner's categories
	        // missing from the reply, e.g. stored ids 1, 2, 3 with reply ids 1, 3 deletes 2.
	        if (categoryIds.size() > 0) {
	            new QueryBuilder(TableStatusGoalsPredefinedCategories._CONTENT_URI)
	                    .wherePartnerId(getUserAccount().partnerId)
	                    .whereColumnValueNotInSet("_id", categoryIdsArr)
	                    .delete(getProvider());
	        }

	        // Scoped to the partner and to the categories just received, so goals of categories
	        // absent from the reply are not touched here; e.g. category 5 with reply goals 10, 11
	        // and stored goals 10, 11, 12 deletes 12.
	        if (goalIds.size() > 0) {

	            new QueryBuilder(TableStatusGoalsPredefined._CONTENT_URI)
	                    .wherePartnerId(getUserAccount().partnerId)
	                    .whereColumnValueInSet("category_id", categoryIdsArr)
	                    .whereColumnValueNotInSet("_id",
	                            goalIds.toArray(new Integer[0]))
	                    .delete(getProvider());
	        }

	        if (durationIds.size() > 0) {

	            // Not filtered by partner: any stored duration option whose id is missing from the
	            // reply is deleted, with ignoreNoIds applied to the query.
	            new QueryBuilder(TableStatusGoalsDurations._CONTENT_URI)
	                    .ignoreNoIds()
	                    .whereColumnValueNotInSet("_id",
	                            durationIds.toArray(new Integer[0]))
	                    .delete(getProvider());
	        }

	        // Reached only after every write returns; a RemoteException thrown above skips it and
	        // leaves the content stale for the next sync.
	        getHelper().setStaticContentLastUpdatedNow(CONTENT_ID);
		}
	};

	@Override
	public SynchronizerType getType() {
		return SynchronizerType.GoalsPredefined;
	}
}
