/*
 * Stand-in for the app's JSON webservice, the server behind ApplicationConfiguration.WEBSERVICE_URL,
 * which can't be had here. A small HTTP server on 127.0.0.1 (the JDK's com.sun.net.httpserver) that
 * the start command and the tests start and point the app at. It keeps accounts, checks passwords,
 * stores what the app pushes and lists it back, and serves the catalogue from stubs/webservice/data.json.
 * Every answer is computed from the request and the stored data; stored data lives in memory.
 *
 * Protocol (as the app's JSONCall, JSONTask and BulkRequest speak it)
 * - POST http://127.0.0.1:PORT/json, body one JSON object (UTF-8):
 *     {"action": "<name>", "deviceId": ..., "appVersion": ..., "deviceName": "Android",
 *      "username": <login: username or e-mail>, "password": <SHA1 hex of the password>, ...params}
 *   The answer is status 200 and one JSON object. A body that is not a JSON object gets 400.
 * - Every action but loginProfile, validate, signupQuestions, signup and forgotPassword needs a
 *   valid username/password and otherwise answers {"error_reason":"login_failed"}; loginProfile
 *   answers the same for a wrong password. Refusals answer {"Alert":{"message":...}} (with
 *   "success":false where the app reads success), form checks {"errors":[{field: message}, ...]},
 *   the challenge, group and competition actions {"error": message}: each as its caller reads it.
 * - Bulk (agreed with the app's sync helper, SyncAdapterHelper; not in the app's first code):
 *     request  {"action":"bulk", "actions":[{"action":..., ...params, "response_key":"<hex>"}, ...],
 *               deviceId, appVersion, deviceName, username, password}
 *     answer   {"deviceId": <the request's deviceId>, "<response_key>": <answer>, ...}
 *   The sub-actions run in order; each is answered exactly as the same action sent alone, its
 *   params on top of the outer request's standard fields (so with the outer username/password).
 *   A sub-action without response_key gets the key "<index>".
 * - Actions whose form the app's first code does not hold, as agreed here with their callers:
 *     signup {username, password (SHA1 hex), email, firstname, lastname, mobile, birthday (ms),
 *             gender ("male"|"female"), height, weight, smoking, teamid, goal, motivation,
 *             desired_weight, timeframe, food_unit, signup_code} -> the new login profile (as
 *             loginProfile answers it) or {"errors":[...]}
 *     forgotPassword {email (or username)} -> {"success":true,"message":...} or {"errors":[...]}
 *     reportQuizResult {quiz_id, quiz_type, answers ({answers:[{questionId,answerId}],
 *             last_score, last_score_percent}, as object or JSON text), timestamp_finished, score}
 *             -> {"success":true,"id":...}; getQuiz answers the latest result of its type.
 *   and the ones that the later content classes name (goals, smoking pattern, foods, exercise
 *   guide, rate, challenges, social groups, competitions, getScores), in the forms they read.
 * - The server adds the notifications that its events imply (NotificationsContent's categories
 *   and types): a message from a supervisor, a challenge received or answered, a new post in a
 *   group the user is in, a comment on the user's post.
 * - Profile picture: profileUpload answers an upload_url on this server; a POST of the JPEG to it
 *   stores the picture (cropped to the requested x/y/width/height) and the profile's image_url
 *   then points at GET /images/<userId>.jpg.
 * - Times are ms; days are midnights in Europe/Copenhagen, as the app counts them.
 */
package com.weltenex.stub.webservice;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.imageio.ImageIO;

public class WebserviceStub {

	public static final String PATH = "/json";
	public static final String DATA_FILE_PROPERTY = "webservice.stub.data";
	public static final String DEFAULT_DATA_FILE = "stubs/webservice/data.json";

	private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

	private final HttpServer server;
	private final StubData data;
	private final AccountActions accounts;
	private final ContentActions content;
	private final UserDataActions userData;
	private final SocialActions social;

