/*
 * Sends a JSON object as the body of an HTTP or HTTPS POST and returns the reply, either parsed
 * whole into a JSONObject by perform or as a Gson JsonReader over the live response by
 * performStream. Both go through performPost, which uses the single static HttpClient that
 * initialize builds from a client key store and a trust store held in raw resources, so initialize
 * must run before any call. Network, HTTP and parsing failures of a request reach callers as a
 * JSONCallException carrying one JSONCallError kind, chosen from the HTTP status or the exception
 * type.
 */
package com.weltenex.webservice.json;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.google.gson.stream.JsonReader;
import com.weltenex.WelteNexApplication;
import com.weltenex.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

import javax.net.ssl.SSLPeerUnverifiedException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONCall {

	/**
	 * Kinds of failure callers can switch on: NoNetwork when there is no active network, Timeout
	 * only when a SocketTimeoutException is thrown, InvalidResult for a non-200 status or an
	 * unparsable body, and ConnectionError for the rest.
	 */
	public enum JSONCallError {
		NoNetwork, ConnectionError, InvalidResult, Timeout
	};

	/**
	 * The cause is kept in its own field and returned by getCause, so it is exactly what the
	 * constructor received and may be null.
	 */
	public static class JSONCallException extends Exception {
		private static final long serialVersionUID = -3904237160265934159L;
		private final JSONCallError error;
		private final Throwable cause;

		public JSONCallError getError() {
			return error;
		}

		@Override
		public Throwable getCause() {
			return cause;
		}

		public JSONCallException(JSONCallError error) {
			this(error, null);
		}

		public JSONCallException(JSONCallError error, Throwable cause) {
			super();
			this.error = error;
			this.cause = cause;
		}
	}

	/**
	 * Shared by every call and thread; it stays null until initialize assigns it, and each later
	 * initialize replaces it.
	 */
	private static HttpClient DEFAULT_HTTP_CLIENT = null;

	/*
	 * Currently same password protects store and store entries
	 */
	private static final String KEYSTORE_PASSWORD = "KEYSTORE_PASSWORD";

	/**
	 * Perform a JSONCall to retrieve the entire result in a buffer and then
	 * parse as JSON at once
	 */
	public static JSONObject perform(Context context, URL url, JSONObject query)
			throws JSONCallException {
		// Only a 200 response reaches this reader; every line is collected, with a newline put
		// back after each, and parsed in one go, so memory grows with the size of the reply.
		BufferedReader br = new BufferedReader(performPost(context, url, query));
		String inputLine;
		StringBuilder sb = new StringBuilder();
		try {
			while ((inputLine = br.readLine()) != null) {
				sb.append(inputLine).append("\n");
			}

			return new JSONObject(sb.toString());
		} catch (JSONException e) {
			// A body that is not one JSON object, such as an empty reply or a top-level array,
			// ends up here.
			throw new JSONCallException(JSONCallError.InvalidResult);
		} catch (IOException e) {
			throw new JSONCallException(JSONCallError.ConnectionError);
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Perform a JSONCall to retrieve the result as a stream to be parsed as it
	 * arrives using JSONReader
	 */
	public static JsonReader performStream(Context context, URL url,
			JSONObject query) throws JSONCallException {
		// The caller owns the returned reader and must close it; until then the response stream
		// stays open.
		InputStreamReader isr = performPost(context, url, query);
		return new JsonReader(isr);
	}

	/**
	 * Joins every line without separators, logs any exception and returns whatever text was read
	 * before it.
	 */
	public static String getJSONString(InputStreamReader isr) {
		StringBuilder sb = new StringBuilder();
		try {
			BufferedReader br = new BufferedReader(isr, 512);
			String inputLine;
			while ((inputLine = br.readLine()) != null) {
				sb.append(inputLine);
			}
			isr.reset();
		} catch (IOException e) {
			Log.e("", "", e);
		} catch (Exception e) {
			Log.e("", "", e);
		}

		return sb.toString();
	}

	private static InputStreamReader performPost(Context context, URL url,
			JSONObject query) throws JSONCallException {
		ConnectivityManager connManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Only a null active network counts as NoNetwork; any network that is reported goes on to
		// the request.
		NetworkInfo connection = connManager.getActiveNetworkInfo();
		if (connection == null)
			throw new JSONCallException(JSONCallError.NoNetwork);

		try {
			HttpPost postRequest;
			try {
				postRequest = new HttpPost(url.toURI());
			} catch (URISyntaxException e) {
				throw new JSONCallException(JSONCallError.ConnectionError);
			}

			postRequest.addHeader("Accept", "application/json");
			// The query is sent as its toString text encoded in UTF-8, with JSON declared both as
			// the body type and as the accepted reply.
			StringEntity se = new StringEntity(query.toString(), HTTP.UTF_8);
			se.setContentType("application/json");
			postRequest.setEntity(se);

			WelteNexApplication.LogVerbose("performPost executing %s", query.optString("action"));
			HttpResponse response = DEFAULT_HTTP_CLIENT.execute(postRequest);
			WelteNexApplication.LogVerbose("performPost complete: %s", response);
			int statusCode = response.getStatusLine().getStatusCode();

			WelteNexApplication.LogVerbose("Status code: %d", statusCode);
			if (statusCode == HttpStatus.SC_OK) {
				HttpEntity resEntity = response.getEntity();

				InputStream content = resEntity.getContent();
				InputStreamReader responseBodyReader = null;
				// The entity is not consumed here; the returned reader wraps the live content
				// stream.
				responseBodyReader = new InputStreamReader(content, "UTF-8");

				return responseBodyReader;
			} else {
				// Draining the body of a failed reply lets the connection go back to the
				// connection manager before the exception is thrown.
				HttpEntity errorEntity = response.getEntity();
				if (errorEntity != null) {
					try {
						errorEntity.consumeContent();
					} catch (IOException e) {
						WelteNexApplication.LogWarn("JSONCall: consumeContent: %s", e);
					}
				}
				// A status of -1 becomes ConnectionError; any other non-200 status, for example
				// 404 or 500, becomes InvalidResult.
				if (statusCode == -1) {
					WelteNexApplication.LogWarn("Status code: %d", statusCode);
					throw new JSONCallException(JSONCallError.ConnectionError);
				} else {
					WelteNexApplication.LogWarn("Status code: %d", statusCode);
					WelteNexApplication.LogWarn("Content-length: %d", response.getEntity()
							.getContentLength());
					throw new JSONCallException(JSONCallError.InvalidResult);
				}
			}
		} catch (ClientProtocolException e) {
			WelteNexApplication.LogWarn("JSONCall: ClientProtocolException: %s", e);
			throw new JSONCallException(JSONCallError.ConnectionError, e);
		} catch (UnsupportedEncodingException e) {
			throw new JSONCallException(JSONCallError.ConnectionError,
					new RuntimeException(
							"JSONCall: XXX Abnormal error. Search for this"));
		} catch (SocketTimeoutException e) {
			// SocketTimeoutException is an IOException, so it has to be caught ahead of the
			// general IOException clause for a read that exceeds the socket timeout set in
			// initialize to map to Timeout.
			WelteNexApplication.LogWarn("JSONCall: SocketTimeoutException: %s", e);
			throw new JSONCallException(JSONCallError.Timeout, e);
		} catch (SSLPeerUnverifiedException e) {
			WelteNexApplication.LogWarn("JSONCall: SSLPeerUnverifiedException: %s", e);
			throw new JSONCallException(JSONCallError.ConnectionError, e);
		} catch (IOException e) {
			WelteNexApplication.LogWarn("JSONCall: IOException: %s", e);
			throw new JSONCallException(JSONCallError.ConnectionError, e);
		}
	}

	/**
	 * Loads a key store of the given type, using the password for the store, and turns every
	 * checked failure into a RuntimeException; the finally block closes the stream whether loading
	 * succeeds or not.
	 */
	private static KeyStore loadStore(InputStream resourceInputStream,
			String storePwd, String storeType) {
		KeyStore result;
		try {
			result = KeyStore.getInstance(storeType);
			result.load(resourceInputStream, storePwd.toCharArray());
			return result;
		} catch (KeyStoreException e) {
			throw new RuntimeException(e);
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		} catch (CertificateException e) {
			throw new RuntimeException(e);
		} catch (IOException e) {
			throw new RuntimeException(e);
		} finally {
			try {
				resourceInputStream.close();
			} catch (IOException e) {
				Log.e("", "", e);
			}
		}
	}

	/**
	 * R.raw.mf is loaded as the key store whose key the client presents, and R.raw.mftruststore as
	 * the trust store of accepted server certificates, both in BKS format with the same password.
	 * Any failure aborts with a RuntimeException.
	 */
	private static SSLSocketFactory createSSLSocketFactory(Context appContext) {
		KeyStore appResources = loadStore(appContext.getResources()
				.openRawResource(R.raw.mftruststore), KEYSTORE_PASSWORD, "BKS");

		KeyStore userResources = loadStore(appContext.getResources()
				.openRawResource(R.raw.mf), KEYSTORE_PASSWORD, "BKS");

		SSLSocketFactory result;
		try {
			result = new SSLSocketFactory(userResources, KEYSTORE_PASSWORD,
					appResources);
			result.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
			return result;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}

	}

	/**
	 * The client it builds uses a ThreadSafeClientConnManager, so tasks on several background
	 * threads can share it.
	 */
	public static void initialize(Context context) {
		final SSLSocketFactory sf = createSSLSocketFactory(context);

		HttpParams params = new BasicHttpParams();
		// Set protocol parameters and connection parameters
		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);
		final int DEFAULT_TIMEOUT_MS = 5000;
		final int DEFAULT_READ_TIMEOUT_MS = 60000;
		// 5000 ms limits establishing the connection, 60000 ms each wait for data.
		HttpConnectionParams.setConnectionTimeout(params, DEFAULT_TIMEOUT_MS);
		HttpConnectionParams.setSoTimeout(params, DEFAULT_READ_TIMEOUT_MS);
		final int DEFAULT_SOCKET_BUFFER_BYTES = 8192;
		HttpConnectionParams.setSocketBufferSize(params,
				DEFAULT_SOCKET_BUFFER_BYTES);

		// Register protocol registry
		SchemeRegistry schemeRegistry = new SchemeRegistry();
		// Register http and https protocols
		schemeRegistry.register(new Scheme("http", PlainSocketFactory
				.getSocketFactory(), 80));
		// Only these two schemes are registered, so a URL with any other scheme fails when
		// executed.
		schemeRegistry.register(new Scheme("https", sf, 443));

		// Create a manager for HTTP connections
		ClientConnectionManager ccm = new ThreadSafeClientConnManager(params,
				schemeRegistry);
		DEFAULT_HTTP_CLIENT = new DefaultHttpClient(ccm, params);

	}

}
