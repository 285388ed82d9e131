package com.weltenex.webservice;

/**
 * Told by WebserviceManager when the first call starts, when the last one ends, and when one
 * fails.
 */
public interface WebserviceManagerListener {
	void onWebserviceCallActive();

	void onWebserviceCallInactive();

	void onWebserviceCallError(WebserviceCallError error);
}
