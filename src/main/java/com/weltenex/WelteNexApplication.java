/*
 * Sets up the application process when it starts. onCreate first decides debug mode and crash
 * reporting, then sets up image caching. It then builds the content, webservice, connection,
 * analytics, profile and resource managers in a fixed order, applies static UI settings and fonts,
 * runs upgrade steps keyed on the stored version code and adjusts the account's periodic sync.
 * Much of the state is static (debug flag, typefaces, active activity, start-activity overrides),
 * so other classes can read it without a context. The remaining methods read values from the
 * current login profile, send the user to the login screen, wrap logging, show webservice errors
 * in a dialog and measure the screen width.
 */
package com.weltenex;

import android.app.Activity;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.PeriodicSync;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.ViewConfiguration;
import android.view.WindowManager;

import com.bugsense.trace.BugSenseHandler;
import com.flurry.android.FlurryAgent;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.ExceptionReporter;
import com.weltenex.activities.LoginActivity;
import com.weltenex.activities.base.MFActivity;
import com.weltenex.activities.base.MFMainActivity;
import com.weltenex.analytics.AnalyticsExceptionParser;
import com.weltenex.auth.ProfileManager;
import com.weltenex.config.ApplicationConfiguration;
import com.weltenex.content.ContentManager;
import com.weltenex.content.QueryBuilder;
import com.weltenex.content.sync.SynchronizerType;
import com.weltenex.content.sync.appdata.ArticleSynchronizer;
import com.weltenex.database.tables.TableStaticContentTimestamps;
import com.weltenex.modules.dashboard.old.OldDashboardActivity;
import com.weltenex.providers.WelteNexContentProvider;
import com.weltenex.resources.ResourceManager;
import com.weltenex.ui.VerticalRuler;
import com.weltenex.ui.dialogs.MFDialog;
import com.weltenex.webservice.WebserviceCallError;
import com.weltenex.webservice.WebserviceManager;
import com.selrolor.media.ImageCropper;
import com.selrolor.media.ImageCropperView;
import com.selrolor.media.PictureTaker;
import com.selrolor.tools.AndroidTools;
import com.selrolor.ui.CalendarDateView;
import com.selrolor.ui.chart.AbstractChartView;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.cache.memory.impl.LRULimitedMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.utils.StorageUtils;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;

/**
 * Abstract, so only a subclass can be instantiated as the process's Application; that subclass
 * inherits the whole startup sequence in onCreate.
 */
public abstract class WelteNexApplication extends Application {

	/**
	 * Public manager instances assigned in onCreate; they are null until it has run.
	 */
	public ContentManager content;
	public ResourceManager resources;
	public WebserviceManager webservice;
	public ConnectionManager connectionManager;
	public ProfileManager profileManager;
	public FlurryHelper flurry;

	/**
	 * Settings key holding the versionCode seen on the last start, compared and rewritten by
	 * checkIfUpgradedFromOlderVersion.
	 */
	private static final String SETTING_VERSION = "version";
	public static String LOG_TAG = "WelteNex";

	public static MFActivity activeActivity = null;
	/**
	 * Written by checkIfDebugging from the package's debuggable flag; it decides crash reporting,
	 * device-info logging and whether debug and verbose logs are emitted.
	 */
	public static boolean DEBUGGING = false;
	/**
	 * Each typeface stays null unless initializeFonts finds a configured asset path for it, so
	 * readers must handle null.
	 */
	public static Typeface FONT_TYPEFACE_REGULAR = null;
	public static Typeface FONT_TYPEFACE_BOLD = null;
	public static Typeface FONT_TYPEFACE_TITLE = null;

	/**
	 * Computed once in onCreate and read by reportError on every call.
	 */
	public static boolean USE_BUGSENSE;
	
	public static Class<? extends MFActivity> sCustomStartActivityClass = null;
	public static Bundle sCustomStartActivityExtras = null;

