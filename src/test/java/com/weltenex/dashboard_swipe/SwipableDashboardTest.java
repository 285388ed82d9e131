/*
 * Drives the swipe dashboard for a logged-in user whose data for today is seeded once before all
 * tests. The helpers share the dash field. They read a TextView text, or the figure a
 * CircleTextView draws, through its private headText field. They swipe to the next page and wait
 * for its cards to load. They tap a view and return the class of the single screen it started.
 * Started intents build up in the shadow application's queue, so login empties it first. The tests
 * cover page order and back-button exit, each card's figure and target screen, and module order
 * kept across a restart. They also cover the overview's hints and status page, the week page, the
 * module article lists, and reading a server notification. A last test covers the smoke-stop page
 * for a user who has not given a smoking answer.
 */
package com.weltenex.dashboard_swipe;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.mobeta.android.dslv.DragSortListView;
import com.weltenex.AppTestCase;
import com.weltenex.R;
import com.weltenex.config.menu.MFMenuItem;
import com.weltenex.config.menu.MFMenuItems;
import com.weltenex.content.QueryBuilder;
import com.weltenex.dashboard_swipe.views.CircleTextView;
import com.weltenex.dashboard_swipe_list.KostSwipableListAcitivity;
import com.weltenex.dashboard_swipe_list.ModuleArticleListActivity;
import com.weltenex.dashboard_swipe_list.MotionSwipableListActivity;
import com.weltenex.dashboard_swipe_list.SmokestopSwipableListActivity;
import com.weltenex.dashboard_swipe_list.WellbeingSwipableListActivity;
import com.weltenex.database.tables.TableNotifications;
import com.weltenex.modules.maalogstatus.MinStatusActivity;
import com.weltenex.modules.maalogstatus.VaegtOgCmActivity;
import com.selrolor.tools.DateTools;

import org.joda.time.DateTime;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The swipe dashboard after login as test, whose food, activities and wellbeing of today the
 * webservice stand-in holds (seedTestsDay): 2 foods of 8 fields, 105 minutes of
 * activity (14.3 bonus fields, 105 competition points) and wellbeing 4, 3 and 5.
 */
public class SwipableDashboardTest extends AppTestCase {

	/**
	 * Set by login, launch or loginAs. Every helper reads views from it.
	 */
	private SwipableDashboardActivity dash;

	@BeforeClass
	public static void seedTodaysData() throws Exception {
		// Runs once for the class, before any test logs in.
		seedTestsDay();
	}

	private SwipableDashboardActivity login() throws Exception {
		dash = (SwipableDashboardActivity) loginAs("test", "test1234");
		// Takes the intent that login itself started off the queue, so tapOpens later sees only
		// what a tap starts.
		nextStarted();
		return dash;
	}

	private String text(int id) {
		return ((TextView) dash.findViewById(id)).getText().toString();
	}

	/** The big figure of the circle card in a page's container. */
	private String circle(int containerId) throws Exception {
		// The card's container is searched, because several cards share the circle_view id.
		return figure(dash.findViewById(containerId).findViewById(R.id.circle_view));
	}

	private static String figure(View circle) throws Exception {
		// The figure is read by reflection from the private headText field, which holds the big
		// number of the circle.
		Field headText = CircleTextView.class.getDeclaredField("headText");
		headText.setAccessible(true);
		return (String) headText.get(circle);
	}

	private void swipeUp() {
		swipeUp(dash);
		// The new page's cards load in the background.
		settle();
	}

