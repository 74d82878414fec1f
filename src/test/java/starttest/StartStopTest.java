/*
 * Starts a second copy of the service in a child JVM on a fresh port and checks that its health
 * URL answers ok and that the registry lists it. It then kills the process and polls the registry
 * until no entry with that host and port remains.
 */
package starttest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

import testutil.TestServer;

/** Issue 2: the service starts in Tomcat, registers in Eureka, answers its health URL and unregisters on stop. */
public class StartStopTest {

	static String instances() throws Exception {
		// Reads the registry's instance list for vips/config as text.
		return TestServer.http("GET", System.getProperty("EUREKA_URL") + "vips/config", null, null).body;
	}

	@Test
	public void startRegisterAndStop() throws Exception {
		String port = "" + TestServer.freePort();
		Process p = TestServer.child(Map.of("APP_PORT", port));
		try {
			String home = "http://127.0.0.1:" + port;
			assertEquals("ok", TestServer.http("GET", home + "/healthcheck", null, null).body);
			assertTrue(instances().contains("127.0.0.1:" + port + "/healthcheck"));
		} finally {
			// Waiting for exit before polling means deregistration is checked only after the
			// process is gone.
			p.destroy();
			p.waitFor();
		}
		String after = "";
		// 50 polls of 200 ms, about 10 s, before the final assert.
		for (int i = 0; i < 50; i++) {
			after = instances();
			if (!after.contains("127.0.0.1:" + port + "/")) {
				break;
			}
			Thread.sleep(200);
		}
		assertFalse(after.contains("127.0.0.1:" + port + "/"));
	}
}
