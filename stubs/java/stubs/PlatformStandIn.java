/*
 * Keeps apps, tokens, users and codes only in memory for the life of the process and checks
 * nothing beyond map lookups. Every handled reply, errors and unknown paths included, goes out
 * with HTTP status 200 and a JSON body. A request that throws is closed with no reply.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

/**
 * Stand-in for the outside sign-in services that platform.DD, platform.QYWX and app.User_sixi call:
 * DingTalk's open API (gettoken, user/getuserinfo, user/get under the APIURL setting), the enterprise
 * WeChat proxy (.../QYWXProxy?action=..., envelope {success, message, data}) and the sixi user-info
 * endpoint (the url3 setting). Apps, users, codes and sixi tokens are registered by the run through
 * POST /admin/app, /admin/user, /admin/code; GET /admin/stats counts the calls per service.
 * Usage: java stubs.PlatformStandIn PORT [log]   (binds 127.0.0.1; PORT 0 picks a free one)
 */
public class PlatformStandIn {

	static final Map<String, JSONObject> apps = new ConcurrentHashMap<>(); // kind:key -> {secret, expires_in}
	static final Map<String, Long> tokens = new ConcurrentHashMap<>(); // kind:token -> expiry ms
	static final Map<String, JSONObject> users = new ConcurrentHashMap<>(); // kind:userid -> user
	static final Map<String, String> codes = new ConcurrentHashMap<>(); // kind:code -> userid (dd/qywx once, sixi token)
	static final Map<String, AtomicInteger> stats = new ConcurrentHashMap<>();
	static boolean log;

	public static void main(String[] args) throws Exception {
		log = args.length > 1 && args[1].equals("log");
		HttpServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
		System.out.println("READY " + s.getAddress().getPort());
	}

	public static HttpServer start(int port) throws Exception {
		HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		s.createContext("/", PlatformStandIn::handle);
		s.start();
		return s;
	}

