/*
 * Walks a new user through account creation from the login screen to the dashboard. It then checks
 * the saved profile, the partner id and the downloaded food articles, and shows that logging one
 * food lowers the dashboard's can-eat figure. Each screen is reached with followStarted from the
 * one before it. The activity results are passed back by hand from the signup form to the welcome
 * screen and then to login. Only after that are the requested sync run and the dashboard reached.
 */
package com.weltenex.modules.signup;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.widget.EditText;

import com.selrolor.tools.DateTools;
import com.weltenex.AppTestCase;
import com.weltenex.R;
import com.weltenex.activities.LoginActivity;
import com.weltenex.content.dindag.KostContent;
import com.weltenex.dashboard_swipe.SwipableDashboardActivity;
import com.weltenex.database.tables.TableFoodArticles;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A new user makes an account from the login screen, is logged in and reaches the dashboard. */
public class SignupTest extends AppTestCase {

	@Test
	public void newAccountLogsInAndReachesDashboard() throws Exception {
		LoginActivity login = launch(LoginActivity.class);
		login.findViewById(R.id.btnOpretBruger).performClick();
		Activity welcome = followStarted(login);
		// The assertion message is the activity's string form, so a failure names whatever screen
		// was started instead.
		assertTrue(String.valueOf(welcome), welcome instanceof SignupWelcomeActivity);

		// The code typed here is the only partner input this test gives before the partner id is
		// checked as 1 further down.
		type(welcome, R.id.editSignupCode, "AALBORG");
		screenshot(welcome, "signup_welcome");
		welcome.findViewById(R.id.btnNext).performClick();
		settle();
		Activity signup = followStarted(welcome);
		assertTrue(String.valueOf(signup), signup instanceof SignupActivity);

		type(signup, R.id.editFirstname, "Nina");
		type(signup, R.id.editLastname, "Nielsen");
		type(signup, R.id.editEmail, "nina@aalborg.example");
		type(signup, R.id.editEmail2, "nina@aalborg.example");
		type(signup, R.id.editPassword, "nina1234");
		type(signup, R.id.editPassword2, "nina1234");
		signup.findViewById(R.id.radioFemale).performClick();
		signup.findViewById(R.id.editBirthday).performClick();
		DatePickerDialog birthday = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePickerDialog months count from zero, so 4 is May: the birthday set is 20 May 1985.
		birthday.updateDate(1985, 4, 20);
		// Pressing the positive button makes the dialog hand its date to the form's listener;
		// idle() follows so any work posted from there runs before the next field is typed.
		birthday.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		type(signup, R.id.editHeight, "168");
		// The weight is typed with a decimal comma, so the form has to accept that notation for
		// submit to succeed.
		type(signup, R.id.editWeight, "64,5");
		signup.findViewById(R.id.radioSmokerNo).performClick();
		screenshot(signup, "signup");
		signup.findViewById(R.id.btnSignup).performClick();
		settle();
		// The form finishing after submit is the sign that every field passed.
		assertTrue(signup.isFinishing());

		// The results go back as Android hands them on.
		shadowOf(welcome).receiveResult(signup.getIntent(), shadowOf(signup).getResultCode(), shadowOf(signup).getResultIntent());
		// The welcome screen finishes as soon as it gets the signup result, so it in turn has a
		// result to hand back to login.
		assertTrue(welcome.isFinishing());
		shadowOf(login).receiveResult(welcome.getIntent(), shadowOf(welcome).getResultCode(), shadowOf(welcome).getResultIntent());
		settle();
		// The food table and dashboard checked below are read only after this requested sync has
		// been run.
		runRequestedSync();
		settle();
		Activity dashboard = followStarted(login);
		assertTrue(String.valueOf(dashboard), dashboard instanceof SwipableDashboardActivity);
		assertEquals("nina@aalborg.example", app.profileManager.getCurrentUsername());
		assertEquals("Nina", app.profileManager.getCurrentLoginProfile().firstname);
		assertEquals(1, app.getPartnerId());
		Cursor foods = app.getContentResolver().query(TableFoodArticles._CONTENT_URI, null, null, null, null);
		// At least one food article row must exist once sync has run.
		assertTrue(foods.getCount() > 0);
		foods.close();
		screenshot(dashboard, "signup_dashboard");

		// The partner's daily allowance, less the fields of a food eaten today (salmon: 2).
		assertEquals("24", ReflectionHelpers.getField(dashboard.findViewById(R.id.overview_can_eat_circle_inside), "headText"));
		// The entry is dated at Copenhagen midnight of today, so it counts toward today's total
		// whatever the time of the test run.
		app.content.din_dag.kost.addFoodEaten(app, KostContent.FoodArticleItem.fromId(app, 203, 1), DateTools.midnightTodayCopenhagen().getMillis(), 1, null);
		settle();
		// A fresh dashboard is launched so the circle is built from the new entry: 24 less 2 gives
		// 22.
		dashboard = launch(SwipableDashboardActivity.class);
		assertEquals("22", ReflectionHelpers.getField(dashboard.findViewById(R.id.overview_can_eat_circle_inside), "headText"));
	}

	/**
	 * setText fills the field directly, without key events, though any TextWatcher on the field
	 * still fires.
	 */
	private static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}
}
