package com.weltenex.aalborglife;

import android.content.pm.ProviderInfo;

import com.weltenex.aalborglife.providers.AalborgLifeContentProvider;
import com.weltenex.providers.WelteNexContentProvider;

import org.robolectric.shadows.ShadowContentResolver;

/**
 * The app's own Application, started as Android starts it: Android installs the manifest's
 * content provider before Application.onCreate, which Robolectric leaves out, so this does that
 * first and then runs AalborgLifeApplication unchanged.
 */
public class TestAalborgLifeApplication extends AalborgLifeApplication {
	@Override
	public void onCreate() {
		AalborgLifeContentProvider provider = new AalborgLifeContentProvider();
		ProviderInfo info = new ProviderInfo();
		info.authority = WelteNexContentProvider.AUTHORITY;
		info.name = AalborgLifeContentProvider.class.getName();
		provider.attachInfo(this, info);
		ShadowContentResolver.registerProviderInternal(info.authority, provider);
		super.onCreate();
	}
}
