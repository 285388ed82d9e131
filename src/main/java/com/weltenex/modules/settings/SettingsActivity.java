/*
 * Settings screen with three tabs (app, profile and goal) that opens on the first tab whose data
 * is incomplete, or on the goal tab when asked to through an intent extra. Its options menu offers
 * logout and, when the phone is locked to the app, an administrator unlock that asks for a code
 * and then opens a chooser for the home screen app.
 */
package com.weltenex.modules.settings;

import android.app.ActivityManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.weltenex.LoginProfile;
import com.weltenex.R;
import com.weltenex.activities.base.MFTabActivity;
import com.weltenex.config.ApplicationConfiguration;
import com.weltenex.ui.MFEditText;
import com.weltenex.ui.dialogs.MFDialog;

public class SettingsActivity extends MFTabActivity {
    
    /**
     * Boolean intent extra; when true the goal tab is selected whatever the profile holds.
     */
    public static final String GO_TO_GOALS = "goToGoals";
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        actionBarSetTitle(R.string.indstillinger);
        
        LoginProfile lp = app.profileManager.getCurrentLoginProfile();
        // Without a login profile no tabs are added and the activity closes.
        if (lp == null) {
            // This Activity was called when not logged in or an error occurred, so the Activity is closed.
            finish();
            app.logError("LoginProfile is null!");
        } else {
            
            // Add the tabs
            addTab(R.string.settings_app, AppSettingsFragment.class, null);
            addTab(R.string.settings_profile, ProfileSettingsFragment.class, null);
            addTab(R.string.settings_goal, GoalSettingsFragment.class, null);
            
            // Select the first tab that needs filling out. If all data is filled in, no tab is selected here
            if (lp.goalId == null || lp.motivationId == null) {
                // Tab indexes follow the addTab order: 0 app, 1 profile, 2 goal. A missing goal or
                // motivation wins over missing profile details.
                selectTab(2, false);
            }  else if (
                TextUtils.isEmpty(lp.firstname) || 
                TextUtils.isEmpty(lp.lastname) ||
                lp.smoker == null) {
                selectTab(1, false);
            }
            
            // Open the goals tab if requested
            if(getIntent().getBooleanExtra(GO_TO_GOALS, false)) {
                selectTab(2, false);
            }
        }
    }
    
    /**
     * The locked menu is inflated into the same menu, adding its items to the regular settings
     * items.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportMenuInflater().inflate(R.menu.settings, menu);
        if(ApplicationConfiguration.LOCK_PHONE_TO_APP) {
            getSupportMenuInflater().inflate(R.menu.settings_locked, menu);
        }
        return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        if(item.getItemId() == R.id.settings_logout) {
            // Logout, unless the code is running from a monkey
            if(!ActivityManager.isUserAMonkey()) {
                app.userLogout();
            }
        } else if(ApplicationConfiguration.LOCK_PHONE_TO_APP && item.getItemId() == R.id.settings_admin_unlock) {
            // Show a password prompt for Administrators to quit the app
            MFDialog dialog = new MFDialog(SettingsActivity.this);
            dialog.setTitle(R.string.settings_admin_unlock_condensed);
            dialog.setMessage(R.string.settings_admin_unlock_prompt);

            final MFEditText input = new MFEditText(SettingsActivity.this);
            dialog.setView(input);
            dialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface dialog, int which) {
                    // The code is compared ignoring case. On a match the chooser for HOME lets the
                    // user pick another launcher, which is how the app is left; in both branches
                    // the dialog is dismissed.
                    if(input.getText().toString().equalsIgnoreCase(ApplicationConfiguration.LOCK_PHONE_UNLOCK_CODE)) {
                        // Unlock. This is done by making the user choose the default homescreen
                        Intent i = new Intent(android.content.Intent.ACTION_MAIN);
                        i.addCategory(Intent.CATEGORY_HOME);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        startActivity(Intent.createChooser(i, getString(R.string.settings_admin_unlock_choose_homescreen)));
                    } else {
                        // Show toast saying the code was wrong
                        Toast.makeText(SettingsActivity.this, R.string.settings_admin_unlock_wrong_code, Toast.LENGTH_SHORT).show();
                    }
                    dialog.dismiss();
                }
            });
            dialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            dialog.show();
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Fixed screen name passed to the statistics reporting.
     */
    @Override
    public String getNameForStatistics() {
        return "Indstillinger";
    }

}
