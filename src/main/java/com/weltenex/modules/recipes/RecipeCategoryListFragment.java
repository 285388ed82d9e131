/*
 * Shows the current partner's recipe categories through a cursor loader. onCreate sets up the
 * adapter and starts the loader, and onCreateLoader builds the partner-filtered query sorted by
 * order_by. The finished cursor is swapped into the adapter and cleared again on reset. A tapped
 * row's id goes to the host activity through Callbacks, which onAttach requires the activity to
 * implement.
 */
package com.weltenex.modules.recipes;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.AdapterView;

import com.weltenex.R;
import com.weltenex.adapters.IconTextAdapter;
import com.weltenex.content.QueryBuilder;
import com.weltenex.database.tables.TableRecipeCategories;
import com.weltenex.fragments.base.MFListFragment;

/**
 * Lists the partner's recipe categories in their given order. A click is reported to the host
 * activity, which must implement Callbacks.
 */
public class RecipeCategoryListFragment extends MFListFragment implements LoaderManager.LoaderCallbacks<Cursor>,
		AdapterView.OnItemClickListener {

	/**
	 * Set in onAttach, which the lifecycle runs before onCreate registers the click listener that
	 * uses it.
	 */
	private Callbacks mListener;
	private IconTextAdapter mAdapter;
	private int mLoaderId;

	public interface Callbacks {
		public void recipeCategoryClicked(long id);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// A host activity that does not implement Callbacks makes this cast throw a
		// ClassCastException as soon as the fragment attaches.
		mListener = (Callbacks) activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mAdapter = new IconTextAdapter(getActivity(), 0, 1, 2);
		setListAdapter(mAdapter);
		setOnItemClickListener(this);
		setEmptyViewText(R.string.kogebog_categories_empty);
		// The loader lives in this fragment's loader manager, which keeps it across recreation.
		mLoaderId = 0;
		// If a loader with this id already exists, initLoader reuses it and redelivers its last
		// cursor instead of querying again.
		getLoaderManager().initLoader(mLoaderId, null, this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The row id from the list is passed on unchanged.
		mListener.recipeCategoryClicked(id);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Only the one id started in onCreate is served; any other id gets null.
		if (id != mLoaderId) {
			return null;
		}
		return new QueryBuilder(TableRecipeCategories._CONTENT_URI).wherePartnerId(app.getPartnerId())
				.select("_id", "name", "image_url").orderBy("order_by").createCursorLoader(getActivity());
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		if (loader.getId() == mLoaderId) {
			mAdapter.swapCursor(data);
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		if (loader.getId() == mLoaderId) {
			// Empties the list before the loader releases its cursor, so the adapter never reads a
			// closed cursor.
			mAdapter.swapCursor(null);
		}
	}
}
