/*
 * Pulls per-entity ratings from the webservice and writes them onto existing rows of each entity's
 * content URI. When the ratings content is over twelve hours old, pull queues one bulk "ratings"
 * request per code in the ratings entity list, tagging each with its entity code. The shared
 * callback parses each response, builds one update per nonzero rating keyed on _id, and applies
 * them as one provider batch. Nothing is pushed.
 */
package com.weltenex.content.sync.appdata;

import android.content.ContentProviderClient;
import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.SyncResult;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;

import com.google.gson.stream.JsonReader;
import com.weltenex.content.UserAccountContent;
import com.weltenex.content.entities.EntityContent;
import com.weltenex.content.sync.AbstractSynchronizer;
import com.weltenex.content.sync.BulkRequest;
import com.weltenex.content.sync.ContentHelper;
import com.weltenex.content.sync.SynchronizerType;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class RatingsSynchronizer extends AbstractSynchronizer {
	
	/**
	 * 60 * 60 * 12 = 43200 seconds, the age passed to the staleness check in pull.
	 */
	public static final long SECONDS_BEFORE_STALE = 60 * 60 * 12;	// 12 hours

	public static final String CONTENT_ID = "ratings";
	
	private BulkRequest.BulkResultReceivedCallback pullBulkCallback = new BulkRequest.BulkResultReceivedCallback() {
		// Kept on the callback instance, so the last-updated stamp is written on the first
		// non-null result this synchronizer gets, not once per entity.
		private boolean firstResult = true;
		@Override
		public void onResultReceived(JSONObject requestObject, Object tag, JsonReader reader) throws RemoteException {
			RatingsResult result = getHelper().getGsonObject(reader, RatingsResult.class);
			
			if (result != null) {
				if (firstResult) {
					firstResult = false;
					getHelper().setStaticContentLastUpdatedNow(CONTENT_ID);
				}
				// The tag is the boxed entity code given to addRequest in pull, which picks the
				// URI these updates target.
				int entityCode = (Integer) tag;
				Uri uri = EntityContent.getEntityUri(entityCode);
				
				ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
				
				for(Rating rating: result.ratings) {
					// A zero rating produces no operation, so that row keeps its stored rating.
					if (rating.rating != 0) {
						ContentValues values = new ContentValues(8);
						values.put("rating", rating.rating);
						
						ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(uri);
						// Only the row whose _id equals the remote id is touched; with no such row
						// the update changes nothing.
						builder.withSelection(String.format("%s=?", "_id"), new String[] { Long.toString(rating.id) });
						builder.withValue("rating", rating.rating);

						operations.add(builder.build());
					}
				}
				
				// A failed batch is logged and not rethrown, so responses for the other entity
				// codes are still handled.
				try {
					getProvider().applyBatch(operations);
				} catch (OperationApplicationException ex) {
					logError(ex);
				}
			}
		}
	};

	public RatingsSynchronizer(Context context, Bundle extras, UserAccountContent.UserAccount userAccount, ContentProviderClient provider, SyncResult syncResult) {
		super(context, extras, userAccount, provider, syncResult);
	}

	@Override
	public void push(SyncResult syncResult, BulkRequest bulkRequest) throws RemoteException {
		// No content to push
	}
	
	@Override
	public void pull(SyncResult syncResult, BulkRequest bulkRequest) throws RemoteException {
		// When the stored time is newer than the stale interval, pull queues nothing and the
		// callback never runs.
		if (getHelper().staticContentIsOlderThan(CONTENT_ID, SECONDS_BEFORE_STALE)) {		
			for(int entityCode: EntityContent._ENTITY_CODES_RATINGS){ 
				bulkRequest.addRequest(
					this, 
					"ratings", 
					new Object[] {
						"entitycode", entityCode,
					}, 
					pullBulkCallback,
					entityCode
				);
			}
		}
	}

	@Override
	public SynchronizerType getType() {
		return SynchronizerType.Ratings;
	}
	
	/* ------------------------------------------------------
	 * Result classes
	 * ------------------------------------------------------ */
	private static class RatingsResult extends ContentHelper.WebserviceResult {
		public List<Rating> ratings;
	}
	
	private static class Rating {
		public long id;
		public double rating;
	}
}