	/**
	 * Configuration keys read through ApplicationConfiguration; the three font keys hold asset
	 * paths.
	 */
	public static final String CONFIG_FONT_REGULAR_TTF = "app.font_regular_ttf";
	public static final String CONFIG_FONT_BOLD_TTF = "app.font_bold_ttf";
	public static final String CONFIG_FONT_TITLE_TTF = "app.font_title_ttf";
	public static final String CONFIG_USES_SUBPROJECTS = "app.subprojects";
	public static final String CONFIG_INFO_BUTTON_IN_BODY_AGE = "app.info_button_in_body_age";
	public static final String CONFIG_NO_WEBSITE = "app.no_website";
	public static final String CONFIG_EXLUDE_MAILBOX_IN_DASHBOARD = "app.exlude_mailbox_in_dash";
	public static final String CONFIG_CUSTOM_DASHBOARD_ACTIVITY = "app.custom_dashboard";

	public static boolean USE_BUGSENSE_WHILE_DEBUGGING = false;
	public static final boolean DISABLE_BUGSENSE_FOR_EMULATOR = true;
	public static final String BUGSENSE_API_KEY = "YOUR_BUGSENSE_API_KEY";
	public static final String BUGSENSE_CUSTOM_VAR_USERNAME = "username";
	
	/**
	 * Filled from the app_name string resource in onCreate; null before that.
	 */
	public static String APP_NAME = null;
	
	/**
	 * These configuration flags fall back to false when the key is not configured.
	 */
	public static boolean noWebsite() {
		return ApplicationConfiguration.getBoolean(CONFIG_NO_WEBSITE, false);
	}
	
	public static boolean infoButtonInBodyAge() {
		return ApplicationConfiguration.getBoolean(CONFIG_INFO_BUTTON_IN_BODY_AGE, false);
	}

	public static boolean usesSubprojects() {
		return ApplicationConfiguration.getBoolean(CONFIG_USES_SUBPROJECTS, false);
	}

	@SuppressWarnings("unchecked")
	public static final Class<? extends MFMainActivity> getDashboardActivityClass() {
		// Falls back to OldDashboardActivity; the cast checks only that the value is a Class, not
		// what it extends.
		return (Class<? extends MFMainActivity>) ApplicationConfiguration.get(CONFIG_CUSTOM_DASHBOARD_ACTIVITY, OldDashboardActivity.class);
	}
	
	public static final boolean getIsMailBoxExludedFromDash() {
		return ApplicationConfiguration.getBoolean(CONFIG_EXLUDE_MAILBOX_IN_DASHBOARD, false);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		// Must run first, because USE_BUGSENSE below and every DEBUGGING-gated log depend on its
		// result.
		checkIfDebugging();
		APP_NAME = getString(R.string.app_name);
		// Example: a release build on a device whose model lacks "generic" gives (false || true)
		// && true, so reporting is on; a debuggable build gives false unless
		// USE_BUGSENSE_WHILE_DEBUGGING is set; a model containing "generic" disables it in every
		// case.
		USE_BUGSENSE = (USE_BUGSENSE_WHILE_DEBUGGING || !DEBUGGING) && !Build.MODEL.contains("generic");
		if( USE_BUGSENSE ) {
			BugSenseHandler.initAndStartSession(this, BUGSENSE_API_KEY);
		}
		
		initializeImageLoader();

		content = new ContentManager(this);
		// Content is initialised early because checkIfUpgradedFromOlderVersion later reads and
		// writes a setting through it.
		content.init();

		webservice = new WebserviceManager(this);
		connectionManager = new ConnectionManager(this);

		flurry = new FlurryHelper(this);
		if( flurry.isFlurryEnabled() ) {
			try {
				PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
				// Example: app name "X", versionName "1.2" and versionCode 12 give "X 1.2 (12)".
				FlurryAgent.setVersionName(String.format("%s %s (%d)", getString(R.string.app_name), pInfo.versionName, pInfo.versionCode));
			} catch (PackageManager.NameNotFoundException e) {
				// Without package info the version name is simply not set and startup continues.
				logError(e);
			}
		}

		profileManager = new ProfileManager(this);

		resources = new ResourceManager(this);
		// A user restored by ProfileManager got no reload there, as resources did not exist yet.
		if (profileManager.hasCurrentUser()) resources.reload();
		WebserviceManager.initializeJSONTask(this);

		if( DEBUGGING ) {
			AndroidTools.logDeviceInformation(LOG_TAG, 4, this);
		}
		
		// When the phone is locked to the app, gallery picking is turned off and the picture taker
		// and cropper open fullscreen.
		if( ApplicationConfiguration.LOCK_PHONE_TO_APP ) {
			PictureTaker.ALLOW_PICK_FROM_GALLERY = false;
			PictureTaker.START_IN_FULLSCREEN = true;
			
			ImageCropper.START_IN_FULLSCREEN = true;
		}
		
		// Static colours shared by every chart and crop view in the process, read from resources
		// once here.
		AbstractChartView.TEXT_COLOR = getResources().getColor(R.color.default_text_color);
		
		ImageCropperView.CropFrameColor = getResources().getColor(R.color.theme_color);
		
		forceOverflowMenuInActionBar();
		initializeFonts();
		
		// Runs after content exists and before sync settings are touched.
		checkIfUpgradedFromOlderVersion();
		
		// Needs profileManager, which was created above.
		checkSyncSettings();
		
		EasyTracker.getInstance(this); 
		
		// Only when the default uncaught-exception handler is the analytics ExceptionReporter does
		// it get AnalyticsExceptionParser; any other handler is left unchanged.
		Thread.UncaughtExceptionHandler currentHandler = Thread.getDefaultUncaughtExceptionHandler();
		if (currentHandler instanceof ExceptionReporter) {
		    ExceptionReporter reporter = (ExceptionReporter) currentHandler;
		    // Make sure the parser is set.
		    reporter.setExceptionParser(new AnalyticsExceptionParser(this));
		}
	}
	
