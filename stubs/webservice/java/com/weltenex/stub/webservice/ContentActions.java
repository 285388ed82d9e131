/*
 * Part of the stand-in for the app's JSON webservice (see WebserviceStub): the catalogue actions,
 * answered from data.json for the user's partner, in the shapes that the app's synchronizers read.
 */
package com.weltenex.stub.webservice;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class ContentActions {

	private final StubData data;

	ContentActions(StubData data) {
		this.data = data;
	}

	private static JsonObject answer(String key, JsonElement value) {
		JsonObject answer = new JsonObject();
		answer.add(key, value);
		return answer;
	}

	private JsonArray picked(List<JsonObject> items, String... keys) {
		JsonArray array = new JsonArray();
		for (JsonObject item : items) {
			array.add(Json.pick(item, keys));
		}
		return array;
	}

	JsonObject burnChoices(JsonObject user) {
		return answer("list", picked(data.catalogue("burn_choices", StubData.partnerId(user)), "id", "label", "met"));
	}

	/**
	 * Always the whole list: the app deletes every activity that the answer leaves out.
	 */
	JsonObject listActivities2(JsonObject request, JsonObject user) {
		int partnerId = StubData.partnerId(user);
		List<JsonObject> activities = data.catalogue("activities", partnerId);
		JsonArray categories = new JsonArray();
		for (JsonObject c : data.catalogue("activity_categories", partnerId)) {
			JsonObject category = Json.pick(c, "id", "category", "image_url");
			category.add("items", picked(StubData.whereEquals(activities, "category_id", StubData.id(c)),
					"id", "name", "image_url", "level", "tracked_id", "tracked_min_speed_average"));
			categories.add(category);
		}
		JsonObject answer = answer("categories", categories);
		answer.addProperty("timestamp_updated_last", data.tick());
		return answer;
	}

	/**
	 * articlesExtended answers every category with its group; articles only the categories
	 * outside a group, without group fields. include_content false leaves the texts out.
	 */
	JsonObject articles(JsonObject request, JsonObject user, boolean extended) {
		int partnerId = StubData.partnerId(user);
		boolean content = Json.bool(request, "include_content", true);
		List<JsonObject> articles = data.catalogue("articles", partnerId);
		JsonArray categories = new JsonArray();
		for (JsonObject c : data.catalogue("article_categories", partnerId)) {
			if (!extended && Json.has(c, "groupid")) {
				continue;
			}
			JsonObject category = Json.pick(c, "id", "category", "image_url", "order_by", "category_type");
			if (extended) {
				Json.copy(c, category, "groupid", "group_type");
			}
			JsonArray list = new JsonArray();
			for (JsonObject a : StubData.whereEquals(articles, "category_id", StubData.id(c))) {
				JsonObject article = Json.pick(a, "id", "title", "link", "image_url", "timestamp_modified", "rating", "order_by", "links");
				if (content) {
					Json.copy(a, article, "text");
				}
				list.add(article);
			}
			category.add("articles", list);
			categories.add(category);
		}
		return answer("categories", categories);
	}

	JsonObject didYouKnow(JsonObject user) {
		return answer("didYouKnow", picked(data.catalogue("did_you_know", StubData.partnerId(user)), "id", "text", "category_type"));
	}

	JsonObject goalDetails(JsonObject user) {
		int partnerId = StubData.partnerId(user);
		List<JsonObject> goals = data.catalogue("predefined_goals", partnerId);
		JsonArray categories = new JsonArray();
		for (JsonObject c : data.catalogue("goal_categories", partnerId)) {
			JsonObject category = Json.pick(c, "id", "title");
			category.add("predefined_goals", picked(StubData.whereEquals(goals, "category_id", StubData.id(c)), "id", "text"));
			categories.add(category);
		}
		JsonObject answer = answer("categories", categories);
		answer.add("duration_options", picked(data.catalogue("goal_durations", partnerId), "id", "text"));
		return answer;
	}

	/**
	 * The help texts created, changed or deleted after the request's timestamp_updated_last.
	 */
	JsonObject listVejledning(JsonObject request, JsonObject user) {
		long since = Json.lng(request, "timestamp_updated_last", 0);
		List<JsonObject> changed = new ArrayList<>();
		for (JsonObject h : data.catalogue("help_texts", StubData.partnerId(user))) {
			long changedAt = Math.max(Json.lng(h, "timestamp_modified", 0), Json.lng(h, "timestamp_deleted", 0));
			if (changedAt > since) {
				changed.add(h);
			}
		}
		JsonObject answer = answer("list", picked(changed, "about", "title", "text", "timestamp_created", "timestamp_modified", "timestamp_deleted"));
		answer.addProperty("timestamp_updated_last", data.tick());
		return answer;
	}

	JsonObject getNews(JsonObject user) {
		List<JsonObject> news = new ArrayList<>(data.catalogue("news", StubData.partnerId(user)));
		sortDescending(news, "timestamp_added");
		return answer("news", picked(news, "id", "title", "text", "html", "thumb_url", "image_url", "timestamp_added"));
	}

	/**
	 * The quiz groups of the requested type with their quizzes of that type; full false leaves
	 * questions and results out.
	 */
	JsonObject listQuizzes2(JsonObject request, JsonObject user) {
		int partnerId = StubData.partnerId(user);
		String type = Json.str(request, "type", "QUIZ");
		boolean full = Json.bool(request, "full", true);
		List<JsonObject> quizzes = data.catalogue("quizzes", partnerId);
		JsonArray groups = new JsonArray();
		for (JsonObject g : data.catalogue("quiz_groups", partnerId)) {
			if (!type.equals(Json.str(g, "type", ""))) {
				continue;
			}
			JsonObject group = Json.pick(g, "id", "subtype", "name", "type", "image_url");
			JsonArray list = new JsonArray();
			for (JsonObject q : StubData.whereEquals(quizzes, "group_id", StubData.id(g))) {
				if (!type.equals(Json.str(q, "type", ""))) {
					continue;
				}
				JsonObject quiz = q.deepCopy();
				quiz.remove("group_id");
				quiz.remove("partner_id");
				if (!full) {
					quiz.remove("questions");
					quiz.remove("results");
				}
				list.add(quiz);
			}
			group.add("quizzes", list);
			groups.add(group);
		}
		return answer("groups", groups);
	}

	/**
	 * The partner's quiz of the requested type (SUNDHEDSSCORE, BODYAGE) with the user's latest
	 * result of it, as reportQuizResult stored it.
	 */
	JsonObject getQuiz(JsonObject request, JsonObject user) {
		String type = Json.str(request, "type", "");
		JsonObject quiz = null;
		for (JsonObject q : data.catalogue("quizzes", StubData.partnerId(user))) {
			if (type.equals(Json.str(q, "type", ""))) {
				quiz = q;
				break;
			}
		}
		if (quiz == null) {
			JsonObject answer = Json.alert("Testen findes ikke");
			answer.addProperty("error_reason", "not_found");
			return answer;
		}
		JsonObject answer = quiz.deepCopy();
		answer.remove("group_id");
		answer.remove("partner_id");

		JsonObject latest = null;
		for (JsonObject r : data.userItems("quiz_results", StubData.id(user))) {
			if (type.equals(Json.str(r, "quiz_type", "")) && (latest == null
					|| Json.lng(r, "timestamp_finished", 0) >= Json.lng(latest, "timestamp_finished", 0))) {
				latest = r;
			}
		}
		if (latest == null) {
			return answer;
		}
		JsonObject answers = Json.obj(latest, "answers");
		if (answers == null) {
			answers = new JsonObject();
		}
		Map<Long, Double> points = new HashMap<>();
		collectPoints(Json.arr(quiz, "questions"), points);
		JsonArray questionIds = new JsonArray();
		JsonArray answerIds = new JsonArray();
		double score = 0;
		for (JsonObject a : Json.objects(Json.arr(answers, "answers"))) {
			questionIds.add(Json.lng(a, "questionId", 0));
			answerIds.add(Json.lng(a, "answerId", 0));
			Double p = points.get(Json.lng(a, "answerId", 0));
			score += p == null ? 0 : p.doubleValue();
		}
		int lastScore = Json.has(latest, "score") ? Json.intv(latest, "score", 0) : Json.intv(answers, "last_score", (int) Math.round(score));
		if ("BODYAGE".equals(type)) {
			answer.addProperty("last_score", lastScore);
			answer.addProperty("last_score_timestamp", Json.lng(latest, "timestamp_finished", 0));
			return answer;
		}
		JsonObject userAnswers = new JsonObject();
		userAnswers.add("questionIds", questionIds);
		userAnswers.add("answerIds", answerIds);
		answer.add("user_answers", userAnswers);
		answer.addProperty("user_timestamp", Json.lng(latest, "timestamp_finished", 0));
		answer.addProperty("last_score", lastScore);
		double maximum = maximumPoints(Json.arr(quiz, "questions"));
		answer.addProperty("last_score_percent", Json.dbl(answers, "last_score_percent", maximum > 0 ? lastScore * 100.0 / maximum : 0));
		return answer;
	}

	private static double answerPoints(JsonObject answer) {
		return Json.dbl(answer, "points", Json.dbl(answer, "point", 0));
	}

	private static void collectPoints(JsonArray questions, Map<Long, Double> points) {
		for (JsonObject q : Json.objects(questions)) {
			for (JsonObject a : Json.objects(Json.arr(q, "answers"))) {
				points.put(Json.lng(a, "answerId", 0), answerPoints(a));
				collectPoints(Json.arr(a, "questions"), points);
			}
		}
	}

	private static double maximumPoints(JsonArray questions) {
		double sum = 0;
		for (JsonObject q : Json.objects(questions)) {
			double best = 0;
			for (JsonObject a : Json.objects(Json.arr(q, "answers"))) {
				best = Math.max(best, answerPoints(a));
			}
			sum += best;
		}
		return sum;
	}

	/**
	 * The catalogue items of an entity code, as data.json's entity_codes names their list.
	 */
	private List<JsonObject> entities(int entityCode, JsonObject user) {
		String collection = Json.str(data.catalogueObject("entity_codes"), String.valueOf(entityCode), null);
		return collection == null ? new ArrayList<JsonObject>() : data.catalogue(collection, StubData.partnerId(user));
	}

	/**
	 * The average rating of an item: its rating in data.json counts as one vote, each user's
	 * latest rating (rate) as one more. 0 when nobody has rated it.
	 */
	private double averageRating(int entityCode, JsonObject item) {
		double sum = 0;
		int votes = 0;
		if (Json.has(item, "rating")) {
			sum += Json.dbl(item, "rating", 0);
			votes++;
		}
		for (JsonObject r : data.store("ratings_given")) {
			if (Json.intv(r, "entitycode", -1) == entityCode && Json.lng(r, "entityid", -1) == StubData.id(item)) {
				sum += Json.dbl(r, "rating", 0);
				votes++;
			}
		}
		return votes == 0 ? 0 : sum / votes;
	}

	JsonObject ratings(JsonObject request, JsonObject user) {
		int entityCode = Json.intv(request, "entitycode", -1);
		JsonArray ratings = new JsonArray();
		for (JsonObject item : entities(entityCode, user)) {
			double average = averageRating(entityCode, item);
			if (average != 0) {
				JsonObject rating = new JsonObject();
				rating.addProperty("id", StubData.id(item));
				rating.addProperty("rating", average);
				ratings.add(rating);
			}
		}
		return answer("ratings", ratings);
	}

	/**
	 * Keeps the user's rating (1 to 5) of an item and answers the item's new average.
	 */
	JsonObject rate(JsonObject request, JsonObject user) {
		int entityCode = Json.intv(request, "entitycode", -1);
		JsonObject item = StubData.byId(entities(entityCode, user), Json.lng(request, "id", -1));
		if (item == null) {
			return Json.alert("Indholdet findes ikke");
		}
		int value = Json.intv(request, "rating", 0);
		if (value < 1 || value > 5) {
			return Json.alert("Bedømmelsen skal være fra 1 til 5");
		}
		JsonObject given = null;
		for (JsonObject r : data.userItems("ratings_given", StubData.id(user))) {
			if (Json.intv(r, "entitycode", -1) == entityCode && Json.lng(r, "entityid", -1) == StubData.id(item)) {
				given = r;
			}
		}
		if (given == null) {
			given = new JsonObject();
			given.addProperty("user_id", StubData.id(user));
			given.addProperty("entitycode", entityCode);
			given.addProperty("entityid", StubData.id(item));
			data.store("ratings_given").add(given);
		}
		given.addProperty("rating", value);
		JsonObject answer = new JsonObject();
		answer.addProperty("rating", averageRating(entityCode, item));
		return answer;
	}

	/**
	 * Always the whole list: the app replaces the partner's foods with the answer.
	 */
	JsonObject listFoods(JsonObject user) {
		int partnerId = StubData.partnerId(user);
		List<JsonObject> foods = data.catalogue("foods", partnerId);
		JsonArray categories = new JsonArray();
		for (JsonObject c : data.catalogue("food_categories", partnerId)) {
			JsonObject category = Json.pick(c, "id", "category", "image_url");
			category.add("items", picked(StubData.whereEquals(foods, "category_id", StubData.id(c)),
					"id", "name", "ingredients", "blue", "red", "yellow", "green", "purple", "grams", "rating", "timestamp_modified"));
			categories.add(category);
		}
		return answer("categories", categories);
	}

	JsonObject listExerciseGuide(JsonObject user) {
		int partnerId = StubData.partnerId(user);
		List<JsonObject> articles = data.catalogue("exercise_guide", partnerId);
		JsonArray categories = new JsonArray();
		for (JsonObject c : data.catalogue("exercise_guide_categories", partnerId)) {
			JsonObject category = Json.pick(c, "id", "name", "image_url");
			category.add("articles", picked(StubData.whereEquals(articles, "category_id", StubData.id(c)),
					"id", "title", "text", "video_url", "rating", "timestamp_modified"));
			categories.add(category);
		}
		return answer("categories", categories);
	}

	JsonObject recipes(JsonObject request, JsonObject user) {
		int partnerId = StubData.partnerId(user);
		boolean content = Json.bool(request, "include_content", true);
		List<JsonObject> recipes = data.catalogue("recipes", partnerId);
		JsonArray categories = new JsonArray();
		for (JsonObject c : data.catalogue("recipe_categories", partnerId)) {
			JsonObject category = Json.pick(c, "id", "category", "image_url", "order_by");
			JsonArray list = new JsonArray();
			for (JsonObject r : StubData.whereEquals(recipes, "category_id", StubData.id(c))) {
				JsonObject recipe = Json.pick(r, "id", "title", "blue", "red", "yellow", "green", "purple", "arbejdstid", "tilberedningstid",
						"svaerhedsgrad", "portion", "rating", "timestamp_modified", "link");
				if (content) {
					Json.copy(r, recipe, "text", "howto", "shoppeliste");
				}
				list.add(recipe);
			}
			category.add("articles", list);
			categories.add(category);
		}
		return answer("categories", categories);
	}

	/* routes: data.json's and the users' uploaded ones, in one store */

	/**
	 * The partner's routes created or changed after the request's timestamp_updated_last.
	 */
	JsonObject listRoutes(JsonObject request, JsonObject user) {
		return routesSince(Json.lng(request, "timestamp_updated_last", 0), StubData.partnerId(user));
	}

	JsonObject routesSince(long since, int partnerId) {
		JsonArray routes = new JsonArray();
		for (JsonObject r : data.store("routes")) {
			long changedAt = Math.max(Json.lng(r, "timestamp_created", 0), Json.lng(r, "timestamp_modified", 0));
			if (Json.intv(r, "partner_id", -1) == partnerId && changedAt > since) {
				routes.add(route(r));
			}
		}
		JsonObject answer = answer("routes", routes);
		answer.addProperty("timestamp_updated_last", data.tick());
		return answer;
	}

	private static JsonObject route(JsonObject r) {
		JsonObject route = Json.pick(r, "id", "title", "text", "coordinates", "creatorid", "timestamp_created");
		route.addProperty("length", routeLength(Json.arr(r, "coordinates")));
		return route;
	}

	/**
	 * The length in metres of a route given as [lat0, lon0, lat1, lon1, ...].
	 */
	static int routeLength(JsonArray coordinates) {
		double metres = 0;
		for (int i = 2; i + 1 < coordinates.size(); i += 2) {
			double lat1 = Math.toRadians(coordinates.get(i - 2).getAsDouble());
			double lon1 = Math.toRadians(coordinates.get(i - 1).getAsDouble());
			double lat2 = Math.toRadians(coordinates.get(i).getAsDouble());
			double lon2 = Math.toRadians(coordinates.get(i + 1).getAsDouble());
			double h = Math.pow(Math.sin((lat2 - lat1) / 2), 2) + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin((lon2 - lon1) / 2), 2);
			metres += 2 * 6371000 * Math.asin(Math.sqrt(h));
		}
		return (int) Math.round(metres);
	}

	JsonObject listTests(JsonObject user) {
		JsonArray tests = new JsonArray();
		for (JsonObject t : data.catalogue("tests", StubData.partnerId(user))) {
			JsonObject test = t.deepCopy();
			test.remove("partner_id");
			tests.add(test);
		}
		return answer("tests", tests);
	}

	JsonObject videos(JsonObject user) {
		int partnerId = StubData.partnerId(user);
		JsonObject answer = answer("types", picked(data.catalogue("video_types", partnerId), "id", "title", "timestamp_modified"));
		answer.add("groups", picked(data.catalogue("video_groups", partnerId), "id", "tid", "title", "image_url", "thumb_url", "web_url", "order_by", "timestamp_modified"));
		answer.add("categories", picked(data.catalogue("video_categories", partnerId), "id", "gid", "title", "text", "image_url", "thumb_url", "order_by", "timestamp_modified"));
		answer.add("videos", picked(data.catalogue("videos", partnerId), "id", "cid", "title", "image_url", "thumb_url", "url", "text", "caption", "rating", "order_by", "timestamp_modified"));
		return answer;
	}

	static void sortDescending(List<JsonObject> items, final String key) {
		Collections.sort(items, new Comparator<JsonObject>() {
			@Override
			public int compare(JsonObject a, JsonObject b) {
				return Long.compare(Json.lng(b, key, 0), Json.lng(a, key, 0));
			}
		});
	}
}
