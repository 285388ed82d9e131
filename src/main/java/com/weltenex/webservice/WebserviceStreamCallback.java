package com.weltenex.webservice;

import com.google.gson.stream.JsonReader;

import org.json.JSONObject;

/**
 * Like WebserviceCallback, for WebserviceManager.callStream: the answer is read from a JsonReader
 * on the background thread, and only the parsed object reaches the UI thread.
 */
public interface WebserviceStreamCallback {
	JSONObject getRequestObject(int id, Object extra);

	Object parseResultOnBackgroundThread(JsonReader reader, int id, Object extra);

	void parseResult(Object processed, int id, Object extra);

	void onError(WebserviceCallError error, int id, Object extra);
}
