/*
 * Part of the stand-in for the app's JSON webservice (see WebserviceStub): challenges between
 * colleagues, social groups and their posts, team competitions and the legacy competition's
 * scores, as ChallengesContent, GroupsContent, CompetitionContent and SocialScoresSynchronizer
 * read them. These actions answer refusals as {"error": message}, which is what their callers read.
 */
package com.weltenex.stub.webservice;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.DayOfWeek;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;

final class SocialActions {

	/* the app's NotificationsContent categories and types */
	private static final int CATEGORY_SOCIAL = 1;
	private static final int TYPE_CHALLENGE_RECEIVED = 1;
	private static final int TYPE_CHALLENGE_RESPONSE = 2;
	private static final int TYPE_NEW_THREAD = 3;
	private static final int TYPE_NEW_THREAD_COMMENT = 4;

	/* the app's ChallengesContent.ChallengeStatus */
	private static final int CHALLENGE_AWAITING_RESPONSE = 0;
	private static final int CHALLENGE_ACCEPTED = 1;
	private static final int CHALLENGE_REJECTED = 2;
	private static final int CHALLENGE_COMPLETED = 5;

	private static final int GROUP_REGULAR = 0;

	private final StubData data;

	SocialActions(StubData data) {
		this.data = data;
	}

	private static JsonObject error(String message) {
		JsonObject answer = new JsonObject();
		answer.addProperty("error", message);
		return answer;
	}

	private static JsonObject who(JsonObject user) {
		JsonObject object = new JsonObject();
		object.addProperty("username", AccountActions.displayName(user));
		object.addProperty("userid", StubData.id(user));
		return object;
	}

	private static boolean contains(JsonArray ids, long id) {
		for (JsonElement e : ids) {
			if (e.getAsLong() == id) {
				return true;
			}
		}
		return false;
	}

	private static void remove(JsonArray ids, long id) {
		for (int i = ids.size() - 1; i >= 0; i--) {
			if (ids.get(i).getAsLong() == id) {
				ids.remove(i);
			}
		}
	}

	/* challenges */

	JsonObject socialChallenges(JsonObject user) {
		long userId = StubData.id(user);
		JsonArray challenges = new JsonArray();
		for (JsonObject c : data.store("challenges")) {
			if (Json.lng(c, "sender_id", -1) == userId || Json.lng(c, "receiver_id", -1) == userId) {
				challenges.add(Json.pick(c, "id", "sender_id", "receiver_id", "text", "status", "timestamp_created"));
			}
		}
		JsonObject answer = new JsonObject();
		answer.add("challenges", challenges);
		return answer;
	}

	JsonObject socialChallengeCreate(JsonObject request, JsonObject user) {
		JsonObject receiver = data.user(Json.lng(request, "receiver_id", -1));
		if (receiver == null || receiver == user || StubData.partnerId(receiver) != StubData.partnerId(user)) {
			return error("Kollegaen findes ikke");
		}
		String text = Json.str(request, "text", "").trim();
		if (text.length() == 0) {
			return error("Skriv en udfordring");
		}
		JsonObject challenge = new JsonObject();
		challenge.addProperty("id", data.newId());
		challenge.addProperty("sender_id", StubData.id(user));
		challenge.addProperty("receiver_id", StubData.id(receiver));
		challenge.addProperty("text", text);
		challenge.addProperty("status", CHALLENGE_AWAITING_RESPONSE);
		challenge.addProperty("timestamp_created", data.tick());
		data.store("challenges").add(challenge);
		data.notify(StubData.id(receiver), CATEGORY_SOCIAL, TYPE_CHALLENGE_RECEIVED, who(user));
		return socialChallenges(user);
	}

	/**
	 * The receiver accepts (1) or rejects (2) a new challenge, and reports the result (3 to 5) of
	 * an accepted one; the sender is notified.
	 */
	JsonObject socialChallengeUpdate(JsonObject request, JsonObject user) {
		JsonObject challenge = StubData.byId(data.store("challenges"), Json.lng(request, "id", -1));
		if (challenge == null || Json.lng(challenge, "receiver_id", -1) != StubData.id(user)) {
			return error("Udfordringen findes ikke");
		}
		int current = Json.intv(challenge, "status", CHALLENGE_AWAITING_RESPONSE);
		int status = Json.intv(request, "status", -1);
		boolean answer = current == CHALLENGE_AWAITING_RESPONSE && (status == CHALLENGE_ACCEPTED || status == CHALLENGE_REJECTED);
		boolean result = current == CHALLENGE_ACCEPTED && status > CHALLENGE_REJECTED && status <= CHALLENGE_COMPLETED;
		if (!answer && !result) {
			return error("Udfordringen kan ikke ændres sådan");
		}
		challenge.addProperty("status", status);
		JsonObject object = who(user);
		object.addProperty("status", status);
		data.notify(Json.lng(challenge, "sender_id", -1), CATEGORY_SOCIAL, TYPE_CHALLENGE_RESPONSE, object);
		return socialChallenges(user);
	}

