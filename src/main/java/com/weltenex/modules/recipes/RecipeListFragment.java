/*
 * Shows one recipe list whose contents are set by arguments: favorites only, search, and an
 * optional category. createAdapter builds a query and installs it as the adapter's filter
 * provider, so each load, whether initial, on search or on resume, runs through the adapter's
 * filter. Search mode attaches a search field whose text changes refilter the list, and favorites
 * mode refilters on resume. Row clicks go to the host through Callbacks, which the host activity
 * must implement or onAttach throws.
 */
package com.weltenex.modules.recipes;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.weltenex.R;
import com.weltenex.adapters.ContentAdapter;
import com.weltenex.content.HelpContent;
import com.weltenex.content.QueryBuilder;
import com.weltenex.database.tables.TableRecipeArticles;
import com.weltenex.fragments.base.MFListFragment;
import com.weltenex.ui.ListSearchField;

public class RecipeListFragment extends MFListFragment implements ListSearchField.ListSearchFieldListener,
		AdapterView.OnItemClickListener {
	public static final String EXTRA_ONLY_FAVORITES = "only_favorites";
	public static final String EXTRA_SEARCH = "search";
	public static final String EXTRA_CATEGORY_ID = "category_id";

	private Callbacks mListener;
	private ContentAdapter mAdapter;
	private boolean mOnlyFavorites = false;
	private boolean mSearch = false;
	private long mCategoryId = -1L;
	private ListSearchField mSearchField;
	/**
	 * The last search text, which stays null until something is typed. It is reused when the
	 * favorites list reloads on resume.
	 */
	private CharSequence mCurrentQuery = null;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		try {
			// Rethrows with a message that names both the host class and this fragment.
			mListener = (Callbacks) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(String.format("%s must implement %s.Callbacks", activity.getClass().getName(),
					getClass().getName()));
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (getArguments() != null) {
			// The flags can combine, for example favorites together with a category id, as
			// RecipeListActivity passes them.
			mOnlyFavorites = getArguments().getBoolean(EXTRA_ONLY_FAVORITES, mOnlyFavorites);
			mSearch = getArguments().getBoolean(EXTRA_SEARCH, mSearch);
			mCategoryId = getArguments().getLong(EXTRA_CATEGORY_ID, mCategoryId);
		}

		createAdapter();
		// Favorites takes priority for the empty text, then search, and otherwise the category
		// message.
		setEmptyViewText(mOnlyFavorites ? R.string.kogebog_favoritter_empty : mSearch ? R.string.kogebog_search_empty
				: R.string.kogebog_categories_empty);

		// Without this, onCreateOptionsMenu below is never called for the fragment.
		setHasOptionsMenu(true);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		if (mSearch) {
			// Attached in onActivityCreated because getList() needs the list view created in
			// onCreateView.
			mSearchField = ListSearchField.attachToList(getList(), this);
			mSearchField.show();
		}

		getList().setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Forwards the list's id for the clicked row to the host as the recipe id.
		mListener.recipeClicked(id);
	}

	@Override
	public void searchFieldTextChanged(CharSequence newText) {
		mCurrentQuery = newText;
		mAdapter.getFilter().filter(newText);
	}

	@Override
	public void onResume() {
		super.onResume();

		if (mOnlyFavorites) {
			// Favorites can change on another screen, such as the details toggle, so the query
			// reruns with the current text when the user returns.
			mAdapter.getFilter().filter(mCurrentQuery);
		}
	}

	private void createAdapter() {
		mAdapter = new ContentAdapter(getActivity(), app, 4, 0, 1, 2);
		// Rows are scoped to the app's partner id, select _id, title and rating, match search text
		// against title, and are ordered by title.
		QueryBuilder qb = new QueryBuilder(TableRecipeArticles._CONTENT_URI).wherePartnerId(app.getPartnerId())
				.select("_id", "title", "rating")
				.setSearchColumns("title").orderBy("title");
		if (mOnlyFavorites) {
			qb.whereFavorite(4, app.getUserId_2());
		}
		// Only a non-negative id adds the category condition, so -1 lists recipes from every
		// category.
		if (mCategoryId >= 0) {
			qb.whereColumnEquals("categoryId", mCategoryId);
		}
		mAdapter.setFilterQueryProvider(qb.createSearchFilterQueryProvider(getActivity()));
		// A null filter runs the first load with no search text.
		mAdapter.getFilter().filter(null);
		setListAdapter(mAdapter);

		// Row favorite and rating indicators are both shown only when the rating flag is on.
		boolean useRating = RecipeListActivity.useRatingForRecipes();
		mAdapter.setFavoriteVisible(useRating);
		mAdapter.setRatingVisible(useRating);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.help, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.help) {
			HelpContent.HelpTextType type;
			// Every non-favorites list, including search, gets the in-category help text.
			if (mOnlyFavorites) {
				type = HelpContent.HelpTextType.OpskrifterFavoritesViewController;
			} else {
				type = HelpContent.HelpTextType.OpskrifterInCategoryViewController;
			}
			app.content.help.ShowHelpText(getActivity(), type);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	// Callbacks ------------------------------------------------------------------------------------------------------
	public interface Callbacks {
		public void recipeClicked(long id);
	}
}
