/*
 * Drives the login checks, the SSO login callback, the URL filter and share links through the
 * shared embedded server. Setup writes two JSPs into a folder of the web root. One of them
 * dispatches on its m parameter to a login-check variant and prints OK or NO, unless that check
 * already committed a redirect. Each test seeds rows, config or cache entries and logs a user in
 * by storing that user's JSON in the session cache under a fresh token. It then sends requests
 * carrying the token as the tokenid cookie and asserts on status, Location or body. Seeded ids
 * fall in 7001–7099 or start with g-, which is what cleanDB deletes before and after the class.
 */
package ssotest;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.stream.Stream;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import app.User;
import appCache.UserAndDepartmentCache;
import cache.CacheBuckeyConst;
import config.CacheConfig;
import jun.db.util.Base32Coder;
import rbac.URLFilter;
import sso.SSOLoginCheck;
import testutil.TestServer;
import testutil.TestServer.Response;
import util.AppCache;
import util.FF;
import util.Session;
import webApp.App;

/** Users, SSO login checks, the login callback and URLFilter, through embedded Tomcat. */
class LoginAndFilterTest {
	/**
	 * Folder under src/main/webapp, so the pages are served at /ssotest-g-login/..., and down
	 * removes it again.
	 */
	static final String DIR = "ssotest-g-login";
	static final Path root = Paths.get("src/main/webapp", DIR);
	static String base;
	// a tiny page calling the SSOLoginCheck variants with the real request and response
	static final String CHECK = "<%@ page contentType=\"text/html; charset=UTF-8\" import=\"sso.SSOLoginCheck,app.User\"%><%String m=request.getParameter(\"m\");boolean ok;"
			+ "if(\"sys\".equals(m))ok=SSOLoginCheck.loginCheck(request,response,true);"
			+ "else if(\"gm\".equals(m))ok=SSOLoginCheck.sysUserOrGroupMasterLoginCheck(request,response,\"" + DIR + "/menu.jsp\");"
			+ "else if(\"arch\".equals(m))ok=SSOLoginCheck.sysUserOrArchitectLoginCheck(request,response);"
			+ "else if(\"dev\".equals(m))ok=SSOLoginCheck.developerLoginCheck(request,response);"
			+ "else if(\"again\".equals(m))ok=SSOLoginCheck.loginAgain(request,response);"
			+ "else if(\"had\".equals(m))ok=SSOLoginCheck.hadLogined(request,response);"
			+ "else if(\"who\".equals(m)){out.print(User.getUserFromRequest(request).getId()+\" \"+User.getUserFromLocalSession(request).getName());return;}"
			+ "else ok=SSOLoginCheck.loginCheck(request,response,false);"
			+ "if(!response.isCommitted())out.print(ok?\"OK\":\"NO\");%>";

	/**
	 * Starts or reuses the per-JVM server, writes the pages, registers the /runTask servlet and
	 * clears rows left by an aborted run.
	 */
	@BeforeAll
	static void up() throws Exception {
		base = TestServer.start();
		Files.createDirectories(root);
		Files.writeString(root.resolve("hello.jsp"), "hello");
		Files.writeString(root.resolve("check.jsp"), CHECK);
		Context ctx = (Context) TestServer.tomcat.getHost().findChild("");
		if (ctx.findChild("runTaskG") == null) { // stands in for the script service's /runTask page
			// The context outlives this class, so the findChild check above keeps a second run of
			// up from adding the servlet twice.
			Tomcat.addServlet(ctx, "runTaskG", new HttpServlet() {
				protected void service(HttpServletRequest q, HttpServletResponse s) throws IOException {
					// Echoes the task parameter so druidXssAndApiForwards can see which task
					// /api/x and /rest/x were forwarded with.
					s.getWriter().print("task=" + q.getParameter("task"));
				}
			});
			ctx.addServletMappingDecoded("/runTask", "runTaskG");
		}
		cleanDB();
	}

