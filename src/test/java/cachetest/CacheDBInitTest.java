/*
 * Exercises DBInit and DBTool against the fresh app_c database. It checks system tables and seed
 * rows on first start, that a second start changes nothing, upgrade folders applied once by
 * version, and missing columns added as nullable. It also covers failed tables logged in
 * app_error, dialect-prefixed index files, paged export and import, and user, referenced and
 * optimize scripts.
 */
package cachetest;

import static cachetest.CacheBase.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.sql.Connection;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import app.DBInit;
import config.CacheConfig;
import util.DBTool;
import webApp.App;

class CacheDBInitTest {
	/**
	 * These tables' ordered id lists make up the snapshot compared before and after a repeated
	 * start.
	 */
	static final String[] SNAP = { "app_user", "app_role", "app_user_role", "app_corporation", "app_app", "app_config" };

	@BeforeAll
	static void init() throws Exception {
		setUp();
	}

	static String version() throws Exception {
		// The stored database version is the value of the child named config under the node
		// databaseVersion.
		return str("select c.value from app_config c join app_config p on c.pid=p.id where p.name='databaseVersion' and c.name='config'");
	}

	static String snapshot() throws Exception {
		StringBuilder sb = new StringBuilder();
		for (String t : SNAP)
			sb.append(str("select group_concat(id order by id) from " + t)).append('|');
		return sb.toString();
	}

	@Test
	void freshDatabaseGetsSystemTablesAndSecondStartChangesNothing() throws Exception {
		// Each definition file in config/db/table must give a table of the same name, e.g.
		// app_user.sql gives app_user.
		for (String f : new File(root + "/config/db/table").list())
			assertTrue(tableExists(f.replace(".sql", "")), f);
		for (String v : new String[] { "v_app_template", "v_app_db", "v_app_db_datamask", "v_app_db_encryptmode", "v_app_bill", "v_app_report" })
			assertTrue(tableExists(v), v);
		assertEquals(1, count("select count(*) from information_schema.statistics where table_schema='app_c' and index_name='i_app_config_pid'"));
		assertEquals("admin", str("select name from app_user where id=0"));
		assertEquals("sa", str("select name from app_user where id=1"));
		assertEquals("基本角色", str("select name from app_role where id='default'"));
		assertEquals(2, count("select count(*) from app_user_role where roleid='default'"));
		String corp = str("select id from app_corporation where nodetype='node'");
		assertEquals(corp, str("select corporationid from app_user where id=1"));
		assertTrue(count("select count(*) from app_app") > 0);
		assertEquals("inner", CacheConfig.get("/文件服务/文件服务器.1/type", ""));
		assertNotNull(version());

		String before = snapshot();
		// A second initSystemTable must leave every snapshot table's ids unchanged and record no
		// error.
		App.getInstance().initSystemTable();
		assertEquals(before, snapshot());
		assertEquals(0, count("select count(*) from app_error"));
	}

	@Test
	void upgradeScriptsRunOnceByVersion() throws Exception {
		// Targets the next version folder, zero-padded to three digits, e.g. stored version 7
		// gives folder 008.
		int v = Integer.parseInt(version()) + 1;
		String dir = "config/db/upgrade/main/" + String.format("%03d", v);
		// Two rows are put in before the rebuild so the count below can check that rebuildTable
		// keeps data.
		exec("insert into app_favorite (id, corporationid) values ('f1','c'),('f2','c')");
		// Row id 700 + v ties the inserted row to this version's script.
		write(dir + "/1.sql", "insert into wise_config (id) values (" + (700 + v) + ")");
		write(dir + "/2.sql", "rebuildTable app_favorite");
		write("config/db/upgrade/main/ver.txt", "" + v);
		// Running twice with ver.txt at v must apply the folder once, leaving one wise_config row
		// and the version at v.
		new DBInit("", root).InitSystemTable();
		new DBInit("", root).InitSystemTable();
		assertEquals(1, count("select count(*) from wise_config where id=?", 700 + v));
		assertEquals(2, count("select count(*) from app_favorite"));
		assertEquals("" + v, version());
	}

	/**
	 * In the table template, the first %s is the name and the second is an extra column line put
	 * before the primary key.
	 */
	static final String T = "create table %s\n(\nid int not null,\nname nvarchar(20) null,\n%sprimary key (id)\n)\n";

