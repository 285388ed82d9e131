/*
 * Keeps the partner's help texts current by calling "listVejledning" with the last stored update
 * time, at most once a week. pull sends that time as a parameter and as the request tag.
 * pullBulkCallback then deletes the entries the reply marks as removed and bulk-inserts the rest,
 * keyed by controller name. It finally stores the server's timestamp_updated_last, which becomes
 * the parameter of the next request.
 */
package com.weltenex.content.sync.appdata;

import android.content.ContentProviderClient;
import android.content.ContentValues;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.RemoteException;

import com.weltenex.content.QueryBuilder;
import com.weltenex.content.UserAccountContent;
import com.weltenex.content.sync.AbstractSynchronizer;
import com.weltenex.content.sync.BulkRequest;
import com.weltenex.content.sync.ContentHelper;
import com.weltenex.content.sync.SynchronizerType;
import com.weltenex.database.tables.TableHelpTexts;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONObject;

public class HelpTextSynchronizer extends AbstractSynchronizer {

	public final static String CONTENT_ID = "help_texts";

	/**
	 * 86400 × 7 = 604800 seconds, one week.
	 */
	private final static int SECONDS_BEFORE_STALE = 86400 * 7;
	
	private static class ListVejledningResult extends ContentHelper.WebserviceResult {

		public List<Vejledning> list;
	}

	private static class Vejledning {

		public String about;
		public String title;
		public String text;
		public long timestamp_created;
		public long timestamp_modified;
		/**
		 * Boxed so that an absent value parses as null; only a non-null value marks the entry as
		 * removed.
		 */
		public Long timestamp_deleted;
	}

	public HelpTextSynchronizer(Context context, Bundle arguments, UserAccountContent.UserAccount userAccount, ContentProviderClient provider, SyncResult result) {

		super (context, arguments, userAccount, provider, result);
	}

	/**
	 * Help texts are static content, so we don't need to upload anything
	 */
	@Override
	public void push(SyncResult result, BulkRequest bulkRequest) throws RemoteException {
		
	}

	@Override
	public void pull(SyncResult result, BulkRequest bulkRequest) throws RemoteException {
		
		if(getHelper().staticContentIsOlderThan(HelpTextSynchronizer.CONTENT_ID, SECONDS_BEFORE_STALE) == false) {
			
			return;
		}
		
		// The stored time is reused as both the request parameter and the request tag.
		long timestamp_updated_last = getHelper().getStaticContentLastUpdated(HelpTextSynchronizer.CONTENT_ID);

		bulkRequest.addRequest(this, "listVejledning"
				, new Object[] {"timestamp_updated_last", timestamp_updated_last}
				, pullBulkCallback
				, timestamp_updated_last);
	}
	
	private BulkRequest.BulkResultReceivedCallback pullBulkCallback = new BulkRequest.BulkResultReceivedCallback () {

		@Override
		public void onResultReceived(JSONObject requestData, Object requestTag, com.google.gson.stream.JsonReader reader) throws RemoteException {
			
			ListVejledningResult object = getHelper().getGsonObject(reader, ListVejledningResult.class);
			// A missing list counts as a failed reply, so neither the rows nor the stored time
			// change.
			if(object == null || object.list == null) {
				
				return;
			}

	        List<ContentValues> helpTexts = new LinkedList<ContentValues>();

	        for (Vejledning vejledning : object.list) {
	            String controller = vejledning.about;

	            // Removed entries are deleted by controller name within the partner and left out
	            // of the insert batch; e.g. three items where one has timestamp_deleted set give
	            // one delete and two inserted rows.
	            if (vejledning.timestamp_deleted != null) {
	                // Help text has been deleted

	                new QueryBuilder(TableHelpTexts._CONTENT_URI)
	                        .wherePartnerId(getUserAccount().partnerId)
	                        .whereColumnEquals("controller_name", controller)
	                        .delete(getProvider());
	                continue;
	            }

	            ContentValues values = new ContentValues(3);
	            values.put("__sql_insert_or_replace", true);
	            values.put("controller_name", controller);
	            values.put("partner_id", getUserAccount().partnerId);
	            values.put("title", vejledning.title);
	            values.put("content", vejledning.text);
	            values.put("timestamp_created", vejledning.timestamp_created);
	            values.put("timestamp_modified", vejledning.timestamp_modified);

	            helpTexts.add(values);
	        }

	        // Still runs when every entry was a deletion, then with an empty array.
	        getProvider().bulkInsert(TableHelpTexts._CONTENT_URI, helpTexts.toArray(new ContentValues[0]));

	        // Stores the time supplied by the reply rather than the current time, and is reached
	        // only after the insert succeeded.
	        getHelper().setStaticContentLastUpdated(CONTENT_ID, object.timestamp_updated_last.longValue());
		}
	};

	@Override
	public SynchronizerType getType() {
		return SynchronizerType.HelpTexts;
	}
}
