package com.weltenex.dashboard_swipe;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.weltenex.AppTestCase;
import com.weltenex.R;
import com.weltenex.config.menu.MFMenuItem;
import com.weltenex.config.menu.MFMenuItems;
import com.weltenex.dashboard_swipe.views.CircleTextView;
import com.weltenex.dashboard_swipe_list.KostSwipableListAcitivity;
import com.weltenex.modules.maalogstatus.MinStatusActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The swipe dashboard after login as test, whose food, activities and wellbeing of today the
 * webservice stand-in holds (data.json user_actions): 2 foods of 8 fields, 105 minutes of
 * activity (14.3 bonus fields, 105 competition points) and wellbeing 4, 3 and 5.
 */
public class SwipableDashboardTest extends AppTestCase {

	private SwipableDashboardActivity dash;

	private SwipableDashboardActivity login() throws Exception {
		dash = (SwipableDashboardActivity) loginAs("test", "test1234");
		nextStarted();
		return dash;
	}

	private String text(int id) {
		return ((TextView) dash.findViewById(id)).getText().toString();
	}

	/** The big figure of the circle card in a page's container. */
	private String circle(int containerId) throws Exception {
		Field headText = CircleTextView.class.getDeclaredField("headText");
		headText.setAccessible(true);
		return (String) headText.get(dash.findViewById(containerId).findViewById(R.id.circle_view));
	}

	private void swipeUp() {
		View root = dash.getWindow().getDecorView();
		drag(dash, root.getWidth() / 2f, root.getHeight() * 0.8f, root.getWidth() / 2f, root.getHeight() * 0.2f, false);
	}

	private Intent nextStarted() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** Taps the view and answers the one screen that it started. */
	private String tapOpens(View view) {
		tap(dash, view);
		Intent started = nextStarted();
		assertNull("a second screen from one tap", nextStarted());
		return started == null ? null : started.getComponent().getClassName();
	}

	private static String screenOf(MFMenuItem item) {
		return item.activityClass.getName();
	}

	@Test
	public void pagesFollowTheStoredOrderAndTheTitleOpensTheModule() throws Exception {
		login();
		// The default order {0,6,2,4,1,3,5} without smoke-stop (1), as test does not smoke.
		String[] titles = { "Overblik", "Kost", "Motion", "Velvære", "Konkurrence", "Min uge" };
		String[] subtitles = { "Stryg op for at se dine moduler", "Vidste du, at et æble mætter i op til to timer?",
				"Vidste du, at 30 minutters gang om dagen styrker hjertet?", "Vidste du, at en god nats søvn giver bedre humør?",
				"Dit hold er på en 1. plads", null };
		for (int page = 0; page < titles.length; page++) {
			if (page > 0) {
				swipeUp();
			}
			assertEquals(titles[page], text(R.id.dash_item_title));
			if (subtitles[page] != null) {
				assertEquals(subtitles[page], text(R.id.dash_item_subtitle));
			}
			// The content fades with the scroll; a screenshot taken outside a frame would draw
			// its animation at the start value.
			dash.findViewById(R.id.dash_items_container).clearAnimation();
			screenshot(dash, "swipe_dashboard_" + page);
		}
		assertEquals(titles.length - 1, dash.viewPager.getCurrentItem());

		// Back to the diet page; its title and its image open the diet articles, once per tap.
		View root = dash.getWindow().getDecorView();
		for (int page = titles.length - 1; page > 1; page--) {
			drag(dash, root.getWidth() / 2f, root.getHeight() * 0.2f, root.getWidth() / 2f, root.getHeight() * 0.8f, false);
		}
		assertEquals("Kost", text(R.id.dash_item_title));
		assertEquals(KostSwipableListAcitivity.class.getName(), tapOpens(dash.findViewById(R.id.dash_item_title)));
		int[] title = new int[2];
		dash.findViewById(R.id.dash_item_title).getLocationInWindow(title);
		drag(dash, root.getWidth() / 2f, title[1] / 2f, root.getWidth() / 2f, title[1] / 2f, false);
		assertEquals(KostSwipableListAcitivity.class.getName(), nextStarted().getComponent().getClassName());
		assertNull(nextStarted());

		// Back twice leaves.
		dash.onBackPressed();
		assertEquals("Tryk tilbage igen for at lukke Aalborg Life", ShadowToast.getTextOfLatestToast());
		assertFalse(dash.isFinishing());
		dash.onBackPressed();
		assertTrue(dash.isFinishing());
	}
}
