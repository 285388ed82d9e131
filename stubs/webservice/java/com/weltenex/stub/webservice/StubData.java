/*
 * Part of the stand-in for the app's JSON webservice (see WebserviceStub): the server's data.
 * The catalogue is read from data.json and stays as read; accounts and everything the app pushes
 * live in memory for as long as the server runs.
 */
package com.weltenex.stub.webservice;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.time.Period;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class StubData {

	static final ZoneId COPENHAGEN = ZoneId.of("Europe/Copenhagen");

	/** Top-level keys of data.json that seed a store instead of being read-only catalogue. */
	private static final String[] STORES = { "users", "routes", "messages", "notifications", "social_groups", "social_topics", "challenges", "competitions",
			"diary", "activities_taken", "food_eaten", "favorites", "measurements", "wellbeings", "smoking", "goals", "quiz_results" };

	/** The times that a seeded item with days_ago gets at noon of its day, where it has none. */
	private static final String[] SEED_TIMES = { "timestamp_added", "timestamp_created", "timestamp_modified", "timestamp_smoked", "timestamp_finished" };

	private final JsonObject file;
	private final Map<String, List<JsonObject>> stores = new HashMap<>();
	private long lastTick = 0;
	private long lastId = 100000;

	StubData(File dataFile) throws IOException {
		String text = new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8);
		file = JsonParser.parseString(text).getAsJsonObject();
		for (String name : STORES) {
			List<JsonObject> store = store(name);
			for (JsonObject item : Json.objects(Json.arr(file, name))) {
				JsonObject copy = item.deepCopy();
				if (Json.has(copy, "days_ago")) {
					seedDay(copy, Json.intv(copy, "days_ago", 0));
				}
				lastId = Math.max(lastId, Json.lng(copy, "id", 0));
				store.add(copy);
			}
		}
		for (JsonObject user : store("users")) {
			if (Json.has(user, "password")) {
				user.addProperty("password_sha1", sha1(Json.str(user, "password", "")));
				user.remove("password");
			}
		}
	}

	/**
	 * Dates a seeded item relative to today, so that it lies inside the app's sync windows: its
	 * timestamp_day is midnight days_ago days before today, its missing SEED_TIMES noon that day.
	 */
	private static void seedDay(JsonObject item, int daysAgo) {
		ZonedDateTime day = time(System.currentTimeMillis()).toLocalDate().minusDays(daysAgo).atStartOfDay(COPENHAGEN);
		item.remove("days_ago");
		item.addProperty("timestamp_day", day.toInstant().toEpochMilli());
		for (String name : SEED_TIMES) {
			if (!Json.has(item, name)) {
				item.addProperty(name, day.plusHours(12).toInstant().toEpochMilli());
			}
		}
	}

	/**
	 * The server clock in ms. Each call answers a later value than the one before, so an item
	 * changed after an answer's timestamp_updated_last always carries a larger timestamp.
	 */
	long tick() {
		long now = System.currentTimeMillis();
		if (now <= lastTick) {
			now = lastTick + 1;
		}
		lastTick = now;
		return now;
	}

	long newId() {
		return ++lastId;
	}

	List<JsonObject> store(String name) {
		List<JsonObject> store = stores.get(name);
		if (store == null) {
			store = new ArrayList<>();
			stores.put(name, store);
		}
		return store;
	}

	List<JsonObject> userItems(String name, long userId) {
		List<JsonObject> list = new ArrayList<>();
		for (JsonObject item : store(name)) {
			if (Json.lng(item, "user_id", -1) == userId) {
				list.add(item);
			}
		}
		return list;
	}

	JsonObject userItem(String name, long userId, long id) {
		for (JsonObject item : userItems(name, userId)) {
			if (Json.lng(item, "id", -1) == id) {
				return item;
			}
		}
		return null;
	}

	/**
	 * Adds a notification for a user, in the categories and types of the app's NotificationsContent.
	 */
	void notify(long userId, int category, int type, JsonObject object) {
		JsonObject n = new JsonObject();
		n.addProperty("id", newId());
		n.addProperty("user_id", userId);
		n.addProperty("categoryid", category);
		n.addProperty("typeid", type);
		n.add("object", object);
		n.addProperty("timestamp_created", tick());
		n.addProperty("read", false);
		store("notifications").add(n);
	}

	/* catalogue */

	JsonObject catalogueObject(String name) {
		JsonObject o = Json.obj(file, name);
		return o == null ? new JsonObject() : o;
	}

	List<JsonObject> catalogue(String name) {
		return Json.objects(Json.arr(file, name));
	}

	/**
	 * The catalogue items that a partner's users see: those without partner_id and the partner's own.
	 */
	List<JsonObject> catalogue(String name, int partnerId) {
		List<JsonObject> list = new ArrayList<>();
		for (JsonObject item : catalogue(name)) {
			if (!Json.has(item, "partner_id") || Json.intv(item, "partner_id", -1) == partnerId) {
				list.add(item);
			}
		}
		return list;
	}

	static JsonObject byId(List<JsonObject> items, long id) {
		for (JsonObject item : items) {
			if (Json.lng(item, "id", Long.MIN_VALUE) == id) {
				return item;
			}
		}
		return null;
	}

	static List<JsonObject> whereEquals(List<JsonObject> items, String key, long value) {
		List<JsonObject> list = new ArrayList<>();
		for (JsonObject item : items) {
			if (Json.has(item, key) && Json.lng(item, key, Long.MIN_VALUE) == value) {
				list.add(item);
			}
		}
		return list;
	}

	/* partners and users */

	JsonObject partner(int id) {
		return byId(catalogue("partners"), id);
	}

	JsonObject partnerBySignupCode(String code) {
		for (JsonObject partner : catalogue("partners")) {
			if (code.equalsIgnoreCase(Json.str(partner, "signup_code", ""))) {
				return partner;
			}
		}
		return null;
	}

	JsonObject defaultPartner() {
		List<JsonObject> partners = catalogue("partners");
		for (JsonObject partner : partners) {
			if (Json.bool(partner, "signup_default", false)) {
				return partner;
			}
		}
		return partners.isEmpty() ? null : partners.get(0);
	}

	JsonObject user(long id) {
		return byId(store("users"), id);
	}

	/**
	 * A user logs in with the username or the e-mail address, in any case.
	 */
	JsonObject userByLogin(String login) {
		if (login == null || login.length() == 0) {
			return null;
		}
		for (JsonObject user : store("users")) {
			if (login.equalsIgnoreCase(Json.str(user, "username", "")) || login.equalsIgnoreCase(Json.str(user, "email", ""))) {
				return user;
			}
		}
		return null;
	}

	/**
	 * The user whose login is the request's username and whose password's SHA1 hex is the
	 * request's password, or null.
	 */
	JsonObject authenticate(JsonObject request) {
		JsonObject user = userByLogin(Json.str(request, "username", null));
		String password = Json.str(request, "password", null);
		if (user == null || password == null || !password.equalsIgnoreCase(Json.str(user, "password_sha1", ""))) {
			return null;
		}
		return user;
	}

	static long id(JsonObject item) {
		return Json.lng(item, "id", -1);
	}

	static int partnerId(JsonObject user) {
		return Json.intv(user, "partner_id", -1);
	}

	/** The app's measurement type of body weight (MinStatusActivity, BonusPointCalculator). */
	static final int MEASUREMENT_WEIGHT = 3;

	/**
	 * The user's weight on a day, as the app's BonusPointCalculator finds it: the latest weight
	 * measured on or before that day, else the first one measured, else the account's weight.
	 * Null when none is known.
	 */
	Double weightOn(JsonObject user, long day) {
		JsonObject before = null;
		JsonObject first = null;
		for (JsonObject m : userItems("measurements", id(user))) {
			if (Json.intv(m, "value_id", -1) != MEASUREMENT_WEIGHT) {
				continue;
			}
			long mDay = Json.lng(m, "timestamp_day", 0);
			if (mDay <= day && (before == null || mDay >= Json.lng(before, "timestamp_day", 0))) {
				before = m;
			}
			if (first == null || mDay < Json.lng(first, "timestamp_day", 0)) {
				first = m;
			}
		}
		JsonObject found = before != null ? before : first;
		if (found != null) {
			return Json.optDouble(found, "value");
		}
		return Json.optDouble(user, "weight");
	}

	/**
	 * The weight that the app's bonus formula uses (BonusPointCalculator): over 18 a man's and a
	 * woman's formula, else the weight itself.
	 */
	double weightJ(JsonObject user, long day) {
		Double weight = weightOn(user, day);
		if (weight == null) {
			return 0;
		}
		int age = 0;
		if (Json.has(user, "birthday")) {
			age = Period.between(time(Json.lng(user, "birthday", 0)).toLocalDate(), time(day).toLocalDate()).getYears();
		}
		if (age > 18) {
			if ("male".equalsIgnoreCase(Json.str(user, "gender", ""))) {
				return 0.9972 * weight - 0.00576 * age + 0.8911;
			}
			return 0.9598 * weight + 0.0242 * age + 4.1592;
		}
		return weight;
	}

	/* time */

	static long dayOf(long ms) {
		return Instant.ofEpochMilli(ms).atZone(COPENHAGEN).toLocalDate().atStartOfDay(COPENHAGEN).toInstant().toEpochMilli();
	}

	static ZonedDateTime time(long ms) {
		return Instant.ofEpochMilli(ms).atZone(COPENHAGEN);
	}

	static String sha1(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	static JsonArray deepCopy(List<JsonObject> items) {
		JsonArray array = new JsonArray();
		for (JsonElement e : items) {
			array.add(e.deepCopy());
		}
		return array;
	}
}
