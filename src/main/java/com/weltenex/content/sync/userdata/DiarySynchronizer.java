/*
 * Keeps the signed-in user's diary rows in the local provider in step with a webservice, in two
 * bulk-request phases. push walks locally dirty rows oldest first, turns each remote_state into a
 * "diaryUpdate" create, update or delete call, and attaches a PushData tag that pushBulkCallback
 * uses to mark the local row clean or delete it. pull queues a "diaryList" call when a pull is
 * requested or the stored data is more than a day old. pullBulkCallback then deletes, updates or
 * bulk-inserts rows and stores the server's last-updated timestamp under CONTENT_ID, the same key
 * that push reads for create requests.
 */
package com.weltenex.content.sync.userdata;

import android.content.ContentProviderClient;
import android.content.ContentValues;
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
import com.weltenex.content.sync.ContentHelper;
import com.weltenex.content.sync.SynchronizerType;
import com.weltenex.database.tables.TableDiary;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Synchronizer for diary data.
 */
public class DiarySynchronizer extends AbstractSynchronizer {
    /**
     * Key under which the helper stores and checks the last-updated timestamp for diary content.
     */
    private static final String CONTENT_ID = "diary";
        
    /**
     * The number of seconds after which diary data is no longer current and should be
     * retrieved again from the server.
     */
    private static final int SECONDS_BEFORE_STALE = 86400;
    
    /**
     * A class storing information about what was pushed to a webservice
     * so the callback can update or delete the matching local row.
     */
    private static class PushData {
        /**
         * Local _id of the entry.
         */
        public final long localId;
        
        /**
         * Type of operation (create, update or delete).
         */
        public final PushType type;
        
        /**
         * Timestamp of entry creation.
         */
        public final long timestamp_created;
        
        /**
         * @param localId
         * @param type
         * @param timestamp_created
         */
        public PushData(final long localId, final PushType type, final long timestamp_created) {
            this.localId = localId;
            this.type = type;
            this.timestamp_created = timestamp_created;
        }
    }
    
    /**
     * Each value matches one remote_state code handled in push: Create for 1, Update for 2, Delete
     * for 4.
     */
    private static enum PushType {
        Create, Update, Delete
    }
    
    /**
     * JSON result entries.
     */
    private static class DiaryEntry {
        /**
         * Server-side id, which is stored locally in the remote_id column and used to address the
         * entry in later updates and deletes.
         */
        public long id;
        public String text;
        public long timestamp_created;
        public long timestamp_modified;
        /**
         * Null for a live entry; any non-null value makes pullBulkCallback delete the local row
         * with this remote_id.
         */
        public Long timestamp_deleted = null;
        
        @Override
        public String toString() {
            return String.format("DiaryEntry #%d: %s (%d)", id, text, timestamp_created);
        }
    }
    /**
     * Gson target for both callbacks; its inherited timestamp_updated_last is what
     * pullBulkCallback stores after a pull.
     */
    private static class DiaryListResult extends ContentHelper.WebserviceResult {
        /**
         * When the list is missing, both callbacks return without touching the local table.
         */
        public List<DiaryEntry> diary;
    }
    
