/*
 * Pins behaviour of the util helpers by direct calls: regex or literal replacement, keyed
 * encryption, request helpers on mocked requests, SQL and pool helpers, counters and date formats,
 * and script running. Only sqlHelpersReportErrorsAsText needs a database, registered as the
 * default pool through TestDB; the rest run without the server.
 */
package utiltest;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Connection;
import java.util.Date;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.mockito.Mockito;

import testutil.TestDB;
import util.DBF;
import util.FF;
import webApp.App;

/** Rules of util.FF that the jobs rest on. */
public class FFRulesTest {

	@Test
	void replaceAllTakesRegexOrLiteralAndLiteralReplacement() {
		// "{a}{b}" loses its closing braces to become "{a{b", and the escaped pattern then strips
		// the rest, leaving "ab".
		assertEquals("ab", FF.replaceAll("{a}{b}".replaceAll("\\}", ""), "\\{", ""));
		// The pattern also eats the space before "not", so the two-space replacement gives
		// "varchar(2)  null".
		assertEquals("varchar(2)  null", FF.replaceAll("varchar(2) not null", "(\\s)*not(\\s)+null", "  null"));
		// $1 and the backslash in the replacement stay as written rather than acting as group
		// references.
		assertEquals("call a$1\\x", FF.replaceAll("call $servicename", "[$]servicename", "a$1\\x"));
		// A pattern like {fileroot} is matched as plain text here, and $0 in the replacement also
		// stays as text.
		assertEquals("C:\\r$0/a.xml", FF.replaceAll("{fileroot}/a.xml", "{fileroot}", "C:\\r$0"));
		App.AppRoot = "/srv/root";
		// Uses the AppRoot set on the line above in place of {fileroot}.
		assertEquals("/srv/root/x.xml", App.replaceTokerInFileName("{fileroot}/x.xml"));
		assertEquals("", FF.replaceAll(null, "a", "b"));
	}

	@Test
	void encryptionIsSymmetricDeterministicAndUrlSafe() {
		String plain = "{\"id\":7,\"name\":\"张三;x\"}";
		String e1 = FF.encryptString(plain);
		// The same input and key always give the same ciphertext.
		assertEquals(e1, FF.encryptString(plain));
		// The output uses only letters, digits, _ and -.
		assertTrue(e1.matches("[A-Za-z0-9_-]+"), e1);
		assertEquals(plain, FF.decryptString(e1));
		String k = FF.encryptString(plain, "k1");
		assertNotEquals(e1, k);
		assertEquals(plain, FF.decryptString(k, "k1"));
		// A wrong key does not yield the plain text.
		assertNotEquals(plain, FF.decryptString(k, "k2"));
		// Input that does not decrypt, and empty or null input, all give "".
		assertEquals("", FF.decryptString("server"));
		assertEquals("", FF.decryptString("!!not base64;"));
		assertEquals("", FF.decryptString(""));
		assertEquals("", FF.decryptString(null));
	}

	@Test
	void requestHelpersAreNullSafeAndReadTokens() {
		// Every helper accepts a null request and returns the default or "".
		assertEquals("", FF.getTokenIdFromRequest(null));
		assertEquals("d", FF.getStringFromRequest(null, "a", "d"));
		assertEquals("d", FF.getSessionValue(null, "a", "d"));
		FF.setSessionValue(null, "a", "v");
		assertEquals("", FF.getClientIpAddr(null));

		// the request WSRPCServer builds: no cookies, no session, encrypted token in a header
		HttpServletRequest rpc = Mockito.mock(HttpServletRequest.class);
		Mockito.when(rpc.getRemoteAddr()).thenReturn("10.0.0.9");
		Mockito.when(rpc.getHeader(FF.ENCRYPTED_TOKENID)).thenReturn(FF.encryptString("tok1"));
		assertEquals("tok1", FF.getTokenIdFromRequest(rpc));
		FF.setSessionValue(rpc, "k", 3);
		// The mock has no session, so nothing was stored and the default "0" comes back.
		assertEquals("0", FF.getSessionValue(rpc, "k", "0"));
		assertEquals("10.0.0.9", FF.getClientIpAddr(rpc));
		// A header that does not decrypt yields no token.
		Mockito.when(rpc.getHeader(FF.ENCRYPTED_TOKENID)).thenReturn("server");
		assertEquals("", FF.getTokenIdFromRequest(rpc));
		assertEquals("", FF.getTokenIdFromRequest(FF.EHR));

		HttpServletRequest web = Mockito.mock(HttpServletRequest.class);
		HttpSession session = Mockito.mock(HttpSession.class);
		Mockito.when(web.getCookies()).thenReturn(new Cookie[] { new Cookie("x", "1"), new Cookie("tokenid", "tok2") });
		Mockito.when(web.getHeader(FF.ENCRYPTED_TOKENID)).thenReturn(FF.encryptString("tok1"));
		Mockito.when(web.getHeader("X-Forwarded-For")).thenReturn("unknown, 1.2.3.4, 5.6.7.8");
		Mockito.when(web.getSession()).thenReturn(session);
		// The tokenid cookie takes precedence over the encrypted header.
		assertEquals("tok2", FF.getTokenIdFromRequest(web));
		assertEquals("tok2", FF.getTokenIdFromCookieString("a=1; tokenid=tok2; b=2"));
		assertEquals("1.2.3.4", FF.getClientIpAddr(web));
		FF.setSessionValue(web, "k", "v");
		Mockito.verify(session).setAttribute("k", "v");
		// The info text is percent-encoded as UTF-8.
		assertTrue(FF.buildTipInfoURL("请登录 & x").startsWith("tipinfo.jsp?info=%E8%AF%B7"));
	}

