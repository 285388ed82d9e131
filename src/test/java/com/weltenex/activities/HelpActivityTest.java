/*
 * Drives a logged-in user to the diet screen's second tab, presses that screen's help menu item
 * and checks that the help screen opened with the help text the sync stored for that screen. A
 * screenshot of the help screen is saved.
 */
package com.weltenex.activities;

import android.app.Activity;
import android.webkit.WebView;

import com.weltenex.AppTestCase;
import com.weltenex.R;
import com.weltenex.activities.base.MFActivity;
import com.weltenex.activities.base.MFTabActivity;
import com.weltenex.config.menu.MFMenuItems;

import org.junit.Test;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A screen's help button shows the help text synced for that screen. */
public class HelpActivityTest extends AppTestCase {

	@Test
	public void helpButtonShowsSyncedHelpText() throws Exception {
		MFActivity dashboard = (MFActivity) loginAs("test", "test1234");
		dashboard.startActivityInNewTask(MFMenuItems.DINDAG_KOST);
		Activity kost = followStarted(dashboard);
		((MFTabActivity) kost).selectTab(1, false);
		settle();
		shadowOf(kost).clickMenuItem(R.id.help);
		settle();
		Activity help = followStarted(kost);
		assertTrue(String.valueOf(help), help instanceof HelpActivity);
		// The help screen passes its HTML to the web view through loadDataWithBaseURL, and
		// Robolectric's shadow records the last such call, so its data field is the page as shown.
		String html = shadowOf((WebView) help.findViewById(R.id.helpText)).getLastLoadDataWithBaseURL().data;
		assertTrue(html, html.contains("<h2>Din kost</h2>Her ser du, hvad du har spist i dag."));
		screenshot(help, "help");
	}
}
