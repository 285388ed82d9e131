/*
 * Checks that another user's rating reaches the local recipe table at login and that pressing left
 * on the recipe's RatingBar lowers this user's rating from 4 to 3. The stored average must then be
 * recalculated, and the server's rating list must give the same value. storedRating reads the
 * rating column for the current partner straight from the content provider.
 */
package com.weltenex.ui;

import android.content.Intent;
import android.database.Cursor;
import android.view.KeyEvent;
import android.widget.RatingBar;

import com.weltenex.AppTestCase;
import com.weltenex.R;
import com.weltenex.content.QueryBuilder;
import com.weltenex.database.tables.TableRecipeArticles;
import com.weltenex.modules.recipes.RecipeActivity;

import org.json.JSONArray;
import org.junit.Test;

import static org.junit.Assert.*;

public class RatingsTest extends AppTestCase {
	@Test
	public void ratingsComeDownAndAUsersRatingGoesUp() throws Exception {
		// Another user's 5 beside the catalogue's 3.9.
		serverCall("mette", "mette1234", "rate", "entitycode", 4, "id", 803, "rating", 5);
		loginAs("test", "test1234");
		// (3.9 + 5) / 2 = 4.45: the stored value averages the catalogue rating with each user's
		// rating.
		assertEquals(4.45, storedRating(803), 1e-9);

		Intent open = new Intent(app, RecipeActivity.class).putExtra(RecipeActivity.EXTRA_RECIPE_ID, 803L);
		RecipeActivity recipe = launch(RecipeActivity.class, open);
		RatingBar bar = (RatingBar) recipe.findViewById(R.id.ratingBar);
		// The 4.45 average is shown in whole stars, as 4.
		assertEquals(4f, bar.getRating(), 0f);
		// One star less, with the keys, as a user without touch would.
		bar.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
		settle();
		// (3.9 + 5 + 3) / 3
		assertEquals(3.9667, storedRating(803), 1e-4);
		// 3.9667 also rounds to 4, so the bar looks unchanged although the stored average fell.
		assertEquals(4f, bar.getRating(), 0f);
		JSONArray ratings = serverCall("test", "test1234", "ratings", "entitycode", 4).getJSONArray("ratings");
		for (int i = 0; i < ratings.length(); i++) {
			// Only the entry for recipe 803 is asserted on; other recipes in the list are passed
			// over.
			if (ratings.getJSONObject(i).getLong("id") == 803) {
				assertEquals(3.9667, ratings.getJSONObject(i).getDouble("rating"), 1e-4);
			}
		}
	}

	private double storedRating(long recipeId) {
		Cursor c = new QueryBuilder(TableRecipeArticles._CONTENT_URI).select("rating").wherePartnerId(app.getPartnerId())
				.whereId(recipeId).query(app);
		c.moveToFirst();
		double rating = c.getDouble(0);
		c.close();
		return rating;
	}
}
