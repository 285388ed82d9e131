/*
 * Part of the stand-in for the app's JSON webservice (see WebserviceStub): small helpers for
 * reading request values and building answers with gson's tree classes.
 */
package com.weltenex.stub.webservice;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.List;

final class Json {

	private Json() {
	}

	static boolean has(JsonObject o, String key) {
		return o != null && o.has(key) && !o.get(key).isJsonNull();
	}

	static String str(JsonObject o, String key, String def) {
		if (!has(o, key) || !o.get(key).isJsonPrimitive()) {
			return def;
		}
		return o.get(key).getAsString();
	}

	static long lng(JsonObject o, String key, long def) {
		Long value = optLong(o, key);
		return value == null ? def : value.longValue();
	}

	static Long optLong(JsonObject o, String key) {
		if (!has(o, key) || !o.get(key).isJsonPrimitive()) {
			return null;
		}
		try {
			return Long.valueOf(o.get(key).getAsNumber().longValue());
		} catch (RuntimeException e) {
			return null;
		}
	}

	static int intv(JsonObject o, String key, int def) {
		return (int) lng(o, key, def);
	}

	static double dbl(JsonObject o, String key, double def) {
		Double value = optDouble(o, key);
		return value == null ? def : value.doubleValue();
	}

	static Double optDouble(JsonObject o, String key) {
		if (!has(o, key) || !o.get(key).isJsonPrimitive()) {
			return null;
		}
		try {
			return Double.valueOf(o.get(key).getAsNumber().doubleValue());
		} catch (RuntimeException e) {
			return null;
		}
	}

	static boolean bool(JsonObject o, String key, boolean def) {
		if (!has(o, key) || !o.get(key).isJsonPrimitive()) {
			return def;
		}
		JsonPrimitive p = o.getAsJsonPrimitive(key);
		if (p.isBoolean()) {
			return p.getAsBoolean();
		}
		if (p.isNumber()) {
			return p.getAsInt() != 0;
		}
		return "true".equalsIgnoreCase(p.getAsString());
	}

	static JsonObject obj(JsonObject o, String key) {
		if (!has(o, key) || !o.get(key).isJsonObject()) {
			return null;
		}
		return o.getAsJsonObject(key);
	}

	static JsonArray arr(JsonObject o, String key) {
		if (!has(o, key) || !o.get(key).isJsonArray()) {
			return new JsonArray();
		}
		return o.getAsJsonArray(key);
	}

	static List<JsonObject> objects(JsonArray array) {
		List<JsonObject> list = new ArrayList<>();
		for (JsonElement e : array) {
			if (e.isJsonObject()) {
				list.add(e.getAsJsonObject());
			}
		}
		return list;
	}

	static JsonArray array(List<JsonObject> list) {
		JsonArray array = new JsonArray();
		for (JsonObject o : list) {
			array.add(o);
		}
		return array;
	}

	/**
	 * Copies the named keys that src holds into dst, leaving absent keys absent.
	 */
	static JsonObject copy(JsonObject src, JsonObject dst, String... keys) {
		for (String key : keys) {
			if (has(src, key)) {
				dst.add(key, src.get(key).deepCopy());
			}
		}
		return dst;
	}

	static JsonObject pick(JsonObject src, String... keys) {
		return copy(src, new JsonObject(), keys);
	}

	static JsonObject alert(String message) {
		JsonObject alert = new JsonObject();
		alert.addProperty("message", message);
		JsonObject answer = new JsonObject();
		answer.add("Alert", alert);
		return answer;
	}

	static JsonObject errors(String field, String message) {
		JsonObject error = new JsonObject();
		error.addProperty(field, message);
		JsonArray errors = new JsonArray();
		errors.add(error);
		JsonObject answer = new JsonObject();
		answer.add("errors", errors);
		return answer;
	}
}
