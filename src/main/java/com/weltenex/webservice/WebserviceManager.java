package com.weltenex.webservice;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.provider.Settings;

import com.google.gson.stream.JsonReader;
import com.weltenex.WelteNexApplication;
import com.weltenex.activities.LoginActivity;
import com.weltenex.config.ApplicationConfiguration;
import com.weltenex.ui.dialogs.MFDialog;
import com.weltenex.webservice.json.JSONCall;
import com.weltenex.webservice.json.JSONCallbackListener;
import com.weltenex.webservice.json.JSONStreamCallbackListener;
import com.weltenex.webservice.json.JSONStreamTask;
import com.weltenex.webservice.json.JSONTask;

import java.io.IOException;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

/**
 * This class is responsible for starting remote service calls and
 * telling callees what calls are currently happening. This is useful
 * so that the UI can appear "disabled" while processing happens in
 * the background.
 * 
 * @see #call(Context, WebserviceCallback)
 * @see #areAnyCallsActive()
 */
public class WebserviceManager implements JSONTask.JSONTaskListener
{
	private final WelteNexApplication app;
	private final Handler handler;
	
	/**
	 * Holds the tasks running right now. Its emptiness decides the active and inactive
	 * notifications.
	 */
	private Set<JSONTask> activeTasks = new HashSet<JSONTask>();
	private Set<WebserviceManagerListener> listeners = new HashSet<WebserviceManagerListener>();

    private static URL webserviceURL = null;

	public WebserviceManager(final WelteNexApplication app)
	{
		this.app = app;
		// The Handler is bound to the thread that constructs the manager, and progress dialogs are
		// posted to that thread.
		this.handler = new Handler();
	}
	
	/**
	 * Perform an WebserviceCall, with default identifiers and no progress label.
	 * @see #call(Context, int, Object, WebserviceCallback)
	 * @see #call(Context, int, Object, WebserviceCallback, String)
	 */
	public void call(final Context context, final WebserviceCallback callback)
	{
		call(context, 0, null, callback, null);
	}
	
	/**
	 * Perform an WebserviceCall after showing a progress dialog with the specified label.
	 * @see #call(Context, int, Object, WebserviceCallback)
	 * @see #call(Context, int, Object, WebserviceCallback, String)
	 */
	public void call(final Context context, final WebserviceCallback callback, final String progressLabel)
	{
		call(context, 0, null, callback, progressLabel);
	}
	
	/**
	 * Perform an WebserviceCall.
	 * @see #call(Context, int, Object, WebserviceCallback, String)
	 */
	public void call(final Context context, final int identifier, final Object extra, final WebserviceCallback callback)
	{
		call(context, identifier, extra, callback, null);
	}
	
	/**
	 * Perform an WebserviceCall.
	 * 
	 * @param context	Android context
	 * @param identifier	An integer identifier that will be passed around unchanged during an WebserviceCall.
	 * @param extra	An object identifier that will be passed around unchanged during an WebserviceCall.
	 * @param callback	An WebserviceCallback that will receive callbacks about an WebserviceCall.
	 * @param progressLabel Optional label to show in a progress dialog.
	 */
	public void call(final Context context, final int identifier, final Object extra, final WebserviceCallback callback, final String progressLabel)
	{
		// Alerts are always requested here. The manager registers itself as the task listener, so
		// this call counts toward areAnyCallsActive.
		final JSONCallbackListener listener = createJSONCallbackListener(context, callback, progressLabel, true);
		final JSONTask task = new JSONTask(context, identifier, extra, listener);
		task.setListener(this);
		task.execute();
	}
	
