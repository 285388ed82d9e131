package com.weltenex.modules.competition.legacy;

import android.os.Bundle;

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
 * Displays the competition standings (team/individual)
 */
public class StandingsActivity extends MFTabActivity {
	public static final String CONFIG_HIDE_TROPHY_IMAGE = "competition.standings.hide_trophy_image";

	/**
	 * Default false keeps the trophy image when the key is absent.
	 */
	protected static boolean hideTrophyImage() {
		return ApplicationConfiguration.getBoolean(CONFIG_HIDE_TROPHY_IMAGE, false);
	}

	private ActionBar.Tab mTeamsTab;
	
	@Override
	public String getNameForStatistics() {
		return "Konkurrence: Stilling";
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.actionBarSetTitle(R.string.competition_standings);

		// No sync observer is registered here, so refresh runs only once from onCreate.
		app.content.requestSync(SynchronizerType.SocialScores);

		// Initially while it's loading, there will be only one tab.
		mTeamsTab = this.addTab(
				R.string.competition_standings_teams_tab, StandingsFragment.class, AndroidTools.createBundle("is_individual_scores", false));

		// At this point, we'll default to Standard navigation until
		// we determine how many tabs we have to play with...
		this.actionBarSetNavigationMode(MFActivity.NavigationMode.Standard);

		refresh();
	}

	private void refresh() {
		app.content.competition.scores.getStandings(this, new ScoresContent.GetStandingsCallback() {
			@Override
			public void retrievedStandings(ScoresContent.Standings standings) {
				// We expect that individual scores will be empty, if we only have
				// a single tab in play as teams.
				if (standings.individualScores.length > 0) {
					addTab(standings.tabTitleIndividual,
							StandingsFragment.class,
							AndroidTools.createBundle("is_individual_scores", true));
					
					// When we change to individual tab strip, we need to rename the teams tab...
					mTeamsTab.setText(standings.tabTitleTeam);
					// Tab navigation is switched on only once there are two tabs to choose
					// between.
					actionBarSetNavigationMode(MFActivity.NavigationMode.Tabs);
				}
			}
		});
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
			app.content.help.ShowHelpText(this, HelpContent.HelpTextType.CompetitionViewController);
		} else {
			wasHandled = super.onOptionsItemSelected(menuItem);
		}
		
		return wasHandled;
	}
}
