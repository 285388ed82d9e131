/*
 * Downloads the partner's resource files from the base URL in the account's login profile into the
 * partner's local resources folder. The work runs in pullAfterBulk, not pull, and only when
 * subprojects are in use and the stored copy is over a day old. The base URL is normalized, the
 * configuration JSON is fetched first and then read back from disk to decide whether the menu
 * slide logo is fetched too, from the drawable folder matching the screen density. Each download
 * sends If-Modified-Since from the local file and counts failures in the sync stats, and those
 * counts decide whether the content is stamped.
 */
package com.weltenex.content.sync.appdata;

import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.DisplayMetrics;

import com.weltenex.WelteNexApplication;
import com.weltenex.content.UserAccountContent;
import com.weltenex.content.sync.AbstractSynchronizer;
import com.weltenex.content.sync.BulkRequest;
import com.weltenex.content.sync.SynchronizerType;
import com.weltenex.resources.ResourceManager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONObject;

public class ResourceSynchronizer extends AbstractSynchronizer {
	/**
	 * Resources needs to be synced at least once per 24 hours.
	 */
	private static final int SECONDS_BEFORE_STALE = 86400;

	/**
	 * The ID of this synchronizer used for staticContentIsOlderThan.
	 */
	public static final String CONTENT_ID = "project_resources";
	
	/**
	 * Set in pullAfterBulk before any download and read by downloadFile to build each URL; after
	 * normalization it always ends with a slash.
	 */
	private String baseUrl;

	public ResourceSynchronizer(Context context, Bundle extras, UserAccountContent.UserAccount userAccount, ContentProviderClient provider, SyncResult syncResult) {
		super(context, extras, userAccount, provider, syncResult);
	}

	@Override
	public void push(SyncResult syncResult, BulkRequest bulkRequest) throws RemoteException {
		// No content to push
	}
	
	@Override
	public void pull(SyncResult syncResult, BulkRequest bulkRequest) throws RemoteException {}

	@Override
	public void pullAfterBulk(SyncResult syncResult) throws RemoteException {
		if (WelteNexApplication.usesSubprojects() && getHelper().staticContentIsOlderThan(CONTENT_ID, SECONDS_BEFORE_STALE)) {		
			baseUrl = getUserAccount().loginProfile.resourcesBaseUrl;
			
			if (baseUrl != null) {
				if (!baseUrl.startsWith("http://") && !baseUrl.startsWith("https://")) { baseUrl = "http://" + baseUrl; }
				if (!baseUrl.endsWith("/")) { baseUrl += "/"; }
				
				// The IO error count is taken before downloading, so the stamp below is set only
				// when no download in this run raised an IOException.
				long ioErrorsBefore = this.syncResult.stats.numIoExceptions;
				downloadFile(ResourceManager.CONFIGURATION_JSON_FILENAME, ResourceManager.CONFIGURATION_JSON_FILENAME);
				
				// Download other files
				JSONObject config = ResourceManager.readJsonFile(getContext(), getUserAccount().partnerId, ResourceManager.CONFIGURATION_JSON_FILENAME);
				// The configuration is read from the local file, either the one just written or
				// one kept from an earlier run; the logo is requested only when
				// has_menu_slide_logo is true.
				if (config.optBoolean("has_menu_slide_logo", false)) {
					downloadDrawable("menu_slide_logo.png", "menu_slide_logo.png");
				}
				
				// A malformed URL raises numParseExceptions, not numIoExceptions, so it alone does
				// not hold back the stamp.
				if (this.syncResult.stats.numIoExceptions == ioErrorsBefore) {
					getHelper().setStaticContentLastUpdatedNow(CONTENT_ID);
				}
			}
		}
	}
	
	private String decideDensity() {
		// Densities not listed in the switch, such as those above xhigh, keep this xhdpi default.
		String targetDensity = "xhdpi";
		int density = getContext().getResources().getDisplayMetrics().densityDpi;
		switch(density) {
			case DisplayMetrics.DENSITY_LOW:	
			case DisplayMetrics.DENSITY_MEDIUM: targetDensity = "mdpi"; break;
			case DisplayMetrics.DENSITY_TV:		
			case DisplayMetrics.DENSITY_HIGH:	targetDensity = "hdpi"; break;
					
			case DisplayMetrics.DENSITY_XHIGH: 	targetDensity = "xhdpi"; break;
		}
		
		return targetDensity;
	}
	
	private void downloadDrawable(String remoteFilename, String destinationFilename) {
		// On an hdpi screen, menu_slide_logo.png is fetched from drawable-hdpi/menu_slide_logo.png
		// under the base URL but saved under the plain file name.
		String subfolder = String.format("drawable-%s", decideDensity());
		
		downloadFile(String.format("%s/%s", subfolder, remoteFilename), destinationFilename);
	}
	
	@SuppressWarnings("resource")
	private void downloadFile(String remoteRelativeUrl, String destinationFilename) {
		HttpURLConnection connection = null;
		try {
			File localFile = new File(ResourceManager.getResourcesFolder(getContext(), getUserAccount().partnerId), destinationFilename);
			URL url = new URL(String.format("%s%s", baseUrl, remoteRelativeUrl));
			connection = (HttpURLConnection) url.openConnection();
			
			// An existing local copy sends its modification time as If-Modified-Since, so an
			// unchanged file comes back as 304 and is not rewritten.
			if (localFile.exists()) {
				connection.setIfModifiedSince(localFile.lastModified());
			}
			
			connection.connect();
			
			// Only a 200 response overwrites the local file; 304 and any other status leave it as
			// is without counting an error.
			if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
				InputStream input = new BufferedInputStream(connection.getInputStream());
				FileOutputStream fs = null;
				try {
					fs = new FileOutputStream(localFile);
					byte data[] = new byte[1024];
				
					int count, total = 0;
					while ((count = input.read(data)) != -1) {
						fs.write(data, 0, count);
						total += count;
					}
					fs.flush();
				} finally {
					// The nested finally closes the input stream even when closing the output
					// stream throws.
					try {
						if (fs != null) {
							fs.close();
						}
					} finally {
						input.close();
					}
				}
				
				// The later of the Date and Last-Modified headers becomes the file time, which is
				// sent as If-Modified-Since on the next run.
				localFile.setLastModified(Math.max(connection.getDate(), connection.getLastModified()));
			} else if (connection.getResponseCode() == HttpURLConnection.HTTP_NOT_MODIFIED) {
				// Do nothing
			}
			
		} catch (MalformedURLException e) {
			syncResult.stats.numParseExceptions++;
		} catch (IOException e) {
			syncResult.stats.numIoExceptions++;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	@Override
	public SynchronizerType getType() {
		return SynchronizerType.Resources;
	}
}
