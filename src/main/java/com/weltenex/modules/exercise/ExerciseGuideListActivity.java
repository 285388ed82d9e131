/*
 * Lists exercise guide articles for one category, or favorites when the category id is -10000,
 * with a search field that filters on title. onCreate resolves the category, builds a QueryBuilder
 * filter provider and attaches the adapter. Each search-text change re-runs the adapter filter
 * against that provider. Selecting a row opens the article, and the favorites menu item opens
 * another instance of this screen in favorites mode.
 */
package com.weltenex.modules.exercise;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.weltenex.R;
import com.weltenex.activities.base.MFListActivity;
import com.weltenex.adapters.ContentAdapter;
import com.weltenex.content.QueryBuilder;
import com.weltenex.database.tables.TableExerciseGuideArticles;
import com.weltenex.ui.ListSearchField;

public class ExerciseGuideListActivity extends MFListActivity implements ListSearchField.ListSearchFieldListener, AdapterView.OnItemClickListener {
  public static final String EXTRA_CATEGORY_ID = "category_id";

  private ContentAdapter adapter;

  private ListSearchField searchField;
  private int categoryId;
  private boolean isFavoriteCategory = false;

  private ExerciseContent.ExerciseGuideCategory category;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // getInt returns 0 when the extra is missing. -10000 is the value the favorites menu item
    // sends.
    categoryId = getIntent().getExtras().getInt(EXTRA_CATEGORY_ID);

    isFavoriteCategory = categoryId == -10000;
    if (isFavoriteCategory) {
      setEmptyViewText(R.string.exercise_guide_favoritter_empty);
      actionBarSetSubtitle(R.string.favoritter);
    } else {
      setEmptyViewText(R.string.exercise_guide_search_empty_result);
      category = ExerciseContent.ExerciseGuideCategory.fromId(this, categoryId);
      // An unknown id logs the extras and closes the screen, and the return skips the adapter and
      // search setup.
      if (category == null) {
        app.logDebug("category doesn't exist (%d) %s", categoryId, getIntent().getExtras());
        finish();
        return;
      }
      actionBarSetSubtitle(category.name);
    }

    actionBarSetTitle(R.string.exercise_guide_title);
    searchField = ListSearchField.attachToList(getList(), this);

    adapter = new ContentAdapter(this, app, -1, 0, 1, 2);
    adapter.addVideoIcon(3);
    adapter.setRatingVisible(false);

    createAdapterFilterQueryProvider();

    getList().setAdapter(adapter);
    getList().setOnItemClickListener(this);

    setAnalyticsEventParams("Kategori", isFavoriteCategory ? "Favoritter" : category.name);
  }

  @Override
  protected void onResume() {
    super.onResume();
    // In favorites mode the filter re-runs with the current search text each time the screen
    // returns to the front, so the list is queried again. Category lists keep their loaded rows.
    if (isFavoriteCategory) {
      adapter.getFilter().filter(searchField.getQuery());
    }
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    Intent i = new Intent(this, ExerciseGuideActivity.class);
    // Passes the row id the adapter reports for the clicked item, as a long under "articleId".
    i.putExtra("articleId", id);
    startActivity(i);
  }

  @Override
  public void searchFieldTextChanged(CharSequence newText) {
    setEmptyViewText(R.string.exercise_guide_search_empty_result);
    // The no-results text is set first and replaced only for favorites with an empty query. This
    // way an empty favorites list reads differently from a search that matched nothing.
    if (isFavoriteCategory && TextUtils.isEmpty(searchField.getQuery())) {
      setEmptyViewText(R.string.exercise_guide_favoritter_empty);
    }
    adapter.getFilter().filter(newText);
  }

  @Override
  public void onBackPressed() {
    if (!ListSearchField.onBackPressed(this)) {
      super.onBackPressed();
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    ListSearchField.onCreateOptionsMenu(menu, this);
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // The favorites item still falls through to super after starting the new screen. Other items
    // go to the search field first, and a true result means it consumed them.
    if (item.getItemId() == R.id.favorites) {
      Intent i = new Intent(this, ExerciseGuideListActivity.class);
      i.putExtra(EXTRA_CATEGORY_ID, -10000);
      startActivity(i);
    } else {
      if (ListSearchField.onOptionsItemSelected(item, this)) {
        return true;
      }
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  public String getNameForStatistics() {
    return "Træningsøvelser: Vis kategori";
  }

  private void createAdapterFilterQueryProvider() {
    QueryBuilder qb = new QueryBuilder(TableExerciseGuideArticles._CONTENT_URI)
        .ignoreNoIds()
        .select("_id", "title", "rating", "video_url")
        .setSearchColumns("title")
        .orderBy("title");

    // Only outside favorites is the query limited to the resolved category's id.
    if (!isFavoriteCategory) {
      qb.whereColumnEquals("categoryId", category.id);
    }

    adapter.setFilterQueryProvider(qb.createSearchFilterQueryProvider(this));
    // Filtering with null runs the query once with no search text, which fills the list at start.
    adapter.getFilter().filter(null);
  }
}
