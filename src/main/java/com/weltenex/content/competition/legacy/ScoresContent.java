/*
 * Turns the three stored score objects into MedalsInfo, Points and Standings, each parsed anew by
 * a static fromJSONObject every time a getter's callback fires. Parsing fills every missing field
 * with "" or 0, sorts medal thresholds in ascending order and score lists in descending order, and
 * clamps the medal score to 0 through 8. The two static switches map such a score to a medal name
 * and to a large medal image.
 */
package com.weltenex.content.competition.legacy;

import android.content.Context;

import com.weltenex.R;
import com.weltenex.WelteNexApplication;
import com.weltenex.content.ContentManager;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Points, medals and standings of the legacy competition. The SocialScores synchronizer stores the
 * answer of the webservice action "getScores" as three user objects, which are read here:
 * "competition_points", "competition_medals" and "competition_standings". Every getter answers
 * null while its object has not been stored yet.
 */
public class ScoresContent {
	/**
	 * These names are the keys the getters below pass to app.content.getUserObject.
	 */
	public static final String USER_OBJECT_POINTS = "competition_points";
	public static final String USER_OBJECT_MEDALS = "competition_medals";
	public static final String USER_OBJECT_STANDINGS = "competition_standings";

	private final WelteNexApplication app;

	public ScoresContent(WelteNexApplication app) {
		this.app = app;
	}

	/* CALLBACKS */
	public interface GetMedalsCallback {
		void retrievedMedals(MedalsInfo medals);
	}

	public interface GetPointsCallback {
		void retrievedPoints(Points points);
	}

	public interface GetStandingsCallback {
		void retrievedStandings(Standings standings);
	}

	/* TYPES */
	public static class MedalsInfo {
		/**
		 * Number of medals reached, 0 (none) to 8 (diamond+).
		 */
		public int score;
		/**
		 * The server's text, or "" when it is absent; textRes is the local name derived from the
		 * clamped score.
		 */
		public String text;
		public int textRes;
		/**
		 * Medal thresholds in ascending order, so medals[score] is the next medal to reach.
		 */
		public Medal[] medals;
		/**
		 * After fromJSONObject this is never null, and pointsCurrent is 0 when "annually" is
		 * missing.
		 */
		public Annually annually;

		public static class Medal {
			public String text;
			public int points;
		}

		public static class Annually {
			public double pointsCurrent;
		}

		static MedalsInfo fromJSONObject(JSONObject o) {
			MedalsInfo m = new MedalsInfo();
			// Clamping keeps the score within the cases of both switches. A server value of 11
			// becomes 8, and -2 becomes 0.
			m.score = Math.max(0, Math.min(8, o.optInt("score", 0)));
			m.textRes = getMedalDefaultStringRes(m.score);
			m.text = o.optString("text", "");

			JSONArray medals = o.optJSONArray("medals");
			List<Medal> list = new ArrayList<>();
			if (medals != null) {
				// Null elements are skipped, so a medal's position in the array can differ from
				// its position in the JSON.
				for (int i = 0; i < medals.length(); i++) {
					JSONObject mo = medals.optJSONObject(i);
					if (mo != null) {
						Medal medal = new Medal();
						medal.text = mo.optString("text", "");
						medal.points = mo.optInt("points", 0);
						list.add(medal);
					}
				}
			}
			// Ascending by points. The sort is stable, so medals with equal points keep their JSON
			// order. For example, 300, 100, 200 become 100, 200, 300.
			Collections.sort(list, new Comparator<Medal>() {
				@Override
				public int compare(Medal a, Medal b) {
					return a.points < b.points ? -1 : (a.points == b.points ? 0 : 1);
				}
			});
			m.medals = list.toArray(new Medal[list.size()]);

			m.annually = new Annually();
			JSONObject annually = o.optJSONObject("annually");
			if (annually != null) {
				m.annually.pointsCurrent = annually.optDouble("points_current", 0);
			}
			return m;
		}
	}

	public static class Points {
		public String tabTitleIndividual;
		public String tabTitleTeam;
		public String userHtmlText;
		public String teamHtmlText;
		public int userToday;
		public int userThisWeek;
		public int userThisMonth;
		public int userTotal;
		public int teamToday;
		public int teamThisWeek;
		public int teamThisMonth;
		public int teamTotal;

		/**
		 * Every missing field becomes "" for text or 0 for counts, so no field is left null.
		 */
		static Points fromJSONObject(JSONObject o) {
			Points p = new Points();
			p.tabTitleIndividual = o.optString("tab_title_individual", "");
			p.tabTitleTeam = o.optString("tab_title_team", "");
			p.userHtmlText = o.optString("user_html_text", "");
			p.teamHtmlText = o.optString("team_html_text", "");
			p.userToday = o.optInt("user_today", 0);
			p.userThisWeek = o.optInt("user_this_week", 0);
			p.userThisMonth = o.optInt("user_this_month", 0);
			p.userTotal = o.optInt("user_total", 0);
			p.teamToday = o.optInt("team_today", 0);
			p.teamThisWeek = o.optInt("team_this_week", 0);
			p.teamThisMonth = o.optInt("team_this_month", 0);
			p.teamTotal = o.optInt("team_total", 0);
			return p;
		}
	}