	@AfterAll
	static void down() throws Exception {
		cleanDB();
		// Reverse order deletes children before their folder, since File.delete leaves a non-empty
		// directory in place.
		try (Stream<Path> s = Files.walk(root)) {
			s.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
		}
	}

	static void cleanDB() throws Exception {
		sql("delete from app_user where id between 7001 and 7099");
		sql("delete from app_role where id like 'g-%'");
		sql("delete from app_user_role where id like 'g-%'");
		sql("delete from app_config where id like 'g-%'");
		sql("delete from app_urlshare where id between 7001 and 7099");
		// Reloads so the config cache no longer holds the g- rows just deleted.
		CacheConfig.reloadConfig();
	}

	/**
	 * Opens a fresh JDBC connection from the DB_URL, DB_USER and DB_PASSWORD properties and binds
	 * args 1-based. Returns the first column of the first row, or null for an update or an empty
	 * result; for example, select visitedcount ... yields "1".
	 */
	static String sql(String q, Object... args) throws Exception {
		try (Connection c = DriverManager.getConnection(System.getProperty("DB_URL"), System.getProperty("DB_USER"),
				System.getProperty("DB_PASSWORD")); PreparedStatement ps = c.prepareStatement(q)) {
			for (int i = 0; i < args.length; i++)
				ps.setObject(i + 1, args[i]);
			if (!ps.execute())
				return null;
			try (ResultSet rs = ps.getResultSet()) {
				return rs.next() ? rs.getString(1) : null;
			}
		}
	}

	/**
	 * Session JSON the login checks read: client code c1 is one of the codes bound in
	 * passwordPolicyAndClientCodeBinding, and today's modified date keeps the password under any
	 * expiry.
	 */
	static JSONObject user(int id, String name) {
		return new JSONObject().put("id", id).put("name", name).put("showname", name).put("lastloginclientcode", "c1")
				.put("pwdmodifieddate", FF.get_yyyyMMdd_Date(new Date()));
	}

	static Response get(String path, String token) throws Exception {
		// A path starting with / or http is used as is, anything else is taken relative to DIR, so
		// "check.jsp?m=sys" becomes "/ssotest-g-login/check.jsp?m=sys"; a null token sends no
		// cookie.
		return TestServer.http("GET", path.matches("(/|http).*") ? path : "/" + DIR + "/" + path, token, null);
	}

	/**
	 * The tip URL is relative, so callers prefix base where the redirect they assert is absolute.
	 */
	static String tip(String info) {
		return FF.buildTipInfoURL(info);
	}

	/**
	 * Users, roles and corporation mastership, read both through check.jsp and by direct calls.
	 */
	@Test
	void userFromRequestAndCorporations() throws Exception {
		// 7001 belongs to gc1 and gets a manager role only in gc2 through the user-role row below.
		sql("insert into app_user(id,name,showname,corporationid,isarchitect) values(7001,'g1','G1','gc1',1)");
		sql("insert into app_user(id,name,corporationid) values(7002,'g2','gc2')");
		sql("insert into app_role(id,value) values('g-m','manager')");
		sql("insert into app_user_role(id,userid,roleid,corporationid) values('g-1',7001,'g-m','gc2')");
		String t = TestServer.login(user(7001, "g1"));
		assertEquals("7001 g1", get("check.jsp?m=who", t).body.trim());
		// Without a token, the request resolves to the placeholder user -9999.
		assertEquals("-9999 未登录", get("check.jsp?m=who", null).body.trim());
		assertEquals("g1", User.getUserFromCookie("a=b; tokenid=" + t).getName());
		assertTrue(User.getUserFromTokenId(FF.ScriptEngineEmulateUser).isSysUser());
		// Roles are read from the cache key USERID2ROLEIDS + "userid:corporation", set here
		// directly so the result does not depend on how that cache gets filled.
		AppCache.setCache(CacheBuckeyConst.USERID2ROLEIDS + "7001:gc2", "[\"g-m\"]");
		assertEquals("[\"g-m\"]", User.getUserRoles(7001, "gc2").toString());
		User u = User.getUserFromTokenId(t);
		// Mastership follows the manager role, so 7001 masters gc2 but not gc1, its own
		// corporation.
		assertTrue(u.isCorporationMaster("gc2") && u.isCorporationMaster() && !u.isCorporationMaster("gc1"));
		assertEquals(Arrays.asList("gc1", "gc2"), u.managedCorporations());
		// 7002 is in gc2, where 7001 is master; no row with id 7003 is inserted.
		assertTrue(u.isCorporationMasterOfSomeone(7002) && !u.isCorporationMasterOfSomeone(7003));
		assertEquals("G1", User.getUserInfoById(7001).getString("showname", ""));
	}

