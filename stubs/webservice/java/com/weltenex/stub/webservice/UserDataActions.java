/*
 * Part of the stand-in for the app's JSON webservice (see WebserviceStub): the actions that store
 * what a user pushes and list it back (diary, activities taken, food eaten, favorites, mailbox,
 * measurements, wellbeing, notifications, task, routes, quiz results). Every item keeps
 * timestamp_modified from the server clock, so "changed after timestamp_updated_last" is exact.
 */
package com.weltenex.stub.webservice;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

final class UserDataActions {

	private static final DateTimeFormatter MESSAGE_TIME = DateTimeFormatter.ofPattern("dd-MM-yyyy HH:mm");

	private final StubData data;
	private final ContentActions content;

	UserDataActions(StubData data, ContentActions content) {
		this.data = data;
		this.content = content;
	}

	private static boolean live(JsonObject item) {
		return item != null && !Json.has(item, "timestamp_deleted");
	}

	private static JsonObject failed(String message) {
		JsonObject answer = Json.alert(message);
		answer.addProperty("success", false);
		return answer;
	}

	/** The answer to deleting a listed row that the stand-in does not hold: it is gone. */
	private JsonObject deletedUnknown(JsonObject request) {
		JsonObject answer = success();
		answer.addProperty("list_id", Json.lng(request, "id", -1));
		answer.addProperty("timestamp_deleted", data.tick());
		return answer;
	}

	private static JsonObject success() {
		JsonObject answer = new JsonObject();
		answer.addProperty("success", true);
		return answer;
	}

	private JsonObject newItem(String store, JsonObject user) {
		JsonObject item = new JsonObject();
		item.addProperty("id", data.newId());
		item.addProperty("user_id", StubData.id(user));
		data.store(store).add(item);
		return item;
	}

	/**
	 * The user's live items of a store whose timestamp_day lies in [start, end), by day.
	 */
	private TreeMap<Long, List<JsonObject>> byDay(String store, JsonObject user, long start, long end) {
		TreeMap<Long, List<JsonObject>> days = new TreeMap<>();
		for (JsonObject item : data.userItems(store, StubData.id(user))) {
			long day = Json.lng(item, "timestamp_day", 0);
			if (live(item) && day >= start && day < end) {
				if (!days.containsKey(day)) {
					days.put(day, new ArrayList<JsonObject>());
				}
				days.get(day).add(item);
			}
		}
		return days;
	}

	/**
	 * byDay plus today (when it lies in the range), so that the day's targets reach the app.
	 */
	private TreeMap<Long, List<JsonObject>> byDayWithToday(String store, JsonObject user, long start, long end) {
		TreeMap<Long, List<JsonObject>> days = byDay(store, user, start, end);
		long today = StubData.dayOf(data.tick());
		if (today >= start && today < end && !days.containsKey(today)) {
			days.put(today, new ArrayList<JsonObject>());
		}
		return days;
	}

	/* diary */

	JsonObject diaryUpdate(JsonObject request, JsonObject user) {
		String operation = Json.str(request, "operation", "");
		if ("create".equals(operation)) {
			JsonObject entry = newItem("diary", user);
			entry.addProperty("text", Json.str(request, "text", ""));
			long now = data.tick();
			entry.addProperty("timestamp_created", Json.lng(request, "timestamp_created", now));
			entry.addProperty("timestamp_modified", now);
		} else if ("update".equals(operation)) {
			JsonObject entry = data.userItem("diary", StubData.id(user), Json.lng(request, "id", -1));
			if (!live(entry)) {
				return Json.alert("Notatet findes ikke");
			}
			entry.addProperty("text", Json.str(request, "text", ""));
			entry.addProperty("timestamp_modified", data.tick());
		} else if ("delete".equals(operation)) {
			JsonObject entry = data.userItem("diary", StubData.id(user), Json.lng(request, "id", -1));
			if (live(entry)) {
				long now = data.tick();
				entry.addProperty("timestamp_deleted", now);
				entry.addProperty("timestamp_modified", now);
			}
		} else {
			return Json.alert("Ukendt handling: " + operation);
		}
		return diaryList(request, user);
	}

