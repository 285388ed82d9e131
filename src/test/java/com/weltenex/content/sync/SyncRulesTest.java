/*
 * Tests the rules that syncing and the content provider follow. A periodic sync fetches a type
 * again only once its timestamp is stale, and then drops rows the server no longer lists. The
 * provider replaces rows only on request, and notifies only on inserts that succeed. Each row's
 * remote_state moves through add (1), alter (2) and remove (4) and back to 0 after a push. The
 * server can refuse a row, and the pull covers a 14-day window. Other tests cover a failed login
 * and a rejected sync password, and check that error replies leave no connection waiting.
 */
package com.weltenex.content.sync;

import android.accounts.AccountManager;
import android.content.ContentValues;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.widget.EditText;
import android.widget.TextView;

import com.selrolor.tools.DateTools;
import com.weltenex.R;
import com.weltenex.activities.LoginActivity;
import com.weltenex.auth.AccountAuthenticator;
import com.weltenex.config.ApplicationConfiguration;
import com.weltenex.content.QueryBuilder;
import com.weltenex.content.dindag.KostContent;
import com.weltenex.database.tables.TableActivityBurn;
import com.weltenex.database.tables.TableDiary;
import com.weltenex.database.tables.TableFoodEaten;
import com.weltenex.database.tables.TableNews;
import com.weltenex.database.tables.TableStaticContentTimestamps;
import com.weltenex.database.tables.TableUserAccounts;
import com.weltenex.database.tables.TableUserContentTimestamps;
import com.weltenex.database.tables.TableVideos;
import com.weltenex.database.views.ViewCompetitionTeamScores;
import com.weltenex.database.views.ViewSocialGroups;
import com.weltenex.database.views.ViewSocialMyGroups;
import com.weltenex.providers.WelteNexContentProvider;
import com.weltenex.webservice.json.JSONCall;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class SyncRulesTest extends SyncTestCase {

	@Test
	public void staleTimestampsFetchAgain() throws Exception {
		loginAs("jens", "jens1234");
		callServer("diaryUpdate", "operation", "create", "text", "Skrevet på en anden telefon");
		// News is deleted locally. The next periodic sync leaves it at zero, because its timestamp
		// is still fresh. The diary also stays at one row.
		new QueryBuilder(TableNews._CONTENT_URI).ignoreNoIds().delete(app);
		runPeriodicSync();
		assertEquals(0, count(TableNews._CONTENT_URI));
		assertEquals(1, count(TableDiary._CONTENT_URI));

		// A video that the server no longer lists.
		ContentValues gone = new ContentValues();
		gone.put("_id", 9);
		gone.put("partner_id", 1);
		gone.put("category_id", 1);
		app.getContentResolver().insert(TableVideos._CONTENT_URI, gone);
		// Three videos: the server's two plus the row just inserted.
		assertEquals(3, count(TableVideos._CONTENT_URI));

		ContentValues stale = new ContentValues();
		// A last-updated time of 0 is older than any freshness limit, so the matching types are
		// fetched again.
		stale.put(TableStaticContentTimestamps.TIMESTAMP_LAST_UPDATED, 0);
		// News and videos are tracked in the static content timestamps. The diary is tracked in
		// the user content timestamps.
		new QueryBuilder(TableStaticContentTimestamps._CONTENT_URI).ignoreNoIds().whereColumnValueInSet("content_id", new Object[] { "news", "videos" }).update(app, stale);
		new QueryBuilder(TableUserContentTimestamps._CONTENT_URI).ignoreNoIds().whereColumnEquals("content_id", "diary").update(app, stale);
		runPeriodicSync();
		assertEquals(2, count(TableNews._CONTENT_URI));
		assertEquals(2, count(TableDiary._CONTENT_URI));
		// The refetch also removed video 9, so the count drops from 3 to 2.
		assertEquals(2, count(TableVideos._CONTENT_URI));
	}

	@Test
	public void providerRules() throws Exception {
		final List<Uri> notified = new ArrayList<>();
		app.getContentResolver().registerContentObserver(TableActivityBurn._CONTENT_URI, false, new ContentObserver(null) {
			@Override
			public void onChange(boolean selfChange, Uri uri) {
				notified.add(uri);
			}
		});
		ContentValues v = new ContentValues();
		v.put("_id", 1);
		v.put("label", "Gang");
		v.put("met", 3.0);
		// With this flag set, a second insert with the same _id replaces the row rather than
		// failing.
		v.put(WelteNexContentProvider.SQL_INSERT_OR_REPLACE, true);
		app.getContentResolver().insert(TableActivityBurn._CONTENT_URI, v);
		v.put("label", "Løb");
		app.getContentResolver().insert(TableActivityBurn._CONTENT_URI, v);
		v.remove(WelteNexContentProvider.SQL_INSERT_OR_REPLACE);
		v.put("label", "Cykling");
		// Without the flag, inserting _id 1 again fails and returns null.
		assertNull(app.getContentResolver().insert(TableActivityBurn._CONTENT_URI, v));
		// Only the two inserts that succeeded notified the observer. It watches the table URI
		// without descendants.
		assertEquals(2, notified.size());
		v.put("_id", 2);
		app.getContentResolver().insert(TableActivityBurn._CONTENT_URI, v);

		// The table now holds _id 1 labelled "Løb" (the replacement) and _id 2 labelled "Cykling".
		assertEquals(2, count(TableActivityBurn._CONTENT_URI));
		assertEquals(1, new QueryBuilder(TableActivityBurn._CONTENT_URI).ignoreNoIds().whereColumnEquals("label", "Løb").queryCount(app));
		// Sorting by descending _id with a limit of 1 gives the single row with the highest id, 2.
		Cursor c = new QueryBuilder(TableActivityBurn._CONTENT_URI).ignoreNoIds().orderBy("_id DESC").limit("1").query(app);
		assertEquals(1, c.getCount());
		c.moveToFirst();
		assertEquals(2, c.getInt(0));
		c.close();

		// The views stand on the tables' columns
		for (Uri view : new Uri[] { ViewSocialGroups._CONTENT_URI, ViewSocialMyGroups._CONTENT_URI, ViewCompetitionTeamScores._CONTENT_URI }) {
			assertEquals(0, count(view));
		}
	}

	/** What the server lists as eaten today, as "food amount" lines. */
	private String serverFoodToday() throws Exception {
		long today = DateTools.midnightTodayCopenhagen().getMillis();
		// The range runs from today's midnight to one millisecond later, so the reply covers only
		// today, its first day entry.
		JSONArray eaten = callServer("foodEatenList", "start", today, "end", today + 1).getJSONArray("days").getJSONObject(0).getJSONArray("foodEaten");
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < eaten.length(); i++) {
			// Each entry becomes one line with its id and amount, for example "201 1.5".
			sb.append(eaten.getJSONObject(i).getLong("id")).append(' ').append(eaten.getJSONObject(i).getDouble("amount")).append('\n');
		}
		return sb.toString();
	}

	/**
	 * Asks for a full sync and runs it at once.
	 */
	private void sync() {
		app.content.requestSync();
		runRequestedSync();
	}

	@Test
	public void remoteStatesFollowThePush() throws Exception {
		loginAs("test", "test1234");
		long today = DateTools.midnightTodayCopenhagen().getMillis();
		app.content.din_dag.kost.addFoodEaten(app, KostContent.FoodArticleItem.fromId(app, 201, 1), today, 1.5, null);
		settle();
		// Before the push the row has no list_id. The push assigns one, and the later checks
		// expect it to stay the same.
		assertEquals("amount=1.5 remote_state=1 list_id=null\n", rows(TableFoodEaten._CONTENT_URI, "amount", "remote_state", "list_id"));
		sync();
		assertEquals("201 1.5\n", serverFoodToday());
		// Takes the value from a single line such as "list_id=17".
		String listId = rows(TableFoodEaten._CONTENT_URI, "list_id").trim().substring("list_id=".length());
		assertEquals("amount=1.5 remote_state=0 list_id=" + listId + "\n", rows(TableFoodEaten._CONTENT_URI, "amount", "remote_state", "list_id"));

		long id = Long.parseLong(rows(TableFoodEaten._CONTENT_URI, "_id").trim().substring("_id=".length()));
		// Changing the amount marks the synced row as altered (remote_state=2).
		app.content.din_dag.kost.alterFoodEaten(app, KostContent.FoodEatenDetails.fromId(app, id), 3.5, null);
		settle();
		assertEquals("amount=3.5 remote_state=2\n", rows(TableFoodEaten._CONTENT_URI, "amount", "remote_state"));
		sync();
		assertEquals("201 3.5\n", serverFoodToday());
		assertEquals("amount=3.5 remote_state=0 list_id=" + listId + "\n", rows(TableFoodEaten._CONTENT_URI, "amount", "remote_state", "list_id"));

		// A removed row is only marked with remote_state=4. The push then deletes it from the
		// server and from the local table.
		app.content.din_dag.kost.removeFoodEaten(app, KostContent.FoodEatenDetails.fromId(app, id), null);
		settle();
		assertEquals("remote_state=4\n", rows(TableFoodEaten._CONTENT_URI, "remote_state"));
		sync();
		assertEquals("", serverFoodToday());
		assertEquals("", rows(TableFoodEaten._CONTENT_URI, "remote_state"));

		// A food the server does not know is refused: the row stays to be sent again
		ContentValues unknown = new ContentValues();
		// The row is inserted straight through the resolver, already waiting to be pushed
		// (remote_state=1). Food 999 is one the server refuses.
		unknown.put("user_id", app.getUserId_2());
		unknown.put("food_id", 999);
		unknown.put("amount", 1.0);
		unknown.put("timestamp_day", today);
		unknown.put("timestamp_added", today);
		unknown.put("timestamp_modified", today);
		unknown.put("remote_state", 1);
		app.getContentResolver().insert(TableFoodEaten._CONTENT_URI, unknown);
		sync();
		assertEquals("remote_state=1\n", rows(TableFoodEaten._CONTENT_URI, "remote_state"));

		// The pull covers the last 14 days and leaves an older entry alone
		long threeWeeksAgo = DateTools.midnightTodayCopenhagen().minusDays(21).getMillis();
		app.content.din_dag.kost.addFoodEaten(app, KostContent.FoodArticleItem.fromId(app, 201, 1), threeWeeksAgo, 2.0, null);
		settle();
		sync();
		// The refused row (amount 1) is still waiting. The entry from three weeks ago was pushed
		// (state 0) and is kept, even though a pull covers only the last 14 days.
		assertEquals("amount=1 remote_state=1\namount=2 remote_state=0\n", rows(TableFoodEaten._CONTENT_URI, "amount", "remote_state"));
	}

	@Test
	public void loginFailedAnswers() throws Exception {
		// At the login screen the user is told, and nobody is logged in
		LoginActivity login = launch(LoginActivity.class);
		((EditText) login.findViewById(R.id.editUsername)).setText("test");
		((EditText) login.findViewById(R.id.editPassword)).setText("forkert");
		login.findViewById(R.id.btnLogin).performClick();
		settle();
		screenshot(login, "login_failed");
		assertEquals(login.getString(R.string.login_wrong_email_or_password), ((TextView) login.findViewById(R.id.txtLabelMessage)).getText().toString());
		// The password field is emptied after the failed attempt.
		assertEquals("", ((EditText) login.findViewById(R.id.editPassword)).getText().toString());
		assertNull(app.profileManager.getCurrentUserAccount());
		// A failed login adds no account to the account manager.
		assertEquals(0, AccountManager.get(app).getAccountsByType(AccountAuthenticator.ACCOUNT_TYPE).length);

		// A sync whose password the server no longer takes changes nothing and keeps what waits
		loginAs("test", "test1234");
		long today = DateTools.midnightTodayCopenhagen().getMillis();
		app.content.din_dag.kost.addFoodEaten(app, KostContent.FoodArticleItem.fromId(app, 201, 1), today, 1.5, null);
		settle();
		ContentValues changed = new ContentValues();
		// The stored hashed password is replaced with one the server does not accept.
		changed.put(TableUserAccounts.HASHED_PASSWORD, "0000000000000000000000000000000000000000");
		new QueryBuilder(TableUserAccounts._CONTENT_URI).ignoreNoIds().update(app, changed);
		// Deleting news and its timestamps means a working pull would fetch news again. Zero news
		// afterwards shows the pull did nothing.
		new QueryBuilder(TableNews._CONTENT_URI).ignoreNoIds().delete(app);
		new QueryBuilder(TableStaticContentTimestamps._CONTENT_URI).ignoreNoIds().delete(app);
		sync();
		assertEquals("remote_state=1\n", rows(TableFoodEaten._CONTENT_URI, "remote_state"));
		assertEquals(0, count(TableNews._CONTENT_URI));
	}

	@Test
	public void errorRepliesLeaveNoConnectionBusy() throws Exception {
		// The server answers 404 outside its paths. More such replies than the client keeps
		// connections for must not leave the next call waiting.
		final URL missing = new URL(ApplicationConfiguration.WEBSERVICE_URL, "/nothing");
		// The calls run on their own thread. If a call hangs, the 30-second wait below fails the
		// test instead of blocking it forever.
		Future<Integer> calls = Executors.newSingleThreadExecutor().submit(new Callable<Integer>() {
			@Override
			public Integer call() throws Exception {
				int refused = 0;
				for (int i = 0; i < 3; i++) {
					try {
						JSONCall.perform(app, missing, new JSONObject());
					} catch (JSONCall.JSONCallException e) {
						// Only refusals with InvalidResult are counted. All three calls must fail
						// that way.
						refused += e.getError() == JSONCall.JSONCallError.InvalidResult ? 1 : 0;
					}
				}
				return refused;
			}
		});
		assertEquals(3, (int) calls.get(30, TimeUnit.SECONDS));
	}
}