	@Test
	void loginCheckAnonymousRefusedGranted() throws Exception {
		Response r = get("check.jsp?m=sys", null);
		assertEquals(302, r.status);
		// The anonymous request gets a 302 to /sso/login. The parameters are backToServer (Base32
		// of base), backToURL (Base32 of the full request URL in UTF-8) and error (the URL-encoded
		// UNLOGIN text), followed by the original query m=sys.
		assertEquals(base + "/sso/login?backToServer=" + Base32Coder.encode(base) + "&backToURL="
				+ Base32Coder.encode(base + "/" + DIR + "/check.jsp?m=sys", "UTF-8") + "&error="
				+ URLEncoder.encode(SSOLoginCheck.UNLOGIN, "UTF-8") + "&m=sys", r.location);
		// A logged-in user without sysuser gets the tip redirect instead, and the next line
		// follows it anonymously to see the text rendered.
		r = get("check.jsp?m=sys", TestServer.login(user(7010, "g10")));
		assertEquals(base + "/" + tip("必须是拥有系统管理权限的人员"), r.location);
		assertTrue(get(r.location, null).body.contains("必须是拥有系统管理权限的人员"));
		assertEquals("OK", get("check.jsp?m=sys", TestServer.login(user(7011, "g11").put("sysuser", 1))).body.trim());
		// The pool check is expected to pass even with null request and response.
		assertTrue(SSOLoginCheck.dbpoolCheck(null, null));
	}

	@Test
	void loginCheckVariants() throws Exception {
		// Carries no role flags and serves as the refused case for every variant below.
		String plain = TestServer.login(user(7020, "g20"));
		assertEquals("OK", get("check.jsp?m=dev", TestServer.login(user(7021, "g21").put("developer", 1))).body.trim());
		assertEquals(base + "/" + tip("必须是拥有开发权限的用户"), get("check.jsp?m=dev", plain).location);
		// The session JSON for 7022 has no architect flag, so the arch check passes on this
		// inserted row alone.
		sql("insert into app_user(id,name,isarchitect) values(7022,'g22',1)");
		assertEquals("OK", get("check.jsp?m=arch", TestServer.login(user(7022, "g22"))).body.trim());
		assertEquals(base + "/" + tip("必须是拥有系统管理权限或者有开发角色的用户"), get("check.jsp?m=arch", plain).location);
		// group master by corporation role, or a role granting the given URL
		sql("insert into app_role(id,value) values('g-m2','manager')");
		sql("insert into app_user_role(id,userid,roleid,corporationid) values('g-2',7023,'g-m2','gc3')");
		// First route for gm: 7023 holds a manager role in gc3.
		assertEquals("OK", get("check.jsp?m=gm", TestServer.login(user(7023, "g23"))).body.trim());
		// Second route: URL2ID maps the menu page that check.jsp passes to g-menu, 7024's roles
		// under an empty corporation include g-r, and ROLERIGHT grants g-r on g-menu.
		AppCache.setCache(CacheBuckeyConst.URL2ID + DIR + "/menu.jsp", "g-menu");
		AppCache.setCache(CacheBuckeyConst.USERID2ROLEIDS + "7024:", "[\"g-r\"]");
		AppCache.setCache(CacheBuckeyConst.ROLERIGHT + "g-r:g-menu", "1");
		assertEquals("OK", get("check.jsp?m=gm", TestServer.login(user(7024, "g24"))).body.trim());
		assertTrue(get("check.jsp?m=gm", plain).location.startsWith(base + "/tipinfo.jsp"));
		// loginAgain drops the session and sends to the login page
		assertTrue(get("check.jsp?m=again", plain).location.startsWith(base + "/sso/login?"));
		// After loginAgain, the token's session entry reads as empty.
		assertEquals("", Session.getCache(plain, ""));
	}

