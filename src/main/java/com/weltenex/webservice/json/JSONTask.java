/*
 * Follows the same request flow as JSONStreamTask but buffers the reply. JSONCall.perform parses
 * the whole reply into a JSONObject on a worker thread, where the JSONCallbackListener may turn it
 * into another object, and both results reach parseResult on the UI thread. It keeps its own
 * static URL, device and login values, set through its own initialize and setLoginDetails.
 */
package com.weltenex.webservice.json;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.weltenex.webservice.json.JSONCall.JSONCallError;
import com.weltenex.webservice.json.JSONCall.JSONCallException;

import java.net.URL;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONTask extends  AsyncTask<Void, Void, JSONObject> {
	
	public interface JSONTaskListener {
		public void taskStarted(JSONTask task);
		public void taskStopped(JSONTask task);
		public void taskFailed(JSONTask task, JSONCallError e);
	}

	private static final String LOG_TAG = "JSONTask";

	private static final String JSON_PARAM_ACTION = "action";
	private static final String JSON_DEVICE_NAME = "Android";
		
	private static String loginUsername;
	private static String loginPasswordSHA1;
		
	private static URL webserviceURL;
	private JSONCallbackListener mListener;
	private static String androidId;
	private static String appVersion;
	
	private JSONTaskListener listener = null;

	/**
	 * Holds what parseResultOnBackgroundThread produced. It is written in doInBackground, read in
	 * onPostExecute, and stays null when the call failed.
	 */
	private Object processedObject = null;
	
	private final Context context;
	private final int id;
	private final Object tag;

	private JSONCallError error = null;

	public JSONTask(Context context, int id, Object tag, JSONCallbackListener listener) {
		this.context = context;
		this.id = id;
		this.tag = tag;
		this.mListener = listener;
	}
	
	public static final void initialize(URL url, String androidId, String appVersion) {
		webserviceURL = url;
		JSONTask.androidId = androidId;
		JSONTask.appVersion = appVersion;
	}

	public static final void setLoginDetails(String loginUsername, String loginPassword)  {
		JSONTask.loginUsername = loginUsername;
		JSONTask.loginPasswordSHA1 = loginPassword;
	}

	public JSONTaskListener getListener() {
		return listener;
	}

	public void setListener(JSONTaskListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
				
		if(listener != null) listener.taskStarted(this);
	}

	@Override
	protected JSONObject doInBackground(Void... unused) {
		this.error = null;
		
		JSONObject query = mListener.getRequestObject(id, tag);

		JSONObject result = null;
		
		if(webserviceURL != null) {
			try {
				result = JSONCall.perform(context, webserviceURL, query);
				
				// Runs only after perform succeeded, since a JSONCallException skips it.
				processedObject = mListener.parseResultOnBackgroundThread(result, id, tag);
				
			} catch (JSONCallException e) {
				this.error = e.getError();
			}
		} else {
			error = JSONCallError.ConnectionError;
		}

		// On failure the result is null and error is set, which onPostExecute checks first.
		return result;
	}

	@Override
    protected void onPostExecute(JSONObject result) {
		if (this.error != null) {				
			mListener.onError(this.error, id, tag);			
			if(listener != null) listener.taskFailed(this, this.error);
		} else {
			// Both the raw JSON reply and the object parsed in the background are handed over, so
			// a listener can use either.
			mListener.parseResult(result, processedObject, id, tag);
		}
		if(listener != null) listener.taskStopped(this);
	}
	
	public Context getContext() {
		return context;
	}

	/**
	 * Fills deviceId, appVersion and deviceName on the given object, and adds username and
	 * password only when login details were set. It returns the same object, or null if any put
	 * throws.
	 */
	public static JSONObject putStandardValues(JSONObject query) {
		try {
			query.put("deviceId", androidId);
			query.put("appVersion", appVersion);			
			if(loginUsername != null) query.put("username", loginUsername);
			if(loginPasswordSHA1 != null) query.put("password", loginPasswordSHA1);
			query.put("deviceName", JSON_DEVICE_NAME);
		} catch(Exception e) {
			Log.e(LOG_TAG, "standard values failed");
			query = null;
		}
		
		return query;
	}
	
	public static JSONObject StandardRequest(String action, Object... params) {
		JSONObject result = putStandardValues(new JSONObject());
		try {
			result.put(JSON_PARAM_ACTION, action);
			// Pairs are taken two at a time; for example, ("id", 7, "x") puts id=7 and drops the
			// unpaired "x".
			for(int i = 0; i < params.length - 1; i += 2) {
				result.put(params[i].toString(), params[i + 1]);
			}
		} catch (JSONException e) {
			LogError(e, "Exception in JSONTask.StandardRequest(%s, %s)", action, Arrays.toString(params));
		}
		return result;
	}
	
	private static final void LogError(Exception e, String format, Object... args) {
		Log.e(LOG_TAG, String.format(format, args), e);
	}
}
