/*
 * Runs one service instance in this JVM and one in a child JVM with its own Netty port, both
 * registered as "config". It exercises each dispatch path: RPCRouter over HTTP, RPCRouter2, the
 * WSRPC websocket and NettyRPC. It also covers discovery, permission checks, before/after scripts
 * from app_config, timeouts and broadcast. Tests run in a fixed @Order because they share static
 * state: Echo.seen keeps every marker, and only the last test destroys the child. setUp waits
 * until discovery lists a second healthy "config" URL, taken as childBase, then logs in an
 * ordinary user 5 and a system user 1.
 */
package rpctest;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import config.CacheConfig;
import nettyrpc.manage.NettyRPC;
import ralraTo.WSRPC;
import testutil.TestServer;
import util.FF;
import util.LogService;
import util.RPCRouter;
import util.RPCRouter2;
import util.ServiceUtil;

/** The RPC jobs (issue 6) on two "config" instances: this JVM's and a child JVM's. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class RpcTest {
	static String base, childBase, token, sysToken;
	/**
	 * Started once, guarded by the null check. A shutdown hook kills it if the JVM exits before
	 * the last test destroys it.
	 */
	static Process child;
	static int childNetty;

	@BeforeAll
	static void setUp() throws Exception {
		base = TestServer.start();
		if (child == null) {
			childNetty = TestServer.freePort();
			child = TestServer.child(Map.of("NETTY_PORT", "" + childNetty));
			Runtime.getRuntime().addShutdownHook(new Thread(child::destroy));
		}
		// Any discovered URL other than base that answers "ok" on /healthcheck becomes childBase.
		// Exceptions are swallowed so that polling continues until waitFor's limit.
		waitFor(() -> {
			try {
				for (String u : ServiceUtil.getAllHomeURLForService("config"))
					if (!u.equals(base) && FF.getStringFromURL(u + "/healthcheck", "UTF-8").equals("ok"))
						childBase = u;
			} catch (Exception e) {
			}
			return childBase != null;
		});
		// sysuser 0 versus 1 decides whether the admin-only stack-trace call is allowed.
		token = TestServer.login(user(5, 0));
		sysToken = TestServer.login(user(1, 1));
	}

	static JSONObject user(int id, int sysuser) {
		return new JSONObject().put("id", id).put("name", "u" + id).put("showname", "U" + id).put("sysuser", sysuser);
	}

	/**
	 * The body shape the HTTP routers expect; adding "$servicename" routes it to another service.
	 */
	static JSONObject call(String cls, String method, JSONObject p) {
		return new JSONObject().put("classname", cls).put("methodname", method).put("parameter", p);
	}

	static JSONObject post(String url, String token, JSONObject body) throws Exception {
		return new JSONObject(TestServer.http("POST", url, token, body.toString()).body);
	}

	static JSONObject marker(String m) {
		return new JSONObject().put("marker", m);
	}

	/**
	 * Asks one chosen instance directly; no token is needed because seen does not require login.
	 */
	static boolean seenOn(String home, String m) throws Exception {
		return post(home + "/RPCRouter", null, call("rpctest.Echo", "seen", marker(m))).getBoolean("seen", false);
	}

	/**
	 * 300 polls of 100 ms give about 30 s, then a final assert makes a timeout fail.
	 */
	static void waitFor(BooleanSupplier cond) throws Exception {
		for (int i = 0; i < 300 && !cond.getAsBoolean(); i++)
			Thread.sleep(100);
		assertTrue(cond.getAsBoolean());
	}


	@Test
	@Order(1)
	void rpcRouterRunsLocallyAndForwards() throws Exception {
		// A GET is refused with a plain text body rather than JSON.
		assertEquals("仅能以Post方式调用", TestServer.http("GET", "/RPCRouter", null, null).body);
		JSONObject r = post(base + "/RPCRouter", token, call("rpctest.Echo", "who", new JSONObject()));
		assertTrue(r.getBoolean("success", false), r.toString());
		assertEquals("u5", r.getString("name", ""));
		// A reply holding RPCBase.flatReturn is sent as the bare string, so the body is exactly
		// "plain x".
		assertEquals("plain x", TestServer.http("POST", "/RPCRouter", token,
				call("rpctest.Echo", "flat", new JSONObject().put("x", "x")).toString()).body);
		// another service: forwarded through WSRPC, whose reply carries the sequence number
		r = post(base + "/RPCRouter", token, call("app.LogReceive", "onLogReceive", new JSONObject().put("message", "router"))
				.put("$servicename", "log"));
		assertTrue(r.getBoolean("success", false), r.toString());
		assertFalse(r.getString(WSRPC.KEY_RalraToSequenceNo, "").isEmpty());
		// from code: "" runs here, a service name goes through WSRPC to its instances in turn
		assertEquals(base, RPCRouter.dispatch("", "rpctest.Echo", "open", new JSONObject(), null, null, false).getString("home", ""));
		// Up to 10 calls until both instances have answered; the test fails if dispatch keeps
		// choosing the same one.
		Set<String> homes = new HashSet<>();
		for (int i = 0; i < 10 && homes.size() < 2; i++)
			homes.add(RPCRouter.dispatch("config", "rpctest.Echo", "open", new JSONObject(), null, null, false).getString("home", ""));
		assertEquals(Set.of(base, childBase), homes);
	}

	@Test
	@Order(2)
	void rpcRouter2CallsHereOrOverHttp() throws Exception {
		JSONObject r = post(base + "/RPCRouter2", token, call("rpctest.Echo", "who", new JSONObject()));
		assertEquals("u5", r.getString("name", ""), r.toString());
		Set<String> homes = new HashSet<>();
		// Without a token, since open needs no login, up to 20 calls must reach both instances.
		for (int i = 0; i < 20 && homes.size() < 2; i++)
			homes.add(post(base + "/RPCRouter2", null, call("rpctest.Echo", "open", new JSONObject()).put("$servicename", "config"))
					.getString("home", ""));
		assertEquals(Set.of(base, childBase), homes);
	}

	@Test
	@Order(3)
	void websocketAnswersPingAndRpcWithItsSequenceNumber() throws Exception {
		BlockingQueue<String> in = new LinkedBlockingQueue<>();
		// Text may arrive in fragments, so they are joined until last is true. request(1) asks for
		// the next message, otherwise the socket stops delivering.
		WebSocket ws = HttpClient.newHttpClient().newWebSocketBuilder()
				.buildAsync(URI.create(base.replace("http", "ws") + "/websocket/RPC"), new WebSocket.Listener() {
					StringBuilder sb = new StringBuilder();

					public CompletionStage<?> onText(WebSocket w, CharSequence d, boolean last) {
						sb.append(d);
						if (last) {
							in.add(sb.toString());
							sb = new StringBuilder();
						}
						w.request(1);
						return null;
					}
				}).get(10, TimeUnit.SECONDS);
		ws.sendText("ping", true);
		assertEquals("pong", in.poll(10, TimeUnit.SECONDS));
		// Over the websocket the keys are className, methodName and param. The encrypted token
		// identifies user 5. "${rpcRouteRemoteAddr}$" sets the address that who reports, and the
		// sequence number must come back unchanged.
		ws.sendText(new JSONObject().put("className", "rpctest.Echo").put("methodName", "who").put("param", new JSONObject())
				.put(FF.ENCRYPTED_TOKENID, FF.encryptString(token)).put("${rpcRouteRemoteAddr}$", "10.1.2.3")
				.put(WSRPC.KEY_RalraToSequenceNo, "42").toString(), true);
		JSONObject r = new JSONObject(in.poll(10, TimeUnit.SECONDS));
		assertEquals("42", r.getString(WSRPC.KEY_RalraToSequenceNo, ""));
		assertEquals("u5", r.getString("name", ""), r.toString());
		assertEquals("10.1.2.3", r.getString("addr", ""));
		// abort drops the socket without a close handshake.
		ws.abort();
		r = WSRPC.dispatch("config", "rpctest.Echo", "open", new JSONObject(), null, null, false);
		assertTrue(Set.of(base, childBase).contains(r.getString("home", "")), r.toString());
	}

	@Test
	@Order(4)
	void nettyCallsAnInstanceFoundByItsMetadata() throws Exception {
		JSONObject r = NettyRPC.dispatch("config", "rpctest.Echo", "open", new JSONObject(), null, null);
		assertTrue(Set.of(base, childBase).contains(r.getString("home", "")), r.toString());
	}

	@Test
	@Order(5)
	void discovery() throws Exception {
		assertTrue(ServiceUtil.getAllHomeURLForService("config").containsAll(Set.of(base, childBase)));
		assertTrue(Set.of(base, childBase).contains(ServiceUtil.getHomeURLForService("config")));
		// Exactly two registrations are expected, so a leftover one from an earlier run would fail
		// here.
		assertEquals(2, ServiceUtil.getAllServerInfoForService("config").size());
		assertTrue(ServiceUtil.serviceIsReady("config"));
		assertFalse(ServiceUtil.serviceIsReady("nosuch"));
		JSONObject r = post(base + "/RPCRouter", null, call("util.ServiceUtil", "getServiceHomeURL", new JSONObject().put("service", "config")));
		assertTrue(Set.of(base, childBase).contains(r.getString("value", "")), r.toString());
		assertTrue(RPCRouter.isOneOfServers("127.0.0.1") && RPCRouter2.isOneOfServers("127.0.0.1"));
		assertFalse(RPCRouter.isOneOfServers("10.9.8.7") || RPCRouter2.isOneOfServers("10.9.8.7"));
	}

	@Test
	@Order(6)
	void poolStackTraceForSystemUser() throws Exception {
		// The system user's token passes the admin check; the ordinary token is refused for the
		// same call in refusedCalls.
		JSONObject r = post(base + "/RPCRouter", sysToken, call("util.DBStacktrance", "getPoolStackTrace", new JSONObject()));
		assertTrue(r.getBoolean("success", false), r.toString());
		assertEquals("config", r.getString("service", ""));
		assertNotNull(r.opt("stacetrance"));
	}

	@Test
	@Order(7)
	void logLinesReachTheLogService() throws Exception {
		PrintStream old = System.out;
		ByteArrayOutputStream seen = new ByteArrayOutputStream();
		// Copies everything written to System.out into a buffer while still printing it. The
		// single-byte write goes through the array write, and synchronized keeps concurrent writes
		// from interleaving.
		System.setOut(new PrintStream(new OutputStream() {
			public void write(int b) {
				write(new byte[] { (byte) b }, 0, 1);
			}

			public synchronized void write(byte[] b, int o, int l) {
				old.write(b, o, l);
				seen.write(b, o, l);
			}
		}, true, "UTF-8"));
		try {
			// the child JVM runs a log stand-in of its own, which prints elsewhere: send until ours gets one
			String m = "line-" + System.nanoTime();
			// Up to 20 sends 500 ms apart, about 10 s, until this JVM prints the line after "] ".
			for (int i = 0; i < 20 && !seen.toString(StandardCharsets.UTF_8).contains("] " + m); i++) {
				assertTrue(LogService.quickSend(m));
				Thread.sleep(500);
			}
			assertTrue(seen.toString(StandardCharsets.UTF_8).contains("] " + m));
		} finally {
			System.setOut(old);
		}
	}

	@Test
	@Order(8)
	void refusedCalls() throws Exception {
		JSONObject r = post(base + "/RPCRouter", null, call("rpctest.Echo", "who", new JSONObject()));
		assertFalse(r.getBoolean("success", true));
		assertTrue(r.getString("message", "").contains("必须是登录后才能执行"), r.toString());
		r = post(base + "/RPCRouter", token, call("util.DBStacktrance", "getPoolStackTrace", new JSONObject()));
		assertFalse(r.getBoolean("success", true));
		assertTrue(r.getString("message", "").contains("必须是有系统管理权限的人员才能执行"), r.toString());
	}

	@Test
	@Order(9)
	void unknownClassMethodOrService() throws Exception {
		assertFalse(post(base + "/RPCRouter", token, call("rpctest.NoSuch", "open", new JSONObject())).getBoolean("success", true));
		assertFalse(post(base + "/RPCRouter", token, call("rpctest.Echo", "nosuch", new JSONObject())).getBoolean("success", true));
		assertFalse(post(base + "/RPCRouter2", token, call("rpctest.NoSuch", "open", new JSONObject())).getBoolean("success", true));
		assertFalse(WSRPC.dispatch("config", "rpctest.Echo", "nosuch", new JSONObject(), null, null, false).getBoolean("success", true));
		JSONObject r = WSRPC.dispatch("nosuch", "rpctest.Echo", "open", new JSONObject(), null, null, false);
		assertFalse(r.getBoolean("success", true));
		assertFalse(r.getString("message", "").isEmpty());
	}

	@Test
	@Order(10)
	void beforeScriptStopsTheCallAndAfterScriptRuns() throws Exception {
		// Rows form a tree: hook root, service config, class rpctest.Echo, method open, then
		// before and after scripts. The before script returns a refusal when param stop is true,
		// and null lets the call run. The after script adds "after-" plus the marker to Echo.seen.
		String[][] rows = { { "rt1", "0", "API切入", null }, { "rt2", "rt1", "config", null }, { "rt3", "rt2", "rpctest.Echo", null },
				{ "rt4", "rt3", "open", null },
				{ "rt5", "rt4", "before", "param.getBoolean('stop', false) ? ({success:false, message:'stopped'}) : null" },
				{ "rt6", "rt4", "after", "Java.type('rpctest.Echo').seen.add('after-' + param.getString('marker', ''))" } };
		// Plain JDBC with the DB_* system properties, independent of the app's pool.
		try (Connection c = DriverManager.getConnection(System.getProperty("DB_URL"), System.getProperty("DB_USER"),
				System.getProperty("DB_PASSWORD"));
				PreparedStatement ps = c.prepareStatement("insert into app_config (id, pid, name, value) values (?,?,?,?)")) {
			// 'rt_' matches "rt" plus exactly one character, which covers rt1 to rt6.
			c.createStatement().execute("delete from app_config where id like 'rt_'");
			for (String[] row : rows) {
				for (int i = 0; i < 4; i++)
					ps.setString(i + 1, row[i]);
				ps.executeUpdate();
			}
			CacheConfig.reloadConfig();
			// The call runs here and is stopped by the before script, so open never records b1.
			JSONObject r = post(base + "/RPCRouter", null, call("rpctest.Echo", "open", marker("b1").put("stop", true)));
			assertEquals("stopped", r.getString("message", ""), r.toString());
			assertFalse(Echo.seen.contains("b1"));
			r = post(base + "/RPCRouter", null, call("rpctest.Echo", "open", marker("b2")));
			assertTrue(r.getBoolean("success", false), r.toString());
			assertTrue(Echo.seen.contains("after-b2"));
		} finally {
			// The rows are removed and the cache reloaded even on failure, so the scripts cannot
			// affect later calls.
			try (Connection c = DriverManager.getConnection(System.getProperty("DB_URL"), System.getProperty("DB_USER"),
					System.getProperty("DB_PASSWORD"))) {
				c.createStatement().execute("delete from app_config where id like 'rt_'");
			}
			CacheConfig.reloadConfig();
		}
	}

	@Test
	@Order(11)
	void callsTimeOut() throws Exception {
		// open sleeps 3000 ms, longer than the limit of 1 passed as the last argument, so both
		// paths must report a timeout.
		JSONObject slow = new JSONObject().put("sleep", 3000);
		assertEquals("调用超时", WSRPC.dispatch("config", "rpctest.Echo", "open", slow, null, null, false, 1).getString("message", ""));
		assertEquals("调用超时", NettyRPC.dispatch("config", "rpctest.Echo", "open", slow, null, null, false, 1).getString("message", ""));
	}

	@Test
	@Order(12)
	void broadcastReachesEveryInstance() throws Exception {
		// With broadcast true the reply holds a "results" array with one reply per instance.
		JSONArray results = WSRPC.dispatch("config", "rpctest.Echo", "open", new JSONObject(), null, null, true).getJSONArray("results", null);
		Set<String> homes = new HashSet<>();
		for (int i = 0; i < results.length(); i++)
			homes.add(results.getJSONObject(i).getString("home", ""));
		assertTrue(homes.containsAll(Set.of(base, childBase)), homes.toString());
		// Netty and RPCRouter2 broadcasts leave markers n1 and h1; seenOn then asks each instance
		// directly whether it ran.
		NettyRPC.dispatch("config", "rpctest.Echo", "open", marker("n1"), null, null, true, 10);
		RPCRouter2.dispatch("config", "rpctest.Echo", "open", marker("h1"), null, null, true);
		for (String home : new String[] { base, childBase })
			assertTrue(seenOn(home, "n1") && seenOn(home, "h1"), home);
	}

	@Test
	@Order(13)
	void nettyServerThatGoesAwayIsDropped() throws Exception {
		// Reflection reads the private static client map, which is keyed "host:port".
		Field f = NettyRPC.class.getDeclaredField("rpcClientMap");
		f.setAccessible(true);
		Map<?, ?> clients = (Map<?, ?>) f.get(null);
		String key = "127.0.0.1:" + childNetty;
		assertTrue(clients.containsKey(key), clients.toString());
		// After the child exits, the Netty client for its port must be removed within waitFor's 30
		// s. This test runs last because the child is gone afterwards.
		child.destroy();
		child.waitFor();
		waitFor(() -> !clients.containsKey(key));
	}
}
