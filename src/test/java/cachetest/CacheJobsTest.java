/*
 * Tests the configuration and form caches and related jobs against app_c. It covers Config tree
 * edits that CacheConfig reads back only after a reload, and the platform, resource and
 * custom-property trees. It also checks FormCache built from template rows and then cleared,
 * FormUtil.$CheckTable creating and extending a table, and RPC logs saved into a configured table.
 */
package cachetest;

import static cachetest.CacheBase.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.Date;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import config.CacheConfig;
import config.CacheCustomProperty;
import config.CacheResource;
import config.Config;
import platform.PlatformConfig;
import ralraTo.log.RPCLog;
import ralraTo.log.RPCLogPool;
import util.AppCache;
import util.FormCache;
import util.FormUtil;
import util.TimeStamp;

class CacheJobsTest {
	@BeforeAll
	static void init() throws Exception {
		setUp();
	}

	@Test
	void configTreeEditsReadBackThroughCacheConfig() throws Exception {
		Config cfg = new Config("app_config", "");
		// enter moves to the path, making it as needed, so the chained sets land on the node
		// 文件服务器.9.
		cfg.enter("/测试/文件服务器.9").set("path_root", "/data").set("port", 81).set("on", true);
		cfg.setMetaData("path_root", "{m:1}");
		assertEquals("/data", cfg.get("path_root", ""));
		assertTrue(cfg.subKeys().containsAll(Arrays.asList("path_root", "port", "on")));
		// The node id is kept before back moves up to /测试, whose only sub node is 文件服务器.9.
		String node = cfg.getCurrentId();
		cfg.back();
		assertEquals(Arrays.asList("文件服务器.9"), cfg.getSub("node"));
		// Cloning the node under its parent gives a copy with the three values and their metadata;
		// deleteTree then removes the copy and its children.
		String copy = cfg.clone(node, cfg.getCurrentId());
		assertEquals(3, count("select count(*) from app_config where pid=?", copy));
		assertEquals("{m:1}", str("select metadata from app_config where pid=? and name='path_root'", copy));
		cfg.deleteTree(copy);
		assertEquals(0, count("select count(*) from app_config where id=? or pid=?", copy, copy));

		CacheConfig.reloadConfig();
		assertEquals("/data", CacheConfig.get("/测试/文件服务器.9/path_root", ""));
		assertEquals(81, CacheConfig.get("/测试/文件服务器.9/port", 0));
		assertTrue(CacheConfig.get("/测试/文件服务器.9/on", false));
		// A missing path returns the given default.
		assertEquals(7, CacheConfig.get("/测试/none", 7));
		// CacheConfig keeps what it last loaded, so a direct database change shows only after
		// reloadConfig.
		exec("update app_config set value='/x' where pid=? and name='path_root'", node);
		assertEquals("/data", CacheConfig.get("/测试/文件服务器.9/path_root", ""));
		CacheConfig.reloadConfig();
		assertEquals("/x", CacheConfig.get("/测试/文件服务器.9/path_root", ""));
	}

	@Test
	void platformResourceAndCustomPropertyTrees() throws Exception {
		new Config("app_config", "").enter("/第三方平台/ddtest").set("dd_corpid", "c1");
		assertEquals("c1", PlatformConfig.getConfigForPlatform("ddtest").getString("dd_corpid", ""));
		// An unknown platform gives null rather than an empty object.
		assertNull(PlatformConfig.getConfigForPlatform("nope"));
		new Config("app_resource", "").enter("/r").set("k", "v1");
		new Config("app_customproperty", "").enter("/p").set("k", "v2");
		CacheResource.reloadConfig();
		CacheCustomProperty.reloadConfig();
		assertEquals("v1", CacheResource.get("/r/k", ""));
		assertEquals("v2", CacheCustomProperty.get("/p/k", ""));
	}