	@Test
	void existingTableGetsMissingColumnAddedAsNullable() throws Exception {
		write("extra/t_c.sql", String.format(T, "t_c", ""));
		DBInit.InitTable("", root + "/extra", "t_c", "t_c.sql", null, null, false);
		exec("insert into t_c (id, name) values (1, 'a')");
		// The redefinition adds a not null column to a table that already holds a row; the
		// assertions expect the column to be added as nullable with the row kept.
		write("extra/t_c.sql", String.format(T, "t_c", "need nvarchar(20) not null,\n"));
		DBInit.InitTable("", root + "/extra", "t_c", "t_c.sql", null, null, false);
		assertEquals("YES", str("select is_nullable from information_schema.columns where table_schema='app_c' and table_name='t_c' and column_name='need'"));
		assertEquals("a", str("select name from t_c where id=1"));
	}

	@Test
	void dbToolCreatesTableAndAddsColumn() throws Exception {
		write("extra/t_d.sql", String.format(T, "t_d", ""));
		try (Connection c = pool.getConnection()) {
			DBTool.InitTable(c, root + "/extra", "t_d", "t_d.sql", null, null, false);
			write("extra/t_d.sql", String.format(T, "t_d", "more int not null,\n"));
			DBTool.InitTable(c, root + "/extra", "t_d", "t_d.sql", null, null, false);
		}
		assertEquals("YES", str("select is_nullable from information_schema.columns where table_schema='app_c' and table_name='t_d' and column_name='more'"));
	}

	@Test
	void failedTableIsRecordedInAppError() throws Exception {
		// Declaring id twice makes the create fail, which must add one app_error row of type 创建表.
		write("extra/t_bad.sql", "create table t_bad\n(\nid int not null,\nid int null,\nprimary key (id)\n)\n");
		int before = count("select count(*) from app_error where type_='创建表'");
		DBInit.InitTable("", root + "/extra", "t_bad", "t_bad.sql", null, null, false);
		assertEquals(before + 1, count("select count(*) from app_error where type_='创建表'"));
	}

	@Test
	void indexFilesOfAnotherDialectAreSkipped() throws Exception {
		// Files prefixed with $oracle_ or $mysql_ name their dialect; against MariaDB only the
		// mysql index is expected.
		write("config/db/index/$oracle_i_c_oracle.sql", "create index i_c_oracle on app_config (name)");
		write("config/db/index/$mysql_i_c_mysql.sql", "create index i_c_mysql on app_config (code)");
		new DBInit("", root).InitIndexs(null);
		String q = "select count(*) from information_schema.statistics where table_schema='app_c' and index_name=?";
		assertEquals(0, count(q, "i_c_oracle"));
		assertEquals(1, count(q, "i_c_mysql"));
	}

	@Test
	void exportedPagesImportBack() throws Exception {
		for (int i = 0; i < 5; i++)
			exec("insert into app_script (id, name, value) values (?, 'n', 'v')", "s" + i);
		String path = root + "/export";
		// Five rows exported two to a page give three files (2 + 2 + 1), and Import reads all of
		// them back.
		DBInit.exportTable(path, "", "app_script", 2, null);
		assertEquals(3, new File(path + "/app_script").list().length);
		exec("delete from app_script");
		DBInit.Import(path + "/app_script", "", "app_script", null);
		assertEquals(5, count("select count(*) from app_script"));
	}

	@Test
	void userTablesAndOptimizeScripts() throws Exception {
		write("config/db/user/t_user.sql", String.format(T, "t_user", ""));
		// An empty .ref file under user must make InitUserTables create t_ref from its definition
		// in config/db/table.
		write("config/db/user/t_ref.ref", "");
		write("config/db/table/t_ref.sql", String.format(T, "t_ref", ""));
		write("config/db/upgrade/user/ver.txt", version());
		write("config/optimize/1.sql", "create table t_opt (id int)");
		DBInit d = new DBInit("", root);
		d.InitUserTables("", null);
		d.execOptimize(null);
		assertTrue(tableExists("t_user"));
		assertTrue(tableExists("t_ref"));
		assertTrue(tableExists("t_opt"));
	}
}
