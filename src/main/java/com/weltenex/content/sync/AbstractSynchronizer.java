/*
 * Base class for per-type synchronizers. It holds the context, account, provider, optional extras
 * and shared SyncResult, and builds one ContentHelper from the account and provider. Subclasses
 * implement push and pull against a BulkRequest and may override the after-bulk hooks. They call
 * the webservice through callWebservice or callWebserviceStream, which add the account
 * credentials, return null on failure and count I/O or parse errors into the SyncResult stats.
 * Flags that subclasses set through the protected request methods are read by callers through
 * isAbortPullAfterPushRequested and shouldPull.
 */
package com.weltenex.content.sync;

import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.RemoteException;

import com.google.gson.stream.JsonReader;
import com.weltenex.WelteNexApplication;
import com.weltenex.content.UserAccountContent;
import com.weltenex.webservice.WebserviceManager;
import com.weltenex.webservice.json.JSONCall;
import com.weltenex.webservice.json.JSONTask;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class AbstractSynchronizer {
	private final Context mContext;
	private final UserAccountContent.UserAccount userAccount;
	private final ContentProviderClient provider;
	private final Bundle extras;
	private final ContentHelper mHelper;
	public final SyncResult syncResult;
	/**
	 * Both flags start false and are only ever set to true, so once requested they stay set for
	 * the life of this instance.
	 */
	private boolean mAbortPullAfterPushRequested = false;
	private boolean mForcePullAfterPushRequested = false;
	
	public abstract SynchronizerType getType();
	public void pushAfterBulk(SyncResult syncResult) throws RemoteException {
		// No-op unless overridden.
	}
	public void pullAfterBulk(SyncResult syncResult) throws RemoteException {
		// No-op unless overridden.
	}
	public abstract void push(SyncResult syncResult, BulkRequest bulkRequest) throws RemoteException;
	public abstract void pull(SyncResult syncResult, BulkRequest bulkRequest) throws RemoteException;
	
	public AbstractSynchronizer(Context context, Bundle extras, UserAccountContent.UserAccount userAccount, ContentProviderClient provider, SyncResult syncResult) {
		// Extras is the only argument allowed to be null; getExtras, showNotifications and
		// shouldPull must therefore cope with a null bundle.
		if (context == null || userAccount == null || provider == null || syncResult == null)
			throw new RuntimeException("AbstractSynchronizer: null parameter in constructor");
		
		this.mContext = context;
		this.extras = extras;
		this.userAccount = userAccount;
		this.provider = provider;
		this.syncResult = syncResult;
		// One helper per synchronizer, bound to the same account and provider this instance
		// exposes.
		this.mHelper = new ContentHelper(userAccount, provider);
	}
	
	protected ContentHelper getHelper() { return mHelper; }
	protected Bundle getExtras() { return extras; }
	public Context getContext() { return mContext; }
	public UserAccountContent.UserAccount getUserAccount() { return userAccount; }
	public ContentProviderClient getProvider() { return provider; }
	
	protected void logVerbose(String message, Object... args) {
		// Prefixes the message with the runtime subclass's simple name, so a subclass named Foo
		// logs "Foo: message"; the args are passed on to the application logger unchanged.
		WelteNexApplication.LogVerbose(String.format("%s: %s", getClass().getSimpleName(), message), args);
	}
	
	protected void logDebug(String message, Object... args) {
		WelteNexApplication.LogDebug(String.format("%s: %s", getClass().getSimpleName(), message), args);
	}
	
	protected void logWarn(String message, Object... args) {
		WelteNexApplication.LogWarn(String.format("%s: %s", getClass().getSimpleName(), message), args);
	}
	
	protected void logError(Exception e) {
		WelteNexApplication.LogError(e);
	}
	
	protected JSONObject callWebservice(SyncResult result, String action, Object... otherParams) {
		try {
			JSONObject request = JSONTask.StandardRequest(action, otherParams);
			// JSONObject.put replaces any earlier value, so these two keys always carry the
			// account's username and hashed password.
			request.put("username", userAccount.username);
			request.put("password", userAccount.hashedPassword);
					
			JSONObject ret = WebserviceManager.callBlocking(mContext, request);
			// Only the "login_failed" reason is mapped to null; any other error response is
			// returned to the caller as it is, and a caller cannot tell a failed login from a
			// network failure.
			if (ret.has("error_reason") && ret.optString("error_reason").equals("login_failed")) {
				logWarn("login_failed");
				ret = null;
			}
			return ret;
		} catch (JSONCall.JSONCallException e) {
			// Each failure path returns null; error kinds other than these three are not counted
			// in the stats.
			switch (e.getError()) {
			case ConnectionError:
			case NoNetwork:
				result.stats.numIoExceptions++;
				break;
			case InvalidResult:
				result.stats.numParseExceptions++;
				break;
			}
		} catch (JSONException e) {
			logError(e);
		}
		
		return null;
	}
	
	protected <T extends ContentHelper.WebserviceResult> T callWebserviceStream(SyncResult result, Class<T> resultClass, String action, Object... otherParams) {
		try {
			JSONObject request = JSONTask.StandardRequest(action, otherParams);
			request.put("username", userAccount.username);
			request.put("password", userAccount.hashedPassword);
					
			JsonReader stream = WebserviceManager.callBlockingStream(mContext, request);
			// The response stream is deserialized by the helper into resultClass; unlike
			// callWebservice, no login_failed check is made here.
			return mHelper.getGsonObject(stream, resultClass);
		} catch (JSONCall.JSONCallException e) {
			switch (e.getError()) {
			case ConnectionError:
			case NoNetwork:
				result.stats.numIoExceptions++;
				break;
			case InvalidResult:
				result.stats.numParseExceptions++;
				break;
			}
		} catch (JSONException e) {
			logError(e);
		}
		
		return null;
	}
	
	protected void requestAbortPullAfterPush() { mAbortPullAfterPushRequested = true; }
	public boolean isAbortPullAfterPushRequested() { return mAbortPullAfterPushRequested; }
	protected void requestForcePullAfterPush() { mForcePullAfterPushRequested = true; }
	
	protected boolean showNotifications() {
		// Notifications default to on: a null bundle or a missing key both give true.
		return extras == null || extras.getBoolean("show_notifications", true);
	}
	
	/**
	 * True if a subclass requested a forced pull, or if the extras carry "force" set to true; with
	 * null extras only the flag counts.
	 */
	public boolean shouldPull() {
		return
			mForcePullAfterPushRequested
			|| (extras != null && extras.getBoolean("force", false));
	}
}
