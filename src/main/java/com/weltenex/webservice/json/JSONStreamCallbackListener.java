package com.weltenex.webservice.json;

import com.google.gson.stream.JsonReader;

import org.json.JSONObject;

/**
 * Receives one JSONStreamTask: the answer is read from the JsonReader on the background thread,
 * parseResult and onError run on the UI thread.
 */
public interface JSONStreamCallbackListener {
	JSONObject getRequestObject(int id, Object tag);

	Object parseResultOnBackgroundThread(JsonReader reader, int id, Object tag);

	void parseResult(Object processed, int id, Object tag);

	void onError(JSONCall.JSONCallError error, int id, Object tag);
}
