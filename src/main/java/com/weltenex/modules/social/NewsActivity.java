/*
 * Lists the partner's news from the local news table, newest first, through one loader feeding a
 * SimpleCursorAdapter. Opening the screen also asks for a news sync. A ViewBinder formats the date
 * column. A tap builds a small HTML page from the item's title and its HTML body, falling back to
 * the plain text when there is no HTML, and shows it in HelpActivity.
 */
package com.weltenex.modules.social;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.weltenex.R;
import com.weltenex.activities.HelpActivity;
import com.weltenex.activities.base.MFActivity;
import com.weltenex.content.QueryBuilder;
import com.weltenex.content.sync.SynchronizerType;
import com.weltenex.database.tables.TableNews;
import com.selrolor.tools.DateTools;

/**
 * The partner's news, newest first; a tap shows the item's text.
 */
public class NewsActivity extends MFActivity implements LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener {
	private static final int LOADER_NEWS = 1;

	private SimpleCursorAdapter mAdapter;

	@Override
	public String getNameForStatistics() {
		return "Nyheder";
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_social_news);
		actionBarSetTitle(R.string.social_news_title);

		ListView list = (ListView) findViewById(R.id.list);
		TextView listEmpty = (TextView) findViewById(R.id.listEmpty);
		listEmpty.setText(R.string.social_news_empty);
		list.setEmptyView(listEmpty);

		mAdapter = new SimpleCursorAdapter(this, R.layout.listitem_social_news, null,
				new String[] { TableNews.TITLE, TableNews.TIMESTAMP_ADDED, TableNews.TEXT },
				new int[] { R.id.txtTitle, R.id.txtDate, R.id.txtText }, 0);
		// The binder handles only the date view; returning false leaves the title and text to the
		// adapter's default text binding.
		mAdapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
			@Override
			public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
				if (view.getId() == R.id.txtDate) {
					((TextView) view).setText(DateTools.formatDateNumbers(cursor.getLong(columnIndex)));
					return true;
				}
				return false;
			}
		});
		list.setAdapter(mAdapter);
		list.setOnItemClickListener(this);

		getSupportLoaderManager().initLoader(LOADER_NEWS, null, this);
		// The sync is requested after the loader starts, so the stored news shows while new items
		// are fetched.
		app.content.requestSync(SynchronizerType.News);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// getItem returns the adapter's cursor already moved to the tapped position.
		Cursor c = (Cursor) mAdapter.getItem(position);
		String title = c.getString(c.getColumnIndex(TableNews.TITLE));
		String html = c.getString(c.getColumnIndex(TableNews.HTML));
		// Null or empty HTML falls back to the plain text column.
		if (html == null || html.length() == 0)
			html = c.getString(c.getColumnIndex(TableNews.TEXT));
		// The title is HTML-encoded so its characters show literally inside the h3, and the body
		// is inserted unchanged.
		HelpActivity.show(this, String.format("<h3>%s</h3>%s", android.text.TextUtils.htmlEncode(title), html), R.string.social_news_title);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		return new QueryBuilder(TableNews._CONTENT_URI)
				.select(TableNews._ALL_FIELDS)
				.wherePartnerId(app.getPartnerId())
				.orderBy(String.format("%s DESC", TableNews.TIMESTAMP_ADDED))
				.createCursorLoader(this);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		mAdapter.swapCursor(cursor);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		mAdapter.swapCursor(null);
	}
}