	/* groups of the user's team group; a group with team_id belongs to that team's users */

	private long teamGroupId(JsonObject user) {
		JsonObject team = StubData.byId(data.catalogue("teams"), Json.lng(user, "teamid", -1));
		return team == null ? -1 : Json.lng(team, "group_id", -1);
	}

	private boolean visible(JsonObject group, JsonObject user) {
		return group != null && Json.lng(group, "team_group_id", -2) == teamGroupId(user)
				&& (!Json.has(group, "team_id") || Json.lng(group, "team_id", -1) == Json.lng(user, "teamid", -2));
	}

	private JsonArray members(JsonObject group) {
		if (!Json.has(group, "team_id")) {
			return Json.arr(group, "member_ids");
		}
		JsonArray ids = new JsonArray();
		for (JsonObject u : StubData.whereEquals(data.store("users"), "teamid", Json.lng(group, "team_id", -1))) {
			ids.add(StubData.id(u));
		}
		return ids;
	}

	private JsonObject visibleGroup(JsonObject request, JsonObject user) {
		JsonObject group = StubData.byId(data.store("social_groups"), Json.lng(request, "group_id", -1));
		return visible(group, user) ? group : null;
	}

	JsonObject socialGroups(JsonObject user) {
		JsonArray groups = new JsonArray();
		for (JsonObject g : data.store("social_groups")) {
			if (visible(g, user)) {
				JsonObject group = Json.pick(g, "id", "title", "type_id", "private");
				group.add("member_ids", members(g).deepCopy());
				groups.add(group);
			}
		}
		JsonObject answer = new JsonObject();
		answer.add("groups", groups);
		return answer;
	}

	/**
	 * The posts and comments of the requested groups; a private one only for the writer's team.
	 */
	JsonObject socialTopics(JsonObject request, JsonObject user) {
		JsonArray groupIds = Json.arr(request, "group_ids");
		JsonArray topics = new JsonArray();
		for (JsonObject t : data.store("social_topics")) {
			JsonObject group = StubData.byId(data.store("social_groups"), Json.lng(t, "group_id", -1));
			JsonObject writer = data.user(Json.lng(t, "user_id", -1));
			long writerTeam = writer == null ? 0 : Json.lng(writer, "teamid", 0);
			if (!contains(groupIds, Json.lng(t, "group_id", -1)) || !visible(group, user)
					|| (Json.bool(t, "private", false) && writerTeam != Json.lng(user, "teamid", -1))) {
				continue;
			}
			JsonObject topic = Json.pick(t, "id", "user_id", "text", "group_id", "parent_id", "added", "private", "attachments");
			topic.addProperty("team_id", writerTeam);
			topics.add(topic);
		}
		JsonObject answer = new JsonObject();
		answer.add("topics", topics);
		return answer;
	}

	/**
	 * A post (parent_id -1) or a comment on a post; the group's members, or the post's writer,
	 * are notified.
	 */
	JsonObject socialSendComment(JsonObject request, JsonObject user) {
		JsonObject group = visibleGroup(request, user);
		if (group == null) {
			return error("Gruppen findes ikke");
		}
		long userId = StubData.id(user);
		if (Json.intv(group, "type_id", GROUP_REGULAR) == GROUP_REGULAR && !contains(members(group), userId)) {
			return error("Du er ikke medlem af gruppen");
		}
		String text = Json.str(request, "text", "").trim();
		if (text.length() == 0) {
			return error("Skriv en tekst");
		}
		long parentId = Json.lng(request, "parent_id", -1);
		JsonObject parent = null;
		if (parentId != -1) {
			parent = StubData.byId(data.store("social_topics"), parentId);
			if (parent == null || Json.lng(parent, "group_id", -1) != StubData.id(group) || Json.lng(parent, "parent_id", -1) != -1) {
				return error("Indlægget findes ikke");
			}
		}
		JsonObject topic = new JsonObject();
		topic.addProperty("id", data.newId());
		topic.addProperty("group_id", StubData.id(group));
		topic.addProperty("user_id", userId);
		topic.addProperty("parent_id", parentId);
		topic.addProperty("text", text);
		topic.addProperty("added", data.tick());
		topic.addProperty("private", Json.bool(request, "private", false));
		if (Json.arr(request, "attachments").size() > 0) {
			topic.add("attachments", Json.arr(request, "attachments").deepCopy());
		}
		data.store("social_topics").add(topic);

		if (parent == null) {
			for (JsonElement member : members(group)) {
				if (member.getAsLong() != userId) {
					data.notify(member.getAsLong(), CATEGORY_SOCIAL, TYPE_NEW_THREAD, who(user));
				}
			}
		} else if (Json.lng(parent, "user_id", -1) != userId) {
			data.notify(Json.lng(parent, "user_id", -1), CATEGORY_SOCIAL, TYPE_NEW_THREAD_COMMENT, who(user));
		}
		JsonObject answer = new JsonObject();
		answer.addProperty("id", StubData.id(topic));
		return answer;
	}

