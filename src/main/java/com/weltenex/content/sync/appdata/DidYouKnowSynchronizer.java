/*
 * Mirrors the server's "did you know" entries into a local table for the signed-in partner. pull
 * queues a "didYouKnow" request once the stored update time is more than seven days old.
 * pullBulkCallback builds one row per entry, each stamped with the partner id, and bulk-inserts
 * them. It then deletes this partner's rows whose ids were not in the response and records the
 * update time. push queues nothing.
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
import com.weltenex.database.tables.TableDidYouKnow;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class DidYouKnowSynchronizer extends AbstractSynchronizer {
    public static final String CONTENT_ID = "did_you_know";
    /**
     * Seven days, 604800 seconds, measured against the update time stored under CONTENT_ID.
     */
    public static final long SECONDS_BEFORE_STALE = TimeUnit.DAYS.toSeconds(7);

    private BulkRequest.BulkResultReceivedCallback pullBulkCallback = new BulkRequest.BulkResultReceivedCallback() {
        @Override
        public void onResultReceived(JSONObject params, Object tag, JsonReader result) throws RemoteException {
            final DidYouKnowResult gsonObject = getHelper().getGsonObject(result, DidYouKnowResult.class);
            // Only a null parse is skipped here; any parsed response goes on to insert, delete and
            // mark the content updated.
            if (gsonObject != null) {
                final Set<Integer> didYouKnowIds = new HashSet<Integer>();
                final List<ContentValues> didYouKnows = new LinkedList<ContentValues>();
                for (DidYouKnow didYouKnow : gsonObject.didYouKnow) {
                    ContentValues articleValue = new ContentValues(5);
                    // Every received id is kept so the delete below spares exactly the entries in
                    // this response.
                    didYouKnowIds.add(didYouKnow.id);
                    // The same __sql_insert_or_replace flag as the other content rows is sent with
                    // each entry.
                    articleValue.put("__sql_insert_or_replace", true);
                    articleValue.put(BaseColumns._ID, didYouKnow.id);
                    articleValue.put("partner_id", getUserAccount().partnerId);
                    articleValue.put("text", didYouKnow.text);
                    articleValue.put("category_type", didYouKnow.category_type);

                    didYouKnows.add(articleValue);
                }

                // Inserting first and deleting afterwards means entries present in the response
                // are never removed by the cleanup.
                getProvider().bulkInsert(TableDidYouKnow._CONTENT_URI, didYouKnows.toArray(new ContentValues[0]));

                // Limited to the current partner, so entries stored for other partners are left
                // alone.
                new QueryBuilder(TableDidYouKnow._CONTENT_URI)
                        .wherePartnerId(getUserAccount().partnerId)
                        .whereColumnValueNotInSet(BaseColumns._ID, didYouKnowIds)
                        .delete(getProvider());

                // Recorded last, after the insert and the delete.
                getHelper().setStaticContentLastUpdatedNow(CONTENT_ID);
            }
        }
    };

    public DidYouKnowSynchronizer(Context context, Bundle extras, UserAccountContent.UserAccount acc,
                                  ContentProviderClient provider, SyncResult syncResult) {
        super(context, extras, acc, provider, syncResult);
    }

    @Override
    public void push(SyncResult syncResult, final BulkRequest bulkRequest) throws RemoteException {
        return;
    }

    @Override
    public void pull(SyncResult syncResult, final BulkRequest bulkRequest) throws RemoteException {
        if (getHelper().staticContentIsOlderThan(CONTENT_ID, SECONDS_BEFORE_STALE)) {
            // The request takes no parameters; the whole list is fetched each time the content is
            // stale.
            bulkRequest.addRequest(this, "didYouKnow", pullBulkCallback);
        }
    }

    @Override
    public SynchronizerType getType() {
        return SynchronizerType.DidYouKnow;
    }

    private static class DidYouKnowResult extends ContentHelper.WebserviceResult {
        public List<DidYouKnow> didYouKnow;
    }

    /**
     * One entry of the reply; id becomes the row _ID, while text and category_type go to columns
     * of the same names.
     */
    private static class DidYouKnow {
        public int id;
        public String text;
        public String category_type;
    }
}