	/**
	 * Adjusts the periodic sync of the current account:
	 * no periodic sync yet: every hour (3600s)
	 * period of 0 or less: every 2 hours (7200s)
	 * period of 7 days (604800s) or more: once per day (86400s)
	 * */
	private void checkSyncSettings() {
		// Nothing happens when there is no current account; the account is fetched again for each
		// use.
		if (profileManager.getCurrentUserAccount() != null
				&& profileManager.getCurrentUserAccount().account != null) {
			List<PeriodicSync> peridicSyncs = ContentResolver.getPeriodicSyncs(
					profileManager.getCurrentUserAccount().account,
					WelteNexContentProvider.AUTHORITY);
			// Only the first periodic sync is inspected. addPeriodicSync with the same account,
			// authority and extras updates that sync's period rather than adding another. Example:
			// period 0 becomes 7200s, period 604800 becomes 86400s, period 3600 stays as it is.
			if (peridicSyncs.size() > 0) {
				PeriodicSync sync = peridicSyncs.get(0);
				Log.i("SYNC", "following sync value: " + sync.period);
				if (sync.period <= 0) {
					//2 hours
					ContentResolver.addPeriodicSync(profileManager.getCurrentUserAccount().account,
							WelteNexContentProvider.AUTHORITY, new Bundle(), 2 * 3600);
				}
				if (sync.period >= 7 * 86400) {
					// 1 day
					ContentResolver.addPeriodicSync(profileManager.getCurrentUserAccount().account,
							WelteNexContentProvider.AUTHORITY, new Bundle(), 1 * 86400);
				}

			} else {
				Log.i("SYNC", "first sync value: ");
				ContentResolver.addPeriodicSync(profileManager.getCurrentUserAccount().account,
						WelteNexContentProvider.AUTHORITY, new Bundle(), 1 * 3600);
			}
		}
	}
	
	public void initializeFonts() {
		// Each of the three fonts is optional; the regular one is also pushed into the static
		// typefaces of chart, calendar and ruler views.
		String fontTTF = ApplicationConfiguration.getString(CONFIG_FONT_REGULAR_TTF, null);
		if( fontTTF != null ) {
			FONT_TYPEFACE_REGULAR = Typeface.createFromAsset(getAssets(), fontTTF);
		
			AbstractChartView.FONT_TYPEFACE = FONT_TYPEFACE_REGULAR;
			CalendarDateView.FONT_TYPEFACE = FONT_TYPEFACE_REGULAR;
			VerticalRuler.FONT_TYPEFACE = FONT_TYPEFACE_REGULAR;
		}

		fontTTF = ApplicationConfiguration.getString(CONFIG_FONT_BOLD_TTF, null);
		if( fontTTF != null ) {
			FONT_TYPEFACE_BOLD = Typeface.createFromAsset(getAssets(), fontTTF);
		}

		fontTTF = ApplicationConfiguration.getString(CONFIG_FONT_TITLE_TTF, null);
		if( fontTTF != null ) {
			FONT_TYPEFACE_TITLE = Typeface.createFromAsset(getAssets(), fontTTF);
		}
	}
	