    /**
     * @see com.weltenex.content.sync.AbstractSynchronizer#push(android.content.SyncResult, com.weltenex.content.sync.BulkRequest)
     */
    @Override
    public void push(final SyncResult syncResult, final BulkRequest bulkRequest) throws RemoteException {
        // Read once before the loop and sent only with create requests.
        final long timestamp_updated_last = getHelper().getUserContentLastUpdated(CONTENT_ID);
        // Update and delete requests carry this constant as timestamp_updated_last instead of the
        // stored value.
        long timestamp_in_future = 2000000000000L;
                
        // Only this user's rows with a pending local change are selected, ordered by creation
        // time, so requests are added to the bulk oldest first.
        final Cursor entriesCursor = new QueryBuilder(TableDiary._CONTENT_URI)
                                    .select(TableDiary._ALL_FIELDS)
                                    .whereUserId(getUserAccount().id)
                                    .whereRemoteStateDirty()
                                    .orderBy(String.format("%s ASC", "timestamp_created"))
                                    .query(getProvider());
        
        // Each dirty row produces at most one request.
        while (entriesCursor.moveToNext()) {
            final long timestamp_created = entriesCursor.getLong(entriesCursor.getColumnIndex("timestamp_created"));
            final long localId = entriesCursor.getLong(entriesCursor.getColumnIndex("_id"));
            
            // A HashMap is used, so the order of the key/value pairs in the flattened array is
            // unspecified.
            final Map<String, Object> requestParams = new HashMap<String, Object>();
            // default to a future date; create overwrites it with the stored last-updated timestamp
            requestParams.put("timestamp_updated_last", timestamp_in_future);
            
            String operation = null;
            
            // passed as tag so the callback knows which local entry and operation the result belongs to
            PushData pushData = null;
            
            // Any remote_state other than 1, 2 or 4 leaves operation null, so no request is added
            // for that row and it stays dirty.
            switch (entriesCursor.getInt(entriesCursor.getColumnIndex("remote_state"))) {
            case 1:
                // remote diary item created
                operation = "create";
                requestParams.put("text", entriesCursor.getString(entriesCursor.getColumnIndex("text")));
                // Replaces the future default put above, so only creates send the stored
                // last-updated timestamp.
                requestParams.put("timestamp_updated_last", timestamp_updated_last);
                requestParams.put("timestamp_created", timestamp_created);
                pushData = new PushData(localId, PushType.Create, timestamp_created);
                break;
            case 2:
                // remote diary item modified
                operation = "update";
                requestParams.put("text", entriesCursor.getString(entriesCursor.getColumnIndex("text")));
                // Update and delete address the server entry by the remote_id saved when an
                // earlier create or pull succeeded.
                requestParams.put("id", entriesCursor.getLong(entriesCursor.getColumnIndex("remote_id")));
                // timestamp_created is recorded for every type but is only read by the Create
                // branch of the callback.
                pushData = new PushData(localId, PushType.Update, timestamp_created);
                break;
            case 4:
                // remote diary item deleted
                operation = "delete";
                requestParams.put("id", entriesCursor.getLong(entriesCursor.getColumnIndex("remote_id")));
                pushData = new PushData(localId, PushType.Delete, timestamp_created);
                break;
            }

            if(operation != null) {
                requestParams.put("operation", operation);
            
                // Flattens the map into alternating key, value slots; a delete, for example, has
                // three pairs (timestamp_updated_last, id, operation) and so yields an array of
                // six.
                final Object[] requestParamsArray = new Object[requestParams.size() * 2];
                int index = 0;
                for(final Map.Entry<String, Object> entry : requestParams.entrySet()) {
                    requestParamsArray[index] = entry.getKey();
                    requestParamsArray[index + 1] = entry.getValue();

                    index += 2;
                }
                
                // The PushData tag is handed back unchanged to pushBulkCallback with this
                // request's result.
                bulkRequest.addRequest(this, "diaryUpdate", requestParamsArray, pushBulkCallback, pushData);
            }
        }
        
        entriesCursor.close();
    }
    
    /**
     * Handles the results of pushed diary entries.
     */
    private final BulkRequest.BulkResultReceivedCallback pushBulkCallback = new BulkRequest.BulkResultReceivedCallback() {
        @Override
        public void onResultReceived(final JSONObject requestObject, final Object tag, final JsonReader results) throws RemoteException {
            // If parsing yields no list, the row keeps its remote_state and is sent again on the
            // next push.
            final DiaryListResult diaryListResult = getHelper().getGsonObject(results, DiaryListResult.class);
            if(diaryListResult == null || diaryListResult.diary == null)
                return;
            
            // data was stored in tag
            final PushData pushData = (PushData)tag;
            
            logDebug("pushBulkCallback diary: %s %d, result: %d", pushData.type, pushData.localId, diaryListResult.diary.size());
            for(final DiaryEntry entry : diaryListResult.diary) {
                logDebug("pushBulkCallback diary entries: %d %s", entry.id, entry.text);
            }
            // query for the local entry that was pushed
            final QueryBuilder builder = new QueryBuilder(TableDiary._CONTENT_URI)
                                            .whereUserId(getUserAccount().id)
                                            .whereId(pushData.localId);

            // The tag's type decides how the single pushed local row, selected by its _id and
            // user, is settled.
            switch(pushData.type) {
                case Create:
                    // just look at entries that were created from the local value +/- 10 seconds
                    for(final DiaryEntry serverDiaryEntry : diaryListResult.diary) {
                        // The server response carries no link to the local row, so any returned
                        // entry created within 10 of the local timestamp is taken as the match.
                        // With a local value of 1000, server values 990 to 1010 match and 1011
                        // does not. If nothing matches, the row stays in state 1 and is sent as a
                        // create again; several matches rewrite the same row, and the last one
                        // wins.
                        if(serverDiaryEntry.timestamp_created - 10L <= pushData.timestamp_created &&
                           serverDiaryEntry.timestamp_created + 10L >= pushData.timestamp_created) {
                            final ContentValues values = new ContentValues(2);
                            values.put("remote_id", serverDiaryEntry.id);
                            // State 0 marks the row clean, which is also the state
                            // pullBulkCallback requires before it overwrites a row.
                            values.put("remote_state", 0);
                            builder.update(getProvider(), values);
                        }
                    }
                    break;
                case Update:
                    // result OK, set remotestate in local store to OK
                    final ContentValues values = new ContentValues(1);
                    // The server id is already stored for updates, so only the state is reset.
                    values.put("remote_state", 0);
                    builder.update(getProvider(), values);
                    break;
                case Delete:
                    // delete locally
                    builder.delete(getProvider());
                    break;
            }
        }
    };

