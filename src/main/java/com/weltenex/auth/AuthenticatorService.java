/*
 * Exposes the AccountAuthenticator's binder to the system; one authenticator is built in onCreate
 * and returned for every bind.
 */
package com.weltenex.auth;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Hands Android the app's AccountAuthenticator.
 */
public class AuthenticatorService extends Service {
	private AccountAuthenticator mAuthenticator;

	@Override
	public void onCreate() {
		super.onCreate();
		mAuthenticator = new AccountAuthenticator(this);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mAuthenticator.getIBinder();
	}
}
