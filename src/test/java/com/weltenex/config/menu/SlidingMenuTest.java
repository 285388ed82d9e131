package com.weltenex.config.menu;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.widget.ListView;

import com.weltenex.AppTestCase;
import com.weltenex.R;
import com.weltenex.activities.base.MFActivity;
import com.weltenex.config.ApplicationConfiguration;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The left menu of the logged-in screens: every item opens its screen, which starts without a
 * crash and shows its item marked. The items that only dashboards and notifications open are
 * started the same way (MFActivity.startActivityInNewTask).
 */
public class SlidingMenuTest extends AppTestCase {

	@Test
	public void menuOpensEveryItemsScreen() throws Exception {
		List<MFMenuItem> menu = ApplicationConfiguration.MENU;
		MFActivity screen = (MFActivity) loginAs("test", "test1234");
		int selected = app.getResources().getColor(R.color.slide_menu_item_selected);
		assertEquals(selected, rowColor(screen, menu.indexOf(MFMenuItems.SUMMARY)));

		// The current screen's item only closes the menu.
		screen.getSlidingMenu().toggle();
		screenshot(screen, "menu");
		assertTrue(screen.getSlidingMenu().isMenuShowing());
		clickItem(screen, menu.indexOf(MFMenuItems.SUMMARY));
		assertFalse(screen.getSlidingMenu().isMenuShowing());
		assertNull(shadowOf(screen).getNextStartedActivity());

		for (int i = 1; i <= menu.size(); i++) {
			int position = i % menu.size();
			screen.getSlidingMenu().toggle();
			clickItem(screen, position);
			Activity next = open(screen);
			assertEquals(menu.get(position).toString(), menu.get(position).activityClass, next.getClass());
			assertFalse(next.isFinishing());
			assertEquals(menu.get(position).toString(), selected, rowColor(next, position));
			screen = (MFActivity) next;
		}

		for (MFMenuItem item : MFMenuItems._ALL_MENU_ITEMS) {
			if (!menu.contains(item)) {
				screen.startActivityInNewTask(item);
				Activity next = open(screen);
				assertEquals(item.toString(), item.activityClass, next.getClass());
				assertFalse(next.isFinishing());
				screen = (MFActivity) next;
			}
		}
	}

	/** Starts the screen that the given one started, and lets its first loading run (shorter than followStarted). */
	@SuppressWarnings("unchecked")
	private Activity open(Activity from) throws Exception {
		Intent next = shadowOf(from).getNextStartedActivity();
		Activity activity = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(next.getComponent().getClassName()), next).setup().get();
		for (int i = 0; i < 10; i++) {
			idle();
			Thread.sleep(40);
		}
		idle();
		return activity;
	}

	private static void clickItem(Activity screen, int position) {
		ListView list = (ListView) screen.findViewById(R.id.slideMenuList);
		list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
	}

	private static int rowColor(Activity screen, int position) {
		ListView list = (ListView) screen.findViewById(R.id.slideMenuList);
		return ((ColorDrawable) list.getAdapter().getView(position, null, list).getBackground()).getColor();
	}
}
