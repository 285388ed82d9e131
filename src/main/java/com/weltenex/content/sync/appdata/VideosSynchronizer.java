/*
 * Mirrors the server's video catalogue, a four-level hierarchy of types, groups, categories and
 * videos, into local tables for the current partner. pull adds a request to the shared bulk
 * request only when the static-content stamp is more than seven days old. When the response
 * arrives, pullBulkCallback insert-or-replaces each level in turn while collecting the IDs
 * received. It then deletes local rows absent from the response and refreshes the stamp. The
 * private static classes are the Gson shapes of that response.
 */
package com.weltenex.content.sync.appdata;

import android.content.ContentProviderClient;
import android.content.ContentValues;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.RemoteException;

import com.google.gson.stream.JsonReader;
import com.weltenex.content.QueryBuilder;
import com.weltenex.content.UserAccountContent;
import com.weltenex.content.sync.AbstractSynchronizer;
import com.weltenex.content.sync.BulkRequest;
import com.weltenex.content.sync.ContentHelper;
import com.weltenex.content.sync.SynchronizerType;
import com.weltenex.database.tables.TableVideoCategories;
import com.weltenex.database.tables.TableVideoGroups;
import com.weltenex.database.tables.TableVideoTypes;
import com.weltenex.database.tables.TableVideos;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

public class VideosSynchronizer extends AbstractSynchronizer {
    public static final String CONTENT_ID = "videos";
    /**
     * 604800 seconds; once the catalogue is older than this, the next sync requests it again.
     */
    public static final long SECONDS_BEFORE_STALE = 60 * 60 * 24 * 7; //7 days

    public VideosSynchronizer(Context context, Bundle extras, UserAccountContent.UserAccount userAccount, ContentProviderClient provider, SyncResult syncResult) {
        super(context, extras, userAccount, provider, syncResult);
    }

    @Override
    public void push(SyncResult syncResult, BulkRequest bulkRequest) throws RemoteException {

    }

    @Override
    public void pull(SyncResult syncResult, BulkRequest bulkRequest) throws RemoteException {
        // Nothing is requested while the stored catalogue is fresh, so the callback never runs
        // then.
        if (getHelper().staticContentIsOlderThan(CONTENT_ID, SECONDS_BEFORE_STALE)) {
            bulkRequest.addRequest(this, CONTENT_ID, pullBulkCallback);
        }
    }