	static void handle(HttpExchange ex) {
		try {
			String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			String path = ex.getRequestURI().getPath();
			JSONObject p = params(ex.getRequestURI().getRawQuery());
			String ctype = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
			if (body.trim().startsWith("{"))
				p = merge(p, new JSONObject(body));
			else if (ctype.contains("form-urlencoded"))
				p = merge(p, params(body));
			if (log)
				System.err.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " " + ex.getRequestHeaders().getFirst("Authorization") + " " + body);
			String auth = String.valueOf(ex.getRequestHeaders().getFirst("Authorization"));
			JSONObject ret;
			if (path.startsWith("/admin/"))
				ret = admin(path.substring(7), p);
			else if (path.endsWith("/QYWXProxy"))
				ret = qywx(p.getString("action", ""), p);
			else if (path.endsWith("/gettoken") || path.endsWith("/user/getuserinfo") || path.endsWith("/user/get"))
				ret = dd(path.substring(path.lastIndexOf('/') + 1), p);
			else if (path.contains("/sixi/"))
				ret = sixi(auth.replaceFirst("(?i)^bearer ", ""), path.endsWith("/flat"));
			else
				ret = new JSONObject().put("errcode", 404).put("errmsg", "no such api: " + path);
			byte[] out = ret.toString().getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
			ex.sendResponseHeaders(200, out.length);
			try (OutputStream os = ex.getResponseBody()) {
				os.write(out);
			}
		} catch (Exception e) {
			e.printStackTrace();
			ex.close();
		}
	}

	static JSONObject admin(String what, JSONObject p) {
		String kind = p.getString("platform", "");
		switch (what) {
		case "app":
			apps.put(kind + ":" + p.getString("key", ""), new JSONObject().put("secret", p.getString("secret", ""))
					.put("expires_in", p.getInt("expires_in", 7200)));
			return new JSONObject().put("success", true);
		case "user":
			JSONObject u = p.getJSONObject("user", new JSONObject());
			users.put(kind + ":" + u.getString(kind.equals("sixi") ? "sixiId" : "userid", ""), u);
			return new JSONObject().put("success", true);
		case "code":
			String code = p.getString("code", UUID.randomUUID().toString().replace("-", ""));
			codes.put(kind + ":" + code, p.getString("userid", ""));
			return new JSONObject().put("success", true).put("code", code);
		case "stats":
			JSONObject st = new JSONObject();
			stats.forEach((k, v) -> st.put(k, v.get()));
			return st;
		}
		return new JSONObject().put("success", false).put("message", "unknown admin call " + what);
	}

	/** A new token for a registered app whose secret matches, or null. */
	static JSONObject issueToken(String kind, String key, String secret) {
		JSONObject app = apps.get(kind + ":" + key);
		if (app == null || !app.getString("secret", "").equals(secret))
			return null;
		String t = UUID.randomUUID().toString().replace("-", "");
		int life = app.getInt("expires_in", 7200);
		tokens.put(kind + ":" + t, System.currentTimeMillis() + life * 1000L);
		return new JSONObject().put("errcode", 0).put("errmsg", "ok").put("access_token", t).put("expires_in", life);
	}

	static boolean tokenValid(String kind, String t) {
		Long exp = tokens.get(kind + ":" + t);
		return exp != null && exp > System.currentTimeMillis();
	}

	static JSONObject err(int code, String msg) {
		return new JSONObject().put("errcode", code).put("errmsg", msg);
	}

	static JSONObject dd(String api, JSONObject p) {
		count("dd." + api);
		if (api.equals("gettoken")) {
			JSONObject t = issueToken("dd", p.getString("appkey", ""), p.getString("appsecret", ""));
			return t != null ? t : err(40089, "不合法的appkey或appsecret");
		}
		if (!tokenValid("dd", p.getString("access_token", "")))
			return err(40014, "不合法的access_token");
		// Codes from /admin/code are removed on first use here, so a second exchange of the same
		// code gets 40078. The user/get call takes its userid straight from the request.
		String userid = api.equals("getuserinfo") ? codes.remove("dd:" + p.getString("code", "")) : p.getString("userid", "");
		if (userid == null)
			return err(40078, "不存在的临时授权码");
		JSONObject u = users.get("dd:" + userid);
		if (u == null)
			return err(60121, "找不到该用户");
		JSONObject r = err(0, "ok").put("userid", userid);
		return api.equals("getuserinfo") ? r.put("is_sys", false).put("sys_level", 0) : merge(r, u);
	}

	static JSONObject qywx(String action, JSONObject p) {
		count("qywx." + action);
		JSONObject data;
		if (action.equals("getAccessToken"))
			data = issueToken("qywx", p.getString("corpid", ""), p.getString("corpsecret", ""));
		else if (!tokenValid("qywx", p.getString("accessToken", "")))
			return fail("invalid access_token");
		else if (action.equals("getUserInfoWithCode")) {
			String userid = codes.remove("qywx:" + p.getString("code", ""));
			String ticket = UUID.randomUUID().toString().replace("-", "");
			if (userid != null)
				codes.put("qywx-ticket:" + ticket, userid);
			data = userid == null ? null : err(0, "ok").put("userid", userid).put("user_ticket", ticket);
		} else if (action.equals("getUserInfoWithUserTicket") || action.equals("getUserInfoWithOpenID")) {
			// The OpenID action treats the given openID as the userid itself.
			String userid = action.endsWith("OpenID") ? p.getString("openID", "") : codes.get("qywx-ticket:" + p.getString("user_ticket", ""));
			data = userid == null || !users.containsKey("qywx:" + userid) ? null : merge(err(0, "ok").put("userid", userid), users.get("qywx:" + userid));
		} else
			return fail("unknown action " + action);
		return data == null ? fail("invalid " + action + " argument") : new JSONObject().put("success", true).put("message", "").put("data", data);
	}

	static JSONObject fail(String msg) {
		return new JSONObject().put("success", false).put("message", msg);
	}

	static JSONObject sixi(String token, boolean flat) {
		count("sixi.userinfo");
		// Sixi tokens are plain code entries with no expiry: a token works until the process
		// stops.
		String sixiId = codes.get("sixi:" + token);
		JSONObject u = sixiId == null ? null : users.get("sixi:" + sixiId);
		if (u == null)
			return new JSONObject().put("code", 401).put("message", "token invalid");
		u = new JSONObject(u.toString());
		return flat ? u : new JSONObject().put("code", 200).put("message", "ok").put("data", u);
	}

	static void count(String k) {
		stats.computeIfAbsent(k, x -> new AtomicInteger()).incrementAndGet();
	}

	static JSONObject merge(JSONObject a, JSONObject b) {
		for (String k : b.keySet())
			a.put(k, b.opt(k));
		return a;
	}

	static JSONObject params(String q) throws Exception {
		JSONObject r = new JSONObject();
		if (q != null && !q.isEmpty())
			for (String kv : q.split("&")) {
				int i = kv.indexOf('=');
				if (i > 0)
					r.put(URLDecoder.decode(kv.substring(0, i), "UTF-8"), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
			}
		return r;
	}
}
