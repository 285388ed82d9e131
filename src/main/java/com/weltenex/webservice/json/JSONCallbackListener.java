package com.weltenex.webservice.json;

import org.json.JSONObject;

/**
 * Receives one JSONTask: getRequestObject and parseResultOnBackgroundThread run on the task's
 * background thread, parseResult and onError on the UI thread.
 */
public interface JSONCallbackListener {
	JSONObject getRequestObject(int id, Object tag);

	Object parseResultOnBackgroundThread(JSONObject result, int id, Object tag);

	void parseResult(JSONObject result, Object processed, int id, Object tag);

	void onError(JSONCall.JSONCallError error, int id, Object tag);
}
