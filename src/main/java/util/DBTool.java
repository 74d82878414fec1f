/*
 * Brings a database table in line with a column-definition script file, and copies tables through
 * a remote service. When the table is missing, InitTable creates it from the script, renaming it
 * and mapping each column type through the connection's DataAdapter. When the table already
 * exists, it adds only the columns the table lacks, plus a modification timestamp column. Either
 * path may then seed positive and negative id sequences from the table's current max and min id.
 * addLog sends each progress line to the console log and, when given, to an Ilog and an slf4j
 * logger.
 */
package util;

import app.Ilog;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jun.db.core.DataAdapter;
import jun.db.core.DataStore;
import jun.db.impl.DataStoreFactory;
import jun.db.impl.Sequence;

import org.json.JSONObject;
import org.slf4j.Logger;

/**
 * 数据库维护与检查工具
 *
 */
public class DBTool {
	/**
	 * 创建或者更新对应的表
	 * 
	 * @param con
	 *            数据库连接
	 * @param path
	 *            数据路径
	 * @param tablename
	 *            表名
	 * @param file
	 *            数据文件名称
	 * @param log
	 *            日志显示输出
	 * @param logger
	 *            服务端日志输出
	 * @param view
	 *            是否视图
	 */
	public static void InitTable(Connection con, String path, String tablename, String file, Ilog log, Logger logger,
			boolean view) {
		BufferedReader sc = null;
		DataAdapter da = DataStoreFactory.createDataAdapter(con);
		try {
			boolean autoSenquence = false;
			addLog(log, logger, "检测表：" + tablename);
			// Views that already exist are left untouched; an existing table is reconciled column
			// by column against the script.
			if (FF.tableExists(con, tablename)) { // 已经存在了，看看需要补时间戳
				if (view) {
					addLog(log, logger, "        这是视图，不需要检测字段");
					return;
				}
				DataStore ds = DataStoreFactory.newDataStore(con, "select * from " + tablename);
				// An existing id column whose uniform type is 1 or 2 causes sequences to be
				// initialised after the scan.
				if (ds.col2Index("id") >= 0
						&& (ds.getColumnProperty("id").getUniformDataType() == 1
								|| ds.getColumnProperty("id").getUniformDataType() == 2)) {
					autoSenquence = true;
				}
				String fileName = path + File.separator + file;
				// This branch detects the file's charset, while the create branch below reads with
				// the platform default.
				String charsetName = DataStoreFactory.charsetDetect(fileName);
				sc = new BufferedReader(
						new InputStreamReader(Files.newInputStream(Paths.get(fileName)), charsetName));
				String data = null;
				StringBuffer sb = new StringBuffer(1024);
				while ((data = sc.readLine()) != null) {
					FF.sleep(10);
					data = data.trim();
					if (data.startsWith("--") || data.startsWith("//"))
						continue;
					int p = data.indexOf("--");
					if (p >= 0) {
						data = data.substring(0, p);
					}
					data = data.replaceAll("\\t", " ");
					data = data.trim();
					data = data.replaceAll("\u3000", " ");
					data = data.trim();
					// Trailing commas, create and primary lines, and outer parentheses are
					// stripped so that each remaining line is one column definition; for example,
					// "(name varchar(50) not null," becomes "name varchar(50) not null".
					if (data.endsWith(",")) {
						data = data.substring(0, data.length() - 1).trim();
					}
					if (data.toLowerCase().startsWith("create ") || data.toLowerCase().startsWith("primary "))
						continue;
					if (data.toLowerCase().startsWith("(")) {
						data = data.substring(1);
						data = data.trim();
					}
					if (data.toLowerCase().endsWith(")")) {
						data = data.substring(0, data.length() - 1);
						data = data.trim();
					}

					if (data.isEmpty()) {
						continue;
					}
					int cp = data.indexOf(" ");
					if (cp < 0) {
						continue;
					}
					String colname = data.substring(0, cp).trim();
					// Columns the table already has are skipped, so reruns only add what is
					// missing.
					if (ds.col2Index(colname) >= 0) {
						continue;
					} else {
						data = data.substring(cp).trim();
					}
					int p1 = data.indexOf(" ");
					int p2 = data.indexOf("(");
					// A missing space or parenthesis becomes a large sentinel, so the other
					// position decides where the type name ends.
					if (p1 <= 0) {
						p1 = 999999;
					}
					if (p2 <= 0) {
						p2 = 999999;
					}
					int minP = Math.min(p1, p2);
					if (minP < 0) {
						continue;
					}
					// Example: the rest "varchar(50) not null" has its space at 11 and its
					// parenthesis at 7, so the type is "varchar" and the remainder is "(50) not
					// null".
					String colType = data.substring(0, minP).trim();// 字段类型
					colType = da.getMappedDataType(colType);
					data = data.substring(minP);// 源字段创建的描述
					// The not-null pattern is replaced before the column is added to an existing
					// table, and any difference is logged.
					String data2 = FF.replaceAll(data, "(\\s)*not(\\s)+null", "  null");
					if (!data.equals(data2)) {
						addLog(log, logger,
								"        ***特别注意：字段" + colname + "是 " + data + " 但现在追加字段，需要改成" + data2);
					}
					colType = colType + data2;// 不要数据为空的限制
					String sql = "alter table " + tablename + "  add " + colname + " " + colType;
					addLog(log, logger, "        系统检测到表" + tablename + "缺少字段" + colname + "，自动补上该字段：" + sql);
					FF.SafeExecute(con, sql);
				}
				// Attempts to add the thisrowlastmodifydate column after every scan, whether or
				// not the column is already present.
				FF.SafeExecute(con, "alter table " + tablename + "  add thisrowlastmodifydate  "
						+ da.getMappedDataType("datetime") + " null", false);
			} else { // 还不存在的时候
				addLog(log, logger, "<br><span >准备创建：" + tablename + "</font>");
				sc = new BufferedReader(new InputStreamReader(Files.newInputStream(Paths.get(path + File.separator + file))));
				String data = null;
				StringBuffer sb = new StringBuffer(1024);
				while ((data = sc.readLine()) != null) {
					FF.sleep(10);
					data = data.trim();
					if (data.startsWith("--") || data.startsWith("//"))
						continue;
					int p = data.indexOf("--");
					if (p >= 0) {
						data = data.substring(0, p).trim();
					}
					data = data.replaceAll("\\t", " ");
					data = data.trim();
					data = data.replaceAll("\u3000", " ");
					data = data.trim();
					// The table name on the script's create line is replaced with tablename, and
					// the rest of that line is dropped.
					if (data.toLowerCase().startsWith("create") && data.toLowerCase().indexOf(" table ") > 0) { // 更换名称
						int tp = data.indexOf(" table ");
						if (tp > 0) {
							data = data.substring(0, tp) + "  table " + tablename + " ";
						}
					}
					// Unlike the existing-table branch, create and primary lines are kept, and the
					// whole statement is assembled in sb.
					if (data.toLowerCase().startsWith("create ") || data.toLowerCase().startsWith("primary ")) {
						sb.append(data).append(" ");
						continue;
					}
					if (data.toLowerCase().startsWith("(")) {
						data = data.substring(1);
						data = data.trim();
						sb.append(" ( ");
					}
					if (data.isEmpty()) {
						continue;
					}
					if (view) {// 视图
						sb.append(data).append(" ");
						continue;
					}

					int cp = data.indexOf(" ");
					if (cp < 0) {
						sb.append(data);
						continue;
					}
					String colname = data.substring(0, cp).trim();
					data = data.substring(cp).trim();
					int p1 = data.indexOf(" ");
					int p2 = data.indexOf("(");
					if (p1 <= 0) {
						p1 = 999999;
					}
					if (p2 <= 0) {
						p2 = 999999;
					}
					int minP = Math.min(p1, p2);
					if (minP < 0) {
						continue;
					}
					String colType = data.substring(0, minP).trim();// 字段类型
					colType = da.getMappedDataType(colType);
					data = data.substring(minP);// 源字段创建的描述
					// Identity markers are removed for Oracle and Postgres and turned into
					// auto_increment for MySQL, where an auto-increment numeric id also becomes
					// int.
					if (da.isOracle() || da.isPostgres()) {
						data = FF.replaceAll(data, "IDENTITY", "");
						data = FF.replaceAll(data, "identity", "");
					}
					if (da.isMySQL()) {// 处理自增长字段
						data = FF.replaceAll(data, "IDENTITY", "auto_increment");
						data = FF.replaceAll(data, "identity", "auto_increment");
						if (colname.equalsIgnoreCase("id")) {
							if (data.indexOf("auto_increment") >= 0 && (colType.equals("numeric"))) {
								colType = "int";
							}
						}
					}
					// An id that is not auto-increment, not identity and not a char type gets its
					// values from sequences instead.
					if (colname.equalsIgnoreCase("id")) {
						String t = data.toLowerCase();
						String t2 = colType.toLowerCase();
						if (t.indexOf("auto_increment") >= 0 || t.indexOf("identity") >= 0
								|| (t2.indexOf("char") >= 0)) {
						} else {// 自行添加序列，这个可能不是最大的ID，例如 日志表
							autoSenquence = true;//
						}
					}
					sb.append(colname).append(" ").append(colType).append(data).append("  ");
				}
				addLog(log, logger, "<br><span >创建：" + tablename + "</font>");
				addLog(log, logger, sb.toString());
				addLog(log, logger, sb.toString());
				FF.SafeExecute(con, sb.toString());
			}
			if (autoSenquence) {
				FF.log(" initSequence('', '" + tablename + ".id' , '  select max(id) from " + tablename + "');");
				// Sequences are seeded from the current max id and, for negative ids, from the
				// current min id.
				Sequence.InitSequence(con, tablename + ".id", " select max(id) from " + tablename);
				Sequence.InitNegativeSequence(con, tablename + ".id", " select min(id) from " + tablename); // 兼容负数id
			}
		} catch (Exception e) {
			String errorInfo = e.getMessage();
			if (errorInfo == null)
				errorInfo = "null";
			addLog(log, logger, "<br><font color=red>" + e.getClass().getName() + errorInfo + "</font>");
		} finally {
			if (sc != null) {
				try {
					sc.close();
				} catch (Exception e) {
				}
			}
		}

	}