	JsonObject socialJoinGroup(JsonObject request, JsonObject user) {
		JsonObject group = visibleGroup(request, user);
		if (group == null || Json.intv(group, "type_id", GROUP_REGULAR) != GROUP_REGULAR) {
			return error("Du kan ikke melde dig ind i gruppen");
		}
		JsonArray members = Json.arr(group, "member_ids");
		if (!contains(members, StubData.id(user))) {
			members.add(StubData.id(user));
			group.add("member_ids", members);
		}
		return groupAnswer(group);
	}

	JsonObject socialLeaveGroup(JsonObject request, JsonObject user) {
		JsonObject group = visibleGroup(request, user);
		if (group == null || Json.intv(group, "type_id", GROUP_REGULAR) != GROUP_REGULAR || !contains(Json.arr(group, "member_ids"), StubData.id(user))) {
			return error("Du er ikke medlem af gruppen");
		}
		remove(Json.arr(group, "member_ids"), StubData.id(user));
		return groupAnswer(group);
	}

	/**
	 * A regular group in the user's team group, with the user as its first member.
	 */
	JsonObject socialCreateGroup(JsonObject request, JsonObject user) {
		String title = Json.str(request, "title", "").trim();
		if (title.length() < 2) {
			return error("Gruppens navn skal være mindst 2 tegn");
		}
		if (teamGroupId(user) == -1) {
			return error("Du er ikke på et hold");
		}
		JsonObject group = new JsonObject();
		group.addProperty("id", data.newId());
		group.addProperty("team_group_id", teamGroupId(user));
		group.addProperty("title", title);
		group.addProperty("type_id", GROUP_REGULAR);
		group.addProperty("private", false);
		JsonArray members = new JsonArray();
		members.add(StubData.id(user));
		group.add("member_ids", members);
		data.store("social_groups").add(group);
		return groupAnswer(group);
	}

	private static JsonObject groupAnswer(JsonObject group) {
		JsonObject answer = new JsonObject();
		answer.addProperty("success", true);
		answer.addProperty("id", StubData.id(group));
		return answer;
	}

	/* team competitions: the members' steps (from activities taken) make the scores */

	private List<JsonObject> competitions(JsonObject user) {
		return StubData.whereEquals(data.store("competitions"), "partner_id", StubData.partnerId(user));
	}

	/**
	 * [steps, time of the last activity] of a user's live activities taken in [from, to].
	 */
	private long[] steps(long userId, long from, long to) {
		long[] result = new long[2];
		for (JsonObject a : data.userItems("activities_taken", userId)) {
			long added = Json.lng(a, "timestamp_added", 0);
			if (!Json.has(a, "timestamp_deleted") && added >= from && added <= to) {
				result[0] += Json.lng(a, "steps", 0);
				result[1] = Math.max(result[1], added);
			}
		}
		return result;
	}

	private JsonObject competitionJson(JsonObject c, long now) {
		long start = Json.lng(c, "timestamp_start", 0);
		long end = Json.lng(c, "timestamp_end", 0);
		long today = StubData.dayOf(now);
		JsonObject competition = Json.pick(c, "id", "title", "value_end", "timestamp_start", "timestamp_end");
		competition.addProperty("started", now >= start);
		competition.addProperty("ended", now > end);
		JsonArray teams = new JsonArray();
		JsonArray entries = new JsonArray();
		for (JsonObject t : Json.objects(Json.arr(c, "teams"))) {
			long score = 0;
			for (JsonElement member : Json.arr(t, "member_ids")) {
				long memberId = member.getAsLong();
				score += steps(memberId, start, Math.min(end, now))[0];
				long[] stepsToday = steps(memberId, Math.max(today, start), Math.min(end, now));
				JsonObject entry = new JsonObject();
				entry.addProperty("user_id", memberId);
				entry.addProperty("team_id", StubData.id(t));
				entry.addProperty("steps_today", stepsToday[0]);
				entry.addProperty("timestamp_last_entry", steps(memberId, start, Math.min(end, now))[1]);
				entries.add(entry);
			}
			JsonObject team = Json.pick(t, "id", "title", "captain_id", "timestamp_created", "timestamp_modified", "member_ids");
			team.addProperty("score_team", score);
			teams.add(team);
		}
		competition.add("teams", teams);
		competition.add("entries", entries);
		return competition;
	}

