/*
 * Pulls the partner's routes from the webservice at most once a day, and only when a configuration
 * flag enables it. pull queues a "listRoutes" request carrying the stored last-update time, and
 * the callback passes the parsed result to listRoutesResultReceived. That method writes one row
 * per route and then stores the server's timestamp_updated_last as the new last-update time. Being
 * static and taking the entry point and partner id as arguments, it needs no synchronizer
 * instance. Nothing is pushed.
 */
package com.weltenex.content.sync.appdata;

import android.content.ContentProviderClient;
import android.content.ContentValues;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.RemoteException;

import com.google.gson.stream.JsonReader;
import com.weltenex.config.ApplicationConfiguration;
import com.weltenex.content.QueryBuilder;
import com.weltenex.content.UserAccountContent;
import com.weltenex.content.sync.AbstractSynchronizer;
import com.weltenex.content.sync.BulkRequest;
import com.weltenex.content.sync.ContentHelper;
import com.weltenex.content.sync.SynchronizerType;
import com.weltenex.database.tables.TableRoutes;
import com.selrolor.tools.StringTools;

import java.util.List;

import org.json.JSONObject;

/**
 * The route synchronizer synchronizes routes with the WebService.
 * Data is pulled from the WebService at most once per day.
 *
 */
public class RouteSynchronizer extends AbstractSynchronizer {

	public static final String CONFIG_ENABLE = "sync.routesync.enable";

	public static boolean isEnabled() {
		// Defaults to false, so route sync stays off unless the configuration sets this key.
		return ApplicationConfiguration.getBoolean(CONFIG_ENABLE, false);
	}

	public static final String CONTENT_ID = "routes";

	/**
	 * Routes are only synced once per day.
	 */
	private static final long SECONDS_BEFORE_STALE = 60 * 60 * 24;

	private BulkRequest.BulkResultReceivedCallback pullBulkCallback = new BulkRequest.BulkResultReceivedCallback() {
		@Override
		public void onResultReceived(JSONObject requestObject, Object tag, JsonReader reader) throws RemoteException {
			// A null parse result is passed on unchanged; listRoutesResultReceived then writes
			// nothing.
			listRoutesResultReceived(getHelper().entryPoint, getUserAccount().partnerId, getHelper().getGsonObject(reader, ListRoutesResult.class));
		}
	};

	public RouteSynchronizer(Context context, Bundle extras, UserAccountContent.UserAccount userAccount, ContentProviderClient provider, SyncResult syncResult) {
		super(context, extras, userAccount, provider, syncResult);
	}

	@Override
	public void push(SyncResult syncResult, BulkRequest bulkRequest) throws RemoteException {
	}

	@Override
	public void pull(SyncResult syncResult, BulkRequest bulkRequest) throws RemoteException {
		if (isEnabled() && getHelper().staticContentIsOlderThan(CONTENT_ID, SECONDS_BEFORE_STALE)) {
			// The stored last-update time goes to the server as timestamp_updated_last.
			long timestamp = getHelper().getStaticContentLastUpdated(CONTENT_ID);

			bulkRequest.addRequest(
				this,
				"listRoutes",
				new Object[] {
					"timestamp_updated_last", timestamp
				},
				pullBulkCallback
			);
		}
	}

	public static void listRoutesResultReceived(QueryBuilder.ContentEntryPoint entryPoint, int partnerId, ListRoutesResult result) throws RemoteException {
		// A null or empty route list writes nothing and leaves the last-update time as it was, so
		// the next pull sends the same timestamp again.
		if (result != null && result.routes != null && result.routes.size() != 0) {
			ContentValues[] values = new ContentValues[result.routes.size()];
			int i = 0;
			for(Route r: result.routes) {
				values[i] = new ContentValues(13);
				values[i].put("__sql_insert_or_replace", true);
				values[i].put("remote_id", r.id);
				values[i].put("partner_id", partnerId);
				values[i].put("title", r.title);
				values[i].put("text", r.text);
				// coordinates is read as alternating latitude and longitude: [55.1, 12.3, 55.2,
				// 12.4] gives start 55.1 / 12.3 and point_count 4 / 2 = 2, while all four values
				// are stored as points.
				values[i].put("points", encodeDoubleArrayAsJsonArray(r.coordinates));
				values[i].put("start_latitude", r.coordinates[0]);
				values[i].put("start_longitude", r.coordinates[1]);
				values[i].put("length", r.length);
				values[i].put("point_count", r.coordinates.length / 2);
				values[i].put("creator_id", r.creatorid);
				values[i].put("timestamp_created", r.timestamp_created);
				values[i].put("remote_state", 0);
				i++;
			}

			entryPoint.bulkInsert(TableRoutes._CONTENT_URI, values);

			// The stored time is the server's value, not the device clock; a response without it
			// writes the rows but keeps the old last-update time.
			if (result.timestamp_updated_last != null) {
				ContentHelper.setStaticContentLastUpdated(entryPoint, CONTENT_ID, partnerId, result.timestamp_updated_last.longValue());
			}
		}
	}

	private static String encodeDoubleArrayAsJsonArray(double[] in) {
		// The values are joined with commas inside square brackets to form a JSON array text for
		// the points column.
		return String.format("[%s]", StringTools.Join(in, ","));
	}

	@Override
	public SynchronizerType getType() {
		return SynchronizerType.Routes;
	}
	
	/* ------------------------------------------------------
	 * Result classes
	 * ------------------------------------------------------ */
	public static class ListRoutesResult extends ContentHelper.WebserviceResult {
		public List<Route> routes;
	}

	private static class Route {
		public long id;
		public String title;
		public String text;
		public double[] coordinates;
		public int length;
		public long creatorid;
		public long timestamp_created;
	}
}
