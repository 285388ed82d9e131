package com.weltenex.modules.signup;

/**
 * The short signup (config "login.use_minimal_signup"): only name, login, e-mail and password.
 * The rest of the profile is asked for later in the settings.
 */
public class MinimalSignupActivity extends SignupActivity {

	@Override
	protected boolean isMinimalSignup() {
		return true;
	}

	@Override
	public String getNameForStatistics() {
		return "Opret bruger (kort)";
	}
}
