package com.weltenex.modules.dashboard.old;

import android.content.Intent;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.mobeta.android.dslv.DragSortListView;
import com.weltenex.AppTestCase;
import com.weltenex.R;
import com.weltenex.config.ApplicationConfiguration;
import com.weltenex.config.menu.MFMenuItem;
import com.weltenex.config.menu.MFMenuItems;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The tile dashboard of an app that sets it as its dashboard, after login as test, whose food,
 * activities (105 minutes) and wellbeing of today the stand-in webservice holds, and one unread
 * message.
 */
public class OldDashboardTest extends AppTestCase {

	private OldDashboardActivity dash;

	@BeforeClass
	public static void seedTodaysData() throws Exception {
		seedTestsDay();
	}
	private DragSortListView list;

	/** The app's own setting, set once per process, which the other tests see. */
	private Object appDashboard;

	@After
	public void restoreAppDashboard() {
		ApplicationConfiguration.set("app.custom_dashboard", appDashboard);
	}

	private void login() throws Exception {
		appDashboard = ApplicationConfiguration.get("app.custom_dashboard", null);
		ApplicationConfiguration.set("app.custom_dashboard", OldDashboardActivity.class);
		dash = (OldDashboardActivity) loginAs("test", "test1234");
		findList();
		nextStarted();
	}

	private void findList() {
		list = (DragSortListView) ((ViewGroup) dash.getSupportFragmentManager().findFragmentByTag("dashboard").getView()).getChildAt(0);
	}