	@Test
	void passwordPolicyAndClientCodeBinding() throws Exception {
		// The rows form a tree through pid, with enabled=true and expire=60 under one parent and
		// the binding switch set to true under another.
		sql("insert into app_config(id,pid,name,value) values('g-s','0','安全',null),('g-p','g-s','密码策略',null),"
				+ "('g-e','g-p','enabled','true'),('g-x','g-p','expire','60'),('g-l','0','登录管理',null),('g-b','g-l','登录绑定','true')");
		CacheConfig.reloadConfig();
		try {
			// Allowed client codes for 7030, stored encrypted as the comma list "c1, c2"; the
			// default c1 from user() lets the first login pass.
			AppCache.setCache(UserAndDepartmentCache.prefix_userid2clientcode + 7030, FF.encryptString("c1, c2"));
			assertEquals("OK", get("check.jsp", TestServer.login(user(7030, "g30"))).body.trim());
			// A modified date of 2000.01.01 lies far beyond expire=60, so the check redirects with
			// the expiry tip.
			assertTrue(tipOf(get("check.jsp", TestServer.login(user(7030, "g30").put("pwdmodifieddate", "2000.01.01")))).contains("密码已过期"));
			assertTrue(tipOf(get("check.jsp", TestServer.login(user(7030, "g30").put("passwordState", "长度不足")))).contains("过于简单"));
			// c3 is not in the bound list, so the device is refused.
			assertTrue(tipOf(get("check.jsp", TestServer.login(user(7030, "g30").put("lastloginclientcode", "c3")))).contains("当前设备未做登录授权"));
		} finally {
			sql("delete from app_config where id like 'g-%'");
			CacheConfig.reloadConfig();
		}
	}

	/**
	 * Asserts a redirect to the tip page and returns everything after the first "info=",
	 * URL-decoded as UTF-8.
	 */
	static String tipOf(Response r) throws Exception {
		assertTrue(r.location != null && r.location.startsWith(base + "/tipinfo.jsp?info="), r.location);
		return URLDecoder.decode(r.location.substring(r.location.indexOf("info=") + 5), "UTF-8");
	}

	@Test
	void hadLoginedThenCallback() throws Exception {
		String t = TestServer.login(user(7040, "g40"));
		// backToURL is the Base32 form of a path on this host.
		String back = Base32Coder.encode("/" + DIR + "/hello.jsp", "UTF-8");
		String q = "check.jsp?m=had&backToServer=" + Base32Coder.encode(base) + "&backToURL=";
		// hadLogined only reports NO for an anonymous request and does not send it to login.
		assertEquals("NO", get(q + back, null).body.trim());
		Response r = get(q + back, t);
		// A logged-in user is sent to the callback with the same backToURL and a loginToken.
		String prefix = base + "/SSOLoginCallback?backToURL=" + back + "&loginToken=";
		assertTrue(r.location.startsWith(prefix), r.location);
		// The loginToken decrypts to JSON carrying key, and the session cache holds "ok" under the
		// encrypted form of that key until the callback uses it.
		String key = FF.encryptString(new JSONObject(FF.decryptString(r.location.substring(prefix.length()))).getString("key", ""));
		assertEquals("ok", Session.getCache(key, ""));
		// Followed without a cookie, the callback redirects to the decoded backToURL and sets
		// tokenid to the original token.
		Response cb = get(r.location, null);
		assertEquals("/" + DIR + "/hello.jsp", cb.location);
		assertTrue(String.valueOf(cb.headers.get("Set-Cookie")).contains("tokenid=" + t));
		// The key entry is gone afterwards, so a loginToken works only once.
		assertEquals("", Session.getCache(key, ""));
		// a backToURL to another host, and an empty loginToken
		r = get(q + Base32Coder.encode("http://elsewhere.invalid/x", "UTF-8"), t);
		assertEquals(tip("backToURL 无效"), get(r.location, null).location);
		Response empty = get("/SSOLoginCallback?loginToken=&backToURL=" + back, null);
		// An empty loginToken gives a plain 200 with neither a redirect nor a cookie.
		assertTrue(empty.status == 200 && empty.location == null && empty.headers.get("Set-Cookie") == null);
	}

