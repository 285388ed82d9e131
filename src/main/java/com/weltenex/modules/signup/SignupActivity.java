/*
 * Builds the account form, checks it into the static SignupInformation holder and sends it to the
 * webservice. onCreate clears the holder or keeps it, reads the login mode and the signup
 * questions, then wires the views. initializeViews hides every part the questions give nothing
 * for. A tap on signup runs collectAnswers, checks the connection, validates the username with the
 * server when one is used, then calls the webservice. The webservice takes the body from
 * getRequestObject and answers through parseResult or onError. The minimal variant stops both the
 * form and the checks after the password fields.
 */
package com.weltenex.modules.signup;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;

import com.weltenex.R;
import com.weltenex.WelteNexApplication;
import com.weltenex.activities.LoginActivity;
import com.weltenex.activities.base.MFActivity;
import com.weltenex.auth.ProfileManager;
import com.weltenex.content.SignupContent;
import com.weltenex.content.sync.appdata.ProfileDataSynchronizer.SignupQuestionsResult;
import com.weltenex.ui.MFButton;
import com.weltenex.ui.MFEditText;
import com.weltenex.ui.MFRadioButton;
import com.weltenex.ui.MFSpinner;
import com.weltenex.ui.MFTextView;
import com.weltenex.ui.dialogs.MFDialog;
import com.weltenex.webservice.WebserviceCallError;
import com.weltenex.webservice.WebserviceCallback;
import com.weltenex.webservice.json.JSONTask;
import com.selrolor.tools.DateTools;
import com.selrolor.tools.StringTools;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateMidnight;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Creates a new account. Opened for a result by LoginActivity and SignupWelcomeActivity after the
 * signup questions (goals, motivation, teams, smoking question, minimum age) have been fetched for
 * the signup code in the extra "signupCode" (absent: no code). The answers are collected in
 * SignupInformation and sent as the webservice action "signup"; the password goes as SHA1 hex, as
 * at login. On success the screen returns RESULT_OK with the extras username and hashedPassword,
 * and the caller logs the new user in.
 * <p/>
 * MinimalSignupActivity is the same screen with only name, login, e-mail and password.
 */
public class SignupActivity extends MFActivity implements View.OnClickListener, WebserviceCallback {

	/**
	 * A missing extra becomes "" in SignupInformation, and getSignupCode turns "" back into null.
	 */
	public static final String EXTRA_SIGNUP_CODE = "signupCode";

	/**
	 * Applies to first name, last name and username after trimming: "Al" passes, "A" fails.
	 */
	private static final int MINIMUM_NAME_LENGTH = 2;
	/**
	 * The password is not trimmed, so spaces count toward the four characters.
	 */
	private static final int MINIMUM_PASSWORD_LENGTH = 4;

	/**
	 * Null when no questions are available for the code. Then only the extended fields that need
	 * no list are shown, and the minimum age falls back to 18.
	 */
	private SignupQuestionsResult questions;
	/**
	 * Decides whether a separate username field is shown and checked (see usesUsername).
	 */
	private ProfileManager.LoginCredentials loginCredentials;

	private MFEditText editFirstname, editLastname, editUsername, editEmail, editEmail2, editPassword, editPassword2;
	private MFEditText editCellphone, editBirthday, editHeight, editWeight, editDesiredWeight, editDesiredTimeperiod;
	private MFRadioButton radioMale, radioFemale, radioSmokerYes, radioSmokerNo;
	private MFTextView txtLabelSmoking, txtLabelGoal, txtLabelMotivation, txtLabelTeam, txtLabelMessage;
	private MFSpinner spinnerTeam, spinnerGoal, spinnerMotivation;
	private View layoutUsername, layoutExtended, layoutTeam, layoutGoal, layoutMotivation, layoutWeightDetails;
	private MFButton btnSignup;

	/**
	 * True for the short form, which leaves out the extended part (profile, goal, motivation).
	 */
	protected boolean isMinimalSignup() {
		return false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Nobody is logged in while signing up.
		setActivityRequiresLogin(false);
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_signup);

		// A new signup starts from empty answers; the code comes with the intent.
		String signupCode = getIntent().getStringExtra(EXTRA_SIGNUP_CODE);
		if (savedInstanceState == null) {
			// A recreated screen keeps the static answers, including the birthday, which exists
			// only in SignupInformation and not in any view.
			SignupInformation.clear();
		}
		// Written on every create, including recreation, so it always follows the current intent.
		SignupInformation.signupCode = signupCode != null ? signupCode : "";

