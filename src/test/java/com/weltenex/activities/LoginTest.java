package com.weltenex.activities;

import android.app.Activity;

import com.weltenex.AppTestCase;
import com.weltenex.dashboard_swipe.SwipableDashboardActivity;

import org.junit.Test;

import static org.junit.Assert.assertTrue;

public class LoginTest extends AppTestCase {
	@Test
	public void loginSyncsAndOpensDashboard() throws Exception {
		Activity next = loginAs("test", "test1234");
		assertTrue(String.valueOf(next), next instanceof SwipableDashboardActivity);
		screenshot(next, "dashboard");
	}
}
