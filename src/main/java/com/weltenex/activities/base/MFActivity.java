/*
 * Base for the app's screens: it builds a sliding side menu and an action bar (or a bare,
 * title-less window when login is not required) and keeps a stack of content fragments inside a
 * single frame. onCreate reads the configuration, sets up the window, and registers one receiver
 * for logout and "finish others in task" broadcasts, which onDestroy unregisters. onStart and
 * onStop pair up the BugSense, Flurry and EasyTracker sessions and add or remove this activity as
 * a listener on the shared webservice and connection managers, so the progress spinner and the
 * network dialogs follow shared state. The static currentMenuItem is written by the start helpers
 * and read by the next activity's onCreate, and setContentFragment must run before
 * addContentFragment.
 */
package com.weltenex.activities.base;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.ActionBar.Tab;
import com.actionbarsherlock.internal.app.ActionBarImpl;
import com.actionbarsherlock.internal.app.ActionBarWrapper;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.bugsense.trace.BugSenseHandler;
import com.google.analytics.tracking.android.EasyTracker;
import com.weltenex.ConnectionManager;
import com.weltenex.WelteNexApplication;
import com.weltenex.R;
import com.weltenex.actionbar.ActionbarNotificationHelper;
import com.weltenex.config.ApplicationConfiguration;
import com.weltenex.config.menu.MFMenuItem;
import com.weltenex.config.menu.SlidingMenuHelper;
import com.weltenex.fragments.base.MFFragment;
import com.weltenex.ui.MFTextView;
import com.weltenex.ui.dialogs.MFDialog;
import com.weltenex.webservice.WebserviceCallError;
import com.weltenex.webservice.WebserviceManagerListener;
import com.selrolor.tools.AndroidTools;
import com.slidingmenu.lib.SlidingMenu;
import com.slidingmenu.lib.app.SlidingFragmentActivity;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * Base activity, inherit from this activity in all of your activities
 *
 */