	private void checkIfUpgradedFromOlderVersion(){
		try{
			// The stored value defaults to -1, so a first start with no stored version also counts
			// as a version change.
			int version = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
			int oldVersion = content.getSettingInt(SETTING_VERSION, -1);
			// Any difference, a downgrade included, runs onUpgrade. The new code is stored only
			// afterwards, so if onUpgrade throws, the upgrade runs again on the next start.
			if( oldVersion != version ) {
				onUpgrade(oldVersion, version);
				content.putSettingInt(SETTING_VERSION, version);
			}
		}
		catch(PackageManager.NameNotFoundException e) { 
			// Do nothing
		}
	}

	private void onUpgrade(int oldVersion, int newVersion) {
		// Example: a stored version of 50, or -1 on first start, resets the article timestamp; 54
		// or higher does nothing.
		if( oldVersion < 54 ) {
	    	if( ArticleSynchronizer.useExtendedWebservice() ) {
	    		// Reset the articles timestamp so that all articles are synchronized again
	    		ContentValues cv = new ContentValues(1);
	    		cv.put("timestamp_last_updated", 0);
		    	// Updates the row whose content_id is "articles" in the static content timestamps
		    	// table, then queues an Articles sync so the reset takes effect.
		    	new QueryBuilder(TableStaticContentTimestamps._CONTENT_URI)
		    			.ignoreNoIds()
		    			.whereColumnEquals("content_id", "articles")
		    			.update(this, cv);
		    	content.requestSync(SynchronizerType.Articles);
	    	}		
		}
	}
	
	/**
	 * Force showing the overflow menu button even if the device has a hardware menu key
	 */
	private void forceOverflowMenuInActionBar() {
		try {
			ViewConfiguration config = ViewConfiguration.get(this);
			// Reflection on the private static flag; passing config is accepted for a static
			// field. On platforms without the field, NoSuchFieldException is silently ignored and
			// the menu key setting is left alone.
			Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
			if( menuKeyField != null ) {
				menuKeyField.setAccessible(true);
				menuKeyField.setBoolean(config, false);
			}
		} catch (IllegalArgumentException e) {
			logError(e);
		} catch (NoSuchFieldException e) {
			// Ignored
		} catch (IllegalAccessException e) {
			logError(e);
		}
	}
	
	public static DisplayImageOptions sDefaultDisplayImageOptions = null;
	
    private void initializeImageLoader() {

	        // Image files go to an "imageCache" directory inside the app's own cache storage.
	        File cacheDir = StorageUtils.getOwnCacheDirectory(this, "imageCache");

	        // Default options cache each image in memory and on disc; kept static so other code
	        // can reuse them when displaying images.
	        sDefaultDisplayImageOptions = new DisplayImageOptions.Builder()
	    			.cacheInMemory(true)
	    			.cacheOnDisc(true)
	    			.build();
	        
	        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
	                .memoryCache(new LRULimitedMemoryCache(4 * 1024 * 1024)) // 4 MiB
	                .discCache(new UnlimitedDiscCache(cacheDir))
	                .defaultDisplayImageOptions(sDefaultDisplayImageOptions)
	                .build();
	        
	        // Singleton
	        ImageLoader.getInstance().init(config);
    }

	/**
	 * The MFActivity in the foreground, or null between screens.
	 */
	public MFActivity getCurrentActivity() {
		return activeActivity;
	}

	public long getUserId_2() {
		return profileManager.getCurrentUserId();
	}

	public long getTeamId() {
		LoginProfile p = profileManager.getCurrentLoginProfile();
		// These profile accessors return -1 or false when no login profile is current.
		return p != null ? p.teamId : -1;
	}

