/*
 * Batches webservice actions from several synchronizers into one request and routes each part of
 * the batched response back to the callback that asked for it. addRequest builds a JSON object
 * from the action and name/value pairs and gives it a random hex key not yet used in this batch.
 * createActionsArray stamps that key into each object as "response_key" and returns the array to
 * send. onResultReceived walks the top-level response object, matches each name to a key, and
 * hands the shared JsonReader to that request's callback. After each match it broadcasts progress,
 * tagged with the push flag and sync type.
 */
package com.weltenex.content.sync;

import android.content.Context;
import android.content.SyncResult;
import android.os.RemoteException;
import android.util.Log;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.weltenex.WelteNexApplication;
import com.weltenex.content.UserAccountContent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BulkRequest {
	private final Context context;
	private final SyncResult syncResult;
	private final UserAccountContent.UserAccount userAccount;
	private final boolean push;
	private final int syncType;
	
	private Random rand = new Random();
	/**
	 * Holds every key handed out by this instance; it is never cleared, so keys stay unique across
	 * the whole batch.
	 */
	private Set<String> identifiers = new HashSet<String>();
	private List<BulkRequestData> requests = new ArrayList<BulkRequestData>();
	
	public int getRequestCount() {
		return requests.size();
	}
	
	public BulkRequest(Context context, SyncResult syncResult, UserAccountContent.UserAccount userAccount, boolean push, int syncType) {
		this.context = context;
		this.syncResult = syncResult;
		this.userAccount = userAccount;
		this.push = push;
		this.syncType = syncType;
	}
	
	public static interface BulkResultReceivedCallback {
		public void onResultReceived(JSONObject requestObject, Object tag, JsonReader reader) throws RemoteException;
	}
	
	private String getUnusedIdentifier() {
		String ret = null;
		do {
			// nextInt(Integer.MAX_VALUE) yields 0 to MAX_VALUE-1, so keys are 1 to 8 hex digits,
			// for example 255 gives "ff"; the loop redraws on any collision.
			ret = Integer.toHexString(rand.nextInt(Integer.MAX_VALUE));
		} while (identifiers.contains(ret));
		
		return ret;
	}
	
	public void addRequest(AbstractSynchronizer synchronizer, String action, BulkResultReceivedCallback callback) {
		addRequest(synchronizer, action, (Object[])null, callback, null);
	}
	
	public void addRequest(AbstractSynchronizer synchronizer, String action, Object[] otherParams, BulkResultReceivedCallback callback) {
		addRequest(synchronizer, action, otherParams, callback, null);
	}
	
	public void addRequest(AbstractSynchronizer synchronizer, String action, Object[] otherParams, BulkResultReceivedCallback callback, Object tag) {
		// Tag and otherParams may be null, but the callback is required.
		if (callback == null) throw new IllegalArgumentException("Callback cannot be null. We always care about if we got a result or not");
		
		JSONObject requestObject = new JSONObject();
		try {
			requestObject.put("action", action);
			if (otherParams != null) {
				// Params are read as alternating name/value pairs, with the name taken from
				// toString; an odd trailing element is ignored, for example with length 3 only i=0
				// runs, since the loop stops before i reaches 2.
				for (int i = 0; i < otherParams.length-1; i += 2) {
					requestObject.put(otherParams[i].toString(), otherParams[i+1]);
				}
			}
		
			// The key is reserved only after every put succeeded; on a JSONException the request
			// is logged and dropped, and nothing is added.
			String identifier = getUnusedIdentifier();
			identifiers.add(identifier);
			requests.add(new BulkRequestData(synchronizer, identifier, requestObject, tag, callback));
			Log.i("", "JSON REQUEST: " + requestObject.toString());
		} catch (JSONException e) {
			WelteNexApplication.LogError(e);
			Log.e("", "", e);
		}
	}
	
	protected JSONArray createActionsArray() {
		JSONArray actionsArray = new JSONArray();
		for (BulkRequestData data : requests) {
			JSONObject request = data.requestObject;
			try {
				// This mutates the stored object, so callbacks later receive the request including
				// its response_key; a repeated call just rewrites the same value.
				request.put("response_key", data.identifier);
			} catch (JSONException e) {
				WelteNexApplication.LogError(e);
			}
			actionsArray.put(request);
		}
		return actionsArray;
	}
	
	private static class BulkRequestData {
		public final AbstractSynchronizer synchronizer;
		public final String identifier;
		public final JSONObject requestObject;
		public final Object tag;
		public final BulkResultReceivedCallback callback;
		
		public BulkRequestData(AbstractSynchronizer synchronizer, String identifier, JSONObject requestObject, Object tag, BulkResultReceivedCallback callback) {
			this.synchronizer = synchronizer;
			this.identifier = identifier;
			this.requestObject = requestObject;
			this.tag = tag;
			this.callback = callback;
		}
	}
	
	public void onResultReceived(JsonReader reader) {
		try {
			// progress = 21 + syncsCompleted * 76 / requestsTotal
			int syncsCompleted = 0;
			// Progress runs from 21 up to 97: with 4 requests, after 2 results it is 21 + 2*76/4 =
			// 59, and after all 4 it is 97. The multiplication happens before the integer
			// division.
			int percentsToRunThrough = 76;
			
			// Unmatched names and values a callback leaves unread are not skipped at the point of
			// the name. They reach the non-NAME check below on the next pass, which logs and skips
			// them, so a callback should read exactly its own value.
			reader.beginObject();
			
			while(reader.hasNext()) {
				if (reader.peek() != JsonToken.NAME) {
					WelteNexApplication.LogError("Unexpected json token %s. Skipping...", reader.peek());
					reader.skipValue();
					continue;
				}
				
				String nextName = reader.nextName();
				if ("deviceId".equals(nextName)) {
					reader.skipValue();
					continue;
				}
				
				WelteNexApplication.LogDebug("Next name: %s", nextName);
				// The scan does not break on a match; because keys are unique, at most one request
				// matches a given name.
				for(BulkRequestData data : requests) {
					if (data.identifier.equals(nextName)) {
						long requestStartTime = System.currentTimeMillis();
						if (data.callback != null) {
							data.callback.onResultReceived(data.requestObject, data.tag, reader);
						}
						long requestEndTime = System.currentTimeMillis();
						WelteNexApplication.LogDebug("BulkRequest result for action %s took %.3fs",
								data.requestObject.optString("action"),
								(float)(requestEndTime - requestStartTime) / 1000);
						
						syncsCompleted++;
						// Broadcast phase: 2 while pushing, 3 while pulling
						SyncAdapter.SyncBroadcast.send(
								context,
								21 + (syncsCompleted*percentsToRunThrough/requests.size()),
								syncType,
								(push ? 2 : 3),
								userAccount.id,
								data.synchronizer.getType().toString()
								);	
					}
				}
			}
			
			reader.endObject();
		} catch (RemoteException e) {
			WelteNexApplication.LogError(e);
		} catch (IOException e) {
			syncResult.stats.numIoExceptions++;
			WelteNexApplication.LogError(e);
		}
	}
}
