/*
 * Tracks the signed-in user. It keeps the current user id, the last username, and the autologin
 * and notification flags in the "profile" shared preferences, and holds the current UserAccount in
 * memory. On construction it reloads the saved user from the content store if autologin is on.
 * login sends the username and hashed password to the webservice through loginPlain; on success it
 * builds a UserAccount tied to an Android account, makes it current and schedules an hourly sync.
 * Making a user current spreads to the database, the task classes' login details, resources,
 * analytics and crash data, and clearCurrentUserAccount undoes the stored id, login details and
 * profile.
 */
package com.weltenex.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.bugsense.trace.BugSenseHandler;
import com.weltenex.LoginProfile;
import com.weltenex.WelteNexApplication;
import com.weltenex.config.ApplicationConfiguration;
import com.weltenex.content.UserAccountContent;
import com.weltenex.content.UserAccountContent.UserAccount;
import com.weltenex.providers.WelteNexContentProvider;
import com.weltenex.webservice.WebserviceCallError;
import com.weltenex.webservice.WebserviceCallError.ErrorType;
import com.weltenex.webservice.WebserviceCallback;
import com.weltenex.webservice.json.JSONStreamTask;
import com.weltenex.webservice.json.JSONTask;

import org.json.JSONObject;

public class ProfileManager {
	
	public enum LoginCredentials {
		Email, Username, Both
	}
	
	public static final String ACTION_LOGOUT = "com.weltenex.ACTION_LOGOUT";
	private static final String PREFERENCES_NAME = "profile";
	private static final String PREFERENCE_SHOW_NOTIFICATIONS = "notifications";
	private static final String PREFERENCE_CURRENT_USER_ID = "current_user_id";
	private static final String PREFERENCE_AUTOLOGIN = "autologin";
	private static final String PREFERENCE_LATEST_USER_USERNAME = "latest_user_username";
	public static final String CONFIG_LOGIN_CREDENTIALS = "auth.ProfileManager.login_credentials";
	
	/**
	 * Falls back to Email when the configuration key is missing or holds a value of another type.
	 */
	public static LoginCredentials getLoginCredentials() {
		Object cred = ApplicationConfiguration.get(CONFIG_LOGIN_CREDENTIALS, null); 
		if (cred == null || !(cred instanceof LoginCredentials)) cred = LoginCredentials.Email;
		return (LoginCredentials) cred;
	}

	private final WelteNexApplication app;
	
	/**
	 * Null when nobody is logged in; the getters below then return null, or -1 for the id.
	 */
	private UserAccountContent.UserAccount currentUserAccount = null;
	/**
	 * Mirrors the autologin preference, which also defaults to true when never stored.
	 */
	private boolean autologinEnabled = true;
	
	/**
	 * Construction does a blocking account lookup, so the current user is known as soon as the
	 * manager exists.
	 */
	public ProfileManager(WelteNexApplication app) {
		this.app = app;
		
		retrieveCurrentUser();
	}
	
	/**
	 * Static so callers without a ProfileManager can read it; notifications default to on when
	 * never set.
	 */
	public static boolean areNotificationsEnabled(Context context) {
		SharedPreferences prefs = getPreferences(context);
		return prefs.getBoolean(PREFERENCE_SHOW_NOTIFICATIONS, true);
	}
	
	public boolean areNotificationsEnabled() {
		return areNotificationsEnabled(app);
	}
	
	/**
	 * commit writes synchronously, so the value is stored when the call returns.
	 */
	public static void setNotificationsEnabled(Context context, boolean enabled) {
		getPreferences(context).edit().putBoolean(PREFERENCE_SHOW_NOTIFICATIONS, enabled).commit();
	}
	
	public void setNotificationsEnabled(boolean enabled) {
		setNotificationsEnabled(app, enabled);
	}
	
	public UserAccountContent.UserAccount getCurrentUserAccount() {
		return currentUserAccount;
	}
	
	public LoginProfile getCurrentLoginProfile() {
		return currentUserAccount == null ? null : currentUserAccount.loginProfile;
	}
	
	public long getCurrentUserId() {
		return currentUserAccount == null ? -1 : currentUserAccount.id;
	}
	
	public String getCurrentUsername() {
		return currentUserAccount == null ? null : currentUserAccount.username;
	}
	/**
	 * This survives clearCurrentUserAccount, which removes only the stored user id; it is null if
	 * nobody has ever logged in.
	 */
	public String getLatestUsedUsername() {
		return getPreferences().getString(PREFERENCE_LATEST_USER_USERNAME, null);
	}
	
	public boolean isAutologinEnabled() {
		return autologinEnabled;
	}
	
	/**
	 * Only stores the flag. It is read back in retrieveCurrentUser, so it takes effect when the
	 * next ProfileManager is constructed.
	 */
	public void setAutologinEnabled(boolean autologinEnabled) {
		this.autologinEnabled = autologinEnabled;
		
		getPreferences().edit().putBoolean(PREFERENCE_AUTOLOGIN, autologinEnabled).commit();
	}
	