		loginCredentials = ProfileManager.getLoginCredentials();
		// May return null; getMinimumAge, initializeViews and getSelectedGoal all handle that.
		questions = app.content.signup.getSignupQuestions(this, signupCode);

		// Must run before initializeViews, which uses every field it fills.
		findViews();
		initializeViews();
	}

	private void findViews() {
		editFirstname = (MFEditText) findViewById(R.id.editFirstname);
		editLastname = (MFEditText) findViewById(R.id.editLastname);
		layoutUsername = findViewById(R.id.layoutUsername);
		editUsername = (MFEditText) findViewById(R.id.editUsername);
		editEmail = (MFEditText) findViewById(R.id.editEmail);
		editEmail2 = (MFEditText) findViewById(R.id.editEmail2);
		editPassword = (MFEditText) findViewById(R.id.editPassword);
		editPassword2 = (MFEditText) findViewById(R.id.editPassword2);

		layoutExtended = findViewById(R.id.layoutExtended);
		editCellphone = (MFEditText) findViewById(R.id.editCellphone);
		radioMale = (MFRadioButton) findViewById(R.id.radioMale);
		radioFemale = (MFRadioButton) findViewById(R.id.radioFemale);
		editBirthday = (MFEditText) findViewById(R.id.editBirthday);
		editHeight = (MFEditText) findViewById(R.id.editHeight);
		editWeight = (MFEditText) findViewById(R.id.editWeight);
		txtLabelSmoking = (MFTextView) findViewById(R.id.txtLabelSmoking);
		radioSmokerYes = (MFRadioButton) findViewById(R.id.radioSmokerYes);
		radioSmokerNo = (MFRadioButton) findViewById(R.id.radioSmokerNo);
		layoutTeam = findViewById(R.id.layoutTeam);
		txtLabelTeam = (MFTextView) findViewById(R.id.txtLabelTeam);
		spinnerTeam = (MFSpinner) findViewById(R.id.spinnerTeam);
		layoutGoal = findViewById(R.id.layoutGoal);
		txtLabelGoal = (MFTextView) findViewById(R.id.txtLabelGoal);
		spinnerGoal = (MFSpinner) findViewById(R.id.spinnerGoal);
		layoutWeightDetails = findViewById(R.id.layoutWeightDetails);
		editDesiredWeight = (MFEditText) findViewById(R.id.editDesiredWeight);
		editDesiredTimeperiod = (MFEditText) findViewById(R.id.editDesiredTimeperiod);
		layoutMotivation = findViewById(R.id.layoutMotivation);
		txtLabelMotivation = (MFTextView) findViewById(R.id.txtLabelMotivation);
		spinnerMotivation = (MFSpinner) findViewById(R.id.spinnerMotivation);

		btnSignup = (MFButton) findViewById(R.id.btnSignup);
		txtLabelMessage = (MFTextView) findViewById(R.id.txtLabelMessage);
	}

	private void initializeViews() {
		btnSignup.setOnClickListener(this);

		// With e-mail as login the e-mail is the username too.
		layoutUsername.setVisibility(usesUsername() ? View.VISIBLE : View.GONE);

		// The minimal form hides the whole extended block and sets no listeners or adapters there,
		// so those spinners stay empty.
		if (isMinimalSignup()) {
			layoutExtended.setVisibility(View.GONE);
			return;
		}

		// Both tapping and focusing open the dialog. showBirthdayDialog's isShowing check keeps
		// the two from opening it twice.
		editBirthday.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showBirthdayDialog();
			}
		});
		editBirthday.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					showBirthdayDialog();
				}
			}
		});

		if (questions == null) {
			// Without questions only the questions that need no list can be asked.
			layoutTeam.setVisibility(View.GONE);
			layoutGoal.setVisibility(View.GONE);
			layoutMotivation.setVisibility(View.GONE);
			layoutWeightDetails.setVisibility(View.GONE);
			return;
		}

		// Server labels replace the layout texts only when non-empty.
		if (!TextUtils.isEmpty(questions.label_male)) {
			radioMale.setText(questions.label_male);
		}
		if (!TextUtils.isEmpty(questions.label_female)) {
			radioFemale.setText(questions.label_female);
		}

		if (!TextUtils.isEmpty(questions.smoking_question)) {
			SignupInformation.SIGNUP_QUESTION_SMOKING_QUESTION = questions.smoking_question;
			txtLabelSmoking.setText(questions.smoking_question);
		}

		// Teams: the plain list, else the teams of every category.
		List<SignupQuestionsResult.Team> teams = new ArrayList<>();
		if (questions.teams != null) {
			teams.addAll(questions.teams);
		}
		// Category teams are used only when the plain list is empty. For example, two categories
		// with 3 and 2 teams give 5 entries, and categories with null teams are skipped.
		if (teams.isEmpty() && questions.teamcategories != null) {
			for (SignupQuestionsResult.TeamCategory category : questions.teamcategories) {
				if (category.teams != null) {
					teams.addAll(category.teams);
				}
			}
		}
		// With no team the row is hidden, and collectAnswers then stores team as null.
		if (teams.isEmpty()) {
			layoutTeam.setVisibility(View.GONE);
		} else {
			if (!TextUtils.isEmpty(questions.teamcategory_label)) {
				txtLabelTeam.setText(questions.teamcategory_label);
			}
			spinnerTeam.setAdapter(createAdapter(teams));
		}

		// Without goals both the goal row and the weight plan are hidden, so no weight plan can be
		// asked for.
		if (questions.goals == null || questions.goals.isEmpty()) {
			layoutGoal.setVisibility(View.GONE);
			layoutWeightDetails.setVisibility(View.GONE);
		} else {
			if (!TextUtils.isEmpty(questions.question)) {
				SignupInformation.SIGNUP_QUESTION_GOAL_QUESTION = questions.question;
				txtLabelGoal.setText(questions.question);
			}
			spinnerGoal.setAdapter(createAdapter(questions.goals));
			// The loop does not stop at a match, so the last goal with the default id wins. With
			// no default id the spinner keeps its first item.
			for (int i = 0; i < questions.goals.size(); i++) {
				if (questions.goal_default_id != null && questions.goals.get(i).id == questions.goal_default_id.intValue()) {
					spinnerGoal.setSelection(i);
				}
			}
			spinnerGoal.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					SignupQuestionsResult.Goal goal = questions.goals.get(position);
					// The weight plan is asked only for goals that need it.
					layoutWeightDetails.setVisibility(goal.requires_weight_details ? View.VISIBLE : View.GONE);
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
					layoutWeightDetails.setVisibility(View.GONE);
				}
			});
			// Sets the weight plan's visibility right away for the default selection instead of
			// waiting for the listener's first call.
			layoutWeightDetails.setVisibility(getSelectedGoal() != null && getSelectedGoal().requires_weight_details ? View.VISIBLE : View.GONE);
		}

		if (questions.motivation == null || questions.motivation.answers == null || questions.motivation.answers.isEmpty()) {
			layoutMotivation.setVisibility(View.GONE);
		} else {
			if (!TextUtils.isEmpty(questions.motivation.question)) {
				txtLabelMotivation.setText(questions.motivation.question);
			}
			spinnerMotivation.setAdapter(createAdapter(questions.motivation.answers));
			for (int i = 0; i < questions.motivation.answers.size(); i++) {
				// Same rule as for goals: the last matching answer becomes the selection.
				if (questions.motivation.answers.get(i).id == questions.motivation.answer_default_id) {
					spinnerMotivation.setSelection(i);
				}
			}
		}
	}

	private <T> ArrayAdapter<T> createAdapter(List<T> items) {
		// Each row shows the item's toString in the view with id txt.
		ArrayAdapter<T> adapter = new ArrayAdapter<T>(this, R.layout.spinneritem_simple, R.id.txt, items);
		adapter.setDropDownViewResource(R.layout.spinneritem_simple_dropdown);
		return adapter;
	}

	private boolean usesUsername() {
		// Every mode other than Email asks for a username.
		return loginCredentials != ProfileManager.LoginCredentials.Email;
	}

	private int getMinimumAge() {
		// Falls back to 18 when no questions were loaded.
		return questions != null ? questions.minimum_signup_age : 18;
	}

	private SignupQuestionsResult.Goal getSelectedGoal() {
		// A hidden goal row gives null, so a stale spinner selection is never sent.
		if (layoutGoal.getVisibility() != View.VISIBLE) {
			return null;
		}
		return (SignupQuestionsResult.Goal) spinnerGoal.getSelectedItem();
	}

	private DatePickerDialog birthdayDialog;

	private void showBirthdayDialog() {
		// Ignores a second request while the dialog is open, such as the focus and click events of
		// one tap.
		if (birthdayDialog != null && birthdayDialog.isShowing()) {
			return;
		}
		// Starts at the youngest allowed age when no date is chosen yet.
		DateMidnight start = SignupInformation.birthday != null ? SignupInformation.birthday
				: DateTools.midnightTodayCopenhagen().minusYears(getMinimumAge());
		birthdayDialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
				// DatePicker months start at 0 and Joda months at 1, so 0 becomes January (1). The
				// constructor below subtracts 1 again.
				SignupInformation.birthday = new DateMidnight(year, monthOfYear + 1, dayOfMonth, DateTools.ZONE_COPENHAGEN);
				editBirthday.setText(SignupInformation.birthday.toString("dd-MM-yyyy"));
			}
		}, start.getYear(), start.getMonthOfYear() - 1, start.getDayOfMonth());
		birthdayDialog.setTitle(R.string.signup_birthday);
		birthdayDialog.show();
	}

	@Override
	public void onClick(View v) {
		if (v == btnSignup) {
			// Clears any server message left by an earlier attempt.
			txtLabelMessage.setText("");
			// Order matters: local checks first, then connectivity, then the server username check
			// or the signup itself.
			Integer problem = collectAnswers();
			if (problem != null) {
				MFDialog.showOKDialog(this, problem.intValue());
			} else if (!app.connectionManager.isConnected()) {
				MFDialog.showOKDialog(this, R.string.offline_mode_dialog_title, R.string.offline_mode_signup_dialog_content);
			} else if (usesUsername()) {
				checkUsernameAndSignup();
			} else {
				signup();
			}
		}
	}

	/**
	 * Fills SignupInformation from the form. Returns the message of the first answer that is
	 * missing or wrong, or null when all are fine.
	 */
	private Integer collectAnswers() {
		// Every field is read before any check, so the holder mirrors the form even when a check
		// fails.
		SignupInformation.fornavn = editFirstname.getText().toString().trim();
		SignupInformation.efternavn = editLastname.getText().toString().trim();
		SignupInformation.email = editEmail.getText().toString().trim();
		SignupInformation.email_2 = editEmail2.getText().toString().trim();
		// In e-mail login mode the e-mail doubles as the username.
		SignupInformation.brugernavn = usesUsername() ? editUsername.getText().toString().trim() : SignupInformation.email;
		SignupInformation.kodeord = editPassword.getText().toString();
		SignupInformation.kodeord_2 = editPassword2.getText().toString();

		if (SignupInformation.fornavn.length() < MINIMUM_NAME_LENGTH) {
			return R.string.settings_profile_firstname_invalid;
		}
		if (SignupInformation.efternavn.length() < MINIMUM_NAME_LENGTH) {
			return R.string.settings_profile_lastname_invalid;
		}
		if (usesUsername() && SignupInformation.brugernavn.length() < MINIMUM_NAME_LENGTH) {
			return R.string.settings_profile_username_invalid;
		}
		// Only presence and the match with the repeated e-mail are checked, not the address
		// format.
		if (SignupInformation.email.length() == 0) {
			return R.string.signup_email_required;
		}
		if (!SignupInformation.email.equals(SignupInformation.email_2)) {
			return R.string.settings_profile_emails_mismatch;
		}
		if (SignupInformation.kodeord.length() < MINIMUM_PASSWORD_LENGTH) {
			return R.string.settings_profile_change_password_new_password_invalid;
		}
		if (!SignupInformation.kodeord.equals(SignupInformation.kodeord_2)) {
			return R.string.settings_profile_change_password_new_passwords_mismatch;
		}
		// The minimal form returns here, so the extended values keep whatever the holder already
		// had.
		if (isMinimalSignup()) {
			return null;
		}

		String mobile = editCellphone.getText().toString().trim();
		// Empty, or exactly eight digits: "12345678" becomes 12345678. Empty becomes 0, which
		// getRequestObject leaves out.
		if (mobile.length() != 0 && !mobile.matches("[0-9]{8}")) {
			return R.string.settings_profile_cellphone_invalid;
		}
		SignupInformation.mobil = mobile.length() == 0 ? 0 : Long.parseLong(mobile);

		// Null when neither button is checked, which fails the next check.
		SignupInformation.male = radioMale.isChecked() ? Boolean.TRUE : radioFemale.isChecked() ? Boolean.FALSE : null;
		if (SignupInformation.male == null) {
			return R.string.signup_gender_required;
		}
		if (SignupInformation.birthday == null) {
			return R.string.signup_birthday_required;
		}
		// The limit is inclusive. Someone born exactly the minimum number of years ago today
		// passes, because isAfter is false on equal dates.
		if (SignupInformation.birthday.isAfter(DateTools.midnightTodayCopenhagen().minusYears(getMinimumAge()))) {
			return R.string.signup_too_young;
		}
		// For example "182,5" gives 182.5. Zero, negative or unreadable input gives null and the
		// error message.
		SignupInformation.hoejde = parsePositive(editHeight);
		if (SignupInformation.hoejde == null) {
			return R.string.signup_height_required;
		}
		SignupInformation.vaegt = parsePositive(editWeight);
		if (SignupInformation.vaegt == null) {
			return R.string.signup_weight_required;
		}
		SignupInformation.ryger = radioSmokerYes.isChecked() ? Boolean.TRUE : radioSmokerNo.isChecked() ? Boolean.FALSE : null;
		if (SignupInformation.ryger == null) {
			return R.string.signup_smoking_required;
		}

		// A hidden team row stores null, not the spinner's leftover item.
		SignupInformation.team = layoutTeam.getVisibility() == View.VISIBLE ? (SignupQuestionsResult.Team) spinnerTeam.getSelectedItem() : null;
		SignupInformation.goal = getSelectedGoal();
		SignupInformation.motivation = layoutMotivation.getVisibility() == View.VISIBLE
				? (SignupQuestionsResult.MotivationAnswer) spinnerMotivation.getSelectedItem() : null;
		// Reset first, so values from a goal chosen earlier are not sent with a goal that needs no
		// weight plan.
		SignupInformation.oensket_slutvaegt = null;
		SignupInformation.oensket_varighed = null;
		if (SignupInformation.goal != null && SignupInformation.goal.requires_weight_details) {
			SignupInformation.oensket_slutvaegt = parsePositive(editDesiredWeight);
			Double weeks = parsePositive(editDesiredTimeperiod);
			if (SignupInformation.oensket_slutvaegt == null || weeks == null) {
				return R.string.signup_weight_details_required;
			}
			// A desired weight above the current weight is refused; an equal weight is allowed.
			if (SignupInformation.oensket_slutvaegt.doubleValue() > SignupInformation.vaegt.doubleValue()) {
				return R.string.settings_goal_desired_weight_wrong;
			}
			// Weeks are rounded to whole numbers: 10.5 gives 11 and 10.4 gives 10.
			SignupInformation.oensket_varighed = (int) Math.round(weeks.doubleValue());
		}
		return null;
	}

	/**
	 * A number above 0 (a comma counts as decimal point), else null.
	 */
	private static Double parsePositive(MFEditText edit) {
		try {
			// "  72,5 " gives 72.5; "0", "-3" and "abc" give null.
			double value = Double.parseDouble(edit.getText().toString().trim().replace(',', '.'));
			return value > 0 ? value : null;
		} catch (NumberFormatException e) {
			return null;
		}
	}

	private void checkUsernameAndSignup() {
		// Disabled during the server check. The callback enables it again, and signup disables it
		// once more when the name is valid.
		btnSignup.setEnabled(false);
		app.content.signup.checkUsernameValidity(this, SignupInformation.brugernavn, getSignupCode(), new SignupContent.CheckUsernameValidityCallback() {
			@Override
			public void onUsernameValidityResult(String username, boolean valid, String errorMessage) {
				btnSignup.setEnabled(true);
				if (valid) {
					signup();
				} else {
					txtLabelMessage.setText(errorMessage);
					MFDialog.showOKDialog(SignupActivity.this, errorMessage);
				}
			}
		});
	}

	private String getSignupCode() {
		// An empty code is sent as null instead of "".
		return TextUtils.isEmpty(SignupInformation.signupCode) ? null : SignupInformation.signupCode;
	}

	private void signup() {
		btnSignup.setEnabled(false);
		// The button stays disabled until parseResult or onError enables it again.
		app.webservice.call(this, this, getString(R.string.signup_creating_account));
	}

	@Override
	public JSONObject getRequestObject(int id, Object tag) {
		JSONObject request = JSONTask.StandardRequest("signup",
				"username", SignupInformation.brugernavn,
				"password", StringTools.SHA1(SignupInformation.kodeord),
				"email", SignupInformation.email,
				"firstname", SignupInformation.fornavn,
				"lastname", SignupInformation.efternavn,
				"signup_code", getSignupCode());
		// The extended fields go only with the full form. putAll drops null values, so mobile 0,
		// no team or no weight plan leave their keys out.
		if (!isMinimalSignup()) {
			putAll(request,
					"mobile", SignupInformation.mobil != 0 ? Long.toString(SignupInformation.mobil) : null,
					"gender", SignupInformation.male == null ? null : SignupInformation.male.booleanValue() ? "male" : "female",
					"birthday", SignupInformation.birthday != null ? Long.valueOf(SignupInformation.birthday.getMillis()) : null,
					"height", SignupInformation.hoejde,
					"weight", SignupInformation.vaegt,
					"smoking", SignupInformation.ryger,
					"teamid", SignupInformation.team != null ? Integer.valueOf(SignupInformation.team.id) : null,
					"goal", SignupInformation.goal != null ? Integer.valueOf(SignupInformation.goal.id) : null,
					"desired_weight", SignupInformation.oensket_slutvaegt,
					"timeframe", SignupInformation.oensket_varighed,
					"motivation", SignupInformation.motivation != null ? Integer.valueOf(SignupInformation.motivation.id) : null);
		}
		return request;
	}

	/**
	 * Puts key/value pairs; a null value leaves its key out.
	 */
	private static void putAll(JSONObject request, Object... params) {
		// Steps in pairs. A trailing key without a value is ignored: with five params, only pairs
		// 0–1 and 2–3 are used.
		for (int i = 0; i < params.length - 1; i += 2) {
			if (params[i + 1] != null) {
				try {
					// A failing put is logged, and the remaining pairs are still added.
					request.put(params[i].toString(), params[i + 1]);
				} catch (JSONException e) {
					WelteNexApplication.LogError(e);
				}
			}
		}
	}

	@Override
	public Object parseResultOnBackgroundThread(JSONObject result, int id, Object tag) {
		// No background work, so parseResult always gets null as processedObject.
		return null;
	}

	@Override
	public void parseResult(JSONObject result, Object processedObject, int id, Object tag) {
		// Enabled again for every outcome. On success the screen finishes anyway.
		btnSignup.setEnabled(true);

		// Form errors: [{field: message}, ...]; all messages are shown, one a line.
		JSONArray errors = result.optJSONArray("errors");
		if (errors != null && errors.length() > 0) {
			StringBuilder messages = new StringBuilder();
			for (int i = 0; i < errors.length(); i++) {
				JSONObject error = errors.optJSONObject(i);
				// Takes the value of each error object's first key and skips empty objects.
				// [{"email":"taken"},{"username":"short"}] shows "taken" and "short" on two lines.
				if (error != null && error.keys().hasNext()) {
					if (messages.length() > 0) {
						messages.append('\n');
					}
					messages.append(error.optString(error.keys().next()));
				}
			}
			txtLabelMessage.setText(messages.toString());
			MFDialog.showOKDialog(this, messages.toString());
			return;
		}
		// Checked in this order: form errors, then a server alert, then a missing id.
		JSONObject alert = result.optJSONObject("Alert");
		if (alert != null) {
			app.informUserOfError(this, WebserviceCallError.RemoteError(alert.optString("message")));
			return;
		}
		// Success is recognised only by an "id" key in the result.
		if (!result.has("id")) {
			app.informUserOfError(this, WebserviceCallError.InvalidResult);
			return;
		}

		app.logDebug("Signup: account %s created", SignupInformation.brugernavn);
		Intent data = new Intent();
		data.putExtra(LoginActivity.EXTRA_USERNAME, SignupInformation.brugernavn);
		// The hash is computed here, before clear removes the password from the holder.
		data.putExtra(LoginActivity.EXTRA_HASHED_PASSWORD, StringTools.SHA1(SignupInformation.kodeord));
		setResult(Activity.RESULT_OK, data);
		// The password is not kept once the account exists.
		SignupInformation.clear();
		finish();
	}

	@Override
	public void onError(WebserviceCallError error, int id, Object tag) {
		btnSignup.setEnabled(true);
		// Any call failure shows the error and leaves the form filled in for another try.
		app.informUserOfError(this, error);
	}

	@Override
	public String getNameForStatistics() {
		return "Opret bruger";
	}
}
