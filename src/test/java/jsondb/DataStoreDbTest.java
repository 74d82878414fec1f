/*
 * Runs DataStore, Config and DBInit against the pool that TestDB.register sets up. Each test drops
 * and recreates its own table, so no test depends on another's data. rows() renders every row as
 * JSON text in id order, which lets table contents be compared as plain lists.
 */
package jsondb;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;


import app.DBInit;
import config.Config;
import jun.db.core.DataStore;
import jun.db.impl.DataStoreFactory;
import testutil.TestDB;

/** DataStore on MariaDB through the pool "default" of util.DBF (DB_URL's database). */
class DataStoreDbTest {
	@BeforeAll
	static void pool() throws Exception {
		TestDB.register();
	}

	/**
	 * Runs all statements on one connection in order; the first failing statement throws and skips
	 * the rest.
	 */
	static void exec(String... sqls) throws Exception {
		try (Connection c = TestDB.ds.getConnection(); Statement st = c.createStatement()) {
			for (String s : sqls)
				st.execute(s);
		}
	}

	/**
	 * Returns each row's JSON text, ordered by id, for equality checks before and after changes.
	 */
	static List<String> rows(String table) {
		DataStore d = DataStoreFactory.newDataStore("", "select * from " + table + " order by id");
		List<String> ret = new ArrayList<>();
		for (int i = 0; i < d.retrieve(); i++)
			ret.add(d.getJSON(i, true).toString());
		return ret;
	}

	@Test
	void insertChangeDeleteAndRetrieveWithWhere() throws Exception {
		exec("drop table if exists t_ds", "create table t_ds (id int primary key, name varchar(50), amount numeric(10,2),"
				+ " born datetime, memo text)");
		// The base select has its own where and order by; filters passed to retrieve later are
		// ANDed onto it.
		DataStore d = DataStoreFactory.newDataStore("", "select * from t_ds where amount >= 0 order by id desc");
		assertEquals(1, d.getColumnProperty("id").getUniformDataType());
		assertEquals(2, d.getColumnProperty("amount").getUniformDataType());
		d.setUpdateProperty("t_ds", "id", "*", "id");
		Date born = new Date(1700000000000L);
		// Appends four rows at the end. Row 1 gets a null memo; the other memos hold an
		// apostrophe, a newline and a double quote to test escaping on insert.
		for (int i = 1; i <= 4; i++) {
			int r = d.insertRow(d.getRowCount());
			d.setValue(r, "id", i);
			d.setValue(r, "name", i % 2 == 0 ? "even" + i : "odd" + i);
			d.setValue(r, "amount", (long) i);
			d.setValue(r, "born", born);
			d.setValue(r, "memo", i == 1 ? null : "it's\n\"" + i);
		}
		// A null memo reads back as an empty string.
		assertEquals("", d.getString(0, "memo"));
		assertTrue(d.update(true), d.getErrorMessage());
		assertEquals("", d.getError().getMessage());

		// Matches ids 2 and 4 (id 99 does not exist), in the base descending order, so row 0 is id
		// 4.
		assertEquals(2, d.retrieve("name like 'even%' or id = 99"));
		assertEquals(4, d.getInt(0, "id"), "ORDER BY of the base select kept");
		// The expected text is the instant 1700000000000 ms in UTC, so this assertion depends on
		// the time zone used for formatting.
		assertEquals("2023-11-14 22:13:20", d.getString(0, "born"));
		assertEquals(born, d.getDate(0, "born"));
		// The stored last select must show the base condition and the filter each in parentheses,
		// joined by AND, before the order by.
		assertTrue(d.getSelectLastRetrieved().matches("(?s).*where \\(.*\\) and \\(.*\\).*order by.*"));

		// "4.00" equals the stored amount of 4 numerically, so the row does not count as changed.
		d.setValue(0, "amount", "4.00");
		assertFalse(d.isDataModified(0, "amount"), "same value is no change");
		assertFalse(d.isSaveNeeded());
		d.setValue(0, "name", "four");
		assertTrue(d.isDataModified(0, "name"));
		// Rows are ordered 4 then 2, so deleteRow(1) removes id 2; after the update, the
		// unfiltered retrieve leaves ids 4, 3 and 1.
		d.deleteRow(1);
		assertTrue(d.update(true), d.getErrorMessage());
		assertEquals(3, d.retrieve());
		assertEquals("[4, 3, 1]", List.of(d.getInt(0, "id"), d.getInt(1, "id"), d.getInt(2, "id")).toString());
		assertEquals("four", d.getString(0, "name"));
		assertEquals("it's\n\"3", d.getString(1, "memo"));

		// A new row with the existing id 3 must fail on the duplicate key and report it in the
		// error message.
		d.insertRow(0);
		d.setValue(0, "id", 3);
		assertFalse(d.update(true));
		assertTrue(d.getErrorMessage().contains("Duplicate"), d.getErrorMessage());
		// Once the DataStore is not updatable, update returns false and the table keeps its three
		// rows.
		d.setUpdatable(false);
		d.setValue(1, "name", "x");
		assertFalse(d.update(true));
		assertEquals(3, rows("t_ds").size());
	}

