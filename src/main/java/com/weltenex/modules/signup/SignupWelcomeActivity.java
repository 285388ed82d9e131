/*
 * Shows the first signup screen, which asks for a signup code when the configuration enables it;
 * if the feature is off, the activity finishes at once without a layout. Next, or Done on the
 * keyboard, checks the code and disables the button. It then asks the signup content to make sure
 * the signup questions exist, passing the code or null. On success it stores the code in
 * SignupInformation, adds it to the intent as the "signupCode" extra and starts SignupActivity for
 * a result. A RESULT_OK from that activity is passed back to this activity's caller, and then this
 * screen finishes.
 */
package com.weltenex.modules.signup;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.weltenex.WelteNexApplication;
import com.weltenex.R;
import com.weltenex.activities.base.MFActivity;
import com.weltenex.config.ApplicationConfiguration;
import com.weltenex.content.SignupContent;
import com.weltenex.ui.MFButton;
import com.weltenex.ui.MFEditText;
import com.weltenex.ui.MFRadioButton;
import com.weltenex.ui.MFTextView;
import com.weltenex.ui.animation.Animate;
import com.weltenex.ui.dialogs.MFDialog;
import com.weltenex.webservice.WebserviceCallError;

public class SignupWelcomeActivity extends MFActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, TextView.OnEditorActionListener {

    /**
     * Configuration keys read through ApplicationConfiguration; each lookup below supplies its own
     * default.
     */
    public static final String CONFIG_USE_SIGNUPCODE = "signup_welcome.use_signupcode";
    public static final String CONFIG_SIGNUPCODE_REQUIRED = "signup_welcome.signupcode_required";
    public static final String CONFIG_SIGNUPCODE_INFO_TEXT_RES = "signup_welcome.signupcode_info_text_res";
    public static final String CONFIG_EXTRA_INFO_TEXT_RES = "signup_welcome.signupcode_extra_info_text_res";

    public static boolean isSignupCodeRequired() {
        return ApplicationConfiguration.getBoolean(CONFIG_SIGNUPCODE_REQUIRED, false);
    }

    public static boolean useSignupCode() {
        return ApplicationConfiguration.getBoolean(CONFIG_USE_SIGNUPCODE, false);
    }

    /**
     * Returns -1 when the key is absent, and initializeViews treats any value of zero or less as
     * no info text.
     */
    private static int getSignupCodeInfoTextRes() {
        return ApplicationConfiguration.getInt(CONFIG_SIGNUPCODE_INFO_TEXT_RES, -1);
    }

    /**
     * Returns null only when the key is absent; if the key is present, getInt's -1 default can
     * still come back as a non-null value.
     */
    private static Integer getExtraInfoTextRes() {
        return ApplicationConfiguration.has(CONFIG_EXTRA_INFO_TEXT_RES)
                ? ApplicationConfiguration.getInt(CONFIG_EXTRA_INFO_TEXT_RES, -1)
                : null;
    }

    /**
     * Read once in onCreate and kept for the activity's lifetime, so configuration changes made
     * later are not seen here.
     */
    private int mSignupCodeInfoTextRes;
    private Integer mExtraInfoTextRes;
    private boolean mIsSignupCodeRequired;

    // views
    private MFButton btnNext;
    private MFTextView txtLabelWelcome;
    private MFTextView txtLabelSignupCodeHeader;
    private MFTextView txtLabelSignupCodeText;
    private RadioGroup radioGroupSignupCode;
    private MFRadioButton radioSignupCodeYes;
    private MFRadioButton radioSignupCodeNo;
    private MFEditText editSignupCode;
    private ImageView btnSignupCodeInfo;
    private MFTextView txtSignupCodeInfo;
    private MFTextView txtExtraInfo;
    private FrameLayout layoutSignupCodeInfo;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate is called, so the flag is already in place when the base
        // class's onCreate runs.
        setActivityRequiresLogin(false);
        super.onCreate(savedInstanceState);

