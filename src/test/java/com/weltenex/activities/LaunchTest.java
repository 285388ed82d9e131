package com.weltenex.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.widget.Spinner;

import com.weltenex.AppTestCase;
import com.weltenex.R;
import com.weltenex.activities.base.MFActivity;
import com.weltenex.activities.base.MFMainActivity;
import com.weltenex.config.menu.MFMenuItems;
import com.weltenex.dashboard_swipe.SwipableDashboardActivity;
import com.weltenex.modules.dindag.kost.KostActivity;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start: the app as Android launches it, through the manifest's MAIN/LAUNCHER activity. The
 * fresh launch is the README's start command (its screen is saved as target/screens/start.png).
 */
public class LaunchTest extends AppTestCase {

	/** Starts the manifest's launcher activity and the screen it sends the user to. */
	@SuppressWarnings("unchecked")
	private Activity launchFromManifest(Intent main) throws Exception {
		main.setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		ResolveInfo info = app.getPackageManager().resolveActivity(main, 0);
		main.setClassName(app, info.activityInfo.name);
		Activity launcher = launch((Class<? extends Activity>) Class.forName(info.activityInfo.name), main);
		assertTrue(launcher.isFinishing());
		return followStarted(launcher);
	}

	@Test
	public void freshLaunchShowsLoginScreen() throws Exception {
		Activity next = launchFromManifest(new Intent());
		assertTrue(String.valueOf(next), next instanceof LoginActivity);
		assertTrue(screenshot(next, "start").length() > 0);
	}

	@Test
	public void rememberedUserLaunchOpensDashboard() throws Exception {
		loginAs("test", "test1234");
		// The process starts again: the application restores the user from its stored account.
		app.onCreate();
		assertEquals("test", app.profileManager.getCurrentUsername());
		assertEquals("Test", app.profileManager.getCurrentLoginProfile().firstname);

		Activity next = launchFromManifest(new Intent());
		assertTrue(String.valueOf(next), next instanceof SwipableDashboardActivity);

		// A notification's launch opens its menu item's screen over the dashboard.
		Activity dashboard = launchFromManifest(new Intent().putExtra(MFMainActivity.EXTRA_START_MENUITEM_ID, MFMenuItems.DINDAG_KOST.id));
		assertTrue(String.valueOf(dashboard), dashboard instanceof SwipableDashboardActivity);
		Activity kost = followStarted(dashboard);
		assertTrue(String.valueOf(kost), kost instanceof KostActivity);
	}

	@Test
	public void logoutClosesScreensAndReturnsToLogin() throws Exception {
		MFActivity dashboard = (MFActivity) loginAs("test", "test1234");
		dashboard.startActivityInNewTask(MFMenuItems.SETTINGS);
		Activity settings = followStarted(dashboard);

		shadowOf(settings).clickMenuItem(R.id.settings_logout);
		idle();
		assertTrue(dashboard.isFinishing());
		assertTrue(settings.isFinishing());
		assertFalse(app.profileManager.hasCurrentUser());
		Activity login = followStarted(settings);
		assertTrue(String.valueOf(login), login instanceof LoginActivity);
		// The phone keeps the account, which the login screen offers again.
		assertEquals("test", String.valueOf(((Spinner) login.findViewById(R.id.spinnerUsername)).getSelectedItem()));
		screenshot(login, "logout");

		// The next launch shows the login screen again.
		Activity next = launchFromManifest(new Intent());
		assertTrue(String.valueOf(next), next instanceof LoginActivity);
	}
}