	private Intent nextStarted() {
		// Each call removes the oldest started intent. It returns null when none are left.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** Taps the view and answers the one screen that it started. */
	private String tapOpens(View view) {
		tap(dash, view);
		Intent started = nextStarted();
		// After the first intent, the queue must be empty, so one tap may open at most one screen.
		assertNull("a second screen from one tap", nextStarted());
		// Returns null when the tap opened nothing.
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
		// The overview's subtitle rotates on from where it was last (checked in the overview test).
		String[] subtitles = { null, "Vidste du, at et æble mætter i op til to timer?",
				"Vidste du, at 30 minutters gang om dagen styrker hjertet?", "Vidste du, at en god nats søvn giver bedre humør?",
				"Dit hold er på en 1. plads", null };
		// Page 0 is showing after login, and each later page needs one swipe.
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
		// Six titles put the last page at index 5.
		assertEquals(titles.length - 1, dash.viewPager.getCurrentItem());

		// Back to the diet page; its title and its image open the diet articles, once per tap.
		View root = dash.getWindow().getDecorView();
		// Each drag goes from 20% to 80% of the screen's height and moves back one page. Four
		// drags take the pager from page 5 to page 1.
		for (int page = titles.length - 1; page > 1; page--) {
			drag(dash, root.getWidth() / 2f, root.getHeight() * 0.2f, root.getWidth() / 2f, root.getHeight() * 0.8f, false);
		}
		assertEquals("Kost", text(R.id.dash_item_title));
		assertEquals(KostSwipableListAcitivity.class.getName(), tapOpens(dash.findViewById(R.id.dash_item_title)));
		int[] title = new int[2];
		dash.findViewById(R.id.dash_item_title).getLocationInWindow(title);
		// The drag starts and ends at the same point, so it acts as a tap. Its y is half of the
		// title's top in the window, which lies above the title.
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

	private String cardText(int containerId, int textId) {
		return ((TextView) dash.findViewById(containerId).findViewById(textId)).getText().toString();
	}

	@Test
	public void eachCardAndTitleShowsTheUsersFiguresAndOpensItsScreen() throws Exception {
		login();
		// One swipe leads to the diet page.
		swipeUp();
		// 24 fields a day less 8 eaten
		assertEquals("16", circle(R.id.fragmentcontainer_remaining_fields));
		assertEquals("8 felter", cardText(R.id.fragmentcontainer_remaining_fields, R.id.circletext_text_2));
		assertEquals(screenOf(MFMenuItems.DINDAG_KOST), tapOpens(dash.findViewById(R.id.fragmentcontainer_remaining_fields)));
		assertEquals("Nu: 82 kg", cardText(R.id.fragmentcontainer_weight_lost, R.id.circletext_text_3));
		assertEquals(VaegtOgCmActivity.class.getName(), tapOpens(dash.findViewById(R.id.fragmentcontainer_weight_lost)));
		assertEquals(screenOf(MFMenuItems.SETTINGS), tapOpens(dash.findViewById(R.id.fragmentcontainer_weight_deadline)));

		swipeUp();
		assertEquals(MotionSwipableListActivity.class.getName(), tapOpens(dash.findViewById(R.id.dash_item_title)));
		assertEquals("14.3", circle(R.id.fragmentcontainer_bonus_fields));
		assertEquals(screenOf(MFMenuItems.DINDAG_MOTION), tapOpens(dash.findViewById(R.id.fragmentcontainer_bonus_fields)));
		assertEquals(screenOf(MFMenuItems.DINDAG_MOTION), tapOpens(dash.findViewById(R.id.fragmentcontainer_planned_fields)));
		assertEquals("14.3 bonusfelter", cardText(R.id.fragmentcontainer_days_training, R.id.circletext_text_2));
		// tapOpens is not used here, because the test also checks the graphType extra of the
		// started intent.
		tap(dash, dash.findViewById(R.id.fragmentcontainer_days_training));
		Intent status = nextStarted();
		assertEquals(MinStatusActivity.class.getName(), status.getComponent().getClassName());
		assertEquals("BonusPoint", status.getStringExtra("graphType"));

		swipeUp();
		assertEquals(WellbeingSwipableListActivity.class.getName(), tapOpens(dash.findViewById(R.id.dash_item_title)));
		// the average of 4, 3 and 5
		assertEquals("4", circle(R.id.fragmentcontainer_remaining_fields));
		assertEquals(screenOf(MFMenuItems.DINDAG_VELVAERE), tapOpens(dash.findViewById(R.id.fragmentcontainer_remaining_fields)));
		assertEquals(screenOf(MFMenuItems.TESTS_SUNDHEDSTEST), tapOpens(dash.findViewById(R.id.fragmentcontainer_weight_lost)));
		assertEquals(screenOf(MFMenuItems.TESTS_BODYAGE), tapOpens(dash.findViewById(R.id.fragmentcontainer_weight_deadline)));

		swipeUp();
		assertEquals(screenOf(MFMenuItems.COMPETITION_LEGACY_STANDINGS), tapOpens(dash.findViewById(R.id.dash_item_title)));
		assertEquals(screenOf(MFMenuItems.COMPETITION_LEGACY_STANDINGS), tapOpens(dash.findViewById(R.id.dash_item_subtitle)));
		// 105 minutes give 105 points; Bronze+ takes 200
		assertEquals("Du er 95 point fra at opnå medaljen Bronze+.", cardText(R.id.fragmentcontainer_remaining_fields, R.id.points_spot_until_next_place));
		assertEquals(screenOf(MFMenuItems.COMPETITION_LEGACY_POINTS), tapOpens(dash.findViewById(R.id.fragmentcontainer_remaining_fields)));
		assertEquals("Bronze", cardText(R.id.fragmentcontainer_weight_deadline, R.id.what_medal_text));
		assertEquals(screenOf(MFMenuItems.COMPETITION_LEGACY_MEDALS), tapOpens(dash.findViewById(R.id.fragmentcontainer_weight_deadline)));
	}

	/** The page titles, from the first page on, as the user swipes through them. */
	private String swipeThroughTitles() {
		// Starts at the current page and swipes once per remaining page of the adapter. The titles
		// are joined with ", ".
		StringBuilder titles = new StringBuilder(text(R.id.dash_item_title));
		for (int page = 1; page < dash.viewPager.getAdapter().getCount(); page++) {
			swipeUp();
			titles.append(", ").append(text(R.id.dash_item_title));
		}
		return titles.toString();
	}

	/**
	 * Searches the view tree depth first and returns the first DragSortListView, or null if there
	 * is none.
	 */
	private static DragSortListView findList(View view) {
		if (view instanceof DragSortListView) {
			return (DragSortListView) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				DragSortListView list = findList(((ViewGroup) view).getChildAt(i));
				if (list != null) {
					return list;
				}
			}
		}
		return null;
	}

	/**
	 * One entry per laid-out row. A row whose toggle is off gets " (fra)", as in "Rygestop (fra)".
	 */
	private String rows(DragSortListView list) {
		StringBuilder rows = new StringBuilder();
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			rows.append(i == 0 ? "" : ", ").append(((TextView) row.findViewById(R.id.txtTitle)).getText())
					.append(((ToggleButton) row.findViewById(R.id.toggleButton)).isChecked() ? "" : " (fra)");
		}
		return rows.toString();
	}