	/**
	 * The entries created, changed or deleted after the request's timestamp_updated_last.
	 */
	JsonObject diaryList(JsonObject request, JsonObject user) {
		long since = Json.lng(request, "timestamp_updated_last", 0);
		JsonArray diary = new JsonArray();
		for (JsonObject entry : data.userItems("diary", StubData.id(user))) {
			if (Json.lng(entry, "timestamp_modified", 0) > since) {
				diary.add(Json.pick(entry, "id", "text", "timestamp_created", "timestamp_modified", "timestamp_deleted"));
			}
		}
		JsonObject answer = new JsonObject();
		answer.add("diary", diary);
		answer.addProperty("timestamp_updated_last", data.tick());
		return answer;
	}

	/* activities taken */

	private static final String[] GEO_FIELDS = { "timestamp_start", "timestamp_end", "probability", "distance", "steps", "speed_average" };

	JsonObject activitiesTakenUpdate(JsonObject request, JsonObject user) {
		String operation = Json.str(request, "operation", "");
		JsonObject item;
		if ("add".equals(operation)) {
			item = newItem("activities_taken", user);
			long added = Json.lng(request, "timestamp_added", data.tick());
			item.addProperty("activity_id", Json.lng(request, "activity_id", 0));
			item.addProperty("minutes", Json.intv(request, "minutes", 0));
			item.addProperty("timestamp_added", added);
			item.addProperty("timestamp_day", StubData.dayOf(added));
			Json.copy(request, item, GEO_FIELDS);
		} else if ("update".equals(operation)) {
			item = data.userItem("activities_taken", StubData.id(user), Json.lng(request, "id", -1));
			if (!live(item)) {
				return failed("Aktiviteten findes ikke");
			}
			if (Json.has(request, "activity_id")) {
				item.addProperty("activity_id", Json.lng(request, "activity_id", 0));
			}
			Json.copy(request, item, "minutes");
			Json.copy(request, item, GEO_FIELDS);
		} else if ("delete".equals(operation)) {
			item = data.userItem("activities_taken", StubData.id(user), Json.lng(request, "id", -1));
			if (item == null) {
				return deletedUnknown(request);
			}
			if (live(item)) {
				item.addProperty("timestamp_deleted", data.tick());
			}
		} else {
			return failed("Ukendt handling: " + operation);
		}
		item.addProperty("timestamp_modified", data.tick());
		JsonObject answer = success();
		answer.addProperty("list_id", StubData.id(item));
		Json.copy(item, answer, "minutes", "timestamp_added", "timestamp_modified", "timestamp_deleted");
		Json.copy(item, answer, GEO_FIELDS);
		return answer;
	}

	private int activityLevel(JsonObject user, long activityId) {
		JsonObject activity = StubData.byId(data.catalogue("activities", StubData.partnerId(user)), activityId);
		return activity == null ? 0 : Json.intv(activity, "level", 0);
	}

	/**
	 * Bonus blocks as the app's BonusPointCalculator counts them: minutes times 189, 290 or 400
	 * by the activity's level, times weightJ, over 187500.
	 */
	private double bonus(JsonObject user, JsonObject item, double weightJ) {
		int level = activityLevel(user, Json.lng(item, "activity_id", 0));
		double factor = level == 1 ? 290 : (level == 2 ? 400 : 189);
		return Json.intv(item, "minutes", 0) * factor * weightJ / 187500.0;
	}

	private double dayBonus(JsonObject user, long day) {
		double weightJ = data.weightJ(user, day);
		double sum = 0;
		List<JsonObject> items = byDay("activities_taken", user, day, day + 1).get(day);
		if (items != null) {
			for (JsonObject item : items) {
				sum += bonus(user, item, weightJ);
			}
		}
		return sum;
	}

	JsonObject activitiesTakenList(JsonObject request, JsonObject user) {
		long today = StubData.dayOf(data.tick());
		JsonArray days = new JsonArray();
		JsonObject partner = data.partner(StubData.partnerId(user));
		for (Map.Entry<Long, List<JsonObject>> entry : byDayWithToday("activities_taken", user,
				Json.lng(request, "start", Long.MIN_VALUE), Json.lng(request, "end", Long.MAX_VALUE)).entrySet()) {
			long day = entry.getKey();
			double weightJ = data.weightJ(user, day);
			double bonusblocks = 0;
			JsonArray taken = new JsonArray();
			for (JsonObject item : entry.getValue()) {
				bonusblocks += bonus(user, item, weightJ);
				JsonObject a = new JsonObject();
				a.addProperty("id", Json.lng(item, "activity_id", 0));
				a.addProperty("level", activityLevel(user, Json.lng(item, "activity_id", 0)));
				a.addProperty("list_id", StubData.id(item));
				Json.copy(item, a, "minutes", "timestamp_added", "timestamp_modified");
				Json.copy(item, a, GEO_FIELDS);
				taken.add(a);
			}
			JsonObject d = new JsonObject();
			d.addProperty("timestamp", day);
			d.addProperty("daily_label_show", Json.has(user, "motion_daily"));
			d.addProperty("daily_label_suffix", Json.str(partner, "motion_daily_label_suffix", ""));
			d.addProperty("daily", Json.dbl(user, "motion_daily", 0));
			d.addProperty("bonusblocks", bonusblocks);
			d.addProperty("daily_planned", day > today ? bonusblocks : 0);
			d.addProperty("weightj", weightJ);
			d.add("activitiesTaken", taken);
			days.add(d);
		}
		JsonObject answer = new JsonObject();
		answer.add("days", days);
		return answer;
	}

