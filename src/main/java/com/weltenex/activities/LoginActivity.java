/*
 * Shows a login screen that takes a username and a password and signs the user in. The username
 * comes either from a text field or from a spinner of accounts already stored in the Android
 * AccountManager. On submit, the password is SHA-1 hashed and passed to the profile manager's
 * login. On success, the user's data is synchronized behind a progress dialog, then the dashboard
 * or an intro screen opens and this activity finishes. Signup runs as a child activity for result,
 * and a returned username and hashed password go through the same login-and-sync path. Hints and
 * error texts follow the configured credential kind (email, username or both).
 */
package com.weltenex.activities;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.weltenex.WelteNexApplication;
import com.weltenex.R;
import com.weltenex.activities.base.MFActivity;
import com.weltenex.auth.AccountAuthenticator;
import com.weltenex.auth.ProfileManager;
import com.weltenex.config.ApplicationConfiguration;
import com.weltenex.content.SignupContent;
import com.weltenex.content.UserAccountContent;
import com.weltenex.content.sync.SynchronizerHelper;
import com.weltenex.introguide.IntroActivity;
import com.weltenex.modules.signup.MinimalSignupActivity;
import com.weltenex.modules.signup.SignupActivity;
import com.weltenex.modules.signup.SignupWelcomeActivity;
import com.weltenex.ui.MFButton;
import com.weltenex.ui.MFEditText;
import com.weltenex.ui.MFTextView;
import com.weltenex.ui.dialogs.MFDialog;
import com.weltenex.webservice.WebserviceCallError;
import com.selrolor.tools.StringTools;

public class LoginActivity extends MFActivity {

	/**
	 * Both switches are read through ApplicationConfiguration and default to false when unset, so
	 * the full signup activity and a direct dashboard launch are used unless they are enabled.
	 */
	public static final String CONFIG_USE_MINIMAL_SIGNUP = "login.use_minimal_signup";
	public static final String CONFIG_USE_INTRO_SCREEN = "login.shoot.intro.screen";
	/**
	 * Keys for the extras a signup activity must put in its result; onActivityResult logs in only
	 * when both the username and the hashed password are present.
	 */
	public static final String EXTRA_USERNAME = "username";
	public static final String EXTRA_HASHED_PASSWORD = "hashedPassword";
	public static final String EXTRA_AUTHTOKEN_TYPE = "auth_token_type";
	/**
	 * Every signup launch uses this one request code, so onActivityResult can recognise any
	 * returning signup screen.
	 */
	private static final int REQUEST_SIGNUP = 1;
	private static boolean useMinimalSignup() {
		return ApplicationConfiguration.getBoolean(CONFIG_USE_MINIMAL_SIGNUP, false);
	}
	private static boolean useIntroScreen() {
		return ApplicationConfiguration.getBoolean(CONFIG_USE_INTRO_SCREEN, false);
	}

	/**
	 * Read once in onCreate before the widgets are set up, because the hints, the error texts and
	 * the spinner's create-new label all switch on it.
	 */
	private ProfileManager.LoginCredentials mLoginCredentials;

	private MFEditText editUsername, editPassword;
	private Spinner spinnerUsername;
	private View spinnerUsernameLayout;
	private MFButton btnLogin;
	private MFButton btnOpretBruger;
	private MFTextView txtLabelMessage, txtForgotPassword;
	private View controlLayout;
	private ImageView imgLogoHideAutomatically;

