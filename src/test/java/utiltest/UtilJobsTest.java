/*
 * Checks the util helpers only through their visible results: pinyin ordering, bill numbering
 * against a real database registered by TestDB, a zip round trip that also refuses an entry
 * reaching outside the target folder, JSP version tagging, file-name charset detection,
 * replacement of delayed tasks, elapsed time, and the per-route limit of the shared HTTP client
 * pool. The static block sets two system properties before any test runs. Tests that change static
 * fields of App and Encoding put them back in finally, so later tests see the original values.
 */
package utiltest;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ConnectionPoolTimeoutException;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.util.EntityUtils;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

import app.Encoding;
import testutil.TestDB;
import util.CheckJSPForJSCSSVer;
import util.ChineseComparator;
import util.DateTool;
import util.DelayRun;
import util.DirZip;
import util.FF;
import util.HttpUtil;
import util.NoFactory;
import util.TimeStamp;
import webApp.App;

/** One test per job of the util helpers, through the project's own classes. */
public class UtilJobsTest {
	static {
		// The HTTP test reads the per-route limit back from HttpUtil instead of assuming 3, and
		// expects a blocked request to fail after this request timeout.
		System.setProperty("HTTPCLIENT_POOL_MAX_PER_ROUTE", "3");
		System.setProperty("HTTPCLIENT_CONNECTION_REQUEST_TIMEOUT", "500");
	}

	@Test
	void namesSortInPinyinOrder() {
		List<String> names = new ArrayList<>(Arrays.asList("张三", "Bob", "王五", "安娜", "Alice", "李四"));
		names.sort(new ChineseComparator());
		// Chinese names are expected to sort by their pinyin among the Latin names: 安娜 (An) comes
		// before Alice, and 李四 (Li) comes after Bob.
		assertEquals(Arrays.asList("安娜", "Alice", "Bob", "李四", "王五", "张三"), names);
	}

	@Test
	void billNumbersCountPerMonthAndOverall() throws Exception {
		TestDB.register();
		// The table is dropped first so a rerun starts empty; the result is ignored because the
		// table may not exist yet.
		FF.SafeExecute("", "drop table if exists b_bill");
		assertEquals("", FF.SafeExecute("", "create table b_bill (id varchar(40), billno varchar(40), billdate date)"));
		DateTool dt = new DateTool();
		// The {333} counter is expected to count per month: the third March case expects 003 even
		// though an April number was issued before it.
		String[][] cases = { { "2024-03-15", "B20240315001" }, { "2024-03-20", "B20240320002" },
				{ "2024-04-02", "B20240402001" }, { "2024-03-28", "B20240328003" }, { "2024-04-30", "B20240430002" } };
		for (String[] c : cases) {
			String[] ymd = c[0].split("-");
			Date d = dt.createDate(Integer.parseInt(ymd[0]), Integer.parseInt(ymd[1]), Integer.parseInt(ymd[2]));
			String no = NoFactory.newBillNo("", "b_bill", "billno", "B{yyyy}{mm}{dd}{333}", "billdate", d, "");
			assertEquals(c[1], no);
			// Each number is stored before the next call, and every expectation above depends on
			// those stored rows.
			FF.SafeExecute("", "insert into b_bill values ('" + no + "','" + no + "','" + c[0] + "')");
		}
		// With no date field, {1111} is expected to give a four-digit counter over the whole
		// table: X0001, then X0002 once X0001 is stored.
		assertEquals("X0001", NoFactory.newBillNo("", "b_bill", "billno", "X{1111}", "", null, ""));
		FF.SafeExecute("", "insert into b_bill values ('x1','X0001','2024-01-01')");
		assertEquals("X0002", NoFactory.newBillNo("", "b_bill", "billno", "X{1111}", "", null, ""));
		// An unknown pool is expected to yield text that names the pool rather than a bill number.
		assertTrue(NoFactory.newBillNo("nosuchpool", "b_bill", "billno", "X{1111}", "", null, "").contains("nosuchpool"));
	}

