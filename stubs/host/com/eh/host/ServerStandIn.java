/*
 * Answers from one plain-HTTP server on localhost, with every row kept in memory. It serves the
 * requests meant for the app's server and, through Router, Google's geocoding and the photo
 * buckets. Routing runs under the class lock. While offline is set, every exchange is closed
 * without a response. reset() wipes all rows and photos and reloads the seed, so nothing lasts
 * between tests the way it would on the real services.
 */
package com.eh.host;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the app's own HTTP server, which can't be had, and for Google's geocoding and the
 * photo buckets (Router sends those hosts here). One small server on server_url's port with its
 * data in memory: the lists below, one JSONObject per row, ids from one counter. Times are
 * "yyyy-MM-dd HH:mm:ss"; every "*_time" goes out with a "*_timediff" of "-HH:MM:SS" (post time
 * minus now). Notification types: 0 comment, 1 like, 2 answer, 3 answer score, 4 best answer,
 * 5 paid question nearby; the receiver gains EXP[type]. What no call creates comes from seed.json.
 */
public class ServerStandIn {
	public static final int PORT = 8080;
	static final String SEED = "stubs/host/com/eh/host/seed.json";
	static final int[] EXP = { 1, 1, 0, 2, 10, 0 };
	static final Pattern TIME = Pattern.compile("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d");

	public static final List<JSONObject> users = new ArrayList<JSONObject>(), devices = new ArrayList<JSONObject>(),
			medals = new ArrayList<JSONObject>(), shares = new ArrayList<JSONObject>(),
			questions = new ArrayList<JSONObject>(), notifications = new ArrayList<JSONObject>(),
			locations = new ArrayList<JSONObject>(), feedback = new ArrayList<JSONObject>(),
			news = new ArrayList<JSONObject>(), places = new ArrayList<JSONObject>();
	public static final Map<String, byte[]> photos = new HashMap<String, byte[]>();
	public static JSONObject seed;
	static int seq;
	static HttpServer server;
	/** While true, every request is dropped unanswered, as when the device is offline. */
	public static volatile boolean offline;

	/**
	 * Starts the server and the Router. One server listens per JVM: one that another Robolectric
	 * sandbox started (with its own copy of this class and its data) is replaced.
	 */
	public static synchronized void start() throws Exception {
		HttpServer old = (HttpServer) System.getProperties().get(ServerStandIn.class.getName());
		if (server != null && server == old)
			return;
		Router.install();
		if (old != null)
			old.stop(0);
		server = HttpServer.create(new InetSocketAddress(PORT), 0);
		server.createContext("/", ServerStandIn::handle);
		server.start();
		System.getProperties().put(ServerStandIn.class.getName(), server);
		reset();
	}

	/** Clears every list and reloads the seed. */
	public static synchronized void reset() throws Exception {
		offline = false;
		for (List<JSONObject> l : lists())
			l.clear();
		photos.clear();
		seq = 100;
		seed = new JSONObject(new String(Files.readAllBytes(Paths.get(SEED)), StandardCharsets.UTF_8));
		add(news, seed.getJSONArray("news"));
		add(places, seed.getJSONArray("places"));
	}

	static List<List<JSONObject>> lists() {
		return Arrays.asList(users, devices, medals, shares, questions, notifications, locations, feedback, news, places);
	}

	static void handle(HttpExchange x) throws IOException {
		if (offline) {
			x.close();
			return;
		}
		int code = 200;
		byte[] body;
		String type = "application/json; charset=utf-8";
		try {
			String path = x.getRequestURI().getPath().substring(1);
			Object r;
			synchronized (ServerStandIn.class) {
				// A stored photo is served under its bare key, with either bucket prefix or with
				// none, and this lookup runs before any API route. A real S3 object exists only
				// under its own bucket and key.
				r = photos.get(path.replaceFirst("^(weather_bucket|example_bucket)/", ""));
				if (r == null)
					r = route(path, params(x));
			}
			if (r instanceof byte[]) {
				// Every stored photo goes out as image/jpeg, whatever was uploaded. S3 instead
				// returns the content type the object was stored with.
				type = "image/jpeg";
				body = (byte[]) r;
			} else if (r != null) {
				body = r.toString().getBytes(StandardCharsets.UTF_8);
			} else {
				code = 404;
				body = ("no such path: " + path).getBytes(StandardCharsets.UTF_8);
			}
		} catch (Exception e) {
			code = 500;
			body = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
		}
		x.getResponseHeaders().set("Content-Type", type);
		x.sendResponseHeaders(code, body.length);
		OutputStream out = x.getResponseBody();
		out.write(body);
		out.close();
	}

