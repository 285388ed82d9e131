/*
 * Tests the goals screen against the server. One test creates a goal from the form's category,
 * goal and period spinners, checks the goal's text, status and 30-day span on the server, marks it
 * complete and finds it in the finished section. The other test seeds a goal on the server for a
 * second user and deletes it with a long press. The goal list has header rows: child 0 is the
 * active section's header, and the goal rows and the finished header follow it.
 */
package com.weltenex.modules.maalogstatus;

import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.weltenex.AppTestCase;
import com.weltenex.R;
import com.weltenex.modules.dindag.Ui;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;

public class GoalsTest extends AppTestCase {
	/**
	 * Joins the name and date texts with " | ", matching the expected text built from the server's
	 * timestamps.
	 */
	private String rowText(View row) {
		return ((TextView) row.findViewById(R.id.txtName)).getText() + " | " + ((TextView) row.findViewById(R.id.txtDate)).getText();
	}

	@Test
	public void goalFromCategoryIsActiveThenFinishedWhenComplete() throws Exception {
		GoalsActivity screen = (GoalsActivity) openFromMenu(loginAs("test", "test1234"), GoalsActivity.class);
		// Tab 1 holds the form for a new goal, and the test waits a second for the screen to
		// settle before reading its spinners.
		screen.getTab(1).select();
		idleFor(1000);
		Spinner category = (Spinner) screen.findViewById(R.id.spinnerCategory);
		assertEquals("[Kost, Motion, Søvn]", items(category));
		// Position 1 of the category spinner is Motion; the goals listed for it replace the
		// spinner's items.
		category.setSelection(1);
		idle();
		Spinner goal = (Spinner) screen.findViewById(R.id.spinnerGoal);
		assertEquals("[Jeg går en tur hver dag, Jeg tager trappen i stedet for elevatoren]", items(goal));
		goal.setSelection(1);
		Spinner period = (Spinner) screen.findViewById(R.id.spinnerPeriod);
		// Period position 2 makes the goal run for 30 days, as the server check below shows.
		period.setSelection(2);
		screenshot(screen, "goal-new");
		screen.findViewById(R.id.btnOpret).performClick();
		settle();
		idleFor(1000);
		screenshot(screen, "goal-active");

		JSONObject created = serverCall("test", "test1234", "listGoals").getJSONArray("goals").getJSONObject(0);
		assertEquals("Jeg tager trappen i stedet for elevatoren", created.getString("text"));
		assertEquals(2, created.getInt("status"));
		// The end minus the start must be 30 days, to within one hour.
		assertEquals(30L * 24 * 3600 * 1000, created.getLong("timestamp_end") - created.getLong("timestamp_created"), 3600 * 1000);

		ListView list = (ListView) screen.findViewById(R.id.list);
		// After creating, the pager is back on page 0, where the list is shown.
		assertEquals(0, screen.getViewPager().getCurrentItem());
		// Child 0 is the active section's header, so the new goal is child 1.
		View row = list.getChildAt(1);
		assertEquals("Jeg tager trappen i stedet for elevatoren | start: " + date(created, "timestamp_created") + "  |  slut: "
				+ date(created, "timestamp_end"), rowText(row));
		row.findViewById(R.id.radioComplete).performClick();
		settle();
		// Marking the goal complete changes its status on the server from 2 to 5.
		assertEquals(5, serverCall("test", "test1234", "listGoals").getJSONArray("goals").getJSONObject(0).getInt("status"));

		// The active section is empty now; the finished one opens on a tap of its header.
		assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.txtHeaderEmpty).getVisibility());
		list.getChildAt(1).performClick();
		settle();
		screenshot(screen, "goal-finished");
		// After the finished header at child 1 is tapped, the completed goal appears below it as
		// child 2, with its complete button checked.
		row = list.getChildAt(2);
		assertEquals("Jeg tager trappen i stedet for elevatoren", ((TextView) row.findViewById(R.id.txtName)).getText().toString());
		assertEquals(true, ((android.widget.RadioButton) row.findViewById(R.id.radioComplete)).isChecked());
	}

	@Test
	public void longPressDeletesGoal() throws Exception {
		// Another user than the other test's, as the tests of a class share one server.
		serverCall("mette", "mette1234", "goalCreate", new JSONObject().put("text", "Jeg går en tur hver dag").put("duration_days", 7));
		GoalsActivity screen = (GoalsActivity) openFromMenu(loginAs("mette", "mette1234"), GoalsActivity.class);
		ListView list = (ListView) screen.findViewById(R.id.list);
		View row = list.getChildAt(1);
		assertEquals("Jeg går en tur hver dag", ((TextView) row.findViewById(R.id.txtName)).getText().toString());
		row.performLongClick();
		// The long press opens a dialog of options, and the test finds that dialog's list by
		// searching its view tree.
		ListView options = Ui.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
		assertEquals("Slet", options.getAdapter().getItem(0).toString());
		options.performItemClick(options.getChildAt(0), 0, 0);
		settle();
		assertEquals(0, serverCall("mette", "mette1234", "listGoals").getJSONArray("goals").length());
		assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.txtHeaderEmpty).getVisibility());
		// With the goal deleted, only two rows are left, and the first of them shows the active
		// section's empty text.
		assertEquals(2, list.getChildCount());
	}

	/**
	 * Builds the same bracketed, comma-separated text as List.toString from the adapter's items,
	 * for example "[Kost, Motion, Søvn]".
	 */
	private static String items(Spinner spinner) {
		StringBuilder s = new StringBuilder("[");
		for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
			s.append(i > 0 ? ", " : "").append(spinner.getAdapter().getItem(i));
		}
		return s.append("]").toString();
	}

	/**
	 * Formats a server timestamp with the date formatter from the shared DateTools library, so the
	 * expected row text follows that formatter's output.
	 */
	private static String date(JSONObject goal, String field) throws Exception {
		return com.selrolor.tools.DateTools.formatDateNumbers(goal.getLong(field));
	}
}
