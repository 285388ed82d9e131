/*
 * Keeps a local copy of the food catalogue that is at most a week old. pull adds a listFoods
 * action only when the stored time for CONTENT_ID is older than SECONDS_BEFORE_STALE. The callback
 * rewrites the category and food tables from the answer before marking the content as updated.
 * Push adds nothing.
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
import com.weltenex.database.tables.TableFoodArticles;
import com.weltenex.database.tables.TableFoodCategories;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

/**
 * Pulls the food catalogue of the account's partner: food categories and the food articles in
 * them. One article may be listed in several categories, so the partner's articles are replaced
 * as a whole, while categories are replaced by id and pruned.
 */
public class FoodSynchronizer extends AbstractSynchronizer {
	public static final String CONTENT_ID = "food_articles";
	/**
	 * 60 * 60 * 24 * 7 = 604800 seconds, one week.
	 */
	private static final int SECONDS_BEFORE_STALE = 60 * 60 * 24 * 7;

	/**
	 * Writes run in this order: insert categories, delete foods, insert foods, prune categories.
	 * The timestamp is set last, so a RemoteException at any step leaves the catalogue stale and
	 * the next sync pulls it again.
	 */
	private BulkRequest.BulkResultReceivedCallback pullBulkCallback = new BulkRequest.BulkResultReceivedCallback() {
		@Override
		public void onResultReceived(JSONObject params, Object tag, JsonReader result) throws RemoteException {
			final ListFoodsResult gsonObject = getHelper().getGsonObject(result, ListFoodsResult.class);
			// A null response or category list changes nothing, so the next pull asks again.
			if (gsonObject == null || gsonObject.categories == null)
				return;

			final int partnerId = getUserAccount().partnerId;
			final Set<Long> categoryIds = new HashSet<Long>();
			final List<ContentValues> categories = new ArrayList<ContentValues>();
			final List<ContentValues> foods = new ArrayList<ContentValues>();
			for (FoodCategory category : gsonObject.categories) {
				categoryIds.add(category.id);
				ContentValues categoryValue = new ContentValues(5);
				categoryValue.put("__sql_insert_or_replace", true);
				categoryValue.put(BaseColumns._ID, category.id);
				categoryValue.put("partner_id", partnerId);
				// The category's name is read from the JSON field category.
				categoryValue.put("name", category.category);
				categoryValue.put("image_url", category.image_url);
				categories.add(categoryValue);

				// A category without items is kept but adds no food rows.
				if (category.items == null)
					continue;
				for (Food food : category.items) {
					// Food rows carry no insert-or-replace flag; all of the partner's food rows
					// are deleted just before these are inserted.
					ContentValues foodValue = new ContentValues(13);
					foodValue.put(BaseColumns._ID, food.id);
					foodValue.put("partner_id", partnerId);
					// A food listed under two categories gives two rows with the same id, one for
					// each categoryId.
					foodValue.put("categoryId", category.id);
					foodValue.put("name", food.name);
					// Missing ingredients are stored as an empty string instead of null.
					foodValue.put("ingredients", food.ingredients == null ? "" : food.ingredients);
					foodValue.put("timestamp_modified", food.timestamp_modified);
					foodValue.put("field_blue", food.blue);
					foodValue.put("field_red", food.red);
					foodValue.put("field_yellow", food.yellow);
					foodValue.put("field_green", food.green);
					foodValue.put("field_purple", food.purple);
					// grams is a boxed Double, so a food without it is stored with a null grams
					// value; the colour fields and rating are primitives and become 0 when absent
					// from the JSON.
					foodValue.put("grams", food.grams);
					foodValue.put("rating", food.rating);
					foods.add(foodValue);
				}
			}

			// Categories first, as the articles reference them.
			getProvider().bulkInsert(TableFoodCategories._CONTENT_URI, categories.toArray(new ContentValues[categories.size()]));

			// Deletes every food row of this partner, not only the ids missing from the answer, so
			// foods dropped from the catalogue disappear and the insert below starts from an empty
			// set.
			new QueryBuilder(TableFoodArticles._CONTENT_URI)
					.wherePartnerId(partnerId)
					.delete(getProvider());
			getProvider().bulkInsert(TableFoodArticles._CONTENT_URI, foods.toArray(new ContentValues[foods.size()]));

			// For example, with local categories 4, 5 and 6 and an answer listing 4 and 6,
			// category 5 is deleted; categories of other partners are left alone.
			new QueryBuilder(TableFoodCategories._CONTENT_URI)
					.wherePartnerId(partnerId)
					.whereColumnValueNotInSet(BaseColumns._ID, categoryIds)
					.delete(getProvider());

			getHelper().setStaticContentLastUpdatedNow(CONTENT_ID);
		}
	};

	public FoodSynchronizer(Context context, Bundle extras, UserAccountContent.UserAccount acc,
			ContentProviderClient provider, SyncResult syncResult) {
		super(context, extras, acc, provider, syncResult);
	}

	@Override
	public void push(SyncResult syncResult, final BulkRequest bulkRequest) throws RemoteException {
		// The food catalogue is only downloaded.
		return;
	}

	@Override
	public void pull(SyncResult syncResult, final BulkRequest bulkRequest) throws RemoteException {
		if (getHelper().staticContentIsOlderThan(CONTENT_ID, SECONDS_BEFORE_STALE)) {
			bulkRequest.addRequest(this, "listFoods", pullBulkCallback);
		}
	}

	@Override
	public SynchronizerType getType() {
		return SynchronizerType.Foods;
	}

	private static class ListFoodsResult extends ContentHelper.WebserviceResult {
		public List<FoodCategory> categories;
	}

	private static class FoodCategory {
		public long id;
		public String category;
		public String image_url;
		public List<Food> items;
	}

	private static class Food {
		public long id;
		public String name;
		public String ingredients;
		public double blue;
		public double red;
		public double yellow;
		public double green;
		public double purple;
		public Double grams;
		public double rating;
		public long timestamp_modified;
	}
}
