/*
 * Runs one webservice request off the UI thread and lets the caller parse the reply as a stream
 * while it arrives. A JSONStreamCallbackListener supplies the request object for the task's id and
 * tag, parses the JsonReader on the worker thread, and then gets parseResult or onError on the UI
 * thread. An optional JSONStreamTaskListener hears start, failure and stop. Static initialize and
 * setLoginDetails set the URL, device and login values shared by all instances and by the helpers
 * that build standard request objects.
 */
package com.weltenex.webservice.json;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.stream.JsonReader;
import com.weltenex.webservice.json.JSONCall.JSONCallError;
import com.weltenex.webservice.json.JSONCall.JSONCallException;

import java.io.IOException;
import java.net.URL;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONStreamTask extends
		AsyncTask<Void, Void, Object> {

	public interface JSONStreamTaskListener {
		public void taskStarted(JSONStreamTask task);

		public void taskStopped(JSONStreamTask task);

		public void taskFailed(JSONStreamTask task, JSONCallError e);
	}

	private static final String LOG_TAG = "JSONTask";

	private static final String JSON_PARAM_ACTION = "action";
	private static final String JSON_DEVICE_NAME = "Android";

	/**
	 * These are static, so setting them changes every later request built by putStandardValues.
	 * They are separate from JSONTask's fields of the same names, so each class needs its own
	 * initialize and setLoginDetails.
	 */
	private static String loginUsername;
	private static String loginPasswordSHA1;

	private static URL webserviceURL;
	private JSONStreamCallbackListener mListener;
	private static String androidId;
	private static String appVersion;

	private JSONStreamTaskListener listener = null;

	private final Context context;
	private final int id;
	private final Object tag;

	private JSONCallError error = null;

	public JSONStreamTask(Context context,
			int id, Object tag, JSONStreamCallbackListener listener) {
		this.context = context;
		this.id = id;
		this.tag = tag;
		this.mListener = listener;
	}

	public static final void initialize(URL url, String androidId,
			String appVersion) {
		webserviceURL = url;
		JSONStreamTask.androidId = androidId;
		JSONStreamTask.appVersion = appVersion;
	}

	public static final void setLoginDetails(String loginUsername,
			String loginPassword) {
		JSONStreamTask.loginUsername = loginUsername;
		JSONStreamTask.loginPasswordSHA1 = loginPassword;
	}

	public JSONStreamTaskListener getListener() {
		return listener;
	}

	public void setListener(JSONStreamTaskListener listener) {
		this.listener = listener;
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();

		if (listener != null)
			listener.taskStarted(this);

	}

	@Override
	protected Object doInBackground(Void... unused) {
		this.error = null;
		
		Object parsedResult = null;
		
		// The request object is fetched on the worker thread, so getRequestObject runs off the UI
		// thread.
		JSONObject query = mListener.getRequestObject(id, tag);
		
		if (webserviceURL != null) {
			JsonReader result = null;
			try {
				
				result = JSONCall.performStream(context,
						webserviceURL, query);
				
				Log.v(LOG_TAG, "JSONStreamTask doInBackground() performStream() done");

				// The reader is parsed here, before the finally block closes it, so
				// parseResultOnBackgroundThread must consume everything it needs and not keep the
				// reader.
				parsedResult = mListener.parseResultOnBackgroundThread(result, id, tag);
				return parsedResult;
				
			} catch (JSONCallException e) {
				// Only JSONCallException failures are recorded; control then falls through to
				// return null.
				this.error = e.getError();
			} finally {
				if (result != null) {
					try {
						result.close();
					} catch (IOException e) {
						Log.e(LOG_TAG, "Closing JsonReader object", e);
					}
				}
			}
		} else {
			// Without initialize the URL is null, and the task reports ConnectionError without
			// touching the network.
			error = JSONCallError.ConnectionError;
		}

		Log.v(LOG_TAG, "JSONStreamTask doInBackground() end");
		
		return parsedResult;
	}

	@Override
	protected void onPostExecute(Object result) {
		Log.v(LOG_TAG, "JSONStreamTask onPostExecute() start");
		// On failure onError runs before taskFailed, and taskStopped runs after either outcome.
		if (this.error != null) {
			mListener.onError(this.error, id, tag);
			if (listener != null)
				listener.taskFailed(this, this.error);
		} else {
			mListener.parseResult(result, id, tag);
		}
		
		if (listener != null)
			listener.taskStopped(this);
	}

	public Context getContext() {
		return context;
	}

	public static JSONObject putStandardValues(JSONObject query) {
		try {
			query.put("deviceId", androidId);
			query.put("appVersion", appVersion);
			if (loginUsername != null)
				query.put("username", loginUsername);
			if (loginPasswordSHA1 != null)
				query.put("password", loginPasswordSHA1);

			query.put("deviceName", JSON_DEVICE_NAME);

		} catch (Exception e) {
			Log.e(LOG_TAG, "standard values failed");
			query = null;
		}

		return query;
	}

	public static JSONObject StandardRequest(String action, Object... params) {
		JSONObject result = putStandardValues(new JSONObject());
		try {
			result.put(JSON_PARAM_ACTION, action);
			// Params are read as name/value pairs, and a trailing unpaired item is skipped. For
			// example, ("list", "a", 1, "b") yields action=list and a=1 only, because the loop
			// stops at i < 2.
			for (int i = 0; i < params.length - 1; i += 2) {
				result.put(params[i].toString(), params[i + 1]);
			}
		} catch (JSONException e) {
			LogError(e, "Exception in JSONTask.StandardRequest(%s, %s)", action,
					Arrays.toString(params));
		}
		return result;
	}

	private static final void LogError(Exception e, String format, Object... args) {
		Log.e(LOG_TAG, String.format(format, args), e);
	}

}