	/** Query and form fields; an uploaded file is stored in photos and its field holds the key. */
	static Map<String, String> params(HttpExchange x) throws IOException {
		Map<String, String> p = new HashMap<String, String>();
		form(p, x.getRequestURI().getRawQuery());
		InputStream in = x.getRequestBody();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0;)
			bytes.write(buf, 0, n);
		String ct = String.valueOf(x.getRequestHeaders().getFirst("Content-Type"));
		String body = new String(bytes.toByteArray(), StandardCharsets.ISO_8859_1);
		if (!ct.startsWith("multipart/form-data")) {
			form(p, body);
			return p;
		}
		for (String part : body.split(Pattern.quote("--" + ct.substring(ct.indexOf("boundary=") + 9)))) {
			int h = part.indexOf("\r\n\r\n");
			Matcher m = Pattern.compile("[; ]name=\"([^\"]*)\"").matcher(part);
			if (h < 0 || !m.find() || m.start() > h)
				continue;
			byte[] value = part.substring(h + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
			if (part.substring(0, h).contains("filename=")) {
				String key = "p" + (++seq) + ".jpg";
				photos.put(key, value);
				p.put(m.group(1), key);
			} else
				p.put(m.group(1), new String(value, StandardCharsets.UTF_8));
		}
		return p;
	}