	public long getTeamGroupId() {
		LoginProfile p = profileManager.getCurrentLoginProfile();
		return p != null ? p.teamGroupId : -1;
	}

	public int getPartnerId() {
		LoginProfile p = profileManager.getCurrentLoginProfile();
		return p != null ? p.partner.id : -1;
	}
	
	public boolean isPrivatePartner() {
		LoginProfile p = profileManager.getCurrentLoginProfile();
		return p != null ? p.isPrivatePartner() : false;
	}
	
	public boolean isLeader() {
		LoginProfile p = profileManager.getCurrentLoginProfile();
		return p != null ? p.isLeader() : false;
	}
	
	public boolean hasColleagues() {
		LoginProfile p = profileManager.getCurrentLoginProfile();
		return p != null ? p.hasColleagues() : false;
	}

	/**
	 * Sends an Intent to a context to get back to the Login Activity and display
	 * it.
	 * 
	 * @param c
	 */

	public synchronized void sendUserToLoginScreen(Context c) {
		
		// The logout broadcast goes out first so receivers can react before LoginActivity is
		// started.
		Intent intentLogout = new Intent("com.weltenex.ACTION_LOGOUT");
		sendBroadcast(intentLogout);
		// No User is logged in, send him to LoginActivity
		Intent launchLogin = new Intent(c, LoginActivity.class);
		// NEW_TASK lets a non-Activity context such as the application start the screen, and
		// CLEAR_TASK, which needs NEW_TASK, finishes the existing task so Back cannot return to
		// it.
		launchLogin.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
		c.startActivity(launchLogin);
	}

	public static void LogError(String msg, java.lang.Object... args) {
		// msg is a format pattern for String.format, so a literal percent sign must be written as
		// %%.
		Log.e(LOG_TAG, String.format(msg, args));
	}

	public static void LogError(Throwable t, String msg, java.lang.Object... args) {
		Log.e(LOG_TAG, String.format(msg, args), t);
	}

	public static void LogError(Throwable t) {
		LogError(t, "Exception");
	}

	public void logError(Throwable t) {
		LogError(t);
	}

	public static void reportError(Exception t) {
		// The logged message states whether the exception is also sent to BugSense.
		LogError(t, USE_BUGSENSE ? "Also reporting to BugSense" : "Not reported to Bugsense");
		if( USE_BUGSENSE ) {
			BugSenseHandler.sendException(t);
		}
	}
	
	public void logError(String msg, java.lang.Object... args) {
		LogError(msg, args);
	}

	public void logError(Throwable t, String msg, java.lang.Object... args) {
		LogError(t, msg, args);
	}

	public static void LogWarn(String msg, java.lang.Object... args) {
		Log.w(LOG_TAG, String.format(msg, args));
	}

	public void logWarn(String msg, java.lang.Object... args) {
		LogWarn(msg, args);
	}

	public static void LogInfo(String msg, java.lang.Object... args) {
		Log.i(LOG_TAG, String.format(msg, args));
	}

	public void logInfo(String msg, java.lang.Object... args) {
		LogInfo(msg, args);
	}

	public static void LogDebug(String msg, java.lang.Object... args) {
		// Debug and verbose output appears only when DEBUGGING is set; info, warn and error always
		// log.
		if( DEBUGGING ) {
			Log.d(LOG_TAG, String.format(msg, args));
		}
	}

	public void logDebug(String msg, java.lang.Object... args) {
		LogDebug(msg, args);
	}

	public static void LogVerbose(String msg, java.lang.Object... args) {
		if( DEBUGGING ) {
			Log.v(LOG_TAG, String.format(msg, args));
		}
	}

	public void logVerbose(String msg, java.lang.Object... args) {
		LogVerbose(msg, args);
	}

	public static void LogStacktrace(int logLevel, String msg, java.lang.Object... args) {
		// new Throwable() captures the caller's current stack, which is appended after the
		// formatted message on a new line at the given level, e.g. Log.WARN.
		Log.println(logLevel, LOG_TAG, String.format("%s\n%s", String.format(msg, args), Log.getStackTraceString(new Throwable())));
	}

	public void logStacktrace(int logLevel, String msg, java.lang.Object... args) {
		Log.println(logLevel, LOG_TAG, String.format("%s\n%s", String.format(msg, args), Log.getStackTraceString(new Throwable())));
	}

