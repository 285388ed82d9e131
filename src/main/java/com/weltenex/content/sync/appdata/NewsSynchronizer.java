/*
 * Downloads news items from "getNews" when the stored copy is over three hours old and writes them
 * into the news table with one bulk insert. pull only queues the call; pullBulkCallback turns each
 * item into a partner-tagged row and then stamps the content as updated. Rows are only added or
 * rewritten here, never deleted, and push does nothing.
 */
package com.weltenex.content.sync.appdata;

import android.content.ContentProviderClient;
import android.content.ContentValues;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.RemoteException;

import com.weltenex.content.UserAccountContent;
import com.weltenex.content.sync.AbstractSynchronizer;
import com.weltenex.content.sync.BulkRequest;
import com.weltenex.content.sync.ContentHelper;
import com.weltenex.content.sync.SynchronizerType;
import com.weltenex.database.tables.TableNews;

import java.util.List;

import org.json.JSONObject;

public class NewsSynchronizer extends AbstractSynchronizer {

    /**
	 * Identifies the static content 'news'
	 */
	public static final String CONTENT_ID = "news";
	
	private static class GetNewsResult extends ContentHelper.WebserviceResult {

		public List<NewsItem> news;
	}

	private static class NewsItem {

		public long id;
		public String title;
		public String text;
		public String html;
		public String thumb_url;
		public String image_url;
		public long timestamp_added;
	}
	
	public NewsSynchronizer (android.content.Context context, Bundle arguments, UserAccountContent.UserAccount dbUserAccount,
			ContentProviderClient providerClient, SyncResult syncResult) {
			
		super (context, arguments, dbUserAccount, providerClient, syncResult);
	}
	
	@Override
	public void push(SyncResult result, BulkRequest bulkRequest) throws RemoteException {
	}
	
	/**
	 * 3 × 3600 = 10800 seconds.
	 */
	private static final int SECONDS_BEFORE_STALE = 3 * 3600; // 3 hours
	
	@Override
	public void pull(SyncResult result, BulkRequest bulkRequest) throws RemoteException {
		
		if(getHelper().staticContentIsOlderThan(CONTENT_ID, SECONDS_BEFORE_STALE) == false) {
			
			return;
		}

		bulkRequest.addRequest(this, "getNews", pullBulkCallback);
	}
	
	private BulkRequest.BulkResultReceivedCallback pullBulkCallback = new BulkRequest.BulkResultReceivedCallback () {

		@Override
		public void onResultReceived(JSONObject requestData, Object requestTag, com.google.gson.stream.JsonReader reader) throws RemoteException {
			
			GetNewsResult object = getHelper().getGsonObject(reader, GetNewsResult.class);
			// An empty list is treated like a failed reply: nothing is written and the stamp stays
			// old, so the next sync requests news again.
			if(object == null || object.news == null || object.news.size() == 0) {

				return;
			}

			// The array is sized from the list up front and filled through index i, one row per
			// item.
			ContentValues[] news = new ContentValues[object.news.size()];

			int i = 0;
			for (NewsItem newsItem : object.news) {

				ContentValues values = new ContentValues(6);
				values.put("__sql_insert_or_replace", true);
				values.put("_id", newsItem.id);
				values.put("partner_id", getUserAccount().partnerId);
				values.put("title", newsItem.title);
				values.put("text", newsItem.text);
				// A missing html body is stored as an empty string, while the other text columns
				// keep whatever the reply held.
				values.put("html", newsItem.html != null ?
						newsItem.html : "");
				values.put("thumb_url", newsItem.thumb_url);
				values.put("image_url", newsItem.image_url);
				values.put("timestamp_added", newsItem.timestamp_added);
				news[i++] = values;
			}

			getProvider().bulkInsert(TableNews._CONTENT_URI, news);

			// Reached only after the insert returns; an exception from bulkInsert leaves the
			// content stale.
			getHelper().setStaticContentLastUpdatedNow(CONTENT_ID);
		}
	};

	@Override
	public SynchronizerType getType() {
		return SynchronizerType.News;
	}
}
