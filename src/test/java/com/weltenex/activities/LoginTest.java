/*
 * Tests the login screen by typing into its EditTexts and clicking its buttons. The tests cover a
 * correct login reaching the dashboard, the messages for a wrong password, an empty username and a
 * missing network, a username passed in the intent, leaving by pressing back twice, and the
 * forgotten-password screen's two server answers. After a click that needs the server, each test
 * lets pending work finish through the base class's settle or idle before it checks the views, the
 * profile manager or the latest dialog.
 */
package com.weltenex.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;

import com.weltenex.AppTestCase;
import com.weltenex.R;
import com.weltenex.dashboard_swipe.SwipableDashboardActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LoginTest extends AppTestCase {
	@Test
	public void loginSyncsAndOpensDashboard() throws Exception {
		Activity next = loginAs("test", "test1234");
		assertTrue(String.valueOf(next), next instanceof SwipableDashboardActivity);
		screenshot(next, "dashboard");
	}

	@Test
	public void wrongPasswordEmptyEmailAndOfflineShowTheirMessages() throws Exception {
		LoginActivity login = launch(LoginActivity.class);
		((EditText) login.findViewById(R.id.editUsername)).setText("test");
		((EditText) login.findViewById(R.id.editPassword)).setText("forkert");
		login.findViewById(R.id.btnLogin).performClick();
		// The login needs the server's answer, so settle lets that work finish before the message
		// label and the password field are read.
		settle();
		assertEquals(app.getString(R.string.login_wrong_email_or_password), text(login, R.id.txtLabelMessage));
		// A refused login leaves the password field empty and sets no current user.
		assertEquals("", text(login, R.id.editPassword));
		assertFalse(app.profileManager.hasCurrentUser());

		((EditText) login.findViewById(R.id.editUsername)).setText("");
		((EditText) login.findViewById(R.id.editPassword)).setText("test1234");
		// No settle here: the empty username is refused before any request, so the message is
		// already set when performClick returns.
		login.findViewById(R.id.btnLogin).performClick();
		assertEquals(app.getString(R.string.login_email_password_required), text(login, R.id.txtLabelMessage));
		screenshot(login, "login_message");

		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, the login offers offline mode in an alert dialog instead of the
		// message label; the password typed in the step before is still in place.
		shadowOf(cm).setActiveNetworkInfo(null);
		((EditText) login.findViewById(R.id.editUsername)).setText("test");
		login.findViewById(R.id.btnLogin).performClick();
		assertEquals(app.getString(R.string.offline_mode_login_dialog_content), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void aGivenUsernameIsUsedBesideStoredAccounts() throws Exception {
		loginAs("test", "test1234");
		// Logging out keeps the stored account, so the username extra below must still bring up
		// the username field for a second user beside it.
		app.userLogout();
		LoginActivity login = launch(LoginActivity.class, new Intent(app, LoginActivity.class).putExtra("username", "mette"));
		assertEquals(View.VISIBLE, login.findViewById(R.id.editUsername).getVisibility());
		((EditText) login.findViewById(R.id.editPassword)).setText("mette1234");
		login.findViewById(R.id.btnLogin).performClick();
		settle();
		assertEquals("mette", app.profileManager.getCurrentUsername());
	}

	@Test
	public void backTwiceLeaves() throws Exception {
		LoginActivity login = launch(LoginActivity.class);
		// The first back press only warns with a toast that names the app; the second one, right
		// after, finishes the screen.
		login.onBackPressed();
		assertFalse(login.isFinishing());
		assertEquals(app.getString(R.string.tryk_tilbage_igen_for_at_g_ud_af_life, app.getString(R.string.app_name)), ShadowToast.getTextOfLatestToast());
		login.onBackPressed();
		assertTrue(login.isFinishing());
	}

	@Test
	public void forgottenPasswordRequestReachesServer() throws Exception {
		LoginActivity login = launch(LoginActivity.class);
		login.findViewById(R.id.txtForgotPassword).performClick();
		Activity forgot = followStarted(login);
		assertTrue(String.valueOf(forgot), forgot instanceof ForgotPasswordActivity);

		// An address the server doesn't know gives its message on the screen.
		((EditText) forgot.findViewById(R.id.editEmail)).setText("ukendt@mail.example");
		// An address the server doesn't know shows the server's own text in the message label.
		forgot.findViewById(R.id.btnSend).performClick();
		settle();
		assertEquals("Vi kender ikke den e-mailadresse", text(forgot, R.id.txtLabelMessage));

		((EditText) forgot.findViewById(R.id.editEmail)).setText("test@aalborg.example");
		forgot.findViewById(R.id.btnSend).performClick();
		settle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(String.valueOf(shadowOf(dialog).getMessage()), String.valueOf(shadowOf(dialog).getMessage()).contains("test@aalborg.example"));
		screenshot(forgot, "forgot_password");
		// Confirming the dialog that reports the sent mail closes the forgotten-password screen.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(forgot.isFinishing());
	}
}