    /**
     * @see com.weltenex.content.sync.AbstractSynchronizer#pushAfterBulk(android.content.SyncResult)
     */
    @Override
    public void pushAfterBulk(final SyncResult syncResult) throws RemoteException {
        // No diary-specific work follows the bulk; the base behaviour is kept.
        super.pushAfterBulk(syncResult);
    }
    
    /**
     * @see com.weltenex.content.sync.AbstractSynchronizer#pull(android.content.SyncResult, com.weltenex.content.sync.BulkRequest)
     */
    @Override
    public void pull(final SyncResult syncResult, final BulkRequest bulkRequest) throws RemoteException {
        // only pull if requested or if the stored data is older than SECONDS_BEFORE_STALE
        if(shouldPull() || getHelper().userContentIsOlderThan(CONTENT_ID, SECONDS_BEFORE_STALE)) {
            // The request sends the stored last-updated timestamp, and pullBulkCallback replaces
            // it with the server's value once the result is handled.
            bulkRequest.addRequest(this,
                    "diaryList",
                    new Object[] { 
                        "timestamp_updated_last", getHelper().getUserContentLastUpdated(CONTENT_ID)
                    },
                    pullBulkCallback);
        }
    }
    
    /**
     * Called for all current data.
     */
    private final BulkRequest.BulkResultReceivedCallback pullBulkCallback = new BulkRequest.BulkResultReceivedCallback() {
        @Override
        public void onResultReceived(final JSONObject requestObject, final Object tag, final JsonReader results) throws RemoteException {
            final DiaryListResult diaryListResult = getHelper().getGsonObject(results, DiaryListResult.class);
            if(diaryListResult == null || diaryListResult.diary == null)
                return;
            
            // New entries are collected here so they can be written in one bulkInsert call instead
            // of one insert per entry.
            List<ContentValues> messageValues = new LinkedList<ContentValues>();
            
            for(final DiaryEntry entry : diaryListResult.diary) {
                
                // Deletion matches on remote_id alone, so a local row is removed even if it has
                // unpushed edits.
                if(entry.timestamp_deleted != null) {
                    // delete entry
                    new QueryBuilder(TableDiary._CONTENT_URI)
                        .whereUserId(getUserAccount().id)
                        .whereColumnEquals("remote_id", entry.id)
                        .delete(getProvider());
                }
                else {
                    final ContentValues values = new ContentValues(6);
                    
                    values.put("user_id", getUserAccount().id);
                    values.put("remote_id", entry.id);
                    values.put("timestamp_created", entry.timestamp_created);
                    values.put("text", entry.text);
                    values.put("timestamp_modified", entry.timestamp_modified);
                    // The update below touches only rows with remote_state 0, so a row with a
                    // pending local change keeps its local text and is pushed later instead of
                    // being overwritten.
                    values.put("remote_state", 0);
                    
                    // try updating any existing entry and record whether it was updated
                    final int updatedCount = new QueryBuilder(TableDiary._CONTENT_URI)
                                                .whereUserId(getUserAccount().id)
                                                .whereColumnEquals("remote_id", entry.id)
                                                .whereRemoteStateEquals(0)
                                                .update(getProvider(), values);
                    
                    // if it wasn't updated and has no row with a pending local change, then the
                    // entry doesn't currently exist locally yet
                    if(updatedCount == 0 && new QueryBuilder(TableDiary._CONTENT_URI)
                                                .whereUserId(getUserAccount().id)
                                                .whereColumnEquals("remote_id", entry.id)
                                                .queryCount(getProvider()) == 0) {
                        // Only entries with no row for this remote_id in any state are inserted.
                        // An existing dirty row gives updatedCount 0 but a count of 1, so it is
                        // neither updated nor duplicated.
                        messageValues.add(values);
                    }
                }
            }
            
            // Skips the provider call when every entry was an update, a skip or a delete.
            if(messageValues.size() > 0) {
                getProvider().bulkInsert(TableDiary._CONTENT_URI, messageValues.toArray(new ContentValues[0]));
            }
            
            // Stored even when the list was empty, which resets the staleness check that pull
            // relies on.
            getHelper().setUserContentLastUpdated(CONTENT_ID, diaryListResult.timestamp_updated_last);
        }
    };
    
    /**
     * Constructor
     */
    public DiarySynchronizer(final Context context,
            final Bundle extras,
            final UserAccountContent.UserAccount userAccount,
            final ContentProviderClient provider,
            final SyncResult syncResult) {
        // All wiring to context, account, provider and sync result is kept by the base class.
        super(context, extras, userAccount, provider, syncResult);
    }

    /**
     * @see com.weltenex.content.sync.AbstractSynchronizer#getType()
     */
    @Override
    public SynchronizerType getType() {
        // Identifies this synchronizer as the diary one to callers that dispatch on type.
        return SynchronizerType.Diary;
    }

}