	/* food eaten */

	private static final String[] COLOURS = { "blue", "red", "yellow", "green", "purple" };

	JsonObject foodEatenUpdate(JsonObject request, JsonObject user) {
		String operation = Json.str(request, "operation", "");
		List<JsonObject> foods = data.catalogue("foods", StubData.partnerId(user));
		JsonObject item;
		if ("add".equals(operation)) {
			JsonObject food = StubData.byId(foods, Json.lng(request, "food_id", -1));
			if (food == null) {
				return failed("Madvaren findes ikke");
			}
			item = newItem("food_eaten", user);
			long added = Json.lng(request, "timestamp_added", data.tick());
			item.addProperty("food_id", StubData.id(food));
			item.addProperty("timestamp_added", added);
			item.addProperty("timestamp_day", StubData.dayOf(added));
			setAmount(item, food, Json.dbl(request, "amount", 1));
		} else if ("update".equals(operation)) {
			item = data.userItem("food_eaten", StubData.id(user), Json.lng(request, "id", -1));
			if (!live(item)) {
				return failed("Maden findes ikke");
			}
			setAmount(item, StubData.byId(foods, Json.lng(item, "food_id", -1)), Json.dbl(request, "amount", Json.dbl(item, "amount", 1)));
		} else if ("delete".equals(operation)) {
			item = data.userItem("food_eaten", StubData.id(user), Json.lng(request, "id", -1));
			if (item == null) {
				return deletedUnknown(request);
			}
			if (live(item)) {
				item.addProperty("timestamp_deleted", data.tick());
			}
		} else {
			return failed("Ukendt handling: " + operation);
		}
		item.addProperty("timestamp_modified", data.tick());
		JsonObject answer = success();
		answer.addProperty("list_id", StubData.id(item));
		Json.copy(item, answer, "amount", "timestamp_added", "timestamp_modified", "timestamp_deleted");
		Json.copy(item, answer, COLOURS);
		return answer;
	}

	/**
	 * The fields of a food eaten are the food's fields per unit times the amount. A food gone
	 * from the catalogue keeps its fields per unit.
	 */
	private static void setAmount(JsonObject item, JsonObject food, double amount) {
		double oldAmount = Json.dbl(item, "amount", 0);
		for (String colour : COLOURS) {
			double perUnit = food != null ? Json.dbl(food, colour, 0) : (oldAmount != 0 ? Json.dbl(item, colour, 0) / oldAmount : 0);
			item.addProperty(colour, perUnit * amount);
		}
		item.addProperty("amount", amount);
	}

	JsonObject foodEatenList(JsonObject request, JsonObject user) {
		int daily = Json.intv(user, "food_daily", 0);
		int minimumBlue = Json.intv(user, "food_minimum_blue", 0);
		int maximumRedPurple = Json.intv(user, "food_maximum_red_purple", 0);
		JsonArray days = new JsonArray();
		for (Map.Entry<Long, List<JsonObject>> entry : byDayWithToday("food_eaten", user,
				Json.lng(request, "start", Long.MIN_VALUE), Json.lng(request, "end", Long.MAX_VALUE)).entrySet()) {
			double[] sums = new double[COLOURS.length];
			JsonArray eaten = new JsonArray();
			for (JsonObject item : entry.getValue()) {
				for (int i = 0; i < COLOURS.length; i++) {
					sums[i] += Json.dbl(item, COLOURS[i], 0);
				}
				JsonObject f = new JsonObject();
				f.addProperty("list_id", StubData.id(item));
				f.addProperty("id", Json.lng(item, "food_id", 0));
				Json.copy(item, f, "amount", "timestamp_modified", "timestamp_added");
				Json.copy(item, f, COLOURS);
				eaten.add(f);
			}
			double bonusblocks = dayBonus(user, entry.getKey());
			double total = sums[0] + sums[1] + sums[2] + sums[3] + sums[4];
			JsonObject d = new JsonObject();
			d.addProperty("timestamp", entry.getKey());
			d.addProperty("daily", daily);
			// The app counts daily - dailyLeft as eaten; bonus blocks travel on their own.
			d.addProperty("dailyLeft", daily - total);
			d.addProperty("minimumBlue", minimumBlue);
			d.addProperty("minimumBlueLeft", minimumBlue - sums[0]);
			d.addProperty("maximumRedPurple", maximumRedPurple);
			d.addProperty("maximumRedPurpleLeft", maximumRedPurple - sums[1] - sums[4]);
			d.addProperty("bonusblocks", bonusblocks);
			d.add("foodEaten", eaten);
			days.add(d);
		}
		JsonObject answer = new JsonObject();
		answer.add("days", days);
		return answer;
	}

