package platformtest;

import static org.junit.jupiter.api.Assertions.*;
import static org.mockito.Mockito.*;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Map;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import app.User;
import app.User_sixi;
import config.CacheConfig;
import platform.DD;
import platform.IPlatformLogin;
import platform.QYWX;
import platform.WX;
import stubs.PlatformStandIn;
import testutil.TestServer;
import util.AppCache;
import util.DBF;
import util.FF;

/** Platform logins (DD, QYWX, WX, sixi) against stubs.PlatformStandIn. */
class PlatformLoginTest {

	static String sb;

	/** Records the user row the platform hands on. */
	static class Rec implements IPlatformLogin {
		/**
		 * Stays null until a login reaches the callback. Tests assert null to show that a refused
		 * login never called it.
		 */
		JSONObject got;

		public JSONObject login(JSONObject u, HttpServletRequest q, HttpServletResponse r, String server, String url) {
			got = u;
			// Echoes the url back as backToURL, so tests can check the redirect target the
			// platform passed on.
			return new JSONObject().put("success", true).put("backToURL", url);
		}
	}

	/**
	 * Binds arguments in order from index 1. Returns the first column of the first row for a
	 * query, and null for an update (execute returns false) or an empty result. The connection
	 * goes back through releaseConnection in finally rather than being closed.
	 */
	static String sql(String q, Object... v) throws Exception {
		Connection con = DBF.getInstance().getConnection();
		try (PreparedStatement ps = con.prepareStatement(q)) {
			for (int i = 0; i < v.length; i++)
				ps.setObject(i + 1, v[i]);
			if (!ps.execute())
				return null;
			try (ResultSet rs = ps.getResultSet()) {
				return rs.next() ? rs.getString(1) : null;
			}
		} finally {
			DBF.getInstance().releaseConnection(con);
		}
	}

	/** The app_config node pid/name, made or given the value. */
	static String node(String pid, String name, String value) throws Exception {
		// Upserts by (pid, name). New rows get an id "h" plus a UUID, so down() removes them.
		// Existing rows keep their id and only have their value overwritten, so repeated setup
		// reuses the same nodes.
		String id = sql("select id from app_config where pid=? and name=?", pid, name);
		if (id == null)
			sql("insert into app_config(id,pid,name,value) values(?,?,?,?)", id = "h" + UUID.randomUUID(), pid, name, value);
		else
			sql("update app_config set value=? where id=?", value, id);
		return id;
	}

	static void platform(String p, Object... kv) throws Exception {
		// The platform node hangs under a root-level node, and each key/value pair becomes a child
		// of it. kv alternates name and value, and values are turned into text; for example,
		// ("h_dd", "dd_autoregist", "true") sets one child.
		String id = node(node("0", "第三方平台", ""), p, "");
		for (int i = 0; i < kv.length; i += 2)
			node(id, (String) kv[i], "" + kv[i + 1]);
	}

	static JSONObject admin(String what, String platform, Object... kv) throws Exception {
		JSONObject p = new JSONObject().put("platform", platform);
		for (int i = 0; i < kv.length; i += 2)
			p.put((String) kv[i], kv[i + 1]);
		return new JSONObject(TestServer.http("POST", sb + "/admin/" + what, null, p.toString()).body);
	}

	/**
	 * Registers the user under "sixiId" for sixi and "userid" otherwise, then asks for a code for
	 * that id; returns "" if none is given. For sixi the code later serves as the access_token.
	 */
	static String user(String platform, String id, String mobile) throws Exception {
		admin("user", platform, "user", new JSONObject().put(platform.equals("sixi") ? "sixiId" : "userid", id)
				.put("name", "N" + id).put("userName", "N" + id).put("mobile", mobile).put("avatar", ""));
		return admin("code", platform, "userid", id).getString("code", "");
	}

	/**
	 * Only the listed parameters are stubbed; Mockito returns null for the rest. The fixed URL and
	 * query "x=1" make the authorize redirect predictable, and the QYWX test expects them
	 * URL-encoded.
	 */
	static HttpServletRequest req(Map<String, String> p) {
		HttpServletRequest r = mock(HttpServletRequest.class);
		p.forEach((k, v) -> when(r.getParameter(k)).thenReturn(v));
		when(r.getRequestURL()).thenReturn(new StringBuffer("http://127.0.0.1/login"));
		when(r.getQueryString()).thenReturn("x=1");
		return r;
	}

