package com.weltenex.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.weltenex.WelteNexApplication;

/**
 * The app's entry point (MAIN/LAUNCHER) and the target of every status-bar notification. It shows
 * nothing itself: a remembered user goes to the dashboard, anyone else to the login screen. The
 * intent's extras are handed on, so a notification's menuItemHashcode reaches MFMainActivity,
 * which opens that menu item's screen.
 */
public class LauncherActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		WelteNexApplication app = (WelteNexApplication) getApplication();

		Intent i;
		if (app.profileManager.hasCurrentUser()) {
			WelteNexApplication.LogDebug("LauncherActivity: user %s remembered, opening the dashboard", app.profileManager.getCurrentUsername());
			i = new Intent(this, WelteNexApplication.getDashboardActivityClass());
			if (getIntent().getExtras() != null) {
				i.putExtras(getIntent().getExtras());
			}
		} else {
			WelteNexApplication.LogDebug("LauncherActivity: no user, opening the login screen");
			i = new Intent(this, LoginActivity.class);
		}
		startActivity(i);
		finish();
	}
}