	static void form(Map<String, String> p, String s) throws IOException {
		if (s != null && s.length() > 0)
			for (String kv : s.split("&")) {
				int i = kv.indexOf('=');
				if (i > 0)
					p.put(URLDecoder.decode(kv.substring(0, i), "UTF-8"), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
			}
	}

	static Object route(String path, Map<String, String> p) throws Exception {
		switch (path) {
		case "signup/signup_service":
			return signUp(p);
		case "signin/signin_service":
			return signIn(p);
		case "news/get_news":
			return res("ok", "", "share_list", out(news));
		case "maps/api/geocode/json":
			return geocode(p);
		}
		JSONObject me = find(devices, "howeatoken", p.get("howeatoken"));
		if (me == null)
			return path.contains("/") ? res("fail", "Please sign in again") : null;
		me = find(users, "user_id", me.get("user_id"));
		int id = me.getInt("user_id");
		JSONObject o;
		switch (path) {
		case "feedback/insert_feedback":
			feedback.add(new JSONObject().put("feedback_id", ++seq).put("user_id", id)
					.put("feedback_content", String.valueOf(p.get("feedback_content"))).put("feedback_time", now()));
			return res("ok", "Thanks for your feedback");
		case "user/update_device_token":
			o = find(devices, "howeatoken", p.get("howeatoken"));
			o.put("device_type", p.get("device_type")).put("device_token", p.get("device_token"));
			return res("ok", "Device token updated");
		case "user/get_one_user":
			return oneUser(p.get("user_id"));
		case "user/get_user_medal":
			return res("ok", "", "result", out(where(medals, "user_id", p.get("user_id"))));
		case "user/update_user_medal":
			if (where(where(medals, "user_id", id), "medal_id", p.get("user_medal")).isEmpty())
				return res("fail", "You do not hold this badge");
			me.put("user_medal", Integer.parseInt(p.get("user_medal")));
			return res("ok", "Badge changed");
		case "user/update_user_nickname":
			if (p.get("user_nickname") == null || p.get("user_nickname").trim().isEmpty())
				return res("fail", "The nickname is empty");
			me.put("user_nickname", p.get("user_nickname"));
			return res("ok", "Nickname changed");
		case "user/signout":
			devices.remove(find(devices, "howeatoken", p.get("howeatoken")));
			return res("ok", "Signed out");
		case "user/insert_location_log":
			locations.add(new JSONObject().put("location_log_id", ++seq).put("user_id", id)
					.put("location_latitude", num(p, "location_latitude"))
					.put("location_longitude", num(p, "location_longitude")).put("location_log_time", now()));
			return res("ok", "Location logged");
		case "user/get_latest_location":
			List<JSONObject> logs = where(locations, "user_id", p.get("user_id"));
			if (logs.isEmpty())
				return res("fail", "No location yet");
			return res("ok", "", "result", out(logs.subList(logs.size() - 1, logs.size())));
		case "user/get_notification_count":
			int count = 0;
			for (JSONObject n : where(notifications, "user_id_receiver", id))
				if (n.getInt("notification_is_record") == 0
						&& n.getString("notification_time").compareTo(p.get("notification_time") == null ? "" : p.get("notification_time")) > 0)
					count++;
			return res("ok", "", "count", count);
		case "user/get_notification_stream":
			return res("success", "", "result", out(page(where(notifications, "user_id_receiver", id),
					"notification_id", p.get("notification_id_max"), 25)));
		case "user/set_notification_is_record":
			o = find(where(notifications, "user_id_receiver", id), "notification_id", p.get("notification_id"));
			if (o == null)
				return res("fail", "No such notification");
			o.put("notification_is_record", Integer.parseInt(p.get("notification_is_record")));
			return res("ok", "Notification recorded");
		case "share/get_share":
			if (p.get("user_id") != null)
				return res("success", "", "result", out(page(where(shares, "user_id", p.get("user_id")), "share_id", null, 0)));
			return res("success", "", "result", out(page(inBox(shares, "share", p), "share_id", null, 0)));
		case "share/get_share_stream":
			return res("success", "", "result", out(page(shares, "share_id", p.get("share_id_max"),
					p.get("share_count") == null ? 25 : Integer.parseInt(p.get("share_count")))));
		case "share/get_specific_shares":
			return res("success", "", "result", out(byIds(shares, "share_id", p.get("share_id_json"))));
		case "share/insert_share":
			o = new JSONObject().put("share_id", ++seq).put("user_id", id).put("share_time", now())
					.put("share_weather_type", Integer.parseInt(p.get("share_weather_type")))
					.put("share_content", String.valueOf(p.get("share_content")))
					.put("share_photo_url", p.containsKey("theFile") ? p.get("theFile") : "")
					.put("share_latitude", num(p, "share_latitude")).put("share_longitude", num(p, "share_longitude"))
					.put("share_likes", new JSONArray()).put("share_comment", new JSONArray());
			shares.add(o);
			return res("ok", "Share posted", "share_id", o.get("share_id"), "share_photo_url", o.get("share_photo_url"));
		}
		if (path.startsWith("share/insert_share_") || path.equals("share/delete_share_likes")
				|| path.equals("share/delete_share")) {
			o = find(shares, "share_id", p.get("share_id"));
			if (o == null)
				return res("fail", "No such share");
			return share(path, o, me, p);
		}
		return question(path, me, p);
	}

	static Object share(String path, JSONObject s, JSONObject me, Map<String, String> p) throws JSONException {
		int id = me.getInt("user_id");
		JSONArray likes = s.getJSONArray("share_likes");
		switch (path) {
		case "share/insert_share_likes":
			if (where(likes, "user_id", id).isEmpty()) {
				likes.put(new JSONObject().put("share_likes_id", ++seq).put("share_id", s.get("share_id")).put("user_id", id));
				notify(s.getInt("user_id"), id, 1, s);
			}
			return res("success", "Liked");
		case "share/delete_share_likes":
			for (int i = likes.length() - 1; i >= 0; i--)
				if (likes.getJSONObject(i).getInt("user_id") == id)
					likes.remove(i);
			return res("success", "Like removed");
		case "share/insert_share_comment":
			JSONObject c = new JSONObject().put("share_comment_id", ++seq).put("share_id", s.get("share_id"))
					.put("user_id", id).put("share_comment_content", String.valueOf(p.get("share_comment_content")))
					.put("share_comment_time", now());
			s.getJSONArray("share_comment").put(c);
			notify(s.getInt("user_id"), id, 0, s);
			return res("success", "Comment posted", "share_comment_id", c.get("share_comment_id"),
					"share_comment_time", c.get("share_comment_time"));
		case "share/delete_share":
			if (s.getInt("user_id") != id)
				return res("fail", "Only its owner deletes a share");
			shares.remove(s);
			return res("success", "Share deleted");
		}
		return null;
	}

	static Object question(String path, JSONObject me, Map<String, String> p) throws JSONException {
		int id = me.getInt("user_id");
		switch (path) {
		case "question/get_question":
			if (p.get("question_id") != null)
				return res("ok", "", "result", out(where(questions, "question_id", p.get("question_id"))));
			return res("ok", "", "result", out(page(inBox(questions, "question", p), "question_id", null, 0)));
		case "question/get_specific_questions":
			return res("success", "", "result", out(byIds(questions, "question_id", p.get("question_id_json"))));
		case "question/get_user_around_question":
			return res("ok", "", "result", out(around(p, id)));
		case "question/insert_question":
			boolean pay = "1".equals(p.get("is_pay"));
			if (pay && me.getInt("user_money") < 1)
				return res("fail", "Not enough coins");
			JSONObject q = new JSONObject().put("question_id", ++seq).put("user_id", id).put("question_time", now())
					.put("question_content", String.valueOf(p.get("question_content")))
					.put("question_reward", Integer.parseInt(p.get("question_reward")))
					.put("question_time_left", num(p, "question_time_left"))
					.put("question_is_photo_needed", Integer.parseInt(p.get("question_is_photo_needed")))
					.put("question_latitude", num(p, "question_latitude"))
					.put("question_longitude", num(p, "question_longitude"))
					.put("question_distance_limited", num(p, "question_distance_limited"))
					.put("answer", new JSONArray());
			questions.add(q);
			if (pay) {
				me.put("user_money", me.getInt("user_money") - 1);
				for (JSONObject l : around(p, id))
					notify(l.getInt("user_id"), id, 5, q);
			}
			return res("ok", "Question posted", "question_id", q.get("question_id"));
		case "question/insert_answer":
			q = find(questions, "question_id", p.get("question_id"));
			if (q == null)
				return res("fail", "No such question");
			if (q.getInt("question_is_photo_needed") == 1 && !p.containsKey("theFile"))
				return res("fail", "This question needs a photo");
			JSONObject a = new JSONObject().put("answer_id", ++seq).put("user_id", id).put("answer_time", now())
					.put("answer_content", String.valueOf(p.get("answer_content")))
					.put("answer_photo_url", p.containsKey("theFile") ? p.get("theFile") : "")
					.put("answer_latitude", num(p, "answer_latitude")).put("answer_longitude", num(p, "answer_longitude"))
					.put("answer_score", 0).put("question_id", q.get("question_id")).put("is_best_answer", 0)
					.put("answer_scores", new JSONArray());
			q.getJSONArray("answer").put(a);
			notify(q.getInt("user_id"), id, 2, q);
			return res("ok", "Answer posted", "answer_id", a.get("answer_id"), "answer_photo_url", a.get("answer_photo_url"));
		}
		JSONObject a = null, q = null;
		for (JSONObject x : questions)
			if ((a = find(x.getJSONArray("answer"), "answer_id", p.get("answer_id"))) != null) {
				q = x;
				break;
			}
		if (a == null)
			return res("fail", "No such answer");
		switch (path) {
		case "question/insert_answer_scores":
			JSONArray scores = a.getJSONArray("answer_scores");
			boolean scored = !where(scores, "user_id", id).isEmpty();
			if ("1".equals(p.get("scores")) && !scored) {
				scores.put(new JSONObject().put("answer_scores_id", ++seq).put("scores", 1)
						.put("answer_id", a.get("answer_id")).put("user_id", id));
				a.put("answer_score", a.getInt("answer_score") + 1);
				notify(a.getInt("user_id"), id, 3, q);
			} else if ("-1".equals(p.get("scores")) && scored) {
				for (int i = scores.length() - 1; i >= 0; i--)
					if (scores.getJSONObject(i).getInt("user_id") == id)
						scores.remove(i);
				a.put("answer_score", a.getInt("answer_score") - 1);
			}
			return res("ok", "Score saved");
		case "question/set_best_answer":
			if (q.getInt("user_id") != id)
				return res("fail", "Only the asker picks the best answer");
			if (!where(q.getJSONArray("answer"), "is_best_answer", 1).isEmpty())
				return res("fail", "The best answer is already chosen");
			a.put("is_best_answer", 1);
			notify(a.getInt("user_id"), id, 4, q);
			return res("ok", "Best answer chosen");
		}
		return null;
	}

	static JSONObject signUp(Map<String, String> p) throws JSONException {
		if (find(users, "share_email", p.get("user_email").trim().toLowerCase()) != null)
			return res("fail", "This email is already registered");
		JSONObject u = new JSONObject().put("user_id", ++seq).put("share_email", p.get("user_email").trim().toLowerCase())
				.put("user_password", p.get("user_password")).put("user_nickname", p.get("user_nickname"))
				.put("user_exp", 0).put("user_status", 0)
				.put("user_money", seed.getJSONObject("new_user").getInt("user_money"));
		JSONArray badges = seed.getJSONObject("new_user").getJSONArray("medals");
		for (int i = 0; i < badges.length(); i++)
			medals.add(new JSONObject().put("user_medal_id", ++seq).put("medal_id", badges.getInt(i)).put("user_id", u.get("user_id")));
		u.put("user_medal", badges.optInt(0));
		users.add(u);
		return signIn(p);
	}

	static JSONObject signIn(Map<String, String> p) throws JSONException {
		JSONObject u = find(users, "share_email", p.get("user_email").trim().toLowerCase());
		if (u == null)
			return res("fail", "No account with this email");
		if (!u.getString("user_password").equals(p.get("user_password")))
			return res("fail", "Wrong password");
		JSONObject d = new JSONObject().put("device_id", ++seq).put("user_id", u.get("user_id"))
				.put("howeatoken", UUID.randomUUID().toString()).put("device_type", p.get("device_type"));
		devices.add(d);
		return res("ok", "Welcome", "user_id", u.get("user_id"), "howeatoken", d.get("howeatoken"),
				"device_id", d.get("device_id"), "user_nickname", u.get("user_nickname"));
	}

	static JSONObject oneUser(String userId) throws JSONException {
		JSONObject u = find(users, "user_id", userId);
		if (u == null)
			return res("fail", "No such user");
		int answers = 0, rank = 1;
		for (JSONObject q : questions)
			answers += where(q.getJSONArray("answer"), "user_id", userId).size();
		for (JSONObject o : users)
			if (o.getInt("user_exp") > u.getInt("user_exp"))
				rank++;
		return res("ok", "", "user_answer_count", answers, "user_rank", rank,
				"user_share_count", where(shares, "user_id", userId).size(), "userdata", out(new JSONArray().put(u)));
	}

	/**
	 * Google's Geocoding API resolves any address or coordinate worldwide and refuses requests
	 * without a valid key. This method ignores the key and every field except address and latlng.
	 * It forward-matches only seeded places whose name contains the address, or whose locality the
	 * address contains. The only statuses it gives are OK and ZERO_RESULTS.
	 */
	static JSONObject geocode(Map<String, String> p) throws JSONException {
		JSONArray r = new JSONArray();
		String address = p.get("address");
		JSONObject best = null;
		for (JSONObject pl : places) {
			if (address != null && (pl.getString("name").toLowerCase().contains(address.trim().toLowerCase())
					|| address.toLowerCase().contains(pl.getString("locality").toLowerCase())))
				r.put(place(pl));
			if (address == null && (best == null || distance(pl, p.get("latlng")) < distance(best, p.get("latlng"))))
				best = pl;
		}
		// A reverse lookup yields at most the single nearest seeded place, and nothing beyond 50
		// km. Google returns several results for a point, at different levels of detail.
		if (best != null && distance(best, p.get("latlng")) <= 50000) // a reverse lookup reaches 50 km
			r.put(place(best));
		return new JSONObject().put("status", r.length() > 0 ? "OK" : "ZERO_RESULTS").put("results", r);
	}

	static JSONObject place(JSONObject pl) throws JSONException {
		// Each result carries only formatted_address, geometry.location and a single locality
		// component. Google's results hold more fields, such as place_id and a full list of
		// address components.
		return new JSONObject().put("formatted_address", pl.get("name"))
				.put("geometry", new JSONObject().put("location", new JSONObject().put("lat", pl.get("lat")).put("lng", pl.get("lng"))))
				.put("address_components", new JSONArray().put(new JSONObject().put("long_name", pl.get("locality"))
						.put("short_name", pl.get("locality")).put("types", new JSONArray().put("locality").put("political"))));
	}

	static double distance(JSONObject pl, String latlng) throws JSONException {
		String[] ll = latlng.split(",");
		return meters(pl.getDouble("lat"), pl.getDouble("lng"), Double.parseDouble(ll[0]), Double.parseDouble(ll[1]));
	}

	static double meters(double lat1, double lng1, double lat2, double lng2) {
		double a = Math.pow(Math.sin(Math.toRadians(lat2 - lat1) / 2), 2) + Math.cos(Math.toRadians(lat1))
				* Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(Math.toRadians(lng2 - lng1) / 2), 2);
		return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	/** The latest location of each other user, logged within the time window and the distance of the place. */
	static List<JSONObject> around(Map<String, String> p, int me) throws JSONException {
		List<JSONObject> r = new ArrayList<JSONObject>();
		String since = since(p.get("question_notification_time"));
		for (JSONObject u : users) {
			List<JSONObject> logs = where(locations, "user_id", u.get("user_id"));
			if (u.getInt("user_id") == me || logs.isEmpty())
				continue;
			JSONObject l = logs.get(logs.size() - 1);
			if (l.getString("location_log_time").compareTo(since) >= 0
					&& meters(l.getDouble("location_latitude"), l.getDouble("location_longitude"),
							num(p, "question_latitude"), num(p, "question_longitude")) <= num(p, "question_distance_limited"))
				r.add(l);
		}
		return r;
	}

	/** Rows inside the box (kind_latitude_min/max, kind_longitude_min/max) posted within the window kind_time. */
	static List<JSONObject> inBox(List<JSONObject> l, String kind, Map<String, String> p) throws JSONException {
		List<JSONObject> r = new ArrayList<JSONObject>();
		String since = since(p.get(kind + "_time"));
		for (JSONObject o : l) {
			double lat = o.getDouble(kind + "_latitude"), lng = o.getDouble(kind + "_longitude");
			if (lat >= num(p, kind + "_latitude_min") && lat <= num(p, kind + "_latitude_max")
					&& lng >= num(p, kind + "_longitude_min") && lng <= num(p, kind + "_longitude_max")
					&& o.getString(kind + "_time").compareTo(since) >= 0)
				r.add(o);
		}
		return r;
	}

	/** Newest first, ids below max (when given), at most count rows (0: all). */
	static JSONArray page(List<JSONObject> l, String key, String max, int count) throws JSONException {
		JSONArray r = new JSONArray();
		for (int i = l.size() - 1; i >= 0 && (count == 0 || r.length() < count); i--)
			if (max == null || l.get(i).getInt(key) < Integer.parseInt(max))
				r.put(l.get(i));
		return r;
	}

	/** Rows named in a JSON array like [{"share_id":3},...], in its order. */
	static JSONArray byIds(List<JSONObject> l, String key, String json) throws JSONException {
		JSONArray ids = new JSONArray(json), r = new JSONArray();
		for (int i = 0; i < ids.length(); i++) {
			JSONObject o = find(l, key, ids.getJSONObject(i).get(key));
			if (o != null)
				r.put(o);
		}
		return r;
	}

	static void notify(int receiver, int sender, int type, JSONObject post) throws JSONException {
		if (receiver == sender)
			return;
		boolean share = post.has("share_id");
		JSONObject u = find(users, "user_id", receiver);
		u.put("user_exp", u.getInt("user_exp") + EXP[type]);
		notifications.add(new JSONObject().put("notification_id", ++seq).put("user_id_sender", sender)
				.put("user_id_receiver", receiver).put("post_id", share ? post.get("share_id") : post.get("question_id"))
				.put("notification_share_photo_url", share ? post.get("share_photo_url") : "")
				.put("notification_share_weather_type", share ? post.get("share_weather_type") : -1)
				.put("notification_is_record", 0).put("notification_type", type).put("notification_time", now()));
	}

	/**
	 * A copy for the client: nicknames and medals joined in by user id, a "*_timediff" beside each
	 * "*_time", no passwords.
	 */
	static Object out(Object o) throws JSONException {
		if (o instanceof List)
			o = new JSONArray((List<?>) o);
		if (o instanceof JSONArray) {
			JSONArray r = new JSONArray();
			for (int i = 0; i < ((JSONArray) o).length(); i++)
				r.put(out(((JSONArray) o).get(i)));
			return r;
		}
		if (!(o instanceof JSONObject))
			return o;
		JSONObject s = (JSONObject) o, r = new JSONObject();
		for (Iterator<String> i = s.keys(); i.hasNext();) {
			String k = i.next();
			Object v = s.get(k);
			if (!k.equals("user_password"))
				r.put(k, out(v));
			if (k.endsWith("_time") && v instanceof String && TIME.matcher((String) v).matches())
				r.put(k + "diff", timediff((String) v));
		}
		JSONObject u = find(users, "user_id", s.opt("user_id"));
		if (u != null)
			r.put("user_nickname", u.get("user_nickname")).put("user_medal", u.get("user_medal"));
		u = find(users, "user_id", s.opt("user_id_sender"));
		if (u != null)
			r.put("sender_user_nickname", u.get("user_nickname"));
		return r;
	}

	static JSONObject res(String status, String msg, Object... kv) throws JSONException {
		JSONObject r = new JSONObject().put("status", status).put("msg", msg);
		for (int i = 0; i < kv.length; i += 2)
			r.put((String) kv[i], kv[i + 1]);
		return r;
	}

	static JSONObject find(Object l, String key, Object value) {
		List<JSONObject> r = where(l, key, value);
		return r.isEmpty() ? null : r.get(0);
	}

	static List<JSONObject> where(Object l, String key, Object value) {
		List<JSONObject> r = new ArrayList<JSONObject>();
		JSONArray a = l instanceof JSONArray ? (JSONArray) l : new JSONArray((List<?>) l);
		for (int i = 0; i < a.length(); i++)
			if (String.valueOf(a.optJSONObject(i).opt(key)).equals(String.valueOf(value)))
				r.add(a.optJSONObject(i));
		return r;
	}

	static void add(List<JSONObject> l, JSONArray a) throws JSONException {
		for (int i = 0; i < a.length(); i++)
			l.add(a.getJSONObject(i));
	}

	static double num(Map<String, String> p, String key) {
		return Double.parseDouble(p.get(key));
	}

	static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	/** The start of a window like "-12 hours -30 minutes" or "- 24 hours - 0 minutes"; "" (no limit) when absent. */
	static String since(String window) {
		Matcher m = Pattern.compile("(\\d+)\\s*hours?\\D*(\\d+)\\s*minutes?").matcher(String.valueOf(window));
		if (!m.find())
			return "";
		long ms = (Long.parseLong(m.group(1)) * 60 + Long.parseLong(m.group(2))) * 60000;
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() - ms));
	}

	static String timediff(String time) {
		try {
			long s = (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(time).getTime() - System.currentTimeMillis()) / 1000;
			return String.format("%s%02d:%02d:%02d", s > 0 ? "" : "-", Math.abs(s) / 3600, Math.abs(s) / 60 % 60, Math.abs(s) % 60);
		} catch (ParseException e) {
			return "0";
		}
	}
}
