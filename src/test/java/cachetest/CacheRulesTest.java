/*
 * Tests cache rules against app_c: per-entry expiry in LocalCache, AppCache prefix removal and
 * Session keys, URL permission from cached role rights, and the user corporation, open id, client
 * code, architect flag and portrait sync of UserAndDepartmentCache.
 */
package cachetest;

import static cachetest.CacheBase.*;
import static org.junit.jupiter.api.Assertions.*;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONArray;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

import appCache.UserAndDepartmentCache;
import cache.CacheBuckeyConst;
import cache.LocalCache;
import rbac.URLFilter;
import util.AppCache;
import util.FF;
import util.Session;
import webApp.App;

class CacheRulesTest {
	@BeforeAll
	static void init() throws Exception {
		setUp();
	}

	@Test
	void entriesExpireAndAbsentKeysAreNull() throws Exception {
		LocalCache c = new LocalCache();
		// a lives one second, so after 1100 ms it reads null, while b, put without a lifetime,
		// remains.
		c.put("a", 1, "x");
		c.put("b", "y");
		assertEquals("x", c.get("a", null));
		Thread.sleep(1100);
		assertNull(c.get("a", null));
		assertEquals("y", c.get("b", null));
		assertNull(AppCache.getCache("cachetest:none"));
		AppCache.setCache("cachetest:p:1", "1");
		// Removes every key that starts with the prefix, so the read falls back to the default.
		AppCache.removeCacheMatch("cachetest:p:");
		assertEquals("d", AppCache.getCache("cachetest:p:1", "d"));
		Session.setCache("k", "v");
		assertEquals("v", AppCache.getCache(CacheBuckeyConst.PREFIX_SESSION + "k"));
		Session.removeCache("k");
		assertEquals("", Session.getCache("k", ""));
	}

	@Test
	void urlOnCommisionFromCachedRoles() {
		int u = 77;
		// Cached rules: a.jsp maps to m1, b.jsp maps to m2 through the base map, user 77 in c9 has
		// role r1, and r1 holds m1 only.
		AppCache.setCache(CacheBuckeyConst.URL2ID + "a.jsp", "m1");
		AppCache.setCache(CacheBuckeyConst.BASE_URL2ID + "b.jsp", "m2");
		AppCache.setCache(CacheBuckeyConst.USERID2ROLEIDS + u + ":c9", "[\"r1\"]");
		AppCache.setCache(CacheBuckeyConst.ROLERIGHT + "r1:m1", "1");
		// An unmapped URL needs no check; a.jsp passes with ""; b.jsp?x=1 resolves to m2, which r1
		// lacks; in c8 the user has no cached roles.
		assertEquals("needNotcheck", URLFilter.urlOnCommision(u, "c9", "free.jsp", ""));
		assertEquals("", URLFilter.urlOnCommision(u, "c9", "a.jsp", ""));
		assertEquals("您无此权限", URLFilter.urlOnCommision(u, "c9", "b.jsp?x=1", ""));
		assertEquals("您无此权限", URLFilter.urlOnCommision(u, "c8", "a.jsp", ""));
	}

	@Test
	void userCorporationsOpenIdsClientCodeArchitectAndPortrait() throws Exception {
		exec("insert into app_role (id, name, value) values ('mgr','m','manager')");
		exec("insert into app_user_role (id, userid, roleid, corporationid) values ('ur1', 1, 'mgr', 'c2')");
		// User 1 keeps the default role's entry and gains the manager entry for c2, giving two
		// entries.
		JSONArray ja = new JSONArray(UserAndDepartmentCache.getUserCorproationInfo(1));
		assertEquals(2, ja.length());
		assertEquals("normal", ja.getJSONObject(0).getString("station", ""));
		assertEquals("c2", ja.getJSONObject(1).getString("id", ""));
		assertEquals("manager", ja.getJSONObject(1).getString("station", ""));

		exec("insert into app_user_map (id, userid, type, platform, openid) values ('um1', 1, 'dd', 'ddp', 'OID')");
		assertEquals("OID", UserAndDepartmentCache.getUserOpenIdInPlatform("ddp", "dd", 1));
		assertEquals("", UserAndDepartmentCache.getUserOpenIdInPlatform("ddp", "qywx", 1));

		exec("update app_user set clientcode='A,B', isarchitect=1 where id=1");
		UserAndDepartmentCache.rebuildOneUserDetailInfoCache(1);
		// The client code is cached encrypted and decrypts to the value set above.
		assertEquals("A,B", FF.decryptString(AppCache.getCache(UserAndDepartmentCache.prefix_userid2clientcode + 1, "")));
		assertTrue(Session.isArchitect(1));
		assertFalse(Session.isArchitect(0));

		// Port 0 takes any free port; the server answers /p.jpg with three bytes that must land in
		// portrait/1.jpg under FileRoot.
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/p.jpg", x -> {
			x.sendResponseHeaders(200, 3);
			x.getResponseBody().write(new byte[] { 1, 2, 3 });
			x.close();
		});
		http.start();
		try {
			UserAndDepartmentCache.syncWXPortrait("http://127.0.0.1:" + http.getAddress().getPort() + "/p.jpg", 1);
		} finally {
			http.stop(0);
		}
		assertArrayEquals(new byte[] { 1, 2, 3 }, Files.readAllBytes(Paths.get(App.FileRoot, "portrait", "1.jpg")));
		assertNotNull(str("select portraitlastupdate from app_user where id=1"));
	}
}
