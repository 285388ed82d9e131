/*
 * Lists the articles of one module's categories and shows a tapped article in a dialog. onCreate
 * sets the title from the intent and binds a SimpleCursorAdapter that has no cursor yet.
 * loadArticles then runs two chained asynchronous queries: first the ids of the partner's
 * categories of getCategoryType(), then the partner's articles in those categories, ordered by
 * order_priority and then title. From then on the adapter owns the article cursor, and onDestroy
 * releases it.
 */
package com.weltenex.dashboard_swipe_list;

import android.app.AlertDialog;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.SimpleCursorAdapter;

import com.weltenex.R;
import com.weltenex.activities.base.MFListActivity;
import com.weltenex.content.QueryBuilder;
import com.weltenex.database.tables.TableVidenOmArticleCategories;
import com.weltenex.database.tables.TableVidenOmArticles;

import java.util.HashSet;
import java.util.Set;

/**
 * The articles of one dashboard module, opened from the module page's title. The articles are
 * those of the article categories whose type is the module's category (the same names as the
 * "did you know" tips: Kost, Motion, Rygestop, Velvaere). The intent extra ARTICLE_TOP holds the
 * string resource of the title. Tapping an article shows its text.
 */
public abstract class ModuleArticleListActivity extends MFListActivity implements AdapterView.OnItemClickListener {

	public static final String EXTRA_ARTICLE_TOP = "ARTICLE_TOP";

	private SimpleCursorAdapter adapter;

	/**
	 * The category type of the module's articles.
	 */
	protected abstract String getCategoryType();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Without the extra, the default of 0 keeps the activity's existing title.
		int titleRes = getIntent().getIntExtra(EXTRA_ARTICLE_TOP, 0);
		if (titleRes != 0) {
			actionBarSetTitle(titleRes);
		}
		actionBarSetSubtitle(R.string.artikler);
		setEmptyViewText(R.string.ingen_artikler);

		// Flags 0 turn off auto-requery and content observing, so the list only changes when
		// loadArticles swaps the cursor. The adapter needs an _id column, which is why the article
		// query selects it.
		adapter = new SimpleCursorAdapter(this, R.layout.listitem_module_article, null,
				new String[] { "title" }, new int[] { R.id.txtTitle }, 0);
		getList().setAdapter(adapter);
		getList().setOnItemClickListener(this);

		loadArticles();
	}

	private void loadArticles() {
		new QueryBuilder(TableVidenOmArticleCategories._CONTENT_URI)
				.select("_id")
				.wherePartnerId(app.getPartnerId())
				.whereColumnEquals("type", getCategoryType())
				.queryAsync(this, new QueryBuilder.AsyncQueryCallback() {

					@Override
					public void queryCompleted(Cursor categories) {
						final Set<Long> categoryIds = new HashSet<Long>();
						while (categories.moveToNext()) {
							// Column 0 is _id, the only column selected; the set drops duplicate
							// ids.
							categoryIds.add(categories.getLong(0));
						}
						categories.close();
						// With no categories of this type there is no article query, so the list
						// stays empty and shows the empty text.
						if (isFinishing() || categoryIds.isEmpty()) {
							return;
						}
						new QueryBuilder(TableVidenOmArticles._CONTENT_URI)
								.select("_id", "title", "text", "link")
								.wherePartnerId(app.getPartnerId())
								.whereColumnValueInSet("categoryId", categoryIds)
								.orderBy("order_priority, title")
								.queryAsync(ModuleArticleListActivity.this, new QueryBuilder.AsyncQueryCallback() {

									@Override
									public void queryCompleted(Cursor articles) {
										// A cursor that arrives after the activity has started
										// finishing is closed here, because no adapter will take
										// ownership of it.
										if (isFinishing()) {
											articles.close();
											return;
										}
										// changeCursor closes any cursor the adapter held before.
										adapter.changeCursor(articles);
									}
								});
					}
				});
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Cursor cursor = (Cursor) adapter.getItem(position);
		String title = cursor.getString(cursor.getColumnIndex("title"));
		String text = cursor.getString(cursor.getColumnIndex("text"));
		String link = cursor.getString(cursor.getColumnIndex("link"));

		// For example, an article with no text but a link shows only two line breaks followed by
		// the link.
		CharSequence message = TextUtils.isEmpty(text) ? "" : Html.fromHtml(text);
		if (!TextUtils.isEmpty(link)) {
			message = TextUtils.concat(message, "\n\n", link);
		}
		new AlertDialog.Builder(this)
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton(R.string.close, null)
				.show();
	}

	@Override
	protected void onDestroy() {
		adapter.changeCursor(null);
		super.onDestroy();
	}
}
