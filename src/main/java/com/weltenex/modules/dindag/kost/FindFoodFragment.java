/*
 * Shows food categories first, then food articles narrowed by the chosen category, the favorites
 * view and the text typed into the search field. Category rows come from a loader keyed by the
 * fragment's hashCode. Article rows come from the item adapter's filter query provider, which is
 * rebuilt from the category id, favorites flag and partner and user ids whenever one of these
 * changes, then refiltered with the current search text. Which adapter is shown follows
 * isShowingCategories, and back presses undo search, then favorites, then category, in that order.
 * Subtitle changes and clicked article ids go to the host activity through Callbacks.
 */
package com.weltenex.modules.dindag.kost;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AlphabetIndexer;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.weltenex.R;
import com.weltenex.adapters.IconTextAdapter;
import com.weltenex.content.QueryBuilder;
import com.weltenex.database.tables.TableFoodArticles;
import com.weltenex.database.tables.TableFoodCategories;
import com.weltenex.fragments.base.MFListFragment;
import com.weltenex.ui.ListSearchField;
import com.weltenex.ui.MFTextView;

public class FindFoodFragment extends MFListFragment implements ListSearchField.ListSearchFieldListener,
		LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener {

	/**
	 * Host activity cast in onAttach, so any host that does not implement Callbacks fails there
	 * with a ClassCastException.
	 */
	private Callbacks mListener;
	/**
	 * Null means no category is chosen; together with empty search text and favorites off, this
	 * selects the category list.
	 */
	private Long mCurrentCategoryId = null;
	private String mCurrentCategoryName = null;
	private IconTextAdapter mCategoryAdapter;
	private FoodItemAdapter mItemAdapter;
	private ListSearchField mSearchField;
	private boolean mIsShowingFavorites = false;
	/**
	 * Used to recognise the category loader in the shared loader callbacks, and destroyed
	 * explicitly in onDestroy because it lives in the activity's loader manager.
	 */
	private int mCategoryLoaderId;
	/**
	 * Starts empty rather than null, so the first screen is the category list.
	 */
	private CharSequence mCurrentSearchQuery = "";

	public interface Callbacks {

		void foodItemClicked(long foodItemId);

		void subtitleChanged(CharSequence text);

	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mListener = (Callbacks) activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mCategoryAdapter = new IconTextAdapter(getActivity(), 0, 1, 2);
		mItemAdapter = new FoodItemAdapter(getActivity());
		mCategoryLoaderId = hashCode();
		activity.getSupportLoaderManager().initLoader(mCategoryLoaderId, null, this);
		showCategoryList();
		setOnItemClickListener(this);
		setHasOptionsMenu(true);
	}

	@Override
	public void onDestroy() {
		activity.getSupportLoaderManager().destroyLoader(mCategoryLoaderId);
		super.onDestroy();
	}

	private void showCategoryList() {
		setListAdapter(mCategoryAdapter);
	}

	private void showItemList() {
		setListAdapter(mItemAdapter);
	}

	private boolean isShowingCategories() {
		// Example: category id 5 picked, empty query, favorites off gives false, so the article
		// list is shown; clearing all three returns true.
		return mCurrentCategoryId == null && TextUtils.isEmpty(mCurrentSearchQuery) && !mIsShowingFavorites;
	}

	private void updateSubtitle() {
		CharSequence newSubtitle = null;
		// Precedence: favorites within a category, then favorites alone, then the plain category
		// name; otherwise null is sent, clearing the subtitle.
		if (mIsShowingFavorites && mCurrentCategoryName != null) {
			newSubtitle = getString(R.string.favorites_in_category_format, mCurrentCategoryName);
		} else if (mIsShowingFavorites) {
			newSubtitle = getString(R.string.favoritter);
		} else if (mCurrentCategoryName != null) {
			newSubtitle = mCurrentCategoryName;
		}
		mListener.subtitleChanged(newSubtitle);
	}

	private void updateEmptyText() {
		// The favorites-specific empty message is used only when no search text is set; any search
		// falls back to the search-empty message.
		setEmptyViewText(mIsShowingFavorites && TextUtils.isEmpty(mCurrentSearchQuery) ? R.string.din_dag_kost_favoritter_empty
				: R.string.din_dag_kost_search_empty_result);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// In category mode the id is the category row's _id and its name is read from the same
		// cursor row.
		if (isShowingCategories()) {
			mCurrentCategoryId = id;
			Cursor category = mCategoryAdapter.getItem(position);
			mCurrentCategoryName = category.getString(category.getColumnIndex("name"));
			// The provider must be rebuilt before the article list is shown so the new category
			// condition applies.
			createAdapterFilterQueryProvider();
			showItemList();
			updateSubtitle();
		} else {
			mListener.foodItemClicked(id);
		}
	}

	/**
	 * Returns false only when there is nothing left to undo, so the caller can perform its default
	 * back action.
	 */
	public boolean onBackPressed() {
		boolean handled = true;
		if (!TextUtils.isEmpty(mCurrentSearchQuery)) {
			mSearchField.setText(null);
			updateSubtitle();
		} else if (mIsShowingFavorites) {
			mIsShowingFavorites = false;
			// Leaving favorites without a category goes back to the category list; with a category
			// the article list stays, no longer limited to favorites.
			if (mCurrentCategoryId == null) {
				showCategoryList();
			}
			createAdapterFilterQueryProvider();
			// Rebuilds the menu so the favorites item, hidden while favorites are shown,
			// reappears.
			activity.invalidateOptionsMenu();
			updateSubtitle();
			updateEmptyText();
		} else if (mCurrentCategoryId != null) {
			mCurrentCategoryId = null;
			mCurrentCategoryName = null;
			createAdapterFilterQueryProvider();
			showCategoryList();
			updateSubtitle();
		} else {
			handled = false;
		}
		return handled;
	}

	@Override
	public void customizeViews(ListView list, TextView empty) {
		mSearchField = ListSearchField.attachToList(list, this, true);
	}

	@Override
	public void searchFieldTextChanged(CharSequence newText) {
		mCurrentSearchQuery = newText;
		// Any non-empty text switches from categories to articles searched across all categories;
		// clearing it with no category or favorites restores the category list.
		if (isShowingCategories()) {
			showCategoryList();
		} else {
			showItemList();
			updateEmptyText();
			mItemAdapter.getFilter().filter(newText);
		}
		updateSubtitle();
	}

	@Override
	public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
		// The favorites item is left out while favorites are shown; invalidateOptionsMenu calls
		// make this run again.
		if (!mIsShowingFavorites) {
			inflater.inflate(R.menu.favorites, menu);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		if (item.getItemId() == R.id.favorites) {
			mIsShowingFavorites = true;
			createAdapterFilterQueryProvider();
			showItemList();
			updateSubtitle();
			updateEmptyText();
			activity.invalidateOptionsMenu();
		} else {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Rebuilding on resume requeries the article list with the current category, favorites and
		// search state.
		createAdapterFilterQueryProvider();
	}

	private void createAdapterFilterQueryProvider() {
		// Articles of the app's partner, searchable by name and ingredients, sorted by name.
		QueryBuilder qb = new QueryBuilder(TableFoodArticles._CONTENT_URI).select(TableFoodArticles._ALL_FIELDS)
				.wherePartnerId(app.getPartnerId()).setSearchColumns("name", "ingredients")
				.orderBy("name");

		if (mCurrentCategoryId != null) {
			qb.whereColumnEquals("categoryId", mCurrentCategoryId);
		}

		if (mIsShowingFavorites) {
			// Limits the query to items marked favorite for the current user.
			qb.whereFavorite(1, app.getUserId_2());
		}

		mItemAdapter.setFilterQueryProvider(qb.createSearchFilterQueryProvider(getActivity()));
		// Applies the current search text right away through the new provider.
		mItemAdapter.getFilter().filter(mCurrentSearchQuery);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Only the category loader is created here; any other id gets null.
		if (id != mCategoryLoaderId) {
			return null;
		}
		return new QueryBuilder(TableFoodCategories._CONTENT_URI).wherePartnerId(Integer.valueOf(app.getPartnerId()))
				.select("_id", "name", "image_url").orderBy("name")
				.createCursorLoader(getActivity());
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		if (loader.getId() == mCategoryLoaderId) {
			mCategoryAdapter.swapCursor(data);
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		if (loader.getId() == mCategoryLoaderId) {
			mCategoryAdapter.swapCursor(null);
		}
	}

	/**
	 * Shows each article's name and ingredients and offers alphabet sections for fast scrolling.
	 */
	public static class FoodItemAdapter extends CursorAdapter implements SectionIndexer {

		private LayoutInflater mInflater;

		private int mColumnIndexTitle;
		private int mColumnIndexDescription;

		private AlphabetIndexer mAlphabetIndexer;

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			ViewHolder vh = (ViewHolder) view.getTag();
			vh.txtName.setText(cursor.getString(mColumnIndexTitle));
			vh.txtDescription.setText(cursor.getString(mColumnIndexDescription));
		}

		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			View view = mInflater.inflate(R.layout.listitem_din_dag_kost_food, parent, false);
			view.setTag(ViewHolder.create((RelativeLayout) view));
			return view;
		}

		@Override
		public Cursor swapCursor(Cursor newCursor) {
			if (newCursor != null) {
				// Each new cursor gets a fresh indexer on column 1, with a space section plus A to
				// Z and Æ, Ø, Å; column indexes are looked up again because they come from the new
				// cursor.
				mAlphabetIndexer = new AlphabetIndexer(newCursor, 1, " ABCDEFGHIJKLMNOPQRSTUVWXYZÆØÅ");
				mColumnIndexTitle = newCursor.getColumnIndex("name");
				mColumnIndexDescription = newCursor.getColumnIndex("ingredients");
			} else {
				// With no cursor the section methods fall back to section 0, position 0 and an
				// empty section array.
				mAlphabetIndexer = null;
			}
			return super.swapCursor(newCursor);
		}

		public FoodItemAdapter(Context context) {
			// Starts with no cursor; rows arrive when the fragment's filter query runs.
			super(context, null, true);
			mInflater = LayoutInflater.from(context);
		}

		public FoodItemAdapter(Context context, Cursor c) {
			super(context, c, true);
			mInflater = LayoutInflater.from(context);
		}

		public int getPositionForSection(int sectionIndex) {
			return mAlphabetIndexer != null ? mAlphabetIndexer.getPositionForSection(sectionIndex) : 0;
		}

		public int getSectionForPosition(int position) {
			return mAlphabetIndexer != null ? mAlphabetIndexer.getSectionForPosition(position) : 0;
		}

		@Override
		public Object[] getSections() {
			return mAlphabetIndexer != null ? mAlphabetIndexer.getSections() : new Object[0];
		}

		/**
		 * Caches the two text views per row so bindView avoids repeated findViewById calls.
		 */
		private static class ViewHolder {

			public final MFTextView txtName;
			public final MFTextView txtDescription;

			private ViewHolder(MFTextView txtName, MFTextView txtDescription) {
				this.txtName = txtName;
				this.txtDescription = txtDescription;
			}

			public static ViewHolder create(RelativeLayout rootView) {
				MFTextView txtName = (MFTextView) rootView.findViewById(R.id.txtName);
				MFTextView txtDescription = (MFTextView) rootView.findViewById(R.id.txtDescription);
				return new ViewHolder(txtName, txtDescription);
			}

		}
	}

}
