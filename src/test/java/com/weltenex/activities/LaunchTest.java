package com.weltenex.activities;

import android.app.Activity;

import com.weltenex.AppTestCase;

import org.junit.Test;

import static org.junit.Assert.assertTrue;

/** The start: the launcher of a fresh install shows the login screen (saved as target/screens/start.png). */
public class LaunchTest extends AppTestCase {
	@Test
	public void freshLaunchShowsLoginScreen() throws Exception {
		LauncherActivity launcher = launch(LauncherActivity.class);
		Activity next = followStarted(launcher);
		assertTrue(String.valueOf(next), next instanceof LoginActivity);
		assertTrue(screenshot(next, "start").length() > 0);
	}
}
