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
import android.view.View;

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
import java.net.URL;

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
		// The sync's blocking calls keep the URL of their first use for the whole process; each
		// test class has its own server, so that copy is pointed at this one too.
		java.lang.reflect.Field cached = WebserviceManager.class.getDeclaredField("webserviceURL");
		cached.setAccessible(true);
		cached.set(null, ApplicationConfiguration.WEBSERVICE_URL);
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

	/** Saves what the activity's window shows as target/screens/NAME.png. */
	protected File screenshot(Activity activity, String name) throws Exception {
		View root = activity.getWindow().getDecorView();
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
