/*
 * Keeps the local activity burn table in step with the server's list of burn choices, each an id,
 * a label and a MET value. pull queues a "burnChoices" request on the shared BulkRequest only when
 * the stored last-update time for CONTENT_ID is more than seven days old. The result arrives in
 * pullBulkCallback, which parses it with Gson, replaces the whole table and records the update
 * time. push adds nothing, so data only comes down from the server.
 */
package com.weltenex.content.sync.appdata;

import android.content.ContentProviderClient;
import android.content.ContentValues;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.RemoteException;
import android.provider.BaseColumns;

import com.google.gson.stream.JsonReader;
import com.weltenex.content.QueryBuilder;
import com.weltenex.content.UserAccountContent;
import com.weltenex.content.sync.AbstractSynchronizer;
import com.weltenex.content.sync.BulkRequest;
import com.weltenex.content.sync.ContentHelper;
import com.weltenex.content.sync.SynchronizerType;
import com.weltenex.database.tables.TableActivityBurn;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class ActivityBurnSynchronizer extends AbstractSynchronizer {
    public static final String CONTENT_ID = "activity_burn";
    /**
     * Seven days, 604800 seconds; pull asks for data only once the stored last-update time is
     * older than this.
     */
    public static final long SECONDS_BEFORE_STALE = TimeUnit.DAYS.toSeconds(7);

    private BulkRequest.BulkResultReceivedCallback pullBulkCallback = new BulkRequest.BulkResultReceivedCallback() {
        @Override
        public void onResultReceived(JSONObject params, Object tag, JsonReader result) throws RemoteException {
            final ActivityBurnResult gsonObject = getHelper().getGsonObject(result, ActivityBurnResult.class);
            // A null parse or a missing list returns before the timestamp is set, so the next pull
            // asks again.
            if (gsonObject == null || gsonObject.list == null)
                return;

            final List<ContentValues> rows = new LinkedList<ContentValues>();
            for (BurnChoice item : gsonObject.list) {
                ContentValues activity = new ContentValues();
                activity.put(BaseColumns._ID, item.id);
                activity.put("label", item.label);
                activity.put("met", item.met);
                rows.add(activity);
            }
            // An empty list leaves the table as it is, yet the update time below still moves, so
            // no new request is made for seven days.
            if (!rows.isEmpty()) {
                // Remove all old stuff
                new QueryBuilder(TableActivityBurn._CONTENT_URI)
                        .ignoreNoIds()
                        .delete(getProvider());

                // Add new stuff
                getProvider().bulkInsert(TableActivityBurn._CONTENT_URI, rows.toArray(new ContentValues[0]));
            }

            // Runs for any parsed response with a list, empty or not, and restarts the staleness
            // window.
            getHelper().setStaticContentLastUpdatedNow(CONTENT_ID);
        }
    };

    public ActivityBurnSynchronizer(Context context, Bundle extras, UserAccountContent.UserAccount acc,
                                    ContentProviderClient provider, SyncResult syncResult) {
        super(context, extras, acc, provider, syncResult);
    }

    @Override
    public void push(SyncResult syncResult, final BulkRequest bulkRequest) throws RemoteException {
        // Burn choices are only pulled; nothing is queued for upload.
        return;
    }

    @Override
    public void pull(SyncResult syncResult, final BulkRequest bulkRequest) throws RemoteException {
        //Here we request the list of burn choices.
        if (getHelper().staticContentIsOlderThan(CONTENT_ID, SECONDS_BEFORE_STALE)) {
            bulkRequest.addRequest(this, "burnChoices", pullBulkCallback);
        }
    }

    @Override
    public SynchronizerType getType() {
        return SynchronizerType.ActivityBurn;
    }

    private static class ActivityBurnResult extends ContentHelper.WebserviceResult {
        public List<BurnChoice> list;
    }

    /**
     * Gson target for one list entry; id becomes the row _ID, while label and met are stored under
     * columns of the same names.
     */
    private static class BurnChoice {
        public int id;
        public String label;
        public float met;
    }
}