	@BeforeAll
	static void up() throws Exception {
		TestServer.start();
		sb = "http://127.0.0.1:" + PlatformStandIn.start(0).getAddress().getPort();
		// Clears leftovers of earlier runs: the test users' id range, and map rows whose platform
		// starts with a literal "h_" (the underscore is escaped).
		sql("delete from app_user where id between 91000 and 91999");
		sql("delete from app_user_map where platform like 'h\\_%'");
		// Row i gets id 91000+i, mobile "1390009100"+i (for example 13900091001 for i=1) and code
		// "sixi-h-"+i. Only i=2 is frozen.
		for (int i = 1; i <= 5; i++)
			sql("insert into app_user(id,name,showname,password,salt,mobile,code,freezed) values(?,?,?,?,?,?,?,?)", 91000 + i,
					"hu" + i, "HU" + i, "pw", "salt", "1390009100" + i, "sixi-h-" + i, i == 2 ? 1 : 0);
		platform("h_dd", "dd_appkey", "ddk", "dd_secret", "dds", "dd_agentid", "7", "APIURL", sb + "/dd");
		platform("h_qywx", "qywx_corpid", "corpH", "qywx_secret", "qys", "qywx_agentid", "1000002", "qywx_useproxy", "true",
				"qywx_proxyaddress", sb + "/qy");
		platform("h_wx", "wx_appid", "wxH", "wx_secret", "wxs");
		String login = node("0", "登录管理", "");
		node(login, "登录绑定", "true");
		String check = node(login, "使用定制登录校验", "");
		node(check, "url3", sb + "/sixi/user");
		node(check, "url1", sb + "/sixi/user/flat");
		node(check, "timeoutsecond", "60");
		// Reloads so the platform classes read the new nodes when their instances are first
		// requested.
		CacheConfig.reloadConfig();
		admin("app", "dd", "key", "ddk", "secret", "dds");
		admin("app", "qywx", "key", "corpH", "secret", "qys", "expires_in", 101);
	}

	@AfterAll
	static void down() throws Exception {
		// Removes only rows created here with an "h" id; pre-existing nodes that node() merely
		// updated stay.
		sql("delete from app_config where id like 'h%'");
		CacheConfig.reloadConfig();
	}

	@Test
	void ddLoginLinksByMobileThenByMapAndReusesToken() throws Exception {
		// The first login links ddu1 to 91001 by its mobile number. The password and salt are
		// blank in the row passed to the callback, and a map row is written. The second login uses
		// a different mobile, so only the map row can still resolve 91001.
		DD dd = DD.getInstance("h_dd");
		Rec rec = new Rec();
		JSONObject p = new JSONObject().put("ddCode", user("dd", "ddu1", "13900091001")).put("backToURL", "/home");
		JSONObject r = dd.login(p, null, null, rec);
		assertEquals("/home", r.getString("backToURL", ""), r.toString());
		assertEquals(91001, rec.got.getInt("id", 0));
		assertEquals("", rec.got.getString("password", "") + rec.got.getString("salt", ""));
		assertEquals("91001", sql("select userid from app_user_map where platform='h_dd' and type='dd' and openid='ddu1'"));
		// the mobile changes at DingTalk: the map row still links the user
		rec.got = null;
		dd.login(new JSONObject().put("ddCode", user("dd", "ddu1", "13999999999")), null, null, rec);
		assertEquals(91001, rec.got.getInt("id", 0));
		assertEquals(dd.getAccessToken(), dd.getAccessToken());
		assertEquals(1, admin("stats", "").getInt("dd.gettoken", 0));
		// User 91003 has no h_dd map row, so sending a message returns the text for a user who has
		// not logged in there.
		assertTrue(dd.sendMessage(91003, "hi", "h_dd").contains("尚未登录过"));
	}

	@Test
	void ddRefusesFrozenUnknownAndFailedRegistration() throws Exception {
		DD dd = DD.getInstance("h_dd");
		Rec rec = new Rec();
		// ddu2's mobile matches frozen user 91002.
		JSONObject r = dd.login(new JSONObject().put("ddCode", user("dd", "ddu2", "13900091002")), null, null, rec);
		assertEquals("用户已被冻结，请联系管理员", r.getString("message", ""));
		// 13900091009 matches no app_user row, so the login fails with the register-first message.
		// With dd_autoregist on, the app attempts registration, which fails here. The setting is
		// switched off right after so other tests see the default.
		r = dd.login(new JSONObject().put("ddCode", user("dd", "ddu9", "13900091009")), null, null, rec);
		assertTrue(r.getString("message", "").startsWith("请联系管理员为您注册用户"), r.toString());
		platform("h_dd", "dd_autoregist", "true");
		r = dd.login(new JSONObject().put("ddCode", user("dd", "ddu9", "13900091009")), null, null, rec);
		platform("h_dd", "dd_autoregist", "false");
		assertTrue(r.getString("message", "").startsWith("注册用户失败"), r.toString());
		r = dd.login(new JSONObject().put("ddCode", "used-or-unknown"), null, null, rec);
		assertFalse(r.getBoolean("success", true));
		assertNull(rec.got);
	}

