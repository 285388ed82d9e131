package com.weltenex.modules.competition;

import android.os.Bundle;
import android.widget.Toast;

import com.weltenex.R;
import com.weltenex.activities.base.MFActivity;
import com.weltenex.content.competition.CompetitionContent;
import com.weltenex.ui.MFTextView;
import com.weltenex.webservice.WebserviceCallError;

/**
 * Host of the team list of a competition and of the member list of one team. The competition is
 * the one in the extra "competition_id", else the current competition of the partner. The stored
 * competitions are refreshed from the webservice before the list is shown.
 */
public class CompetitionViewTeamsActivity extends MFActivity implements CompetitionViewTeamsFragment.Callbacks {
	public static final String EXTRA_COMPETITION_ID = CompetitionViewTeamsFragment.EXTRA_COMPETITION_ID;

	private long mCompetitionId = -1;
	private boolean mTeamsShown = false;
	private MFTextView txtStatus;

	@Override
	public String getNameForStatistics() {
		return "Konkurrence: Hold";
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_competition_view_teams);
		actionBarSetTitle(R.string.competition_view_teams_title);
		txtStatus = (MFTextView) findViewById(R.id.txtStatus);
		txtStatus.setText(R.string.vent_venligst);

		mCompetitionId = getIntent().getLongExtra(EXTRA_COMPETITION_ID, -1);

		app.content.competition.refreshCompetitions(this, new CompetitionContent.CompetitionOperationCallback() {
			@Override
			public void operationCompleted(long currentCompetitionId) {
				if (mCompetitionId == -1)
					mCompetitionId = currentCompetitionId;
				showTeams();
			}

			@Override
			public void error(WebserviceCallError error) {
				app.informUserOfError(CompetitionViewTeamsActivity.this, error);
				// Offline the stored competitions are shown.
				if (mCompetitionId == -1) {
					CompetitionContent.Competition current = app.content.competition.getCurrentCompetition(CompetitionViewTeamsActivity.this);
					if (current != null)
						mCompetitionId = current.id;
				}
				showTeams();
			}
		});
	}

	private void showTeams() {
		if (mTeamsShown || isFinishing())
			return;
		CompetitionContent.Competition competition = mCompetitionId == -1 ? null : app.content.competition.getCompetitionFromId(this, mCompetitionId);
		if (competition == null) {
			txtStatus.setText(R.string.competition_view_teams_no_competition);
			return;
		}
		mTeamsShown = true;
		actionBarSetSubtitle(competition.title);
		Bundle args = new Bundle();
		args.putLong(CompetitionViewTeamsFragment.EXTRA_COMPETITION_ID, mCompetitionId);
		setContentFragment(CompetitionViewTeamsFragment.class, args);
	}

	@Override
	public void onTeamClicked(long teamId) {
		Bundle args = new Bundle();
		args.putLong(CompetitionViewTeamFragment.EXTRA_TEAM_ID, teamId);
		addContentFragment(CompetitionViewTeamFragment.class, args);
	}

	@Override
	public void onTeamJoinLeft(Long id) {
		// The create option shows only while the user has no team.
		supportInvalidateOptionsMenu();
		CompetitionContent.Competition competition = app.content.competition.getCompetitionFromId(this, mCompetitionId);
		boolean member = competition != null && competition.getMyTeam(app) != null;
		Toast.makeText(this, member ? R.string.competition_view_teams_joined : R.string.competition_view_teams_left, Toast.LENGTH_SHORT).show();
	}
}
