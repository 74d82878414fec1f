/*
 * Runs a zbus MqServer in-process on a free port with a temporary disk directory, then starts the
 * web service, and waits until App reports its zbus connection before any test runs. The tests
 * check four things. Each MessageProducer send form reaches PushConsumer filters by tag. "system"
 * topic messages refresh the app's caches and db-pool mappings. A pool reset is pushed to a
 * logged-in user's websocket. The app connection and its consumers recover after the connection is
 * closed or the server is replaced. The server, port and disk directory are static so the restart
 * test can build a new server on the same address and storage.
 */
package mqtest;

import static org.junit.jupiter.api.Assertions.*;

import java.net.URI;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.sql.DataSource;
import javax.websocket.ClientEndpointConfig;
import javax.websocket.ContainerProvider;
import javax.websocket.Endpoint;
import javax.websocket.EndpointConfig;
import javax.websocket.MessageHandler;
import javax.websocket.Session;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import config.CacheConfig;
import config.CacheCustomProperty;
import config.CacheResource;
import io.zbus.mq.MqServer;
import io.zbus.mq.MqServerConfig;
import io.zbus.transport.Message;
import selrilix.MessageProducer;
import selrilix.PushConsumer;
import stubs.ZbusLauncher;
import testutil.TestServer;
import util.DBF;
import webApp.App;

/** zbus messaging: the real MqServer in-process, registered in Eureka as "zbus", and the service in Tomcat. */
public class ZbusMessagingTest {

	/**
	 * Chosen once in start and reused when the server is rebuilt, so clients that kept the old
	 * address can reconnect.
	 */
	static int port;
	static String diskDir;
	/**
	 * Reassigned by the restart test, so any later code in the same run sees the rebuilt server.
	 */
	static MqServer server;
	static String base;

	@BeforeAll
	static void start() throws Exception {
		// Binding port 0 lets the OS pick a free port. The socket is closed before zbus binds it,
		// so the port is only very likely still free.
		try (java.net.ServerSocket s = new java.net.ServerSocket(0)) {
			port = s.getLocalPort();
		}
		diskDir = Files.createTempDirectory("zbus-e").toString();
		server = ZbusLauncher.start(port, System.getProperty("EUREKA_URL"), diskDir);
		base = TestServer.start();
		// Allows up to 90 s for the service to connect to the new server before any test relies on
		// App.zbusMQConnected.
		await(() -> App.zbusMQConnected, 90);
		Thread.sleep(2000);
	}

	/**
	 * Polls every 100 ms for seconds*10 rounds; for example, 60 gives 600 polls, about 60 s. It
	 * then asserts the condition once more, so a timeout fails the test instead of returning
	 * quietly.
	 */
	static void await(BooleanSupplier cond, int seconds) throws Exception {
		for (int i = 0; i < seconds * 10 && !cond.getAsBoolean(); i++)
			Thread.sleep(100);
		assertTrue(cond.getAsBoolean());
	}

	/**
	 * Registers the abstract pool name "corpdb" and sends a dbpoolmap-reset mapping it to instance
	 * "default" for the corporation. The quick form checks quickSend's boolean and the other
	 * checks a 200 status. It then waits up to 60 s until DBF resolves the mapping; a lookup that
	 * throws counts as not yet mapped.
	 */
	static void mapCorporation(String corp, boolean quick) throws Exception {
		DBF.addAbstractPoolName("corpdb");
		String body = new JSONObject().put("corporationid", corp)
				.put("data", new JSONArray().put(new JSONObject().put("dbpool", "corpdb").put("dbpoolinstance", "default"))).toString();
		if (quick)
			assertTrue(MessageProducer.quickSend("system", "dbpoolmap-reset", "k", body));
		else
			assertEquals(200, MessageProducer.syncSend("system", "dbpoolmap-reset", "k", body).getStatus());
		await(() -> {
			try {
				return DBF.getMapedName("corpdb", corp).equals("default");
			} catch (Exception e) {
				return false;
			}
		}, 60);
	}

