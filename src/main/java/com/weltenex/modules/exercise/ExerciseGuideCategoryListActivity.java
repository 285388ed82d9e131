/*
 * Lists the current partner's exercise guide categories, sorted by name. A support cursor loader
 * queries them and feeds an IconTextAdapter. The loader is started once in onCreate, and its
 * callbacks swap each new cursor into the adapter. Tapping a row starts ExerciseGuideListActivity
 * with that row's id as the category id.
 */
package com.weltenex.modules.exercise;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.AdapterView;

import com.weltenex.R;
import com.weltenex.activities.base.MFListActivity;
import com.weltenex.adapters.IconTextAdapter;
import com.weltenex.content.QueryBuilder;
import com.weltenex.database.tables.TableExerciseGuideCategories;

/**
 * Entry of the exercise guide: lists the partner's guide categories; a category opens its articles
 * in ExerciseGuideListActivity.
 */
public class ExerciseGuideCategoryListActivity extends MFListActivity implements LoaderManager.LoaderCallbacks<Cursor>,
		AdapterView.OnItemClickListener {

	private static final int LOADER_CATEGORIES = 1;

	private IconTextAdapter adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		actionBarSetTitle(R.string.exercise_guide_title);
		setEmptyViewText(R.string.exercise_guide_categories_empty);

		adapter = new IconTextAdapter(this, 0, 1, 2);
		getList().setAdapter(adapter);
		getList().setOnItemClickListener(this);
		// initLoader reuses an existing loader with this id, for example after a rotation, instead
		// of querying again.
		getSupportLoaderManager().initLoader(LOADER_CATEGORIES, null, this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent i = new Intent(this, ExerciseGuideListActivity.class);
		// The row id comes from the _id column and is narrowed from long to int for the extra.
		i.putExtra(ExerciseGuideListActivity.EXTRA_CATEGORY_ID, (int) id);
		startActivity(i);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Only categories whose partner id matches app.getPartnerId() are listed; the columns are
		// selected in the order _id, name, image_url.
		return new QueryBuilder(TableExerciseGuideCategories._CONTENT_URI).wherePartnerId(app.getPartnerId())
				.select("_id", "name", "image_url").orderBy("name").createCursorLoader(this);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// Each new cursor, including one delivered after the table changes, replaces the adapter's
		// data.
		adapter.swapCursor(data);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Releases the adapter's hold on the cursor that the loader is about to close.
		adapter.swapCursor(null);
	}

	@Override
	public String getNameForStatistics() {
		return "Træningsøvelser";
	}
}