	private JsonObject competitionsAnswer(JsonObject user, long id) {
		long now = data.tick();
		JsonArray list = new JsonArray();
		for (JsonObject c : competitions(user)) {
			list.add(competitionJson(c, now));
		}
		JsonObject answer = new JsonObject();
		if (id != -1) {
			answer.addProperty("id", id);
		}
		answer.add("competitions", list);
		return answer;
	}

	JsonObject listCompetitions(JsonObject user) {
		return competitionsAnswer(user, -1);
	}

	private JsonObject teamOf(JsonObject competition, long userId) {
		for (JsonObject t : Json.objects(Json.arr(competition, "teams"))) {
			if (contains(Json.arr(t, "member_ids"), userId)) {
				return t;
			}
		}
		return null;
	}

	/**
	 * [competition, team] of a team id among the user's partner's competitions, or null.
	 */
	private JsonObject[] findTeam(JsonObject user, long teamId) {
		for (JsonObject c : competitions(user)) {
			JsonObject team = StubData.byId(Json.objects(Json.arr(c, "teams")), teamId);
			if (team != null) {
				return new JsonObject[] { c, team };
			}
		}
		return null;
	}

	JsonObject competitionCreateTeam(JsonObject request, JsonObject user) {
		JsonObject competition = StubData.byId(competitions(user), Json.lng(request, "competition_id", -1));
		if (competition == null) {
			return error("Konkurrencen findes ikke");
		}
		if (data.tick() > Json.lng(competition, "timestamp_end", 0)) {
			return error("Konkurrencen er slut");
		}
		String title = Json.str(request, "title", "").trim();
		if (title.length() < 2) {
			return error("Holdets navn skal være mindst 2 tegn");
		}
		if (teamOf(competition, StubData.id(user)) != null) {
			return error("Du er allerede på et hold");
		}
		long now = data.tick();
		JsonObject team = new JsonObject();
		team.addProperty("id", data.newId());
		team.addProperty("title", title);
		team.addProperty("captain_id", StubData.id(user));
		JsonArray members = new JsonArray();
		members.add(StubData.id(user));
		team.add("member_ids", members);
		team.addProperty("timestamp_created", now);
		team.addProperty("timestamp_modified", now);
		JsonArray teams = Json.arr(competition, "teams");
		teams.add(team);
		competition.add("teams", teams);
		return competitionsAnswer(user, StubData.id(team));
	}

	JsonObject competitionJoinTeam(JsonObject request, JsonObject user) {
		JsonObject[] found = findTeam(user, Json.lng(request, "team_id", -1));
		if (found == null) {
			return error("Holdet findes ikke");
		}
		if (data.tick() > Json.lng(found[0], "timestamp_end", 0)) {
			return error("Konkurrencen er slut");
		}
		if (teamOf(found[0], StubData.id(user)) != null) {
			return error("Du er allerede på et hold");
		}
		JsonArray members = Json.arr(found[1], "member_ids");
		members.add(StubData.id(user));
		found[1].add("member_ids", members);
		found[1].addProperty("timestamp_modified", data.tick());
		return competitionsAnswer(user, StubData.id(found[1]));
	}

	/**
	 * A leaving captain hands the team to the first member left.
	 */
	JsonObject competitionLeaveTeam(JsonObject request, JsonObject user) {
		JsonObject[] found = findTeam(user, Json.lng(request, "team_id", -1));
		if (found == null || !contains(Json.arr(found[1], "member_ids"), StubData.id(user))) {
			return error("Du er ikke på holdet");
		}
		JsonArray members = Json.arr(found[1], "member_ids");
		remove(members, StubData.id(user));
		if (Json.lng(found[1], "captain_id", -1) == StubData.id(user)) {
			found[1].addProperty("captain_id", members.size() > 0 ? members.get(0).getAsLong() : 0);
		}
		found[1].addProperty("timestamp_modified", data.tick());
		return competitionsAnswer(user, StubData.id(found[1]));
	}

	/* legacy competition scores: one point per minute of activity taken */

