/*
 * Tests the intro guide with its pages put into a static field before launch and cleared after
 * each test. Titles are read from the pager child laid out at each page's offset. Skipping should
 * start the dashboard activity, keep the loginSuccess extra and finish the intro.
 */
package com.weltenex.introguide;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.weltenex.AppTestCase;
import com.weltenex.R;
import com.weltenex.WelteNexApplication;

import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The intro guide a partner can show after login: its pages, then skip to the dashboard. */
public class IntroActivityTest extends AppTestCase {

	@After
	public void clearPages() {
		// The static field outlives the test, so nulling it keeps later launches from seeing these
		// two pages.
		IntroActivity.helpPages = null;
	}

	@Test
	public void introShowsPagesAndSkipsToDashboard() throws Exception {
		// Set before launch so the launched activity sees exactly these two pages.
		IntroActivity.helpPages = new HelpPage[] {
			new HelpPage("Velkommen", "Her følger du din kost og motion.", R.drawable.menu_icon_kost),
			new HelpPage("Menuen", "Stryg fra venstre for at se menuen.", R.drawable.menu_icon_motion) };
		IntroActivity intro = launch(IntroActivity.class, new Intent(app, IntroActivity.class).putExtra("loginSuccess", true));
		ViewPager pager = (ViewPager) intro.findViewById(R.id.help_pager);
		assertEquals(2, pager.getAdapter().getCount());
		assertEquals("Velkommen", pageTitle(pager, 0));
		screenshot(intro, "intro");

		// False jumps without smooth scrolling, and idle() lets layout place page 1's child before
		// it is read.
		pager.setCurrentItem(1, false);
		idle();
		assertEquals("Menuen", pageTitle(pager, 1));

		intro.findViewById(R.id.intro_skip_text).performClick();
		Intent next = shadowOf(intro).getNextStartedActivity();
		assertEquals(WelteNexApplication.getDashboardActivityClass().getName(), next.getComponent().getClassName());
		// The loginSuccess extra given to the intro must be carried on to the dashboard intent.
		assertTrue(next.getBooleanExtra("loginSuccess", false));
		assertTrue(intro.isFinishing());
	}

	/** The title of the page the pager shows at the position (its child placed at that page's offset). */
	private static String pageTitle(ViewPager pager, int position) {
		for (int i = 0; i < pager.getChildCount(); i++) {
			// Pages lie side by side at multiples of the pager width: with width 480, page 1's
			// child has left 480. Null results if no child sits there yet.
			if (pager.getChildAt(i).getLeft() == position * pager.getWidth()) {
				return ((TextView) pager.getChildAt(i).findViewById(R.id.intro_guide_page_title)).getText().toString();
			}
		}
		return null;
	}
}
