/*
 * Two static entry points drive Android's sync framework for the app's content authority.
 * synchronizeData requests one full sync and turns the SyncAdapter broadcasts into callback calls,
 * while setPeriodicSync schedules recurring syncs for the current user.
 */
package com.weltenex.content.sync;

import android.accounts.Account;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.weltenex.WelteNexApplication;
import com.weltenex.content.UserAccountContent;
import com.weltenex.providers.WelteNexContentProvider;

/**
 * Starts synchronizations through Android's sync framework and follows them through
 * SyncAdapter.SyncBroadcast.
 */
public class SynchronizerHelper {

	/**
	 * True while SyncAdapter.onPerformSync runs.
	 */
	public static volatile boolean sIsSynchronizing = false;

	/**
	 * Calls arrive in this order: started, any number of progress calls, then at most one of
	 * complete or failure; failure also comes at once when there is no account.
	 */
	public interface SynchronizeDataCallback {
		void onSynchronizeDataStarted();

		void onSynchronizeDataProgress(int progress, int total);

		void onSynchronizeDataComplete();

		void onSynchronizeDataFailure();
	}

	/**
	 * Requests a full, expedited sync of the account and reports its broadcasts to the callback
	 * (on the main thread) until it completes or fails.
	 */
	public static void synchronizeData(Context context, Account account, boolean showNotifications, final SynchronizeDataCallback callback) {
		// No receiver is registered on this path, so there is nothing to unregister.
		if (account == null) {
			callback.onSynchronizeDataFailure();
			return;
		}

		final Context appContext = context.getApplicationContext();
		// Syncs are told apart only by type. Single-type broadcasts are ignored, and the
		// broadcasts of any full sync that arrive after registration reach this callback.
		final BroadcastReceiver receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				if (intent.getIntExtra(SyncAdapter.SyncBroadcast.EXTRA_SYNC_TYPE, 0) != SyncAdapter.SyncBroadcast.SYNC_TYPE_FULL) {
					return;
				}

				switch (intent.getIntExtra(SyncAdapter.SyncBroadcast.EXTRA_STATE, 0)) {
				case SyncAdapter.SyncBroadcast.STATE_STARTING:
					callback.onSynchronizeDataStarted();
					break;
				case SyncAdapter.SyncBroadcast.STATE_PUSHING:
				case SyncAdapter.SyncBroadcast.STATE_PULLING:
					if (intent.hasExtra(SyncAdapter.SyncBroadcast.EXTRA_PULL_PROGRESS)) {
						// Progress is reported against a total of 100, the scale of the broadcast
						// progress values.
						callback.onSynchronizeDataProgress(intent.getIntExtra(SyncAdapter.SyncBroadcast.EXTRA_PULL_PROGRESS, 0), 100);
					}
					break;
				case SyncAdapter.SyncBroadcast.STATE_COMPLETE:
					// Unregistering on the final state stops later syncs from reaching a callback
					// whose sync is over.
					appContext.unregisterReceiver(this);
					callback.onSynchronizeDataComplete();
					break;
				case SyncAdapter.SyncBroadcast.STATE_FAILED:
					appContext.unregisterReceiver(this);
					callback.onSynchronizeDataFailure();
					break;
				}
			}
		};
		// Registered before requestSync so the STARTING broadcast cannot be missed.
		appContext.registerReceiver(receiver, new IntentFilter(SyncAdapter.SyncBroadcast.ACTION));

		final Bundle extras = new Bundle();
		extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
		extras.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
		extras.putBoolean(SyncAdapter.EXTRA_SHOW_NOTIFICATIONS, showNotifications);
		ContentResolver.requestSync(account, WelteNexContentProvider.AUTHORITY, extras);
	}

	/**
	 * Sets how often the current user's account is synchronized. A period already set with the
	 * same (empty) extras is replaced.
	 */
	public static void setPeriodicSync(WelteNexApplication app, long seconds) {
		final UserAccountContent.UserAccount userAccount = app.profileManager.getCurrentUserAccount();
		// Without a current user or Android account, nothing is scheduled and no error is
		// reported.
		if (userAccount == null || userAccount.account == null) {
			return;
		}
		ContentResolver.addPeriodicSync(userAccount.account, WelteNexContentProvider.AUTHORITY, new Bundle(), seconds);
	}
}