	private Intent nextStarted() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** The tile at the position, scrolled into view. */
	private View tile(int position) {
		list.setSelection(position);
		idle();
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	/** The texts that the view shows on the screen, in order. */
	private static String texts(View view) {
		StringBuilder out = new StringBuilder();
		texts(view, out);
		return out.toString();
	}

	private static void texts(View view, StringBuilder out) {
		if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.append(out.length() == 0 ? "" : " | ").append(((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts(((ViewGroup) view).getChildAt(i), out);
			}
		}
	}

	private String titles() {
		StringBuilder titles = new StringBuilder();
		for (int i = 0; i < list.getCount(); i++) {
			titles.append(i == 0 ? "" : ", ").append(((TextView) tile(i).findViewById(R.id.txtTitle)).getText());
		}
		return titles.toString();
	}

	private float[] middle(View view) {
		int[] at = new int[2];
		view.getLocationInWindow(at);
		return new float[] { at[0] + view.getWidth() / 2f, at[1] + view.getHeight() / 2f };
	}

	@Test
	public void afterLoginTheTilesShowTheUsersDataAndOpenTheirScreens() throws Exception {
		login();
		// Type.getDefaultOrder without smoke-stop, as test does not smoke.
		String[] tiles = { "Kost | Du har spist: | 8 felter | Felter tilbage: | 16 felter",
				"Motion | Dagens aktivitet: | 105 min | Optjent bonus: | 14.3 felter", "Velvære | Mit velvære: | 4", "Ugens opgave",
				"Vaner | Denne uge: | 0 vaner | Denne måned: | 0 vaner", "Stilling | Dit hold er: | Nr. 1",
				"Medaljer | Du har: | Bronze | Næste medalje: | Bronze+", "Point | Dine point: | 105 | Dit holds point: | 105", "Min status",
				"Udfordringer | Modtaget: | 0 | Sendt: | 0", "Grupper | Du er medlem af: | 0 grupper", "Indbakke (1) | Du har 1 ny besked.",
				"Nyheder | Motionsdag i Aalborg | " };
		// The groups tile opens the posts, as the app does not use the legacy groups.
		MFMenuItem[] screens = { MFMenuItems.DINDAG_KOST, MFMenuItems.DINDAG_MOTION, MFMenuItems.DINDAG_VELVAERE, MFMenuItems.COMPETITION_LEGACY_TASK,
				MFMenuItems.STATUS_GOALS, MFMenuItems.COMPETITION_LEGACY_STANDINGS, MFMenuItems.COMPETITION_LEGACY_MEDALS,
				MFMenuItems.COMPETITION_LEGACY_POINTS, MFMenuItems.STATUS_MY_STATUS, MFMenuItems.SOCIAL_CHALLENGES, MFMenuItems.SOCIAL_VIEW_POSTS,
				MFMenuItems.MAILBOX, MFMenuItems.SOCIAL_NEWS };
		assertEquals(tiles.length, list.getCount());
		for (int i = 0; i < tiles.length; i++) {
			View tile = tile(i);
			assertTrue(texts(tile), texts(tile).startsWith(tiles[i]));
			tap(dash, tile);
			assertEquals(screens[i].activityClass.getName(), nextStarted().getComponent().getClassName());
			assertNull(nextStarted());
		}
		screenshot(dash, "tile_dashboard_end");

		// The diet tile swiped aside shows the fields eaten by colour; a tap there opens nothing.
		float[] kost = middle(tile(0));
		drag(dash, dash.getWindow().getDecorView().getWidth() * 0.7f, kost[1], dash.getWindow().getDecorView().getWidth() * 0.1f, kost[1], false);
		// Drawing the screen, as each frame does, runs the tile's sideways scroll on to its end.
		screenshot(dash, "tile_dashboard_kost_fields");
		assertEquals("4 | 1 | 0 | 3 | 0 | Protein: mindst 8 | Fedt og alkohol: højst 4", texts(tile(0)));
		tap(dash, tile(0));
		assertNull(nextStarted());
	}

	@Test
	public void aMovedAndARemovedTileStaySoAfterARestart() throws Exception {
		login();
		// A long press on the exercise tile picks it up; it is dropped on the wellbeing tile and
		// its place saved.
		tile(0);
		float[] from = middle(list.getChildAt(1));
		float[] to = middle(list.getChildAt(2));
		drag(dash, from[0], from[1], to[0], to[1], true);
		View exercise = tile(2);
		assertEquals("Motion", ((TextView) exercise.findViewById(R.id.txtTitle)).getText().toString());
		assertEquals(View.VISIBLE, exercise.findViewById(R.id.relativeLayoutMove).getVisibility());
		screenshot(dash, "tile_dashboard_move");
		tap(dash, exercise.findViewById(R.id.btnSavePosition));

		// A long press on the task tile, then remove.
		float[] task = middle(tile(3));
		drag(dash, task[0], task[1], task[0], task[1], true);
		tap(dash, tile(3).findViewById(R.id.btnRemoveModule));
		settle();
		// The order only: the inbox title's unread count is left out.
		String order = "Kost, Velvære, Motion, Vaner, Stilling, Medaljer, Point, Min status, Udfordringer, Grupper, Indbakke, Nyheder";
		assertEquals(order, titles().replaceAll(" \\(\\d+\\)", ""));

		dash.finish();
		dash = launch(OldDashboardActivity.class);
		findList();
		assertEquals(order, titles().replaceAll(" \\(\\d+\\)", ""));
	}

	/** The row of the list at the position, scrolled into view. */
	private View row(DragSortListView rows, int position) {
		rows.setSelection(position);
		idle();
		return rows.getChildAt(position - rows.getFirstVisiblePosition());
	}

	private String rowTitle(DragSortListView rows, int position) {
		return ((TextView) row(rows, position).findViewById(R.id.txtTitle)).getText().toString();
	}

	@Test
	public void theTileSettingsSwitchTilesOnAndOffAndReorderThem() throws Exception {
		login();
		shadowOf(dash).clickMenuItem(R.id.settings);
		idle();
		DragSortListView settings = (DragSortListView) ((ViewGroup) dash.getSupportFragmentManager().findFragmentByTag("right-menu").getView()).getChildAt(0);
		screenshot(dash, "tile_dashboard_settings");
		assertEquals(14, settings.getCount());

		// Medals off: the tile goes, and the row moves down among the tiles that are off.
		assertEquals("Medaljer", rowTitle(settings, 6));
		tap(dash, row(settings, 6).findViewById(R.id.toggleButton));
		assertEquals("Kost, Motion, Velvære, Ugens opgave, Vaner, Stilling, Point, Min status, Udfordringer, Grupper, Indbakke (1), Nyheder", titles());
		assertEquals("Medaljer", rowTitle(settings, 12));

		// Habits dragged to the top.
		assertEquals("Vaner", rowTitle(settings, 4));
		int[] from = new int[2];
		int[] to = new int[2];
		row(settings, 0);
		settings.getChildAt(4).getLocationInWindow(from);
		settings.getChildAt(0).getLocationInWindow(to);
		drag(dash, from[0] + 40, from[1] + 10, to[0] + 40, to[1] + 10, true);
		assertEquals("Vaner, Kost, Motion, Velvære, Ugens opgave, Stilling, Point, Min status, Udfordringer, Grupper, Indbakke (1), Nyheder", titles());

		// Smoke-stop, off for a non-smoker, on: its tile comes last.
		assertEquals("Rygestop", rowTitle(settings, 13));
		ToggleButton smokeStop = (ToggleButton) row(settings, 13).findViewById(R.id.toggleButton);
		assertTrue(!smokeStop.isChecked());
		tap(dash, smokeStop);
		assertEquals("Vaner, Kost, Motion, Velvære, Ugens opgave, Stilling, Point, Min status, Udfordringer, Grupper, Indbakke (1), Nyheder, Rygestop", titles());
	}
}
