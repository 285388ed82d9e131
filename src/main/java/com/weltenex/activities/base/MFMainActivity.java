/*
 * Base for the app's main screen activity: on creation it marks the summary menu item, lets a
 * launching intent open a menu item by id, offers a dialog about incomplete profile details, and
 * launches a configured start activity when WelteNexApplication.DEBUGGING is true. The menu-item
 * extra is handled both in onCreate and in onNewIntent. When onCreate handles it, the profile
 * dialog and the custom start activity are skipped. mainTaskId is set from the task id on creation
 * and cleared on destroy, and every resume selects the summary item again.
 */
package com.weltenex.activities.base;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.weltenex.WelteNexApplication;
import com.weltenex.R;
import com.weltenex.config.menu.MFMenuItem;
import com.weltenex.config.menu.MFMenuItems;
import com.weltenex.ui.dialogs.MFDialog;

public abstract class MFMainActivity extends MFActivity {

	// Standard extras acceptable on calling MF activities
	public static final String EXTRA_LOGIN_SUCCESS = "loginSuccess";
	/**
	 * The int stored under this key is compared with MFMenuItem.id in intentHandler.
	 */
	public static final String EXTRA_START_MENUITEM_ID = "menuItemHashcode";
	
	
	// CONTENT CACHE KEYS
	private static final String CONTENT_ID_DONT_SHOW_MISSING_PROFILE_DETAILS_DIALOG = "main.dont_show_missing_profile_details_dialog"; 
	
	
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	
    	// Assigned before super.onCreate, so the task id is already stored while the superclass's
    	// onCreate runs.
    	mainTaskId = getTaskId();

        super.onCreate(savedInstanceState);

        // Mark the summary item as selected in the menu.
        if (getActivityRequiresLogin()) {
        	selectItemInMenu(MFMenuItems.SUMMARY);
        }
    
        // GENERIC INTENT HANDLING
        if (getIntent() != null) {
        	Intent intent = getIntent();
        	// When the intent opened a menu item, onCreate stops here and skips the profile dialog
        	// and the custom start activity.
        	if (intentHandler(intent)) return;
        }
        
        // Ask the user to complete the profile if details are missing
        if (app.profileManager.getCurrentLoginProfile() != null && app.profileManager.getCurrentLoginProfile().isMissingDetails()) {
        	showMissingProfileDetailsDialog();
        }

        
        // IF DEBUGGING AND HAVE CUSTOM START ACTIVITY, THEN START THE CUSTOM ACTIVITY
        if (WelteNexApplication.DEBUGGING) {
	        if (WelteNexApplication.sCustomStartActivityClass != null) {
        		Intent i = new Intent(this, WelteNexApplication.sCustomStartActivityClass);
        		// replaceExtras makes the configured extras the intent's whole extras set.
        		i.replaceExtras(WelteNexApplication.sCustomStartActivityExtras);
        		startActivity(i);
        	}
        }
    }
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	
    	mainTaskId = null;

    }
    
	@Override
	protected void onResume() {
		super.onResume();
		
		// Reset on each resume, so coming back from any other screen leaves the summary item
		// selected.
		currentMenuItem = MFMenuItems.SUMMARY;
		selectItemInMenu(currentMenuItem);
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		
		// The result is ignored here, so an absent or unmatched extra does nothing.
		intentHandler(intent);
	}

	/**
	 * Returns true only when the extra is present and equals the id of an item in _ALL_MENU_ITEMS,
	 * after starting that item. The first match wins. A missing extra or no match returns false.
	 */
	private boolean intentHandler(Intent intent) {
		boolean handled = true;
		
		app.logDebug("DashboardActivity.intentHandler(%s)", intent.getExtras());
		
		// HANDLE SPECIFIC MENU ITEMS BEING LAUNCHED
        if (intent.hasExtra(EXTRA_START_MENUITEM_ID)) {
        	int menuItemId = intent.getIntExtra(EXTRA_START_MENUITEM_ID, 0);
        	for (MFMenuItem item : MFMenuItems._ALL_MENU_ITEMS) 
        		if (item.id == menuItemId) {
        			startActivityInNewTask(item);
        			return handled;
        		}
        }
        
        return false;
	}
	
	private void showMissingProfileDetailsDialog() {

		long lastUpdateMillis = app.content.getUserLastUpdatedTimestamp(CONTENT_ID_DONT_SHOW_MISSING_PROFILE_DETAILS_DIALOG);
    	// The dialog shows while nothing positive is stored under the key. Only the "never" button
    	// stores a time there, so "later" lets the dialog come back on the next onCreate.
    	if (lastUpdateMillis <= 0) {
    		MFDialog dialog = new MFDialog(this);
    		dialog.setTitle(R.string.main_incomplete_profile_dialog_title);
    		dialog.setMessage(R.string.main_incomplete_profile_dialog_content);
            dialog.setPositiveButton(R.string.ja, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					startActivityInNewTask(MFMenuItems.SETTINGS);
					dialog.dismiss();
				}
            });
            dialog.setNeutralButton(R.string.main_incomplete_profile_dialog_button_later, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
            });
            dialog.setNegativeButton(R.string.main_incomplete_profile_dialog_button_never, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					app.content.setUserLastUpdatedNow(CONTENT_ID_DONT_SHOW_MISSING_PROFILE_DETAILS_DIALOG);
				}
            });
            dialog.show();
        }
	}
	
}
