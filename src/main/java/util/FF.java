// Replaces the missing util.FF: the project's static toolbox (log, settings, crypto, SQL, files, requests, dates, scripts).
package util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.management.ManagementFactory;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;
import java.util.stream.Stream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.script.Bindings;
import javax.script.ScriptEngine;
import javax.servlet.ServletContext;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;
import org.openjdk.nashorn.api.scripting.NashornScriptEngineFactory;
import org.openjdk.nashorn.api.scripting.ScriptObjectMirror;
import org.slf4j.LoggerFactory;

import com.netflix.appinfo.InstanceInfo;
import com.netflix.discovery.shared.Application;

import webApp.App;

/**
 * Static helpers only; the shared state lives in the logger, the per-key cipher cache, the lazily
 * built script engine, homeURL and the per-thread log hand-off flag.
 */
public class FF {

	public static org.slf4j.Logger logger = LoggerFactory.getLogger(FF.class);

	/** Header (and WSRPC message key) carrying the encrypted token id. */
	public static String ENCRYPTED_TOKENID = "encryptedTokenid";

	/** Token of the built-in script user; random per process so no client can know it. */
	public static String ScriptEngineEmulateUser = "ScriptEngineEmulateUser-" + UUID.randomUUID();

	/**
	 * A request for code that needs one but has none: a Mockito mock whose methods return defaults
	 * such as null, or null itself when Mockito cannot be loaded.
	 */
	public static HttpServletRequest EHR = emptyRequest();

	/**
	 * When true, log also sends each entry through selrilix.MessageProducer.
	 */
	public static boolean zbusEnable;

	/**
	 * Key used by encryptString and decryptString when none or an empty one is given;
	 * getTokenIdFromRequest relies on it to read the ENCRYPTED_TOKENID header.
	 */
	private static final String DEFAULT_KEY = "ENCRYPT_KEY_PLACEHOLDER";
	/**
	 * Set while log forwards an entry, so a log call made by the forwarding code on the same
	 * thread only writes locally.
	 */
	private static final ThreadLocal<Boolean> inLogHandOff = ThreadLocal.withInitial(() -> Boolean.FALSE);
	/**
	 * AES keys derived once per key string by cipher.
	 */
	private static final ConcurrentHashMap<String, SecretKeySpec> keys = new ConcurrentHashMap<>();
	private static final Random random = new Random();
	/**
	 * Returned by getHomeURL when no request is at hand; set through setHomeURL.
	 */
	private static volatile String homeURL = "";
	/**
	 * Volatile for the double-checked creation in engine.
	 */
	private static volatile ScriptEngine scriptEngine;

	private static HttpServletRequest emptyRequest() {
		try {
			// Catching Throwable also covers the class-loading error raised when Mockito is
			// absent.
			return org.mockito.Mockito.mock(HttpServletRequest.class);
		} catch (Throwable e) {
			return null;
		}
	}

	// ---------------------------------------------------------------- log

	public static void log(Object o) {
		String s;
		// A throwable is logged as its full stack trace, anything else through String.valueOf, so
		// null logs as the text null.
		if (o instanceof Throwable) {
			StringWriter sw = new StringWriter();
			((Throwable) o).printStackTrace(new PrintWriter(sw));
			s = sw.toString();
		} else {
			s = String.valueOf(o);
		}
		// The local logger gets every entry, whatever happens to forwarding.
		logger.info(s);
		// Forwarding is skipped on re-entry and on LogService's own sending thread, so forwarding
		// cannot loop back into itself.
		if (inLogHandOff.get() || Thread.currentThread() == LogService.quickSendMessageThread)
			return;
		inLogHandOff.set(Boolean.TRUE);
		try {
			// The log service itself, with appName log, does not forward to itself.
			if (App.logServie_valid && !"log".equals(App.appName))
				LogService.quickSend(s);
			if (zbusEnable) {
				try {
					selrilix.MessageProducer.sendLog(App.appName, s);
				} catch (Throwable e) {
				}
			}
		} catch (Throwable e) {
		} finally {
			// Cleared in finally so a failure while forwarding does not silence later forwarding
			// on this thread.
			inLogHandOff.set(Boolean.FALSE);
		}
	}

	public static String exceptionMessage(Throwable e) {
		if (e == null)
			return "";
		Throwable t = e;
		// Follows causes until one has a message, stopping at a self-referencing cause: a
		// RuntimeException without message wrapping an IOException with message x gives x, and
		// with no message anywhere the toString of the last cause is used.
		while (t.getMessage() == null && t.getCause() != null && t.getCause() != t)
			t = t.getCause();
		return t.getMessage() == null ? t.toString() : t.getMessage();
	}

	public static String stackTrace() {
		StringBuilder sb = new StringBuilder();
		for (StackTraceElement el : Thread.currentThread().getStackTrace())
			sb.append(el).append("\n");
		return sb.toString();
	}

	// ---------------------------------------------------------------- settings

	public static String getVMProperty(String name, String def) {
		// A system property wins over an environment variable of the same name.
		String v = System.getProperty(name);
		if (v == null)
			v = System.getenv(name);
		return v == null ? def : v;
	}