	@Test
	void everyProducerFormReachesATaggedConsumer() throws Exception {
		// A concurrent set, because filters run on consumer threads. Each entry is keys=body or
		// log=body, so every send form leaves a distinct entry.
		Set<String> got = ConcurrentHashMap.newKeySet();
		PushConsumer mine = new PushConsumer().addFilter("t", m -> got.add(m.getHeader("keys") + "=" + m.getBody()));
		PushConsumer logs = new PushConsumer().addFilter(MessageProducer.tag_log, m -> got.add("log=" + m.getBody()));
		// Both consumers connect in parallel, and the test fails if either takes longer than 60 s.
		CompletableFuture.allOf(CompletableFuture.runAsync(() -> mine.connect("mqtestGroup", "mqtest")),
				CompletableFuture.runAsync(() -> logs.connect("mqtestGroup", MessageProducer.topic_log))).get(60, TimeUnit.SECONDS);
		Thread.sleep(1000);
		try {
			// No filter matches tag "unregistered", so the exact set comparison below also proves
			// this message is never handed to the "t" filter.
			MessageProducer.syncSend("mqtest", "unregistered", "drop", "dropped");
			Message reply = MessageProducer.syncSend("mqtest", "t", "sync", "a");
			assertEquals(200, reply.getStatus());
			BlockingQueue<Message> replies = new LinkedBlockingQueue<>();
			MessageProducer.asyncSend("mqtest", "t", "async", "b", replies::add);
			assertNotNull(replies.poll(30, TimeUnit.SECONDS));
			assertTrue(MessageProducer.quickSend("mqtest", "t", "quick", "c"));
			// An empty body makes quickSend return false, so no "quick=" entry may appear.
			assertFalse(MessageProducer.quickSend("mqtest", "t", "quick", ""));
			assertTrue(MessageProducer.sendLog("k", "d"));
			// Waits for the four expected entries, then pauses a little longer so that any extra
			// delivery would land before the exact comparison.
			await(() -> got.size() >= 4, 30);
			Thread.sleep(500);
			assertEquals(Set.of("sync=a", "async=b", "quick=c", "log=d"), got);
		} finally {
			mine.shutDown();
			logs.shutDown();
		}
	}

	@Test
	void systemMessagesReachAppFilters() throws Exception {
		mapCorporation("77", false);

		// nanoTime makes the value unique per run, so the wait cannot pass on a value already
		// cached from an earlier run.
		String v = "v" + System.nanoTime();
		try (Connection con = DBF.getInstance().getConnection()) {
			for (String table : new String[] { "app_config", "app_resource", "app_customproperty" }) {
				// Deleting first lets the insert run again on reruns without an id clash in each
				// of the three tables.
				con.createStatement().executeUpdate("delete from " + table + " where id='mqtest-e'");
				PreparedStatement ps = con.prepareStatement("insert into " + table + " (id, pid, name, value) values ('mqtest-e', '0', 'mqtest-e', ?)");
				ps.setString(1, v);
				ps.executeUpdate();
			}
		}
		// Each *_changed message should make its cache reload. The wait below allows 60 s for all
		// three caches to return the new value at "/mqtest-e".
		MessageProducer.syncSend("system", "app_config_changed", "k", "{}");
		MessageProducer.syncSend("system", "app_resource_changed", "k", "{}");
		MessageProducer.syncSend("system", "app_customproperty_changed", "k", "{}");
		await(() -> CacheConfig.get("/mqtest-e", "").equals(v) && CacheResource.get("/mqtest-e", "").equals(v)
				&& CacheCustomProperty.get("/mqtest-e", "").equals(v), 60);
	}

	@Test
	void poolResetIsPushedToTheUsersPage() throws Exception {
		// The token for user 4242 goes into the websocket path, and the dbpool-reset below names
		// the same userid, so the push is meant for this socket.
		String token = TestServer.login(new JSONObject().put("id", 4242).put("name", "pushuser"));
		BlockingQueue<String> pushed = new LinkedBlockingQueue<>();
		Session ws = ContainerProvider.getWebSocketContainer().connectToServer(new Endpoint() {
			public void onOpen(Session s, EndpointConfig c) {
				s.addMessageHandler(String.class, (MessageHandler.Whole<String>) pushed::add);
			}
		}, ClientEndpointConfig.Builder.create().build(), URI.create(base.replace("http", "ws") + "/websocket/push/" + token));
		try {
			// Keeps the current DataSource so the wait can require a different, non-null instance
			// after the reset.
			DataSource before = DBF.getDataSource("default");
			MessageProducer.syncSend("system", "dbpool-reset", "k", new JSONObject().put("dbpool", "default").put("userid", 4242).toString());
			JSONObject msg = new JSONObject(pushed.poll(60, TimeUnit.SECONDS));
			assertEquals("resetdbpool", msg.getString("topic", ""));
			assertTrue(msg.getString("message", "").contains("default"));
			await(() -> {
				try {
					return DBF.getDataSource("default") != null && DBF.getDataSource("default") != before;
				} catch (Exception e) {
					return false;
				}
			}, 30);
		} finally {
			ws.close();
		}
	}

	@Test
	void appReconnectsAfterCloseAndConsumerAfterServerRestart() throws Exception {
		// Closing clears the connected flag at once; the app must then reconnect on its own within
		// 60 s. Mapping "88" with quickSend proves the new connection carries messages.
		App.getInstance().closeZBusConnection();
		assertFalse(App.zbusMQConnected);
		await(() -> App.zbusMQConnected, 60);
		mapCorporation("88", true);

		// The server is closed and rebuilt on the same port and disk directory, so the existing
		// clients can find it again.
		server.close();
		Thread.sleep(1000);
		MqServerConfig config = new MqServerConfig("127.0.0.1", port);
		config.setMqDiskDir(diskDir);
		server = new MqServer(config);
		server.start();
		Thread.sleep(15000); // the consumer waits 10 s before it reconnects
		// A mapping sent after the restart can only arrive if the app's consumer re-subscribed to
		// the new server.
		mapCorporation("99", false);
	}
}
