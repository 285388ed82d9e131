/*
 * Shows one recipe as a tabbed screen. onCreate reads the recipe id from the launching intent and
 * looks the recipe up, closing the activity if either step fails. It then adds a details tab and
 * three HTML text tabs: ingredients, shopping list and directions. When the rating config flag is
 * on, it also attaches a rating bar to the view pager. The options menu adds a help item that
 * opens this screen's help text.
 */
package com.weltenex.modules.recipes;

import android.os.Bundle;
import android.text.TextUtils;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.weltenex.R;
import com.weltenex.activities.base.MFTabActivity;
import com.weltenex.content.HelpContent;
import com.weltenex.ui.ContentRatingBar;
import com.selrolor.tools.AndroidTools;

public class RecipeActivity extends MFTabActivity {
	public final static String EXTRA_RECIPE_ID = "recipe_id";

	private RecipeContent.Recipe mRecipe = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Without the id extra the activity closes at once, and the return keeps the rest of
		// onCreate from running with no recipe.
		if (getIntent() == null || !getIntent().hasExtra(EXTRA_RECIPE_ID)) {
			finish();
			return;
		}
		// The -1 default is never used here, because the check above has already confirmed that
		// the extra exists.
		long recipeId = getIntent().getLongExtra(EXTRA_RECIPE_ID, -1L);

		mRecipe = app.content.recipes.getRecipeFromId(recipeId);
		// An id with no matching recipe also closes the activity, so every later line may rely on
		// mRecipe being non-null.
		if (mRecipe == null) {
			finish();
			return;
		}

		actionBarSetTitle(R.string.kogebog);
		actionBarSetSubtitle(mRecipe.title);

		// The details tab gets only the id and looks the recipe up again itself.
		addTab(R.string.kogebog_info, RecipeDetailsFragment.class, AndroidTools.createBundle(
				RecipeDetailsFragment.EXTRA_RECIPE_ID, mRecipe.id));

		String title;
		// Example: a serving of "4" gives "<ingredients label> (4):", while an empty or null
		// serving gives "<ingredients label>:".
		if (TextUtils.isEmpty(mRecipe.serving)) {
			title = String.format("%s:", getString(R.string.kogebog_ingredienser));
		} else {
			title = String
					.format("%s (%s):", getString(R.string.kogebog_ingredienser), mRecipe.serving);
		}

		addTab(R.string.kogebog_ingredienser, RecipeTextFragment.class, AndroidTools
				.createBundle(RecipeTextFragment.EXTRA_TITLE, title, RecipeTextFragment.EXTRA_HTML_CONTENT,
						mRecipe.ingredients));

		// The same serving rule as the ingredients tab, reusing the title variable.
		if (TextUtils.isEmpty(mRecipe.serving)) {
			title = String.format("%s:", getString(R.string.kogebog_shoppeliste));
		} else {
			title = String.format("%s (%s):", getString(R.string.kogebog_shoppeliste), mRecipe.serving);
		}

		addTab(R.string.kogebog_shoppeliste, RecipeTextFragment.class, AndroidTools
				.createBundle(RecipeTextFragment.EXTRA_TITLE, title, RecipeTextFragment.EXTRA_HTML_CONTENT,
						mRecipe.shoppingList));

		// The directions tab uses its plain label as the title, with no colon and no serving.
		addTab(R.string.kogebog_howto, RecipeTextFragment.class, AndroidTools
				.createBundle(RecipeTextFragment.EXTRA_TITLE, getString(R.string.kogebog_howto), RecipeTextFragment.EXTRA_HTML_CONTENT,
						mRecipe.directions));

		// With the flag off, no rating bar is attached, and the details fragment shows its
		// favorite button instead.
		if (RecipeListActivity.useRatingForRecipes()) {
			ContentRatingBar.attach(app, getViewPager(), 4, mRecipe.id, mRecipe.title, true);
		}

		setAnalyticsEventParams("Opskrift", mRecipe.title);
	}

	@Override
	public String getNameForStatistics() {
		return "Kogebog: Vis opskrift";
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.help, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The help item comes from R.menu.help and is consumed here; any other item falls through
		// to the base class.
		if (item.getItemId() == R.id.help) {
			app.content.help.ShowHelpText(this, HelpContent.HelpTextType.OpskriftViewController);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