    /**
     * Runs when the bulk response for CONTENT_ID is read; inserts come before deletions so that
     * the received ID sets are complete before anything is removed.
     */
    private BulkRequest.BulkResultReceivedCallback pullBulkCallback = new BulkRequest.BulkResultReceivedCallback() {

        @Override
        public void onResultReceived(JSONObject requestObject, Object tag, JsonReader reader) throws RemoteException {
            VideosResult result = getHelper().getGsonObject(reader, VideosResult.class);

            // A result without types causes no writes, no deletions and no stamp update.
            if (result != null && result.types != null) {
                // One ID set per level, later used to delete local rows that the response no
                // longer contains.
                Set<Integer> typeIds = new HashSet<Integer>();
                Set<Integer> groupIds = new HashSet<Integer>();
                Set<Integer> categoryIds = new HashSet<Integer>();
                Set<Integer> videoIds = new HashSet<Integer>();
                List<ContentValues> valuesList = new LinkedList<ContentValues>();
                ContentValues values;

                for (Type type : result.types) {
                    typeIds.add(type.id);

                    values = new ContentValues(5);

                    // Marker for the provider to replace an existing row with the same _id instead
                    // of failing on the duplicate.
                    values.put("__sql_insert_or_replace", true);
                    values.put("_id", type.id);
                    values.put("partner_id", getUserAccount().partnerId);
                    values.put("title", type.title);
                    values.put("timestamp_modified", type.timestamp_modified);

                    valuesList.add(values);
                }

                getProvider().bulkInsert(TableVideoTypes._CONTENT_URI, valuesList.toArray(new ContentValues[0]));

                // The same list is reused for each table, so it must be emptied before the next
                // level is added.
                valuesList.clear();

                for (Group group : result.groups) {
                    groupIds.add(group.id);

                    values = new ContentValues(10);

                    values.put("__sql_insert_or_replace", true);
                    values.put("_id", group.id);
                    values.put("partner_id", getUserAccount().partnerId);
                    // The JSON key tid holds the parent type's ID and is stored as type_id.
                    values.put("type_id", group.tid);
                    values.put("title", group.title);
                    values.put("image_url", group.image_url);
                    values.put("thumb_url", group.thumb_url);
                    values.put("web_url", group.web_url);
                    values.put("order_by", group.order_by);
                    values.put("timestamp_modified", group.timestamp_modified);

                    valuesList.add(values);
                }

                getProvider().bulkInsert(TableVideoGroups._CONTENT_URI, valuesList.toArray(new ContentValues[0]));

                valuesList.clear();

                for (Category category : result.categories) {
                    categoryIds.add(category.id);

                    values = new ContentValues(10);

                    values.put("__sql_insert_or_replace", true);
                    values.put("_id", category.id);
                    values.put("partner_id", getUserAccount().partnerId);
                    // gid holds the parent group's ID.
                    values.put("group_id", category.gid);
                    values.put("title", category.title);
                    values.put("text", category.text);
                    values.put("image_url", category.image_url);
                    values.put("thumb_url", category.thumb_url);
                    values.put("order_by", category.order_by);
                    values.put("timestamp_modified", category.timestamp_modified);

                    valuesList.add(values);
                }

                getProvider().bulkInsert(TableVideoCategories._CONTENT_URI, valuesList.toArray(new ContentValues[0]));

                valuesList.clear();

                for (Video video : result.videos) {
                    videoIds.add(video.id);

                    values = new ContentValues(13);

                    values.put("__sql_insert_or_replace", true);
                    values.put("_id", video.id);
                    values.put("partner_id", getUserAccount().partnerId);
                    // cid holds the parent category's ID, and url is stored as video_url.
                    values.put("category_id", video.cid);
                    values.put("title", video.title);
                    values.put("image_url", video.image_url);
                    values.put("thumb_url", video.thumb_url);
                    values.put("video_url", video.url);
                    values.put("text", video.text);
                    values.put("caption", video.caption);
                    values.put("rating", video.rating);
                    values.put("order_by", video.order_by);
                    values.put("timestamp_modified", video.timestamp_modified);

                    valuesList.add(values);
                }

                getProvider().bulkInsert(TableVideos._CONTENT_URI, valuesList.toArray(new ContentValues[0]));

                valuesList.clear();

                // Removes this partner's videos in the received categories whose IDs were not
                // received; videos in other categories are left alone.
                new QueryBuilder(TableVideos._CONTENT_URI).wherePartnerId(getUserAccount().partnerId).whereColumnValueInSet("category_id", categoryIds)
                        .whereColumnValueNotInSet("_id", videoIds).delete(getProvider());

                // Only categories with a group_id are pruned, so rows with a null group_id survive
                // even when absent from the response.
                new QueryBuilder(TableVideoCategories._CONTENT_URI).wherePartnerId(getUserAccount().partnerId).whereColumnNotNull("group_id")
                        .whereColumnValueNotInSet("_id", categoryIds).delete(getProvider());

                // Groups and types are pruned by ID alone within the partner.
                new QueryBuilder(TableVideoGroups._CONTENT_URI).wherePartnerId(getUserAccount().partnerId).whereColumnValueNotInSet("_id", groupIds).delete(getProvider());

                new QueryBuilder(TableVideoTypes._CONTENT_URI).wherePartnerId(getUserAccount().partnerId).whereColumnValueNotInSet("_id", typeIds).delete(getProvider());

                // Refreshed only after every insert and delete has run, so an exception above
                // leaves the catalogue stale and it is requested on the next sync.
                getHelper().setStaticContentLastUpdatedNow(CONTENT_ID);
            }
        }
    };

    @Override
    public SynchronizerType getType() {
        return SynchronizerType.Videos;
    }

    @SuppressWarnings("UnusedDeclaration")
    private static class Type {
        public int id;
        public String title;
        public long timestamp_modified;
    }

    @SuppressWarnings("UnusedDeclaration")
    private static class Group {
        public int id;
        public int tid;
        public String title;
        public String image_url;
        public String thumb_url;
        public String web_url;
        public int order_by;
        public long timestamp_modified;
    }

    @SuppressWarnings("UnusedDeclaration")
    private static class Category {
        public int id;
        public int gid;
        public String title;
        public String text;
        public String image_url;
        public String thumb_url;
        public int order_by;
        public long timestamp_modified;
    }

    @SuppressWarnings("UnusedDeclaration")
    private static class Video {
        public int id;
        public int cid;
        public String title;
        public String image_url;
        public String thumb_url;
        public String url;
        public String text;
        public String caption;
        public double rating;
        public int order_by;
        public long timestamp_modified;
    }

    /**
     * Top-level response; Gson fills the four lists from the matching JSON keys.
     */
    @SuppressWarnings("UnusedDeclaration")
    private static class VideosResult extends ContentHelper.WebserviceResult {
        public List<Type> types;
        public List<Group> groups;
        public List<Category> categories;
        public List<Video> videos;
    }
}
