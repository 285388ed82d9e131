package com.selrolor.tools;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * HTTP helpers.
 */
public class HttpTools {
	private static final String LOG_TAG = "HttpTools";
	private static final int CONNECT_TIMEOUT_MS = 15000;
	private static final int READ_TIMEOUT_MS = 60000;

	/** Told on the main thread how a post went */
	public interface HttpPostCallback {
		/** The server answered with a 2xx status */
		void postSuccess();

		/** The post failed or the server answered with another status */
		void postError();
	}

	/**
	 * Posts the bytes with the given content type to the url on a background thread; the callback
	 * is told on the main thread.
	 */
	public static void post(final String url, final byte[] body, final String contentType, final HttpPostCallback callback) {
		final Handler mainHandler = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			@Override
			public void run() {
				final boolean success = postBlocking(url, body, contentType);
				if (callback != null) {
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							if (success) {
								callback.postSuccess();
							} else {
								callback.postError();
							}
						}
					});
				}
			}
		}, "HttpTools.post").start();
	}

	private static boolean postBlocking(String url, byte[] body, String contentType) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
			connection.setReadTimeout(READ_TIMEOUT_MS);
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", contentType);
			connection.setFixedLengthStreamingMode(body.length);
			OutputStream out = connection.getOutputStream();
			try {
				out.write(body);
			} finally {
				out.close();
			}
			int status = connection.getResponseCode();
			// The answer is read to the end so the connection can be reused.
			InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
			if (in != null) {
				try {
					byte[] buffer = new byte[4096];
					while (in.read(buffer) != -1) {
						// discard
					}
				} finally {
					in.close();
				}
			}
			if (status < 200 || status >= 300) {
				Log.w(LOG_TAG, String.format("POST %s answered %d", url, status));
				return false;
			}
			return true;
		} catch (IOException e) {
			Log.w(LOG_TAG, String.format("POST %s failed", url), e);
			return false;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
