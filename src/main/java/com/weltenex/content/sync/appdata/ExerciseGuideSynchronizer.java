/*
 * Keeps a local copy of the exercise guide that is at most a week old. pull adds a
 * listExerciseGuide action only when the stored time for CONTENT_ID is older than
 * SECONDS_BEFORE_STALE. The callback writes the answer into the category and article tables and
 * then refreshes that time. It runs when the bulk pull answer arrives, after every synchronizer
 * has added its actions. Push adds nothing.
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
import com.weltenex.database.tables.TableExerciseGuideArticles;
import com.weltenex.database.tables.TableExerciseGuideCategories;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

/**
 * Pulls the exercise guide of the account's partner: categories and the guide articles in them.
 * Rows are replaced by id, and rows the response no longer lists are removed.
 */
public class ExerciseGuideSynchronizer extends AbstractSynchronizer {
	public static final String CONTENT_ID = "exercise_guide";
	/**
	 * 60 * 60 * 24 * 7 = 604800 seconds, one week.
	 */
	private static final int SECONDS_BEFORE_STALE = 60 * 60 * 24 * 7;

	/**
	 * Rows carry the account's partner id rather than one from the response, and every insert,
	 * prune and the timestamp update happen inside this one callback.
	 */
	private BulkRequest.BulkResultReceivedCallback pullBulkCallback = new BulkRequest.BulkResultReceivedCallback() {
		@Override
		public void onResultReceived(JSONObject params, Object tag, JsonReader result) throws RemoteException {
			final ListExerciseGuideResult gsonObject = getHelper().getGsonObject(result, ListExerciseGuideResult.class);
			// A missing answer or category list writes nothing and leaves the timestamp alone, so
			// the next pull asks again.
			if (gsonObject == null || gsonObject.categories == null)
				return;

			final int partnerId = getUserAccount().partnerId;
			final Set<Long> categoryIds = new HashSet<Long>();
			final Set<Long> articleIds = new HashSet<Long>();
			final List<ContentValues> categories = new ArrayList<ContentValues>();
			final List<ContentValues> articles = new ArrayList<ContentValues>();
			for (GuideCategory category : gsonObject.categories) {
				categoryIds.add(category.id);
				ContentValues categoryValue = new ContentValues(5);
				categoryValue.put("__sql_insert_or_replace", true);
				categoryValue.put(BaseColumns._ID, category.id);
				categoryValue.put("partner_id", partnerId);
				categoryValue.put("name", category.name);
				categoryValue.put("image_url", category.image_url);
				categories.add(categoryValue);

				// A category without an article list is still stored; any articles it had before
				// are removed by the prune below, since their ids are not collected.
				if (category.articles == null)
					continue;
				for (GuideArticle article : category.articles) {
					articleIds.add(article.id);
					ContentValues articleValue = new ContentValues(9);
					articleValue.put("__sql_insert_or_replace", true);
					articleValue.put(BaseColumns._ID, article.id);
					articleValue.put("partner_id", partnerId);
					articleValue.put("categoryId", category.id);
					articleValue.put("title", article.title);
					articleValue.put("text", article.text);
					articleValue.put("video_url", article.video_url);
					articleValue.put("rating", article.rating);
					articleValue.put("timestamp_modified", article.timestamp_modified);
					articles.add(articleValue);
				}
			}

			// Each table gets one bulk insert, and categories go in before articles.
			getProvider().bulkInsert(TableExerciseGuideCategories._CONTENT_URI, categories.toArray(new ContentValues[categories.size()]));
			getProvider().bulkInsert(TableExerciseGuideArticles._CONTENT_URI, articles.toArray(new ContentValues[articles.size()]));

			// Pruning is limited to this partner. For example, with local articles 1, 2 and 3 and
			// an answer listing 1 and 3, article 2 is deleted, while other partners' rows stay.
			new QueryBuilder(TableExerciseGuideArticles._CONTENT_URI)
					.wherePartnerId(partnerId)
					.whereColumnValueNotInSet(BaseColumns._ID, articleIds)
					.delete(getProvider());

			// Categories are pruned after articles, so the articles of a dropped category have
			// already been removed by the article prune.
			new QueryBuilder(TableExerciseGuideCategories._CONTENT_URI)
					.wherePartnerId(partnerId)
					.whereColumnValueNotInSet(BaseColumns._ID, categoryIds)
					.delete(getProvider());

			// Set only after every write went through; a RemoteException above skips it, so the
			// next sync pulls again.
			getHelper().setStaticContentLastUpdatedNow(CONTENT_ID);
		}
	};

	public ExerciseGuideSynchronizer(Context context, Bundle extras, UserAccountContent.UserAccount acc,
			ContentProviderClient provider, SyncResult syncResult) {
		super(context, extras, acc, provider, syncResult);
	}

	@Override
	public void push(SyncResult syncResult, final BulkRequest bulkRequest) throws RemoteException {
		// The exercise guide is only downloaded.
		return;
	}

	@Override
	public void pull(SyncResult syncResult, final BulkRequest bulkRequest) throws RemoteException {
		// CONTENT_ID keys the stored last-update time of this static content.
		if (getHelper().staticContentIsOlderThan(CONTENT_ID, SECONDS_BEFORE_STALE)) {
			bulkRequest.addRequest(this, "listExerciseGuide", pullBulkCallback);
		}
	}

	@Override
	public SynchronizerType getType() {
		return SynchronizerType.ExerciseGuide;
	}

	private static class ListExerciseGuideResult extends ContentHelper.WebserviceResult {
		public List<GuideCategory> categories;
	}

	private static class GuideCategory {
		public long id;
		public String name;
		public String image_url;
		public List<GuideArticle> articles;
	}

	private static class GuideArticle {
		public long id;
		public String title;
		public String text;
		public String video_url;
		public double rating;
		public long timestamp_modified;
	}
}