	@Test
	public void aReorderedAndReducedModuleListIsKeptAfterARestart() throws Exception {
		login();
		// Opens the settings menu, and idle lets the list of modules be laid out.
		shadowOf(dash).clickMenuItem(R.id.settings);
		idle();
		DragSortListView list = findList(dash.getWindow().getDecorView());
		assertEquals("Overblik, Kost, Motion, Velvære, Konkurrence, Min uge, Rygestop (fra)", rows(list));
		screenshot(dash, "swipe_dashboard_settings");

		// Switch wellbeing off and drag competition to the top.
		tap(dash, list.getChildAt(3).findViewById(R.id.toggleButton));
		int[] from = new int[2];
		int[] to = new int[2];
		list.getChildAt(4).getLocationInWindow(from);
		list.getChildAt(0).getLocationInWindow(to);
		// Drags row 4 (Konkurrence) onto row 0, gripping each row 40 pixels in and 10 down from
		// its top left corner.
		drag(dash, from[0] + 40, from[1] + 10, to[0] + 40, to[1] + 10, true);
		assertEquals("Konkurrence, Overblik, Kost, Motion, Velvære (fra), Min uge, Rygestop (fra)", rows(list));

		// A tap on the dashboard beside the menu closes it; the dashboard already follows the new
		// order.
		drag(dash, 10, 300, 10, 300, false);
		// Switched-off modules have no page, so Velvære and Rygestop are missing.
		assertEquals("Konkurrence, Overblik, Kost, Motion, Min uge", swipeThroughTitles());

		// The activity is finished and launched again, so the order must have been stored, not
		// only kept by the old instance.
		dash.finish();
		dash = launch(SwipableDashboardActivity.class);
		assertEquals("Konkurrence, Overblik, Kost, Motion, Min uge", swipeThroughTitles());
	}

