package com.weltenex.content.sync;

import android.accounts.Account;
import android.annotation.TargetApi;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.database.sqlite.SQLiteException;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;

import com.weltenex.WelteNexApplication;
import com.weltenex.auth.ProfileManager;
import com.weltenex.config.ApplicationConfiguration;
import com.weltenex.content.UserAccountContent;
import com.weltenex.database.tables.TableLog;
import com.weltenex.webservice.WebserviceManager;

/**
 * Manages synchronization between the local contentprovider and the webservice.
 * The basic principle is this:
 * 
 * Synchronize all data (or a single type of data) whenever a synchronization
 * request is received.
 * 
 * The method which is responsible for synchronizing the data is SyncAdapter.onPerformSync,
 * and the type of data to synchronize is specified using this passed "Extras" bundle:
 * 
 * > Bundle extras = new Bundle();
 * > extras.putString(SyncAdapter.EXTRA_ONLY_SYNC_TYPE, (string value representing the SynchronizerType));
 * > ...
 * 
 * Any synchronization status is sent using Android's broadcast mechanism,
 * see class SyncAdapter.SyncBroadcast.
 *
 */
public class SyncAdapter extends AbstractThreadedSyncAdapter {

	/**
	 * allowParallelSyncs needs the three-argument superclass constructor, which exists only from
	 * API 11.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public SyncAdapter(Context context, boolean autoInitialize,
			boolean allowParallelSyncs) {
		super(context, autoInitialize, allowParallelSyncs);
		init(context);
	}

	public SyncAdapter(Context context, boolean autoInitialize) {
		super(context, autoInitialize);
		init(context);
	}

	/**
	 * Both constructors route through here so the webservice layer is initialized before any sync
	 * runs.
	 */
	private void init(Context context) {
		WebserviceManager.initializeJSONTask(context);
		mContext = context;
		mUserAccountContent = new UserAccountContent(context);
	}
	
	public final static String EXTRA_ONLY_SYNC_TYPE = "only_sync_type";
	public final static String EXTRA_SHOW_NOTIFICATIONS = "show_notifications";
	
	public static class SyncBroadcast {

		/**
		 * Prefixed with the package name so the action is specific to this application.
		 */
		public static final String ACTION = String.format(
				"%s.sync.status", ApplicationConfiguration.PACKAGE_NAME);

		// Extras in the broadcasted intent
		public static final String EXTRA_STATE = "state"; // always present
		public static final String EXTRA_SYNC_TYPE = "sync_type";
		public static final String EXTRA_CONTENT_TYPE_SYNCED = "content_type_synced";
		public static final String EXTRA_PULL_PROGRESS = "progress";
		public static final String EXTRA_USER_ID = "userId";

		// Known extra values
		// EXTRA_SYNC_TYPE
		public static final int SYNC_TYPE_FULL = 1;
		public static final int SYNC_TYPE_SINGLE = 2;
		// EXTRA_STATE
		public static final int STATE_STARTING = 1;
		public static final int STATE_PUSHING = 2;
		public static final int STATE_PULLING = 3;
		public static final int STATE_COMPLETE = 4;
		public static final int STATE_FAILED = 5;

		/**
		 * Progress is set only for STARTING (0), PULLING (the given value) and COMPLETE (100).
		 * PUSHING and FAILED broadcasts carry no progress extra. The content type is added only
		 * when non-null.
		 */
		public static void send(Context context, int progress, int syncType,
				int state, long userId, String contentTypeSynced) {
			final Intent i = new Intent(ACTION);
			if (state == STATE_STARTING) {
				i.putExtra(EXTRA_PULL_PROGRESS, 0);
			} else if (state == STATE_PULLING) {
				i.putExtra(EXTRA_PULL_PROGRESS, progress);
			} else if (state == STATE_COMPLETE) {
				i.putExtra(EXTRA_PULL_PROGRESS, 100);
			}
			i.putExtra(EXTRA_SYNC_TYPE, syncType);
			i.putExtra(EXTRA_STATE, state);
			i.putExtra(EXTRA_USER_ID, userId);

			if (contentTypeSynced != null) {
				i.putExtra(EXTRA_CONTENT_TYPE_SYNCED, contentTypeSynced);
			}

			context.sendBroadcast(i);
		}
	}

