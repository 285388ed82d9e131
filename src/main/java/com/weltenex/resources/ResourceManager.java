package com.weltenex.resources;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.weltenex.WelteNexApplication;
import com.weltenex.config.ApplicationConfiguration;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;

import org.json.JSONException;
import org.json.JSONObject;

public class ResourceManager {

	private static final String RESOURCES_FOLDER_NAME = "resources";
	private static final String CONFIGURATION_KEY_COLORS = "colors";
	
	public static String CONFIGURATION_JSON_FILENAME = "config.json";
    public static final String MENU_SLIDE_LOGO_FILENAME = "menu_slide_logo.png";

	private final WelteNexApplication app;

	public final ColorManager colors;
	public final ConfigurationManager config;
	
	/**
	 * Get the directory where we store downloaded multitenant content.
	 * @param context used to find the app's files directory.
	 * @return the directory where we store downloaded multitenant content.
	 */
	public static File getResourcesFolder(Context context, int partnerId) {
		// The layout is files/resources/<partnerId>, e.g. partner 42 reads from
		// files/resources/42.
		File resourcesRootFolder = new File(context.getFilesDir(), RESOURCES_FOLDER_NAME);

		// a separate subfolder for each partner
		File partnerResourcesFolder = new File(resourcesRootFolder, Integer.toString(partnerId));

		// create the subfolder if it doesn't exist
		if (!partnerResourcesFolder.exists()) {
			partnerResourcesFolder.mkdirs();
		}
		return partnerResourcesFolder;
	}
	
	public static JSONObject readJsonFile(Context context, int partnerId, String filename) {
		
		FileInputStream stream = null;
		try {
			stream = new FileInputStream(new File(getResourcesFolder(context, partnerId), filename));
		    FileChannel fc = stream.getChannel();
		    // The whole file is mapped read-only and decoded with the platform default charset.
		    MappedByteBuffer bb = fc.map(FileChannel.MapMode.READ_ONLY, 0, fc.size());
		    return new JSONObject(Charset.defaultCharset().decode(bb).toString());
		}
		catch (IOException e)
		{
			// draw from defaults below
		}
		catch (JSONException e) {
			// draw from defaults below
		} finally {
			if (stream != null) {
				try {
					stream.close();
				} catch (IOException e) {
				}
			}
		}
		// read failed
		return new JSONObject();
	}

	public ResourceManager(WelteNexApplication application) {
		this.app = application;
		colors = new ColorManager(application);
		config = new ConfigurationManager(application);
	}

	/**
	 * (Re)loads colors and configuration from the partner's configuration file.
	 */
	public void reload()
	{
		JSONObject config = readJsonFile(app, app.getPartnerId(), CONFIGURATION_JSON_FILENAME);
		// With no "colors" key, every color falls back to its bundled resource.
		JSONObject colors = config.has(CONFIGURATION_KEY_COLORS) ?
										   config.optJSONObject(CONFIGURATION_KEY_COLORS) : new JSONObject();

		this.colors.reload(colors);
		this.config.reload(config);

		// rebuild the menu only after reading the config, which decides between the old and the new style menu
		if (WelteNexApplication.usesSubprojects()) {
			// MENU is emptied first so the setup call does not add to the previous entries.
			ApplicationConfiguration.MENU.clear();
			if (ConfigurationManager.usesLegacyMenuStrcture) {
				ApplicationConfiguration.setupOldStyleMenu();
			} else {
				ApplicationConfiguration.setupNewStyleMenu();
			}
		}
	}
	
	/**
	 * Find a custom bitmap that represents something like a customer's specific logo.
	 */
	public Bitmap getBitmap(String filename) {
		// decodeFile returns null when the file is missing or cannot be decoded.
		return BitmapFactory.decodeFile(new File(getResourcesFolder(app, app.getPartnerId()), filename).getAbsolutePath());
	}
	
	/**
	 * Danger!  Deletes all downloaded resources.
	 */
	public void clearResources() {
		// This removes the folders of every partner, not only the current one.
		deleteRecursive(new File(app.getFilesDir(), RESOURCES_FOLDER_NAME));
	}
	
	private void deleteRecursive(File fileOrDirectory) {
	    // Children go first because File.delete does not remove a non-empty directory.
	    if (fileOrDirectory.isDirectory())
	        for (File child : fileOrDirectory.listFiles())
	            deleteRecursive(child);

	    fileOrDirectory.delete();
	}
}