	public boolean hasCurrentUser(){
		return (currentUserAccount != null);
	}
	
	/**
	 * With autologin off, any saved user id is ignored and no user is current. With it on, the
	 * saved id (-1 means none) is loaded and accepted only if the returned account has that same
	 * id.
	 */
	private void retrieveCurrentUser() {
		SharedPreferences prefs = getPreferences();
		autologinEnabled = prefs.getBoolean(PREFERENCE_AUTOLOGIN, true);
		
		// Clear our local variables
		if (currentUserAccount != null) currentUserAccount.loginProfile.destroy();
		currentUserAccount = null;
		
		if (autologinEnabled) {
			long currentUserId = prefs.getLong(PREFERENCE_CURRENT_USER_ID, -1);
			if (currentUserId != -1) {
				UserAccount ua = app.content.userAccount.getUserAccountBlocking(app, currentUserId);
				if (ua != null && ua.id == currentUserId) {
					setCurrentUserAccount(ua);
				}
			}

		}
		
	}
	
	/**
	 * Re-runs login with the stored username and hashed password, and does nothing, with no
	 * callback, when no user is current. Only a LoginFailed error logs the user out; other errors
	 * keep the user.
	 */
	public void validateCurrentUserCredentials(final LoginCallback callback) {
		
		if (currentUserAccount==null) return;
		
		login(currentUserAccount.username, currentUserAccount.hashedPassword, new LoginCallback() {
			
			@Override
			public void loginSuccess(UserAccount userAccount) {
				if (callback != null) callback.loginSuccess(userAccount);
			}
			
			@Override
			public void loginError(WebserviceCallError error) {
				if (error.getType() == ErrorType.LoginFailed) {
					clearCurrentUserAccount();
				}
				if (callback != null) callback.loginError(error);
			}
		});
		
	}

	public interface LoginCallback{
		public void loginSuccess(UserAccount userAccount);
		public void loginError(WebserviceCallError error);
	}

	private interface InternalLoginCallback {
		public void loginSuccess(long userId, String username, LoginProfile result);
		public void loginError(WebserviceCallError error);
	}
	
	/**
	 * Works in two stages: loginPlain talks to the webservice, and only on success is the Android
	 * account found or created, the user made current and syncing scheduled, before the caller is
	 * told.
	 */
	public void login(String username, final String hashedPassword, final LoginCallback callback) {
		loginPlain(username, hashedPassword, new InternalLoginCallback() {
			
			@Override
			public void loginSuccess(long userId, String username, LoginProfile result) {
				
				Account account = getAccount(username, hashedPassword);
				UserAccount ua = new UserAccount(userId, username, hashedPassword, account, result);
				setCurrentUserAccount(ua);

				// Add a periodic sync to the user account.
				Bundle bundle = new Bundle();
				
			    // addPeriodicSync takes seconds, so 60 * 60 = 3600; the empty bundle passes no
			    // extra sync parameters.
			    ContentResolver.addPeriodicSync(account, WelteNexContentProvider.AUTHORITY, bundle, 
			    		60 * 60);// One hour.
				
				if (callback != null) callback.loginSuccess(ua);
				
			}// loginSuccess()
			
			@Override
			public void loginError(WebserviceCallError error) {
				if (callback != null) callback.loginError(error);
			}
			
		});
	}
	
