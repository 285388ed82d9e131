/*
 * Builds a settings screen for the email, notification and autologin toggles, the periodic sync
 * interval, an optional auto tracker entry and a button that wipes and reloads local content. The
 * email setting is kept in shared preferences under "settings_email" and mirrored to the web
 * service. A fetch runs on first open, responses are stored on the background parse step, and
 * parseResult then refreshes the screen through updateValues. The updatingValues flag keeps
 * programmatic toggle changes from sending email updates. Clearing content wipes local data and
 * caches, then resynchronizes the current account, or sends the user to login on failure.
 */
package com.weltenex.modules.settings;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.PeriodicSync;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ScrollView;
import android.widget.ToggleButton;

import com.weltenex.R;
import com.weltenex.config.ApplicationConfiguration;
import com.weltenex.content.UserAccountContent;
import com.weltenex.content.sync.SynchronizerHelper;
import com.weltenex.fragments.base.MFFragment;
import com.weltenex.providers.WelteNexContentProvider;
import com.weltenex.ui.MFButton;
import com.weltenex.ui.dialogs.MFDialog;
import com.weltenex.webservice.WebserviceCallError;
import com.weltenex.webservice.WebserviceCallback;
import com.weltenex.webservice.json.JSONTask;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AppSettingsFragment extends MFFragment implements View.OnClickListener, WebserviceCallback {

	public final static String AUTOTRACKER_OVERVIEW_CLASS = "AUTOTRACKER_OVERVIEW_CLASS";

	/**
	 * Key into ApplicationConfiguration whose value is an Activity class opened by the auto
	 * tracker button; without it the auto tracker box is hidden.
	 */
	public final static String AUTOTRACKER_SETTINGS_CLASS = "AUTOTRACKER_SETTINGS_CLASS";

	/**
	 * Stays null when nothing is configured, and then the button never gets this fragment as its
	 * click listener.
	 */
	Class autoTrackerSettingsClass = null;

	private ScrollView scrollView;

	// Values are shown on startup until web api responds
	private ToggleButton chkEmail, chkNotifications, chkAutologin;

	private View boxAutoTracker;

	private MFButton btnPeriodicSync, btnAutoTracker, btnClearContent;

	/**
	 * Request ids passed to the web service and handed back to getRequestObject and the parse
	 * callbacks to pick the request body and handling.
	 */
	private static final int JSON_ID_SETTINGS = 1;
	private static final int JSON_ID_SETTINGS_UPDATE = 2;

	/**
	 * True only while updateValues sets the toggles from stored values. The email listener checks
	 * it so that showing a stored value is not sent back to the server.
	 */
	private boolean updatingValues = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Inflated without a parent, and the root view is cast to a ScrollView.
		scrollView = (ScrollView) inflater.inflate(R.layout.fragment_settings_app, null);

		initializeViews();

		// The server is asked only while no email value has been stored yet. Until it answers,
		// updateValues shows the default of true.
		if (!hasSettingsStored())
			app.webservice.call(getActivity(), JSON_ID_SETTINGS, null, this);

		updateValues();

		return scrollView;
	}

	private void initializeViews() {

		chkEmail = (ToggleButton) scrollView.findViewById(R.id.chkEmail);
		chkNotifications = (ToggleButton) scrollView.findViewById(R.id.chkNotifications);
		chkAutologin = (ToggleButton) scrollView.findViewById(R.id.chkAutologin);
		btnPeriodicSync = (MFButton) scrollView.findViewById(R.id.btnPeriodicSync);
		btnClearContent = (MFButton) scrollView.findViewById(R.id.btnClearContent);

		btnPeriodicSync = (MFButton) scrollView.findViewById(R.id.btnPeriodicSync);
		btnClearContent = (MFButton) scrollView.findViewById(R.id.btnClearContent);
		btnPeriodicSync.setOnClickListener(this);
		btnClearContent.setOnClickListener(this);

		boxAutoTracker = (View) scrollView.findViewById(R.id.boxAutoTracker);
		btnAutoTracker = (MFButton) scrollView.findViewById(R.id.btnAutoTracker);

		autoTrackerSettingsClass = (Class) ApplicationConfiguration.get(AUTOTRACKER_SETTINGS_CLASS, null);

		if (autoTrackerSettingsClass != null)
			btnAutoTracker.setOnClickListener(this);
		else
			boxAutoTracker.setVisibility(View.GONE);

		chkEmail.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

				// The request body is built later in getRequestObject from chkEmail.isChecked(),
				// not from isChecked here.
				if (!updatingValues)
					app.webservice.call(getActivity(), JSON_ID_SETTINGS_UPDATE, null, AppSettingsFragment.this);
			}
		});

		chkNotifications.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Notifications and autologin are saved locally through profileManager only, with
				// no web request.
				app.profileManager.setNotificationsEnabled(isChecked);
			}
		});

		chkAutologin.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				app.profileManager.setAutologinEnabled(isChecked);
			}
		});

	}

	@Override
	public void onResume() {
		super.onResume();

		// Every resume re-reads the stored values and the registered sync period into the views.
		updateValues();
	}

	@Override
	public void onClick(View view) {
		// Not chained with the branches below, so the tests still run after the auto tracker
		// Activity is started.
		if (view.equals(btnAutoTracker)) {
			Intent autotrackerStart = new Intent(getActivity(), autoTrackerSettingsClass);
			startActivity(autotrackerStart);
		}

		// The button is disabled while a clear is running, and the isEnabled check drops taps that
		// arrive before it is enabled again.
		if (view == btnClearContent && btnClearContent.isEnabled()) {

			btnClearContent.setEnabled(false);

			// Connectivity is checked before anything is deleted, and the button is enabled again
			// right away when offline.
			if (!app.connectionManager.isConnected()) {
				MFDialog.showOKDialog(getActivity(), R.string.offline_mode_dialog_title,
						R.string.connection_error_nonetwork);
				btnClearContent.setEnabled(true);
				return;
			} else {
				app.logDebug("Settings: clearing database");
				// Clears the database, app resources, and then the image loader's disc and memory
				// caches, one after another.
				app.content.clearDatabase();

				app.logDebug("Settings: clearing resources");
				app.resources.clearResources();
				app.logDebug("Settings: clearing dics");
				ImageLoader.getInstance().clearDiscCache();
				app.logDebug("Settings: clearing mem");
				ImageLoader.getInstance().clearMemoryCache();

				app.logDebug("Settings: clearing done");

				// The title starts at 0 percent and is rewritten by each progress callback.
				final AlertDialog dialog = MFDialog.showInderminateProgressDialog(getActivity(), getString(
						R.string.login_dialog_fetching_data_title_percent_format, 0),
						getString(R.string.login_dialog_fetching_data_content), false);

				SynchronizerHelper.synchronizeData(getActivity(),
						app.profileManager.getCurrentUserAccount().account, false,
						new SynchronizerHelper.SynchronizeDataCallback() {

					@Override
					public void onSynchronizeDataStarted() {

					}

					@Override
					public void onSynchronizeDataProgress(int progress, int totalProgress) {
						// Integer percent, for example progress 3 of 12 gives 300 / 12 = 25.
						if (dialog.isShowing())
							dialog.setTitle(getString(
									R.string.login_dialog_fetching_data_title_percent_format,
									(progress * 100) / totalProgress));
					}

					@Override
					public void onSynchronizeDataComplete() {
						if (dialog.isShowing())
							dialog.dismiss();

						// If the connection was lost while syncing,
						// treat it as a failure and send the user to login
						if (!app.connectionManager.isConnected()) {
							app.logError("Synchronize disconnect didn't cause failure!");
							// Goes to the failure path, which wipes the database again, clears the
							// current account and routes to login after the dialog.
							onSynchronizeDataFailure();
						} else
							updateValues();

						btnClearContent.setEnabled(true);

					}

					@Override
					public void onSynchronizeDataFailure() {
						if (dialog.isShowing())
							dialog.dismiss();

						app.content.clearDatabase();
						app.profileManager.clearCurrentUserAccount();

						MFDialog.showOKDialog(getActivity(),
								getString(R.string.offline_mode_dialog_title),
								getString(R.string.offline_mode_during_reloading_content),
								new Runnable() {

							@Override
							public void run() {
								app.sendUserToLoginScreen(getActivity());
							}
						});

					}
				});
			}

		} else if (view == btnPeriodicSync) {
			// String resource ids. The dialog's "which" index reads this array, so the array order
			// is the order of the list.
			final int[] options = { R.string.settings_automatic_sync_every_hour,
					R.string.settings_automatic_sync_every_two_hours,
					R.string.settings_automatic_sync_every_six_hours,
					R.string.settings_automatic_sync_every_twelve_hours,
					R.string.settings_automatic_sync_every_day };

			CharSequence[] optionStrings = new CharSequence[options.length];
			for (int i = 0; i < options.length; i++)
				optionStrings[i] = getString(options[i]);

			MFDialog.showSingleChoiceDialog(getActivity(),
					getString(R.string.settings_automatic_sync),
					getSherlockActivity().getString(R.string.settings_automatic_sync_prompt),
					optionStrings, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					int selected = options[which];

					// Period in seconds, for example two hours gives 2 * 60 * 60 = 7200.
					long period = 0L;
					if (selected == R.string.settings_automatic_sync_every_five_minutes)
						period = 5 * 60L;
					else if (selected == R.string.settings_automatic_sync_every_hour)
						period = 60 * 60L;
					else if (selected == R.string.settings_automatic_sync_every_two_hours)
						period = 2 * 60 * 60L;
					else if (selected == R.string.settings_automatic_sync_every_six_hours)
						period = 6 * 60 * 60L;
					else if (selected == R.string.settings_automatic_sync_every_twelve_hours)
						period = 12 * 60 * 60L;
					else if (selected == R.string.settings_automatic_sync_every_day)
						period = 24 * 60 * 60L;

					SynchronizerHelper.setPeriodicSync(app, period);

					// Re-reads the registered syncs so the button shows the bucket that was
					// actually stored.
					updatePeriodicSyncValue();
				}
			});
		}
	}

	private boolean hasSettingsStored() {
		// storeSettings is only called from the parse step, so the key exists only after a server
		// response has been stored.
		return app.sharedPreferences().contains("settings_email");
	}

	private boolean retrieveEmail() {
		// Defaults to true when nothing is stored yet.
		return app.sharedPreferences().getBoolean("settings_email", true);
	}

	private void storeSettings(boolean email) {
		SharedPreferences.Editor editor = app.sharedPreferences().edit();
		editor.putBoolean("settings_email", email);
		// commit writes synchronously and returns only after the write, which is fine on the
		// background parse thread.
		editor.commit();
	}

	private void updateValues() {
		updatingValues = true;
		chkEmail.setChecked(retrieveEmail());
		chkNotifications.setChecked(app.profileManager.areNotificationsEnabled());
		chkAutologin.setChecked(app.profileManager.isAutologinEnabled());
		btnAutoTracker.setText(app.isAutoTrackerActive() ? getString(R.string.aktiveret)
				: getString(R.string.ikke_aktiveret));
		updatePeriodicSyncValue();
		updatingValues = false;
	}

	private void updatePeriodicSyncValue() {

		int textRes = getPeriodicSyncTextRes();

		// -1 means there is no current account, and the button then keeps its current text.
		if (textRes != -1)
			btnPeriodicSync.setText(textRes);
	}

	private int getPeriodicSyncTextRes() {

		UserAccountContent.UserAccount currentAccount = app.profileManager.getCurrentUserAccount();

		if (currentAccount == null)
			return -1;

		// Lists the periodic syncs registered for this account and the provider authority.
		List<PeriodicSync> syncEntries = ContentResolver.getPeriodicSyncs(currentAccount.account,
				WelteNexContentProvider.AUTHORITY);

		// Technically, we should check them all for the right period, but
		// we assume there is never more than 1 entry per account
		if (syncEntries.size() > 0) {

			PeriodicSync entry = syncEntries.get(0);

			// Each check is an upper bound, so a period is rounded up to the next listed interval.
			// For example, 10800 seconds (3 hours) falls past 7200 and shows the six hour text.
			if (entry.period <= 1 * 60 * 60)
				return R.string.settings_automatic_sync_every_hour;
			else if (entry.period <= 2 * 60 * 60)
				return R.string.settings_automatic_sync_every_two_hours;
			else if (entry.period <= 6 * 60 * 60)
				return R.string.settings_automatic_sync_every_six_hours;
			else if (entry.period <= 12 * 60 * 60)
				return R.string.settings_automatic_sync_every_twelve_hours;
			else if (entry.period <= 24 * 60 * 60)
				return R.string.settings_automatic_sync_every_day;

		}

		// Default value
		SynchronizerHelper.setPeriodicSync(app, 1 * 60 * 60L);
		// No entry, or one longer than a day: a one hour sync is registered and its text is
		// returned.
		return R.string.settings_automatic_sync_every_hour;
	}

	@Override
	public JSONObject getRequestObject(int id, Object tag) {
		// The update request carries the toggle's state at the time the request is built.
		if (id == JSON_ID_SETTINGS)
			return JSONTask.StandardRequest("settings");
		else if (id == JSON_ID_SETTINGS_UPDATE)
			return JSONTask.StandardRequest("settings", "email", chkEmail.isChecked());

		return null;
	}

	@Override
	public Object parseResultOnBackgroundThread(JSONObject resultObject, int id, Object tag) {

		// Both responses may carry "email". It is stored here, and updateValues reads it back in
		// parseResult.
		if (id == JSON_ID_SETTINGS || id == JSON_ID_SETTINGS_UPDATE) {
			if (resultObject.has("email")) {
				try {
					storeSettings(resultObject.getBoolean("email"));
				} catch (JSONException e) {
					// A non-boolean "email" value is logged, and the stored value stays as it was.
					app.logError(e);
				}
			}
		}

		return null;
	}

	@Override
	public void parseResult(JSONObject resultObject, Object processedObject, int id, Object tag) {
		// Runs with updatingValues set, so showing the server value does not start another update
		// request.
		updateValues();
	}

	@Override
	public void onError(WebserviceCallError error, int id, Object tag) {
		// Only reports the error. Shared preferences and the toggles are left unchanged.
		app.informUserOfError(getActivity(), error);
	}

}