	@Test
	void qywxAuthorizeThenLoginThroughProxy() throws Exception {
		QYWX q = QYWX.getInstance("h_qywx");
		Rec rec = new Rec();
		// With no code parameter the login answers with an authorize redirect. It carries appid
		// corpH and the encoded request URL plus query as redirect_uri.
		JSONObject r = q.login(req(Map.of()), null, rec);
		assertTrue(r.getString("backToURL", "").contains("appid=corpH&redirect_uri=http%3A%2F%2F127.0.0.1%2Flogin%3Fx%3D1"), r.toString());
		String code = user("qywx", "qyu3", "13900091003");
		// With a code, the user is fetched through the proxy address and linked to 91003 by
		// mobile.
		r = q.login(req(Map.of("code", code, "state", "state", "backToURL", "/q")), null, rec);
		assertEquals("/q", r.getString("backToURL", ""), r.toString());
		assertEquals(91003, rec.got.getInt("id", 0));
		assertEquals("91003", sql("select userid from app_user_map where platform='h_qywx' and type='qywx' and openid='qyu3'"));
	}

	@Test
	void qywxTokenReusedUntilItsExpiry() throws Exception {
		QYWX q = QYWX.getInstance("h_qywx");
		String t = q.getAccessToken();
		assertEquals(t, q.getAccessToken());
		Thread.sleep(1100);
		assertNotEquals(t, q.getAccessToken());
	}

	@Test
	void wxAuthorizeThenMobileBindingWithSmsCode() throws Exception {
		WX wx = WX.getInstance("h_wx");
		Rec rec = new Rec();
		// Without parameters the WX login answers with an authorize redirect carrying appid wxH.
		assertTrue(wx.login(req(Map.of()), null, rec).getString("backToURL", "").contains("appid=wxH&"));
		// info carries the openid and backToURL encrypted with FF.encryptString. The SMS code 4321
		// is stored in AppCache for this mobile.
		String info = FF.encryptString(new JSONObject().put("openid", "wxo4").put("nickname", "n4").put("backToURL", "/w").toString());
		AppCache.setCache("SMS:wx:code:13900091004", "4321");
		// A wrong code and an empty code are both refused before the callback, as the null check
		// below confirms.
		JSONObject r = wx.login(req(Map.of("mobile", "13900091004", "info", info, "smscode", "1234")), null, rec);
		assertEquals("验证码错误", r.getString("message", ""));
		r = wx.login(req(Map.of("mobile", "13900091004", "info", info, "smscode", "")), null, rec);
		assertEquals("请输入验证码", r.getString("message", ""));
		assertNull(rec.got);
		// The right code links the openid to 91004 in app_user and app_user_map, and removes the
		// cached SMS code.
		r = wx.login(req(Map.of("mobile", "13900091004", "info", info, "smscode", "4321")), null, rec);
		assertEquals("/w", r.getString("backToURL", ""), r.toString());
		assertEquals(91004, rec.got.getInt("id", 0));
		assertEquals("wxo4", sql("select wxopenid from app_user where id=91004"));
		assertEquals("91004", sql("select userid from app_user_map where platform='h_wx' and type='wx' and openid='wxo4'"));
		assertEquals("", AppCache.getCache("SMS:wx:code:13900091004", ""));
	}

	@Test
	void sixiUserFromTokenCachedAndBound() throws Exception {
		String token = user("sixi", "sixi-h-5", "1");
		User u = User_sixi.getUserFromSiXi(new JSONObject().put("access_token", token).put("lastloginclientcode", "pc5"));
		assertEquals(91005, u.getId());
		// The call count stays the same across a second lookup with the same token, showing the
		// user comes from a cache.
		int calls = admin("stats", "").getInt("sixi.userinfo", 0);
		assertEquals(91005, User_sixi.getUserFromSiXi(new JSONObject().put("access_token", token)).getId());
		assertEquals(calls, admin("stats", "").getInt("sixi.userinfo", 0));
		assertEquals("pc5", sql("select lastloginclientcode from app_user where id=91005"));
		String flat = user("sixi", "sixi-h-3", "1");
		// userInfoURL "url1" selects the other configured endpoint. An unknown token yields the
		// shared User.unLoginedUser instance.
		assertEquals(91003, User_sixi.getUserFromSiXi(new JSONObject().put("access_token", flat).put("userInfoURL", "url1")).getId());
		assertSame(User.unLoginedUser, User_sixi.getUserFromSiXi(new JSONObject().put("access_token", "nobody")));
	}
}