	/**
	 * Set by the first back press and cleared in onPause, so exiting takes two presses while the
	 * screen stays in the foreground.
	 */
	boolean backPressed = false;
	/**
	 * When true, checkForExistingAccounts shows the text field even if stored accounts exist.
	 */
	boolean forceUseEditUsername = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Set before the base onCreate runs, so the base activity already sees this screen as not
		// needing a logged-in user.
		setActivityRequiresLogin(false);
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_login);

		mLoginCredentials = ProfileManager.getLoginCredentials();

		initializeWidgets();
		checkForExistingAccounts();

		// A caller-supplied username extra (the same key as EXTRA_USERNAME) pins the username. The
		// field is filled, disabled and made visible, which overrides a spinner that
		// checkForExistingAccounts may have just shown.
		if (getIntent() != null) {
			app.logDebug("LoginActivity.intent: %s, extras: %s", getIntent(), getIntent().getExtras());
			if (getIntent().hasExtra("username")) {
				editUsername.setText(getIntent().getStringExtra("username"));
				editUsername.setEnabled(false);
				forceUseEditUsername = true;
				switchEditTextSpinner(true/* show EditText */);
			}
		}
	}

	@Override
	protected void onStart() {
		app.logDebug("LoginActivity.active := true");
		super.onStart();
		editUsername.requestFocus();
		// Connectivity is checked each time the screen becomes visible, so the offline dialog
		// appears at once instead of on the first login attempt.
		if (!app.connectionManager.isConnected()) {
			showLostNetworkDialog();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		backPressed = false;
	}

	@Override
	protected void onStop() {
		app.logDebug("LoginActivity.active := false");
		super.onStop();
	}

	/**
	 * The logo, control layout, signup button and forgot-password text are null-checked because
	 * the layout may leave them out; the other views are used without checks.
	 */
	private void initializeWidgets() {
		imgLogoHideAutomatically = (ImageView) findViewById(R.id.imgLogoHideAutomatically);
		controlLayout = findViewById(R.id.controlLayout);

		editUsername = (MFEditText) findViewById(R.id.editUsername);
		spinnerUsername = (Spinner) findViewById(R.id.spinnerUsername);
		spinnerUsernameLayout = findViewById(R.id.spinnerUsernameLayout);
		editPassword = (MFEditText) findViewById(R.id.editPassword);
		btnLogin = (MFButton) findViewById(R.id.btnLogin);
		btnOpretBruger = (MFButton) findViewById(R.id.btnOpretBruger);
		txtLabelMessage = (MFTextView) findViewById(R.id.txtLabelMessage);
		txtForgotPassword = (MFTextView) findViewById(R.id.txtForgotPassword);

		if (imgLogoHideAutomatically != null && controlLayout != null) {
			controlLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				private int initialLogoHeight = -1;

				@Override
				public void onGlobalLayout() {
					// Remember the logo height from the first layout pass
					if (initialLogoHeight == -1) {
						initialLogoHeight = imgLogoHideAutomatically.getHeight();
					}
				}
			});
		}

		// The hint tells the user which kind of identifier the server accepts.
		switch (mLoginCredentials) {
			case Email:
				editUsername.setHint(R.string.login_enter_email);
				break;
			case Username:
				editUsername.setHint(R.string.login_enter_username);
				break;
			case Both:
				editUsername.setHint(R.string.login_enter_email_or_username);
				break;
		}
		editUsername.setImeOptions(EditorInfo.IME_ACTION_NEXT);
		// Prefills the current username when one is known; if the spinner is shown later, this
		// field is hidden and its text is ignored.
		String username = app.profileManager.getCurrentUsername();
		if (username != null) {
			editUsername.setText(username);
		}

		editPassword.setImeOptions(EditorInfo.IME_ACTION_DONE);
		// Any editor action on the password field submits the login, not only DONE.
		editPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				loginButton();
				return true;
            }
		});
		editPassword.setTransformationMethod(new PasswordTransformationMethod());

		// Only the trailing create-new entry reacts to selection: it swaps to an empty, focused
		// text field. An existing account just stays selected and is read in loginButton.
		spinnerUsername.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
				SpinnerUsernameObject obj = (SpinnerUsernameObject)adapterView.getItemAtPosition(i);
				if (obj.isCreateNew) {
					switchEditTextSpinner(true/* show EditText */);
					editUsername.setText("");
					editUsername.requestFocus();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {
			}
		});

		btnLogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				loginButton();
			}
		});
		// Offline, signup is refused with a dialog. With signup codes enabled, the welcome
		// activity starts. Otherwise the button is disabled while the signup questions are ensured
		// and re-enabled in both callbacks, so it cannot be tapped again during the fetch.
		if (btnOpretBruger != null) {
			btnOpretBruger.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (!app.connectionManager.isConnected()) {
						MFDialog.showOKDialog(LoginActivity.this, R.string.offline_mode_dialog_title,
								R.string.offline_mode_signup_dialog_content);
					} else if (SignupWelcomeActivity.useSignupCode()) {
						Intent i = new Intent(LoginActivity.this, SignupWelcomeActivity.class);
						startActivityForResult(i, REQUEST_SIGNUP);
					} else {
						btnOpretBruger.setEnabled(false);
						app.content.signup.ensureSignupQuestionsExistWithProgressDialog(LoginActivity.this, null,
								new SignupContent.EnsureSignupQuestionsExistCallback() {
							@Override
							public void signupQuestionsExist() {
								Intent i;
								// The minimal or the full signup is chosen by configuration; both
								// return through REQUEST_SIGNUP.
								if (LoginActivity.useMinimalSignup()) {
									i = new Intent(LoginActivity.this, MinimalSignupActivity.class);
								} else {
									i = new Intent(LoginActivity.this, SignupActivity.class);
								}
								startActivityForResult(i, REQUEST_SIGNUP);

								if (btnOpretBruger != null) {
									btnOpretBruger.setEnabled(true);
								}
							}

							@Override
							public void errorRetrievingSignupQuestions(WebserviceCallError error) {
								app.informUserOfError(LoginActivity.this, error);

								if (btnOpretBruger != null) {
									btnOpretBruger.setEnabled(true);
								}
							}
						});
					}
				}
			});
		}
		if (txtForgotPassword != null) {
			txtForgotPassword.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					startActivity(new Intent(LoginActivity.this, ForgotPasswordActivity.class));
				}
			});
		}
	}

	/**
	 * Builds the spinner entries: one per stored account of this app's type, plus a final
	 * create-new entry, so the array is one longer than the account list. For example, accounts
	 * [a, b] with b last used give [a, b, new] and start position 1. With no accounts, or with the
	 * field forced, the text field is shown instead.
	 */
	private void checkForExistingAccounts() {
		AccountManager am = AccountManager.get(this);
		Account[] accounts = am.getAccountsByType(AccountAuthenticator.ACCOUNT_TYPE);
		if (forceUseEditUsername || accounts.length == 0) {
			switchEditTextSpinner(true/* show EditText */);
		} else {
			String lastUsername = app.profileManager.getLatestUsedUsername();
			int startPosition = 0;
			SpinnerUsernameObject[] objects = new SpinnerUsernameObject[accounts.length + 1];
			for (int i = 0; i < accounts.length; i++) {
				objects[i] = new SpinnerUsernameObject(accounts[i]);
				// If no account matches the last used name, position 0, the first account, stays
				// selected.
				if (accounts[i].name.equals(lastUsername)) {
					startPosition = i;
				}
			}
			objects[objects.length - 1] = SpinnerUsernameObject.createNew(this, mLoginCredentials);
			switchEditTextSpinner(false/* show Spinner */);
			ArrayAdapter<SpinnerUsernameObject> adapterUsername = new ArrayAdapter<SpinnerUsernameObject>(
					this, R.layout.spinneritem_simple, R.id.txt, objects);
			adapterUsername.setDropDownViewResource(R.layout.spinneritem_simple_dropdown);
			spinnerUsername.setAdapter(adapterUsername);
			spinnerUsername.setSelection(startPosition);
		}
	}

	/**
	 * The username is read from whichever control is visible. Field text is trimmed, and spinner
	 * names are taken as stored. An empty username or password shows a credential-specific message
	 * and stops.
	 */
	private void loginButton() {
		txtLabelMessage.setText("");
		String password = editPassword.getText().toString();
		final String username;
		if (editUsername.getVisibility() == View.VISIBLE) {
			username = editUsername.getText().toString().trim();
		} else {
			username = ((SpinnerUsernameObject)spinnerUsername.getSelectedItem()).username;
		}

		if (username.length() == 0 || password.length() == 0) {
			int resId = 0;
			switch (mLoginCredentials) {
				case Email:
					resId = R.string.login_email_password_required;
					break;
				case Username:
					resId = R.string.login_username_password_required;
					break;
				case Both:
					resId = R.string.login_email_or_username_password_required;
					break;
			}
			txtLabelMessage.setText(resId);
		}
		else {
			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(editUsername.getWindowToken(), 0);
			imm.hideSoftInputFromWindow(editPassword.getWindowToken(), 0);

			// Only the hash is passed on. Signup results also deliver an already hashed password,
			// so both paths call loginAndRetrieveContent with the same form.
			final String hashedPassword = StringTools.SHA1(password);
			loginAndRetrieveContent(username, hashedPassword, false);
		}
	}

	/**
	 * Runs in two stages, each behind its own progress dialog: login, then data sync for the
	 * returned account. If the login dialog is already gone when success arrives, the new session
	 * is cleared instead of continuing. After login, being offline or a sync failure also clears
	 * the current user account.
	 */
	private void loginAndRetrieveContent(final String username, final String hashedPassword, final boolean loginFromSignup) {
		if (!app.connectionManager.isConnected()) {
			showLostNetworkDialog();
		} else {
			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(editPassword.getWindowToken(), 0);
			final AlertDialog loginDialog = MFDialog.showInderminateProgressDialog(this, null, getString(R.string.logger_ind_vent_venligst));
			app.profileManager.login(username, hashedPassword, new ProfileManager.LoginCallback() {
				@Override
				public void loginSuccess(UserAccountContent.UserAccount userAccount) {
					if (!loginDialog.isShowing()) {
						// The progress dialog is gone, so only log out again
						app.profileManager.clearCurrentUserAccount();
					} else {
						loginDialog.dismiss();
						if (!app.connectionManager.isConnected()) {
							app.profileManager.clearCurrentUserAccount();
							onLostNetworkConnection();
						} else {
							final AlertDialog contentDialog = MFDialog.showInderminateProgressDialog(
									LoginActivity.this,
									getString(R.string.login_dialog_fetching_data_title_percent_format, 0),
									getString(R.string.login_dialog_fetching_data_content),
									false);
							SynchronizerHelper.synchronizeData(
									LoginActivity.this, userAccount.account, false,
									new SynchronizerHelper.SynchronizeDataCallback() {

								@Override
								public void onSynchronizeDataStarted() {
								}

								@Override
								public void onSynchronizeDataProgress(int progress, int total) {
									if (contentDialog.isShowing()) {
										if (app.connectionManager.isConnected()) {
											// The title shows an integer percentage: progress 3 of
											// total 8 gives 3*100/8 = 37.
											contentDialog.setTitle(getString(R.string.login_dialog_fetching_data_title_percent_format, progress * 100/total));
										} else {
											// Losing the network mid-sync closes the dialog, and
											// any later progress is ignored because the dialog is
											// no longer showing.
											contentDialog.dismiss();
											onLostNetworkConnection();
										}
									}
								}

								@Override
								public void onSynchronizeDataComplete() {
									if (contentDialog.isShowing()) {
										contentDialog.dismiss();
									}
									// A sync that completes while offline is handled as a failure,
									// which also clears the account.
									if (!app.connectionManager.isConnected()) {
										app.logError("Synchronize disconnect didn't cause failure!");
										onSynchronizeDataFailure();
									} else {
										// Resources are reloaded before the next activity starts.
										// The intro screen always gets the loginSuccess extra; the
										// dashboard gets it only when the login did not come from
										// signup. This activity then finishes.
										app.resources.reload();

										if (useIntroScreen()) {
											Intent introIntent = new Intent(LoginActivity.this, IntroActivity.class);
											introIntent.putExtra("loginSuccess", true);
											startActivity(introIntent);
										} else {
											Intent i = new Intent(LoginActivity.this, WelteNexApplication.getDashboardActivityClass());
											if (!loginFromSignup) {
												i.putExtra("loginSuccess", true);
											}
											startActivity(i);
										}
										finish();
									}
								}

								@Override
								public void onSynchronizeDataFailure() {
									if (contentDialog.isShowing()) {
										contentDialog.dismiss();
									}

									// The session is dropped whether the cause is network loss or
									// another error, so the user stays on this screen logged out.
									app.profileManager.clearCurrentUserAccount();

									if (!app.connectionManager.isConnected()) {
										onLostNetworkConnection();
									} else {
										app.informUserOfError(LoginActivity.this, WebserviceCallError.ConnectionError);
									}
								}
								});
						}
					}
				}

				@Override
				public void loginError(WebserviceCallError error) {
					if (loginDialog.isShowing()) {
						loginDialog.dismiss();
					}

					// Only LoginFailed shows inline text and clears the password field. Other
					// errors take the lost-network path when offline, or the app's general error
					// display otherwise.
					if (error == WebserviceCallError.LoginFailed) {
						int resId = 0;
						switch (mLoginCredentials) {
						case Email:
							resId = R.string.login_wrong_email_or_password;
							break;
						case Username:
							resId = R.string.login_wrong_username_or_password;
							break;
						case Both:
							resId = R.string.login_wrong_email_username_or_password;
							break;
						}
						txtLabelMessage.setText(resId);
						editPassword.setText("");
					}
					else {
						if (!app.connectionManager.isConnected()) {
							onLostNetworkConnection();
						} else {
							app.informUserOfError(LoginActivity.this, error);
						}
					}
				}
			});
		}
	}

	/**
	 * Exactly one of the text field and the spinner (with its wrapper layout) is visible, and
	 * loginButton uses the field's visibility to decide where the username comes from.
	 */
	private void switchEditTextSpinner(boolean useEditText) {
		editUsername.setVisibility(useEditText ? View.VISIBLE : View.GONE);
		spinnerUsername.setVisibility(useEditText ? View.GONE : View.VISIBLE);
		spinnerUsernameLayout.setVisibility(!useEditText ? View.VISIBLE : View.GONE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Logs in only after a successful signup that returned both extras; a cancelled signup
		// leaves the screen as it is. The true flag keeps the loginSuccess extra off the dashboard
		// intent.
		if (requestCode == REQUEST_SIGNUP && resultCode == RESULT_OK && data != null &&
				data.hasExtra(EXTRA_USERNAME) && data.hasExtra(EXTRA_HASHED_PASSWORD)) {
			String username = data.getStringExtra(EXTRA_USERNAME);
			String hashedPassword = data.getStringExtra(EXTRA_HASHED_PASSWORD);
			loginAndRetrieveContent(username, hashedPassword, true);
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected MFDialog getLostNetworkDialog() {
		// Replaces the base activity's lost-network dialog with login-specific text.
		return MFDialog.showOKDialog(this, R.string.offline_mode_dialog_title,
				R.string.offline_mode_login_dialog_content);
	}

	@Override
	public String getNameForStatistics() {
		// Fixed name under which this screen is reported to statistics.
		return "Login";
	}

	@Override
	public void onBackPressed() {
		// With LOCK_PHONE_TO_APP set, back presses are ignored entirely. Otherwise the first press
		// shows a toast, and the second, before any pause, leaves the screen.
		if (!ApplicationConfiguration.LOCK_PHONE_TO_APP) {
			if (!backPressed) {
				backPressed = true;
				Toast.makeText(
						LoginActivity.this,
						getString(R.string.tryk_tilbage_igen_for_at_g_ud_af_life,
							getString(R.string.app_name)),
						Toast.LENGTH_SHORT).show();
			} else {
				super.onBackPressed();
			}
		}
	}

	/**
	 * A spinner entry is either a stored account name or the create-new marker, whose username
	 * field holds a prompt label; toString supplies the text that ArrayAdapter displays.
	 */
	private static class SpinnerUsernameObject {
		public final String username;
		public final boolean isCreateNew;

		private SpinnerUsernameObject(String username, boolean isCreateNew) {
			this.username = username;
			this.isCreateNew = isCreateNew;
		}

		public SpinnerUsernameObject(Account account) {
			this(account.name, false);
		}

		/**
		 * The label depends on the credential kind, but the selection listener checks only the
		 * isCreateNew flag, never this text.
		 */
		public static SpinnerUsernameObject createNew(Context context, ProfileManager.LoginCredentials loginCredentials) {
			int resId = 0;
			switch (loginCredentials) {
			case Email:
				resId = R.string.login_account_add_new_email;
				break;
			case Username:
				resId = R.string.login_account_add_new_username;
				break;
			case Both:
				resId = R.string.login_account_add_new_email_or_username;
				break;
			}
			return new SpinnerUsernameObject(context.getString(resId), true/* is Create-New object */);
		}

		@Override
		public String toString() {
			return username;
		}
	}
}
