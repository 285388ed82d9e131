package com.weltenex.webservice;

import org.json.JSONObject;

/**
 * Receives one WebserviceManager.call: builds the request, parses the answer on the background
 * thread, and gets the result or the error on the UI thread. id and extra are passed through
 * unchanged from the call.
 */
public interface WebserviceCallback {
	JSONObject getRequestObject(int id, Object extra);

	Object parseResultOnBackgroundThread(JSONObject result, int id, Object extra);

	void parseResult(JSONObject result, Object processed, int id, Object extra);

	void onError(WebserviceCallError error, int id, Object extra);
}