	/* favorites */

	JsonObject favorite(JsonObject request, JsonObject user) {
		String operation = Json.str(request, "operation", "");
		int entityCode = Json.intv(request, "entitycode", -1);
		if ("list".equals(operation)) {
			long since = Json.lng(request, "timestamp_updated_last", 0);
			JsonArray favorites = new JsonArray();
			for (JsonObject f : data.userItems("favorites", StubData.id(user))) {
				if (Json.intv(f, "entitycode", -2) == entityCode && Json.lng(f, "timestamp_modified", 0) > since) {
					favorites.add(favoriteJson(f));
				}
			}
			JsonObject answer = new JsonObject();
			answer.add("favorites", favorites);
			answer.addProperty("timestamp_updated_last", data.tick());
			return answer;
		}
		long entityId = Json.lng(request, "entityid", -1);
		JsonObject favorite = null;
		for (JsonObject f : data.userItems("favorites", StubData.id(user))) {
			if (Json.intv(f, "entitycode", -2) == entityCode && Json.lng(f, "entityid", -2) == entityId) {
				favorite = f;
			}
		}
		if ("create".equals(operation)) {
			if (!live(favorite)) {
				if (favorite == null) {
					favorite = newItem("favorites", user);
					favorite.addProperty("entitycode", entityCode);
					favorite.addProperty("entityid", entityId);
				}
				long now = data.tick();
				favorite.remove("timestamp_deleted");
				favorite.addProperty("timestamp_created", now);
				favorite.addProperty("timestamp_modified", now);
			}
		} else if ("delete".equals(operation)) {
			if (favorite == null) {
				favorite = newItem("favorites", user);
				favorite.addProperty("entitycode", entityCode);
				favorite.addProperty("entityid", entityId);
				favorite.addProperty("timestamp_created", data.tick());
			}
			if (live(favorite)) {
				long now = data.tick();
				favorite.addProperty("timestamp_deleted", now);
				favorite.addProperty("timestamp_modified", now);
			}
		} else {
			return Json.alert("Ukendt handling: " + operation);
		}
		return favoriteJson(favorite);
	}

	private static JsonObject favoriteJson(JsonObject f) {
		return Json.pick(f, "id", "entitycode", "entityid", "timestamp_created", "timestamp_modified", "timestamp_deleted");
	}

	/* mailbox: messages between users; supervisorid names the other party */

	private boolean visibleTo(JsonObject message, long userId) {
		if (message == null) {
			return false;
		}
		for (JsonElement e : Json.arr(message, "deleted_by")) {
			if (e.getAsLong() == userId) {
				return false;
			}
		}
		return Json.lng(message, "from_id", -1) == userId || Json.lng(message, "to_id", -1) == userId;
	}

	private JsonObject newMessage(JsonObject user, long to, String subject, String text) {
		JsonObject message = new JsonObject();
		message.addProperty("id", data.newId());
		message.addProperty("from_id", StubData.id(user));
		message.addProperty("to_id", to);
		message.addProperty("subject", subject);
		message.addProperty("message", text);
		message.addProperty("timestamp_created", data.tick());
		message.addProperty("type", 0);
		message.addProperty("read", false);
		data.store("messages").add(message);
		if (Json.bool(user, "supervisor", false)) {
			JsonObject object = new JsonObject();
			object.addProperty("supervisor_name", AccountActions.displayName(user));
			data.notify(to, 3, 1, object);
		}
		return message;
	}

