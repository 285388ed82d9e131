/*
 * Tests the settings screen's three tabs against local storage, the account's sync setup and the
 * test server. Profile tests save names, the smoker flag, the password and a picture and read them
 * back from the server profile. Goal tests check the goal and motivation choices and the weight
 * plan's BMI and time limits. App tests cover the sync period, email notifications, clearing local
 * content and logout. Helpers read the latest alert dialog and press its buttons, and pick an item
 * of a single-choice dialog by its text.
 */
package com.weltenex.modules.settings;

import android.accounts.Account;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.PeriodicSync;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.weltenex.AppTestCase;
import com.weltenex.R;
import com.weltenex.activities.LoginActivity;
import com.selrolor.media.ImageCropperActivity;
import com.weltenex.auth.ProfileManager;
import com.weltenex.dashboard_swipe.SwipableDashboardActivity;
import com.weltenex.database.tables.TableFoodArticles;
import com.weltenex.database.tables.TableHelpTexts;
import com.weltenex.providers.WelteNexContentProvider;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.time.Duration;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SettingsTest extends AppTestCase {
	/**
	 * Tab positions passed to getTab when opening settings.
	 */
	private static final int TAB_APP = 0;
	private static final int TAB_PROFILE = 1;
	private static final int TAB_GOAL = 2;

	private SettingsActivity openSettings(int tab) {
		SettingsActivity settings = launch(SettingsActivity.class);
		settings.getTab(tab).select();
		// Advances the main looper's clock by a second so that work posted with a delay after the
		// tab switch runs before the test goes on.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		settle();
		return settings;
	}

	/** Stands in for a gallery app's provider: the file path of its one picture in the _data column. */
	public static class GalleryProvider extends ContentProvider {
		/**
		 * Static because Robolectric creates the provider itself; the test sets the file before
		 * the picker result arrives.
		 */
		static File picture;

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			// Every query, whatever the uri or projection, returns one row holding the picture's
			// path in the _data column.
			MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
			cursor.addRow(new Object[] { picture.getAbsolutePath() });
			return cursor;
		}

		@Override
		public String getType(Uri uri) {
			return "image/jpeg";
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			return 0;
		}
	}

	private int rows(Uri table) {
		// A null projection queries all columns; only the row count is kept, and the cursor is
		// closed.
		Cursor c = app.getContentResolver().query(table, null, null, null, null);
		int count = c.getCount();
		c.close();
		return count;
	}

	private static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static String message(AlertDialog dialog) {
		// String.valueOf turns a missing message into "null" instead of throwing, so the assertion
		// reports a mismatch.
		return String.valueOf(shadowOf(dialog).getMessage());
	}

	private void press(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		settle();
	}

	private static ListView findList(View view) {
		// Depth-first search that returns the first ListView found, or null when the tree has
		// none.
		if (view instanceof ListView) {
			return (ListView) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				ListView list = findList(((ViewGroup) view).getChildAt(i));
				if (list != null) {
					return list;
				}
			}
		}
		return null;
	}

	/** Picks the item with the given text in the latest single-choice dialog. */
	private void pick(String item) {
		ListView list = findList(dialog().getWindow().getDecorView());
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (item.equals(String.valueOf(list.getAdapter().getItem(i)))) {
				// Clicks by adapter position and passes the position as the id too.
				list.performItemClick(null, i, i);
				settle();
				return;
			}
		}
		// No matching item fails the test and names the missing text.
		throw new AssertionError("No item " + item);
	}

	private static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	private JSONObject serverProfile(String user, String password) throws Exception {
		return serverCall(user, password, "loginProfile");
	}

	@Test
	public void savedNamesAndSmokerReachTheServerAndShowAfterRestart() throws Exception {
		loginAs("test", "test1234");
		SettingsActivity settings = openSettings(TAB_PROFILE);
		type(settings, R.id.editFirstname, "Tina");
		type(settings, R.id.editLastname, "Toft");
		settings.findViewById(R.id.radioButtonRygerJa).performClick();
		settings.findViewById(R.id.btnSaveProfileData).performClick();
		settle();
		assertEquals(settings.getString(R.string.settings_profile_data_saved), message(dialog()));
		JSONObject profile = serverProfile("test", "test1234");
		assertEquals("Tina", profile.getString("firstname"));
		assertEquals("Toft", profile.getString("lastname"));
		assertTrue(profile.getBoolean("smoking"));

		// A restart reads the stored account again.
		app.profileManager = new ProfileManager(app);
		settings = openSettings(TAB_PROFILE);
		screenshot(settings, "settings-profile");
		assertEquals("Tina", text(settings, R.id.editFirstname));
		assertEquals("Toft", text(settings, R.id.editLastname));
		assertTrue(((CompoundButton) settings.findViewById(R.id.radioButtonRygerJa)).isChecked());
		assertFalse(((CompoundButton) settings.findViewById(R.id.radioButtonRygerNej)).isChecked());
	}

	@Test
	public void oneLetterFirstNameIsRefused() throws Exception {
		loginAs("test", "test1234");
		SettingsActivity settings = openSettings(TAB_PROFILE);
		type(settings, R.id.editFirstname, "T");
		settings.findViewById(R.id.btnSaveProfileData).performClick();
		settle();
		assertEquals(settings.getString(R.string.settings_profile_firstname_invalid), message(dialog()));
		// The refused name never reaches the server.
		assertFalse("T".equals(serverProfile("test", "test1234").getString("firstname")));
	}

	private void changePassword(SettingsActivity settings, String oldPassword, String newPassword) {
		settings.findViewById(R.id.btnChangePassword).performClick();
		settle();
		AlertDialog dialog = dialog();
		((EditText) dialog.findViewById(R.id.editOldPassword)).setText(oldPassword);
		((EditText) dialog.findViewById(R.id.editNewPassword)).setText(newPassword);
		((EditText) dialog.findViewById(R.id.editNewPassword2)).setText(newPassword);
		press(dialog, DialogInterface.BUTTON_POSITIVE);
	}

	@Test
	public void changedPasswordLetsTheUserLogInAndAWrongOldOneIsRefused() throws Exception {
		loginAs("mette", "mette1234");
		SettingsActivity settings = openSettings(TAB_PROFILE);
		changePassword(settings, "forkert", "hemmelig42");
		assertEquals(settings.getString(R.string.settings_profile_change_password_old_password_wrong), message(dialog()));
		// After the refused change the old password still logs in on the server.
		assertEquals("mette", serverProfile("mette", "mette1234").getString("name"));

		changePassword(settings, "mette1234", "hemmelig42");
		assertEquals(settings.getString(R.string.settings_profile_change_password_success), message(dialog()));
		// After logout, logging in with the new password must reach the dashboard.
		app.userLogout();
		settle();
		Activity next = loginAs("mette", "hemmelig42");
		assertTrue(String.valueOf(next), next instanceof SwipableDashboardActivity);
	}

	@Test
	public void newGoalAndMotivationAreSaved() throws Exception {
		loginAs("test", "test1234");
		SettingsActivity settings = openSettings(TAB_GOAL);
		Spinner goals = (Spinner) settings.findViewById(R.id.spinnerGoal);
		// Spinner position 2 is saved on the server as goal 3, and motivation position 2 likewise
		// as 3.
		goals.setSelection(2);
		settle();
		assertEquals("Få mere energi", goals.getSelectedItem().toString());
		settings.findViewById(R.id.btnSaveGoal).performClick();
		settle();
		// Saving a goal first asks for confirmation, and the positive button accepts.
		press(dialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals(settings.getString(R.string.settings_goal_saved), message(dialog()));

		((Spinner) settings.findViewById(R.id.spinnerMotivation)).setSelection(2);
		settle();
		settings.findViewById(R.id.btnSaveMotivation).performClick();
		settle();
		assertEquals(settings.getString(R.string.settings_motivation_saved), message(dialog()));
		screenshot(settings, "settings-goal");
		JSONObject profile = serverProfile("test", "test1234");
		assertEquals(3, profile.getInt("goal"));
		assertEquals(3, profile.getInt("motivation"));
	}

	private void saveGoal(SettingsActivity settings, String desiredWeight, String weeks) {
		type(settings, R.id.editDesiredWeight, desiredWeight);
		type(settings, R.id.editDesiredTimeperiod, weeks);
		settings.findViewById(R.id.btnSaveGoal).performClick();
		settle();
		press(dialog(), DialogInterface.BUTTON_POSITIVE);
	}

	@Test
	public void weightPlanKeepsToTheBmiLimits() throws Exception {
		// 82 kg at 180 cm: BMI 20-25 is 64.8-81 kg.
		loginAs("test", "test1234");
		SettingsActivity settings = openSettings(TAB_GOAL);
		assertEquals("Tabe mig", ((Spinner) settings.findViewById(R.id.spinnerGoal)).getSelectedItem().toString());
		assertEquals(View.VISIBLE, settings.findViewById(R.id.weightDetailsLayout).getVisibility());
		// Worked: 20 × 1.8² = 64.8 and 25 × 1.8² = 81.
		assertEquals("64.8 - 81 kg", text(settings, R.id.txtIndicativeWeight));

		// 60 kg is below the lower limit, so it is refused and the field is reset to 64.8.
		saveGoal(settings, "60", "6");
		assertEquals(settings.getString(R.string.settings_goal_desired_weight_wrong), message(dialog()));
		assertEquals("64.8", text(settings, R.id.editDesiredWeight));

		// Losing 4 kg takes 4 to 8 weeks.
		saveGoal(settings, "78", "20");
		// 20 weeks is above the range, so the field is set to its upper bound of 8.
		assertEquals(settings.getString(R.string.settings_goal_desired_timeperiod_too_long), message(dialog()));
		assertEquals("8", text(settings, R.id.editDesiredTimeperiod));
		// The refused plan is not saved; the server keeps its earlier timeframe of 12.
		assertEquals(12, serverProfile("test", "test1234").getInt("timeframe"));

		// 78 kg in 6 weeks lies inside both limits and is saved.
		saveGoal(settings, "78", "6");
		assertEquals(settings.getString(R.string.settings_goal_saved), message(dialog()));
		JSONObject profile = serverProfile("test", "test1234");
		assertEquals(78.0, profile.getDouble("desired_weight"), 0.01);
		assertEquals(6, profile.getInt("timeframe"));
	}

	@Test
	public void newSyncPeriodIsTheAccountsPeriodicSync() throws Exception {
		loginAs("test", "test1234");
		SettingsActivity settings = openSettings(TAB_APP);
		settings.findViewById(R.id.btnPeriodicSync).performClick();
		settle();
		pick(settings.getString(R.string.settings_automatic_sync_every_six_hours));
		screenshot(settings, "settings-app");
		Account account = app.profileManager.getCurrentUserAccount().account;
		List<PeriodicSync> syncs = ContentResolver.getPeriodicSyncs(account, WelteNexContentProvider.AUTHORITY);
		assertEquals(1, syncs.size());
		// PeriodicSync periods are in seconds: 6 × 60 × 60 = 21600.
		assertEquals(6 * 60 * 60L, syncs.get(0).period);
		assertEquals(settings.getString(R.string.settings_automatic_sync_every_six_hours), text(settings, R.id.btnPeriodicSync));
	}

	@Test
	public void emailNotificationsToggleReachesTheServer() throws Exception {
		loginAs("test", "test1234");
		SettingsActivity settings = openSettings(TAB_APP);
		CompoundButton email = (CompoundButton) settings.findViewById(R.id.chkEmail);
		assertTrue(email.isChecked());
		email.performClick();
		settle();
		// The toggle reaches the server at once, without a save button.
		assertFalse(serverCall("test", "test1234", "settings").getBoolean("email"));
		assertFalse(email.isChecked());
	}

	@Test
	public void pictureFromAFileIsCroppedAndUploaded() throws Exception {
		loginAs("test", "test1234");
		GalleryProvider.picture = new File(app.getCacheDir(), "ferie.jpg");
		// A plain 400x300 JPEG is written to the cache as the gallery's picture.
		Bitmap photo = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
		photo.eraseColor(Color.rgb(40, 120, 200));
		FileOutputStream out = new FileOutputStream(GalleryProvider.picture);
		photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		// Registers the provider under the authority "gallery", which the chooser's result uri
		// below points at.
		Robolectric.setupContentProvider(GalleryProvider.class, "gallery");

		SettingsActivity settings = openSettings(TAB_PROFILE);
		settings.findViewById(R.id.btnProfilePicture).performClick();
		settle();
		pick(settings.getString(R.string.settings_change_profile_picture_choose_from_gallery));
		Intent chooser = shadowOf(settings).getNextStartedActivityForResult().intent;
		// The chooser's result is delivered by hand, with a uri served by the gallery provider.
		shadowOf(settings).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://gallery/images/1")));
		settle();
		Activity cropper = followStarted(settings);
		assertTrue(String.valueOf(cropper), cropper instanceof ImageCropperActivity);
		screenshot(cropper, "settings-picture-crop");
		cropper.findViewById(R.id.btnImageCropperCrop).performClick();
		settle();

		String url = serverProfile("test", "test1234").getString("image_url");
		assertTrue(url, url.contains("/images/1001.jpg"));
		Bitmap uploaded = BitmapFactory.decodeStream(new URL(url).openStream());
		// The frame keeps 16:19, so the part cut from the 400x300 picture is its full height.
		assertEquals(300, uploaded.getHeight(), 2);
		// 300 × 16 / 19 is 252 in integer math; the tolerance of 2 allows for rounding in the
		// crop.
		assertEquals(300 * 16 / 19, uploaded.getWidth(), 2);
	}

	@Test
	public void clearContentEmptiesAndRefillsTheLocalData() throws Exception {
		loginAs("test", "test1234");
		assertTrue(rows(TableFoodArticles._CONTENT_URI) > 0);
		SettingsActivity settings = openSettings(TAB_APP);
		settings.findViewById(R.id.btnClearContent).performClick();
		settle();
		assertEquals(0, rows(TableFoodArticles._CONTENT_URI));
		assertEquals(0, rows(TableHelpTexts._CONTENT_URI));
		// A sync must fill both tables again.
		assertTrue(runRequestedSync());
		assertTrue(rows(TableFoodArticles._CONTENT_URI) > 0);
		assertTrue(rows(TableHelpTexts._CONTENT_URI) > 0);
		// Once the refill is done, no dialog is still showing and the button can be used again.
		assertFalse(dialog().isShowing());
		assertTrue(settings.findViewById(R.id.btnClearContent).isEnabled());
	}

	@Test
	public void logoutReturnsToTheLoginScreen() throws Exception {
		loginAs("test", "test1234");
		SettingsActivity settings = openSettings(TAB_APP);
		assertTrue(clickMenuItem(settings, R.id.settings_logout));
		Activity next = followStarted(settings);
		assertTrue(String.valueOf(next), next instanceof LoginActivity);
		// Logout leaves no current account.
		assertNull(app.profileManager.getCurrentUserAccount());
	}
}
