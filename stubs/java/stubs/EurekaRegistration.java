package stubs;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Timer;
import java.util.TimerTask;

/** Registers a stand-in server in the Eureka registry over its REST interface and keeps it alive. */
public class EurekaRegistration {

	public static Timer register(String eurekaUrl, String app, String host, int port, String healthUrl) throws Exception {
		final String base = (eurekaUrl.endsWith("/") ? eurekaUrl : eurekaUrl + "/") + "apps/" + app.toUpperCase();
		final String id = host + ":" + app + ":" + port;
		String home = "http://" + host + ":" + port + "/";
		String body = "{\"instance\":{\"instanceId\":\"" + id + "\",\"hostName\":\"" + host + "\",\"app\":\""
				+ app.toUpperCase() + "\",\"ipAddr\":\"" + host + "\",\"vipAddress\":\"" + app
				+ "\",\"status\":\"UP\",\"port\":{\"$\":" + port + ",\"@enabled\":\"true\"},"
				+ "\"securePort\":{\"$\":443,\"@enabled\":\"false\"},\"homePageUrl\":\"" + home
				+ "\",\"healthCheckUrl\":\"" + (healthUrl == null ? home : healthUrl)
				+ "\",\"leaseInfo\":{\"renewalIntervalInSecs\":5,\"durationInSecs\":15},"
				+ "\"dataCenterInfo\":{\"@class\":\"com.netflix.appinfo.InstanceInfo$DefaultDataCenterInfo\",\"name\":\"MyOwn\"}}}";
		call("POST", base, body);
		Timer timer = new Timer("eureka-heartbeat-" + app, true);
		timer.schedule(new TimerTask() {
			public void run() {
				try {
					if (call("PUT", base + "/" + id, null) == 404) {
						call("POST", base, body);
					}
				} catch (Exception e) {
					System.out.println("eureka heartbeat failed: " + e.getMessage());
				}
			}
		}, 5000, 5000);
		return timer;
	}

	static int call(String method, String url, String body) throws Exception {
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		con.setRequestMethod(method);
		con.setConnectTimeout(3000);
		con.setReadTimeout(5000);
		if (body != null) {
			con.setDoOutput(true);
			con.setRequestProperty("Content-Type", "application/json");
			try (OutputStream out = con.getOutputStream()) {
				out.write(body.getBytes(StandardCharsets.UTF_8));
			}
		}
		int code = con.getResponseCode();
		con.disconnect();
		return code;
	}
}