	private static JsonObject idAnswer(long id) {
		JsonObject answer = new JsonObject();
		answer.addProperty("id", id);
		return answer;
	}

	/**
	 * A message to the supervisor that supervisorid names; 0 or an unknown id goes to the first
	 * supervisor of the user's partner.
	 */
	JsonObject messageCreate(JsonObject request, JsonObject user) {
		JsonObject to = data.user(Json.lng(request, "supervisorid", 0));
		if (to == null) {
			for (JsonObject u : data.store("users")) {
				if (Json.bool(u, "supervisor", false) && StubData.partnerId(u) == StubData.partnerId(user)) {
					to = u;
					break;
				}
			}
		}
		if (to == null) {
			return Json.alert("Der er ingen at sende beskeden til");
		}
		return idAnswer(StubData.id(newMessage(user, StubData.id(to), Json.str(request, "subject", ""), Json.str(request, "message", ""))));
	}

	JsonObject messageReply(JsonObject request, JsonObject user) {
		long userId = StubData.id(user);
		JsonObject original = StubData.byId(data.store("messages"), Json.lng(request, "id", -1));
		if (!visibleTo(original, userId)) {
			return Json.alert("Beskeden findes ikke");
		}
		long other = Json.lng(original, "from_id", -1) == userId ? Json.lng(original, "to_id", -1) : Json.lng(original, "from_id", -1);
		String subject = Json.str(original, "subject", "");
		if (!subject.startsWith("Sv: ")) {
			subject = "Sv: " + subject;
		}
		JsonObject reply = newMessage(user, other, subject, Json.str(request, "message", ""));
		reply.addProperty("reply_to", StubData.id(original));
		return idAnswer(StubData.id(reply));
	}

	JsonObject messageDelete(JsonObject request, JsonObject user) {
		JsonObject message = StubData.byId(data.store("messages"), Json.lng(request, "id", -1));
		if (visibleTo(message, StubData.id(user))) {
			JsonArray deletedBy = Json.arr(message, "deleted_by");
			deletedBy.add(StubData.id(user));
			message.add("deleted_by", deletedBy);
		}
		return idAnswer(Json.lng(request, "id", -1));
	}

	JsonObject messageRead(JsonObject request, JsonObject user) {
		JsonObject message = StubData.byId(data.store("messages"), Json.lng(request, "id", -1));
		if (!visibleTo(message, StubData.id(user)) || Json.lng(message, "to_id", -1) != StubData.id(user)) {
			return Json.alert("Beskeden findes ikke");
		}
		message.addProperty("read", true);
		return idAnswer(StubData.id(message));
	}

	JsonObject messagesList(JsonObject user, boolean inbox) {
		long userId = StubData.id(user);
		List<JsonObject> list = new ArrayList<>();
		for (JsonObject m : data.store("messages")) {
			if (visibleTo(m, userId) && Json.lng(m, inbox ? "to_id" : "from_id", -1) == userId) {
				list.add(m);
			}
		}
		ContentActions.sortDescending(list, "timestamp_created");
		JsonArray messages = new JsonArray();
		for (JsonObject m : list) {
			long created = Json.lng(m, "timestamp_created", 0);
			JsonObject message = Json.pick(m, "id", "timestamp_created", "subject", "type", "message");
			message.addProperty("timestamp", StubData.time(created).format(MESSAGE_TIME));
			message.addProperty("supervisorid", Json.lng(m, inbox ? "from_id" : "to_id", 0));
			message.addProperty("read", Json.bool(m, "read", false));
			message.addProperty("text", Json.str(m, "message", ""));
			messages.add(message);
		}
		JsonObject answer = new JsonObject();
		answer.add("messages", messages);
		return answer;
	}

	/* measurements: one value per type and day, the latest reported */

	JsonObject reportMeasurements(JsonObject request, JsonObject user) {
		long earliest = Long.MAX_VALUE;
		for (JsonObject day : Json.objects(Json.arr(request, "days"))) {
			for (JsonObject m : Json.objects(Json.arr(day, "measurements"))) {
				long added = Json.lng(m, "timestamp_added", data.tick());
				long timestampDay = StubData.dayOf(Json.lng(day, "timestamp", added));
				int valueId = Json.intv(m, "value_id", 0);
				JsonObject item = null;
				for (JsonObject existing : data.userItems("measurements", StubData.id(user))) {
					if (Json.intv(existing, "value_id", -1) == valueId && Json.lng(existing, "timestamp_day", 0) == timestampDay) {
						item = existing;
					}
				}
				if (item == null) {
					item = newItem("measurements", user);
					item.addProperty("value_id", valueId);
					item.addProperty("timestamp_day", timestampDay);
				}
				item.addProperty("value", Json.dbl(m, "value", 0));
				item.addProperty("timestamp_added", added);
				item.addProperty("timestamp_modified", data.tick());
				earliest = Math.min(earliest, timestampDay);
			}
		}
		JsonObject answer = measurementsFrom(user, earliest);
		answer.addProperty("success", true);
		return answer;
	}

