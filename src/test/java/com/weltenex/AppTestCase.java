package com.weltenex;

import android.accounts.Account;
import android.app.Activity;
import android.content.ContentProviderClient;
import android.content.Intent;
import android.content.SyncResult;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.weltenex.activities.LoginActivity;
import com.weltenex.config.ApplicationConfiguration;
import com.weltenex.content.sync.SyncAdapter;
import com.weltenex.providers.WelteNexContentProvider;
import com.weltenex.stub.webservice.WebserviceStub;
import com.weltenex.webservice.WebserviceManager;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * The harness the tests and the start command share: the webservice stand-in on 127.0.0.1, the
 * app pointed at it (system property webservice.url, else the stand-in's own address), and what
 * Android's sync manager would do with a requested sync.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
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
		app = (WelteNexApplication) RuntimeEnvironment.getApplication();
		ApplicationConfiguration.WEBSERVICE_URL = new URL(System.getProperty("webservice.url", server.getUrl()));
		WebserviceManager.initializeJSONTask(app);
		// WebserviceManager keeps the first URL it used for the rest of the process, and the test
		// classes share one process, each with its own server.
		Field cachedUrl = WebserviceManager.class.getDeclaredField("webserviceURL");
		cachedUrl.setAccessible(true);
		cachedUrl.set(null, null);
	}

	protected void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits for background work (AsyncTasks, webservice calls) and the main thread to settle. */
	protected void settle() {
		for (int i = 0; i < 50; i++) {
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

	/** Runs the sync that the app asked Android's sync framework for, as the sync manager would. */
	protected boolean runRequestedSync() {
		Account account = app.profileManager.getCurrentUserAccount().account;
		ShadowContentResolver.Status status = ShadowContentResolver.getStatus(account, WelteNexContentProvider.AUTHORITY);
		if (status == null || status.syncRequests == 0) {
			return false;
		}
		status.syncRequests = 0;
		Bundle extras = status.syncExtras != null ? status.syncExtras : new Bundle();
		ContentProviderClient client = app.getContentResolver().acquireContentProviderClient(WelteNexContentProvider.AUTHORITY);
		new SyncAdapter(app, true).onPerformSync(account, extras, WelteNexContentProvider.AUTHORITY, client, new SyncResult());
		client.release();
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
