/*
 * Brings a database table in line with a JSON column definition. If a select on the table reports
 * zero columns, it creates the table; otherwise it adds missing columns and adjusts defaults and
 * types. Afterwards it adds indexes and fills empty column comments. The work is skipped when the
 * mapped pool plus table name is already in the shared already list, or when the table has at
 * least as many columns as the definition and forceCheck is false. Each definition type goes
 * through checkColType before entering any DDL, and the connection is released in finally even
 * when a step throws.
 */
package util;

import app.Ilog;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;

import jun.db.core.ColumnProperty;
import jun.db.core.DataAdapter;
import jun.db.core.DataStore;
import jun.db.impl.DataStoreFactory;

import org.json.JSONArray;
import org.json.JSONObject;

public class FormUtil {

	/**
	 * 当前表与DDM中的一致，则跳过结构修改。（这里已经放过了以后改了字段类型就不能触发了）
	 * 
	 * @param tm
	 *            计时器
	 * @param dsn
	 *            数据源唯一ID
	 * @param tablename
	 *            数据表名
	 * @param primaryKey
	 *            主键字段名
	 * @param one
	 *            ddm定义对象
	 * @param log
	 *            日志定义对象，可以为null
	 * @param syncComment
	 *            是否需要同步字段注释
	 * @param forceCheck
	 *            是否强制检测表结构
	 * @param corporationid
	 *            企业id
	 * @param already
	 *            已经检测过的表
	 * @throws Exception
	 */
	public static void $CheckTable(TimeStamp tm, String dsn, String tablename, String primaryKey, JSONObject one, Ilog log, boolean syncComment, boolean forceCheck, String corporationid, ArrayList<String> already)
			throws Exception {
		DBF dbf = DBF.getInstance();
		Connection con = null;
		try { // try1 关闭连接
			// The corporation name is fetched only for the log header, with single quotes in the
			// id doubled.
			if (!corporationid.isEmpty() && log != null) {
				String corporationName = FF.getStringFromSQL("", "select name from app_corporation where id='" + corporationid.replace("'", "''") + "'");
				log.Tip("<br><span>企业：<strong>" + corporationName + " </strong> </span><hr>");
			}

			// The mapped pool name, not dsn, forms the already key, so two dsn values that map to
			// one pool share a single check.
			String realDBPool = DBF.getMapedName(dsn, corporationid);
			if (already != null && already.contains(realDBPool + tablename)) {
				if (log != null)
					log.Tip("<br><span> 连接" + realDBPool + "上已经做过了检测，不需要再检测</span>");
				return;
			}

			if (log != null) {
				log.Tip("<br><span>检测表：<strong>" + tablename + " </strong> </span><hr>");
			}
			// The key is recorded before any work runs, so a check that throws is not retried
			// within the same batch.
			if (already != null) {
				already.add(realDBPool + tablename);
			}

			con = dbf.getConnection(dsn, corporationid);

			DataAdapter da = DataStoreFactory.createDataAdapter(con);

			tm.stamp("开始创建" + tablename + " datastore　来检查字段");
			DataStore ds = DataStoreFactory.newDataStore(con, "select  *  from " + tablename);
			tm.stamp("创建" + tablename + " datastore 开始");

			JSONArray columns = one.getJSONArray("column");
			// Existing defaults are read once and looked up by column name in both branches below.
			HashMap<String, String> columnsDefaultDefine = da.getColumnsDefaultValueDefine(con, tablename);
			// Only column counts are compared: a table with 12 columns against a 10-column
			// definition is skipped even if types differ, while 9 against 10 gets the full scan.
			if (ds.getColumnCount() >= columns.length() && !forceCheck) {
				if (log != null)
					log.Tip("<br><span  style='color:green'>字段数没有发生变化，所以无需扫描表结构</span>");
			} else {// 表字段数少于ddm字段数，或强制检测
				tm.stamp("字段数不对，检测表结构");
				// 得到所有字段&新增表中不存在的列
				if (ds.getColumnCount() > 0) {

					// The store is reopened with a retrieve count of 1, which fetches at most one
					// row and is enough to tell whether the table holds data.
					ds = DataStoreFactory.newDataStore(con, "select * from " + tablename);
					ds.setOnceRetrieveCount(1);
					ds.retrieve();

					// holdData decides below whether a type change is executed or only reported.
					boolean holdData = ds.getRowCount() > 0;
					for (int ei = 0; ei < columns.length(); ei++) {
						JSONObject oneCol = columns.getJSONObject(ei);
						String colname = oneCol.getString("name", "").toLowerCase().trim();
						if (ds.col2Index(colname) < 0) {// 没有包含
							StringBuffer sql = new StringBuffer();
							sql.append("alter  table ").append(tablename).append("  add  ");
							sql.append(colname).append("  ");

							String colType = oneCol.getString("type", "");
							String dbDefaultValue = oneCol.getString("dbdefaultvalue", "");
							colType = checkColType(con, colType);
							sql.append(colType);
							// Added columns are always nullable, and a default is appended unless
							// it is empty or the literal two single quotes.
							sql.append("   null ");
							if (dbDefaultValue.isEmpty() == false && dbDefaultValue.equals("''") == false) {
								sql.append(" default " + dbDefaultValue);
							}

							FF.log("为表" + tablename + "追加字段:" + sql);
							if (log != null) {
								log.Tip("<br><span>为表" + tablename + "追加字段:</span><br><font color=green>" + sql + "</font>");
							}

							String info = FF.SafeExecute(con, sql.toString());
							if (info.isEmpty()) {
								info = colname + " <font color=green>[✔]</font>";
							}

							if (log != null)
								log.Tip(info);

						} else {// 字段存在，检查默认值和字段类型
							String colType = oneCol.getString("type", "");
							colType = checkColType(con, colType);

							ColumnProperty pCP = ds.getColumnProperty(colname);

							String dbDefaultValue = oneCol.getString("dbdefaultvalue", "");
							String currentDBDefaultValue = FF.getStringFromMap(columnsDefaultDefine, colname, "");

							// The stored default text is compared exactly, so a new default is set
							// whenever it differs, including when the definition has none.
							if (currentDBDefaultValue.equals(dbDefaultValue) == false) {
								String sql = da.assembleSetColumnDefaultValueDefine(tablename, colname, dbDefaultValue);
								FF.log("修改" + colname + "字段默认值:" + sql);
								if (log != null) {
									log.Tip("<br><span>为表" + tablename + "修改字段默认值:</span><br><font color=green>" + sql + "</font>");
								}
								String info = FF.SafeExecute(con, sql);
								if (info.isEmpty()) {
									info = colname + " <font color=green>[✔]</font>";
								}
								if (log != null)
									log.Tip(info);
							}

							// The current type is rebuilt from column metadata by the same
							// adapter, so both sides are compared in one form.
							String currentColType = da.assembleColumnType(pCP.getDataTypeName(), pCP.getPrecision(), pCP.getScale(), pCP.getColumnTypeRedefine());

							// Spaces are removed and the comparison ignores case, so decimal(18,
							// 2) matches DECIMAL(18,2).
							colType = FF.replaceAll(colType, " ", "");
							currentColType = FF.replaceAll(currentColType, " ", "");

							// A type match alone is not enough: the defaults must also agree, or
							// the definition must set one. Otherwise an alter statement is built.
							if (colType.equalsIgnoreCase(currentColType) && (currentDBDefaultValue.equals(dbDefaultValue) || dbDefaultValue.isEmpty() == false)) {
								FF.log(colname + " <font color=green>[✔]</font>");
								if (log != null) {
									log.Tip(colname + " <font color=green>[✔]</font>");
								}
							} else {
								String sql = da.assembleAlterColumnSyntax(tablename, colname, colType);
								// When the table has rows, the alter is only logged for manual
								// execution and never run.
								if (holdData) {
									if (log != null) {
										log.Tip("<br><font color=red>" + colname + "在数据库中类型为:" + currentColType + ",但当前定义发生变化为：" + colType + "<br>由于已经存在了数据，所以并不自动调整字段类型，如果确信需要调整字段类型，请手工执行：  <br>" + sql
												+ "</font>");
									}
								} else {
									FF.log("修改" + colname + "字段类型:" + sql);
									if (log != null) {
										log.Tip("<br><span>为表" + tablename + "修改字段:</span><br><font color=green>" + sql + "</font>");
									}
									String info = FF.SafeExecute(con, sql);
									if (info.isEmpty()) {
										info = colname + " <font color=green>[✔]</font>";
									}
									if (log != null) {
										log.Tip(info);
									}
								}
							}
						}
					}

					// The store is reopened to count columns after the additions.
					ds = DataStoreFactory.newDataStore(con, "select  *  from " + tablename);

					// Fewer columns than the definition after the scan means an addition did not
					// take, and the check fails with an exception after logging.
					if (ds.getColumnCount() < columns.length()) {
						// 强制结构检测后,字段很少, 说明存在同名字段(仅大小写不同),或字段定义不合法而无法创建的字段。
						String errInfo = tablename + "中的字段少于数据库设置中的字段个数，可能存在同名字段（仅大小写不同），或字段定义不合法而无法创建的字段";

						if (log != null) {
							log.Tip("<br><span style='color:red'> " + errInfo + "</font>");
						}
						
						throw new Exception(errInfo);
					}

				} else {
					// 创建表
					primaryKey = " " + primaryKey.replaceAll(",", " , ") + "  ";
					primaryKey = primaryKey.toLowerCase();
					StringBuffer sql = new StringBuffer();
					sql.append("create table ").append(tablename).append(" ( \n");
					ArrayList<String> defaultValueSQL = new ArrayList<>();
					for (int ei = 0; ei < columns.length(); ei++) {
						JSONObject oneCol = columns.getJSONObject(ei);
						String colname = oneCol.getString("name", "").toLowerCase().trim();
						sql.append(colname).append("  ");

						String colType = oneCol.getString("type", "");
						colType = checkColType(con, colType);

						sql.append(colType);

						// 主键设置非空值。
						if (primaryKey.indexOf(" " + colname + " ") >= 0) {
							sql.append("  not null ");
						} else {
							sql.append(" null ");
						}

						String dbDefaultValue = oneCol.getString("dbdefaultvalue", "");
						if (dbDefaultValue.isEmpty() == false) {
							// Each default is written inline and also queued as a separate
							// statement, which runs after the create.
							defaultValueSQL.add(da.assembleSetColumnDefaultValueDefine(tablename, colname, dbDefaultValue));
							sql.append(" default ").append(dbDefaultValue);
						}

						sql.append(",\n");
					}

					// 不检测主键字段,固定使用ID作为主键字段
					primaryKey = "id";

					if (primaryKey.trim().isEmpty() == false) {
						sql.append(" primary key ( ").append(primaryKey).append(" )");
					}

					if (sql.toString().endsWith(",")) {
						sql.deleteCharAt(sql.length() - 1);
					}
					sql.append(")\n");

					FF.log("创建表：" + tablename);
					FF.log(sql);
					if (log != null) {
						log.Tip("<br><span>创建数据表：" + tablename + "</font>");
						log.Tip("<br><span> " + sql + " ");
					}
					String info = FF.SafeExecute(con, sql.toString());
					if (log != null) {
						if (!info.isEmpty()) {
							log.Tip(info);
						}
					}

					for (int di = 0; di < defaultValueSQL.size(); di++) {
						String dsql = defaultValueSQL.get(di);
						String tinfo = FF.SafeExecute(con, dsql);
						if (log != null) {
							log.Tip("<br><span> " + dsql + " ");
							if (!tinfo.isEmpty()) {
								log.Tip(tinfo);
							}
						}
					}

					// 为 gguid 列增加索引
					String indexSQL = "create index   i_" + tablename + "_gguid   on  " + tablename + " (  gguid )";
					if (log != null) {
						log.Tip("<br><span>创建索引：" + indexSQL + "</font>");
					}
					info = FF.SafeExecute(con, indexSQL);
					if (log != null) {
						if (!info.isEmpty()) {
							log.Tip(info);
						}
					}

				}

				// This runs for both new and existing tables once the count check has not skipped.
				// A unique index on code is added only when code, billtype and internalcode all
				// exist.
				DataStore tds = DataStoreFactory.newDataStore(con, "select * from " + tablename);
				if (tds.columnExists("code") && tds.columnExists("billtype") && tds.columnExists("internalcode")) {
					String indexSQL = "create unique index   i_" + tablename + "_code  on  " + tablename + " ( code )";
					// On SQL Server the index is filtered to non-null codes, so several rows may
					// leave code empty.
					if (DBFunction.isSqlServer(con)) {
						indexSQL += " where code is not null ";
					}
					if (log != null) {
						log.Tip("<br><span>创建索引：" + indexSQL + "</font>");
					}
					String info = FF.SafeExecute(con, indexSQL);
					if (log != null) {
						if (!info.isEmpty()) {
							log.Tip(info);
						}
					}
				}

				// Comments are written only where the database comment is empty, so existing
				// comments are kept.
				columns = one.getJSONArray("column");
				// 仅同步字段注释（数据库中注释为空时）
				for (int ei = 0; ei < columns.length(); ei++) {
					JSONObject oneCol = columns.getJSONObject(ei);
					String colname = oneCol.getString("name", "").toLowerCase().trim();
					String colLabel = oneCol.getString("label", "");
					if ((colLabel.isEmpty() == false) && da.getColumnComment(con, tablename, colname).isEmpty()) {
						da.setCoumnComment(con, tablename, colname, colLabel);
					}
				}
			}
			tm.stamp(tablename + "表结构检查结束");
		} catch (Exception e) {
			// The exception is rethrown unchanged; the try exists so that finally releases the
			// connection.
			throw e;
		} finally {
			dbf.releaseConnection(con);
		}
	}

	/**
	 * Splits at the first parenthesis, maps the base name through the adapter and reattaches the
	 * rest, so VARCHAR(50) becomes the mapped varchar plus (50). A type without one, or starting
	 * with one, is mapped whole.
	 */
	static public String checkColType(Connection con, String colType) {
		DataAdapter da = DataStoreFactory.createDataAdapter(con);
		String cold = "";
		int p = colType.indexOf("(");
		if (p > 0) {
			cold = colType.substring(p);
			colType = colType.substring(0, p);
		}

		colType = colType.toLowerCase();

		colType = da.getMappedDataType(colType) + cold;
		return colType;
	}

}