	public static class Standings {
		public String tabTitleIndividual;
		public String tabTitleTeam;
		/**
		 * Both lists are sorted by score, highest first.
		 */
		public Score[] teamScores;
		public Score[] individualScores;
		/**
		 * 0-based place of the user's team in teamScores, -1 when the user has no team there.
		 */
		public int myTeamPlace;

		public static class Score {
			public long id;
			public String title;
			public int score;
			public boolean mine;
		}

		static Standings fromJSONObject(JSONObject o) {
			Standings s = new Standings();
			s.tabTitleIndividual = o.optString("tab_title_individual", "");
			s.tabTitleTeam = o.optString("tab_title_team", "");
			s.teamScores = parseScores(o.optJSONArray("team_scores"));
			s.individualScores = parseScores(o.optJSONArray("individual_scores"));
			// Stays -1 when no score is flagged "mine".
			s.myTeamPlace = -1;
			// Runs after parseScores has sorted the list, so the place is the index in score
			// order. If several entries are flagged, the first one wins.
			for (int i = 0; i < s.teamScores.length; i++) {
				if (s.teamScores[i].mine) {
					s.myTeamPlace = i;
					break;
				}
			}
			return s;
		}

		/**
		 * A null array gives an empty array, so neither list is ever null.
		 */
		private static Score[] parseScores(JSONArray array) {
			List<Score> list = new ArrayList<>();
			if (array != null) {
				for (int i = 0; i < array.length(); i++) {
					JSONObject so = array.optJSONObject(i);
					if (so != null) {
						Score score = new Score();
						score.id = so.optLong("id", 0);
						score.title = so.optString("title", "");
						score.score = so.optInt("score", 0);
						score.mine = so.optBoolean("mine", false);
						list.add(score);
					}
				}
			}
			Collections.sort(list, new Comparator<Score>() {
				@Override
				public int compare(Score a, Score b) {
					// Descending by score, and stable, so ties keep their JSON order. For example,
					// 5, 9, 7 become 9, 7, 5.
					return a.score > b.score ? -1 : (a.score == b.score ? 0 : 1);
				}
			});
			return list.toArray(new Score[list.size()]);
		}
	}

	/* GETTERS */
	public void getMedals(Context context, final GetMedalsCallback callback) {
		app.content.getUserObject(USER_OBJECT_MEDALS, new ContentManager.GetUserObjectCallback() {
			@Override
			public void userObjectRetrieved(String name, JSONObject object) {
				// A missing object is passed on as null rather than parsed into defaults.
				callback.retrievedMedals(object != null ? MedalsInfo.fromJSONObject(object) : null);
			}
		});
	}

	public void getPoints(Context context, final GetPointsCallback callback) {
		app.content.getUserObject(USER_OBJECT_POINTS, new ContentManager.GetUserObjectCallback() {
			@Override
			public void userObjectRetrieved(String name, JSONObject object) {
				callback.retrievedPoints(object != null ? Points.fromJSONObject(object) : null);
			}
		});
	}

	public void getStandings(Context context, final GetStandingsCallback callback) {
		app.content.getUserObject(USER_OBJECT_STANDINGS, new ContentManager.GetUserObjectCallback() {
			@Override
			public void userObjectRetrieved(String name, JSONObject object) {
				callback.retrievedStandings(object != null ? Standings.fromJSONObject(object) : null);
			}
		});
	}

	/**
	 * The name of the medal level reached with the given score (0 to 8).
	 */
	public static int getMedalDefaultStringRes(int score) {
		// Any value outside 1 to 8, including 0 or negative values, gets the no-medal name.
		switch (score) {
		case 1:
			return R.string.competition_medal_bronze;
		case 2:
			return R.string.competition_medal_bronze_plus;
		case 3:
			return R.string.competition_medal_silver;
		case 4:
			return R.string.competition_medal_silver_plus;
		case 5:
			return R.string.competition_medal_gold;
		case 6:
			return R.string.competition_medal_gold_plus;
		case 7:
			return R.string.competition_medal_diamond;
		case 8:
			return R.string.competition_medal_diamond_plus;
		default:
			return R.string.competition_medal_none;
		}
	}

	/**
	 * The large medal image for the score; two levels share one image, as in MedalsActivity.
	 */
	public static int getMedalDrawable(int score) {
		// Levels pair up: 1-2 bronze, 3-4 silver, 5-6 gold and 7-8 diamond, so a score of 6 shows
		// gold. Any other value shows the no-medal image.
		switch (score) {
		case 1:
		case 2:
			return R.drawable.competition_medal_bronze_large;
		case 3:
		case 4:
			return R.drawable.competition_medal_silver_large;
		case 5:
		case 6:
			return R.drawable.competition_medal_gold_large;
		case 7:
		case 8:
			return R.drawable.competition_medal_diamond_large;
		default:
			return R.drawable.competition_medal_none_large;
		}
	}
}
