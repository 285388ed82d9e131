package com.weltenex.modules.competition.legacy;

import android.os.Bundle;
import android.text.TextUtils;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.weltenex.R;
import com.weltenex.activities.base.MFActivity;
import com.weltenex.activities.base.MFTabActivity;
import com.weltenex.config.ApplicationConfiguration;
import com.weltenex.content.HelpContent;
import com.weltenex.content.competition.legacy.ScoresContent;
import com.weltenex.content.sync.SynchronizerType;
import com.selrolor.tools.AndroidTools;

/**
 * Activity which displays the points.
 */
public class PointsActivity extends MFTabActivity implements ScoresContent.GetPointsCallback {
	/**
	 * Read by PointsFragment. When absent, the default false keeps the coin images visible.
	 */
	public static final String CONFIG_HIDE_COIN_IMAGES = "competition.points.hide_coin_images";

	/**
	 * Package-private so PointsFragment, in the same package, can read the same flag.
	 */
	static boolean getHideCoinImages() {
		return ApplicationConfiguration.getBoolean(CONFIG_HIDE_COIN_IMAGES, false);
	}

	private ActionBar.Tab mTabIndividual;
	private ActionBar.Tab mTabTeam;
	
	@Override
	public String getNameForStatistics() {
		return "Konkurrence: Point";
	}

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.actionBarSetTitle(R.string.competition_points);

        initializeTabs();

		// This activity only receives the callback to rename the tabs. The fragments fetch their
		// own figures.
		app.content.requestSync(SynchronizerType.SocialScores);
		app.content.competition.scores.getPoints(this, this);
    }

    private void initializeTabs() {
    	// Personal points
        mTabIndividual = this.addTab(
        		R.string.competition_points_your_points, PointsFragment.class, AndroidTools.createBundle(PointsFragment.EXTRA_IS_TEAMS, false));

        // We do not expose the team tab for private partners
        if (!app.isPrivatePartner()) {
        	 // mTabTeam stays null for private partners, and retrievedPoints checks for that.
        	 mTabTeam = this.addTab(
        			 R.string.competition_points_your_team, PointsFragment.class, AndroidTools.createBundle(PointsFragment.EXTRA_IS_TEAMS, true));
    	} else {
    		// Disable tab presentation as there's only one
    		this.actionBarSetNavigationMode(MFActivity.NavigationMode.Standard);
    		// With a single page, swiping has nowhere to go.
    		this.setSwipeEnabled(false);
    	}
    }

	@Override
	public void retrievedPoints(ScoresContent.Points points) {
		if (points == null) return;
		// A null or empty title keeps the resource title given in initializeTabs.
		if (mTabIndividual != null && !TextUtils.isEmpty(points.tabTitleIndividual)) {
			mTabIndividual.setText(points.tabTitleIndividual);
		}

		if (mTabTeam != null && !TextUtils.isEmpty(points.tabTitleTeam)) {
			mTabTeam.setText(points.tabTitleTeam);
		}
	}

	/**
	 * Called when the options menu is created.
	 * 
	 * @param menu The menu to inflate our items onto.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = this.getSupportMenuInflater();
		menuInflater.inflate(R.menu.help, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	/**
	 * Called when the user selects an item from the options menu.
	 * 
	 * @param menuItem The item the user has selected.
	 * @return true, if the selection was handled; false otherwise.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		boolean wasHandled = true;
		
		if (menuItem.getItemId() == R.id.help) {
			app.content.help.ShowHelpText(this, HelpContent.HelpTextType.PointsViewController);
		} else {
			wasHandled = super.onOptionsItemSelected(menuItem);
		}
		
		return wasHandled;
	}
}