	/**
	 * Do the actual synchronization of data.
	 * 
	 * See the bundle for details about "what" to synchronize ("single", "upload",
	 * etc). See the javadoc of this class for specifics.
	 */
	@Override
	public void onPerformSync(Account account, Bundle extras,
			String authority, ContentProviderClient provider,
			SyncResult syncResult) {
		final UserAccountContent.UserAccount userAccount = mUserAccountContent
				.getUserAccountBlocking(mContext, account.name);
		
		// Only synchronize the currently logged-in user
		if (userAccount == null
				|| ProfileManager.getCurrentUserId(mContext) != userAccount.id) {
			// Returns before the synchronizing flag is set, so a skipped sync leaves it untouched.
			return;
		}

		// Reset to false once the sync has run; the catch below only covers SQLiteException.
		SynchronizerHelper.sIsSynchronizing = true;
		
		// Only some sorts of synchronizations will be logged in the SQL "log" table.
		final boolean logThis;
		// An upload-only request whose bundle holds nothing else is not logged. Manual requests
		// are not logged either.
		if (extras.size() == 1 && extras.getBoolean(ContentResolver.SYNC_EXTRAS_UPLOAD, false)) {
			logThis = false;
		} else if (extras.getBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, false)) {
			logThis = false;
		} else {
			logThis = true;
		}
		
		WelteNexApplication.LogDebug("Synchronization request for account %s: %s (syncResult: %s, partnerId: %d)",
				account.name, extras.toString(), syncResult, userAccount.partnerId);

		final SyncAdapterHelper helper = new SyncAdapterHelper(mContext,
				extras, userAccount, provider, syncResult);

		// Specific synchronizer only, or all?
		final String onlySyncType = extras.getString(EXTRA_ONLY_SYNC_TYPE);

		try {
			// Without EXTRA_ONLY_SYNC_TYPE every synchronizer runs.
			if (onlySyncType == null) {
				final long start = System.currentTimeMillis();
				WelteNexApplication.LogInfo("Synchronizing account %s",
						account.name);
	
				/**
				 * Do full sync, unless it's known to be an upload-only sync.
				 */
				if (extras.getBoolean(ContentResolver.SYNC_EXTRAS_UPLOAD, false)) {
					// The upload flag means local changes are pushed without pulling from the
					// webservice.
					helper.onlyPushAll(syncResult);
				} else {
					helper.syncAll(syncResult);
				}
				
				final long end = System.currentTimeMillis();
				
				final String logMessage = String
						.format("Synchronizing account %s took %.3f seconds (%d ms). Bundle: %s",
								account.name, (end - start) / 1000f, (end - start), extras);
				
				WelteNexApplication.LogInfo(logMessage);
				
				// Insert the full message
				if (logThis) {
					try {
						// Writing the log row is best effort; a failure is logged and does not
						// affect the sync result.
						TableLog.insert(provider, logMessage);
					} catch (RemoteException e) {
						WelteNexApplication.LogError(e);
					}
				}
	
			} else {
	
				final long start = System.currentTimeMillis();
				WelteNexApplication.LogDebug("Synchronizing account %s (only %s)",
						account.name, onlySyncType);
				
	
				// The extra carries the SynchronizerType name as a string, as set by the
				// requester.
				final SynchronizerType syncType = SynchronizerType
						.valueOf(onlySyncType);
	
				if (syncType != null) {
					
					/**
					 * Unless it's known to be an upload-only sync, synchronize
					 * using standard synchronization mechanisms.
					 */
					if (extras.getBoolean(ContentResolver.SYNC_EXTRAS_UPLOAD, false)) {
						helper.onlyPushSingle(syncResult, syncType);
					} else {
						helper.syncSingle(syncResult, syncType);
					}
					
				}
	
				final long end = System.currentTimeMillis();
	
				WelteNexApplication.LogInfo(
						"Synchronizing account %s (only %s) took %.3f seconds (%d ms)",
						account.name, onlySyncType, (end - start) / 1000f,
						(end - start));
			}
		} catch (SQLiteException e) {
			// SQLite errors are reported rather than rethrown, so the SyncResult is still logged
			// and the flag below is cleared.
			WelteNexApplication.reportError(e);
		}
		
		WelteNexApplication.LogDebug("SyncResult: %s", syncResult.toDebugString());
		
		SynchronizerHelper.sIsSynchronizing = false;

	}

	private Context mContext;

	private UserAccountContent mUserAccountContent;
}
