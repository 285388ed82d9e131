package com.weltenex;

import android.accounts.Account;
import android.app.Activity;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SyncResult;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import com.selrolor.tools.StringTools;
import com.weltenex.activities.LoginActivity;
import com.weltenex.activities.base.MFActivity;
import com.weltenex.config.ApplicationConfiguration;
import com.weltenex.config.menu.MFMenuItem;
import com.weltenex.content.sync.SyncAdapter;
import com.weltenex.providers.WelteNexContentProvider;
import com.weltenex.stub.webservice.WebserviceStub;
import com.weltenex.webservice.WebserviceManager;
import com.selrolor.ui.chart.AbstractChartView;

import org.joda.time.DateTime;
import org.joda.time.DateTimeConstants;
import org.joda.time.DateTimeUtils;
import org.joda.time.DateTimeZone;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Iterator;
import java.util.Scanner;
import java.util.concurrent.ThreadPoolExecutor;

import static org.robolectric.Shadows.shadowOf;

/**
 * The harness the tests and the start command share: the webservice stand-in on 127.0.0.1, the
 * app pointed at it (system property webservice.url, else the stand-in's own address), and what
 * Android's sync manager would do with a requested sync.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = AppTestCase.ShadowSyncRequests.class)
public abstract class AppTestCase {
	protected static WebserviceStub server;
	protected WelteNexApplication app;

	@BeforeClass
	public static void startServer() throws Exception {
		server = WebserviceStub.start(0);
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@Before
	public void pointAppAtServer() throws Exception {
		ShadowSyncRequests.requested.clear();
		app = (WelteNexApplication) RuntimeEnvironment.getApplication();
		ApplicationConfiguration.WEBSERVICE_URL = new URL(System.getProperty("webservice.url", server.getUrl()));
		// The sandbox outlives a test class and its server; WebserviceManager keeps the URL of its first call.
		ReflectionHelpers.setStaticField(WebserviceManager.class, "webserviceURL", null);
		WebserviceManager.initializeJSONTask(app);
	}

	protected void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits for background work (AsyncTasks, webservice calls) and the main thread to settle. */
	protected void settle() {
		// Two seconds at least, and up to twenty while AsyncTasks still run (on a slow machine).
		runMainThreadWhileTasksRun(50);
	}

	/** Runs the main thread in rounds of 40 ms, the given number at least and on while AsyncTasks run (500 at most). */
	private void runMainThreadWhileTasksRun(int minimumRounds) {
		ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		for (int i = 0; i < minimumRounds || (i < 500 && (tasks.getActiveCount() > 0 || !tasks.getQueue().isEmpty())); i++) {
			idle();
			try {
				Thread.sleep(40);
			} catch (InterruptedException e) {
				return;
			}
		}
		idle();
	}

	protected <T extends Activity> T launch(Class<T> cls) {
		return launch(cls, new Intent(RuntimeEnvironment.getApplication(), cls));
	}

	protected <T extends Activity> T launch(Class<T> cls, Intent intent) {
		T activity = Robolectric.buildActivity(cls, intent).setup().get();
		settle();
		return activity;
	}

	/** Starts the activity that the given one started last, as Android would. */
	@SuppressWarnings("unchecked")
	protected Activity followStarted(Activity from) throws ClassNotFoundException {
		Intent next = shadowOf(from).getNextStartedActivity();
		if (next == null) {
			next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		}
		if (next == null) {
			return null;
		}
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
		return launch(cls, next);
	}

	/**
	 * Records every sync request: Robolectric keeps only the last one's extras, while Android's
	 * sync manager runs each request that differs.
	 */
	@Implements(ContentResolver.class)
	public static class ShadowSyncRequests extends ShadowContentResolver {
		/** Each request's account and extras. */
		static final List<Object[]> requested = new ArrayList<Object[]>();

		@Implementation
		protected static void requestSync(Account account, String authority, Bundle extras) {
			ShadowContentResolver.requestSync(account, authority, extras);
			requested.add(new Object[] { account, extras });
		}
	}

	/** Runs the syncs that the app asked Android's sync framework for, as the sync manager would. */
	protected boolean runRequestedSync() {
		Account account = app.profileManager.getCurrentUserAccount().account;
		ShadowContentResolver.Status status = ShadowContentResolver.getStatus(account, WelteNexContentProvider.AUTHORITY);
		if (status == null || status.syncRequests == 0) {
			return false;
		}
		status.syncRequests = 0;
		// Requests made while these run wait for the next call.
		List<Object[]> requests = new ArrayList<Object[]>(ShadowSyncRequests.requested);
		ShadowSyncRequests.requested.clear();
		List<String> run = new ArrayList<String>();
		for (Object[] request : requests) {
			Bundle extras = (Bundle) request[1];
			if (account.equals(request[0]) && !run.contains(extras.toString())) {
				run.add(extras.toString());
				ContentProviderClient client = app.getContentResolver().acquireContentProviderClient(WelteNexContentProvider.AUTHORITY);
				new SyncAdapter(app, true).onPerformSync(account, extras, WelteNexContentProvider.AUTHORITY, client, new SyncResult());
				client.release();
			}
		}
		settle();
		return true;
	}

	/** Logs in through the login screen as a user would, and runs the sync that follows. */
	protected Activity loginAs(String username, String password) throws Exception {
		LoginActivity login = launch(LoginActivity.class);
		((android.widget.EditText) login.findViewById(R.id.editUsername)).setText(username);
		((android.widget.EditText) login.findViewById(R.id.editPassword)).setText(password);
		login.findViewById(R.id.btnLogin).performClick();
		settle();
		runRequestedSync();
		settle();
		return followStarted(login);
	}

	/**
	 * Logs the current user out and logs in as another through the login screen, where the user
	 * picks "new user" in the list of known accounts first, and runs the sync that follows.
	 */
	protected Activity switchUser(String username, String password) throws Exception {
		app.userLogout();
		LoginActivity login = launch(LoginActivity.class);
		android.widget.Spinner accounts = (android.widget.Spinner) login.findViewById(R.id.spinnerUsername);
		accounts.setSelection(accounts.getCount() - 1);
		idle();
		((android.widget.EditText) login.findViewById(R.id.editUsername)).setText(username);
		((android.widget.EditText) login.findViewById(R.id.editPassword)).setText(password);
		login.findViewById(R.id.btnLogin).performClick();
		settle();
		runRequestedSync();
		settle();
		return followStarted(login);
	}

	/** Opens the sliding menu and picks the item that opens the given screen, as a user would; returns the intent it started. */
	protected Intent chooseMenuItem(Activity from, Class<? extends Activity> screen) {
		((MFActivity) from).toggle();
		idle();
		ListView list = (ListView) from.findViewById(R.id.slideMenuList);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (((MFMenuItem) list.getAdapter().getItem(i)).activityClass == screen) {
				list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
				Intent next = shadowOf(from).getNextStartedActivity();
				return next != null ? next : shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			}
		}
		throw new AssertionError("no menu item opens " + screen.getSimpleName());
	}

	/**
	 * Sends one action to the webservice stand-in as the given user (as the user's other phone
	 * would) and answers its reply; params are name, value pairs.
	 */
	protected static JSONObject serverCall(String username, String password, String action, Object... params) throws Exception {
		JSONObject request = new JSONObject();
		request.put("action", action);
		request.put("username", username);
		request.put("password", StringTools.SHA1(password));
		for (int i = 0; i + 1 < params.length; i += 2) {
			request.put((String) params[i], params[i + 1]);
		}
		HttpURLConnection c = (HttpURLConnection) new URL(server.getUrl()).openConnection();
		c.setDoOutput(true);
		c.getOutputStream().write(request.toString().getBytes("UTF-8"));
		Scanner in = new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A");
		String answer = in.hasNext() ? in.next() : "";
		in.close();
		return new JSONObject(answer);
	}

	/**
	 * Picks an item of the activity's options menu, as a tap on it in the action bar or its
	 * overflow does; false when the menu shows no such item.
	 */
	protected boolean clickMenuItem(Activity activity, int id) {
		Object panel = ReflectionHelpers.callInstanceMethod(activity.getWindow(), "getPanelState",
				ClassParameter.from(int.class, Window.FEATURE_OPTIONS_PANEL), ClassParameter.from(boolean.class, false));
		Menu menu = panel == null ? null : (Menu) ReflectionHelpers.getField(panel, "menu");
		MenuItem item = menu == null ? null : menu.findItem(id);
		if (item == null || !item.isVisible()) {
			return false;
		}
		activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
		settle();
		return true;
	}

	/**
	 * Noon of the latest Wednesday in Copenhagen: a day whose yesterday lies in the same
	 * Monday-to-Sunday week, and not after the stand-in's own clock.
	 */
	protected static DateTime lastWednesdayNoon() {
		DateTime now = new DateTime(DateTimeZone.forID("Europe/Copenhagen"));
		DateTime wednesday = now.withDayOfWeek(DateTimeConstants.WEDNESDAY).withTime(12, 0, 0, 0);
		return wednesday.isAfter(now) ? wednesday.minusWeeks(1) : wednesday;
	}

	/**
	 * Sets the phone's clock to the given moment: Joda time's, and Android's (Robolectric's starts
	 * near 1970 and only moves forward).
	 */
	protected void setClock(long millis) {
		DateTimeUtils.setCurrentMillisFixed(millis);
		SystemClock.setCurrentTimeMillis(millis);
	}

	/**
	 * Lets the AsyncTasks that a test started end while its content provider and clock are still
	 * there (a task that outlives the test would query the next test's sandbox and get no cursor),
	 * then gives the clock back.
	 */
	@After
	public void finishBackgroundWorkAndResetClock() {
		runMainThreadWhileTasksRun(1);
		DateTimeUtils.setCurrentMillisSystem();
	}

	/** Lets the main thread's clock run on, e.g. for animations and delayed taps. */
	protected void idleFor(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** The same, with the params as one object's names and values. */
	protected static JSONObject serverCall(String username, String password, String action, JSONObject params) throws Exception {
		List<Object> pairs = new ArrayList<Object>();
		for (Iterator<String> names = params.keys(); names.hasNext(); ) {
			String name = names.next();
			pairs.add(name);
			pairs.add(params.get(name));
		}
		return serverCall(username, password, action, pairs.toArray());
	}

	/** Drags a finger up the screen, e.g. to the next page of the swipe dashboard; settle() to let it load. */
	protected void swipeUp(Activity activity) {
		View root = activity.getWindow().getDecorView();
		float x = root.getWidth() / 2, y = root.getHeight() * 0.8f;
		drag(activity, x, y, x, y - root.getHeight() * 0.6f, false);
	}

	/** The screen that the sliding menu's item for it opens. */
	@SuppressWarnings("unchecked")
	protected Activity openFromMenu(Activity from, Class<? extends Activity> screen) throws Exception {
		Intent started = chooseMenuItem(from, screen);
		return launch((Class<? extends Activity>) Class.forName(started.getComponent().getClassName()), started);
	}

	/** The text of the activity's view. */
	protected static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** The points a chart draws, sorted, e.g. "[GraphPoint(1, 3.00), GraphPoint(2, 4.00)]". */
	protected static String chartPoints(AbstractChartView chart) {
		List<String> points = new ArrayList<String>();
		for (AbstractChartView.GraphPoint point : chart.getGraphPoints()) {
			points.add(point.toString());
		}
		Collections.sort(points);
		return points.toString();
	}

	/** A finger's tap on the middle of the view, through the activity's window. */
	protected void tap(Activity activity, View view) {
		int[] at = new int[2];
		view.getLocationInWindow(at);
		float x = at[0] + view.getWidth() / 2f;
		float y = at[1] + view.getHeight() / 2f;
		drag(activity, x, y, x, y, false);
	}

	/**
	 * A finger put down at (x0, y0) in window coordinates, held for a long press if asked, moved in
	 * steps to (x1, y1) and lifted; then the animations and delayed clicks run out.
	 */
	protected void drag(Activity activity, float x0, float y0, float x1, float y1, boolean longPress) {
		long down = SystemClock.uptimeMillis();
		touch(activity, down, MotionEvent.ACTION_DOWN, x0, y0);
		if (longPress) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getTapTimeout() + ViewConfiguration.getLongPressTimeout() + 100));
		}
		int steps = x0 == x1 && y0 == y1 ? 0 : 10;
		for (int i = 1; i <= steps; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			touch(activity, down, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / steps, y0 + (y1 - y0) * i / steps);
		}
		touch(activity, down, MotionEvent.ACTION_UP, x1, y1);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
	}

	private void touch(Activity activity, long down, int action, float x, float y) {
		MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
		activity.dispatchTouchEvent(event);
		event.recycle();
	}

	/**
	 * Test's food, activities and wellbeing of today, as entered on another phone: 2 foods of 8
	 * fields, 105 minutes of activity and wellbeing 4, 3 and 5.
	 */
	protected static void seedTestsDay() throws Exception {
		serverCall("test", "test1234", "foodEatenUpdate", "operation", "add", "food_id", 201, "amount", 4);
		serverCall("test", "test1234", "foodEatenUpdate", "operation", "add", "food_id", 203, "amount", 2);
		serverCall("test", "test1234", "activitiesTakenUpdate", "operation", "add", "activity_id", 101, "minutes", 45);
		serverCall("test", "test1234", "activitiesTakenUpdate", "operation", "add", "activity_id", 103, "minutes", 60);
		serverCall("test", "test1234", "reportWellbeing", "days",
				new JSONArray("[{\"wellbeings\":[{\"value_id\":1,\"value\":4},{\"value_id\":2,\"value\":3},{\"value_id\":3,\"value\":5}]}]"));
	}

	/** Saves what the activity's window shows as target/screens/NAME.png. */
	protected File screenshot(Activity activity, String name) throws Exception {
		return screenshot(activity.getWindow().getDecorView(), name);
	}

	/** Saves what the window whose root view this is shows (a dialog's, say) as target/screens/NAME.png. */
	protected File screenshot(View root, String name) throws Exception {
		int w = root.getWidth() > 0 ? root.getWidth() : 480;
		int h = root.getHeight() > 0 ? root.getHeight() : 800;
		if (root.getWidth() == 0) {
			root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
			root.layout(0, 0, w, h);
		}
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File dir = new File("target/screens");
		dir.mkdirs();
		File file = new File(dir, name + ".png");
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return file;
	}
}
