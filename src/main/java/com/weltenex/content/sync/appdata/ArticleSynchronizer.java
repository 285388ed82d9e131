/*
 * Fetches article groups, categories and articles from the server and mirrors them into three
 * local tables for the signed-in partner. pull can be switched off by configuration; otherwise,
 * once the stored update time is more than seven days old, it queues "articlesExtended",
 * "articles", or both, all sharing one callback. pullBulkCallback turns each category into a
 * category row, at most one group row for each group id, and one row for each article. It
 * bulk-inserts groups, categories and articles, then deletes this partner's rows whose ids are not
 * in the id sets. The id sets are instance fields shared by every callback this synchronizer
 * receives.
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
import com.weltenex.WelteNexApplication;
import com.weltenex.config.ApplicationConfiguration;
import com.weltenex.content.QueryBuilder;
import com.weltenex.content.UserAccountContent;
import com.weltenex.content.sync.AbstractSynchronizer;
import com.weltenex.content.sync.BulkRequest;
import com.weltenex.content.sync.ContentHelper;
import com.weltenex.content.sync.SynchronizerType;
import com.weltenex.database.tables.TableVidenOmArticleCategories;
import com.weltenex.database.tables.TableVidenOmArticleGroups;
import com.weltenex.database.tables.TableVidenOmArticles;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class ArticleSynchronizer extends AbstractSynchronizer {
    public static final String CONTENT_ID = "articles";
    public static final long SECONDS_BEFORE_STALE = TimeUnit.DAYS.toSeconds(7);

    public static final String CONFIG_DISABLE = "sync.articles.disable";
    public static final String CONFIG_USE_EXTENDED_WEBSERVICE = "sync.articles.extended";

    /**
     * Reads the "sync.articles.extended" setting, defaulting to true when it is not set.
     */
    public static boolean useExtendedWebservice() {
        return ApplicationConfiguration.getBoolean(CONFIG_USE_EXTENDED_WEBSERVICE, true);
    }

    /**
     * Kept as fields rather than locals, these sets grow across every callback on this instance.
     * When pull queues both requests, the deletes after the later result still keep ids inserted
     * from the earlier one.
     */
    private Set<Integer> mCategoryIds = new HashSet<>();
    private Set<Long> mArticleIds = new HashSet<>();
    private Set<Integer> mGroupIds = new HashSet<>();

    private BulkRequest.BulkResultReceivedCallback pullBulkCallback = new BulkRequest.BulkResultReceivedCallback() {
        @Override
        public void onResultReceived(JSONObject params, Object tag, JsonReader result) throws RemoteException {
            final ArticleResult gsonObject = getHelper().getGsonObject(result, ArticleResult.class);
            // A null response, or one without a categories list such as an error reply, changes
            // nothing and keeps the old staleness timestamp.
            if (gsonObject != null && gsonObject.categories != null) {
                final List<ContentValues> groups = new LinkedList<>();
                final List<ContentValues> newCategoryValues = new LinkedList<>();
                final List<ContentValues> newArticleValues = new LinkedList<>();
                for (Category category : gsonObject.categories) {
                    // Only a starting capacity for the map; it holds eight values.
                    ContentValues cv = new ContentValues(2 + 17 + 36 + 21);
                    int categoryId = category.id;
                    mCategoryIds.add(categoryId);

                    cv.put("__sql_insert_or_replace", true);
                    cv.put(BaseColumns._ID, categoryId);
                    cv.put("partner_id", getUserAccount().partnerId);
                    cv.put("name", category.category);
                    cv.put("image_url", category.image_url);
                    cv.put("order_by", category.order_by);
                    // groupid is an Integer and may be null, in which case group_id is stored as
                    // null and no group row is built.
                    cv.put("group_id", category.groupid);
                    cv.put("type", category.category_type);

                    newCategoryValues.add(cv);

                    // A group row is built only the first time its id is seen on this instance, so
                    // its name comes from the first category carrying that group. For example,
                    // categories 4 and 9 both in group 2 give one group row named from category
                    // 4's group_type.
                    if (category.groupid != null && mGroupIds.contains(category.groupid) == false) {
                        mGroupIds.add(category.groupid);
                        ContentValues cvGroup = new ContentValues(4);
                        cvGroup.put("__sql_insert_or_replace", true);
                        cvGroup.put(BaseColumns._ID, category.groupid);
                        cvGroup.put("partner_id", getUserAccount().partnerId);
                        cvGroup.put("name", category.group_type);

                        groups.add(cvGroup);
                    }

                    // Article rows reuse cv, whose category row is already in newCategoryValues,
                    // so a fresh map is made for each article.
                    for (Article article : category.articles) {
                        cv = new ContentValues(9);
                        long articleId = article.id;
                        mArticleIds.add(articleId);

                        cv.put("__sql_insert_or_replace", true);
                        cv.put(BaseColumns._ID, articleId);
                        cv.put("partner_id", getUserAccount().partnerId);
                        // Ties the article to its enclosing category via the "categoryId" column.
                        cv.put("categoryId", categoryId);
                        cv.put("title", article.title);
                        cv.put("text", article.text);
                        cv.put("link", article.link);
                        cv.put("image_url", article.image_url);
                        cv.put("timestamp_modified", article.timestamp_modified);
                        cv.put("rating", article.rating);
                        cv.put("order_priority", article.order_by);
                        // The links list is stored as one JSON string; when it is absent, the
                        // "links" key is left out of the values.
                        if (article.links != null) {
                            String jsonLinks = getHelper().getJsonString(article.links);
                            cv.put("links", jsonLinks);
                        }

                        newArticleValues.add(cv);
                    }
                }

                // Parents are inserted before children: groups, then categories, then articles,
                // and all of them before any delete.
                getProvider().bulkInsert(TableVidenOmArticleGroups._CONTENT_URI, groups.toArray(new ContentValues[groups.size()]));
                getProvider().bulkInsert(TableVidenOmArticleCategories._CONTENT_URI, newCategoryValues.toArray(new ContentValues[newCategoryValues.size()]));
                getProvider().bulkInsert(TableVidenOmArticles._CONTENT_URI, newArticleValues.toArray(new ContentValues[newArticleValues.size()]));

                // Each delete is limited to this partner and removes rows whose ids are not in the
                // accumulated sets.
                new QueryBuilder(TableVidenOmArticles._CONTENT_URI)
                        .wherePartnerId(getUserAccount().partnerId)
                        .whereColumnValueNotInSet(BaseColumns._ID, mArticleIds)
                        .delete(getProvider());

                new QueryBuilder(TableVidenOmArticleCategories._CONTENT_URI)
                        .wherePartnerId(getUserAccount().partnerId)
                        .whereColumnValueNotInSet(BaseColumns._ID, mCategoryIds)
                        .delete(getProvider());

                new QueryBuilder(TableVidenOmArticleGroups._CONTENT_URI)
                        .wherePartnerId(getUserAccount().partnerId)
                        .whereColumnValueNotInSet(BaseColumns._ID, mGroupIds)
                        .delete(getProvider());

                // Inside the non-null branch, so a response without categories leaves the content
                // stale and it is fetched again on the next pull.
                getHelper().setStaticContentLastUpdatedNow(CONTENT_ID);
            }
        }
    };

    public ArticleSynchronizer(Context context, Bundle extras, UserAccountContent.UserAccount acc,
                               ContentProviderClient provider, SyncResult syncResult) {
        super(context, extras, acc, provider, syncResult);
    }

    @Override
    public void push(SyncResult syncResult, final BulkRequest bulkRequest) throws RemoteException {
        return;
    }

    @Override
    public void pull(SyncResult syncResult, final BulkRequest bulkRequest) throws RemoteException {
        // Defaults to false; when set, pull returns without queuing anything and without changing
        // the update time.
        if (ApplicationConfiguration.getBoolean(CONFIG_DISABLE, false)) {
            return;
        }

        if (getHelper().staticContentIsOlderThan(CONTENT_ID, SECONDS_BEFORE_STALE)) {
            // With subprojects both requests are queued. Otherwise only "articlesExtended" is
            // queued when the extended setting is true, and only "articles" when it is false. Both
            // ask for include_content.
            if (useExtendedWebservice() || WelteNexApplication.usesSubprojects()) {
                bulkRequest.addRequest(this, "articlesExtended", new Object[]{"include_content", true}, pullBulkCallback);
            }
            if (!useExtendedWebservice() || WelteNexApplication.usesSubprojects()) {
                bulkRequest.addRequest(this, "articles", new Object[]{"include_content", true}, pullBulkCallback);
            }
        }
    }

    @Override
    public SynchronizerType getType() {
        return SynchronizerType.Articles;
    }

    /**
     * Gson shape of the reply from either web service: a list of categories with nested articles.
     */
    private static class ArticleResult extends ContentHelper.WebserviceResult {
        public List<Category> categories;
    }

    /**
     * groupid and group_type describe the category's group; category_type is stored as the
     * category's "type".
     */
    private static class Category {
        public int id;
        public String category;
        public String image_url;
        public int order_by;
        public Integer groupid;
        public String category_type;
        public String group_type;
        public List<Article> articles;
    }

    /**
     * order_by is stored as "order_priority" on the article row.
     */
    private static class Article {
        public int id;
        public String title;
        public String text;
        public String link;
        public String image_url;
        public long timestamp_modified;
        public double rating;
        public int order_by;
        public List<ArticleLink> links;
    }

    /**
     * One typed link of an article; the whole list is saved as JSON in the "links" column.
     */
    private static class ArticleLink {
        public String type;
        public String link;
    }
}