public abstract class MFActivity extends SlidingFragmentActivity
implements WebserviceManagerListener, ConnectionManager.ConnectionListener
{
	/**
	 * Broadcast sent from onCreate when the intent asks to clear the task; every MFActivity in the
	 * same task finishes on it, except the sender and MFMainActivity instances.
	 */
	public static final String ACTION_FINISH_OTHER_ACTIVITIES_IN_TASK = "com.weltenex.finish_task";
	
	/**
	 * Boolean extra; when true, onCreate sends the finish broadcast. The static
	 * startActivityInNewTask always sets it.
	 */
	public static final String EXTRA_CLEAR_OTHER_ACTIVITIES = "clear_other_activities";
	public static final String EXTRA_TASK_ID = "taskId";
	/**
	 * Carries the sender's hashCode so that the sender's own receiver, which also gets the
	 * broadcast, can tell itself apart and stay open.
	 */
	private static final String EXTRA_CURRENT_ACTIVITY_HASHCODE = "current_activity_hashcode";
	
	public static Integer mainTaskId = null;
	
	/**
	 * View id given to the frame created in setContentFragment; every content fragment transaction
	 * targets this container.
	 */
	private static final int FRAME_CONTENT_ID = 10101010;

	/**
	 * Static, so one value is shared by all instances: the start helpers set it, and the next
	 * login-requiring activity selects it in its sliding menu during onCreate.
	 */
	protected static MFMenuItem currentMenuItem = null;

	/**
	 * Cached in onCreate; chooses between the custom title view and the
	 * ActionbarNotificationHelper in loadActionBar, and the spacer logic in onCreatePanelMenu.
	 */
	protected boolean mUsingLegacyActionBar = false;
	public static final String CONFIG_LEGACY_ACTION_BAR = "mfactivity.legacy_action_bar";
	public static final String CONFIG_ACTION_BAR_TITLE_CENTERED = "mfactivity.action_bar_title_centered";
    /**
     * Read from ApplicationConfiguration on every call, defaulting to false when the key is
     * absent.
     */
    public static final boolean usingLegacyActionBar() {
    	return ApplicationConfiguration.getBoolean(CONFIG_LEGACY_ACTION_BAR, false);
    }

    public WelteNexApplication app;
    public SlidingMenuHelper mSlidingMenu;

	private BroadcastReceiver broadcastReceiver = null;
	/**
	 * Defaults to true. onCreate reads it to pick the full or the bare layout, so a subclass must
	 * change it before calling super.onCreate. It also gates finishing on logout and the
	 * orientation handling in onConfigurationChanged.
	 */
	private boolean mActivityRequiresLogin = true;
	/**
	 * When non-null, onCreatePanelMenu replaces the normal menu with a single settings item that
	 * opens the right menu.
	 */
	private Class<? extends MFFragment> mRightMenuFragmentClass = null;
	private Bundle mRightMenuArguments = null;
	/**
	 * Key/value pairs sent with the open-screen event in onStart; setAnalyticsEventParams replaces
	 * them as a whole.
	 */
	private Map<String, String> analyticsEventParams = new HashMap<String, String>(1);
	private boolean explicitDontUseFrame = false;
	
	/**
	 * Mirrors the fragments placed in FRAME_CONTENT_ID, with the topmost at the head.
	 * setContentFragment and addContentFragment push onto it, and onBackPressed pops only when the
	 * fragment back stack popped as well.
	 */
	private Deque<MFFragment> mFragmentStack = new LinkedList<MFFragment>();
	
	/**
	 * Both dialogs are created lazily and reused; each network callback dismisses the other dialog
	 * when that one is still showing, instead of opening its own.
	 */
	private MFDialog gotNetworkConnectionDialog = null;
	private MFDialog lostNetworkConnectionDialog = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
        WelteNexApplication.LogVerbose("%s@%s.onCreate(taskid: %d)", this.getClass().getSimpleName(), Integer.toHexString(hashCode()),this.getTaskId());
		super.onCreate(savedInstanceState);
		
		// Must be set before loadActionBar runs further down, because that method branches on it.
		mUsingLegacyActionBar = usingLegacyActionBar();
		
		app = (WelteNexApplication)getApplication();
		
		// Registered before the layout branch, so even activities that do not require login finish
		// on the task-clear broadcast; only the logout action is gated by mActivityRequiresLogin.
		registerBroadcastReceiver();
		
		if(mActivityRequiresLogin)
		{
			// Window features must be requested before any content is set; this one backs the
			// spinner that actionBarSetProgressIndeterminateVisibility toggles.
			requestWindowFeature((long) Window.FEATURE_INDETERMINATE_PROGRESS);
			
			mSlidingMenu = new SlidingMenuHelper(this);

			getSupportActionBar().setHomeButtonEnabled(true);
			
			loadActionBar();
			
			if(currentMenuItem!=null){
				selectItemInMenu(currentMenuItem);	
			}
			
			// Home button, home click and sliding are all off in landscape. Portrait gives true
			// for all three, landscape false; onConfigurationChanged applies the same rule when
			// the orientation changes.
			Configuration config = getResources().getConfiguration();
			getSupportActionBar().setDisplayShowHomeEnabled(config.orientation != Configuration.ORIENTATION_LANDSCAPE);
			getSupportActionBar().setHomeButtonEnabled(config.orientation != Configuration.ORIENTATION_LANDSCAPE);
			getSlidingMenu().setSlidingEnabled(config.orientation != Configuration.ORIENTATION_LANDSCAPE);
		}
		else
		{
			// No sliding menu is wanted here, so an empty View fills the behind slot, and sliding
			// and touch are turned off.
			setBehindContentView(new View(this));

			requestWindowFeature((long) Window.FEATURE_NO_TITLE);
			getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
			getSlidingMenu().setSlidingEnabled(false);
			
			if(getSupportActionBar() != null)
			{
				getSupportActionBar().hide();
			}
		}

		if (ApplicationConfiguration.LOCK_PHONE_TO_APP) {
			// Lock phone to app
			getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		

		Intent myIntent = this.getIntent();
		// Defaults to false when the extra is missing, so a plain start sends no broadcast.
		boolean finishOtherInTask = myIntent.getBooleanExtra(EXTRA_CLEAR_OTHER_ACTIVITIES, false);
				
		if(finishOtherInTask){
			Intent i = new Intent(ACTION_FINISH_OTHER_ACTIVITIES_IN_TASK);
			i.putExtra(EXTRA_TASK_ID, this.getTaskId());
			i.putExtra(EXTRA_CURRENT_ACTIVITY_HASHCODE, this.hashCode());
			// Broadcast the intent
			this.sendBroadcast(i);
		}
 	}
	/**
	 * Set by loadActionBar from configuration; onCreatePanelMenu uses it to add a spacer item that
	 * balances the centered title.
	 */
	private boolean centerActionBarTitle;

	private MFTextView txtCustomTitle;
	private MFTextView txtCustomSubtitle;
	/**
	 * Kept so that loadActionBar can reapply the title and subtitle to a freshly inflated custom
	 * view after a configuration change.
	 */
	private CharSequence currentActionBarTitle;
	private CharSequence currentActionBarSubtitle;
	private ActionbarNotificationHelper actionbarNotificationHelper;
	
	/**
	 * The legacy path inflates a custom title view only when a regular typeface is configured or
	 * centering is on; otherwise the title fields stay null and the standard action bar title is
	 * used. The other path replaces the notification helper. onConfigurationChanged calls this
	 * again.
	 */
	private void loadActionBar(){
		if(mUsingLegacyActionBar){
			centerActionBarTitle = ApplicationConfiguration.getBoolean(CONFIG_ACTION_BAR_TITLE_CENTERED, false);
			
			if(WelteNexApplication.FONT_TYPEFACE_REGULAR != null || centerActionBarTitle){
				getSupportActionBar().setDisplayShowCustomEnabled(true);	
				getSupportActionBar().setDisplayShowTitleEnabled( false );
					
				ActionBar.LayoutParams lp = new ActionBar.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT, Gravity.LEFT);
				LinearLayout	customTitleLayout= (LinearLayout) getLayoutInflater().inflate(R.layout.actionbar_custom_title, null);
	
				txtCustomTitle		= (MFTextView) customTitleLayout.findViewById(R.id.txtActionBarCustomTitle);
				txtCustomSubtitle	= (MFTextView) customTitleLayout.findViewById(R.id.txtActionBarCustomSubTitle);
				// The subtitle starts hidden; actionBarSetSubtitle shows it only for non-empty
				// text.
				txtCustomSubtitle.setVisibility(View.GONE);
				
				if(centerActionBarTitle){
					app.logDebug("ActionBarCentered");
					customTitleLayout.setGravity(Gravity.CENTER);
				}
				
				getSupportActionBar().setCustomView(customTitleLayout, lp );
			}
	
			// The new custom view is blank, so the remembered title and subtitle are written back
			// into it.
			actionBarSetTitle(currentActionBarTitle);
			actionBarSetSubtitle(currentActionBarSubtitle);
		}else{
			// This runs again on configuration changes, so the previous helper is destroyed before
			// it is replaced.
			if(actionbarNotificationHelper != null){
				actionbarNotificationHelper.destroy();
			}
			actionbarNotificationHelper = new ActionbarNotificationHelper(this);

		}
	}

	public void registerBroadcastReceiver()
	{		
		broadcastReceiver = new BroadcastReceiver() {
        	@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				if ("com.weltenex.ACTION_LOGOUT".equals(action)) {
					if(mActivityRequiresLogin) {
						app.logVerbose("%s finishing on user logout", MFActivity.this.getClass().getSimpleName());
						MFActivity.this.finish();
					}
				}
				else if (MFActivity.ACTION_FINISH_OTHER_ACTIVITIES_IN_TASK.equals(action)) {
					if (MFActivity.this instanceof MFMainActivity) return; // the main activity is never finished this way
					// A missing task id reads as -1 and a missing hash as 0.
					int taskIdToFinish = intent.getIntExtra(EXTRA_TASK_ID, -1);
					int hashcodeOfCurrentActivity = intent.getIntExtra(EXTRA_CURRENT_ACTIVITY_HASHCODE, 0);
					// Example: A and B are both in task 7 and B sends the broadcast with its own
					// hash. A matches the task and has a different hash, so it finishes; B matches
					// its own hash and stays.
					if(MFActivity.this.getTaskId() == taskIdToFinish && hashcodeOfCurrentActivity != MFActivity.this.hashCode()){
						app.logVerbose("%s finishing on task finish", MFActivity.this.getClass().getSimpleName());
						MFActivity.this.finish();
					}
				}
			}
		};
		
		// The same receiver is registered under two filters; the single unregisterReceiver call in
		// onDestroy removes both registrations.
		registerReceiver(broadcastReceiver, new IntentFilter("com.weltenex.ACTION_LOGOUT"));
		registerReceiver(broadcastReceiver, new IntentFilter(MFActivity.ACTION_FINISH_OTHER_ACTIVITIES_IN_TASK));
	}
	
	/**
	 * Has an effect on the layout only if it is called before this class's onCreate runs.
	 */
	protected void setActivityRequiresLogin(boolean requiresLogin){
		mActivityRequiresLogin = requiresLogin;
	}

	protected boolean getActivityRequiresLogin(){
		return mActivityRequiresLogin;
	}

	protected void selectItemInMenu(MFMenuItem item){
		// mSlidingMenu exists only for activities that require login, so call this only on those.
		mSlidingMenu.setSelectedItem(item);
	}

	@Override
	protected void onStart() {
    	// The BugSense session opened here is closed in onStop.
    	if(WelteNexApplication.USE_BUGSENSE){
    		BugSenseHandler.startSession(this);
    		BugSenseHandler.leaveBreadcrumb(getNameForStatistics());
    	}
        WelteNexApplication.LogVerbose("%s@%s.onStart()", this.getClass().getSimpleName(), Integer.toHexString(hashCode()));
		super.onStart();
		
		app.flurry.startSession(this);
		
		String statisticsName = getNameForStatistics();
		// A subclass returning null skips the open-screen event but still gets the session.
		if(statisticsName != null)
		{
			app.flurry.logEvent(String.format("\u00c5ben %s", statisticsName), analyticsEventParams);
		}
		
		// Brings the spinner in line with webservice calls that started while this activity was
		// stopped and not listening.
		actionBarSetProgressIndeterminateVisibility(app.webservice.areAnyCallsActive());

		// These listeners are removed in onStop, so only started activities receive spinner and
		// network callbacks.
		app.webservice.addWebserviceManagerListener(this);
		app.connectionManager.addListener(this);
		
		EasyTracker.getInstance(this).activityStart(this);
	}
	
	public abstract String getNameForStatistics();
	
	@Override
	protected void onStop() {
		if(WelteNexApplication.USE_BUGSENSE){
			BugSenseHandler.closeSession(this);
    	}
        WelteNexApplication.LogVerbose("%s@%s.onStop()", this.getClass().getSimpleName(), Integer.toHexString(hashCode()));
        
        // Closes any open menu without animation, so the activity shows its content when it
        // returns.
        getSlidingMenu().showContent(false);
        
		super.onStop();
		
		app.flurry.endSession(this);
		
		app.webservice.removeWebserviceManagerListener(this);
		app.connectionManager.removeListener(this);
		
		EasyTracker.getInstance(this).activityStop(this);
	}
	
	@Override
	protected void onPause()
	{
        WelteNexApplication.LogVerbose("%s@%s.onPause()", this.getClass().getSimpleName(), Integer.toHexString(hashCode()));
		// Clears the shared reference only if it still points here, so a registration made by a
		// different activity is left alone.
		if(WelteNexApplication.activeActivity == this)
		{
			WelteNexApplication.activeActivity = null;
		}
		if(actionbarNotificationHelper != null){
			actionbarNotificationHelper.closeDialog();
		}
		super.onPause();
	}
	
	@Override
	protected void onDestroy()
	{
		if(broadcastReceiver != null)
		{
			unregisterReceiver(broadcastReceiver);
		}
        WelteNexApplication.LogVerbose("%s@%s.onDestroy()", this.getClass().getSimpleName(), Integer.toHexString(hashCode()));
        if(actionbarNotificationHelper != null){
            actionbarNotificationHelper.destroy();
        }
		if(mSlidingMenu != null){
			mSlidingMenu.onDestroy();
		}
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		WelteNexApplication.LogVerbose("%s@%s.onResume()", this.getClass().getSimpleName(), Integer.toHexString(hashCode()));
		WelteNexApplication.activeActivity = this;
		if(mSlidingMenu != null)
		{
			mSlidingMenu.onResume();
		}
		super.onResume();
	}
	
	/**
	 * A null class returns to a left-only menu and returns null. Otherwise the right container is
	 * set up and the fragment tagged "right-menu" is replaced. The options menu is rebuilt either
	 * way, since onCreatePanelMenu depends on mRightMenuFragmentClass.
	 */
	public MFFragment setRightMenuFragment(Class<? extends MFFragment> clazz, Bundle args)
	{
		mRightMenuFragmentClass = clazz;
		mRightMenuArguments = args;
		MFFragment result = null;
		if(clazz == null)
		{
			getSlidingMenu().setMode(SlidingMenu.LEFT);
			getSlidingMenu().setSecondaryMenu(null);
		}
		else
		{
			getSlidingMenu().setMode(SlidingMenu.LEFT_RIGHT);
			getSlidingMenu().setSecondaryMenu(R.layout.right_menu_container);
			getSlidingMenu().setSecondaryShadowDrawable(R.drawable.menu_slide_shadow_right);
			
			result = (MFFragment)Fragment.instantiate(this, clazz.getName(), mRightMenuArguments);
			getSupportFragmentManager().beginTransaction().replace(R.id.right_menu_container, result, "right-menu").commit();
		}
		invalidateOptionsMenu();
		return result;
	}
	
	public void closeRightMenuFragment(){
		getSlidingMenu().showContent(true);
	}
	

	@Override
	public void onWebserviceCallActive()
	{
		// Called by the webservice manager while this activity is a listener between onStart and
		// onStop.
		actionBarSetProgressIndeterminateVisibility(true);
	}

	@Override
	public void onWebserviceCallInactive()
	{
		actionBarSetProgressIndeterminateVisibility(false);
	}

	/**
	 * Empty hook; subclasses may override it to react to failed calls.
	 */
	@Override
	public void onWebserviceCallError(WebserviceCallError error)
	{
	}
	
	/* Actionbar methods */
	public void actionBarSetTitle(int titleRes){
		actionBarSetTitle(getString(titleRes));
	}

	/**
	 * Text goes to the custom view when one exists, otherwise to the standard title. It is stored
	 * even without an action bar, so loadActionBar can apply it later.
	 */
	public void actionBarSetTitle(CharSequence title){
		if(getSupportActionBar() != null)
		{
			if(txtCustomTitle != null){
				txtCustomTitle.setText(title);
			}else{
				getSupportActionBar().setTitle(title);
			}
		}
		currentActionBarTitle = title;
	}

	public void actionBarSetSubtitle(int subtitleRes){
		actionBarSetSubtitle(getString(subtitleRes));
	}

	public void actionBarSetSubtitle(CharSequence subtitle){
		if (getSupportActionBar() != null){
			if(txtCustomSubtitle != null){
				// Null or empty text hides the view instead of leaving an empty line; for example
				// "" gives GONE and "News" gives VISIBLE.
				if(subtitle ==null || subtitle.toString().equals("")){
					txtCustomSubtitle.setVisibility(View.GONE);
				}else{
					txtCustomSubtitle.setVisibility(View.VISIBLE);
					txtCustomSubtitle.setText(subtitle);
				}
			}else{
				getSupportActionBar().setSubtitle(subtitle);
			}
		}
		currentActionBarSubtitle = subtitle;
	}

	public void actionBarSetProgressIndeterminateVisibility(boolean visible){
		if(getSupportActionBar() != null)
		{
			setSupportProgressBarIndeterminateVisibility(visible);
		}
	}

	/**
	 * Returns null when there is no action bar, like the other tab getters below.
	 */
	public Tab actionBarNewTab(){
		Tab tab = null; 
		
		if(getSupportActionBar() != null)
		{
			tab = getSupportActionBar().newTab();
		}
		
		return tab;
	}

	public void actionBarAddTab(Tab tab){
		if(getSupportActionBar() != null)
		{
			getSupportActionBar().addTab(tab);
		}
		
	}

	public void actionBarAddTab(Tab tab, int position){
		if(getSupportActionBar() != null)
		{
			getSupportActionBar().addTab(tab,position);
		}
		
	}

	public void actionBarRemoveTab(Tab tab) {
		if (getSupportActionBar() != null) {
			getSupportActionBar().removeTab(tab);
		}
	}
	
	public void actionBarRemoveTabAt(int position) {
		if (getSupportActionBar() != null) {
			getSupportActionBar().removeTabAt(position);
		}
	}
	
	public void actionBarSelectTab(Tab tab){
		if(getSupportActionBar() != null)
		{
			getSupportActionBar().selectTab(tab);
		}
		
	}

	public void actionBarSetSelectedNavigationItem(int position){
		if(getSupportActionBar() != null)
		{
			getSupportActionBar().setSelectedNavigationItem(position);
		}
		
	}

	public Tab actionBarGetSelectedTab(){

		Tab tab = null;
		
		if(getSupportActionBar() != null)
		{
			tab = getSupportActionBar().getSelectedTab();
		}
		
		return tab;
	}

	
	public Tab actionBarGetTabAt(int position){

		Tab tab = null;
		
		if(getSupportActionBar() != null)
		{
			tab = getSupportActionBar().getTabAt(position);
		}
		
		return tab;
	}

	/**
	 * Gives -1 without an action bar; otherwise the navigation index, which in tab mode is the
	 * selected tab's position.
	 */
	public int actionBarGetSelectedTabPosition(){
		int tabPosition = -1;

		if(getSupportActionBar() != null)
		{
			tabPosition = getSupportActionBar().getSelectedNavigationIndex();
		}

		return tabPosition;
	}


	/**
	 * Maps the enum to the action bar's constants, and tab mode also forces tabs onto their own
	 * row. Unlike the tab helpers, this does not check for a missing action bar.
	 */
	public void actionBarSetNavigationMode(NavigationMode mode){
		
		int navigationIndex = 0;
		switch (mode) {
		case Standard:
			navigationIndex = ActionBar.NAVIGATION_MODE_STANDARD;
			break;
		case List:
			navigationIndex = ActionBar.NAVIGATION_MODE_LIST;
			break;
		case Tabs:
			navigationIndex = ActionBar.NAVIGATION_MODE_TABS;
			forceStackedTabs();
			break;

		default:
			break;
		}
		
		getSupportActionBar().setNavigationMode(navigationIndex);
		
	}
	
	public void actionBarShow(){
		getSupportActionBar().show();
	}
	
	public void actionBarHide(){
		getSupportActionBar().hide();
	}

	/**
	 * ActionBarImpl is handled directly; for ActionBarWrapper its private mActionBar field is read
	 * through reflection first. Any other type is left unchanged, and reflection errors are logged
	 * rather than thrown.
	 */
	private void forceStackedTabs()
	{
		ActionBar ab = getSupportActionBar();
		if(ab instanceof ActionBarImpl)
		{
			disableEmbeddedTabs(ab);
		}
		else if(ab instanceof ActionBarWrapper)
		{
			Field abField;
			try
			{
				abField = ab.getClass().getDeclaredField("mActionBar");
				abField.setAccessible(true);
				disableEmbeddedTabs(abField.get(ab));
			}
			catch (NoSuchFieldException e)
			{
				app.logError(e);
			}
			catch (IllegalArgumentException e)
			{
				app.logError(e);
			}
			catch (IllegalAccessException e)
			{
				app.logError(e);
			}
		}
	}
	/**
	 * Calls the private setHasEmbeddedTabs(false), so tabs get their own row instead of sitting
	 * inside the bar. Any failure is logged and the layout is left as it was.
	 */
	private void disableEmbeddedTabs(Object ab) {
		try
		{
			Method setHasEmbeddedTabsMethod = ab.getClass().getDeclaredMethod("setHasEmbeddedTabs", boolean.class);
			setHasEmbeddedTabsMethod.setAccessible(true);
			setHasEmbeddedTabsMethod.invoke(ab, false );
		}
		catch (Exception e)
		{
			app.logError(e, "Error disabling actionbar embedded");
		}
	}

	/* public methods */
	
	public NavigationMode actionBarGetNavigationMode(){
		// Returns null if the action bar reports a mode outside the three mapped ones.
		NavigationMode mode = null;
		
		switch (getSupportActionBar().getNavigationMode()){
			case ActionBar.NAVIGATION_MODE_STANDARD:
				mode = NavigationMode.Standard;
				break;
			case ActionBar.NAVIGATION_MODE_LIST:
				mode = NavigationMode.List;
				break;
			case ActionBar.NAVIGATION_MODE_TABS:
				mode = NavigationMode.Tabs;
				break;
		}
		
		return mode;
	}
	
	public static enum NavigationMode{
		Standard,
		List,
		Tabs,
	}

	@Override
	public void onConfigurationChanged(android.content.res.Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		// Bare activities have no home button or sliding menu to adjust.
		if(!mActivityRequiresLogin){
			return;
		}
		getSupportActionBar().setDisplayShowHomeEnabled(
			(newConfig.orientation != Configuration.ORIENTATION_LANDSCAPE)
		);
		getSupportActionBar().setHomeButtonEnabled(
			(newConfig.orientation != Configuration.ORIENTATION_LANDSCAPE)
		);
		getSlidingMenu().setSlidingEnabled(
			(newConfig.orientation != Configuration.ORIENTATION_LANDSCAPE)
		);
		
		// Rebuilds the title view or the notification helper after the change.
		loadActionBar();
	}

	@Override
	public boolean onCreatePanelMenu(int featureId, Menu menu) {
		boolean result;
		
		// With a right menu, the inherited menu creation is not called and the menu gets only the
		// settings item.
		if(mRightMenuFragmentClass == null)
		{
			result = super.onCreatePanelMenu(featureId, menu);
			if(mUsingLegacyActionBar){
				// The disabled, transparent spacer is added only when nothing else is visible, so
				// that a centered title stays balanced.
				if(centerActionBarTitle && !menu.hasVisibleItems()){
					menu.add("").setIcon(android.R.color.transparent).setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS).setEnabled(false);
				}
			}else{
				// Zero items adds a spacer, one item is left as it is, and two or more all move to
				// overflow. Below API 11 the item with the lowest order value is forced back into
				// the bar; with orders 3, 1 and 2, the order-1 item stays visible.
				int itemCount = menu.size();
				switch (itemCount) {
					case 0:
						// Add spacer item in center of action bar to make the title centered
						menu.add("").setIcon(android.R.color.transparent).setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS).setEnabled(false);
						break;
					case 1:
						// do nothing - default config will work
						break;
					default:
						int i;
						for(i = 0; i < itemCount; i++)
						{
							MenuItem item = menu.getItem(i);
							item.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
						}
						// If API level is lower than 11 highest priority action is hidden
						if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB)
						{
							// Find highest priority item
							MenuItem highestOrderItem = menu.getItem(0);
							for(i = 1; i < itemCount; i++)
							{
								MenuItem item = menu.getItem(i);
								// A lower order value means a higher priority.
								if (item.getOrder() < highestOrderItem.getOrder()) {
									highestOrderItem = item;
								}
							}
							// Force it to display
							highestOrderItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
						}
						break;
				}
			}
		}
		else
		{
			MenuItem settingsItem = menu.add(Menu.NONE, R.id.settings, Menu.NONE, R.string.right_menu_settings);
			settingsItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
			settingsItem.setIcon(AndroidTools.resolveAttribute(this, R.attr.actionBarIconSettings));
			result = true;
		}
		return result;
	}
	
	@Override
	public boolean onPreparePanel(int featureId, View view, Menu menu) {
		// The notification helper's dialog is closed before a menu panel is prepared, so the two
		// are not open at the same time.
		if(mUsingLegacyActionBar == false){
			if(actionbarNotificationHelper != null){
				actionbarNotificationHelper.closeDialog();
			}
		}
		return super.onPreparePanel(featureId, view, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if(actionbarNotificationHelper != null){
			actionbarNotificationHelper.closeDialog();
		}
		
	    switch (item.getItemId())
	    {
	        case android.R.id.home:
	        	// In landscape the home click is consumed but does nothing, matching the sliding
	        	// menu disabled in onCreate.
	        	if(getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
		            toggle();
	        	}
	            return true;
	        case R.id.settings:
	        	// Opens the right menu and still passes the item to super, so subclasses can also
	        	// react.
	        	getSlidingMenu().showSecondaryMenu();
	            return super.onOptionsItemSelected(item);
	        default:
	            return super.onOptionsItemSelected(item);
	    }
	}
	

	/**
	 * Takes alternating keys and values, converted with toString. For example ("id", 5, "src",
	 * "menu") gives {id=5, src=menu}. An odd count throws before the map is cleared, so the old
	 * pairs remain; a later duplicate key overwrites an earlier one.
	 */
	public void setAnalyticsEventParams(Object... params)
	{
		if(params.length % 2 != 0)
		{
			throw new IllegalArgumentException(String.format("Odd number of parameters in params (%d)", params.length));
		}
		analyticsEventParams.clear();
		for(int i = 0; i < params.length; i+=2)
		{
			analyticsEventParams.put(params[i].toString(), params[i+1].toString());
		}
	}
	
	/**
	 * Must be called before setContentView or setContentFragment to take effect.
	 */
	public void setExplicitDontUseFrame()
	{
		explicitDontUseFrame = true;
	}
	
	@Override
	public void setContentView(View v, ViewGroup.LayoutParams params)
	{
		// Wraps the view in the bordered frame layout; the caller's params apply to the inner
		// frameContent, and the frame itself fills the window.
		if(ApplicationConfiguration.USE_FRAME_AROUND_ACTIVITIES && !explicitDontUseFrame)
		{
			View frame = getLayoutInflater().inflate(R.layout.activity_frame_border, null);
			FrameLayout frameContent = (FrameLayout)frame.findViewById(R.id.frameContent);
			frameContent.addView(v, params);
			super.setContentView(frame, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		}
		else
		{
			super.setContentView(v, params);
		}
	}

	/**
	 * Replaces the whole content view with a fresh frame and puts the root fragment in it, tagged
	 * by class name. It pushes onto mFragmentStack on every call, including when the fragment was
	 * restored.
	 */
	public MFFragment setContentFragment(Class<? extends MFFragment> fragmentClass, Bundle args)
	{
		FrameLayout frame = new FrameLayout(this);
		frame.setId(FRAME_CONTENT_ID);
		setContentView(frame, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		// After a recreation with saved state the restored root fragment is kept.
		MFFragment result = (MFFragment)getSupportFragmentManager().findFragmentByTag(fragmentClass.getName());
		if (result == null) {
			result = (MFFragment)Fragment.instantiate(this, fragmentClass.getName(), args);
			getSupportFragmentManager().beginTransaction().add(FRAME_CONTENT_ID, result, fragmentClass.getName()).commit();
		}
		mFragmentStack.push(result);
		return result;
	}
	
	/**
	 * Requires setContentFragment to have run first, because getFirst throws on an empty stack.
	 * The previous top is hidden instead of removed, and the transaction is added to the back
	 * stack so that back pops it.
	 */
	public MFFragment addContentFragment(Class<? extends MFFragment> fragmentClass, Bundle args)
	{
		MFFragment result = (MFFragment)Fragment.instantiate(this, fragmentClass.getName(), args);
		MFFragment topmostFragment = mFragmentStack.getFirst();
		getSupportFragmentManager().beginTransaction()
			.add(FRAME_CONTENT_ID, result, fragmentClass.getName())
			.hide(topmostFragment)
			.addToBackStack(fragmentClass.getName())
			.commit();
		mFragmentStack.push(result);
		
		try {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
		} catch (Exception e) {
			// no focused view, nothing to hide
		}
		return result;
	}
	
	/**
	 * Only pops transactions from addContentFragment, because those are the only ones added to the
	 * back stack; returns false when there is nothing to pop.
	 */
	public boolean popContentFragment()
	{
		return getSupportFragmentManager().popBackStackImmediate();
	}
	
	@Override
	public void onBackPressed()
	{
		// Keeps mFragmentStack in step with the back stack. The root fragment is never on the back
		// stack, so back then finishes the activity.
		if(popContentFragment())
		{
			mFragmentStack.pop();
		}
		else
		{
			finish();
		}
	}

	@Override
	public void onGotNetworkConnection() 
	{
		// If the lost-connection dialog is still showing, the connection came back while it was
		// open, so it is just dismissed.
		if(lostNetworkConnectionDialog != null && lostNetworkConnectionDialog.isShowing()){
			lostNetworkConnectionDialog.dismiss();
		}else{
			showGotNetworkDialog();
		}
	}

	/**
	 * Created once and shown again on later calls.
	 */
	protected void showGotNetworkDialog() {
		if(gotNetworkConnectionDialog == null){
			gotNetworkConnectionDialog = MFDialog.showOKDialog(MFActivity.this,R.string.online_mode_dialog_title, R.string.online_mode_dialog_content);
		}else{
			gotNetworkConnectionDialog.show();
		}
	}

	@Override
	public void onLostNetworkConnection()
	{
		if(gotNetworkConnectionDialog != null && gotNetworkConnectionDialog.isShowing()){
			gotNetworkConnectionDialog.dismiss();
		}else{
			showLostNetworkDialog();
		}
	}

	/**
	 * Subclasses can override this to supply their own offline dialog; showLostNetworkDialog
	 * caches whatever it returns.
	 */
	protected MFDialog getLostNetworkDialog() {
		return MFDialog.showOKDialog(MFActivity.this,R.string.offline_mode_dialog_title, R.string.offline_mode_dialog_content);
	}

	protected void showLostNetworkDialog() {
		if(lostNetworkConnectionDialog == null){
			lostNetworkConnectionDialog = getLostNetworkDialog();
		}else{
			lostNetworkConnectionDialog.show();
		}
	}
	
	/**
	 * Uses the item's own activity class and extras.
	 */
	public void startActivityInNewTask(MFMenuItem itemToSelect){
		startActivityInNewTask(itemToSelect,itemToSelect.activityClass, itemToSelect.extras);
	}
	
	/**
	 * Sets no flags and no clear extra, so the activities already open stay in place; only the
	 * menu selection is recorded.
	 */
	public void startActivityNotInNewTask(MFMenuItem itemToSelect){
		currentMenuItem = itemToSelect;
		Intent i = new Intent(this, itemToSelect.activityClass);
		if(itemToSelect.extras != null){
			i.putExtras(itemToSelect.extras);
		}
		startActivity(i);
	}

	public void startActivityInNewTask(MFMenuItem itemToSelect, Bundle extras){
		startActivityInNewTask(itemToSelect,itemToSelect.activityClass, extras);
	}
	
	public void startActivityInNewTask(MFMenuItem itemToSelect, Class<? extends Activity> activityClass, Bundle extras)
	{
		startActivityInNewTask(this, itemToSelect, activityClass, extras);
	}
	
	/**
	 * Adds CLEAR_TOP and always the clear extra, so the started activity's onCreate broadcasts and
	 * the other activities in its task finish. Null extras are replaced by an empty Bundle.
	 */
	public static void startActivityInNewTask(Context context, MFMenuItem itemToSelect, Class<? extends Activity> activityClass, Bundle extras)
	{
			currentMenuItem= itemToSelect;
			Intent i = new Intent(context, activityClass);
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

			if (extras != null) {
				i.putExtras(extras);
			}else{
				i.putExtras(new Bundle());
			}
			
			i.putExtra(MFActivity.EXTRA_CLEAR_OTHER_ACTIVITIES, true);
			context.startActivity(i);
	}
	
}