	@Test
	void sqlHelpersReportErrorsAsText() throws Exception {
		TestDB.register();
		// SafeExecute returns the error text on failure and "" on success.
		String err = FF.SafeExecute("", "select * from b_no_such_table");
		assertTrue(err.contains("b_no_such_table"), err);
		// Drops leftovers from an earlier run; the result is ignored because the table may not
		// exist.
		FF.SafeExecute("", "drop table if exists b_idx");
		assertEquals("", FF.SafeExecute("", "create table b_idx (id varchar(10), name varchar(10))"));
		assertEquals("", FF.SafeExecute("", "create index b_idx_name on b_idx (name)"));
		assertTrue(FF.tableExists("", "b_idx"));
		assertFalse(FF.tableExists("", "b_no_such_table"));
		// An empty result reads as "".
		assertEquals("", FF.getStringFromSQL("", "select id from b_idx"));
		FF.dropIndex("", "b_idx_name");
		assertEquals("", FF.getStringFromSQL("",
				"select index_name from information_schema.statistics where table_schema=database() and index_name='b_idx_name'"));
		// A name with a $dialect_ prefix counts only for the test database's dialect, here mysql;
		// a name without a prefix always counts.
		assertTrue(FF.isSQLFileForDialect("", "$mysql_v_user"));
		assertFalse(FF.isSQLFileForDialect("", "$oracle_v_user"));
		assertTrue(FF.isSQLFileForDialect("", "v_user"));
		DBF.addAbstractPoolName("b_corp");
		// Maps abstract pool b_corp with key c1 onto the default pool; the unmapped c2 gives a
		// null connection.
		DBF.addMap("b_corp", "c1", "default");
		try (Connection c = DBF.getInstance().getConnection("b_corp", "c1")) {
			assertNotNull(c);
		}
		assertNull(DBF.getInstance().getConnection("b_corp", "c2"));
		// "*" removes c1 from every abstract pool, checked here for b_corp.
		DBF.removeMap("*", "c1");
		assertEquals("", DBF.getMapedName("b_corp", "c1"));
		DBF.removeAbstractPoolName("b_corp");
	}

	@Test
	void counterAndWhereHelpersAsNoFactoryUsesThem() {
		// Increments keep the width and grow only on a final carry: 009 gives 010, and 999 gives
		// 1000.
		assertEquals("010", FF.stringInc("009"));
		assertEquals("1000", FF.stringInc("999"));
		// Returns the last n characters, or the whole string when it is shorter.
		assertEquals("0007", FF.right("0000" + 7, 4));
		assertEquals("ab", FF.right("ab", 5));
		// Operands are trimmed, and an empty second clause returns the first alone; otherwise both
		// are wrapped in parentheses and joined by the operator.
		assertEquals("billno='x'", FF.appendWhere(" billno='x' ", "", "and"));
		assertEquals("(billno='x') and (a=1 or b=2)", FF.appendWhere(" billno='x' ", "a=1 or b=2", "and"));
		// Parses both dotted and dashed dates with a time; output is yyyy.MM.dd or yyyyMMddHHmmss.
		assertEquals("2024.03.05", FF.get_yyyyMMdd_Date(FF.String2Date("2024.03.05 10:20")));
		assertEquals("20240305102000", FF.get_yyyyMMddHHmmss_noDotFormatedString(FF.String2Date("2024-03-05 10:20:00")));
		// Month 13 and day 45 give null rather than rolling over.
		assertNull(FF.String2Date("2024.13.45"));
		assertEquals(0, FF.String2Int("x"));
	}

	@Test
	void scriptsSeeParamAndReturnJsonText() throws Exception {
		// The script sees the passed JSON as param, and its result object comes back as JSON text.
		Object r = FF.runScript("var r = {success: param.getString('a', '') == '1', n: 2}; r", new JSONObject().put("a", "1"), null, null);
		assertEquals(true, new JSONObject(r.toString()).getBoolean("success"));
		// A plain string works as param too: "t" + 7 gives "t7".
		assertEquals("t7", FF.runScript("t", "param + 7", null, null));
		// A blank script returns null, while an error thrown in the script reaches the caller.
		assertNull(FF.runScript("  ", new JSONObject(), null, null));
		assertThrows(Exception.class, () -> FF.runScript("throw new Error('bad')", new JSONObject(), null, null));
	}
}