	@Test
	void urlFilterPermission() throws Exception {
		// BASE_URL2ID keys on the path without its query, so it still matches the request with
		// ?p=1.
		AppCache.setCache(CacheBuckeyConst.BASE_URL2ID + DIR + "/hello.jsp", "g-hello");
		AppCache.setCache(CacheBuckeyConst.USERID2ROLEIDS + "7050:", "[\"g-h\"]");
		AppCache.setCache(CacheBuckeyConst.ROLERIGHT + "g-h:g-hello", "1");
		assertEquals("hello", get("hello.jsp?p=1", TestServer.login(user(7050, "g50"))).body.trim());
		String refused = TestServer.login(user(7051, "g51"));
		assertEquals(tip("您无此权限"), get("hello.jsp?p=1", refused).location);
		// The filter lets an anonymous request for this page through.
		assertEquals("hello", get("hello.jsp?p=1", null).body.trim());
		// needURLFilter is static and shared by every test in the JVM, hence the restore in
		// finally.
		App.needURLFilter = false;
		try {
			assertEquals("hello", get("hello.jsp?p=1", refused).body.trim());
		} finally {
			App.needURLFilter = true;
		}
	}

	@Test
	void shareLinks() throws Exception {
		// One hour ahead; the first row below uses one hour back.
		Timestamp later = new Timestamp(System.currentTimeMillis() + 3600_000);
		// 7060 is expired with limit -1; 7061 is still valid with a limit of one visit.
		sql("insert into app_urlshare(id,url,expirydate,limitcount,visitedcount) values(7060,?,?,-1,0),(7061,?,?,1,0)",
				"/" + DIR + "/hello.jsp", new Timestamp(System.currentTimeMillis() - 3600_000), "/" + DIR + "/hello.jsp", later);
		assertEquals(tip("共享地址已过期"), get("/url?7060", null).location);
		// An expired link is deleted on its first visit.
		assertNull(sql("select id from app_urlshare where id=7060"));
		assertEquals("hello", get("/url?7061", null).body.trim());
		// The first visit serves the page and raises visitedcount from 0 to 1.
		assertEquals("1", sql("select visitedcount from app_urlshare where id=7061"));
		assertEquals(tip("共享地址已达访问次数上限，禁止再访问"), get("/url?7061", null).location);
		// The visit that hits the limit deletes the row as well.
		assertNull(sql("select id from app_urlshare where id=7061"));
		// An id that is not numeric is refused.
		assertEquals(tip("非法的共享地址"), get("/url?x1", null).location);
	}

	@Test
	void druidXssAndApiForwards() throws Exception {
		// Anonymous requests to /druid get a relative redirect that climbs one level.
		assertEquals("../" + tip("仅管理员允许访问"), get("/druid/index.html", null).location);
		// A sysuser passes the filter, so the status comes from the container, 404 here.
		assertEquals(404, get("/druid/index.html", TestServer.login(user(7070, "g70").put("sysuser", 1))).status);
		// Saves the static flag and restores it afterwards, since every test shares it.
		boolean xss = URLFilter.needXSSCheck;
		URLFilter.needXSSCheck = true;
		try {
			assertEquals(tip("非法脚本注入"), get("hello.jsp?a=%3Cscript%3E", null).location);
		} finally {
			URLFilter.needXSSCheck = xss;
		}
		// /api and /rest requests reach the /runTask servlet with task set to the trailing
		// segment.
		assertEquals("task=doit", get("/api/doit", null).body);
		assertEquals("task=doit2", get("/rest/doit2", null).body);
	}
}
