/*
 * Runs two asynchronous queries for the current partner, one for articles and one for videos, and
 * each fills its own ContentAdapter. A MergeAdapter stacks them as articles header, articles,
 * videos header, videos in one list. Each header shows its empty text when its query gives no
 * rows. A tap tells the lists apart by whether the row's cursor has the video URL column. Videos
 * open at once in an outside viewer. Articles are loaded through VidenOmContent and shown in a
 * dialog, whose positive button opens the article's file. The adapters hold the cursors, and a
 * cursor is closed when it is swapped out, when it arrives after the screen began finishing, and
 * in onDestroy.
 */
package com.weltenex.modules.videnom;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.commonsware.cwac.merge.MergeAdapter;
import com.weltenex.R;
import com.weltenex.activities.base.MFListActivity;
import com.weltenex.adapters.ContentAdapter;
import com.weltenex.content.QueryBuilder;
import com.weltenex.database.tables.TableVidenOmArticles;
import com.weltenex.database.tables.TableVideos;
import com.weltenex.ui.ListItemHeader;

/**
 * "Viden om" (menu item VIDEN_OM): the partner's synced articles and videos, in two lists under
 * a header each. An article opens with its text and can open its file (PDF, video); a video
 * opens in the device's player.
 */
public class VidenOmActivity extends MFListActivity implements AdapterView.OnItemClickListener {

	private VidenOmContent videnOm;
	private ContentAdapter articlesAdapter, videosAdapter;
	private ListItemHeader articlesHeader, videosHeader;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		actionBarSetTitle(R.string.menu_viden_om);

		videnOm = new VidenOmContent(app);

		// Articles and videos are no favourite entities, so no favourite mark is shown.
		articlesAdapter = new ContentAdapter(this, app, -1, 0, 1, 2);
		// Column 3 of the articles query is LINKS, which the links icon reads; for the videos
		// adapter column 3 is VIDEO_URL.
		articlesAdapter.addArticleLinksIcon(3);
		articlesAdapter.setFavoriteVisible(false);
		videosAdapter = new ContentAdapter(this, app, -1, 0, 1, 2);
		videosAdapter.addVideoIcon(3);
		videosAdapter.setFavoriteVisible(false);

		articlesHeader = new ListItemHeader(this);
		articlesHeader.txt.setText(R.string.viden_om_articles);
		articlesHeader.setEmptyText(R.string.ingen_artikler);
		videosHeader = new ListItemHeader(this);
		videosHeader.txt.setText(R.string.viden_om_videos);
		videosHeader.setEmptyText(R.string.viden_om_no_videos);

		// The order of these calls is the order on screen: articles header, articles, videos
		// header, videos.
		MergeAdapter adapter = new MergeAdapter();
		adapter.addView(articlesHeader.outerLayout);
		adapter.addAdapter(articlesAdapter);
		adapter.addView(videosHeader.outerLayout);
		adapter.addAdapter(videosAdapter);
		getList().setAdapter(adapter);
		getList().setOnItemClickListener(this);

