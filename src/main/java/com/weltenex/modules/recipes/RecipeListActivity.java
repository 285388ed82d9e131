/*
 * Entry screen for recipe browsing, and host for the list fragments. Without a category id in the
 * intent it shows a categories tab, a favorites tab and a search tab. With an id, its three list
 * tabs are all limited to that category. Picking a category opens this same activity again with
 * that id, and picking a recipe opens RecipeActivity. It also holds the rating config flag that
 * the other recipe screens read.
 */
package com.weltenex.modules.recipes;

import android.content.Intent;
import android.os.Bundle;

import com.weltenex.R;
import com.weltenex.activities.base.MFTabActivity;
import com.weltenex.config.ApplicationConfiguration;
import com.selrolor.tools.AndroidTools;

public class RecipeListActivity extends MFTabActivity implements RecipeCategoryListFragment.Callbacks,
		RecipeListFragment.Callbacks {
	public static final String CONFIG_USE_RATING_FOR_RECIPES = "recipes.use_rating_for_recipes";

	public static final String EXTRA_CATEGORY_ID = "category_id";

	/**
	 * -1 means no category was chosen, and the check in onCreate treats any negative value the
	 * same way.
	 */
	private long mCategoryId = -1L;

	/**
	 * Shared by the other recipe screens, and it defaults to true when the configuration lacks the
	 * key.
	 */
	public static final boolean useRatingForRecipes() {
		return ApplicationConfiguration.getBoolean(CONFIG_USE_RATING_FOR_RECIPES, true);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (getIntent() != null) {
			mCategoryId = getIntent().getLongExtra(EXTRA_CATEGORY_ID, mCategoryId);
		}

		// Example: category id 7 gives a recipes tab, a favorites tab and a search tab, each
		// filtered to category 7.
		if (mCategoryId < 0L) {
			addTab(R.string.kogebog_categories_title, RecipeCategoryListFragment.class, null);
			// With no category, the favorites and search tabs cover all categories.
			addTab(R.string.favoritter, RecipeListFragment.class, AndroidTools.createBundle(
					RecipeListFragment.EXTRA_ONLY_FAVORITES, true));
			addTab(R.string.soeg, RecipeListFragment.class, AndroidTools.createBundle(RecipeListFragment.EXTRA_SEARCH,
					true));
		} else {
			addTab(R.string.menu_recipes, RecipeListFragment.class, AndroidTools.createBundle(
					RecipeListFragment.EXTRA_CATEGORY_ID, mCategoryId));
			addTab(R.string.favoritter, RecipeListFragment.class, AndroidTools.createBundle(
					RecipeListFragment.EXTRA_ONLY_FAVORITES, true, RecipeListFragment.EXTRA_CATEGORY_ID, mCategoryId));
			addTab(R.string.soeg, RecipeListFragment.class, AndroidTools.createBundle(RecipeListFragment.EXTRA_SEARCH,
					true, RecipeListFragment.EXTRA_CATEGORY_ID, mCategoryId));
		}
	}

	@Override
	public void recipeClicked(long id) {
		Intent i = new Intent(this, RecipeActivity.class);
		i.putExtra(RecipeActivity.EXTRA_RECIPE_ID, id);
		startActivity(i);
	}

	@Override
	public void recipeCategoryClicked(long id) {
		// getClass() starts a new instance of this activity on top, so going back returns to the
		// category list.
		Intent i = new Intent(this, getClass());
		i.putExtra(EXTRA_CATEGORY_ID, id);
		startActivity(i);
	}

	@Override
	public String getNameForStatistics() {
		return "Kogebog";
	}
}