	@Test
	public void theOverviewPagesFromTheDaysFiguresToTheStatus() throws Exception {
		login();
		// The title sits below the top of the screen, so the subtitle stays; a tap shows the next.
		assertEquals(View.VISIBLE, dash.findViewById(R.id.dash_item_subtitle).getVisibility());
		List<String> hints = Arrays.asList("Stryg op for at se dine moduler", "Tryk på en cirkel for at se mere",
				"Stryg til siden for at se din status", "Vælg dine moduler i menuen til højre");
		// The hint shown first depends on where the rotation stopped last, so the test finds its
		// index rather than expecting a fixed one.
		int hint = hints.indexOf(text(R.id.dash_item_subtitle));
		assertTrue(hint >= 0);
		tap(dash, dash.findViewById(R.id.dash_item_subtitle));
		// The modulo wraps from the last hint, index 3, back to index 0.
		assertEquals(hints.get((hint + 1) % hints.size()), text(R.id.dash_item_subtitle));

		// The overview shows the same figures as the module pages: 16 fields left, 14.3 bonus
		// fields and wellbeing 4.
		assertEquals("16", figure(dash.findViewById(R.id.overview_can_eat_circle_inside)));
		assertEquals("14.3", figure(dash.findViewById(R.id.overview_activity_today_circle_inside)));
		assertEquals("4", figure(dash.findViewById(R.id.overview_wellbeing_circle_inside)));
		assertEquals(screenOf(MFMenuItems.DINDAG_KOST), tapOpens(dash.findViewById(R.id.overview_can_eat_container)));
		assertEquals(screenOf(MFMenuItems.DINDAG_VELVAERE), tapOpens(dash.findViewById(R.id.overview_wellbeing_container)));

		// Swipe sideways, away from the screen's edge where the right menu is dragged out, to the
		// competition and habit status.
		ViewPager overview = (ViewPager) dash.findViewById(R.id.overview_pager);
		int[] at = new int[2];
		overview.getLocationInWindow(at);
		float y = at[1] + overview.getHeight() / 2f;
		// Drags leftwards from 70% to 10% of the pager's width at its middle height, which moves
		// it to page 1.
		drag(dash, at[0] + overview.getWidth() * 0.7f, y, at[0] + overview.getWidth() * 0.1f, y, false);
		assertEquals(1, overview.getCurrentItem());
		screenshot(dash, "swipe_dashboard_overview_status");
		assertEquals("Bronze", ((TextView) dash.findViewById(R.id.medal_status)).getText().toString());
		assertEquals(screenOf(MFMenuItems.COMPETITION_MEDALS), tapOpens(dash.findViewById(R.id.medal_dash_container)));
		assertEquals(screenOf(MFMenuItems.MAAL_OG_STATUS), tapOpens(dash.findViewById(R.id.overview_habits_container)));
	}

	@Test
	public void myWeekShowsTheWeekAndOpensTheStatus() throws Exception {
		login();
		// One swipe per page after the first, ending on the last page.
		for (int page = 1; page < dash.viewPager.getAdapter().getCount(); page++) {
			swipeUp();
		}
		assertEquals("Min uge", text(R.id.dash_item_title));
		DateTime today = DateTools.nowCopenhagen();
		// The subtitle is "Uge", the week number, then Monday to Sunday of the current week as
		// day.month without leading zeros.
		assertEquals("Uge " + today.getWeekOfWeekyear() + " (" + today.withDayOfWeek(1).toString("d.M") + " - " + today.withDayOfWeek(7).toString("d.M") + ")",
				text(R.id.dash_item_subtitle));
		assertEquals("14.3", circle(R.id.fragmentcontainer_week_activity));
		assertEquals(screenOf(MFMenuItems.STATUS_MY_STATUS), tapOpens(dash.findViewById(R.id.dash_item_title)));
		assertEquals(screenOf(MFMenuItems.STATUS_MY_STATUS), tapOpens(dash.findViewById(R.id.dash_item_subtitle)));
	}

	private static String firstRow(ModuleArticleListActivity list) {
		return ((TextView) list.getList().getChildAt(0).findViewById(R.id.txtTitle)).getText().toString();
	}

	@Test
	public void theModuleListsShowTheirArticles() throws Exception {
		login();
		swipeUp();
		tap(dash, dash.findViewById(R.id.dash_item_title));
		// followStarted launches the screen that the tap on the title started.
		ModuleArticleListActivity kost = (ModuleArticleListActivity) followStarted(dash);
		screenshot(kost, "module_list_kost");
		assertEquals("Kost", kost.getSupportActionBar().getTitle());
		assertEquals(1, kost.getList().getCount());
		assertEquals("Spis flere grøntsager", firstRow(kost));
		tap(kost, kost.getList().getChildAt(0));
		AlertDialog article = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Grøntsager mætter og giver vitaminer. Spis dem til hvert måltid.",
				((TextView) article.findViewById(android.R.id.message)).getText().toString().trim());

