package testutil;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.catalina.Context;
import org.apache.catalina.loader.WebappLoader;
import org.apache.catalina.startup.Tomcat;
import org.apache.catalina.webresources.DirResourceSet;
import org.apache.catalina.webresources.StandardRoot;
import org.apache.tomcat.util.scan.StandardJarScanner;
import org.json.JSONObject;

import stubs.LogServiceStandIn;
import util.FF;
import util.Session;
import webApp.App;

/** The service in embedded Tomcat 9, once per JVM, with the log stand-in beside it. */
public class TestServer {

	/**
	 * Stays null until start succeeds, so it also marks the server as running.
	 */
	public static String base;
	static boolean child, logStandIn;
	public static Tomcat tomcat;

	public static synchronized String start() throws Exception {
		if (base != null) {
			return base;
		}
		// A positive APP_PORT property wins; unset gives the default 0, so a free port is taken.
		// The result is written back for the app to read.
		int port = Integer.getInteger("APP_PORT", 0) > 0 ? Integer.getInteger("APP_PORT") : freePort();
		System.setProperty("APP_PORT", "" + port);
		if (System.getProperty("NETTY_PORT") == null) {
			System.setProperty("NETTY_PORT", "" + freePort());
		}
		startLogStandIn();
		waitForNoDeadInstances();
		// Folder the App class was loaded from; the Tomcat base dir sits beside it as
		// tomcat.<port>, so instances on different ports keep separate work dirs.
		File classes = new File(App.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		tomcat = new Tomcat();
		tomcat.setBaseDir(new File(classes.getParentFile(), "tomcat." + port).getPath());
		tomcat.setHostname("127.0.0.1");
		tomcat.setPort(port);
		tomcat.getConnector().setProperty("address", "127.0.0.1");
		Context ctx = tomcat.addWebapp("", new File("src/main/webapp").getAbsolutePath());
		WebappLoader loader = new WebappLoader();
		// Parent-first loading makes the webapp use the test's own App class, so the static flags
		// polled below and the ones tests set are the ones the app sees.
		loader.setDelegate(true);
		ctx.setLoader(loader);
		ctx.setParentClassLoader(TestServer.class.getClassLoader());
		((StandardJarScanner) ctx.getJarScanner()).setScanClassPath(false);
		StandardRoot resources = new StandardRoot(ctx);
		// Mounts the compiled classes in front of the webapp's own resources at /WEB-INF/classes.
		resources.addPreResources(new DirResourceSet(resources, "/WEB-INF/classes", classes.getPath(), "/"));
		ctx.setResources(resources);
		tomcat.start();
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			try {
				tomcat.stop();
			} catch (Exception e) {
			}
		}));
		// 1200 waits of 100 ms, up to 120 s, for both flags; only a missing appInitOK is fatal.
		for (int i = 0; i < 1200 && !(App.appInitOK && App.systemTableInitOK); i++) {
			Thread.sleep(100);
		}
		if (!App.appInitOK) {
			throw new IllegalStateException("the service did not start");
		}
		// Set last, so a failed start leaves base null and the next call tries again.
		base = "http://127.0.0.1:" + port;
		return base;
	}

	public static String login(JSONObject user) {
		// 32 hex characters; the session value is the encrypted user JSON, and callers send the
		// token as the tokenid cookie.
		String token = UUID.randomUUID().toString().replace("-", "");
		Session.setCache(token, FF.encryptString(user.toString()));
		return token;
	}

	public static class Response {
		public int status;
		public String body;
		public String location;
		public Map<String, List<String>> headers;
	}

	public static Response http(String method, String pathOrUrl, String token, String body) throws Exception {
		// A relative path is prefixed with base, so start must have run first.
		HttpURLConnection con = (HttpURLConnection) new URL(pathOrUrl.startsWith("http") ? pathOrUrl : base + pathOrUrl)
				.openConnection();
		// Redirects are not followed, so tests can assert the Location header.
		con.setInstanceFollowRedirects(false);
		con.setRequestMethod(method);
		if (token != null) {
			con.setRequestProperty("Cookie", "tokenid=" + token);
		}
		if (body != null) {
			con.setDoOutput(true);
			try (OutputStream out = con.getOutputStream()) {
				out.write(body.getBytes(StandardCharsets.UTF_8));
			}
		}
		Response r = new Response();
		r.status = con.getResponseCode();
		r.location = con.getHeaderField("Location");
		r.headers = con.getHeaderFields();
		// From status 400 upward the body comes from the error stream, which can be null; the next
		// line then makes it "".
		InputStream in = r.status < 400 ? con.getInputStream() : con.getErrorStream();
		r.body = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
		return r;
	}

	/** Instances of earlier runs that did not unregister would answer calls meant for this one. */
	static void waitForNoDeadInstances() throws Exception {
		// Up to 60 passes one second apart. Each pass pulls every healthCheckUrl from the
		// registry, and one that does not answer "ok" marks the pass dead. After the last pass it
		// returns without failing.
		for (int i = 0; i < 60; i++) {
			String reg = http("GET", System.getProperty("EUREKA_URL") + "vips/config", null, null).body;
			Matcher m = Pattern.compile("<healthCheckUrl>([^<]*)</healthCheckUrl>").matcher(reg);
			boolean dead = false;
			while (m.find()) {
				dead |= !FF.getStringFromURL(m.group(1), "UTF-8").equals("ok");
			}
			if (!dead) {
				return;
			}
			Thread.sleep(1000);
		}
	}

	static synchronized void startLogStandIn() throws Exception {
		if (!child && !logStandIn) {
			LogServiceStandIn.start(freePort(), System.getProperty("EUREKA_URL"));
			logStandIn = true;
		}
	}

	/** A second instance in a child JVM; returns once it serves. */
	public static Process child(Map<String, String> sysProps) throws Exception {
		startLogStandIn();
		// Copied because callers may pass an immutable map such as Map.of.
		sysProps = new HashMap<>(sysProps);
		for (String p : new String[] { "APP_PORT", "NETTY_PORT" }) {
			sysProps.putIfAbsent(p, "" + freePort());
		}
		List<String> cmd = new ArrayList<>();
		cmd.add(System.getProperty("java.home") + "/bin/java");
		// Forwards these properties from this JVM unless the caller sets them.
		for (String p : new String[] { "EUREKA_URL", "DB_URL", "DB_USER", "DB_PASSWORD", "APP_NAME", "APP_IP_MASK",
				"APP_HOST", "eureka.ipAddress", "eureka.lease.duration", "APP_FILE_ROOT" }) {
			if (System.getProperty(p) != null && !sysProps.containsKey(p)) {
				cmd.add("-D" + p + "=" + System.getProperty(p));
			}
		}
		for (Map.Entry<String, String> e : sysProps.entrySet()) {
			cmd.add("-D" + e.getKey() + "=" + e.getValue());
		}
		cmd.add("-cp");
		cmd.add(System.getProperty("java.class.path"));
		cmd.add(TestServer.class.getName());
		// stderr is merged into stdout, so the READY scan and the drain thread below read one
		// stream.
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8));
		String line;
		// Blocks until the child prints READY; null means its output ended first, as happens when
		// main exits on failure.
		while ((line = r.readLine()) != null && !line.startsWith("READY")) {
		}
		if (line == null) {
			throw new IllegalStateException("the child service did not start");
		}
		// Keeps draining output so the child does not block once the pipe buffer is full.
		new Thread(() -> {
			try {
				while (r.readLine() != null) {
				}
			} catch (Exception e) {
			}
		}).start();
		return p;
	}

	/**
	 * Entry point of the child JVM. It prints READY and the base URL for the parent, exits with 1
	 * on failure, and otherwise keeps the JVM alive by joining its own thread.
	 */
	public static void main(String[] args) throws Exception {
		child = true;
		try {
			System.out.println("READY " + start());
		} catch (Exception e) {
			e.printStackTrace();
			System.exit(1);
		}
		Thread.currentThread().join();
	}

	static final Set<Integer> given = new HashSet<>();

	/** A free port not handed out before in this JVM. */
	public static synchronized int freePort() throws Exception {
		// Binding port 0 lets the OS pick a port; the socket closes at once, and the loop retries
		// if that port was handed out before.
		while (true) {
			try (ServerSocket s = new ServerSocket(0)) {
				if (given.add(s.getLocalPort())) {
					return s.getLocalPort();
				}
			}
		}
	}
}