	public static int getVMProperty(String name, int def) {
		String v = getVMProperty(name, "");
		try {
			// Missing or non-numeric values give def.
			return Integer.parseInt(v.trim());
		} catch (Exception e) {
			return def;
		}
	}

	// ---------------------------------------------------------------- text

	public static String replaceAll(String s, String pattern, String replacement) {
		if (s == null)
			return "";
		if (pattern == null || pattern.isEmpty())
			return s;
		if (replacement == null)
			replacement = "";
		try {
			// quoteReplacement makes $ and backslash in the replacement literal; an invalid
			// pattern such as a(b falls back to plain text replacement.
			return Pattern.compile(pattern).matcher(s).replaceAll(Matcher.quoteReplacement(replacement));
		} catch (PatternSyntaxException e) {
			return s.replace(pattern, replacement);
		}
	}

	public static String right(String s, int n) {
		if (s == null)
			return "";
		// right("abcdef", 2) is "ef"; a string no longer than n comes back whole.
		return s.length() <= n ? s : s.substring(s.length() - n);
	}

	/** Increments the trailing digits, keeping their width ("009" → "010", "A99" → "A100"). */
	public static String stringInc(String s) {
		if (s == null || s.isEmpty())
			return "1";
		char[] c = s.toCharArray();
		int i = c.length - 1;
		// Walks the trailing digits from the end: the first digit below 9 is raised and the string
		// returned, and each 9 turns to 0 and carries left.
		while (i >= 0 && Character.isDigit(c[i])) {
			if (c[i] != '9') {
				c[i]++;
				return new String(c);
			}
			c[i] = '0';
			i--;
		}
		String t = new String(c);
		// Reached when the carry runs past every trailing digit: a 1 is inserted before them, so
		// 999 becomes 1000, A99 becomes A100 and AB, with no digits, becomes AB1.
		return t.substring(0, i + 1) + "1" + t.substring(i + 1);
	}

	public static String appendWhere(String where1, String where2, String op) {
		String a = where1 == null ? "" : where1.trim();
		String b = where2 == null ? "" : where2.trim();
		if (b.isEmpty())
			return a;
		if (a.isEmpty())
			return b;
		// Both parts are bracketed so op applies to them whole: a=1 and b=2 with or give (a=1) or
		// (b=2).
		return "(" + a + ") " + op + " (" + b + ")";
	}

	public static int String2Int(String s) {
		try {
			return Integer.parseInt(s.trim());
		} catch (Exception e) {
			try {
				// Falls back to the decimal form and truncates, so 3.7 gives 3; null or text gives
				// 0.
				return (int) Double.parseDouble(s.trim());
			} catch (Exception ee) {
				return 0;
			}
		}
	}

	public static long String2Long(String s) {
		try {
			return Long.parseLong(s.trim());
		} catch (Exception e) {
			try {
				return (long) Double.parseDouble(s.trim());
			} catch (Exception ee) {
				return 0;
			}
		}
	}

	public static String MD5(String s) {
		return hash("MD5", s);
	}