	private long points(long userId, long from, long to) {
		long points = 0;
		for (JsonObject a : data.userItems("activities_taken", userId)) {
			long day = Json.lng(a, "timestamp_day", 0);
			if (!Json.has(a, "timestamp_deleted") && day >= from && day < to) {
				points += Json.lng(a, "minutes", 0);
			}
		}
		return points;
	}

	private long teamPoints(JsonObject user, long teamId, long from, long to) {
		long points = 0;
		for (JsonObject u : StubData.whereEquals(data.store("users"), "teamid", teamId)) {
			if (StubData.partnerId(u) == StubData.partnerId(user)) {
				points += points(StubData.id(u), from, to);
			}
		}
		return points;
	}

	JsonObject getScores(JsonObject user) {
		JsonObject settings = data.catalogueObject("scores");
		ZonedDateTime today = StubData.time(StubData.dayOf(data.tick()));
		long day = today.toInstant().toEpochMilli();
		long tomorrow = today.plusDays(1).toInstant().toEpochMilli();
		long week = today.with(DayOfWeek.MONDAY).toInstant().toEpochMilli();
		long month = today.withDayOfMonth(1).toInstant().toEpochMilli();
		long year = today.withDayOfYear(1).toInstant().toEpochMilli();
		long userId = StubData.id(user);
		long teamId = Json.lng(user, "teamid", -1);
		JsonObject team = StubData.byId(data.catalogue("teams"), teamId);

		JsonObject points = Json.pick(settings, "tab_title_individual", "tab_title_team");
		long userTotal = points(userId, Long.MIN_VALUE, tomorrow);
		long teamTotal = teamPoints(user, teamId, Long.MIN_VALUE, tomorrow);
		points.addProperty("user_today", points(userId, day, tomorrow));
		points.addProperty("user_this_week", points(userId, week, tomorrow));
		points.addProperty("user_this_month", points(userId, month, tomorrow));
		points.addProperty("user_total", userTotal);
		points.addProperty("team_today", teamPoints(user, teamId, day, tomorrow));
		points.addProperty("team_this_week", teamPoints(user, teamId, week, tomorrow));
		points.addProperty("team_this_month", teamPoints(user, teamId, month, tomorrow));
		points.addProperty("team_total", teamTotal);
		points.addProperty("user_html_text", String.format("<p>Du har %d point i alt. Du får et point for hvert minut, du bevæger dig.</p>", userTotal));
		points.addProperty("team_html_text", String.format("<p>%s har %d point i alt.</p>", team == null ? "Dit hold" : Json.str(team, "title", ""), teamTotal));

		long yearPoints = points(userId, year, tomorrow);
		List<JsonObject> thresholds = new ArrayList<>(Json.objects(Json.arr(settings, "medals")));
		ContentActions.sortDescending(thresholds, "points");
		int score = 0;
		String text = "";
		for (JsonObject medal : thresholds) {
			if (yearPoints >= Json.lng(medal, "points", Long.MAX_VALUE)) {
				score++;
				if (text.length() == 0) {
					text = Json.str(medal, "text", "");
				}
			}
		}
		JsonObject medals = new JsonObject();
		medals.addProperty("score", Math.min(8, score));
		medals.addProperty("text", text);
		medals.add("medals", Json.arr(settings, "medals").deepCopy());
		JsonObject annually = new JsonObject();
		annually.addProperty("points_current", yearPoints);
		medals.add("annually", annually);

		JsonObject standings = Json.pick(settings, "tab_title_individual", "tab_title_team");
		JsonArray teamScores = new JsonArray();
		for (JsonObject t : data.catalogue("teams", StubData.partnerId(user))) {
			JsonObject s = new JsonObject();
			s.addProperty("id", StubData.id(t));
			s.addProperty("title", Json.str(t, "title", ""));
			s.addProperty("score", teamPoints(user, StubData.id(t), Long.MIN_VALUE, tomorrow));
			s.addProperty("mine", StubData.id(t) == teamId);
			teamScores.add(s);
		}
		JsonArray individualScores = new JsonArray();
		for (JsonObject u : StubData.whereEquals(data.store("users"), "partner_id", StubData.partnerId(user))) {
			JsonObject s = new JsonObject();
			s.addProperty("id", StubData.id(u));
			s.addProperty("title", AccountActions.displayName(u));
			s.addProperty("score", points(StubData.id(u), Long.MIN_VALUE, tomorrow));
			s.addProperty("mine", StubData.id(u) == userId);
			individualScores.add(s);
		}
		standings.add("team_scores", teamScores);
		standings.add("individual_scores", individualScores);

		JsonObject answer = new JsonObject();
		answer.add("points", points);
		answer.add("medals", medals);
		answer.add("standings", standings);
		return answer;
	}
}
