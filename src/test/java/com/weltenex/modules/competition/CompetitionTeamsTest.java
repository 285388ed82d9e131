/*
 * Drives the team list as user test against server data. Creating a team adds a row with one
 * member. Joining and leaving change the member count and hide or show the other teams' buttons.
 * Search filters rows by team or member name. After each click, settle() lets the list reload
 * before rows are read. The first test leaves its new team through a direct server call, so the
 * second still finds Trappeløberne with one member.
 */
package com.weltenex.modules.competition;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.weltenex.AppTestCase;
import com.weltenex.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CompetitionTeamsTest extends AppTestCase {

	/**
	 * Searches only the rows currently laid out, not every adapter item. It returns null when the
	 * team is absent or off screen, and tests assert on that.
	 */
	private static View row(Activity activity, String team) {
		ListView list = (ListView) activity.findViewById(R.id.list);
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			if (team.equals(((TextView) row.findViewById(R.id.txtName)).getText().toString())) {
				return row;
			}
		}
		return null;
	}

	private static String members(View row) {
		return ((TextView) row.findViewById(R.id.txtMembers)).getText().toString();
	}

	@Test
	public void createdTeamShowsInTheTeamList() throws Exception {
		loginAs("test", "test1234");
		CompetitionViewTeamsActivity teams = launch(CompetitionViewTeamsActivity.class);
		assertNotNull(row(teams, "Trappeløberne"));
		screenshot(teams, "competition-teams");
		// True here, because the user is in no team yet; the joining test expects false while the
		// user is a member.
		assertTrue(clickMenuItem(teams, R.id.add));
		// Takes the activity that the team list started, here the create screen.
		Activity create = followStarted(teams);
		((EditText) create.findViewById(R.id.edtTeamName)).setText("Frokostgængerne");
		create.findViewById(R.id.btnCreate).performClick();
		settle();
		// After creating, the create screen starts a fresh team list, which is followed to find
		// the new row.
		Activity list = followStarted(create);
		screenshot(list, "competition-team-created");
		View row = row(list, "Frokostgængerne");
		assertNotNull(row);
		assertEquals("1", members(row));
		// The server holds the team, with the user in it; the user leaves it again for the other tests.
		JSONArray serverTeams = serverCall("test", "test1234", "listCompetitions").getJSONArray("competitions").getJSONObject(0).getJSONArray("teams");
		// Relies on the new team being the last one in the first competition's team array.
		JSONObject created = serverTeams.getJSONObject(serverTeams.length() - 1);
		assertEquals("Frokostgængerne", created.getString("title"));
		serverCall("test", "test1234", "competitionLeaveTeam", "team_id", created.getLong("id"));
	}

	@Test
	public void joiningAndLeavingChangeTheMemberCount() throws Exception {
		loginAs("test", "test1234");
		CompetitionViewTeamsActivity teams = launch(CompetitionViewTeamsActivity.class);
		assertEquals("1", members(row(teams, "Trappeløberne")));
		// Joining Trappeløberne raises its count from 1 to 2.
		row(teams, "Trappeløberne").findViewById(R.id.btnJoinLeave).performClick();
		settle();
		screenshot(teams, "competition-team-joined");
		assertEquals("2", members(row(teams, "Trappeløberne")));
		// While the user is a member of one team, the join/leave button of every other team is
		// hidden.
		assertEquals(View.GONE, row(teams, "Cykelholdet").findViewById(R.id.btnJoinLeave).getVisibility());
		// A member creates no team of his own.
		assertFalse(clickMenuItem(teams, R.id.add));
		row(teams, "Trappeløberne").findViewById(R.id.btnJoinLeave).performClick();
		settle();
		assertEquals("1", members(row(teams, "Trappeløberne")));
		assertEquals(View.VISIBLE, row(teams, "Cykelholdet").findViewById(R.id.btnJoinLeave).getVisibility());

		// A member's name, which no team name holds, finds the member below her team.
		((EditText) teams.findViewById(R.id.search_bar)).setText("jensen");
		settle();
		ListView list = (ListView) teams.findViewById(R.id.list);
		// Two rows: the team Trappeløberne, then the member row below it.
		assertEquals(2, list.getChildCount());
		assertNotNull(row(teams, "Trappeløberne"));
		assertEquals("Mette Jensen", ((TextView) list.getChildAt(1).findViewById(R.id.txtMemberName)).getText().toString());
		((EditText) teams.findViewById(R.id.search_bar)).setText("cykel");
		settle();
		// "cykel" matches only the team name Cykelholdet, so a single row remains.
		assertEquals(1, list.getChildCount());
		assertNotNull(row(teams, "Cykelholdet"));
	}
}
