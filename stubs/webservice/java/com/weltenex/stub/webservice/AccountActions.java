/*
 * Part of the stand-in for the app's JSON webservice (see WebserviceStub): the account actions
 * (login, profiles, signup, profile updates, settings, profile picture).
 */
package com.weltenex.stub.webservice;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.Period;
import java.util.LinkedHashMap;
import java.util.Map;

final class AccountActions {

	private final StubData data;
	private final WebserviceStub stub;

	AccountActions(StubData data, WebserviceStub stub) {
		this.data = data;
		this.stub = stub;
	}

	/* login */

	JsonObject loginProfile(JsonObject request) {
		JsonObject user = data.authenticate(request);
		if (user == null) {
			return WebserviceStub.loginFailed();
		}
		return profile(user);
	}

	/**
	 * The profile object that the app's LoginProfile reads.
	 */
	JsonObject profile(JsonObject user) {
		JsonObject p = new JsonObject();
		p.addProperty("id", StubData.id(user));
		p.addProperty("name", Json.str(user, "username", ""));
		Json.copy(user, p, "firstname", "lastname", "mobile", "email", "height", "birthday", "gender", "food_unit", "teamid",
				"motivation", "goal", "desired_weight", "timeframe", "smoking", "timestamp_modified_weight_lost", "weight_loss_start_weight");
		Double weight = data.weightOn(user, StubData.dayOf(data.tick()));
		if (weight != null) {
			p.addProperty("weight", weight);
		}
		p.addProperty("image_url", stub.imageUrl(user));

		JsonObject team = StubData.byId(data.catalogue("teams"), Json.lng(user, "teamid", -1));
		if (team != null && Json.has(team, "group_id")) {
			p.addProperty("teamgroupid", Json.lng(team, "group_id", 0));
		}

		JsonObject partner = data.partner(StubData.partnerId(user));
		p.add("partner", Json.pick(partner, "id", "name", "private", "colleagues", "ledarskab_visible"));
		Json.copy(partner, p, "base_url", "forum_filter", "wellbeing_details", "myday_details");

		JsonArray teams = new JsonArray();
		for (JsonObject t : data.catalogue("teams", StubData.partnerId(user))) {
			teams.add(Json.pick(t, "id", "title"));
		}
		p.add("teams", teams);
		p.add("friends", Json.arr(user, "friends").deepCopy());
		return p;
	}

	JsonObject loginProfiles(JsonObject request, JsonObject user) {
		JsonArray profiles = new JsonArray();
		for (JsonElement e : Json.arr(request, "ids")) {
			JsonObject other = e.isJsonPrimitive() ? data.user(e.getAsLong()) : null;
			if (other == null) {
				continue;
			}
			JsonObject p = Json.pick(other, "id", "birthday", "username", "firstname", "lastname", "cccid", "gender");
			p.addProperty("image_url", stub.imageUrl(other));
			p.addProperty("display_name", displayName(other));
			profiles.add(p);
		}
		JsonObject answer = new JsonObject();
		answer.add("profiles", profiles);
		return answer;
	}

	static String displayName(JsonObject user) {
		if (Json.has(user, "display_name")) {
			return Json.str(user, "display_name", "");
		}
		return (Json.str(user, "firstname", "") + " " + Json.str(user, "lastname", "")).trim();
	}

	/* signup */

	JsonObject validate(JsonObject request) {
		JsonArray errors = new JsonArray();
		addError(errors, "username", usernameError(Json.str(request, "username", ""), null));
		String code = Json.str(request, "signup_code", "");
		if (code.length() > 0 && data.partnerBySignupCode(code) == null) {
			addError(errors, "signup_code", "Ukendt tilmeldingskode");
		}
		if (errors.size() > 0) {
			return withErrors(errors);
		}
		JsonObject answer = new JsonObject();
		answer.addProperty("valid", true);
		return answer;
	}

	/**
	 * The signup questions of the partner that the signup code names, else of the logged-in
	 * user's partner, else of the default signup partner.
	 */
	JsonObject signupQuestions(JsonObject request) {
		JsonObject partner;
		String code = Json.str(request, "signup_code", "");
		if (code.length() > 0) {
			partner = data.partnerBySignupCode(code);
			if (partner == null) {
				return Json.alert("Ukendt tilmeldingskode");
			}
		} else {
			JsonObject user = data.authenticate(request);
			partner = user != null ? data.partner(StubData.partnerId(user)) : data.defaultPartner();
		}
		JsonObject signup = Json.obj(partner, "signup");
		JsonObject answer = signup == null ? new JsonObject() : signup.deepCopy();

		JsonArray teams = new JsonArray();
		Map<String, JsonArray> categories = new LinkedHashMap<>();
		for (JsonObject t : data.catalogue("teams", Json.intv(partner, "id", -1))) {
			JsonObject team = new JsonObject();
			team.addProperty("id", Json.lng(t, "id", 0));
			team.addProperty("label", Json.str(t, "title", ""));
			teams.add(team);
			if (Json.has(t, "category")) {
				String category = Json.str(t, "category", "");
				if (!categories.containsKey(category)) {
					categories.put(category, new JsonArray());
				}
				categories.get(category).add(team.deepCopy());
			}
		}
		answer.add("teams", teams);
		if (!categories.isEmpty()) {
			JsonArray teamcategories = new JsonArray();
			for (Map.Entry<String, JsonArray> entry : categories.entrySet()) {
				JsonObject category = new JsonObject();
				category.addProperty("label", entry.getKey());
				category.addProperty("team_label", Json.str(answer, "team_label", ""));
				category.add("teams", entry.getValue());
				teamcategories.add(category);
			}
			answer.add("teamcategories", teamcategories);
		}
		answer.remove("team_label");
		return answer;
	}

