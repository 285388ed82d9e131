package com.weltenex.content.sync;

import android.accounts.Account;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.SyncResult;
import android.database.Cursor;
import android.net.Uri;

import com.weltenex.AppTestCase;
import com.weltenex.content.QueryBuilder;
import com.weltenex.providers.WelteNexContentProvider;
import com.weltenex.webservice.WebserviceManager;
import com.weltenex.webservice.json.JSONTask;

import org.json.JSONObject;

/** What the sync tests share: reading the tables, asking the server, running the periodic sync. */
public abstract class SyncTestCase extends AppTestCase {

	/** The current user's rows of the table as "col=value ..." lines. */
	protected String rows(Uri uri, String... columns) {
		StringBuilder sb = new StringBuilder();
		Cursor c = new QueryBuilder(uri).select(columns).whereUserId(app.getUserId_2()).query(app);
		while (c.moveToNext()) {
			for (int i = 0; i < columns.length; i++) {
				sb.append(columns[i]).append('=').append(c.getString(i)).append(i + 1 < columns.length ? " " : "\n");
			}
		}
		c.close();
		return sb.toString();
	}

	protected int count(Uri uri) {
		return new QueryBuilder(uri).ignoreNoIds().queryCount(app);
	}

	/** A call to the server through the app's webservice code, as the logged-in user. */
	protected JSONObject callServer(String action, Object... params) throws Exception {
		return WebserviceManager.callBlocking(app, JSONTask.StandardRequest(action, params));
	}

	/** Runs the periodic sync set for the current account, as Android's sync manager would. */
	protected void runPeriodicSync() {
		Account account = app.profileManager.getCurrentUserAccount().account;
		ContentProviderClient client = app.getContentResolver().acquireContentProviderClient(WelteNexContentProvider.AUTHORITY);
		new SyncAdapter(app, true).onPerformSync(account, ContentResolver.getPeriodicSyncs(account, WelteNexContentProvider.AUTHORITY).get(0).extras,
				WelteNexContentProvider.AUTHORITY, client, new SyncResult());
		client.release();
		idle();
	}
}
