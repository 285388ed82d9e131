/*
 * Uploads routes the current user created that are marked dirty, but only while route sync is
 * enabled. Each route gets its own "uploadRoute" call in the bulk request. Each call carries its
 * route as the tag, so the callback knows which local row to delete once the server reports
 * success. Before that, the reply is handed to RouteSynchronizer to parse any routes it contains.
 * pull queues nothing.
 */
package com.weltenex.content.sync.userdata;

import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SyncResult;
import android.database.Cursor;
import android.os.Bundle;
import android.os.RemoteException;

import com.google.gson.stream.JsonReader;
import com.weltenex.content.QueryBuilder;
import com.weltenex.content.UserAccountContent;
import com.weltenex.content.sync.AbstractSynchronizer;
import com.weltenex.content.sync.BulkRequest;
import com.weltenex.content.sync.SynchronizerType;
import com.weltenex.content.sync.appdata.RouteSynchronizer;
import com.weltenex.database.tables.TableRoutes;
import com.weltenex.modules.route.RouteContent;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserRouteSynchronizer extends AbstractSynchronizer {

	/**
	 * Adds a success flag to the route-listing result, so one upload reply both reports the upload
	 * outcome and can carry routes.
	 */
	private static class UploadRouteResult extends RouteSynchronizer.ListRoutesResult {
		public boolean success;
	}
	
	private BulkRequest.BulkResultReceivedCallback pushBulkCallback = new BulkRequest.BulkResultReceivedCallback() {
		@Override
		public void onResultReceived(JSONObject requestObject, Object tag, JsonReader reader) throws RemoteException {
			UploadRouteResult result = getHelper().getGsonObject(reader, UploadRouteResult.class);
			
			//parse partial or full route array
			RouteSynchronizer.listRoutesResultReceived(getHelper().entryPoint, getUserAccount().partnerId, result);

			// A null result or a false success leaves the local row as it is, so it matches the
			// dirty query again on the next push.
			if(result != null) {
				if(result.success) {
					//now delete local copy of route
					RouteContent.Route route = (RouteContent.Route)tag;

					// Deletes by the local id of the route passed as the tag in push, not by its
					// remote id.
					new QueryBuilder(TableRoutes._CONTENT_URI)
						.whereId(route.id)
						.delete(getProvider());
				}
			}
		}
	};
	
	public UserRouteSynchronizer(Context context, Bundle extras, UserAccountContent.UserAccount userAccount, ContentProviderClient provider, SyncResult syncResult) {
		super(context, extras, userAccount, provider, syncResult);
	}

	@Override
	public void push(SyncResult syncResult, BulkRequest bulkRequest) throws RemoteException {
		if(RouteSynchronizer.isEnabled()) {
			//TODO: Chunk pushes
			//TODO: Make tidier/unified
			Cursor c = new QueryBuilder(TableRoutes._CONTENT_URI)
				.select(TableRoutes._ALL_FIELDS)
				.wherePartnerId(getUserAccount().partnerId)
				.whereColumnEquals("creator_id", getUserAccount().id)
				.whereRemoteStateDirty()
				.query(getProvider());

			while(c.moveToNext()) {
				// The last update time of the static "routes" content is sent with each upload.
				long timestamp_updated_last = getHelper().getStaticContentLastUpdated("routes");
				
				RouteContent.Route route = RouteContent.Route.fromCursor(c);
				// Points are flattened in order as latitude, longitude pairs; e.g. two points give
				// [lat0, lon0, lat1, lon1].
				JSONArray coordinates = new JSONArray();
				for(int i = 0; i < route.points.length; i++) {
					try {
						coordinates.put(route.points[i].latitude);
						coordinates.put(route.points[i].longitude);
					} catch (JSONException je) {
						//continue
					}
				}

				// The route is passed as the tag so pushBulkCallback can delete its local row
				// after a successful upload.
				bulkRequest.addRequest(this, "uploadRoute",
					new Object[] { 
						"id", route.remoteId,
						"title", route.title,
						"text", route.text,
						"coordinates", coordinates,
						"timestamp_updated_last", timestamp_updated_last
					}, pushBulkCallback, route);				
			}
			// Reached only after every dirty route has been queued; when sync is disabled no
			// cursor is opened.
			c.close();
		}
	}

	/**
	 * Nothing is requested here; route data from the server arrives only in upload replies.
	 */
	@Override
	public void pull(SyncResult syncResult, BulkRequest bulkRequest) throws RemoteException {
	}

	@Override
	public SynchronizerType getType() {
		return SynchronizerType.UserRoutes;
	}

}