		Class<?>[] lists = { MotionSwipableListActivity.class, WellbeingSwipableListActivity.class, SmokestopSwipableListActivity.class };
		int[] titles = { R.string.menu_motion, R.string.menu_wellbeing, R.string.menu_rygestop };
		// null marks the list expected to be empty, with its empty view showing.
		String[] rows = { "Kom i gang med at løbe", "Sov godt", null };
		for (int i = 0; i < lists.length; i++) {
			// ARTICLE_TOP passes the string resource of the list's title.
			Intent open = new Intent(app, lists[i]).putExtra("ARTICLE_TOP", titles[i]);
			ModuleArticleListActivity list = (ModuleArticleListActivity) launch((Class) lists[i], open);
			if (rows[i] != null) {
				assertEquals(rows[i], firstRow(list));
			} else {
				assertEquals(0, list.getList().getCount());
				assertEquals(View.VISIBLE, list.findViewById(R.id.listEmpty).getVisibility());
			}
		}
	}

	/** What the stand-in webservice answers the action asked as test. */
	private JSONObject askServer(String action) throws Exception {
		// The password is sent as the lowercase hex SHA-1 of the plain password.
		byte[] sha1 = MessageDigest.getInstance("SHA-1").digest("test1234".getBytes("UTF-8"));
		StringBuilder password = new StringBuilder();
		for (byte b : sha1) {
			// The mask turns a negative byte into 0 to 255 before formatting, so -1 becomes "ff"
			// and not a sign-extended value.
			password.append(String.format("%02x", b & 0xff));
		}
		JSONObject request = new JSONObject().put("action", action).put("username", "test").put("password", password.toString());
		// Enabling output makes HttpURLConnection send the JSON body as a POST.
		HttpURLConnection connection = (HttpURLConnection) new URL(server.getUrl()).openConnection();
		connection.setDoOutput(true);
		connection.getOutputStream().write(request.toString().getBytes("UTF-8"));
		// The \A delimiter makes the whole reply a single token.
		Scanner answer = new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A");
		return new JSONObject(answer.next());
	}

	@Test
	public void aNotificationFromTheServerShowsInTheBadgeAndIsReadAfterTheDialog() throws Exception {
		login();
		View bar = dash.getWindow().getDecorView();
		TextView badge = (TextView) bar.findViewById(R.id.badgeMessages);
		assertEquals(View.VISIBLE, badge.getVisibility());
		// One unread notification gives the badge "1". The social badge stays hidden.
		assertEquals("1", badge.getText().toString());
		assertEquals(View.GONE, bar.findViewById(R.id.badgeSocial).getVisibility());

		tap(dash, bar.findViewById(R.id.layoutMessages));
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		ArrayList<View> rows = new ArrayList<View>();
		dialog.getWindow().getDecorView().findViewsWithText(rows, "Ny besked fra Sundhedsrådgiver Aalborg", View.FIND_VIEWS_WITH_TEXT);
		assertEquals(1, rows.size());
		assertTrue(rows.get(0).isShown());
		screenshot(dialog.getWindow().getDecorView(), "notifications_dialog");
		// Opening the dialog already hides the badge.
		assertEquals(View.GONE, badge.getVisibility());

		// The icon again closes the dialog; the category is then read, here and on the server.
		tap(dash, bar.findViewById(R.id.layoutMessages));
		assertFalse(dialog.isShowing());
		// Waits for the notification to be written back as read.
		settle();
		Cursor unread = new QueryBuilder(TableNotifications._CONTENT_URI).whereUserId(app.getUserId_2()).whereColumnEquals("read", 0).query(app);
		assertEquals(0, unread.getCount());
		unread.close();
		assertEquals(View.GONE, badge.getVisibility());
		// This sync pushes the read flag. The server then reports notification 9101 as read.
		runRequestedSync();
		JSONObject notification = askServer("listNotifications").getJSONArray("notifications").getJSONObject(0);
		assertEquals(9101, notification.getLong("id"));
		assertTrue(notification.getBoolean("read"));
	}

	@Test
	public void aPrivateUserWhoHasNotToldWhetherHeSmokesGetsTheSmokeStopPage() throws Exception {
		// privat@mail.example: a private partner's user without a smoking answer or a weekly task.
		// An earlier user's dashboard in this process, a non-smoker's, left its order in memory.
		DashboardPagerAdapter.moduleIds = new int[] { 3, 0 };
		dash = (SwipableDashboardActivity) loginAs("privat@mail.example", "privat1234");
		nextStarted();
		assertEquals("Overblik", text(R.id.dash_item_title));
		// Four swipes reach page index 4, where the smoke-stop page is expected.
		for (int page = 1; page < 5; page++) {
			swipeUp();
		}
		assertEquals("Rygestop", text(R.id.dash_item_title));
		assertEquals("Vidste du, at lungerne begynder at rense sig selv få dage efter et rygestop?", text(R.id.dash_item_subtitle));
		dash.findViewById(R.id.dash_items_container).clearAnimation();
		screenshot(dash, "swipe_dashboard_smokestop");
		assertEquals(screenOf(MFMenuItems.DINDAG_RYGESTOP), tapOpens(dash.findViewById(R.id.fragmentcontainer1)));
		assertEquals(screenOf(MFMenuItems.RYGESTOP), tapOpens(dash.findViewById(R.id.fragmentcontainer2)));
		swipeUp();
		assertEquals("Din aldersgruppe er på en 1. plads", text(R.id.dash_item_subtitle));
	}
}
