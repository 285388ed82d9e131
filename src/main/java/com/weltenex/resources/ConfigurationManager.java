package com.weltenex.resources;

import com.weltenex.WelteNexApplication;

import org.json.JSONObject;

/**
 * The partner's switches from its downloaded config.json (see ResourceManager). They are static so
 * screens can read them without the application; they keep their defaults (false) until the first
 * reload.
 */
public class ConfigurationManager {

	public static final String KEY_USES_LEGACY_MENU_STRUCTURE = "uses_legacy_menu_structure";
	public static final String KEY_HAS_MENU_SLIDE_LOGO = "has_menu_slide_logo";
	public static final String KEY_HIDE_BODYAGE = "hide_bodyage";

	/**
	 * Partner uses the old module structure, so ResourceManager builds the old style menu.
	 */
	public static boolean usesLegacyMenuStrcture = false;
	/**
	 * Partner has its own menu logo (ResourceManager.MENU_SLIDE_LOGO_FILENAME).
	 */
	public static boolean hasMenuSlideLogo = false;
	/**
	 * Partner hides the body age test.
	 */
	public static boolean hideBodyage = false;

	private final WelteNexApplication app;

	public ConfigurationManager(WelteNexApplication app) {
		this.app = app;
	}

	public void reload(JSONObject config) {
		usesLegacyMenuStrcture = config.optBoolean(KEY_USES_LEGACY_MENU_STRUCTURE, false);
		hasMenuSlideLogo = config.optBoolean(KEY_HAS_MENU_SLIDE_LOGO, false);
		hideBodyage = config.optBoolean(KEY_HIDE_BODYAGE, false);
		app.logDebug("ConfigurationManager.reload: legacy menu: %b, menu logo: %b, hide body age: %b", usesLegacyMenuStrcture, hasMenuSlideLogo, hideBodyage);
	}
}
