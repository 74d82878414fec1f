/*
 * Exercises the ss tag library by writing JSPs and assets into a folder of the served web root and
 * fetching them from the shared server. The ver tag output and the version rewrite depend on
 * content hashes recomputed some time after a file changes, so those tests poll with await rather
 * than assert once. md5 supplies the expected lowercase hex digest, and down removes the folder.
 */
package ssotest;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.Comparator;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import testutil.TestServer;
import util.CheckJSPForJSCSSVer;

/** The ss tags in JSPs that the test drops into a folder of the served web root. */
class TagsTest {
	static final String DIR = "ssotest-g-tags";
	static final Path root = Paths.get("src/main/webapp", DIR);
	/**
	 * Taglib directive that every written page starts with.
	 */
	static final String TAGLIB = "<%@ taglib prefix=\"ss\" uri=\"/WEB-INF/ss.tld\"%>";

	@BeforeAll
	static void up() throws Exception {
		TestServer.start();
		Files.createDirectories(root.resolve("js/deep"));
	}

	@AfterAll
	static void down() throws Exception {
		try (Stream<Path> s = Files.walk(root)) {
			s.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
		}
	}

	/**
	 * Creates missing parent folders and writes UTF-8, replacing any earlier content.
	 */
	static void write(String name, String text) throws Exception {
		Files.createDirectories(root.resolve(name).getParent());
		Files.write(root.resolve(name), text.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Fails with the body as the message unless the status is 200, and returns the trimmed body.
	 */
	static String get(String page) throws Exception {
		TestServer.Response r = TestServer.http("GET", "/" + DIR + "/" + page, null, null);
		assertEquals(200, r.status, r.body);
		return r.body.trim();
	}

	static String md5(String s) throws Exception {
		StringBuilder sb = new StringBuilder();
		// Two hex digits per byte, so byte 0x0a becomes "0a" and a digest becomes 32 characters.
		for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)))
			sb.append(String.format("%02x", b));
		return sb.toString();
	}

	/** Polls the page until it shows the expected text (the watcher re-hashes 5 s after a change). */
	static void await(String page, String expected) throws Exception {
		String body = "";
		// Up to 60 tries of 500 ms, about 30 s, stopping at the first match; the final assert
		// reports the last body seen.
		for (int i = 0; i < 60 && !body.equals(expected); i++) {
			Thread.sleep(500);
			body = get(page);
		}
		assertEquals(expected, body);
	}

	@Test
	void verTagPrintsMD5AndFollowsChanges() throws Exception {
		// js/deep was created after the watcher started: a new sub-folder must be watched too
		write("js/deep/a.js", "var a=1;");
		// Three forms: a path relative to the page, one absolute from the web root, and a missing
		// file, which must print an empty string.
		write("ver.jsp", TAGLIB + "[<ss:ver>js/deep/a.js</ss:ver>][<ss:ver>/" + DIR
				+ "/js/deep/a.js</ss:ver>][<ss:ver>js/none.js</ss:ver>]");
		String v1 = md5("var a=1;");
		await("ver.jsp", "[" + v1 + "][" + v1 + "][]");
		write("js/deep/a.js", "var a=2;");
		String v2 = md5("var a=2;");
		await("ver.jsp", "[" + v2 + "][" + v2 + "][]");
	}

	@Test
	void homeURLTag() throws Exception {
		write("home.jsp", TAGLIB + "[<ss:homeURL>app</ss:homeURL>][<ss:homeURL>sso</ss:homeURL>]");
		// app resolves to "/" and sso to "/sso".
		assertEquals("[/][/sso]", get("home.jsp"));
	}

	@Test
	void serverScriptTagPrintsResultOrError() throws Exception {
		// g1 evaluates an expression over the request; g2 throws, and the page must still answer
		// 200 with the error text after g1's result.
		write("script.jsp", TAGLIB + "[<ss:script id=\"g1\">'x=' + request.getParameter('x')</ss:script>]"
				+ "[<ss:script id=\"g2\">throw new Error('boom-g')</ss:script>]");
		String body = get("script.jsp?x=21");
		assertTrue(body.startsWith("[x=21][") && body.contains("boom-g"), body);
	}

	@Test
	void checkJSPAddsVersionsToReferences() throws Exception {
		write("chk/b.css", "body{}");
		write("chk/js/b.js", "var b;");
		write("chk/page.jsp", TAGLIB + "<link href=\"b.css\" rel=\"stylesheet\"><script src=\"js/b.js\"></script>");
		// Rewrites the JSPs under chk so their css and js references carry ?ver= and the file's
		// MD5; the served page is polled until it shows the rewrite.
		CheckJSPForJSCSSVer.checkPath(root.resolve("chk").toString());
		await("chk/page.jsp", "<link href=\"b.css?ver=" + md5("body{}") + "\" rel=\"stylesheet\"><script src=\"js/b.js?ver="
				+ md5("var b;") + "\"></script>");
	}
}
