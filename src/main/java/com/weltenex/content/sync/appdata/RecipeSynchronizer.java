/*
 * Replaces the partner's recipe categories and articles with the full set returned by the
 * webservice. When the stored copy is over seven days old, pull queues one "recipes" request with
 * include_content set. The callback flattens each category and its nested articles into two row
 * lists, bulk inserts categories and then articles, deletes the partner's rows whose ids were
 * absent from the response, and only then stamps the content as updated. Each article row carries
 * its category's id, which links the two tables.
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
import com.weltenex.database.tables.TableRecipeArticles;
import com.weltenex.database.tables.TableRecipeCategories;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

public class RecipeSynchronizer extends AbstractSynchronizer {
	
	/**
	 * 60 * 60 * 24 * 7 = 604800 seconds.
	 */
	public static final long SECONDS_BEFORE_STALE = 60 * 60 * 24 * 7;	// 7 days

	public static final String CONTENT_ID = "recipe_articles";
	
	private BulkRequest.BulkResultReceivedCallback pullBulkCallback = new BulkRequest.BulkResultReceivedCallback() {
		@Override
		public void onResultReceived(JSONObject requestObject, Object tag, JsonReader reader) throws RemoteException {
			// A null parse result skips every write and the stamp, so the next pull requests the
			// data again.
			RecipesResult result = getHelper().getGsonObject(reader, RecipesResult.class);
			if (result != null) {
				// Every id seen in the response is collected here; these sets decide which local
				// rows survive the deletions after the inserts.
				Set<Integer> categoryIds = new HashSet<Integer>();
				Set<Long> articleIds = new HashSet<Long>();
				
				List<ContentValues> categoriesValues = new LinkedList<ContentValues>();
				List<ContentValues> articlesValues = new LinkedList<ContentValues>();
				
				for(Category category : result.categories) {
					ContentValues values = new ContentValues(6);
					categoryIds.add(category.id);
					
					values.put("__sql_insert_or_replace", true);
					values.put("_id", category.id);
					values.put("partner_id", getUserAccount().partnerId);
					values.put("name", category.category);
					values.put("image_url", category.image_url);
					values.put("order_by", category.order_by);
					categoriesValues.add(values);
					
					// Articles arrive nested inside their category, so each article row takes the
					// enclosing category's id as categoryId.
					for(Recipe recipe : category.articles) {
						values = new ContentValues(20);
						articleIds.add(recipe.id);
						
						values.put("__sql_insert_or_replace", true);
						values.put("_id", recipe.id);
						values.put("partner_id", getUserAccount().partnerId);
						values.put("categoryId", category.id);
						values.put("title", recipe.title);
						// Remote fields map to differently named columns: text fills ingredients,
						// howto fills directions and shoppeliste fills shopping_list.
						values.put("ingredients", recipe.text);
						values.put("directions", recipe.howto);
						values.put("shopping_list", recipe.shoppeliste);
						values.put("field_blue", recipe.blue);
						values.put("field_red", recipe.red);
						values.put("field_yellow", recipe.yellow);
						values.put("field_green", recipe.green);
						values.put("field_purple", recipe.purple);
						// arbejdstid fills preparation_time, tilberedningstid fills cooking_time
						// and svaerhedsgrad fills difficulty_level; the time fields stay strings
						// as received.
						values.put("preparation_time", recipe.arbejdstid);
						values.put("cooking_time", recipe.tilberedningstid);
						values.put("difficulty_level", recipe.svaerhedsgrad);
						values.put("serving", recipe.portion);
						values.put("rating", recipe.rating);
						values.put("timestamp_modified", recipe.timestamp_modified);
						values.put("link", recipe.link);
						
						articlesValues.add(values);
					}
				}
				
				// Categories are written before articles; each call sends whatever its list holds,
				// an empty array when the response has no categories.
				getProvider().bulkInsert(TableRecipeCategories._CONTENT_URI, categoriesValues.toArray(new ContentValues[0]));
				// After both inserts, the partner's articles and categories whose ids are missing
				// from the collected sets are deleted, so the tables end up matching this
				// response: local article ids 1, 2, 3 against a response holding 2 and 3 leave
				// only 2 and 3.
				getProvider().bulkInsert(TableRecipeArticles._CONTENT_URI, articlesValues.toArray(new ContentValues[0]));

				// Delete non-updated recipes
				new QueryBuilder(TableRecipeArticles._CONTENT_URI)
					.wherePartnerId(getUserAccount().partnerId)
					.whereColumnValueNotInSet("_id", articleIds)
					.delete(getProvider());

				// Delete non-updated categories
				new QueryBuilder(TableRecipeCategories._CONTENT_URI)
					.wherePartnerId(getUserAccount().partnerId)
					.whereColumnValueNotInSet("_id", categoryIds)
					.delete(getProvider());

				// Stamped only after the inserts and deletions have finished, so a RemoteException
				// thrown part way leaves the content marked stale.
				getHelper().setStaticContentLastUpdatedNow(CONTENT_ID);
			}
		}
	};

	public RecipeSynchronizer(Context context, Bundle extras, UserAccountContent.UserAccount userAccount, ContentProviderClient provider, SyncResult syncResult) {
		super(context, extras, userAccount, provider, syncResult);
	}

	@Override
	public void push(SyncResult syncResult, BulkRequest bulkRequest) throws RemoteException {
		// No content to push
	}
	
	@Override
	public void pull(SyncResult syncResult, BulkRequest bulkRequest) throws RemoteException {
		if (getHelper().staticContentIsOlderThan(CONTENT_ID, SECONDS_BEFORE_STALE)) {		
			// Queued without a tag, since one response holds every category.
			bulkRequest.addRequest(
				this, 
				"recipes", 
				new Object[] {
					"include_content", true,
				}, 
				pullBulkCallback
			);
		}
	}

	@Override
	public SynchronizerType getType() {
		return SynchronizerType.Recipes;
	}
	
	/* ------------------------------------------------------
	 * Result classes
	 * ------------------------------------------------------ */
	private static class RecipesResult extends ContentHelper.WebserviceResult {
		public List<Category> categories;
	}
	
	private static class Category {
		public int id;
		public String category;
		public String image_url;
		public int order_by;
		public List<Recipe> articles;
	}
	
	private static class Recipe {
		public String text;
		public double blue;
		public double red;
		public double yellow;
		public double green;
		public double purple;
		public long timestamp_modified;
		public String link;
		public String howto;
		public String portion;
		public String shoppeliste;
		public String arbejdstid;
		public String tilberedningstid;
		public double rating;
		public int svaerhedsgrad;
		public String title;
		public long id;
	}
}
