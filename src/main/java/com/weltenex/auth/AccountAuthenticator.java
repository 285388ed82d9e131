/*
 * Answers the system's account manager for the app's account type. Every request that needs the
 * user to type credentials is answered with the same bundle: adding an account, updating or
 * confirming credentials, or fetching a token when no password is stored. That bundle is an intent
 * for LoginActivity carrying the response object, so that screen can report back. A stored
 * password is handed out directly as the auth token. Property editing is refused, and only an
 * empty feature request is reported as supported.
 */
package com.weltenex.auth;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.weltenex.activities.LoginActivity;

/**
 * The app's accounts in Android's AccountManager: one per user who has logged in, named by the
 * username, with the hashed password as its password. ProfileManager adds them; the sync adapter
 * synchronizes them. New accounts and new credentials are entered in LoginActivity.
 */
public class AccountAuthenticator extends AbstractAccountAuthenticator {
	/**
	 * Put into every token result as the account type, whatever the type of the passed account is.
	 */
	public static final String ACCOUNT_TYPE = "com.weltenex.aalborglife.account";

	private final Context mContext;

	public AccountAuthenticator(Context context) {
		super(context);
		mContext = context;
	}

	/**
	 * The returned bundle holds only KEY_INTENT, so the account manager starts or returns that
	 * intent instead of a result. A null username or token type leaves that extra out, so
	 * LoginActivity sees no value rather than a null one.
	 */
	private Bundle createLoginIntentBundle(AccountAuthenticatorResponse response, String username, String authTokenType) {
		final Intent intent = new Intent(mContext, LoginActivity.class);
		intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
		if (username != null) {
			intent.putExtra(LoginActivity.EXTRA_USERNAME, username);
		}
		if (authTokenType != null) {
			intent.putExtra(LoginActivity.EXTRA_AUTHTOKEN_TYPE, authTokenType);
		}
		final Bundle bundle = new Bundle();
		bundle.putParcelable(AccountManager.KEY_INTENT, intent);
		return bundle;
	}

	@Override
	public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType,
			String[] requiredFeatures, Bundle options) {
		return createLoginIntentBundle(response, null, authTokenType);
	}

	@Override
	public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType,
			Bundle options) {
		return createLoginIntentBundle(response, account.name, authTokenType);
	}

	/**
	 * The token is the stored (hashed) password, which is what the webservice checks.
	 */
	@Override
	public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType,
			Bundle options) {
		final String password = AccountManager.get(mContext).getPassword(account);
		// With no stored password, the user is sent to the login screen rather than given a null
		// token.
		if (password == null) {
			return createLoginIntentBundle(response, account.name, authTokenType);
		}
		final Bundle result = new Bundle();
		result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
		result.putString(AccountManager.KEY_ACCOUNT_TYPE, ACCOUNT_TYPE);
		result.putString(AccountManager.KEY_AUTHTOKEN, password);
		return result;
	}

	@Override
	public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
		return createLoginIntentBundle(response, account.name, null);
	}

	@Override
	public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
		throw new UnsupportedOperationException();
	}

	@Override
	public String getAuthTokenLabel(String authTokenType) {
		return authTokenType;
	}

	@Override
	public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
		final Bundle result = new Bundle();
		// True only when no features are asked for: null or a zero-length array gives true, and
		// any listed feature gives false.
		result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, features == null || features.length == 0);
		return result;
	}
}