	@Test
	void formCacheBuiltFromDatabaseAndCleared() throws Exception {
		exec("insert into app_template (id, pid, name, nodetype, ui) values ('T1','0','t','leaf','{sheets:[]}')");
		exec("insert into app_db (id, templateid, name, dbpool) values ('d1','-T1','main','p1')");
		exec("insert into app_db_datamask (id, templateid, query_table_name, colname, datamask) values ('m1','-T1','main','mobile','phone')");
		exec("insert into app_db_encryptmode (id, templateid, query_table_name, colname, encryptMode) values ('e1','-T1','main','pwd','aes')");
		exec("insert into app_script (id, pid, name, value) values ('sc1','T1','functionlist','[1]')");
		exec("insert into app_bill (id, code) values ('B1','bill1')");
		// The template's table main gathers its data-mask and encryption columns under $datamask
		// and $encryptmode, and its pool p1, all read from the rows inserted above.
		assertEquals("leaf", FormCache.getCache("T1", "nodetype"));
		JSONObject main = FormCache.getTableOrQueryInTemplate("T1").getJSONObject("main");
		assertEquals("phone", main.getJSONObject("$datamask").getString("mobile", ""));
		assertEquals("aes", main.getJSONObject("$encryptmode").getString("pwd", ""));
		assertEquals("p1", FormCache.getDBPoolForTableOrQuery("T1", "main"));
		assertEquals("[1]", FormCache.getCacheForFunctionListOnServer("T1"));
		assertEquals("B1", FormCache.getModuleConfig("report", "bill1").getString("id", ""));
		// After clearing, the keys built from buildKey("T1") plus "->nodetype" or "->tableOrQuery"
		// are gone.
		FormCache.removeAllFormCacheInCacheCenter();
		assertNull(AppCache.getCache(FormCache.buildKey("T1") + "->nodetype"));
		assertNull(AppCache.getCache(FormCache.buildKey("T1") + "->tableOrQuery"));
	}

	@Test
	void checkTableMakesAndExtendsTableFromDefinition() throws Exception {
		JSONObject def = new JSONObject("{column:[{name:id,type:'nvarchar(50)'},{name:code,type:'nvarchar(50)'},"
				+ "{name:billtype,type:'nvarchar(20)'},{name:internalcode,type:'nvarchar(20)'},{name:gguid,type:'nvarchar(50)'},"
				+ "{name:amount,type:int,dbdefaultvalue:'5',label:'金额'}]}");
		// From the definition the table gets indexes i_t_form_gguid and i_t_form_code, the label
		// as its column comment and dbdefaultvalue as its default, as asserted below.
		FormUtil.$CheckTable(new TimeStamp(false), "default", "t_form", "id", def, null, true, false, "", null);
		String idx = "select count(*) from information_schema.statistics where table_schema='app_c' and table_name='t_form' and index_name=?";
		assertEquals(1, count(idx, "i_t_form_gguid"));
		assertEquals(1, count(idx, "i_t_form_code"));
		String col = "select %s from information_schema.columns where table_schema='app_c' and table_name='t_form' and column_name=?";
		assertEquals("金额", str(String.format(col, "column_comment"), "amount"));
		assertEquals("5", str(String.format(col, "column_default"), "amount"));
		def.getJSONArray("column").put(new JSONObject("{name:extra,type:'nvarchar(10)'}"));
		// A second check with one more column adds that column as nullable.
		FormUtil.$CheckTable(new TimeStamp(false), "default", "t_form", "id", def, null, true, false, "", null);
		assertEquals("YES", str(String.format(col, "is_nullable"), "extra"));
	}

	@Test
	void rpcLogsSavedIntoConfiguredTable() throws Exception {
		new Config("app_config", "").enter("/日志/系统日志").set("needsave", true).set("table", "t_syslog");
		// The config is reloaded before init so RPCLogPool sees needsave and the table name
		// t_syslog.
		CacheConfig.reloadConfig();
		RPCLogPool.init();
		assertTrue(tableExists("t_syslog"));
		RPCLogPool.push(new RPCLog("127.0.0.1", "m.x", "{}", new Date(), "admin", "*", 0, "c", 5));
		// Waits up to 50 × 100 ms = 5 s for the pushed log to reach ds before saving it.
		for (int i = 0; i < 50 && RPCLogPool.ds.getRowCount() == 0; i++)
			Thread.sleep(100);
		RPCLogPool.save(RPCLogPool.ds);
		RPCLogPool.stop();
		// admin is id 0 in the seeded app_user, so the saved row has userid 0.
		assertEquals("m.x", str("select methodname from t_syslog where userid=0"));
	}
}