	/**
	 * Creates an account. Not named in the app's code; see WebserviceStub's header for its fields.
	 */
	JsonObject signup(JsonObject request) {
		JsonArray errors = new JsonArray();
		JsonObject partner = data.defaultPartner();
		String code = Json.str(request, "signup_code", "");
		if (code.length() > 0) {
			partner = data.partnerBySignupCode(code);
			if (partner == null) {
				return withErrors(addError(errors, "signup_code", "Ukendt tilmeldingskode"));
			}
		}
		int partnerId = Json.intv(partner, "id", -1);
		String username = Json.str(request, "username", "").trim();
		addError(errors, "username", usernameError(username, null));
		if (Json.str(request, "password", "").length() == 0) {
			addError(errors, "password", "Adgangskoden mangler");
		}
		addError(errors, "email", emailError(request, null));
		addError(errors, "firstname", nameError(Json.str(request, "firstname", ""), "Fornavnet"));
		addError(errors, "lastname", nameError(Json.str(request, "lastname", ""), "Efternavnet"));
		addError(errors, "mobile", mobileError(request));
		if (Json.has(request, "birthday")) {
			int minimumAge = Json.intv(Json.obj(partner, "signup"), "minimum_signup_age", 18);
			int age = Period.between(StubData.time(Json.lng(request, "birthday", 0)).toLocalDate(), StubData.time(data.tick()).toLocalDate()).getYears();
			if (age < minimumAge) {
				addError(errors, "birthday", String.format("Du skal være mindst %d år", minimumAge));
			}
		}
		if (Json.has(request, "teamid") && StubData.byId(data.catalogue("teams", partnerId), Json.lng(request, "teamid", -1)) == null) {
			addError(errors, "teamid", "Ukendt arbejdsplads");
		}
		if (errors.size() > 0) {
			return withErrors(errors);
		}

		JsonObject user = new JsonObject();
		user.addProperty("id", data.newId());
		user.addProperty("partner_id", partnerId);
		user.addProperty("username", username);
		user.addProperty("password_sha1", Json.str(request, "password", "").toLowerCase());
		Json.copy(request, user, "email", "firstname", "lastname", "mobile", "birthday", "gender", "height", "weight", "smoking",
				"teamid", "goal", "motivation", "desired_weight", "timeframe", "food_unit");
		// A new user's daily allowances are its partner's.
		Json.copy(partner, user, "food_daily", "food_minimum_blue", "food_maximum_red_purple", "motion_daily");
		user.add("friends", new JsonArray());
		user.addProperty("cccid", 0);
		user.addProperty("image_url", "");
		user.addProperty("email_settings", true);
		data.store("users").add(user);
		return profile(user);
	}

	/**
	 * Records a request for a new password. Not named in the app's code; see WebserviceStub's header.
	 */
	JsonObject forgotPassword(JsonObject request) {
		String login = Json.str(request, "email", Json.str(request, "username", ""));
		JsonObject user = data.userByLogin(login);
		if (user == null) {
			return Json.errors("email", "Vi kender ikke den e-mailadresse");
		}
		user.addProperty("password_reset_requested", data.tick());
		JsonObject answer = new JsonObject();
		answer.addProperty("success", true);
		answer.addProperty("message", String.format("Vi har sendt en e-mail til %s, så du kan vælge en ny adgangskode.", Json.str(user, "email", login)));
		return answer;
	}

	/* profile updates */