	@Test
	void configTreeSetAndGet() {
		// Creates the columns that the Config tree is stored in.
		exec0("drop table if exists t_cfg", "create table t_cfg (id varchar(50) primary key, pid varchar(50),"
				+ " appid varchar(50), name varchar(100), code varchar(100), innerorder bigint, nodetype varchar(20),"
				+ " value text, metadata text, createdate datetime, modifydate datetime)");
		Config cfg = new Config("t_cfg", "");
		cfg.enter("/系统/服务");
		// Setting 8080 and then "8080" counts as the same value, so only the first set and the
		// change to 9090 report a real modification.
		cfg.set("port", 8080);
		assertTrue(cfg.lastSetReallyModified());
		cfg.set("port", "8080");
		assertFalse(cfg.lastSetReallyModified());
		cfg.set("port", "9090");
		assertTrue(cfg.lastSetReallyModified());
		// Fresh Config instances read the stored value back, and /系统 has 服务 as its only subkey.
		assertEquals(9090, new Config("t_cfg", "").enter("/系统/服务").get("port", 0));
		assertEquals("[服务]", new Config("t_cfg", "").enter("/系统").subKeys().toString());
	}

	@Test
	void exportThenImportRestoresRows(@TempDir File dir) throws Exception {
		exec("drop table if exists t_exp", "create table t_exp (id int primary key, name varchar(50) default 'dflt',"
				+ " amount numeric(12,3), born datetime, memo text, flag tinyint(1))");
		// Row 2 has a null name, and every memo holds CR, LF, markup characters and a quote, to
		// check that export and import preserve them.
		for (int i = 1; i <= 5; i++)
			exec("insert into t_exp values (" + i + ", " + (i == 2 ? "null" : "'n" + i + "'") + ", " + i + ".125,"
					+ " '2024-0" + i + "-02 03:04:05', 'a\\r\\nb<&>\\'" + i + "', " + (i % 2) + ")");
		List<String> before = rows("t_exp");
		DBInit.exportTable(dir.getPath(), "", "t_exp", 2, null);
		// Five rows in pages of 2 give ceil(5/2) = 3 files in the table's folder.
		assertEquals(3, new File(dir, "t_exp").list().length, "5 rows in pages of 2");

		exec("delete from t_exp where id in (1, 2)", "update t_exp set memo = 'changed', flag = 0 where id = 3");
		// Import must bring back the deleted rows 1 and 2 and overwrite the edited row 3, leaving
		// the same JSON rows as before.
		DBInit.Import(dir.getPath() + "/t_exp", "", "t_exp", null);
		assertEquals(before, rows("t_exp"));
	}

	/**
	 * Wraps exec for a test method without a throws clause, turning any SQL failure into an
	 * assertion failure.
	 */
	static void exec0(String... sqls) {
		assertDoesNotThrow(() -> exec(sqls));
	}
}
