package com.weltenex.content;

import android.content.Context;

import com.weltenex.WelteNexApplication;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;

/**
 * Text files in the app's private files directory, shared by all accounts on the device (for
 * example the cached signup questions).
 */
public class GlobalFilesManager {

	private static final Charset UTF8 = Charset.forName("UTF-8");

	/**
	 * Seconds since the file was last written. A missing file has modification time 0, so its age
	 * is the whole epoch time in seconds and it counts as stale for any realistic limit.
	 */
	public static long getFileAgeInSeconds(Context context, String filename) {
		final File file = new File(context.getFilesDir(), filename);
		return (System.currentTimeMillis() - file.lastModified()) / 1000;
	}

	/**
	 * Replaces the file's contents with the given text. A write error is only logged.
	 */
	public static void putFileContents(Context context, String filename, String contents) {
		FileOutputStream out = null;
		try {
			out = context.openFileOutput(filename, Context.MODE_PRIVATE);
			out.write(contents.getBytes(UTF8));
		} catch (IOException e) {
			WelteNexApplication.LogError(e);
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					WelteNexApplication.LogError(e);
				}
			}
		}
	}

	/**
	 * The file's whole contents as text.
	 *
	 * @throws FileNotFoundException when the file does not exist or cannot be read
	 */
	public static String getFileContents(Context context, String filename) throws FileNotFoundException {
		final FileInputStream in = context.openFileInput(filename);
		try {
			final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			final byte[] chunk = new byte[8192];
			int read;
			while ((read = in.read(chunk)) != -1) {
				buffer.write(chunk, 0, read);
			}
			return new String(buffer.toByteArray(), UTF8);
		} catch (IOException e) {
			WelteNexApplication.LogError(e);
			throw new FileNotFoundException(String.format("%s could not be read: %s", filename, e.getMessage()));
		} finally {
			try {
				in.close();
			} catch (IOException e) {
				WelteNexApplication.LogError(e);
			}
		}
	}
}
