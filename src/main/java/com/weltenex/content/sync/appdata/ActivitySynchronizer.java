/*
 * Mirrors the server's activity categories and their activities into two local tables, scoped to
 * the signed-in account's partner. pull queues "listActivities2" once the stored update time is
 * more than seven days old, sending that time as a parameter. pullBulkCallback flattens each
 * category and its items into rows, bulk-inserts categories and then activities, and afterwards
 * deletes this partner's rows whose ids were not in the response. Recording the update time last
 * means a response with no category list leaves the content stale for the next pull.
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
import com.weltenex.database.tables.TableActivityArticleCategories;
import com.weltenex.database.tables.TableActivityArticles;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

public class ActivitySynchronizer extends AbstractSynchronizer {
    public static final String CONTENT_ID = "activity_articles";
    /**
     * 60 * 60 * 24 * 7 = 604800 seconds, seven days.
     */
    private static final int SECONDS_BEFORE_STALE = 60 * 60 * 24 * 7;

    private BulkRequest.BulkResultReceivedCallback pullBulkCallback = new BulkRequest.BulkResultReceivedCallback() {
        @Override
        public void onResultReceived(JSONObject params, Object tag, JsonReader result) throws RemoteException {
            final ListActivities2Result gsonObject = getHelper().getGsonObject(result, ListActivities2Result.class);
            // No response or no categories: nothing is written and the update time stays, so the
            // next pull retries.
            if (gsonObject == null || gsonObject.categories == null)
                return;

            // These sets hold every id in this response; the deletes further down keep only rows
            // whose ids are in them.
            final Set<Long> activityCategoriesIds = new HashSet<Long>();
            final Set<Long> activityArticlesIds = new HashSet<Long>();
            final List<ContentValues> categories = new ArrayList<ContentValues>();
            final List<ContentValues> activities = new ArrayList<ContentValues>();
            for(ActivityCategory category : gsonObject.categories){
                ContentValues categoryValue = new ContentValues(5);
                activityCategoriesIds.add(category.id);
                // Each row carries the __sql_insert_or_replace flag so the provider receives it
                // with the values; categories and activities both set it.
                categoryValue.put("__sql_insert_or_replace", true);
                categoryValue.put(BaseColumns._ID, category.id);
                // The partner id stamped on each row is the same value the deletes below filter
                // on, so cleanup only touches this partner's rows.
                categoryValue.put("partner_id", getUserAccount().partnerId);
                categoryValue.put("image_url", category.image_url);
                categoryValue.put("name", category.category);

                categories.add(categoryValue);

                for(Activity activity : category.items){
                    ContentValues activityValue = new ContentValues(9);
                    activityArticlesIds.add(activity.id);
                    activityValue.put("__sql_insert_or_replace", true);
                    activityValue.put(BaseColumns._ID, activity.id);
                    activityValue.put("partner_id", getUserAccount().partnerId);
                    // Links the activity to the category it was nested under in the response.
                    activityValue.put("category_id", category.id);
                    activityValue.put("name", activity.name);
                    activityValue.put("level", activity.level);
                    activityValue.put("tracked_id", activity.tracked_id);
                    // The response's image_url is stored in the image_thumb_url column.
                    activityValue.put("image_thumb_url", activity.image_url);
                    // tracked_min_speed_average from the response is stored as
                    // tracked_minimum_speed_limit.
                    activityValue.put("tracked_minimum_speed_limit", activity.tracked_min_speed_average);

                    activities.add(activityValue);
                }
            }

            // Inserts run before the deletes, so rows present in this response are written first
            // and then kept by the not-in-set filter.
            getProvider().bulkInsert(TableActivityArticleCategories._CONTENT_URI, categories.toArray(new ContentValues[categories.size()]));
            getProvider().bulkInsert(TableActivityArticles._CONTENT_URI, activities.toArray(new ContentValues[activities.size()]));

            // Removes this partner's activities that were missing from the response; rows of other
            // partners are left alone.
            new QueryBuilder(TableActivityArticles._CONTENT_URI)
                    .wherePartnerId(getUserAccount().partnerId)
                    .whereColumnValueNotInSet(BaseColumns._ID, activityArticlesIds)
                    .delete(getProvider());

            new QueryBuilder(TableActivityArticleCategories._CONTENT_URI)
                    .wherePartnerId(getUserAccount().partnerId)
                    .whereColumnValueNotInSet(BaseColumns._ID, activityCategoriesIds)
                    .delete(getProvider());

            // Set only after the inserts and deletes have run; a RemoteException thrown earlier
            // skips it.
            getHelper().setStaticContentLastUpdatedNow(CONTENT_ID);
        }
    };

    public ActivitySynchronizer(Context context, Bundle extras, UserAccountContent.UserAccount acc,
                                ContentProviderClient provider, SyncResult syncResult) {
        super(context, extras, acc, provider, syncResult);
    }

    @Override
    public void push(SyncResult syncResult, final BulkRequest bulkRequest) throws RemoteException {
        // Activities are only pulled; nothing is queued for upload.
        return;
    }

    @Override
    public void pull(SyncResult syncResult, final BulkRequest bulkRequest) throws RemoteException {
        //Here we request a list of activities.
        if (getHelper().staticContentIsOlderThan(CONTENT_ID, SECONDS_BEFORE_STALE)) {
            // The last-update time is sent as the "timestamp_updated_last" parameter and is also
            // given as the request tag; the callback never reads the tag.
            long timestamp_updated_last = getHelper().getStaticContentLastUpdated(CONTENT_ID);
            bulkRequest.addRequest(this, "listActivities2", new Object[]{"timestamp_updated_last", timestamp_updated_last}, pullBulkCallback, timestamp_updated_last);
        }
    }

    @Override
    public SynchronizerType getType() {
        return SynchronizerType.Activities;
    }

    /**
     * Gson shape of the reply: a list of categories, each with its nested activity items.
     */
    private static class ListActivities2Result extends ContentHelper.WebserviceResult{
        public List<ActivityCategory> categories;
    }

    private static class ActivityCategory {
        public long id;
        public String category;
        public String image_url;
        public List<Activity> items;
    }

    /**
     * One activity inside a category; id becomes the row _ID of the activity table.
     */
    private static class Activity {
        public long id;
        public String name;
        public String image_url;
        public int level;
        public long tracked_id;
        public double tracked_min_speed_average;
    }
}
