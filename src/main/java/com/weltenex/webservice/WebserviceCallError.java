package com.weltenex.webservice;

import com.weltenex.webservice.json.JSONCall;

/**
 * Why a webservice call failed. The transport errors and LoginFailed are shared instances, so
 * callers may compare them with ==; a RemoteError carries the server's message.
 */
public class WebserviceCallError {

	public enum ErrorType {
		NoNetwork, ConnectionError, InvalidResult, Timeout, RemoteError, LoginFailed, InternalError
	}

	public static final WebserviceCallError NoNetwork = new WebserviceCallError(ErrorType.NoNetwork, null);
	public static final WebserviceCallError ConnectionError = new WebserviceCallError(ErrorType.ConnectionError, null);
	public static final WebserviceCallError InvalidResult = new WebserviceCallError(ErrorType.InvalidResult, null);
	public static final WebserviceCallError Timeout = new WebserviceCallError(ErrorType.Timeout, null);
	public static final WebserviceCallError LoginFailed = new WebserviceCallError(ErrorType.LoginFailed, null);
	public static final WebserviceCallError InternalError = new WebserviceCallError(ErrorType.InternalError, null);

	private final ErrorType type;
	private final String errorMessage;

	private WebserviceCallError(ErrorType type, String errorMessage) {
		this.type = type;
		this.errorMessage = errorMessage;
	}

	/**
	 * An error reported by the server, with its message for the user.
	 */
	public static WebserviceCallError RemoteError(String message) {
		return new WebserviceCallError(ErrorType.RemoteError, message);
	}

	public static WebserviceCallError fromJSONCallError(JSONCall.JSONCallError error) {
		if (error == null) {
			return InternalError;
		}
		switch (error) {
		case NoNetwork:
			return NoNetwork;
		case ConnectionError:
			return ConnectionError;
		case InvalidResult:
			return InvalidResult;
		case Timeout:
			return Timeout;
		default:
			return InternalError;
		}
	}

	public ErrorType getType() {
		return type;
	}

	/**
	 * The server's message of a RemoteError; null for the other types.
	 */
	public String getErrorMessage() {
		return errorMessage;
	}

	@Override
	public String toString() {
		return errorMessage != null ? String.format("%s: %s", type, errorMessage) : type.toString();
	}
}
