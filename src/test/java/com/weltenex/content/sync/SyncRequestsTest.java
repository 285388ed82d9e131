/*
 * Tests what a sync fetches and reports. The first test counts which tables a periodic sync
 * touches when its data is still fresh. The second test asks for a single synchronizer type and
 * checks that only that type runs. It also checks that reporting a measurement pushes measurements
 * but not wellbeing. The third test checks the periodic sync that login sets up, the sequence of
 * state broadcasts the first full sync sends, and the log line that only the periodic sync writes.
 */
package com.weltenex.content.sync;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.PeriodicSync;
import android.database.ContentObserver;
import android.net.Uri;

import com.weltenex.content.ContentManager;
import com.weltenex.database.tables.TableDiary;
import com.weltenex.database.tables.TableDidYouKnow;
import com.weltenex.database.tables.TableLog;
import com.weltenex.database.tables.TableMeasurements;
import com.weltenex.database.tables.TableNews;
import com.weltenex.database.tables.TableWellbeings;
import com.weltenex.providers.WelteNexContentProvider;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class SyncRequestsTest extends SyncTestCase {

	@Test
	public void secondSyncWithinFreshnessFetchesNothingNew() throws Exception {
		loginAs("jens", "jens1234");
		// Meanwhile Jens writes in his diary on another phone
		callServer("diaryUpdate", "operation", "create", "text", "Skrevet på en anden telefon");

		// The TreeSet sorts the changed path segments and drops repeats, so the expected string
		// lists each table once, in alphabetical order.
		final TreeSet<String> changed = new TreeSet<>();
		// The observer is registered on the provider's root URI with descendants included, so a
		// change to any table's URI is recorded.
		app.getContentResolver().registerContentObserver(Uri.parse("content://" + WelteNexContentProvider.AUTHORITY), true, new ContentObserver(null) {
			@Override
			public void onChange(boolean selfChange, Uri uri) {
				changed.add(uri.getLastPathSegment());
			}
		});
		// The diary still holds only its earlier text, because a diary still within its freshness
		// time is not fetched again.
		runPeriodicSync();
		assertEquals("text=Gik til arbejde i dag.\n", rows(TableDiary._CONTENT_URI, "text"));
		// Only the sync's log line, and the quiz listing, which is asked again while its newest
		// quiz is older than the freshness time but skips the unchanged quizzes
		assertEquals("[log, quiz_category, static_content_timestamps]", changed.toString());
	}

	@Test
	public void singleTypeRequestSyncsOnlyThatType() throws Exception {
		loginAs("test", "test1234");
		// The database is cleared first, so the news and did-you-know counts start at zero.
		app.content.clearDatabase();
		final List<SynchronizerType> completed = new ArrayList<>();
		ContentManager.SynchronizerObserver observer = new ContentManager.SynchronizerObserver() {
			@Override
			public void synchronizerComplete(SynchronizerType type) {
				completed.add(type);
			}
		};
		// The same observer listens for two types. The expected "[News]" shows that the
		// did-you-know synchronizer never ran.
		app.content.registerSynchronizerObserver(SynchronizerType.News, observer);
		app.content.registerSynchronizerObserver(SynchronizerType.DidYouKnow, observer);

		app.content.requestSync(SynchronizerType.News);
		runRequestedSync();
		assertEquals(2, count(TableNews._CONTENT_URI));
		assertEquals(0, count(TableDidYouKnow._CONTENT_URI));
		assertEquals("[News]", completed.toString());

		// Reporting a measurement asks for a push of measurements only
		app.content.din_dag.wellbeing.storeWellbeingValues(app, Collections.singletonMap(2, 3), null);
		app.content.measurements.reportMeasurement(app, 3, 80.0, null);
		settle();
		// This sync is the one that storing the measurement asked for. No requestSync call is made
		// here.
		runRequestedSync();
		assertEquals("remote_state=0\n", rows(TableMeasurements._CONTENT_URI, "remote_state"));
		assertEquals("remote_state=1\n", rows(TableWellbeings._CONTENT_URI, "remote_state"));
	}

	@Test
	public void loginAddsPeriodicSyncAndSyncBroadcastsItsStates() throws Exception {
		final List<String> broadcasts = new ArrayList<>();
		// The receiver is registered before login, so it also hears the broadcasts of the sync
		// that login starts.
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Each broadcast becomes "type:state:progress:userId". A missing extra shows as 0,
				// or as -1 for progress.
				broadcasts.add(intent.getIntExtra(SyncAdapter.SyncBroadcast.EXTRA_SYNC_TYPE, 0) + ":"
						+ intent.getIntExtra(SyncAdapter.SyncBroadcast.EXTRA_STATE, 0) + ":"
						+ intent.getIntExtra(SyncAdapter.SyncBroadcast.EXTRA_PULL_PROGRESS, -1) + ":"
						+ intent.getLongExtra(SyncAdapter.SyncBroadcast.EXTRA_USER_ID, 0));
			}
		}, new IntentFilter(SyncAdapter.SyncBroadcast.ACTION));
		loginAs("test", "test1234");

		List<PeriodicSync> periodic = ContentResolver.getPeriodicSyncs(app.profileManager.getCurrentUserAccount().account, WelteNexContentProvider.AUTHORITY);
		assertEquals(1, periodic.size());
		// The period is in seconds, so 60 * 60 means one hour.
		assertEquals(60 * 60, periodic.get(0).period);

		// A full sync: starting, pulling with growing progress, complete
		assertEquals("1:1:0:1001", broadcasts.get(0));
		assertEquals("1:4:100:1001", broadcasts.get(broadcasts.size() - 1));
		// The broadcasts are printed in the failure message, to show the sequence when there are
		// too few.
		assertTrue(broadcasts.toString(), broadcasts.size() > 30);
		// Every broadcast between the first and the last must be a pulling state (3) for user
		// 1001. Its progress must never fall and must stay at or below 99. Only the final complete
		// broadcast (state 4) carries 100.
		int progress = 0;
		for (String b : broadcasts.subList(1, broadcasts.size() - 1)) {
			assertTrue(b, b.startsWith("1:3:") && b.endsWith(":1001"));
			// Index 2 of the split holds the progress, for example 42 from "1:3:42:1001".
			int p = Integer.parseInt(b.split(":")[2]);
			assertTrue(b, p >= progress && p <= 99);
			progress = p;
		}

		// The profile follows them: the friends are read once the users are synced
		assertEquals(1, app.profileManager.getCurrentLoginProfile().friends.length);
		assertEquals(1002, app.profileManager.getCurrentLoginProfile().friends[0].id);

		// The periodic sync is the one that leaves a line in the log
		assertEquals(0, count(TableLog._CONTENT_URI));
		runPeriodicSync();
		assertEquals(1, count(TableLog._CONTENT_URI));
	}
}