	JsonObject listMeasurements(JsonObject request, JsonObject user) {
		return measurementsFrom(user, Json.lng(request, "start", Long.MIN_VALUE));
	}

	private JsonObject measurementsFrom(JsonObject user, long start) {
		JsonArray days = new JsonArray();
		for (Map.Entry<Long, List<JsonObject>> entry : byDay("measurements", user, start, Long.MAX_VALUE).entrySet()) {
			JsonArray measurements = new JsonArray();
			for (JsonObject item : entry.getValue()) {
				JsonObject m = Json.pick(item, "value_id", "value", "timestamp_added");
				m.addProperty("list_id", StubData.id(item));
				measurements.add(m);
			}
			JsonObject d = new JsonObject();
			d.addProperty("timestamp", entry.getKey());
			d.add("measurements", measurements);
			days.add(d);
		}
		JsonObject answer = new JsonObject();
		answer.add("days", days);
		return answer;
	}

	/* wellbeing and "my day" values: one value per value_id and day, the latest reported */

	JsonObject reportWellbeing(JsonObject request, JsonObject user) {
		for (JsonObject day : Json.objects(Json.arr(request, "days"))) {
			for (JsonObject w : Json.objects(Json.arr(day, "wellbeings"))) {
				long added = Json.lng(w, "timestamp_added", data.tick());
				long timestampDay = StubData.dayOf(Json.lng(day, "timestamp", added));
				int valueId = Json.intv(w, "value_id", 0);
				JsonObject item = null;
				for (JsonObject existing : data.userItems("wellbeings", StubData.id(user))) {
					if (Json.intv(existing, "value_id", -1) == valueId && Json.lng(existing, "timestamp_day", 0) == timestampDay) {
						item = existing;
					}
				}
				if (item == null) {
					item = newItem("wellbeings", user);
					item.addProperty("value_id", valueId);
					item.addProperty("timestamp_day", timestampDay);
				}
				item.addProperty("value", Json.intv(w, "value", 0));
				item.addProperty("timestamp_added", added);
			}
		}
		return success();
	}

	JsonObject listWellbeing(JsonObject request, JsonObject user) {
		JsonArray days = new JsonArray();
		for (Map.Entry<Long, List<JsonObject>> entry : byDay("wellbeings", user, Json.lng(request, "start", Long.MIN_VALUE), Long.MAX_VALUE).entrySet()) {
			JsonArray wellbeings = new JsonArray();
			for (JsonObject item : entry.getValue()) {
				JsonObject w = Json.pick(item, "value_id", "value", "timestamp_added");
				w.addProperty("list_id", StubData.id(item));
				wellbeings.add(w);
			}
			JsonObject d = new JsonObject();
			d.addProperty("timestamp", entry.getKey());
			d.add("wellbeings", wellbeings);
			days.add(d);
		}
		JsonObject answer = new JsonObject();
		answer.add("days", days);
		return answer;
	}

	/* notifications */

	JsonObject listNotifications(JsonObject request, JsonObject user) {
		long since = Json.lng(request, "timestamp_updated_last", 0);
		JsonArray notifications = new JsonArray();
		for (JsonObject n : data.userItems("notifications", StubData.id(user))) {
			long changedAt = Math.max(Json.lng(n, "timestamp_created", 0), Json.lng(n, "timestamp_modified", 0));
			if (changedAt > since) {
				JsonObject notification = Json.pick(n, "id", "timestamp_created", "categoryid", "typeid");
				notification.addProperty("read", Json.bool(n, "read", false));
				JsonObject object = Json.obj(n, "object");
				notification.add("object", object == null ? new JsonObject() : object.deepCopy());
				notifications.add(notification);
			}
		}
		JsonObject answer = new JsonObject();
		answer.addProperty("partnerid", StubData.partnerId(user));
		answer.add("notifications", notifications);
		answer.addProperty("timestamp_updated_last", data.tick());
		return answer;
	}