	@Test
	void folderZipsUnzipsAndRefusesEscapingEntry() throws Exception {
		Path tmp = Files.createTempDirectory("utilzip");
		Path src = tmp.resolve("src");
		Files.createDirectories(src.resolve("sub/empty"));
		Files.write(src.resolve("a.txt"), "甲".getBytes(StandardCharsets.UTF_8));
		Files.write(src.resolve("sub/b.txt"), "bee".getBytes(StandardCharsets.UTF_8));
		String zip = tmp.resolve("x.zip").toString();
		DirZip.zip(zip, src.toString(), null);
		Path out = tmp.resolve("out");
		DirZip.unzip(zip, out.toString(), null);
		assertEquals("甲", new String(Files.readAllBytes(out.resolve("src/a.txt")), StandardCharsets.UTF_8));
		assertEquals("bee", new String(Files.readAllBytes(out.resolve("src/sub/b.txt")), StandardCharsets.UTF_8));
		// The empty folder is expected to survive the round trip, and the source folder name stays
		// as the top level.
		assertTrue(Files.isDirectory(out.resolve("src/sub/empty")));

		String bad = tmp.resolve("bad.zip").toString();
		try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(bad))) {
			// If this entry were extracted, it would land in tmp itself, one level above out2.
			z.putNextEntry(new ZipEntry("../x"));
			z.write(1);
		}
		Path out2 = tmp.resolve("out2");
		assertThrows(IOException.class, () -> DirZip.unzip(bad, out2.toString(), null));
		// No file is allowed at the path the entry points to, so the exception must come before
		// anything is written.
		assertFalse(Files.exists(tmp.resolve("x")));
	}

	@Test
	void jspFolderGetsVersionTags() throws Exception {
		Path dir = Files.createTempDirectory("utiljsp");
		Files.createDirectories(dir.resolve("sub"));
		Files.write(dir.resolve("a.jsp"), "<link href=\"css/a.css\"><script src=\"js/中.js\"></script>".getBytes(StandardCharsets.UTF_8));
		Files.write(dir.resolve("sub/b.JSP"), "<script src=\"b.js\"></script>".getBytes(StandardCharsets.UTF_8));
		Files.write(dir.resolve("c.html"), "<script src=\"c.js\"></script>".getBytes(StandardCharsets.UTF_8));
		CheckJSPForJSCSSVer.checkPath(dir.toString());
		// The second run checks that files already tagged are not tagged again; the expected text
		// below has a single ?ver on each link.
		CheckJSPForJSCSSVer.checkPath(dir.toString());
		assertEquals("<link href=\"css/a.css?ver=<ss:ver>css/a.css</ss:ver>\"><script src=\"js/中.js?ver=<ss:ver>js/中.js</ss:ver>\"></script>",
				new String(Files.readAllBytes(dir.resolve("a.jsp")), StandardCharsets.UTF_8));
		// The upper-case .JSP extension is also expected to be processed.
		assertEquals("<script src=\"b.js?ver=<ss:ver>b.js</ss:ver>\"></script>", FF.ReadFile(dir.resolve("sub/b.JSP").toString()));
		// .html files are expected to stay untouched.
		assertEquals("<script src=\"c.js\"></script>", FF.ReadFile(dir.resolve("c.html").toString()));
	}

	@Test
	void fileNameCharsetIsDetected() throws Exception {
		Path root = Files.createTempDirectory("utilenc");
		String marker = "字符集检测勿删.txt";
		// a name written by a client in GBK and stored by the server as ISO8859-1 characters
		String stored = new String(marker.getBytes("GBK"), "ISO8859-1");
		Files.createDirectories(root.resolve("charsetdetect"));
		Files.write(root.resolve("charsetdetect").resolve(stored), new byte[0]);
		// Encoding.init changes these static fields, and App.FileRoot is pointed at the temporary
		// root, so all of them are saved here first.
		String old = App.FileRoot, server = Encoding.FileNameCharsetOnServer, client = Encoding.FileNameCharsetForClient;
		boolean need = Encoding.FileNameNeedEncoding;
		App.FileRoot = root.toString();
		try {
			Encoding.init();
			assertTrue(Encoding.FileNameNeedEncoding);
			assertEquals(marker, Encoding.FileName4Show(stored));
			assertEquals(stored, Encoding.FileName4ReadWrite(marker));
		} finally {
			App.FileRoot = old;
			Encoding.FileNameNeedEncoding = need;
			Encoding.FileNameCharsetOnServer = server;
			Encoding.FileNameCharsetForClient = client;
		}
	}

	@Test
	void delayedTasksAreDeduplicated() throws Exception {
		AtomicInteger first = new AtomicInteger(), second = new AtomicInteger();
		DelayRun.delayRun("utiltest", new TimerTask() {
			public void run() {
				first.incrementAndGet();
			}
		}, 300);
		// The second task is given the same key, so it is expected to replace the first: only the
		// second runs, once, and the key is gone afterwards.
		DelayRun.delayRun("utiltest", new TimerTask() {
			public void run() {
				second.incrementAndGet();
			}
		}, 300);
		// The wait is three times the 300 ms delay, which leaves time for the task to run.
		Thread.sleep(900);
		assertEquals(0, first.get());
		assertEquals(1, second.get());
		assertFalse(DelayRun.map.containsKey("utiltest"));
	}

	@Test
	void timeStampMeasuresElapsedTime() throws Exception {
		TimeStamp tm = new TimeStamp(false);
		Thread.sleep(60);
		tm.stamp("a");
		// The upper bound only catches runaway values; the message reports the measured cost when
		// the check fails.
		assertTrue(tm.getCost() >= 60 && tm.getCost() < 5000, "" + tm.getCost());
	}

	@Test
	void httpClientsShareTheLimitedPool() throws Exception {
		// Port 0 picks a free port. The thread pool lets the server answer the held requests at
		// the same time.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.setExecutor(Executors.newFixedThreadPool(8));
		server.createContext("/", ex -> {
			byte[] b = "hello".getBytes();
			ex.sendResponseHeaders(200, b.length);
			ex.getResponseBody().write(b);
			ex.close();
		});
		server.start();
		String home = "http://127.0.0.1:" + server.getAddress().getPort();
		List<CloseableHttpResponse> held = new ArrayList<>();
		try {
			CloseableHttpClient c = HttpUtil.getHttpClient(home);
			assertSame(c, HttpUtil.getHttpClient(home));
			try (CloseableHttpResponse r = c.execute(new HttpGet(home + "/x"))) {
				assertEquals("hello", EntityUtils.toString(r.getEntity()));
			}
			Field f = HttpUtil.class.getDeclaredField("cm");
			f.setAccessible(true);
			int perRoute = ((PoolingHttpClientConnectionManager) f.get(null)).getDefaultMaxPerRoute();
			// Each response is kept open and unread, so it holds its pooled connection. With the
			// route full, the next request is expected to time out waiting.
			for (int i = 0; i < perRoute; i++)
				held.add(c.execute(new HttpGet(home + "/x")));
			assertThrows(ConnectionPoolTimeoutException.class, () -> c.execute(new HttpGet(home + "/x")));
		} finally {
			// Closing the held responses gives their connections back to the shared pool, so later
			// users of HttpUtil are not blocked.
			for (CloseableHttpResponse r : held)
				r.close();
			server.stop(0);
		}
	}
}
