/*
 * Tests the weight, waist and hip measurement screen end to end in Robolectric. In the first test,
 * weights saved on two days in a row must show as the previous value, as points in the status week
 * graph, on the server and on the dashboard card. In the second test, out-of-range values must
 * raise one confirmation dialog per field and be stored only after each is confirmed, while a
 * value equal to the limit is saved without a question. The helpers find the screen's views by
 * their position in the outer layout, so they depend on that child order.
 */
package com.weltenex.modules.maalogstatus;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.weltenex.AppTestCase;
import com.weltenex.R;
import com.weltenex.content.QueryBuilder;
import com.weltenex.dashboard_swipe.SwipableDashboardActivity;
import com.weltenex.database.tables.TableMeasurements;
import com.selrolor.ui.chart.LineChartView;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class VaegtOgCmTest extends AppTestCase {
	/** In the week graph Monday is x 0, yesterday x 1 and today x 2. */
	private static final DateTime WEDNESDAY = lastWednesdayNoon();

	/** The weight card on the dashboard's second page (kost) opens the screen. */
	private Activity openFromDashboard(Activity dashboard) throws Exception {
		swipeUp(dashboard);
		settle();
		tap(dashboard, ((ViewGroup) dashboard.findViewById(R.id.fragmentcontainer_weight_lost)).getChildAt(0));
		return followStarted(dashboard);
	}

	/** The screen renumbers its fields, so they are found by place: weight, waist, hip. */
	private EditText field(Activity screen, int index) {
		// Each field takes three children of the outer layout: the field at offset 2 and its
		// previous-value label at offset 1. For the waist (index 1) that is child 5, with its
		// label at child 4.
		return (EditText) ((ViewGroup) screen.findViewById(R.id.outerLayout)).getChildAt(2 + 3 * index);
	}

	private TextView previous(Activity screen, int index) {
		return (TextView) ((ViewGroup) screen.findViewById(R.id.outerLayout)).getChildAt(1 + 3 * index);
	}

	private AlertDialog save(Activity screen) {
		screen.findViewById(R.id.btnSave).performClick();
		settle();
		// Save always answers with a dialog, read back as the latest one shown: a question when a
		// value is out of range, otherwise the saved message.
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	@Test
	public void weightsOfTwoDaysDrawGraphAndDashboardCard() throws Exception {
		// Saving on Tuesday and then on Wednesday puts the two weights at x 1 and x 2 of the week
		// graph, matching the asserted points.
		setClock(WEDNESDAY.minusDays(1).getMillis());
		Activity screen = openFromDashboard(loginAs("test", "test1234"));
		// Typed with a decimal comma; the previous-value line later reads 81.50, so the comma is
		// taken as the decimal separator.
		field(screen, 0).setText("81,5");
		assertEquals("Dine mål er opdateret.", shadowOf(save(screen)).getMessage());
		ShadowDialog.getLatestDialog().dismiss();
		// Runs the sync the save requested, so Tuesday's weight is on the server before the clock
		// moves to Wednesday.
		runRequestedSync();

		setClock(WEDNESDAY.getMillis());
		screen = openFromDashboard(launch(SwipableDashboardActivity.class));
		assertEquals("Forrige: 81.50 kg", previous(screen, 0).getText().toString());
		field(screen, 0).setText("80");
		save(screen).dismiss();
		screenshot(screen, "vaegt-og-cm");
		runRequestedSync();

		screen.findViewById(R.id.btnGoToStatus).performClick();
		MinStatusActivity status = (MinStatusActivity) followStarted(screen);
		screenshot(status, "weight-graph");
		assertEquals("Vægt", ((TextView) status.findViewById(R.id.txtGraphType)).getText().toString());
		assertEquals("[GraphPoint(1, 81.50), GraphPoint(2, 80.00)]", chartPoints((LineChartView) status.findViewById(R.id.lineChart)));

		// Days come back oldest first, so index 0 holds Tuesday's 81.5 and index 1 Wednesday's 80.
		JSONArray days = serverCall("test", "test1234", "listMeasurements").getJSONArray("days");
		assertEquals(2, days.length());
		assertEquals(81.5, days.getJSONObject(0).getJSONArray("measurements").getJSONObject(0).getDouble("value"), 0.001);
		assertEquals(80, days.getJSONObject(1).getJSONArray("measurements").getJSONObject(0).getDouble("value"), 0.001);

		Activity dashboard = launch(SwipableDashboardActivity.class);
		swipeUp(dashboard);
		settle();
		ViewGroup card = (ViewGroup) ((ViewGroup) dashboard.findViewById(R.id.fragmentcontainer_weight_lost)).getChildAt(0);
		// The card shows the latest weight without decimals: 80, not 80.00.
		assertEquals("Nu: 80 kg", ((TextView) card.findViewById(R.id.circletext_text_3)).getText().toString());
	}

	@Test
	public void valuesOutOfRangeAreStoredOnlyWhenConfirmed() throws Exception {
		// Another user than the other test's, as the tests of a class share one server.
		loginAs("mette", "mette1234");
		VaegtOgCmActivity screen = launch(VaegtOgCmActivity.class);
		field(screen, 0).setText("350");
		field(screen, 1).setText("30");
		// Both values are out of range, 350 kg and a 30 cm waist; the weight is asked about first.
		AlertDialog dialog = save(screen);
		assertEquals("Vægten er over 300 kg. Er den rigtig?", shadowOf(dialog).getMessage());
		// Declining the first question cancels the whole save, so not even the waist is stored.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		settle();
		assertEquals(0, storedMeasurements());

		dialog = save(screen);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// After the weight is confirmed, the waist question is a new dialog, so it is fetched
		// again as the latest one.
		dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Taljemålet er under 40 cm. Er det rigtigt?", shadowOf(dialog).getMessage());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
		assertEquals("Dine mål er opdateret.", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());
		// Two rows, weight and waist; the hip field was left empty and adds none.
		assertEquals(2, storedMeasurements());

		// The limit itself needs no confirmation.
		ShadowDialog.reset();
		field(screen, 0).setText("300");
		assertEquals("Dine mål er opdateret.", shadowOf(save(screen)).getMessage());
	}

	private int storedMeasurements() {
		// Counts only the logged-in user's rows in the local measurements table and closes the
		// cursor before returning the count.
		Cursor c = new QueryBuilder(TableMeasurements._CONTENT_URI).select("value").whereUserId(app.getUserId_2()).query(app);
		int count = c.getCount();
		c.close();
		return count;
	}
}