	/**
	 * Marks the user's notifications of the category created up to timestamp_read as read, and
	 * answers the notifications changed after timestamp_updated_last.
	 */
	JsonObject notificationsRead(JsonObject request, JsonObject user) {
		int category = Json.intv(request, "categoryid", -1);
		long readUntil = Json.lng(request, "timestamp_read", 0);
		for (JsonObject n : data.userItems("notifications", StubData.id(user))) {
			if (Json.intv(n, "categoryid", -2) == category && Json.lng(n, "timestamp_created", 0) <= readUntil && !Json.bool(n, "read", false)) {
				n.addProperty("read", true);
				n.addProperty("timestamp_modified", data.tick());
			}
		}
		JsonObject answer = listNotifications(request, user);
		answer.addProperty("success", true);
		return answer;
	}

	/* competition task: the partner's newest task with the user's answer */

	private JsonObject currentTask(JsonObject user) {
		JsonObject task = null;
		for (JsonObject t : data.catalogue("tasks", StubData.partnerId(user))) {
			if (task == null || Json.lng(t, "timestamp_modified", 0) > Json.lng(task, "timestamp_modified", 0)) {
				task = t;
			}
		}
		return task;
	}

	JsonObject getTask(JsonObject user) {
		JsonObject task = currentTask(user);
		JsonObject answer = new JsonObject();
		if (task == null) {
			answer.addProperty("id", -1);
			answer.addProperty("status", -10);
			return answer;
		}
		JsonObject status = taskAnswer(user, StubData.id(task));
		answer = Json.pick(task, "id", "title", "intro", "question", "input_type", "input_label", "choices");
		answer.addProperty("status", status == null ? 0 : Json.intv(status, "status", 0));
		answer.addProperty("timestamp_modified", Math.max(Json.lng(task, "timestamp_modified", 0), status == null ? 0 : Json.lng(status, "timestamp_modified", 0)));
		answer.addProperty("userid", StubData.id(user));
		return answer;
	}

	private JsonObject taskAnswer(JsonObject user, long taskId) {
		for (JsonObject a : data.userItems("task_answers", StubData.id(user))) {
			if (Json.lng(a, "task_id", -1) == taskId) {
				return a;
			}
		}
		return null;
	}

	JsonObject reportTask(JsonObject request, JsonObject user) {
		long taskId = Json.lng(request, "id", -1);
		if (StubData.byId(data.catalogue("tasks", StubData.partnerId(user)), taskId) == null) {
			return failed("Opgaven findes ikke");
		}
		JsonObject answer = taskAnswer(user, taskId);
		if (answer == null) {
			answer = newItem("task_answers", user);
			answer.addProperty("task_id", taskId);
		}
		answer.addProperty("status", Json.intv(request, "status", 0));
		answer.addProperty("timestamp_modified", data.tick());
		JsonObject result = success();
		result.addProperty("id", taskId);
		Json.copy(answer, result, "status");
		return result;
	}

	/* user routes */

	/**
	 * Creates the route, or changes it when id names one of the user's own; answers the partner's
	 * routes changed after timestamp_updated_last, this one included.
	 */
	JsonObject uploadRoute(JsonObject request, JsonObject user) {
		JsonArray coordinates = Json.arr(request, "coordinates");
		if (coordinates.size() < 2) {
			return failed("Ruten har ingen punkter");
		}
		JsonObject route = StubData.byId(data.store("routes"), Json.lng(request, "id", -1));
		long now = data.tick();
		if (route != null && Json.intv(route, "partner_id", -1) == StubData.partnerId(user)) {
			if (Json.lng(route, "creatorid", -1) != StubData.id(user)) {
				return failed("Du kan kun rette dine egne ruter");
			}
			route.addProperty("timestamp_modified", now);
		} else {
			route = new JsonObject();
			route.addProperty("id", data.newId());
			route.addProperty("partner_id", StubData.partnerId(user));
			route.addProperty("creatorid", StubData.id(user));
			route.addProperty("timestamp_created", now);
			data.store("routes").add(route);
		}
		route.addProperty("title", Json.str(request, "title", ""));
		route.addProperty("text", Json.str(request, "text", ""));
		route.add("coordinates", coordinates.deepCopy());
		JsonObject answer = content.routesSince(Json.lng(request, "timestamp_updated_last", 0), StubData.partnerId(user));
		answer.addProperty("success", true);
		return answer;
	}

	/* habit goals: every answer carries the user's whole goal list */

	private static final int GOAL_AWAITING_RESPONSE = 2;

