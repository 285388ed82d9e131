/*
 * Fills the dashboard's competition page. loadPage sets the title, swaps the bottom container for
 * the competition layout, and adds a points fragment and a medal fragment when the cache has no
 * entry for the module. It then fills the subtitle asynchronously with the user's place from the
 * standings callback. The activity passed to loadPage is kept in a field because both title and
 * subtitle clicks use it to open the standings screen in a new task, so loadPage has to run before
 * any click action.
 */
package com.weltenex.dashPageLoaders;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.weltenex.R;
import com.weltenex.activities.base.MFActivity;
import com.weltenex.config.menu.MFMenuItems;
import com.weltenex.content.competition.legacy.ScoresContent;
import com.weltenex.dashboard_swipe.fragments.CompetitionMedalFragment;
import com.weltenex.dashboard_swipe.fragments.CompetitionPointsFragment;

import java.util.ArrayList;
import java.util.HashMap;

public class CompetitionLoader extends DashboardLoader{

	/**
	 * Set by loadPage and read by the title and subtitle click actions.
	 */
	MFActivity contextMFActivity ;
	@Override
	public void loadPage(int moduleId, FragmentManager fragmentManager,MFActivity contextMFActivity,HashMap<Integer, ArrayList<Fragment>> fragmentChache, ViewGroup bottomContentContainer,final TextView title,final TextView subtitle ) throws Exception{
		title.setVisibility(View.VISIBLE);
		subtitle.setVisibility(View.VISIBLE);

		this.contextMFActivity = contextMFActivity;
		LayoutInflater inflater = LayoutInflater.from(contextMFActivity);
		title.setText(R.string.konkurrence);
		subtitle.setText("");
		// Pops the top back stack entry synchronously, so it is gone before the container is
		// cleared and this page's fragments are added.
		fragmentManager.popBackStackImmediate();

		bottomContentContainer.removeAllViews();		
		// Inflated with attachToRoot false so the container supplies layout params, then attached
		// explicitly by addView below.
		View competitionBottom = inflater.inflate(R.layout.dashbottom_competition, bottomContentContainer,false);
		ViewGroup remaingFieldsContainer = (ViewGroup)competitionBottom.findViewById(R.id.fragmentcontainer_remaining_fields);
		ViewGroup weightDeadlineContainer= (ViewGroup)competitionBottom.findViewById(R.id.fragmentcontainer_weight_deadline);
		
		bottomContentContainer.addView(competitionBottom);
		ArrayList<Fragment> cachedFragments = fragmentChache.get(moduleId);
		// Fragments are added only when no cached list exists for moduleId; this method reads the
		// cache but does not store into it.
		if(cachedFragments == null){
			FragmentTransaction fragmentTransition = fragmentManager.beginTransaction();
			CompetitionPointsFragment pointsFragment = new CompetitionPointsFragment(contextMFActivity.app);
			CompetitionMedalFragment medalFragment = new CompetitionMedalFragment(contextMFActivity.app);
			fragmentTransition.add(remaingFieldsContainer.getId(), pointsFragment);
			fragmentTransition.add(weightDeadlineContainer.getId(), medalFragment);
			fragmentTransition.commit();
		}
		subtitle.setText("");
		// The subtitle stays empty until this callback delivers the standings.
		contextMFActivity.app.content.competition.scores.getStandings(contextMFActivity, new ScoresContent.GetStandingsCallback() {
			@Override
			public void retrievedStandings(ScoresContent.Standings standings) {
				// myTeamPlace is shown plus one, so a value of 0 appears as place 1; private
				// partners get a different string resource than other users.
				if (contextMFActivity.app.isPrivatePartner()) {
					subtitle.setText(contextMFActivity.getString(R.string.din_aldersgruppe_er_p_en_s_plads,standings.myTeamPlace+1));
				} else {
					subtitle.setText(contextMFActivity.getString(R.string.dit_hold_er_p_en_s_plads,standings.myTeamPlace+1));
				}
			}
		});
	}
	@Override
	public void stopPage() {
		
	}

	@Override
	public void runTitleClickAction() {
		contextMFActivity.startActivityInNewTask(MFMenuItems.COMPETITION_LEGACY_STANDINGS);
	}
	@Override
	public void runSubtitleClickAction() {
		contextMFActivity.startActivityInNewTask(MFMenuItems.COMPETITION_LEGACY_STANDINGS);
	}
	@Override
	public void runImageClickAction() {
		
	}
	
}