	/**
	 * Sends the message to the console log, to log with a <br> prefix when log is given, and to
	 * logger when logger is given.
	 */
	public static void addLog(Ilog log, Logger logger, String s) {
		FF.log(s);
		if (log != null)
			log.Tip("<br>" + s);
		if (logger != null)
			logger.info(s);
	}
	
	/**
	 * 调用其他数据库进行数据库表cp
	 * @param dbpool1
	 * @param table1
	 * @param where
	 * @param dbpool2
	 * @param table2
	 * @param req
	 * @param resp
	 * @return
	 */
	public static JSONObject backupTable(String dbpool1,String table1,String where,String dbpool2,String table2,HttpServletRequest req, HttpServletResponse resp) {
		try {
			// Delegates the copy to the script service's db.DBService.backupTable, passing the
			// source and target pools, the tables and the where clause; errors become a
			// success:false reply carrying the message.
			JSONObject ret = RPCRouter.dispatch(
					"script", "db.DBService","backupTable", // RPC的service,class,method
					new JSONObject().put("dbpool1", dbpool1).put("table1", table1).put("dbpool2", dbpool2)
							.put("table2", table2).put("where", where), // 参数
					req, resp, false, 3600);
			return ret;
		} catch (Exception e) {
			FF.log(e.getMessage());
			return new JSONObject().put("success", false).put("message", e.getMessage());
		}
	}
}
