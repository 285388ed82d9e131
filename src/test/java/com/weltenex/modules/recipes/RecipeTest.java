/*
 * Exercises the recipe module in two tests. The first browses categories, searches, opens a
 * recipe, marks it as a favourite and checks the favourites page and the server. The second turns
 * rating off in the configuration and checks that the recipe screen offers a favourite button in
 * place of the rating bar, toggling it both ways. The list screen's pages are pager fragments
 * found by their pager tag: page 0 holds the categories, 1 the favourites and 2 the search.
 */
package com.weltenex.modules.recipes;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.weltenex.AppTestCase;
import com.weltenex.R;
import com.weltenex.config.ApplicationConfiguration;
import com.weltenex.fragments.base.MFListFragment;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class RecipeTest extends AppTestCase {
	@Test
	public void browseSearchOpenAndFavourite() throws Exception {
		Activity dash = loginAs("test", "test1234");
		Intent open = chooseMenuItem(dash, RecipeListActivity.class);
		// Built with a controller instead of launched, so the test can pause and stop the list
		// while a recipe is open and bring it back later.
		ActivityController<RecipeListActivity> controller = Robolectric.buildActivity(RecipeListActivity.class, open).setup();
		RecipeListActivity list = controller.get();
		settle();
		screenshot(list, "recipes_categories");
		ListView categories = pageList(list, 0);
		assertEquals(2, categories.getCount());
		assertEquals("Aftensmad", rowText(categories, 0));
		// Clicking a category starts a new list screen whose first page lists that category's
		// recipes.
		categories.performItemClick(null, 0, categories.getItemIdAtPosition(0));
		ListView dinners = pageList((RecipeListActivity) followStarted(list), 0);
		assertEquals(2, dinners.getCount());
		assertEquals("Grøntsagssuppe", rowText(dinners, 0));

		// The search runs on the first list screen, on its tab 2.
		list.selectTab(2, false);
		EditText search = (EditText) list.findViewById(R.id.editListSearch);
		ListView found = pageList(list, 2);
		search.setText("laks");
		settle();
		assertEquals(1, found.getCount());
		assertEquals("Laks med grønne bønner", rowText(found, 0));
		screenshot(list, "recipes_search");
		search.setText("pizza");
		settle();
		// The empty-text view sits two levels above the list, in the page's own layout.
		TextView empty = (TextView) ((View) found.getParent().getParent()).findViewById(R.id.listEmpty);
		assertEquals(0, found.getCount());
		assertEquals(View.VISIBLE, empty.getVisibility());
		assertEquals(list.getString(R.string.kogebog_search_empty), empty.getText().toString());
		screenshot(list, "recipes_search_empty");

		search.setText("laks");
		settle();
		found.performItemClick(found.getChildAt(0), 0, found.getItemIdAtPosition(0));
		// The list goes through pause and stop as when another screen covers it; the restart below
		// must then show the new favourite.
		controller.pause().stop();
		RecipeActivity recipe = (RecipeActivity) followStarted(list);
		assertEquals(4, recipe.getViewPager().getAdapter().getCount());
		assertEquals("Laks med grønne bønner", ((TextView) recipe.findViewById(R.id.txtTitle)).getText().toString());
		// The recipe pager has four pages, and the ingredients are on page 1, found by the same
		// pager tag format.
		View ingredients = recipe.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.tab_pager + ":1").getView();
		assertEquals("Ingredienser (4 personer):", ((TextView) ingredients.findViewById(R.id.txtTitle)).getText().toString());
		// The ingredients are rendered as HTML into a WebView, so the test searches the loaded
		// markup.
		assertTrue(shadowOf((WebView) ingredients.findViewById(R.id.webView)).getLastLoadDataWithBaseURL().data.contains("<li>4 stk. laks</li>"));
		screenshot(recipe, "recipe_details");
		View favourite = recipe.findViewById(R.id.imgRatingBarFavorite);
		favourite.performClick();
		settle();
		screenshot(recipe, "recipe_favourite");

		// Restarting the list brings it to the front again, and its favourites page must now list
		// the recipe just marked.
		controller.restart().start().resume();
		settle();
		ListView favourites = pageList(list, 1);
		assertEquals(1, favourites.getCount());
		assertEquals("Laks med grønne bønner", rowText(favourites, 0));
		list.selectTab(1, false);
		screenshot(list, "recipes_favourites");

		// The favourite is pushed by sync, and the server's favourite list for the asserted entity
		// code then holds exactly one entry.
		assertTrue(runRequestedSync());
		JSONArray onServer = serverCall("test", "test1234", "favorite", "operation", "list", "entitycode", 4)
				.getJSONArray("favorites");
		assertEquals(1, onServer.length());
		assertEquals(801, onServer.getJSONObject(0).getLong("entityid"));
	}

	@Test
	public void withoutRatingTheInfoTabHoldsTheFavouriteButton() throws Exception {
		// The configuration value is global, so the finally block restores it and other tests keep
		// the rating setup.
		ApplicationConfiguration.set(RecipeListActivity.CONFIG_USE_RATING_FOR_RECIPES, false);
		try {
			loginAs("test", "test1234");
			Intent open = new Intent(app, RecipeActivity.class).putExtra(RecipeActivity.EXTRA_RECIPE_ID, 802L);
			// The recipe is opened directly by id, without going through the list.
			RecipeActivity recipe = launch(RecipeActivity.class, open);
			assertNull(recipe.findViewById(R.id.ratingBar));
			TextView favourite = (TextView) recipe.findViewById(R.id.btnFavorite);
			assertEquals(View.VISIBLE, favourite.getVisibility());
			favourite.performClick();
			assertEquals(recipe.getString(R.string.favorites_remove_favorite), favourite.getText().toString());
			// Each click flips the stored favourite and the button label at once, without waiting
			// for a settle.
			assertTrue(app.content.favorites.isEntityFavorite(app, 4, 802));
			screenshot(recipe, "recipe_favourite_button");
			favourite.performClick();
			assertEquals(recipe.getString(R.string.favorites_add_favorite), favourite.getText().toString());
			assertFalse(app.content.favorites.isEntityFavorite(app, 4, 802));
		} finally {
			ApplicationConfiguration.set(RecipeListActivity.CONFIG_USE_RATING_FOR_RECIPES, true);
		}
	}

	private static ListView pageList(RecipeListActivity activity, int page) {
		// Follows the tag format FragmentPagerAdapter gives its fragments: "android:switcher:",
		// the pager id, a colon and the position.
		String tag = "android:switcher:" + R.id.tab_pager + ":" + page;
		return ((MFListFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getList();
	}

	private static String rowText(ListView list, int position) {
		// Builds the row from the adapter instead of reading child views, so it also works for
		// positions that are not laid out.
		View row = list.getAdapter().getView(position, null, list);
		return ((TextView) row.findViewById(R.id.txtName)).getText().toString();
	}
}