	/**
	 * Each try sends a loginProfile request with the username and hashed password. The
	 * LoginProfile is built in parseResultOnBackgroundThread and reaches parseResult as result,
	 * and its id becomes the user id.
	 */
	private void loginPlain(final String username, final String hashedPassword, final InternalLoginCallback callback) {
		app.webservice.call(app, new WebserviceCallback(){

			@Override
			public JSONObject getRequestObject(int whichTry, Object lastError) {
				return JSONTask.StandardRequest("loginProfile", "username", username, "password", hashedPassword);
			}

			@Override
			public Object parseResultOnBackgroundThread(
					JSONObject jAnswer, int executionId, Object parameter) {
				return new LoginProfile(jAnswer, hashedPassword);
			}

			@Override
			public void parseResult(JSONObject jAnswer, Object result,
					int executionId, Object parameter) {
				
				LoginProfile loginProfile = (LoginProfile) result;
				if (callback != null) callback.loginSuccess(loginProfile.id, username, loginProfile);
			}

			@Override
			public void onError(
					WebserviceCallError error, int executionId, Object parameter) {
				if (callback != null) callback.loginError(error);
			}
			
		});
	}
	
	
	/**
	 * Reads the same preference as retrieveCurrentUser, so it returns the saved id even when
	 * autologin is off or no ProfileManager exists; -1 means none.
	 */
	public static long getCurrentUserId(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, 0);
		return prefs.getLong(PREFERENCE_CURRENT_USER_ID, -1);
	}
	
	/**
	 * Mode 0 is Context.MODE_PRIVATE.
	 */
	private static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(PREFERENCES_NAME, 0);
	}
	
	private SharedPreferences getPreferences() {
		return getPreferences(app);
	}

	/**
	 * The id and username are saved and the account stored before the old profile is destroyed.
	 * The new credentials are set on JSONTask and JSONStreamTask before the profile is initialized
	 * and resources reloaded.
	 */
	private void setCurrentUserAccount(UserAccount userAccount) {
		
		SharedPreferences.Editor editor = getPreferences().edit();
		editor.putLong(PREFERENCE_CURRENT_USER_ID, userAccount.id);
		editor.putString(PREFERENCE_LATEST_USER_USERNAME, userAccount.username);
		editor.commit();
		
		// Store the user account on the database
		app.content.userAccount.storeUserAccount(app, userAccount);
		
		//save user as a regular one
		app.content.users.saveLoginProfileAsRegularUser(app, userAccount.loginProfile);
		
		// Destroy the current user loginProfile 
		if (currentUserAccount != null) currentUserAccount.loginProfile.destroy();
		
		// Store the user as a current one and initialize things up
		currentUserAccount = userAccount;
		
		// Initialize the Webservice call tasks with the current login details
		JSONTask.setLoginDetails(userAccount.username, userAccount.hashedPassword);
		JSONStreamTask.setLoginDetails(userAccount.username, userAccount.hashedPassword);
		
		// Initialize what the application needs to for the current user
		userAccount.loginProfile.initialize(app);
		
		// Reload all those application resources that can be reloaded
		if (app.resources != null) app.resources.reload();
		
		// Finds or creates the Android account for this username, replacing whatever account the
		// caller put in the UserAccount.
		userAccount.account = getAccount(userAccount.username, userAccount.hashedPassword);
		
		// Account the login
		app.flurry.userLogin(userAccount.loginProfile);
		
		// Attach username to Bugsense
		if(WelteNexApplication.USE_BUGSENSE) {
			BugSenseHandler.addCrashExtraData("username", userAccount.username);
		}
	}
	
	/**
	 * Treats a username containing "@" as an email; with no user or no username it also answers
	 * true.
	 */
	public boolean isCurrentUserUsingEmailAsCredentials() {
		return currentUserAccount == null 
				|| currentUserAccount.username == null 
				|| currentUserAccount.username.contains("@");
	}
	
	public void updateCurrentLoginProfile(LoginProfile newLoginProfile) {
		String username = null;
		switch (getLoginCredentials()) {
			case Email:
				username = newLoginProfile.email;
				break;
			case Username:
				username = newLoginProfile.username;
				break;
			case Both: 
				if (isCurrentUserUsingEmailAsCredentials()) {
					username = newLoginProfile.email;
				} else {
					username = newLoginProfile.username;
				}
				break;
		}
		
		UserAccount ua = new UserAccount(currentUserAccount.id, username, 
				newLoginProfile.hashedPassword, currentUserAccount.account, newLoginProfile);
		
		this.setCurrentUserAccount(ua);
	}
	
	/**
	 * Removes only the stored user id; the last username and autologin flag stay. Login details on
	 * both task classes are reset to null.
	 */
	public void clearCurrentUserAccount() {
		
		SharedPreferences.Editor editor = getPreferences().edit();
		editor.remove(PREFERENCE_CURRENT_USER_ID);
		editor.commit();
		
		JSONTask.setLoginDetails(null, null);
		JSONStreamTask.setLoginDetails(null, null);
		
		// Destroy the current user loginProfile 
		currentUserAccount.loginProfile.destroy();
		currentUserAccount = null;
		
		// Remove username from bugsense
		if(WelteNexApplication.USE_BUGSENSE) {
			BugSenseHandler.removeCrashExtraData("username");
		}		
		
	}
	
	/**
	 * Reuses an account of this app's type whose name equals the username, leaving its password as
	 * is. Otherwise it creates one, makes it syncable with automatic sync for the provider, and
	 * registers it with the hashed password.
	 */
	private Account getAccount(String username, String hashedPassword) {
		AccountManager am = AccountManager.get(app);
		Account[] accounts = am.getAccountsByType(AccountAuthenticator.ACCOUNT_TYPE);
		
		for (Account ac : accounts) {
			if (ac.name.equals(username))
			return ac;
		}
		
		final Account account = new Account(username, AccountAuthenticator.ACCOUNT_TYPE);
				
		ContentResolver.setSyncAutomatically(account, WelteNexContentProvider.AUTHORITY, true);
		ContentResolver.setIsSyncable(account, WelteNexContentProvider.AUTHORITY, 1);
		
		am.addAccountExplicitly(account, hashedPassword, null);
		return account;		
	}


}