	private final Map<String, long[]> uploads = new HashMap<>();
	private final Map<Long, byte[]> images = new HashMap<>();
	private final Map<Long, Long> imageVersions = new HashMap<>();

	private WebserviceStub(int port, File dataFile) throws IOException {
		data = new StubData(dataFile);
		accounts = new AccountActions(data, this);
		content = new ContentActions(data);
		userData = new UserDataActions(data, content);
		social = new SocialActions(data);
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext(PATH, new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				handleJson(exchange);
			}
		});
		server.createContext("/upload/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				handleUpload(exchange);
			}
		});
		server.createContext("/images/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				handleImage(exchange);
			}
		});
		server.start();
	}

	/**
	 * Starts the server on 127.0.0.1 with the data file named by the system property
	 * webservice.stub.data, else stubs/webservice/data.json. Port 0 takes any free port.
	 */
	public static WebserviceStub start(int port) throws IOException {
		return start(port, new File(System.getProperty(DATA_FILE_PROPERTY, DEFAULT_DATA_FILE)));
	}

	public static WebserviceStub start(int port, File dataFile) throws IOException {
		return new WebserviceStub(port, dataFile);
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public String getBaseUrl() {
		return "http://127.0.0.1:" + getPort();
	}

	/** The webservice URL to point the app at. */
	public String getUrl() {
		return getBaseUrl() + PATH;
	}

	public void stop() {
		server.stop(0);
	}

	/** Starts the server on the port given as first argument (default 0), data file as optional second. */
	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
		WebserviceStub stub = args.length > 1 ? start(port, new File(args[1])) : start(port);
		System.out.println(stub.getUrl());
	}

	/* JSON endpoint */

	private void handleJson(HttpExchange exchange) throws IOException {
		if (!"POST".equals(exchange.getRequestMethod())) {
			send(exchange, 405, "text/plain", "POST only".getBytes(StandardCharsets.UTF_8));
			return;
		}
		JsonObject request;
		try {
			request = JsonParser.parseString(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8)).getAsJsonObject();
		} catch (RuntimeException e) {
			send(exchange, 400, "text/plain", "Body must be a JSON object".getBytes(StandardCharsets.UTF_8));
			return;
		}
		JsonObject answer;
		synchronized (this) {
			answer = answer(request);
		}
		send(exchange, 200, "application/json; charset=utf-8", GSON.toJson(answer).getBytes(StandardCharsets.UTF_8));
	}

	static JsonObject loginFailed() {
		JsonObject answer = new JsonObject();
		answer.addProperty("error_reason", "login_failed");
		return answer;
	}

	private JsonObject bulk(JsonObject request) {
		JsonObject answer = new JsonObject();
		if (Json.has(request, "deviceId")) {
			answer.add("deviceId", request.get("deviceId").deepCopy());
		}
		int index = 0;
		for (JsonElement e : Json.arr(request, "actions")) {
			String key = String.valueOf(index++);
			JsonObject single = Json.pick(request, "deviceId", "appVersion", "deviceName", "username", "password");
			if (e.isJsonObject()) {
				for (Map.Entry<String, JsonElement> param : e.getAsJsonObject().entrySet()) {
					single.add(param.getKey(), param.getValue().deepCopy());
				}
				key = Json.str(single, "response_key", key);
				single.remove("response_key");
			}
			answer.add(key, answer(single));
		}
		return answer;
	}

	private JsonObject answer(JsonObject request) {
		String action = Json.str(request, "action", "");
		switch (action) {
		case "bulk":
			return bulk(request);
		case "loginProfile":
			return accounts.loginProfile(request);
		case "validate":
			return accounts.validate(request);
		case "signupQuestions":
			return accounts.signupQuestions(request);
		case "signup":
			return accounts.signup(request);
		case "forgotPassword":
			return accounts.forgotPassword(request);
		default:
			break;
		}
		JsonObject user = data.authenticate(request);
		if (user == null) {
			return loginFailed();
		}
		switch (action) {
		case "loginProfiles":
			return accounts.loginProfiles(request, user);
		case "loginProfileUpdate":
			return accounts.loginProfileUpdate(request, user);
		case "updateUser":
			return accounts.updateUser(request, user);
		case "settings":
			return accounts.settings(request, user);
		case "profileUpload":
			return accounts.profileUpload(request, user);

		case "burnChoices":
			return content.burnChoices(user);
		case "listActivities2":
			return content.listActivities2(request, user);
		case "articlesExtended":
			return content.articles(request, user, true);
		case "articles":
			return content.articles(request, user, false);
		case "didYouKnow":
			return content.didYouKnow(user);
		case "goalDetails":
			return content.goalDetails(user);
		case "listVejledning":
			return content.listVejledning(request, user);
		case "getNews":
			return content.getNews(user);
		case "listQuizzes2":
			return content.listQuizzes2(request, user);
		case "getQuiz":
			return content.getQuiz(request, user);
		case "ratings":
			return content.ratings(request, user);
		case "recipes":
			return content.recipes(request, user);
		case "listRoutes":
			return content.listRoutes(request, user);
		case "listTests":
			return content.listTests(user);
		case "videos":
			return content.videos(user);
		case "listFoods":
			return content.listFoods(user);
		case "listExerciseGuide":
			return content.listExerciseGuide(user);
		case "rate":
			return content.rate(request, user);

		case "diaryUpdate":
			return userData.diaryUpdate(request, user);
		case "diaryList":
			return userData.diaryList(request, user);
		case "activitiesTakenUpdate":
			return userData.activitiesTakenUpdate(request, user);
		case "activitiesTakenList":
			return userData.activitiesTakenList(request, user);
		case "foodEatenUpdate":
			return userData.foodEatenUpdate(request, user);
		case "foodEatenList":
			return userData.foodEatenList(request, user);
		case "favorite":
			return userData.favorite(request, user);
		case "messageCreate":
			return userData.messageCreate(request, user);
		case "messageReply":
			return userData.messageReply(request, user);
		case "messageDelete":
			return userData.messageDelete(request, user);
		case "messageRead":
			return userData.messageRead(request, user);
		case "messagesListInbox":
			return userData.messagesList(user, true);
		case "messagesListSent":
			return userData.messagesList(user, false);
		case "reportMeasurements":
			return userData.reportMeasurements(request, user);
		case "listMeasurements":
			return userData.listMeasurements(request, user);
		case "reportWellbeing":
			return userData.reportWellbeing(request, user);
		case "listWellbeing":
			return userData.listWellbeing(request, user);
		case "listNotifications":
			return userData.listNotifications(request, user);
		case "notificationsRead":
			return userData.notificationsRead(request, user);
		case "getTask":
			return userData.getTask(user);
		case "reportTask":
			return userData.reportTask(request, user);
		case "uploadRoute":
			return userData.uploadRoute(request, user);
		case "reportQuizResult":
			return userData.reportQuizResult(request, user);
		case "listGoals":
			return userData.listGoals(user);
		case "goalCreate":
			return userData.goalCreate(request, user);
		case "goalUpdate":
			return userData.goalUpdate(request, user);
		case "goalDelete":
			return userData.goalDelete(request, user);
		case "smokingPatternUpdate":
			return userData.smokingPatternUpdate(request, user);
		case "smokingPatternList":
			return userData.smokingPatternList(request, user);

		case "socialChallenges":
			return social.socialChallenges(user);
		case "socialChallengeCreate":
			return social.socialChallengeCreate(request, user);
		case "socialChallengeUpdate":
			return social.socialChallengeUpdate(request, user);
		case "socialGroups":
			return social.socialGroups(user);
		case "socialTopics":
			return social.socialTopics(request, user);
		case "socialSendComment":
			return social.socialSendComment(request, user);
		case "socialJoinGroup":
			return social.socialJoinGroup(request, user);
		case "socialLeaveGroup":
			return social.socialLeaveGroup(request, user);
		case "socialCreateGroup":
			return social.socialCreateGroup(request, user);
		case "listCompetitions":
			return social.listCompetitions(user);
		case "competitionCreateTeam":
			return social.competitionCreateTeam(request, user);
		case "competitionJoinTeam":
			return social.competitionJoinTeam(request, user);
		case "competitionLeaveTeam":
			return social.competitionLeaveTeam(request, user);
		case "getScores":
			return social.getScores(user);
		default:
			JsonObject answer = Json.alert("Ukendt handling: " + action);
			answer.addProperty("error_reason", "unknown_action");
			return answer;
		}
	}

	/* profile pictures */

	synchronized String newUpload(long userId, int x, int y, int width, int height) {
		String token = UUID.randomUUID().toString().replace("-", "");
		uploads.put(token, new long[] { userId, x, y, width, height });
		return getBaseUrl() + "/upload/" + token;
	}

	synchronized void deleteImage(long userId) {
		images.remove(userId);
		imageVersions.remove(userId);
	}

	synchronized String imageUrl(JsonObject user) {
		long userId = StubData.id(user);
		if (images.containsKey(userId)) {
			return getBaseUrl() + "/images/" + userId + ".jpg?v=" + imageVersions.get(userId);
		}
		return Json.str(user, "image_url", "");
	}

	private void handleUpload(HttpExchange exchange) throws IOException {
		String token = exchange.getRequestURI().getPath().substring("/upload/".length());
		byte[] body = readAll(exchange.getRequestBody());
		long[] upload;
		synchronized (this) {
			upload = "POST".equals(exchange.getRequestMethod()) ? uploads.remove(token) : null;
		}
		if (upload == null || body.length == 0) {
			send(exchange, upload == null ? 404 : 400, "text/plain", "No upload".getBytes(StandardCharsets.UTF_8));
			return;
		}
		byte[] image = crop(body, (int) upload[1], (int) upload[2], (int) upload[3], (int) upload[4]);
		synchronized (this) {
			images.put(upload[0], image);
			imageVersions.put(upload[0], data.tick());
		}
		JsonObject answer = new JsonObject();
		answer.addProperty("success", true);
		send(exchange, 200, "application/json; charset=utf-8", GSON.toJson(answer).getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * The requested part of the picture, when it decodes and the part lies inside it and is
	 * smaller; else the picture as sent.
	 */
	private static byte[] crop(byte[] jpeg, int x, int y, int width, int height) {
		try {
			BufferedImage image = ImageIO.read(new ByteArrayInputStream(jpeg));
			if (image == null || x < 0 || y < 0 || x + width > image.getWidth() || y + height > image.getHeight()
					|| (width == image.getWidth() && height == image.getHeight())) {
				return jpeg;
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			if (!ImageIO.write(image.getSubimage(x, y, width, height), "jpg", out)) {
				return jpeg;
			}
			return out.toByteArray();
		} catch (IOException e) {
			return jpeg;
		}
	}

	private void handleImage(HttpExchange exchange) throws IOException {
		String name = exchange.getRequestURI().getPath().substring("/images/".length());
		byte[] image = null;
		if (name.endsWith(".jpg")) {
			try {
				synchronized (this) {
					image = images.get(Long.valueOf(name.substring(0, name.length() - 4)));
				}
			} catch (NumberFormatException e) {
				image = null;
			}
		}
		if (image == null) {
			send(exchange, 404, "text/plain", "No picture".getBytes(StandardCharsets.UTF_8));
			return;
		}
		send(exchange, 200, "image/jpeg", image);
	}

	/* HTTP */

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) > 0) {
			out.write(buffer, 0, n);
		}
		in.close();
		return out.toByteArray();
	}

	private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(status, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}