	private static String hash(String algorithm, String s) {
		try {
			// null hashes as the empty string; the result is lowercase hex, 32 characters for MD5.
			byte[] b = MessageDigest.getInstance(algorithm).digest((s == null ? "" : s).getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder();
			for (byte x : b)
				sb.append(String.format("%02x", x));
			return sb.toString();
		} catch (Exception e) {
			return "";
		}
	}

	public static int buildRandom(int digits) {
		if (digits <= 1)
			return random.nextInt(10);
		int min = (int) Math.pow(10, digits - 1);
		// For digits 3, min is 100 and nextInt(900) adds 0 to 899, so the result lies in 100 to
		// 999 and always has three digits.
		return min + random.nextInt(min * 9);
	}

	public static String buildPWD(String pwd, int id) {
		// The user id is mixed into the hashed text, so two users with the same password get
		// different hashes, and checking a password needs the same id again.
		return hash("SHA-256", id + ":" + pwd);
	}

	public static String buildTipInfoURL(String info) {
		try {
			return "tipinfo.jsp?info=" + URLEncoder.encode(info == null ? "" : info, "UTF-8");
		} catch (Exception e) {
			return "tipinfo.jsp";
		}
	}

	// ---------------------------------------------------------------- crypto

	public static String encryptString(String s) {
		return encryptString(s, DEFAULT_KEY);
	}

	public static String encryptString(String s, String key) {
		try {
			Cipher c = cipher(Cipher.ENCRYPT_MODE, key);
			byte[] b = c.doFinal((s == null ? "" : s).getBytes(StandardCharsets.UTF_8));
			// URL-safe Base64 without padding keeps the text usable in headers, cookies and query
			// strings; any failure gives "".
			return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
		} catch (Exception e) {
			return "";
		}
	}

	public static String decryptString(String s) {
		return decryptString(s, DEFAULT_KEY);
	}

	public static String decryptString(String s, String key) {
		if (s == null || s.isEmpty())
			return "";
		try {
			Cipher c = cipher(Cipher.DECRYPT_MODE, key);
			// Bad Base64, a different key or damaged text fails decoding or padding and gives "".
			return new String(c.doFinal(Base64.getUrlDecoder().decode(s)), StandardCharsets.UTF_8);
		} catch (Exception e) {
			return "";
		}
	}

	private static Cipher cipher(int mode, String key) throws Exception {
		if (key == null || key.isEmpty())
			key = DEFAULT_KEY;
		SecretKeySpec k = keys.computeIfAbsent(key, x -> {
			try {
				// The key string is hashed with SHA-256 and the first 16 bytes form an AES-128
				// key, so a string of any length works; the result is cached per string.
				byte[] d = MessageDigest.getInstance("SHA-256").digest(x.getBytes(StandardCharsets.UTF_8));
				return new SecretKeySpec(java.util.Arrays.copyOf(d, 16), "AES");
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
		// The IV is the key bytes themselves, so encryption with one key string is deterministic:
		// the same text always gives the same output, and any process knowing the key string can
		// decrypt without extra data.
		c.init(mode, k, new IvParameterSpec(java.util.Arrays.copyOfRange(k.getEncoded(), 0, 16)));
		return c;
	}

	// ---------------------------------------------------------------- dates

	public static String date2String(Date d, String format) {
		if (d == null)
			return "";
		// A new formatter per call, since SimpleDateFormat instances must not be shared between
		// threads.
		return new SimpleDateFormat(format).format(d);
	}

	public static String get_yyyyMMdd_Date(Date d) {
		return date2String(d, "yyyy.MM.dd");
	}

	public static String get_yyyyMMdd_HHmm_FormatedDate(Date d) {
		return date2String(d, "yyyy.MM.dd HH:mm");
	}

	public static String get_yyyyMMddHHmmss_noDotFormatedString(Date d) {
		return date2String(d, "yyyyMMddHHmmss");
	}

	/**
	 * Tried in order by String2Date; an entry only counts when it consumes the whole text.
	 */
	private static final String[] DATE_FORMATS = { "yyyy.MM.dd HH:mm:ss", "yyyy.MM.dd HH:mm", "yyyy.MM.dd",
			"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd", "yyyy/MM/dd HH:mm:ss", "yyyy/MM/dd",
			"yyyyMMddHHmmss", "yyyyMMdd" };

	public static Date String2Date(String s) {
		if (s == null)
			return null;
		s = s.trim();
		for (String f : DATE_FORMATS) {
			SimpleDateFormat sdf = new SimpleDateFormat(f);
			// Strict parsing rejects impossible dates: 2024-02-30 matches no format and gives
			// null.
			sdf.setLenient(false);
			ParsePosition pp = new ParsePosition(0);
			Date d = sdf.parse(s, pp);
			// The parse position check refuses a format that matches only a prefix of the text
			// rather than dropping the rest.
			if (d != null && pp.getIndex() == s.length())
				return d;
		}
		return null;
	}

	public static void sleep(int ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			// Restores the interrupt flag so callers can still see the interruption.
			Thread.currentThread().interrupt();
		}
	}

	public static void delay(int ms) {
		sleep(ms);
	}

	// ---------------------------------------------------------------- files

	public static void MkDirs(String path) {
		if (path != null && !path.isEmpty())
			new File(path).mkdirs();
	}

	public static boolean dirExists(String path) {
		return path != null && new File(path).isDirectory();
	}

	public static boolean fileExists(String path) {
		return path != null && !path.isEmpty() && new File(path).exists();
	}

	public static void deleteFile(String path) {
		if (path != null)
			new File(path).delete();
	}

	public static void delTree(String path) {
		if (path == null || path.isEmpty() || !new File(path).exists())
			return;
		try (Stream<Path> s = Files.walk(Paths.get(path))) {
			// Reverse path order deletes every file before the folder holding it.
			s.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
		} catch (Exception e) {
			log("delTree " + path + ": " + exceptionMessage(e));
		}
	}

	public static void makeSurePathOfFileExists(String file) throws Exception {
		File p = new File(file).getAbsoluteFile().getParentFile();
		if (p != null)
			p.mkdirs();
	}

	public static String ReadFile(String file) {
		return ReadFile(file, "UTF-8");
	}

	public static String ReadFile(String file, String charset) {
		try {
			String s = new String(Files.readAllBytes(Paths.get(file)), charset);
			// A leading byte order mark is dropped; a missing or unreadable file reads as "".
			return s.startsWith("\uFEFF") ? s.substring(1) : s;
		} catch (Exception e) {
			return "";
		}
	}

	public static String readFile(String file) throws Exception {
		return ReadFile(file);
	}

	public static void SaveToFile(String file, String text, boolean append) {
		try {
			makeSurePathOfFileExists(file);
			// Appending creates the file if needed; otherwise it is created or truncated and
			// rewritten. Parent folders are made first and failures are only logged.
			Files.write(Paths.get(file), (text == null ? "" : text).getBytes(StandardCharsets.UTF_8),
					append ? new StandardOpenOption[] { StandardOpenOption.CREATE, StandardOpenOption.APPEND }
							: new StandardOpenOption[] { StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING,
									StandardOpenOption.WRITE });
		} catch (Exception e) {
			log("SaveToFile " + file + ": " + exceptionMessage(e));
		}
	}

	public static String pathJoin(String a, String b) {
		if (a == null || a.isEmpty())
			return b == null ? "" : b;
		if (b == null || b.isEmpty())
			return a;
		// Separators between the parts are reduced to one forward slash: C:\web\ and \js\a.js give
		// C:\web/js\a.js.
		while (a.length() > 1 && (a.endsWith("/") || a.endsWith("\\")))
			a = a.substring(0, a.length() - 1);
		while (b.startsWith("/") || b.startsWith("\\"))
			b = b.substring(1);
		return a + "/" + b;
	}

	/** [folder, name without extension, extension without the dot]. */
	public static String[] splitFileName(String file) throws Exception {
		String f = file == null ? "" : file;
		// Both separators count: a/b.tar.gz gives [a, b.tar, gz], and a name without a dot gets an
		// empty extension.
		int p = Math.max(f.lastIndexOf('/'), f.lastIndexOf('\\'));
		String dir = p >= 0 ? f.substring(0, p) : "";
		String name = f.substring(p + 1);
		int d = name.lastIndexOf('.');
		if (d < 0)
			return new String[] { dir, name, "" };
		return new String[] { dir, name.substring(0, d), name.substring(d + 1) };
	}

	public static String getAppRealPath(ServletContext ctx, String sub) {
		String root = ctx == null ? null : ctx.getRealPath("/");
		// getRealPath can return null when the content is not on the file system; the working
		// folder is used then.
		if (root == null)
			root = new File(".").getAbsolutePath();
		while (root.length() > 1 && (root.endsWith("/") || root.endsWith("\\")))
			root = root.substring(0, root.length() - 1);
		return sub == null || sub.isEmpty() ? root : pathJoin(root, sub);
	}

	// ---------------------------------------------------------------- SQL

	public static String SafeExecute(String dsn, String sql) {
		return SafeExecute(dsn, sql, true);
	}

	public static String SafeExecute(String dsn, String sql, boolean logError) {
		DBF dbf = DBF.getInstance();
		Connection con = null;
		try {
			con = dbf.getConnection(dsn);
			// A name that resolves to no pool is reported as the result text instead of throwing.
			if (con == null)
				return dsn + "不是合法的数据库连接名";
			return SafeExecute(con, sql, logError);
		} catch (Exception e) {
			return exceptionMessage(e);
		} finally {
			dbf.releaseConnection(con);
		}
	}

	public static String SafeExecute(Connection con, String sql) {
		return SafeExecute(con, sql, true);
	}

	/** Runs one statement; "" on success, else the error text (logged when logError). */
	public static String SafeExecute(Connection con, String sql, boolean logError) {
		// Returns "" when the statement runs and the error text otherwise, including for Errors,
		// as Throwable is caught.
		try (Statement st = con.createStatement()) {
			st.execute(sql);
			return "";
		} catch (Throwable e) {
			String err = exceptionMessage(e);
			if (logError)
				log("SQL 执行错误：" + err + "  SQL: " + sql);
			return err;
		}
	}

	/** Runs the statements in one transaction; "" on success, else the error text. */
	public static String SafeExecute(String dsn, ArrayList<String> sqls, boolean logError) {
		DBF dbf = DBF.getInstance();
		Connection con = null;
		boolean auto = true;
		try {
			con = dbf.getConnection(dsn);
			if (con == null)
				return dsn + "不是合法的数据库连接名";
			// The previous auto-commit mode is remembered and restored in finally, since the
			// connection goes back to its pool.
			auto = con.getAutoCommit();
			con.setAutoCommit(false);
			try (Statement st = con.createStatement()) {
				for (String sql : sqls)
					st.execute(sql);
			}
			con.commit();
			return "";
		} catch (Throwable e) {
			try {
				// Any failure rolls back the statements already run, so the list takes effect
				// whole or not at all.
				if (con != null)
					con.rollback();
			} catch (Exception ee) {
			}
			String err = exceptionMessage(e);
			if (logError)
				log("SQL 执行错误：" + err);
			return err;
		} finally {
			try {
				if (con != null)
					con.setAutoCommit(auto);
			} catch (Exception e) {
			}
			dbf.releaseConnection(con);
		}
	}

	public static String getStringFromSQL(String dsn, String sql) {
		DBF dbf = DBF.getInstance();
		Connection con = null;
		try {
			con = dbf.getConnection(dsn);
			// No pool gives "".
			return con == null ? "" : getStringFromSQL(con, sql);
		} catch (Exception e) {
			log(exceptionMessage(e));
			return "";
		} finally {
			dbf.releaseConnection(con);
		}
	}

	/** First column of the first row; "" for no row, a null value or an error. */
	public static String getStringFromSQL(Connection con, String sql) {
		try (Statement st = con.createStatement(); ResultSet rs = st.executeQuery(sql)) {
			if (rs.next()) {
				String s = rs.getString(1);
				// SQL NULL and no row both give "", so the caller cannot tell them apart.
				return s == null ? "" : s;
			}
			return "";
		} catch (Exception e) {
			log("getStringFromSQL: " + exceptionMessage(e) + "  SQL: " + sql);
			return "";
		}
	}

	public static JSONArray getJSONArrayFromSQL(String dsn, String sql) {
		JSONArray ret = new JSONArray();
		DBF dbf = DBF.getInstance();
		Connection con = null;
		try {
			con = dbf.getConnection(dsn);
			// With no pool the connection is null; the resulting exception is logged and an empty
			// array returned.
			try (Statement st = con.createStatement(); ResultSet rs = st.executeQuery(sql)) {
				ResultSetMetaData md = rs.getMetaData();
				int n = md.getColumnCount();
				while (rs.next()) {
					JSONObject row = new JSONObject();
					for (int i = 1; i <= n; i++) {
						String v = rs.getString(i);
						// Columns become lower-cased keys by their labels, so aliases count, and
						// every value is text with NULL as "".
						row.put(md.getColumnLabel(i).toLowerCase(), v == null ? "" : v);
					}
					ret.put(row);
				}
			}
		} catch (Exception e) {
			log("getJSONArrayFromSQL: " + exceptionMessage(e) + "  SQL: " + sql);
		} finally {
			dbf.releaseConnection(con);
		}
		return ret;
	}

	public static boolean tableExists(String dsn, String table) {
		DBF dbf = DBF.getInstance();
		Connection con = null;
		try {
			con = dbf.getConnection(dsn);
			return con != null && tableExists(con, table);
		} catch (Exception e) {
			return false;
		} finally {
			dbf.releaseConnection(con);
		}
	}

	/** A table or view of that name in the connection's current catalog. */
	public static boolean tableExists(Connection con, String table) {
		try {
			DatabaseMetaData md = con.getMetaData();
			// Metadata name matching follows each database's stored case, so the name is tried as
			// given, in lower case and in upper case.
			for (String t : new String[] { table, table.toLowerCase(), table.toUpperCase() }) {
				try (ResultSet rs = md.getTables(con.getCatalog(), null, t, null)) {
					if (rs.next())
						return true;
				}
			}
		} catch (Exception e) {
		}
		return false;
	}

	public static void dropIndex(String dsn, String index) throws Exception {
		DBF dbf = DBF.getInstance();
		Connection con = null;
		try {
			con = dbf.getConnection(dsn);
			// MySQL needs the table in drop index, so it is looked up in information_schema for
			// the current schema; an unknown index drops nothing.
			if (DBFunction.isMySQL(con)) {
				String table = "";
				try (PreparedStatement ps = con.prepareStatement(
						"select table_name from information_schema.statistics where table_schema=database() and index_name=?")) {
					ps.setString(1, index);
					try (ResultSet rs = ps.executeQuery()) {
						if (rs.next())
							table = rs.getString(1);
					}
				}
				if (!table.isEmpty())
					SafeExecute(con, "drop index " + index + " on " + table, false);
			} else {
				// Other dialects take the bare index name; errors are not logged, so dropping a
				// missing index passes quietly.
				SafeExecute(con, "drop index " + index, false);
			}
		} finally {
			dbf.releaseConnection(con);
		}
	}

	/** A file named "$dialect_..." is only for that dialect; files without the prefix are for all. */
	public static boolean isSQLFileForDialect(String dsn, String file) throws Exception {
		if (file == null || !file.startsWith("$"))
			return true;
		int p = file.indexOf('_');
		// The dialect is the text between $ and the first underscore: $mssql_init.sql gives mssql.
		String d = (p > 0 ? file.substring(1, p) : file.substring(1)).toLowerCase();
		DBF dbf = DBF.getInstance();
		Connection con = null;
		try {
			con = dbf.getConnection(dsn);
			// Spaces are removed so Microsoft SQL Server reads as microsoftsqlserver and matches
			// sqlserver; other dialect names match by substring.
			String product = con.getMetaData().getDatabaseProductName().toLowerCase().replace(" ", "");
			if (d.equals("mysql") || d.equals("mariadb"))
				return product.contains("mysql") || product.contains("mariadb");
			if (d.equals("mssql") || d.equals("sqlserver"))
				return product.contains("sqlserver");
			if (d.equals("pg") || d.equals("postgres") || d.equals("postgresql"))
				return product.contains("postgres");
			return product.contains(d);
		} finally {
			dbf.releaseConnection(con);
		}
	}

	public static String removeInvalidCharOfSQL(String sql) throws Exception {
		if (sql == null)
			return "";
		// Strips byte order marks, turns ideographic spaces into plain ones and drops trailing
		// semicolons: select 1 ;; becomes select 1.
		String s = sql.replace("\uFEFF", "").replace('\u3000', ' ').trim();
		while (s.endsWith(";"))
			s = s.substring(0, s.length() - 1).trim();
		return s;
	}

	public static String getDefaultCorporationId() {
		// The first corporation of node type by innerorder then id, or "" when there is none.
		return getStringFromSQL("", "select id from app_corporation where nodetype='node' order by innerorder, id");
	}

	public static String getFirstAppId() {
		return getStringFromSQL("", "select id from app_app where nodetype='leaf' order by innerorder, id");
	}

	/** Gives a corporation without an app the first app. */
	public static void addDefaultApp2Corporation(String corporationid) {
		// Nothing happens when no app exists.
		String appid = getFirstAppId();
		if (appid.isEmpty())
			return;
		DBF dbf = DBF.getInstance();
		Connection con = null;
		try {
			con = dbf.getConnection("");
			// Only a corporation whose appid is null or empty is changed, so an existing
			// assignment stays.
			try (PreparedStatement ps = con.prepareStatement(
					"update app_corporation set appid=? where id=? and (appid is null or appid='')")) {
				ps.setString(1, appid);
				ps.setString(2, corporationid);
				ps.executeUpdate();
			}
		} catch (Exception e) {
			log("addDefaultApp2Corporation: " + exceptionMessage(e));
		} finally {
			dbf.releaseConnection(con);
		}
	}

	public static Map json2map(JSONObject js, boolean asString) throws Exception {
		Map<String, Object> ret = new HashMap<>();
		if (js == null)
			return ret;
		for (String k : js.keySet()) {
			Object v = js.opt(k);
			// Keys with a Java null are left out; asString turns each value into its toString
			// text.
			if (v != null)
				ret.put(k, asString ? v.toString() : v);
		}
		return ret;
	}

	// ---------------------------------------------------------------- requests, cookies, session

	public static String getStringFromRequest(HttpServletRequest req, String name, String def) {
		if (req == null)
			return def;
		try {
			String v = req.getParameter(name);
			return v == null ? def : v;
		} catch (Exception e) {
			return def;
		}
	}

	public static int getIntFromRequest(HttpServletRequest req, String name, int def) {
		// A missing or non-integer parameter gives def.
		return toInt(getStringFromRequest(req, name, null), def);
	}

	private static int toInt(String s, int def) {
		try {
			return Integer.parseInt(s.trim());
		} catch (Exception e) {
			return def;
		}
	}

	public static String getStringFromMap(HashMap<String, String> map, String key, String def) throws Exception {
		String v = map == null ? null : map.get(key);
		return v == null ? def : v;
	}

	public static String getStringFromMap(LinkedHashMap<String, String> map, String key, String def) throws Exception {
		return getStringFromMap((HashMap<String, String>) map, key, def);
	}

	public static int getIntFromMap(LinkedHashMap<String, String> map, String key, int def) throws Exception {
		return toInt(map == null ? null : map.get(key), def);
	}

	public static String getCookie(HttpServletRequest req, String name, String path, String def) {
		if (req == null)
			return def;
		Cookie[] cs = req.getCookies();
		if (cs == null)
			return def;
		// Only the name decides; the first cookie with that name and a non-null value wins.
		for (Cookie c : cs) {
			if (c != null && name.equals(c.getName()) && c.getValue() != null)
				return c.getValue();
		}
		return def;
	}

	public static void setCookie(HttpServletResponse res, String name, String path, String value, int maxAge) {
		if (res == null)
			return;
		Cookie c = new Cookie(name, value);
		c.setPath(path);
		c.setMaxAge(maxAge);
		res.addCookie(c);
	}

	public static String getTokenIdFromCookieString(String cookies) {
		if (cookies == null)
			return "";
		for (String part : cookies.split(";")) {
			int p = part.indexOf('=');
			// Example: a=1; tokenid=xyz gives xyz; only the exact name tokenid before the =
			// matches.
			if (p > 0 && part.substring(0, p).trim().equals("tokenid"))
				return part.substring(p + 1).trim();
		}
		return "";
	}

	/** Cookie "tokenid", else the decrypted ENCRYPTED_TOKENID header, else "". */
	public static String getTokenIdFromRequest(HttpServletRequest req) {
		if (req == null)
			return "";
		// The tokenid cookie wins; callers without cookies can send the token encrypted with the
		// default key in the ENCRYPTED_TOKENID header.
		String t = getCookie(req, "tokenid", "/", "");
		if (!t.isEmpty())
			return t;
		String h = req.getHeader(ENCRYPTED_TOKENID);
		return h == null || h.isEmpty() ? "" : decryptString(h);
	}

	public static String getCurrentCorporationIdForCurrenUser(HttpServletRequest req) {
		String c = getCookie(req, "corporationid", "/", "");
		// The cookie wins over the session attribute.
		if (c.isEmpty()) {
			Object o = getSessionValue(req, "corporationid", (Object) null);
			c = o == null ? "" : o.toString();
		}
		return c;
	}

	public static Object getSessionValue(HttpServletRequest req, String key, String def) {
		return getSessionValue(req, key, (Object) def);
	}

	public static Object getSessionValue(HttpServletRequest req, String key, Object def) {
		if (req == null)
			return def;
		try {
			// getSession(false) so reading never creates a session.
			HttpSession s = req.getSession(false);
			Object v = s == null ? null : s.getAttribute(key);
			return v == null ? def : v;
		} catch (Exception e) {
			return def;
		}
	}

	public static void setSessionValue(HttpServletRequest req, String key, Object value) {
		if (req == null)
			return;
		try {
			// Writing creates the session when needed; a null value removes the attribute.
			HttpSession s = req.getSession();
			if (s == null)
				return;
			if (value == null)
				s.removeAttribute(key);
			else
				s.setAttribute(key, value);
		} catch (Exception e) {
		}
	}

	/**
	 * Proxy headers checked in this order before the socket address.
	 */
	private static final String[] IP_HEADERS = { "X-Forwarded-For", "X-Real-IP", "Proxy-Client-IP", "WL-Proxy-Client-IP",
			"HTTP_CLIENT_IP", "HTTP_X_FORWARDED_FOR" };

	public static String getClientIpAddr(HttpServletRequest req) {
		if (req == null)
			return "";
		for (String h : IP_HEADERS) {
			String v = req.getHeader(h);
			if (v == null)
				continue;
			for (String ip : v.split(",")) {
				ip = ip.trim();
				if (!ip.isEmpty() && !ip.equalsIgnoreCase("unknown"))
					return ip;
			}
		}
		String r = req.getRemoteAddr();
		return r == null ? "" : r;
	}

	public static String getIpAddr(HttpServletRequest req) throws Exception {
		return getClientIpAddr(req);
	}

	/**
	 * The list holds addresses separated by commas, semicolons or white space; an entry may use
	 * "*" for any part ("192.168.1.*") or end with "." as a prefix ("10.1.").
	 */
	public static boolean ipInWhitelist(String ip, String list) throws Exception {
		if (ip == null || ip.isEmpty() || list == null)
			return false;
		for (String e : list.split("[,;\\s]+")) {
			e = e.trim();
			if (e.isEmpty())
				continue;
			if (e.equals(ip) || (e.endsWith(".") && ip.startsWith(e)))
				return true;
			if (e.contains("*") && ip.matches(Pattern.quote(e).replace("*", "\\E[0-9a-fA-F:.]*\\Q")))
				return true;
		}
		return false;
	}

	public static String getHomeURL(HttpServletRequest req) throws Exception {
		if (req == null)
			return homeURL;
		// The port is always written, even 80 or 443.
		return req.getScheme() + "://" + req.getServerName() + ":" + req.getServerPort() + req.getContextPath();
	}

	public static void setHomeURL(String url) {
		homeURL = url == null ? "" : url;
	}

	// ---------------------------------------------------------------- network

	public static String[] getAllIPAddress() {
		ArrayList<String> ret = new ArrayList<>();
		try {
			Enumeration<NetworkInterface> nis = NetworkInterface.getNetworkInterfaces();
			while (nis != null && nis.hasMoreElements()) {
				NetworkInterface ni = nis.nextElement();
				// Only interfaces that are up, only IPv4, each address once.
				if (!ni.isUp())
					continue;
				Enumeration<InetAddress> as = ni.getInetAddresses();
				while (as.hasMoreElements()) {
					InetAddress a = as.nextElement();
					if (a instanceof Inet4Address && !ret.contains(a.getHostAddress()))
						ret.add(a.getHostAddress());
				}
			}
		} catch (Exception e) {
		}
		return ret.toArray(new String[0]);
	}

	/** Port of Tomcat's HTTP connector from its MBean, else the setting APP_PORT. */
	public static int getTomcatPort() {
		try {
			MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
			// Each Connector MBean is checked; the first with an HTTP protocol, plain http scheme
			// and a positive port wins.
			Set<ObjectName> names = mbs.queryNames(new ObjectName("*:type=Connector,*"), null);
			for (ObjectName n : names) {
				Object protocol = mbs.getAttribute(n, "protocol");
				Object scheme = mbs.getAttribute(n, "scheme");
				if (protocol == null || !(protocol.toString().contains("HTTP") || protocol.toString().contains("Http11")))
					continue;
				if (scheme != null && !"http".equals(scheme.toString()))
					continue;
				int port = toInt(String.valueOf(mbs.getAttribute(n, "port")), 0);
				try {
					// localPort, when positive, replaces the configured port.
					int local = toInt(String.valueOf(mbs.getAttribute(n, "localPort")), 0);
					if (local > 0)
						port = local;
				} catch (Exception e) {
				}
				if (port > 0)
					return port;
			}
		} catch (Exception e) {
		}
		// With no such connector, the APP_PORT property or variable is used, else 8080.
		return getVMProperty("APP_PORT", 8080);
	}

	public static boolean isHostConnectable(String host, int port) {
		try (Socket s = new Socket()) {
			// Gives up after 3 seconds.
			s.connect(new InetSocketAddress(host, port), 3000);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/** "host:port;..." of the zbus instances registered in Eureka, "" when none. */
	public static String getZBusNameServer() {
		if (App.eurekaClient == null)
			return "";
		try {
			List<InstanceInfo> list = App.eurekaClient.getInstancesByVipAddress("zbus", false);
			if (list == null || list.isEmpty()) {
				// When the VIP address finds nothing, the application named zbus is tried.
				Application a = App.eurekaClient.getApplication("zbus");
				list = a == null ? Collections.emptyList() : a.getInstances();
			}
			StringBuilder sb = new StringBuilder();
			for (InstanceInfo i : list) {
				// Only UP instances are listed, joined as ip:port with semicolons between them.
				if (i.getStatus() != InstanceInfo.InstanceStatus.UP)
					continue;
				if (sb.length() > 0)
					sb.append(";");
				sb.append(i.getIPAddr()).append(":").append(i.getPort());
			}
			return sb.toString();
		} catch (Exception e) {
			return "";
		}
	}

	public static String executeShellCommand(String cmd) {
		try {
			// Runs through cmd /c where the path separator is a backslash, otherwise through sh
			// -c.
			ProcessBuilder pb = File.separatorChar == '\\' ? new ProcessBuilder("cmd", "/c", cmd)
					: new ProcessBuilder("sh", "-c", cmd);
			// Only standard output is returned; it is read to its end first, then the wait for the
			// process is capped at 10 seconds.
			pb.redirectErrorStream(false);
			Process p = pb.start();
			String out;
			try (InputStream in = p.getInputStream()) {
				out = new String(readAll(in), StandardCharsets.UTF_8);
			}
			p.waitFor(10, TimeUnit.SECONDS);
			return out.trim();
		} catch (Exception e) {
			return "";
		}
	}

	private static byte[] readAll(InputStream in) throws Exception {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] b = new byte[8192];
		int n;
		while ((n = in.read(b)) > 0)
			bos.write(b, 0, n);
		return bos.toByteArray();
	}

	/** GET; the body, or "" on any failure. */
	public static String getStringFromURL(String url, String charset) throws Exception {
		try {
			HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
			c.setConnectTimeout(5000);
			c.setReadTimeout(30000);
			// A status of 400 or above, like any failure, gives "".
			if (c.getResponseCode() >= 400)
				return "";
			try (InputStream in = c.getInputStream()) {
				return new String(readAll(in), charset);
			}
		} catch (Exception e) {
			return "";
		}
	}

	private static Object[] post(String url, String data, String charset) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setConnectTimeout(5000);
		c.setReadTimeout(60000);
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/json; charset=" + charset);
		try (OutputStream os = c.getOutputStream()) {
			os.write((data == null ? "" : data).getBytes(charset));
		}
		int code = c.getResponseCode();
		// For error statuses the error stream is read, so the body comes back either way.
		InputStream in = code >= 400 ? c.getErrorStream() : c.getInputStream();
		String body = "";
		if (in != null) {
			try (InputStream i = in) {
				body = new String(readAll(i), charset);
			}
		}
		// Status code and body, used by postStringToURL and $httpPost.
		return new Object[] { code, body };
	}

	/** POST of the text; the reply body, or "" on failure. */
	public static String postStringToURL(String url, String data, String charset, boolean unused) throws Exception {
		try {
			return (String) post(url, data, charset)[1];
		} catch (Exception e) {
			log("postStringToURL " + url + ": " + exceptionMessage(e));
			return "";
		}
	}

	/** POSTs param's "body" as JSON; {success, status, response: reply body}. */
	public static Object $httpPost(String url, String param, boolean unused) throws Exception {
		// param must be JSON object text; only its body member is posted, and a parse failure here
		// is thrown rather than returned.
		JSONObject p = new JSONObject(param);
		Object body = p.opt("body");
		JSONObject ret = new JSONObject();
		try {
			Object[] r = post(url, body == null ? "" : body.toString(), "UTF-8");
			int code = (Integer) r[0];
			// success means a status below 400.
			ret.put("success", code < 400).put("status", code).put("response", (String) r[1]);
		} catch (Exception e) {
			ret.put("success", false).put("message", exceptionMessage(e)).put("response", "");
		}
		return ret;
	}

	// ---------------------------------------------------------------- scripts

	private static ScriptEngine engine() {
		// Double-checked so the engine is built once and later calls skip the lock.
		if (scriptEngine == null) {
			synchronized (FF.class) {
				if (scriptEngine == null)
					scriptEngine = new NashornScriptEngineFactory().getScriptEngine();
			}
		}
		return scriptEngine;
	}

	public static Object runScript(String script, JSONObject param, HttpServletRequest req, HttpServletResponse res)
			throws Exception {
		return eval(script, param, req, res);
	}

	/** Script tag form: the id is bound as param (and id), the body is the script. */
	public static Object runScript(String id, String script, HttpServletRequest req, HttpServletResponse res)
			throws Exception {
		return eval(script, id, req, res);
	}

	private static Object eval(String script, Object param, HttpServletRequest req, HttpServletResponse res)
			throws Exception {
		if (script == null || script.trim().isEmpty())
			return null;
		ScriptEngine e = engine();
		// Fresh bindings per call keep script globals apart while the engine is shared.
		Bindings b = e.createBindings();
		b.put("param", param);
		b.put("request", req);
		b.put("response", res);
		// The script tag form also sees its id under the name id.
		if (param instanceof String)
			b.put("id", param);
		Object ret = e.eval(script, b);
		// undefined and null results both give null.
		if (ret == null || ScriptObjectMirror.isUndefined(ret))
			return null;
		if (ret instanceof ScriptObjectMirror) {
			ScriptObjectMirror m = (ScriptObjectMirror) ret;
			// A returned function yields its source text.
			if (m.isFunction())
				return m.toString();
			// Other script objects become JSON text through JSON.stringify taken from the
			// bindings, which served as the script's global scope.
			return ((ScriptObjectMirror) b.get("JSON")).callMember("stringify", m);
		}
		// Java JSON objects are returned as text too, so RPCInject.beforeRPC parses a
		// before-script result from a string starting with {.
		if (ret instanceof JSONObject || ret instanceof JSONArray)
			return ret.toString();
		return ret;
	}
}
