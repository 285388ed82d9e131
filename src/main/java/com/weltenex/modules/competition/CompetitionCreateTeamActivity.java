/*
 * Reads the competition id from the intent, shows a name field, and on a click sends the trimmed
 * name to the competition content's createTeam. The button is disabled while the request runs and
 * enabled again on error. On success the teams screen is started for the same competition and this
 * activity finishes.
 */
package com.weltenex.modules.competition;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.weltenex.R;
import com.weltenex.activities.base.MFActivity;
import com.weltenex.content.competition.CompetitionContent;
import com.weltenex.ui.MFButton;
import com.weltenex.ui.MFEditText;
import com.weltenex.webservice.WebserviceCallError;

/**
 * Creates a team in the competition of the extra "competition_id"; the user becomes its first
 * member. On success the team list is opened again, built anew so the team shows.
 */
public class CompetitionCreateTeamActivity extends MFActivity implements View.OnClickListener {
	private long mCompetitionId;
	private MFEditText edtTeamName;
	private MFButton btnCreate;

	@Override
	public String getNameForStatistics() {
		return "Konkurrence: Opret hold";
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mCompetitionId = getIntent().getLongExtra(CompetitionViewTeamsFragment.EXTRA_COMPETITION_ID, -1);
		// -1 is the default given to getLongExtra, so a missing extra ends the activity before the
		// layout is set, and onClick never runs with an unset id.
		if (mCompetitionId == -1) {
			app.logError("CompetitionCreateTeamActivity: no %s", CompetitionViewTeamsFragment.EXTRA_COMPETITION_ID);
			finish();
			return;
		}
		setContentView(R.layout.activity_competition_create_team);
		actionBarSetTitle(R.string.competition_create_team_title);

		edtTeamName = (MFEditText) findViewById(R.id.edtTeamName);
		btnCreate = (MFButton) findViewById(R.id.btnCreate);
		btnCreate.setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		String title = edtTeamName.getText().toString().trim();
		// Names shorter than two characters after trimming are refused without a request; for
		// example, " A " trims to "A" and only shows the toast.
		if (title.length() < 2) {
			Toast.makeText(this, R.string.competition_create_team_name_too_short, Toast.LENGTH_SHORT).show();
			return;
		}
		// Disabling stops a second tap from sending a second create while the first is still
		// pending.
		btnCreate.setEnabled(false);
		app.content.competition.createTeam(this, mCompetitionId, title, new CompetitionContent.CompetitionOperationCallback() {
			@Override
			public void operationCompleted(long teamId) {
				Intent i = new Intent(CompetitionCreateTeamActivity.this, CompetitionViewTeamsActivity.class);
				i.putExtra(CompetitionViewTeamsActivity.EXTRA_COMPETITION_ID, mCompetitionId);
				// With CLEAR_TOP, a teams activity already in the task is closed together with
				// everything above it and started again, so its list is rebuilt with the new team.
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(i);
				finish();
			}

			@Override
			public void error(WebserviceCallError error) {
				btnCreate.setEnabled(true);
				app.informUserOfError(CompetitionCreateTeamActivity.this, error);
			}
		});
	}
}