	JsonObject loginProfileUpdate(JsonObject request, JsonObject user) {
		JsonArray errors = new JsonArray();
		if (Json.has(request, "firstname")) {
			addError(errors, "firstname", nameError(Json.str(request, "firstname", ""), "Fornavnet"));
		}
		if (Json.has(request, "lastname")) {
			addError(errors, "lastname", nameError(Json.str(request, "lastname", ""), "Efternavnet"));
		}
		addError(errors, "email", emailError(request, user));
		addError(errors, "mobile", mobileError(request));
		if (Json.has(request, "new_username")) {
			addError(errors, "new_username", usernameError(Json.str(request, "new_username", "").trim(), user));
		}
		if (Json.has(request, "new_password") && Json.str(request, "new_password", "").length() == 0) {
			addError(errors, "new_password", "Adgangskoden mangler");
		}
		JsonObject signup = Json.obj(data.partner(StubData.partnerId(user)), "signup");
		if (Json.has(request, "goal") && StubData.byId(Json.objects(Json.arr(signup, "goals")), Json.lng(request, "goal", -1)) == null) {
			addError(errors, "goal", "Ukendt mål");
		}
		if (Json.has(request, "motivation")
				&& StubData.byId(Json.objects(Json.arr(Json.obj(signup, "motivation"), "answers")), Json.lng(request, "motivation", -1)) == null) {
			addError(errors, "motivation", "Ukendt svar");
		}
		if (errors.size() > 0) {
			return withErrors(errors);
		}

		Json.copy(request, user, "firstname", "lastname", "birthday", "email", "mobile", "smoking", "goal", "desired_weight", "timeframe", "motivation");
		if (Json.has(request, "goal")) {
			// A saved goal starts the course anew, from today's weight.
			long now = data.tick();
			user.addProperty("timestamp_modified_weight_lost", now);
			Double weight = data.weightOn(user, StubData.dayOf(now));
			if (weight != null) {
				user.addProperty("weight_loss_start_weight", weight);
			}
		}
		if (Json.has(request, "new_username")) {
			user.addProperty("username", Json.str(request, "new_username", "").trim());
		}
		if (Json.has(request, "new_password")) {
			user.addProperty("password_sha1", Json.str(request, "new_password", "").toLowerCase());
		}
		return profile(user);
	}

	JsonObject updateUser(JsonObject request, JsonObject user) {
		if (Json.has(request, "food_unit")) {
			String unit = Json.str(request, "food_unit", "");
			if (!"kj".equals(unit) && !"kcal".equals(unit)) {
				return Json.alert("Ukendt energienhed");
			}
			user.addProperty("food_unit", unit);
		}
		JsonObject answer = new JsonObject();
		answer.addProperty("success", true);
		Json.copy(user, answer, "food_unit");
		return answer;
	}

	JsonObject settings(JsonObject request, JsonObject user) {
		if (Json.has(request, "email")) {
			user.addProperty("email_settings", Json.bool(request, "email", true));
		}
		JsonObject answer = new JsonObject();
		answer.addProperty("email", Json.bool(user, "email_settings", true));
		return answer;
	}

	/**
	 * operation "delete" removes the picture; otherwise answers an upload_url on this server that
	 * takes the JPEG (POST) and keeps the requested crop of it.
	 */
	JsonObject profileUpload(JsonObject request, JsonObject user) {
		JsonObject answer = new JsonObject();
		if ("delete".equals(Json.str(request, "operation", ""))) {
			stub.deleteImage(StubData.id(user));
			user.addProperty("image_url", "");
			answer.addProperty("success", true);
			return answer;
		}
		int width = Json.intv(request, "width", 0);
		int height = Json.intv(request, "height", 0);
		if (width <= 0 || height <= 0) {
			return Json.alert("Billedets udsnit er tomt");
		}
		answer.addProperty("upload_url", stub.newUpload(StubData.id(user), Json.intv(request, "x", 0), Json.intv(request, "y", 0), width, height));
		return answer;
	}

	/* checks */

	private String usernameError(String username, JsonObject self) {
		if (username.length() < 3) {
			return "Brugernavnet skal være mindst 3 tegn";
		}
		JsonObject other = data.userByLogin(username);
		if (other != null && other != self) {
			return "Brugernavnet er optaget";
		}
		return null;
	}

	private String emailError(JsonObject request, JsonObject self) {
		if (!Json.has(request, "email")) {
			return null;
		}
		String email = Json.str(request, "email", "").trim();
		if (email.indexOf('@') < 1 || email.indexOf('@') == email.length() - 1) {
			return "E-mailadressen er ikke gyldig";
		}
		JsonObject other = data.userByLogin(email);
		if (other != null && other != self) {
			return "E-mailadressen er allerede i brug";
		}
		return null;
	}

	private static String nameError(String name, String what) {
		return name.trim().length() < 2 ? what + " skal være mindst 2 tegn" : null;
	}

	private static String mobileError(JsonObject request) {
		String mobile = Json.str(request, "mobile", "");
		if (mobile.length() == 0 || "0".equals(mobile) || mobile.matches("[0-9]{8}")) {
			return null;
		}
		return "Mobilnummeret skal have 8 cifre";
	}

	private static JsonArray addError(JsonArray errors, String field, String message) {
		if (message != null) {
			JsonObject error = new JsonObject();
			error.addProperty(field, message);
			errors.add(error);
		}
		return errors;
	}

	private static JsonObject withErrors(JsonArray errors) {
		JsonObject answer = new JsonObject();
		answer.add("errors", errors);
		return answer;
	}
}
