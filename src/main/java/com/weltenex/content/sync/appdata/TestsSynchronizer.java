/*
 * Fetches the partner's test list straight from the webservice after the bulk phase and stores it
 * in two tables. When the stored copy is over three days old, pullAfterBulk calls "listTests",
 * deletes the partner's test rows and bulk inserts one row per test with its full JSON. It then
 * makes sure the Motion quiz category exists and writes a quiz row per test under that category,
 * so each test is also listed as a quiz. The content is stamped as updated after each of the two
 * stages.
 */
package com.weltenex.content.sync.appdata;

import android.content.ContentProviderClient;
import android.content.ContentValues;
import android.content.Context;
import android.content.SyncResult;
import android.database.Cursor;
import android.os.Bundle;
import android.os.RemoteException;

import com.weltenex.content.QueryBuilder;
import com.weltenex.content.UserAccountContent;
import com.weltenex.content.sync.AbstractSynchronizer;
import com.weltenex.content.sync.BulkRequest;
import com.weltenex.content.sync.SynchronizerType;
import com.weltenex.database.tables.TableQuizCategories;
import com.weltenex.database.tables.TableQuizzes;
import com.weltenex.database.tables.TableTestsTests;
import com.weltenex.modules.tests.TestsContent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class TestsSynchronizer extends AbstractSynchronizer {
	
	/**
	 * 60 * 60 * 24 * 3 = 259200 seconds.
	 */
	public static final long SECONDS_BEFORE_STALE = 60 * 60 * 24 * 3;	// 3 days
	
	public static final String CONTENT_ID = "tests_tests";

	public TestsSynchronizer(Context context, Bundle extras, UserAccountContent.UserAccount userAccount, ContentProviderClient provider, SyncResult syncResult) {
		super(context, extras, userAccount, provider, syncResult);
	}

	@Override
	public void push(SyncResult syncResult, BulkRequest bulkRequest) throws RemoteException {}
	
	@Override
	public void pull(SyncResult syncResult, BulkRequest bulkRequest) throws RemoteException {}

	@Override
	public void pullAfterBulk(SyncResult syncResult) throws RemoteException {
		if (getHelper().staticContentIsOlderThan(CONTENT_ID, SECONDS_BEFORE_STALE)) {
			// Called directly here, since pull queues no bulk request; a null result leaves every
			// table and the stamp unchanged.
			JSONObject resultObject = callWebservice(syncResult, "listTests");
			if (resultObject != null) {
				JSONArray tests = resultObject.optJSONArray("tests");
				
				ContentValues[] values = new ContentValues[tests.length()];
				for(int i = 0; i < tests.length(); i++) {
					JSONObject test = tests.optJSONObject(i);
					
					ContentValues v = new ContentValues();
					// The org.json opt getters give 0 or an empty string for missing keys instead
					// of throwing.
					v.put("_id", test.optInt("id"));
					v.put("partner_id", getUserAccount().partnerId);
					v.put("title", test.optString("title"));
					v.put("image_url", test.optString("image_url"));
					v.put("thumb_url", test.optString("thumb_url"));
					v.put("timestamp_modified", test.optLong("timestamp_modified"));
					v.put("json", test.toString());
					
					values[i] = v;
				}

				// All of this partner's test rows are removed before the insert, so tests gone
				// from the server disappear locally; other partners' rows stay.
				new QueryBuilder(TableTestsTests._CONTENT_URI)
					.wherePartnerId(getUserAccount().partnerId)
					.delete(getProvider());
				
				getProvider().bulkInsert(TableTestsTests._CONTENT_URI, values);

				getHelper().setStaticContentLastUpdatedNow(CONTENT_ID);

				// Insert category, if needed
				int testsMotionCategoryId = TestsContent.getTestsMotionCategoryId(getUserAccount().partnerId);
				Cursor c = new QueryBuilder(TableQuizCategories._CONTENT_URI)
					.wherePartnerId(getUserAccount().partnerId)
					.select("_id")
					.whereId((long) testsMotionCategoryId)
					.query(getProvider());
				// Inserted only when absent, so repeated syncs keep a single category row.
				if (c.getCount() == 0) {
					ContentValues v = new ContentValues(4);
					v.put("_id", testsMotionCategoryId);
					v.put("partner_id", getUserAccount().partnerId);
					v.put("image_url", "");
					v.put("name", "Motion");
					v.put("type", "TEST");
					getProvider().insert(TableQuizCategories._CONTENT_URI, v);
				}
				c.close();
				
				// Tests are stored in a different table, so a quiz entry is inserted for each test
				List<ContentValues> newQuizzes = new ArrayList<ContentValues>();
				for(int i = 0; i < tests.length(); i++) {
					JSONObject test = tests.optJSONObject(i);
					
					ContentValues v = new ContentValues(10);

					// The quiz id comes from the partner id and the test id together, so a test
					// writes to the same quiz _id on every sync.
					int quizId = TestsContent.getTestsMotionId(getUserAccount().partnerId, test.optInt("id"));

					v.put("__sql_insert_or_replace", true);
					v.put("_id", quizId);
					v.put("partner_id", getUserAccount().partnerId);
					v.put("categoryId", testsMotionCategoryId);
					v.put("title", test.optString("title"));
					// The quiz row takes the test's thumbnail as its image, with an empty intro
					// and a rating of zero.
					v.put("image_url", test.optString("thumb_url"));
					v.put("timestamp_modified", test.optLong("timestamp_modified"));
					v.put("type", "TEST");
					v.put("intro", "");
					v.put("rating", 0);
					newQuizzes.add(v);
				}
				getProvider().bulkInsert(TableQuizzes._CONTENT_URI, newQuizzes.toArray(new ContentValues[0]));

				getHelper().setStaticContentLastUpdatedNow(CONTENT_ID);
			}
		}
	}

	@Override
	public SynchronizerType getType() {
		return SynchronizerType.Tests;
	}
}