	// Returns the shared preferences of the app
	public SharedPreferences sharedPreferences() {
		return Preferences.SharedPreferences(this);
	}

	/**
	 * Logt einen User aus.
	 * 
	 * Unterschied zu sendUserToLoginScreen() ist dass hier zusätzlich noch das
	 * aktuelle Benutzerkonto entfernt wird.
	 * 
	 */

	public void userLogout() {
		
		// The account is cleared before navigation; the application itself is the context here,
		// which is why sendUserToLoginScreen sets NEW_TASK.
		profileManager.clearCurrentUserAccount();
		sendUserToLoginScreen(this);
	}
	
	/**
	 * Checks if the app is in debugging mode. Sets a static variable so the
	 * check further on is quick to perform
	 */
	public boolean checkIfDebugging() {
		// Reset first so that a failed package lookup leaves the flag false.
		DEBUGGING = false;
		PackageInfo pinfo = null;
		try {
			pinfo = getPackageManager().getPackageInfo(this.getPackageName(), PackageManager.GET_CONFIGURATIONS);
		} catch (PackageManager.NameNotFoundException e) {
			pinfo = null;
		}
		if (pinfo != null) {
			int flags = pinfo.applicationInfo.flags;
			// FLAG_DEBUGGABLE is set when the package is built as debuggable.
			if ((flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
				DEBUGGING = true;
			} else {
				DEBUGGING = false;
			}
		}

		return DEBUGGING;
	}
	
	
	public void informUserOfError(Context context, WebserviceCallError error)
	{
		// With a null context no dialog is shown.
		if( context != null ) {
			String errorMsg = null;
			// Each error type maps to a string resource, while RemoteError shows the server's
			// message with newlines turned into <br /> tags. Types not listed leave errorMsg null
			// when it is passed to the dialog.
			switch (error.getType()) {
			case NoNetwork: errorMsg=context.getString(R.string.connection_error_nonetwork); break;	
			case ConnectionError: errorMsg=context.getString(R.string.connection_error_connectionerror); break;
			case InvalidResult: errorMsg=context.getString(R.string.connection_error_invalidresult); break;
			case Timeout: errorMsg=context.getString(R.string.connection_error_timeout); break;
			case RemoteError: errorMsg = error.getErrorMessage().replace("\n", "<br />");  break;
			case LoginFailed: errorMsg = context.getString(R.string.login_wrong_username_or_password); break;
			case InternalError: errorMsg = context.getString(R.string.connection_error_internalerror); break;
			default: break;
			}
			MFDialog.showOKDialog(context, errorMsg);
		}
	}
	

	public boolean isAutoTrackerActive() {
		// Returns false here; a subclass can override it.
		return false;
	}
	
	public static int getScreenWidth(Activity activity) {
		
		WindowManager wm = activity.getWindowManager();
		Display display = wm.getDefaultDisplay();
		
		DisplayMetrics displaymetrics = new DisplayMetrics();
		display.getMetrics(displaymetrics);
		int widthPixels = displaymetrics.widthPixels;
		int heightPixels = displaymetrics.heightPixels;
		
		// getMetrics may report less than the physical size. On API 14 to 16 the reflective
		// getRawWidth value is used instead, on API 17 and up getRealSize; below 14 the metrics
		// width is kept.
		if (Build.VERSION.SDK_INT >= 14 && Build.VERSION.SDK_INT < 17) {
		    try {
		        // Any reflection failure is swallowed, so the width from getMetrics is returned
		        // instead.
		        widthPixels = (Integer) Display.class.getMethod("getRawWidth").invoke(display);
		        heightPixels = (Integer) Display.class.getMethod("getRawHeight").invoke(display);
		    } catch (Exception ex) {
		    }
		}
		
		if (Build.VERSION.SDK_INT >= 17) {
		    try {
		        Point realSize = new Point();
		        Display.class.getMethod("getRealSize", Point.class).invoke(display, realSize);
		        widthPixels = realSize.x;
		        heightPixels = realSize.y;
		    } catch (Exception ex) {
		    }
		}
		
		return widthPixels;
	}
}
