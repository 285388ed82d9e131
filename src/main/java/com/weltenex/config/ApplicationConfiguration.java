package com.weltenex.config;

import com.weltenex.config.menu.MFMenuItem;
import com.weltenex.config.menu.MFMenuItems;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Static registry of the app's settings. The application class fills it in its static block,
 * before any screen runs; the rest of the code reads it through the typed getters, which return
 * the given default for a key that was never set.
 */
public class ApplicationConfiguration {

	public static URL WEBSERVICE_URL = null;
	public static String PACKAGE_NAME = null;
	public static String WEBSITE_HOSTNAME = null;
	public static String FLURRY_ANALYTICS_KEY = null;

	/**
	 * Kiosk mode: full screen, back disabled on the login screen, no gallery. Off unless an app
	 * turns it on.
	 */
	public static boolean LOCK_PHONE_TO_APP = false;
	/**
	 * Code an administrator types in the settings to leave kiosk mode. Only read while
	 * LOCK_PHONE_TO_APP is on.
	 */
	public static String LOCK_PHONE_UNLOCK_CODE = null;
	public static boolean USE_FRAME_AROUND_ACTIVITIES = false;

	/**
	 * The items of the left sliding menu, in the order shown.
	 */
	public static final List<MFMenuItem> MENU = new ArrayList<MFMenuItem>();

	private static final Map<String, Object> sValues = new HashMap<String, Object>();

	public static void set(String key, Object value) {
		sValues.put(key, value);
	}

	public static boolean has(String key) {
		return sValues.containsKey(key);
	}

	public static Object get(String key, Object defaultValue) {
		return sValues.containsKey(key) ? sValues.get(key) : defaultValue;
	}

	public static boolean getBoolean(String key, boolean defaultValue) {
		Object value = sValues.get(key);
		return value != null ? (Boolean) value : defaultValue;
	}

	public static int getInt(String key, int defaultValue) {
		Object value = sValues.get(key);
		return value != null ? (Integer) value : defaultValue;
	}

	public static String getString(String key, String defaultValue) {
		Object value = sValues.get(key);
		return value != null ? value.toString() : defaultValue;
	}

	/**
	 * Menu for partners on the current module structure. Adds to MENU without clearing it.
	 */
	public static void setupNewStyleMenu() {
		addToMenu(MFMenuItems.SUMMARY,
				MFMenuItems.DINDAG_KOST,
				MFMenuItems.DINDAG_MOTION,
				MFMenuItems.DINDAG_VELVAERE,
				MFMenuItems.RYGESTOP,
				MFMenuItems.STATUS_MY_STATUS,
				MFMenuItems.MAAL_OG_STATUS,
				MFMenuItems.STATUS_VAEGT_OG_CM,
				MFMenuItems.RECIPES,
				MFMenuItems.EXERCISE_GUIDE,
				MFMenuItems.VIDEN_OM,
				MFMenuItems.TESTS_SUNDHEDSTEST,
				MFMenuItems.TESTS_BODYAGE,
				MFMenuItems.COMPETITION_SCOREBOARD,
				MFMenuItems.COMPETITION_MEDALS,
				MFMenuItems.COMPETITION_WEEKTASK,
				MFMenuItems.SOCIAL_VIEW_POSTS,
				MFMenuItems.SOCIAL_CHALLENGES_LIST,
				MFMenuItems.SOCIAL_NEWS,
				MFMenuItems.MAILBOX,
				MFMenuItems.SETTINGS);
	}

	/**
	 * Menu for partners on the legacy module structure (legacy competition, groups and debate).
	 * Adds to MENU without clearing it.
	 */
	public static void setupOldStyleMenu() {
		addToMenu(MFMenuItems.SUMMARY,
				MFMenuItems.DINDAG_KOST,
				MFMenuItems.DINDAG_MOTION,
				MFMenuItems.DINDAG_VELVAERE,
				MFMenuItems.DINDAG_RYGESTOP,
				MFMenuItems.STATUS_MY_STATUS,
				MFMenuItems.STATUS_GOALS,
				MFMenuItems.STATUS_VAEGT_OG_CM,
				MFMenuItems.RECIPES,
				MFMenuItems.EXERCISE_GUIDE,
				MFMenuItems.VIDEN_OM,
				MFMenuItems.TESTS_SUNDHEDSTEST,
				MFMenuItems.TESTS_BODYAGE,
				MFMenuItems.COMPETITION_LEGACY_STANDINGS,
				MFMenuItems.COMPETITION_LEGACY_POINTS,
				MFMenuItems.COMPETITION_LEGACY_MEDALS,
				MFMenuItems.COMPETITION_LEGACY_TASK,
				MFMenuItems.COMPETITION_LEGACY_RULES,
				MFMenuItems.SOCIAL_GROUPS,
				MFMenuItems.SOCIAL_CHALLENGES,
				MFMenuItems.SOCIAL_NEWS,
				MFMenuItems.MAILBOX,
				MFMenuItems.SETTINGS);
	}

	private static void addToMenu(MFMenuItem... items) {
		for (MFMenuItem item : items) {
			MENU.add(item);
		}
	}
}
