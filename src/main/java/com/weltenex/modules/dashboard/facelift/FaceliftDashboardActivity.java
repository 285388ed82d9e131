/*
 * Shows the dashboard list fragment alongside a settings fragment in the right-hand menu, and
 * keeps the two in step. On create it inflates the layout and, when the legacy action bar is in
 * use, may replace the title with a logo. It then finds the list fragment by the tag "dashboard"
 * and installs the settings fragment. When either fragment reports a new item order through
 * dashboardItemOrderChanged, the activity tells both of them to reload it. Back presses are
 * swallowed while the phone is locked to the app.
 */
package com.weltenex.modules.dashboard.facelift;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;

import com.actionbarsherlock.app.ActionBar;
import com.weltenex.R;
import com.weltenex.activities.base.MFMainActivity;
import com.weltenex.config.ApplicationConfiguration;
import com.weltenex.resources.ConfigurationManager;

/**
 * New Facelift Dashboard
 */
public class FaceliftDashboardActivity extends MFMainActivity implements OldDashboardFragment.Callbacks, OldDashboardSettingsFragment.Callbacks {

	private OldDashboardFragment mFragment;
	private OldDashboardSettingsFragment mSettingsFragment;

	public static final String CONFIG_HEADER_LOGO = "dashboard.header_logo";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_facelift_dashboard);

		// Header
		if (mUsingLegacyActionBar) {
			// 0 means no logo resource is configured; the check further down treats zero as
			// "absent".
			int headerLogoRes = ApplicationConfiguration.getInt(CONFIG_HEADER_LOGO, 0);
			Bitmap headerLogoBitmap = null;
			if (ConfigurationManager.hasMenuSlideLogo) {
				// The bitmap wins over the configured resource because the if/else below checks it
				// first.
				headerLogoBitmap = app.resources.getBitmap("menu_slide_logo.png"); // Overwrites the header_logo
			}
			// The header is replaced only when at least one logo source exists; otherwise the
			// default title stays.
			if (headerLogoBitmap != null || headerLogoRes != 0) {
				View view = getLayoutInflater().inflate(R.layout.old_dashboard_logo_header, null);
				ActionBar.LayoutParams lp = new ActionBar.LayoutParams(ActionBar.LayoutParams.FILL_PARENT, ActionBar.LayoutParams.FILL_PARENT, Gravity.CENTER);

				ImageView headerLogo = (ImageView) view.findViewById(R.id.headerLogo);
				if (headerLogoBitmap != null) {
					headerLogo.setImageBitmap(headerLogoBitmap);
				}
				else if (headerLogoRes != 0) {
					headerLogo.setImageResource(headerLogoRes);
				}

				// A custom view is shown and the title is hidden, so the logo takes the title's
				// place.
				getSupportActionBar().setDisplayShowCustomEnabled(true);
				getSupportActionBar().setDisplayShowTitleEnabled(false);
				getSupportActionBar().setCustomView(view, lp);
			}
		}

		// The layout must declare the list fragment with the tag "dashboard", or mFragment is null
		// when dashboardItemOrderChanged runs.
		mFragment = (OldDashboardFragment) getSupportFragmentManager().findFragmentByTag("dashboard");
		mSettingsFragment = (OldDashboardSettingsFragment) setRightMenuFragment(OldDashboardSettingsFragment.class, null);
	}

	@Override
	public void dashboardItemOrderChanged() {
		// Both views re-read the stored order, so a reorder made in either one shows up in the
		// other.
		mFragment.notifyItemOrderChanged();
		mSettingsFragment.notifyDashboardOrderChanged();
	}

	@Override
	public String getNameForStatistics() {
		return "Dashboard";
	}

	@Override
	public void onBackPressed() {
		// While locked, back does nothing, so the user cannot leave the dashboard this way.
		if (!ApplicationConfiguration.LOCK_PHONE_TO_APP) {
			super.onBackPressed();
		}
	}
}
