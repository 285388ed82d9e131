/*
 * Reads one recipe on the calling thread through QueryBuilder, matching both the current partner
 * and the row id. It copies the row's columns by position into a plain Recipe holder. Recipe only
 * holds the values and adds up its five field amounts.
 */
package com.weltenex.modules.recipes;

import android.database.Cursor;

import com.weltenex.WelteNexApplication;
import com.weltenex.content.QueryBuilder;
import com.weltenex.database.tables.TableRecipeArticles;

/**
 * Reads recipes of the current partner, as stored by the recipe sync.
 */
public class RecipeContent {

	private final WelteNexApplication app;

	public RecipeContent(WelteNexApplication application) {
		this.app = application;
	}

	/**
	 * Null when the recipe does not exist for the current partner. Runs on the calling thread.
	 */
	public Recipe getRecipeFromId(long id) {
		// The getters below read columns by position 0 to 13 in this select order, so adding or
		// moving a column means shifting every index after it.
		Cursor c = new QueryBuilder(TableRecipeArticles._CONTENT_URI)
				.select("_id", "title", "serving", "ingredients", "shopping_list", "directions", "field_blue", "field_green",
						"field_red", "field_purple", "field_yellow", "cooking_time", "preparation_time", "difficulty_level")
				.wherePartnerId(app.getPartnerId()).whereId(id).query(app);
		Recipe recipe = null;
		// With no row, for an unknown id or another partner's recipe, recipe stays null. Only the
		// first row is read.
		if (c.moveToFirst()) {
			recipe = new Recipe();
			recipe.id = c.getLong(0);
			recipe.title = c.getString(1);
			recipe.serving = c.getString(2);
			recipe.ingredients = c.getString(3);
			recipe.shoppingList = c.getString(4);
			recipe.directions = c.getString(5);
			recipe.fieldBlue = c.getDouble(6);
			recipe.fieldGreen = c.getDouble(7);
			recipe.fieldRed = c.getDouble(8);
			recipe.fieldPurple = c.getDouble(9);
			recipe.fieldYellow = c.getDouble(10);
			recipe.cookingTime = c.getString(11);
			recipe.preparationTime = c.getString(12);
			recipe.difficultyLevel = c.getInt(13);
		}
		// The cursor is closed both when a row was found and when none was.
		c.close();
		return recipe;
	}

	/**
	 * One recipe. ingredients, shoppingList and directions are HTML.
	 */
	public static class Recipe {
		public long id;
		public String title;
		public String serving;
		public String ingredients;
		public String shoppingList;
		public String directions;
		public double fieldBlue;
		public double fieldGreen;
		public double fieldRed;
		public double fieldPurple;
		public double fieldYellow;
		public String cookingTime;
		public String preparationTime;
		public int difficultyLevel;

		public double getTotalFields() {
			// Plain sum of the five amounts, for example 1.5 + 0 + 2 + 0.5 + 1 = 5.0.
			return fieldBlue + fieldGreen + fieldRed + fieldPurple + fieldYellow;
		}
	}
}