		// ID is selected first because onItemClick reads column 0 as the article id.
		new QueryBuilder(TableVidenOmArticles._CONTENT_URI)
				.select(TableVidenOmArticles.ID, TableVidenOmArticles.TITLE, TableVidenOmArticles.RATING, TableVidenOmArticles.LINKS)
				.wherePartnerId(app.getPartnerId())
				.orderBy(TableVidenOmArticles.ORDER_PRIORITY + ", " + TableVidenOmArticles.TITLE)
				.queryAsync(this, new QueryBuilder.AsyncQueryCallback() {
					@Override
					public void queryCompleted(Cursor cursor) {
						showCursor(articlesAdapter, articlesHeader, cursor);
					}
				});
		new QueryBuilder(TableVideos._CONTENT_URI)
				.select(TableVideos.ID, TableVideos.TITLE, TableVideos.RATING, TableVideos.VIDEO_URL)
				.wherePartnerId(app.getPartnerId())
				.orderBy(TableVideos.ORDER_BY + ", " + TableVideos.TITLE)
				.queryAsync(this, new QueryBuilder.AsyncQueryCallback() {
					@Override
					public void queryCompleted(Cursor cursor) {
						showCursor(videosAdapter, videosHeader, cursor);
					}
				});
	}

	private void showCursor(ContentAdapter adapter, ListItemHeader header, Cursor cursor) {
		// A cursor that arrives after the screen began finishing is closed here, since no adapter
		// will take it.
		if (isFinishing()) {
			if (cursor != null) {
				cursor.close();
			}
			return;
		}
		// A null cursor counts as empty and shows the header's empty text.
		header.showEmptyText(cursor == null || cursor.getCount() == 0);
		// The cursor handed back by the swap is the one the adapter held before; it is closed here
		// because the adapter now holds the new one.
		Cursor old = adapter.swapCursor(cursor);
		if (old != null) {
			old.close();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Object item = parent.getItemAtPosition(position);
		// Only rows of the two adapters are handled; any item that is not a Cursor is ignored.
		if (!(item instanceof Cursor)) {
			return;
		}
		Cursor cursor = (Cursor) item;
		// Only the videos query selects VIDEO_URL, so that column being present marks a video row.
		if (cursor.getColumnIndex(TableVideos.VIDEO_URL) >= 0) {
			openLink(cursor.getString(cursor.getColumnIndex(TableVideos.VIDEO_URL)), "video/*");
		} else {
			// Column 0 is the ID in the articles query; getArticle may give null, which
			// showArticle ignores.
			showArticle(videnOm.getArticle(cursor.getLong(0)));
		}
	}

	private void showArticle(VidenOmContent.Article article) {
		if (article == null) {
			return;
		}
		// The article's file: its first link, else its plain link.
		String file = null;
		String mimeType = null;
		// Only the first link's type gives a MIME type; a plain link leaves mimeType null, so
		// openLink sets just the URI.
		if (article.links.length > 0) {
			file = article.links[0].link;
			mimeType = article.links[0].type.mimeType;
		} else if (!TextUtils.isEmpty(article.link)) {
			file = article.link;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this)
				.setTitle(article.title)
				.setMessage(TextUtils.isEmpty(article.text) ? "" : Html.fromHtml(article.text))
				.setNegativeButton(R.string.close, null);
		// Without a file the dialog has only the close button.
		if (file != null) {
			// Final copies, so the anonymous click listener can use them.
			final String link = file;
			final String type = mimeType;
			builder.setPositiveButton(R.string.viden_om_open_file, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					openLink(link, type);
				}
			});
		}
		builder.show();
	}

	private void openLink(String link, String mimeType) {
		// A null or empty link does nothing and shows no message.
		if (TextUtils.isEmpty(link)) {
			return;
		}
		Intent i = new Intent(Intent.ACTION_VIEW);
		if (mimeType != null) {
			i.setDataAndType(Uri.parse(link), mimeType);
		} else {
			i.setData(Uri.parse(link));
		}
		// When no installed app can view the link, the ActivityNotFoundException is logged and the
		// user is told by a toast instead of the screen crashing.
		try {
			startActivity(i);
		} catch (ActivityNotFoundException e) {
			app.logError(e);
			Toast.makeText(this, R.string.viden_om_no_app_for_file, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	protected void onDestroy() {
		// Swapping in null also unregisters the adapters' favourite observers.
		Cursor old = articlesAdapter.swapCursor(null);
		if (old != null) {
			old.close();
		}
		// The videos adapter gets the same treatment as the articles adapter, so both cursors are
		// closed before the screen goes.
		old = videosAdapter.swapCursor(null);
		if (old != null) {
			old.close();
		}
		super.onDestroy();
	}

	@Override
	public String getNameForStatistics() {
		return "Viden om";
	}
}
