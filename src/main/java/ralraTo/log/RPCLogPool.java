/*
 * Buffers RPC call logs in a static in-memory queue and writes them to a database table from one
 * background thread. push enqueues entries, the thread moves them into a DataStore and flushes it
 * with save, and stop asks the thread to end. init reads the settings, flushes and stops any
 * running thread, waits, then prepares the table, the DataStore and a new thread, in that order.
 * All state is static and shared across the process.
 */
package ralraTo.log;

import app.DBInit;

import config.CacheConfig;

import java.sql.Connection;
import java.util.Date;
import java.util.concurrent.ConcurrentLinkedQueue;

import jun.db.core.DataStore;
import jun.db.impl.DataStoreFactory;

import util.DBF;
import util.FF;

import webApp.App;

public class RPCLogPool {
	public static volatile boolean needSave =  false;
	public static volatile String table = "";
	public static volatile String dbpool = "";
	static Thread saveThread;
	static ConcurrentLinkedQueue<RPCLog> logCache = new ConcurrentLinkedQueue<RPCLog>();
	public static DataStore ds = null;
	private static volatile boolean exitSave = false;

	public static void stop() {
		exitSave = true;
	}

	public static void push(RPCLog msg) {
		if (needSave) {
			// Once more than 10000 entries are queued, new logs are dropped, which bounds memory
			// when the writer falls behind.
			if (logCache.size() > 10000)
				return;
			logCache.add(msg);
		}
	}

	/**
	 * 初始化系统日志
	 */
	public static void init() {
		if (!App.getInstance().instanceProxy.needDBPool()) {
			needSave = false;
			return;
		}
		needSave = CacheConfig.get("/日志/系统日志/needsave", false);
		dbpool = CacheConfig.get("/日志/系统日志/dbpool", "");
		table = CacheConfig.get("/日志/系统日志/table", "app_syslog");
		FF.log(App.appName + " 调取系统日志策略：" + "needSave:"
				+ needSave + "  dbpool:" + dbpool + " table:" + table);
		if (needSave) {
			RPCLogPool.save(RPCLogPool.ds);
			RPCLogPool.stop();
			// The 10 second pause gives the previous save thread time to see exitSave and leave
			// before its DataStore is replaced.
			FF.delay(10000);
			RPCLogPool.initTable(needSave, dbpool, table);
			RPCLogPool.initParam(needSave, dbpool, table);
			RPCLogPool.start();
		} else {
			RPCLogPool.save(RPCLogPool.ds);
			RPCLogPool.stop();
		}

	}

	/**
	 * 初始化表格
	 * 
	 * @param needSave
	 * @param dbpool
	 * @param table
	 */
	public static void initTable(boolean needSave, String dbpool, String table) {
		// Only the app named "config" creates the table; other apps rely on it already existing.
		if (!App.appName.equals("config"))// 非核心管理程序，不管理这些东西
			return;
		DBF dbf = DBF.getInstance();
		Connection con = null;
		try {
			if (needSave) {
				con = dbf.getConnection(dbpool);
				String path = App.AppRoot + "/config/db/table";
				if (!FF.tableExists(con, table))
					DBInit.InitTable(con, path, table, "app_syslog.sql", null,
							null, false);
			}
		} catch (Exception e) {

		} finally {
			dbf.releaseConnection(con);
		}

	}

	/**
	 * 初始化参数
	 * 
	 * @param needSave
	 * @param dbpool
	 * @param table
	 */
	public static void initParam(boolean needSave, String dbpool, String table) {
		RPCLogPool.needSave = needSave;
		RPCLogPool.dbpool = dbpool;
		RPCLogPool.table = table;
		initDataStore();
	}

	private static void initDataStore() {
		if (!needSave)
			return;
		DBF dbf = DBF.getInstance();
		Connection con = null;
		try {
			con = dbf.getConnection(dbpool);
			if (con == null) {
				FF.log(dbpool + " 无法连接，RPC日志无法保存");
				return;
			}
			// The DataStore is opened on the whole table and keyed by id; rows added to it later
			// are written out by save.
			ds = DataStoreFactory.newDataStore(con, "select * from " + table);
			ds.setUpdateProperty(table, "id", "*", "id");
		} catch (Exception e) {
			FF.log(FF.exceptionMessage(e));
		} finally {
			dbf.releaseConnection(con);
		}
	}

	/**
	 * 保存到数据库
	 */
	public static void save(DataStore ds) {
		if (!needSave)
			return;
		if (table.isEmpty())
			return;
		DBF dbf = DBF.getInstance();
		Connection con = null;
		try {
			con = dbf.getConnection(dbpool);
			if (con == null)
				return;
			// Each flush borrows a fresh connection, writes the pending rows, then resets the
			// DataStore so the next batch starts empty.
			ds.setConnection(con);
			ds.update(true);
			ds.reset();
		} catch (Exception e) {
			FF.log(FF.exceptionMessage(e));
		} finally {
			dbf.releaseConnection(con);
		}
	}

	public static void start() {
		exitSave = false;
		saveThread = new Thread() {
			@Override
			public void run() {
				long lastUpdateTime = System.currentTimeMillis();
				while (true) {
					// With the queue empty, the thread exits if stop was requested. Otherwise it
					// sleeps 100 ms and flushes once 1000 rows are pending or more than 60 seconds
					// have passed since the last flush; for example, 30 rows buffered at 60.1 s
					// are written on that pass.
					if (logCache.isEmpty()) {
						if (exitSave)
							return;
						FF.sleep(100);
						if(!needSave)
							continue;
						if(ds==null)
							continue;
						long now=System.currentTimeMillis();
						if (ds.getRowCount()==1000|| now-lastUpdateTime>60000  ) {//满1千条或1分钟未保存，保存一次
							save(ds);
							lastUpdateTime=System.currentTimeMillis();
						}
						continue;
					}
					
					RPCLog log=logCache.poll();
					// poll can still return null after the emptiness check; if stop was requested
					// by then, the buffered rows are saved before the thread ends.
					if(log==null&&exitSave){//如果是干完了且退出，那就保存一次
						save(ds);
						return;
					}
                   if(log==null||ds==null)
                	   continue;
					try {
						// Each entry becomes a new last row with a fresh string id; a failure here
						// is logged, and only that entry is lost.
						int row = ds.insertRow(ds.getRowCount());
						ds.setValue(row, "id",
								DataStoreFactory.newLongID2String());
						ds.setValue(row, "userid", log.userid);
						ds.setValue(row, "address", log.address);
						ds.setValue(row, "calldate", log.calldate);
						ds.setValue(row, "clientcode", log.clientcode);
						ds.setValue(row, "comment", log.comment);
						ds.setValue(row, "methodname", log.methodname);
						ds.setValue(row, "parameter", log.parameter);
						ds.setValue(row, "username", log.username);
						ds.setValue(row, "cost", log.cost);
						long now=System.currentTimeMillis();
						if (ds.getRowCount()==1000|| now-lastUpdateTime>60000  ) {//满1千条或1分钟未保存，保存一次
							save(ds);
							lastUpdateTime=System.currentTimeMillis();
						}
					} catch (Exception e) {
						FF.log("put value error: " + FF.exceptionMessage(e));
					}
				}

			}
		};
		saveThread.setName("RPC-log-save-"+App.appName+"-"+FF.get_yyyyMMdd_HHmm_FormatedDate(new Date()));
		saveThread.start();
       FF.log(" syslog  save thread start...");
	}

}