	JsonObject listGoals(JsonObject user) {
		JsonArray goals = new JsonArray();
		for (JsonObject goal : data.userItems("goals", StubData.id(user))) {
			goals.add(Json.pick(goal, "id", "text", "status", "timestamp_created", "timestamp_end"));
		}
		JsonObject answer = new JsonObject();
		answer.add("goals", goals);
		return answer;
	}

	/**
	 * A new goal awaits the user's answer until its period of duration_days has run out.
	 */
	JsonObject goalCreate(JsonObject request, JsonObject user) {
		String text = Json.str(request, "text", "").trim();
		int days = Json.intv(request, "duration_days", 0);
		if (text.length() == 0) {
			return Json.alert("Skriv dit mål");
		}
		if (days <= 0) {
			return Json.alert("Vælg en periode");
		}
		long now = data.tick();
		JsonObject goal = newItem("goals", user);
		goal.addProperty("text", text);
		goal.addProperty("status", GOAL_AWAITING_RESPONSE);
		goal.addProperty("timestamp_created", now);
		goal.addProperty("timestamp_end", StubData.time(now).plusDays(days).toInstant().toEpochMilli());
		return listGoals(user);
	}

	/**
	 * status 3 not complete, 4 partially complete, 5 complete (the app's GoalStatus).
	 */
	JsonObject goalUpdate(JsonObject request, JsonObject user) {
		JsonObject goal = data.userItem("goals", StubData.id(user), Json.lng(request, "id", -1));
		if (goal == null) {
			return Json.alert("Målet findes ikke");
		}
		int status = Json.intv(request, "status", -1);
		if (status < 3 || status > 5) {
			return Json.alert("Ukendt status");
		}
		goal.addProperty("status", status);
		return listGoals(user);
	}

	JsonObject goalDelete(JsonObject request, JsonObject user) {
		JsonObject goal = data.userItem("goals", StubData.id(user), Json.lng(request, "id", -1));
		if (goal != null) {
			data.store("goals").remove(goal);
		}
		return listGoals(user);
	}

	/* smoking pattern: the times the user smoked */

	JsonObject smokingPatternUpdate(JsonObject request, JsonObject user) {
		if (!"add".equals(Json.str(request, "operation", ""))) {
			return failed("Ukendt handling: " + Json.str(request, "operation", ""));
		}
		JsonObject cigarette = newItem("smoking", user);
		cigarette.addProperty("timestamp_smoked", Json.lng(request, "timestamp_smoked", data.tick()));
		JsonObject answer = success();
		answer.addProperty("id", StubData.id(cigarette));
		return answer;
	}

	JsonObject smokingPatternList(JsonObject request, JsonObject user) {
		long start = Json.lng(request, "start", Long.MIN_VALUE);
		List<JsonObject> list = new ArrayList<>();
		for (JsonObject c : data.userItems("smoking", StubData.id(user))) {
			if (Json.lng(c, "timestamp_smoked", 0) >= start) {
				list.add(c);
			}
		}
		ContentActions.sortDescending(list, "timestamp_smoked");
		JsonArray cigarettes = new JsonArray();
		for (int i = list.size() - 1; i >= 0; i--) {
			cigarettes.add(Json.pick(list.get(i), "timestamp_smoked"));
		}
		JsonObject answer = new JsonObject();
		answer.add("cigarettes", cigarettes);
		return answer;
	}

	/* quiz results */

	/**
	 * Stores a finished quiz or test (TableQuizUserResults' row); getQuiz answers the latest.
	 * Not named in the app's code; see WebserviceStub's header.
	 */
	JsonObject reportQuizResult(JsonObject request, JsonObject user) {
		JsonObject answers = Json.obj(request, "answers");
		if (answers == null && Json.has(request, "answers")) {
			try {
				answers = JsonParser.parseString(Json.str(request, "answers", "{}")).getAsJsonObject();
			} catch (RuntimeException e) {
				return failed("Svarene kan ikke læses");
			}
		}
		JsonObject result = newItem("quiz_results", user);
		Json.copy(request, result, "quiz_id", "score");
		result.addProperty("quiz_type", Json.str(request, "quiz_type", Json.str(request, "type", "QUIZ")));
		result.add("answers", answers == null ? new JsonObject() : answers);
		result.addProperty("timestamp_finished", Json.lng(request, "timestamp_finished", data.tick()));
		JsonObject answer = success();
		answer.addProperty("id", StubData.id(result));
		return answer;
	}
}