	private JSONCallbackListener createJSONCallbackListener(final Context context, final WebserviceCallback callback, final String progressMessage, final boolean showAlerts)
	{
		return new JSONCallbackListener()
		{
			// Set only after the posted runnable has run. It stays null when there is no progress
			// label.
			private AlertDialog progressDialog;
			
			public void showProgressDialog()
			{
				// A null label means no dialog is shown.
				if (progressMessage != null)
				{
					/* Show the progress dialog through the handler's thread */
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							final AlertDialog p = MFDialog.showInderminateProgressDialog(context, "", progressMessage);
							progressDialog = p;
						}
					});
				}
			}
			
			public void dismissProgressDialog()
			{
				// Dismisses only a dialog that exists and is still showing, so the no-label case
				// is a no-op.
				if (progressDialog != null && progressDialog.isShowing())
				{
					progressDialog.dismiss();
				}
			}
			
			@Override
			public JSONObject getRequestObject(final int identifier, final Object extra)
			{
				// The dialog is requested when the task asks for its request object, so the
				// callback builds the request while the dialog appears.
				showProgressDialog();
				
				return callback.getRequestObject(identifier, extra);
			}

			@Override
			public Object parseResultOnBackgroundThread(final JSONObject result, final int identifier, final Object extra)
			{
				/* Convert error_reason: 'login_failed' responses into a LoginFailed error,
				 * so the parse*() functions aren't called with an error */
				if (result != null && result.has("error_reason"))
				{
					final String error = result.optString("error_reason");
					if ("login_failed".equals(error))
					{
						// Returned as the processed object, so parseResult handles it and the
						// callback's parser never sees this response.
						return WebserviceCallError.LoginFailed;
					}
				}
				
				final Object ret = callback.parseResultOnBackgroundThread(result, identifier, extra);
				
				return ret;
			}

			@Override
			public void parseResult(final JSONObject transformedObject, final Object processedObject, final int identifier, final Object extra)
			{
				if (processedObject instanceof WebserviceCallError)
				{
					final WebserviceCallError error = (WebserviceCallError)processedObject;
					// A login failure outside LoginActivity redirects to the login screen, and the
					// callback's onError is not called. On LoginActivity the error goes to the
					// callback.
					if (error == WebserviceCallError.LoginFailed && !(WelteNexApplication.activeActivity instanceof LoginActivity))
					{
						app.sendUserToLoginScreen(context);
					}
					else
					{
						// Send the error to the callback
						callback.onError(error, identifier, extra);
					}
				}
				else
				{
					// Pass the parse request through to the callback
					callback.parseResult(transformedObject, processedObject, identifier, extra);
				}
				
				// Runs after the callback or the redirect, whichever branch was taken.
				dismissProgressDialog();
			}

			@Override
			public void onError(final JSONCall.JSONCallError error, final int identifier, final Object extra)
			{
				dismissProgressDialog();
				callback.onError(WebserviceCallError.fromJSONCallError(error), identifier, extra);
			}
			
		};
	}
	
	
	
	/* JSONTaskListener implementation */
	@Override
	synchronized public void taskStarted(final JSONTask task)
	{
		final boolean fromInactive;
		// Records whether this start moves the manager from idle to busy.
		if (activeTasks.size() == 0)
			fromInactive = true; 
		else 
			fromInactive = false;
		
		activeTasks.add(task);
		
		// Listeners hear onWebserviceCallActive only on the change from 0 to 1 tasks. Starting a
		// second task while one runs sends nothing.
		for (final WebserviceManagerListener l : listeners)
		{
			if (fromInactive)
				l.onWebserviceCallActive();
		}
	}

	@Override
	synchronized public void taskStopped(final JSONTask task)
	{
		activeTasks.remove(task);
		
		// Listeners are told only when the last task stops. With two tasks, the first stop sends
		// nothing and the second sends onWebserviceCallInactive.
		for (final WebserviceManagerListener l : listeners)
		{
			if (activeTasks.isEmpty())
				l.onWebserviceCallInactive();
		}
	}

	@Override
	public void taskFailed(final JSONTask task, final JSONCall.JSONCallError error)
	{
		for (final WebserviceManagerListener l : listeners)
		{
			l.onWebserviceCallError(WebserviceCallError.fromJSONCallError(error));
		}
	}

	public boolean areAnyCallsActive()
	{
		return !activeTasks.isEmpty();
	}
	
	public void addWebserviceManagerListener(final WebserviceManagerListener listener)
	{
		listeners.add(listener);
	}
	
	public void removeWebserviceManagerListener(final WebserviceManagerListener listener)
	{
		listeners.remove(listener);
	}

	
	/*
	 * 	*******************************
	 * 	* STATIC FUNCTIONS			*
	 * 	*******************************
	 */
	public static void initializeJSONTask(final Context context)
	{
		// Device id and app version are handed to both task types on every request setup. If the
		// package lookup fails, the version becomes "unknown".
		final String android_id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        
		String versionCode;
		try
		{
			final PackageInfo pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			versionCode = String.valueOf(pinfo.versionCode);
		} catch (PackageManager.NameNotFoundException e)
		{
			versionCode = "unknown";
		}
		
        /* Static call to initialize JSONTask and JSONCall wrappers */
        JSONCall.initialize(context);
		JSONTask.initialize(ApplicationConfiguration.WEBSERVICE_URL, android_id, versionCode);
		JSONStreamTask.initialize(ApplicationConfiguration.WEBSERVICE_URL, android_id, versionCode);
	}

	public static JSONObject callBlocking(final Context context, final JSONObject request) throws JSONCall.JSONCallException
	{
		// The configured URL is copied into the static field on first use and reused for the rest
		// of the process.
		if (webserviceURL == null)
        {
            webserviceURL = ApplicationConfiguration.WEBSERVICE_URL;
        }

		return JSONCall.perform(context, webserviceURL, request);
	}
	
	public static JsonReader callBlockingStream(final Context context, final JSONObject request) throws JSONCall.JSONCallException
	{
        if (webserviceURL == null)
        {
            webserviceURL = ApplicationConfiguration.WEBSERVICE_URL;
        }

		return JSONCall.performStream(context, webserviceURL, request);
	}
	
	/******************* STREAM *************************/
	
	/**
	 * Perform an WebserviceCall, with default identifiers.
	 * @see #call(Context, int, Object, WebserviceCallback)
	 * @see #call(Context, int, Object, WebserviceCallback, String)
	 */
	public void callStream(final Context context, final WebserviceStreamCallback callback)
	{
		callStream(context, 0, null, callback);
	}
	
	/**
	 * Perform an WebserviceCall.
	 * 
	 * @param context	Android context
	 * @param identifier	An integer identifier that will be passed around unchanged during an WebserviceCall.
	 * @param extra	An object identifier that will be passed around unchanged during an WebserviceCall.
	 * @param callback	An WebserviceCallback that will receive callbacks about an WebserviceCall.
	 */
	public void callStream(final Context context, final int identifier, final Object extra, final WebserviceStreamCallback callback)
	{
		// This method does not register the manager as task listener, so stream calls are not
		// added to activeTasks and show no progress dialog.
		final JSONStreamCallbackListener listener = createJSONStreamCallbackListener(context, callback, true);
		final JSONStreamTask task = new JSONStreamTask(context, identifier, extra, listener);
		task.execute();
	}
	
	private JSONStreamCallbackListener createJSONStreamCallbackListener(final Context context, final WebserviceStreamCallback callback, final boolean showAlerts)
	{
		return new JSONStreamCallbackListener()
		{
			
			@Override
			public JSONObject getRequestObject(final int identifier, final Object extra)
			{
				final JSONObject obj = callback.getRequestObject(identifier, extra);
				
				return obj;
			}

			@Override
			public Object parseResultOnBackgroundThread(final JsonReader input, final int identifier, final Object extra)
			{
				// The reader is closed after the callback returns, so the callback must fully
				// consume it and must not keep it. A failed close is logged and the parsed result
				// is still returned.
				final Object ret = callback.parseResultOnBackgroundThread(input, identifier, extra);
				
				try {
					input.close();
				} catch (IOException e) {
					app.logError(e);
				}
				
				return ret;
			}

			@Override
			public void parseResult(final Object processedObject, final int identifier, final Object extra)
			{
				if (processedObject instanceof WebserviceCallError)
				{
					final WebserviceCallError error = (WebserviceCallError)processedObject;
					// Uses the same login redirect rule as the non-stream listener.
					if (error == WebserviceCallError.LoginFailed && !(WelteNexApplication.activeActivity instanceof LoginActivity))
					{
						app.sendUserToLoginScreen(context);
					}
					else
					{
						callback.onError(error, identifier, extra);
					}
				}
				else
				{
					callback.parseResult(processedObject, identifier, extra);
				}
			}

			@Override
			public void onError(final JSONCall.JSONCallError error, final int identifier, final Object extra)
			{
				callback.onError(WebserviceCallError.fromJSONCallError(error), identifier, extra);
			}
		};
	}
	
}