        // When the feature is off, findViews never runs and the view fields stay null.
        if (useSignupCode()) {
            setContentView(R.layout.activity_signup_welcome_signupcode);

            mIsSignupCodeRequired = isSignupCodeRequired();
            mSignupCodeInfoTextRes = getSignupCodeInfoTextRes();
            mExtraInfoTextRes = getExtraInfoTextRes();

            findViews();
            initializeViews();

        } else {
            // There is nothing to display if not using a signup code, so just finish.
            finish();
        }
    }

    private void initializeViews() {
        txtLabelWelcome.setText(getString(R.string.signup_welcome_page_welcome_format, WelteNexApplication.APP_NAME));
        btnNext.setOnClickListener(this);
        editSignupCode.setOnEditorActionListener(this);
        // Yes starts checked so the code field is visible and focused. The check-change listeners
        // are attached only after this, so the initial setChecked calls do not reach
        // onCheckedChanged.
        radioSignupCodeYes.setChecked(true);
        radioSignupCodeNo.setChecked(false);
        editSignupCode.setVisibility(View.VISIBLE);
        editSignupCode.requestFocus();

        radioSignupCodeYes.setOnCheckedChangeListener(this);
        radioSignupCodeNo.setOnCheckedChangeListener(this);

        // In required mode the Yes/No choice is hidden and Yes is forced, so btnNextClicked always
        // reads the code field.
        if (mIsSignupCodeRequired) {
            txtLabelSignupCodeHeader.setText(R.string.signup_welcome_signup_code_required_question_title);
            txtLabelSignupCodeText.setText(R.string.signup_welcome_signup_code_required_question_description);
            editSignupCode.setHint(R.string.signup_welcome_enter_signup_code_required_hint);
            radioGroupSignupCode.setVisibility(View.GONE);
            radioSignupCodeYes.setChecked(true);
        }

        // The info text starts hidden and is shown only by tapping the info button; without a text
        // resource the button gets no listener and its layout is hidden.
        txtSignupCodeInfo.setVisibility(View.GONE);
        if (mSignupCodeInfoTextRes > 0) {
            btnSignupCodeInfo.setOnClickListener(this);
            txtSignupCodeInfo.setText(mSignupCodeInfoTextRes);
        } else {
            layoutSignupCodeInfo.setVisibility(View.GONE); // only display when there is text to display
        }

        // When no extra text is configured, txtExtraInfo keeps the visibility set in the layout.
        if (mExtraInfoTextRes != null) {
            txtExtraInfo.setVisibility(View.VISIBLE);
            txtExtraInfo.setText(mExtraInfoTextRes);
        }
    }

    @Override
    public void onClick(View v) {
        if (v == btnNext) {
            btnNextClicked();
        } else if (v == btnSignupCodeInfo) {
            // Tapping the info button toggles the info text with a 250 ms fade.
            if (txtSignupCodeInfo.getVisibility() == View.GONE)
                Animate.fadeIn(txtSignupCodeInfo, 250);
            else
                Animate.fadeOut(txtSignupCodeInfo, 250);
        }
    }

    /**
     * Used to display or hide signup code-related stuff.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Reads the Yes button instead of isChecked, because switching fires for both buttons. For
        // example, choosing No calls this once for Yes (false) and once for No (true), and both
        // calls give GONE.
        int visibility = radioSignupCodeYes.isChecked() ? View.VISIBLE : View.GONE;
        editSignupCode.setVisibility(visibility);
        // The info layout is shown again only when an info text exists; otherwise it stays hidden
        // from initializeViews.
        if (mSignupCodeInfoTextRes > 0) layoutSignupCodeInfo.setVisibility(visibility);
        if (radioSignupCodeNo.isChecked())
            txtSignupCodeInfo.setVisibility(View.GONE);
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Done on the code field acts like Next; returning true consumes the action.
        if (v == editSignupCode && actionId == EditorInfo.IME_ACTION_DONE) {
            btnNextClicked();
            return true;
        }
        return false;
    }

    private void btnNextClicked() {
        final String code;
        // A code is read only when the feature is on and Yes is checked; choosing No sends null.
        if (useSignupCode() && radioSignupCodeYes.isChecked()) {
            code = editSignupCode.getText().toString();
            // An empty code shows a dialog and returns before the button is disabled, so the user
            // can correct it and try again.
            if (TextUtils.isEmpty(code)) {
                if (mIsSignupCodeRequired) {
                    MFDialog.showOKDialog(this, R.string.signup_welcome_enter_signup_code_required);
                } else {
                    MFDialog.showOKDialog(this, R.string.signup_welcome_enter_signup_code);
                }
                return;
            }

        } else {
            code = null;
        }

        // Disabled so a second request cannot start while one is in progress; each callback branch
        // enables it again.
        if (btnNext != null) btnNext.setEnabled(false);
        app.content.signup.ensureSignupQuestionsExistWithProgressDialog(this, code, new SignupContent.EnsureSignupQuestionsExistCallback() {
            @Override
            public void signupQuestionsExist() {
                Intent intent = new Intent(SignupWelcomeActivity.this, SignupActivity.class);
                // The code is stored only when one was entered, so otherwise
                // SignupInformation.signupCode keeps its previous value.
                if (code != null) {
                    SignupInformation.signupCode = code;
                    intent.putExtra("signupCode", code);
                }
                // Request code 0; onActivityResult does not check the request code.
                startActivityForResult(intent, 0);
                if (btnNext != null) btnNext.setEnabled(true);

            }

            @Override
            public void errorRetrievingSignupQuestions(WebserviceCallError webserviceCallError) {
                app.informUserOfError(SignupWelcomeActivity.this, webserviceCallError);
                if (btnNext != null) btnNext.setEnabled(true);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result other than RESULT_OK keeps this screen open, so the user can start again.
        if (resultCode == Activity.RESULT_OK) {
            setResult(Activity.RESULT_OK, data);
            finish();
        }
    }

    @Override
    public String getNameForStatistics() {
        return "Signup welcome";
    }

    private void findViews() {
        btnNext = (MFButton) findViewById(R.id.btnNext);
        txtLabelWelcome = (MFTextView) findViewById(R.id.txtLabelWelcome);
        txtLabelSignupCodeHeader = (MFTextView) findViewById(R.id.txtLabelSignupCodeHeader);
        txtLabelSignupCodeText = (MFTextView) findViewById(R.id.txtLabelSignupCodeText);
        radioGroupSignupCode = (RadioGroup) findViewById(R.id.radioGroupSignupCode);
        radioSignupCodeYes = (MFRadioButton) findViewById(R.id.radioSignupCodeYes);
        radioSignupCodeNo = (MFRadioButton) findViewById(R.id.radioSignupCodeNo);
        editSignupCode = (MFEditText) findViewById(R.id.editSignupCode);
        layoutSignupCodeInfo = (FrameLayout) findViewById(R.id.layoutSignupCodeInfo);
        btnSignupCodeInfo = (ImageView) findViewById(R.id.btnSignupCodeInfo);
        txtSignupCodeInfo = (MFTextView) findViewById(R.id.txtSignupCodeInfo);
        txtExtraInfo = (MFTextView) findViewById(R.id.txtExtraInfo);
    }
}
