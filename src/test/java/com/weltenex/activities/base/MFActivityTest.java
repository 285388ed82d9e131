/*
 * Checks the services that every screen shares: the dialogs shown when connectivity changes, and
 * the texts of the error dialog. The network test switches Robolectric's active network off and on
 * and announces each change itself. It then finds the dashboard's own dialog through
 * latestDialogOf, because the login screen left from loginAs has dialogs of its own. The error
 * test first makes a real login fail against a closed port. It then passes each error type to
 * informUserOfError and reads the newest alert's text through latestMessage.
 */
package com.weltenex.activities.base;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.EditText;

import com.weltenex.AppTestCase;
import com.weltenex.R;
import com.weltenex.activities.LoginActivity;
import com.weltenex.config.ApplicationConfiguration;
import com.weltenex.webservice.WebserviceCallError;
import com.weltenex.webservice.WebserviceManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;

import java.net.ServerSocket;
import java.net.URL;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The services every screen has: the network dialogs and the error dialog. */
public class MFActivityTest extends AppTestCase {

	@Test
	public void networkLostAndRegainedShowDialogs() throws Exception {
		MFActivity dashboard = (MFActivity) loginAs("test", "test1234");
		ShadowConnectivityManager connectivity = shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE));
		// The network from the login is kept, so the regained step can put the same network back.
		NetworkInfo network = ((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();

		connectivity.setActiveNetworkInfo(null);
		// Each change is announced by sending CONNECTIVITY_ACTION explicitly, and idle lets the
		// receivers run before the dialog is looked up.
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		idle();
		AlertDialog lost = latestDialogOf(dashboard);
		assertTrue(lost.isShowing());
		assertEquals(app.getString(R.string.offline_mode_dialog_content), shadowOf(lost).getMessage().toString());
		// The offline dialog is confirmed before the network returns.
		lost.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();

		connectivity.setActiveNetworkInfo(network);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		idle();
		AlertDialog regained = latestDialogOf(dashboard);
		assertTrue(regained.isShowing());
		assertEquals(app.getString(R.string.online_mode_dialog_content), shadowOf(regained).getMessage().toString());

		// Lost again while that dialog still shows: the network came back quickly, so it only closes.
		connectivity.setActiveNetworkInfo(null);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		idle();
		assertFalse(regained.isShowing());
		// assertSame shows that no new dialog opened: the regained dialog only closed.
		assertSame(regained, latestDialogOf(dashboard));
	}

	@Test
	public void errorOfEachTypeShowsItsText() throws Exception {
		LoginActivity login = launch(LoginActivity.class);

		// The server can't be reached: the login's error dialog.
		ServerSocket closed = new ServerSocket(0);
		ApplicationConfiguration.WEBSERVICE_URL = new URL("http://127.0.0.1:" + closed.getLocalPort() + "/json");
		closed.close();
		// The task is set up again after the URL change, so the login's request goes to the closed
		// port.
		WebserviceManager.initializeJSONTask(app);
		((EditText) login.findViewById(R.id.editUsername)).setText("test");
		((EditText) login.findViewById(R.id.editPassword)).setText("test1234");
		login.findViewById(R.id.btnLogin).performClick();
		settle();
		assertEquals(app.getString(R.string.connection_error_connectionerror), latestMessage());

		WebserviceCallError[] errors = { WebserviceCallError.NoNetwork, WebserviceCallError.ConnectionError, WebserviceCallError.InvalidResult,
				WebserviceCallError.Timeout, WebserviceCallError.LoginFailed, WebserviceCallError.InternalError,
				WebserviceCallError.RemoteError("Holdet er fuldt.\nVælg et andet hold.") };
		String[] texts = { app.getString(R.string.connection_error_nonetwork), app.getString(R.string.connection_error_connectionerror),
				app.getString(R.string.connection_error_invalidresult), app.getString(R.string.connection_error_timeout),
				app.getString(R.string.login_wrong_username_or_password), app.getString(R.string.connection_error_internalerror),
				"Holdet er fuldt.\nVælg et andet hold." };
		// Both arrays must cover every ErrorType at the same index. If a type is added, this check
		// fails until its error and its text are added.
		assertEquals(WebserviceCallError.ErrorType.values().length, errors.length);
		for (int i = 0; i < errors.length; i++) {
			app.informUserOfError(login, errors[i]);
			// The error's toString names the failing case. The text is trimmed, so whitespace
			// around the dialog's message doesn't count; the remote text must come back exactly,
			// newline included.
			assertEquals(errors[i].toString(), texts[i], latestMessage().trim());
		}
	}

	/** The last dialog the screen showed (the finished login screen, never stopped here, shows its own). */
	private static AlertDialog latestDialogOf(Activity owner) {
		// Scans the shown dialogs from newest to oldest.
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		for (int i = shown.size() - 1; i >= 0; i--) {
			Context context = shown.get(i).getContext();
			// A dialog's context can be the activity wrapped in one or more ContextWrappers, so
			// base contexts are unwrapped until the owner or a context that is not a wrapper is
			// reached.
			while (context instanceof ContextWrapper && context != owner) {
				context = ((ContextWrapper) context).getBaseContext();
			}
			if (context == owner) {
				return (AlertDialog) shown.get(i);
			}
		}
		// No shown dialog belongs to the owner; the caller's isShowing then fails with a
		// NullPointerException.
		return null;
	}

	private static String latestMessage() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Fails when the newest alert has already closed, so the message of a stale dialog isn't
		// taken as the current one.
		assertTrue(dialog.isShowing());
		return shadowOf(dialog).getMessage().toString();
	}
}
