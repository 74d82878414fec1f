/*
 * Brings a database in line with SQL and YAML files found under the application root's config
 * folder, and seeds the records the platform needs to start. Init runs a fixed sequence on the
 * pool in dbpool: it clears app_error, turns off MySQL safe updates, applies versioned upgrade
 * scripts, creates or widens tables from config/db/table, recreates indexes and views, seeds
 * corporation, users, roles, config and app records, and then notifies App. Table scripts are
 * parsed line by line: a missing table is created with types mapped to the connected dialect,
 * while an existing one only gains the columns it lacks. Failures go to app_error through the
 * shared static dsError, and the applied schema version is kept in app_config under the virtual
 * host name.
 */
package app;

import config.CacheConfig;
import config.Config;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;

import jun.db.core.DataAdapter;
import jun.db.core.DataStore;
import jun.db.impl.DataStoreFactory;
import jun.db.impl.Sequence;
import jun.db.util.TimeMark;

import org.json.JSONArray;
import org.slf4j.Logger;
import org.yaml.snakeyaml.Yaml;

import util.DBF;
import util.DBFunction;
import util.FF;

import webApp.App;

/**
 * Implements Ilog so that an instance can act as its own progress sink; most static helpers below
 * also take an external Ilog and an slf4j Logger, either of which may be null.
 */
public class DBInit implements Ilog {
    /**
     * Tables whose appid column InitApp repoints at the first app when it is null or names no row
     * of app_app; each listed table needs an appid column for that update to succeed.
     */
    public static String[] needAppIdTreeTables = {"app_bill", "app_document", "app_flow", "app_resource", "app_role",
            "app_workspace", "app_package_config"};

    /**
     * Starts negative; only the three-argument constructor replaces it.
     */
    public int feedInfoToUserID = -9999;

    /**
     * Node name under /系统配置/ in app_config; its children are keyed by virtual host name and hold
     * the schema version already applied.
     */
    public static String KEY_V = "databaseVersion";

    /**
     * Root folder that every config/... path is appended to with a forward slash, so it should not
     * end with a separator.
     */
    String appRootPath;
    /**
     * Pool name for the main schema; the table, view, index and upgrade steps run against it,
     * while several seeding steps use the pool named by the empty string.
     */
    String dbpool = "";

    /**
     * Shared by all instances; created on the first initError call and reset after each write, so
     * it holds no rows between calls.
     */
    public static DataStore dsError = null;

    public DBInit(String dbpool, String root) {
        this.dbpool = dbpool;
        this.appRootPath = root;
    }

    public DBInit(String dbpool, String root, int userid) {
        this.dbpool = dbpool;
        this.appRootPath = root;
        this.feedInfoToUserID = userid;
    }

    @Override
    public void Tip(String s) {
        // Messages given to this object as an Ilog are only written to FF.log.
        FF.log(s);
    }

    /**
     * Full initialisation with no progress sink.
     */
    public void Init() {
        Init(null, false);
    }

    public void InitSystemTable() {
        if (this.feedInfoToUserID >= 0) {
            Init(null, true);

        } else {
            Init(null, true);
        }
    }

    public void Init(Ilog log) {
        Init(log, false);
    }

    /**
     * Order matters here. Upgrade scripts run before the table scan, so a table they rebuild or
     * alter is then checked again against its definition file. Views are dropped and recreated
     * only after every table has been created or widened. Seeding comes after the schema steps
     * because it writes into those tables.
     */
    public void Init(Ilog log, boolean onlyInitSystemTable) {
        // Each run starts with an empty app_error, so rows found there afterwards came from this
        // run's initError calls.
        clearError();
        mySQL_safeUpdate();
        upgrade(log);

        InitTables(log);
        InitIndexs(log);
        InitViews(log);
        InitData(log);
        InitOtherSequence(log);

        // Runs after every step, even when individual statements failed, since those failures are
        // only logged.
        App.getInstance().afterInitSystemTable();

        FF.log("初始检测完成。");
    }

    /**
     * 初始前清空系统错误
     */
    private void clearError() {
        FF.SafeExecute("", "delete from app_error");
    }

    /**
     * MySQL 下关闭安全更新模式（sql_safe_updates=0）。
     */
    public void mySQL_safeUpdate() {
        // Uses a connection from the default pool and returns it in finally. Any exception is
        // swallowed, so a connection problem here does not stop Init.
        DBF dbf = DBF.getInstance();
        Connection con = null;
        try {
            con = dbf.getConnection();
            if (DBFunction.isMySQL(con)) {
                // MySQL's sql_safe_updates rejects UPDATE and DELETE statements whose WHERE clause
                // uses no key. This sets the session variable of the connection borrowed here.
                FF.SafeExecute(con, " set sql_safe_updates=0 ");
            }
        } catch (Exception e) {
        } finally {
            dbf.releaseConnection(con);
        }
    }

    public void InitOtherSequence(Ilog log) {
        // Seeds the wise_config.id sequence from the largest id currently in wise_config.
        Sequence.InitSequence(dbpool, "wise_config.id", " select max(id) from  wise_config");
    }

    /**
     * Each .sql file in config/db/table defines one table named by its file stem; for example
     * app_user.sql defines app_user. Other files are ignored, and a missing folder leaves nothing
     * to do. Files are taken in the order File.list returns them, which is not sorted.
     */
    public void InitTables(Ilog log) {
        FF.log(appRootPath);
        String path = appRootPath + "/config/db/table";
        File subFile = new File(path);
        String[] files = subFile.list();
        if (files == null) files = new String[0];
        for (int i = 0; i < files.length; i++) {
            FF.sleep(10);
            String table = files[i];
            if (table.endsWith(".sql")) {
                table = table.substring(0, table.length() - 4);
                InitTable(dbpool, path, table, table + ".sql", log, null, false);
            }
        }
    }

    public void InitUserTables(String con, Ilog log) {
        InitUserTables(con, log, "");
    }

    /**
     * Applies the definitions in config/db/user to the pool named by userCon. A .ref file carries
     * no SQL of its own: app_x.ref makes the path "../table/app_x.sql" with base folder
     * config/db/table. Because InitTable keeps only the part after the last slash, the file read
     * is config/db/table/app_x.sql.
     */
    public void InitUserTables(String userCon, Ilog log, String onlyTable) {
        FF.log(appRootPath);
        String path = appRootPath + "/config/db/user";
        File subFile = new File(path);
        String[] files = subFile.list();
        if (files == null) files = new String[0];
        for (int i = 0; i < files.length; i++) {
            FF.sleep(10);
            String table = files[i];
            boolean isRef = false;
            if (table.endsWith(".ref")) isRef = true;
            if (table.endsWith(".sql") || isRef) {
                // Both recognised extensions have four characters, so one substring strips either.
                table = table.substring(0, table.length() - 4);
                String tableFile = table + ".sql";
                if (isRef) tableFile = "../table/" + tableFile;

                // An empty onlyTable applies every file; otherwise only the file whose stem equals
                // it is applied, which is how an upgrade "ref:" line rebuilds a single table.
                if (onlyTable.isEmpty() || onlyTable.equals(table))
                    InitTable(userCon, isRef ? appRootPath + "/config/db/table" : path, table, tableFile, log, null, false);
            }
        }
        // Upgrade runs only on a full pass, so the single-table call made from an upgrade "ref:"
        // line does not start the upgrade again.
        if (onlyTable.isEmpty())
            upgrade(userCon, "user", log);
    }

    /**
     * View files in config/db/view are named by a seven-character prefix followed by the view
     * name, which may start with $ and a tag ending in an underscore. For example
     * "0000001$tag_v_sales.sql" loses ".sql", then its first seven characters, then everything up
     * to the first underscore, giving v_sales. Every such view is dropped first and then
     * recreated, and failures in either pass are recorded with initError.
     */
    public void InitViews(Ilog log) {

        try {
            String path = appRootPath + "/config/db/view";
            File subFile = new File(path);
            if (subFile == null) {
                throw new Exception("这不是错误，因config/db/view 目录不存在，所以没有视图需要创建");

            }
            String[] files = subFile.list();
            if (files == null) files = new String[0];

            // 按文件名排序：先逆序删除已有视图，再顺序创建
            Arrays.sort(files);

            // Drops go from the last name to the first, so when a later file's view selects from
            // an earlier one, the dependent view is removed first. This pass does not apply the
            // dialect check, so it drops the names from files of every dialect.
            for (int i = files.length - 1; i >= 0; i--) {
                FF.sleep(10);
                String table = files[i];
                if (table.endsWith(".sql")) {
                    table = table.substring(0, table.length() - 4);
                    table = table.substring(7);
                    if (table.startsWith("$")) {
                        table = table.substring(table.indexOf("_") + 1);
                    }
                    FF.log("先删除视图：" + table);
                    if (FF.tableExists(this.dbpool, table)) {
                        String err = FF.SafeExecute(this.dbpool, "drop view " + table);
                        if (!err.isEmpty()) {
                            initError("删除视图", err);
                        }
                    }

                }
            }
            // Creation goes in ascending name order, so a view can select from any view whose file
            // sorts before it.
            for (int i = 0; i < files.length; i++) {
                FF.sleep(10);
                String table = files[i];
                if (table.endsWith(".sql")) {
                    table = table.substring(0, table.length() - 4);
                    table = table.substring(7);
                    // The check is given the name after the prefix, including any $tag_ part, and
                    // files it rejects are skipped.
                    if (FF.isSQLFileForDialect(dbpool, table) == false) {
                        FF.log(table + "不是当前数据方言，忽略");
                        continue;
                    }

                    if (table.startsWith("$")) {
                        table = table.substring(table.indexOf("_") + 1);
                    }
                    // With isview true, InitTable would return early for an existing view, but the
                    // drop pass has just removed it. Its create branch therefore copies the script
                    // lines without column parsing.
                    InitTable(this.dbpool, path, table, files[i], log, null, true);

                    // A view still missing after its script ran is recorded as an error, whether
                    // or not the script reported one.
                    if (FF.tableExists(this.dbpool, table) == false) {
                        initError("创建视图", table + "不存在");
                    }
                }
            }
        } catch (Exception e) {
            // Any exception ends both passes at once; its message goes to FF.log and to the sink.
            FF.log(e.getMessage());
            addLog(log, null, "<br><font color=red>" + e.getMessage() + "</font>");
        }

    }

    /**
     * Adds one row to app_error on the default pool with a new GUID id, the current time, the step
     * name and the message. It saves the row at once and clears the buffer.
     */
    public static void initError(final String type, final String info) {
        if (dsError == null) {
            dsError = DataStoreFactory.newDataStore("", "select * from app_error");
            dsError.setUpdateProperty("app_error", "id", "*", "id");
        }
        int row = dsError.insertRow(0);
        dsError.setValue(row, "id", DataStoreFactory.newGUID());
        dsError.setValue(row, "when_", new Date());
        dsError.setValue(row, "type_", type);
        dsError.setValue(row, "error_", info);
        dsError.update(true);
        dsError.reset();
    }

    /**
     * Each .sql file in config/db/index holds one index script. Files run in name order, and a
     * missing folder does nothing.
     */
    public void InitIndexs(Ilog log) {
        String path = appRootPath + "/config/db/index";
        File subFile = new File(path);
        if (subFile == null) return;
        String[] files = subFile.list();
        if (files == null) return;
        Arrays.sort(files);
        for (int i = 0; i < files.length; i++) {
            FF.sleep(10);
            String table = files[i];
            if (table.endsWith(".sql"))
                InitIndex(dbpool, path, files[i], log, null);
        }
    }

    /**
     * Runs every .sql file in config/db/init, in name order, against the pool named by con. Since
     * the files run on each call, each script has to tolerate being run again.
     */
    public void InitInitializes(String con, Ilog log) {
        String path = appRootPath + "/config/db/init";
        File subFile = new File(path);
        if (subFile == null) return;
        String[] files = subFile.list();
        if (files == null) return;
        Arrays.sort(files);
        for (int i = 0; i < files.length; i++) {
            FF.sleep(10);
            String table = files[i];
            if (table.endsWith(".sql"))
                InitInitialize(con, path, files[i], log, null);
        }
    }

    /**
     * Borrows a connection from the named pool for the Reader-based variant and returns it in
     * finally. An exception from borrowing is passed to ilog, so ilog must not be null here.
     */
    public static void InitTable(String con_, String tablename, Reader reader, Ilog ilog, org.slf4j.Logger log, boolean isview) {
        DBF dbf = DBF.getInstance();
        Connection con = null;
        try {
            con = dbf.getConnection(con_);
            InitTable(con, tablename, reader, ilog, log, isview);
        } catch (Exception e) {
            ilog.Tip(FF.exceptionMessage(e));
        } finally {
            dbf.releaseConnection(con);
        }
    }

    /**
     * Reads a table definition from a Reader instead of a file; apart from that, its two branches
     * match the file-based variant. For an existing table, each column line is compared with the
     * live columns and any missing column is added with alter table; an existing view returns at
     * once. For a missing table, the lines are rewritten for the connected dialect and joined into
     * one create statement. The reader is closed in finally.
     */
    public static void InitTable(Connection con, String tablename, Reader reader, Ilog ilog, org.slf4j.Logger log, boolean isview) {
        BufferedReader br = new BufferedReader(reader);
        DataAdapter da = DataStoreFactory.createDataAdapter(con);

        try {
            addLog(ilog, log, "检测表：" + tablename);
            boolean tableExists = FF.tableExists(con, tablename);
            boolean needInitSequence = false;
            if (tableExists) {
                if (isview) {
                    addLog(ilog, log, "        这是视图，不需要检测字段");
                    return;
                }
                DataStore ds = DataStoreFactory.newDataStore(con, "select * from " + tablename);
                {
                    // An existing id column whose uniform type code is 1 or 2 has its sequences
                    // re-seeded after the scan.
                    if (ds.col2Index("id") >= 0 && (ds.getColumnProperty("id").getUniformDataType() == 1 ||
                            ds.getColumnProperty("id").getUniformDataType() == 2))
                        needInitSequence = true;
                }

                String data = null;
                StringBuffer sb = new StringBuffer(1024);
                while ((data = br.readLine()) != null) {
                    FF.sleep(10);
                    data = data.trim();
                    // Column lines are normalised before parsing. For example "  name varchar(50)
                    // not null,  -- label" loses its comment and trailing comma and becomes "name
                    // varchar(50) not null". Create and primary lines are skipped, and one leading
                    // "(" or trailing ")" is removed.
                    if (data.startsWith("--") || data.startsWith("//")) continue;
                    int p = data.indexOf("--");//判断是否有注释
                    if (p >= 0) data = data.substring(0, p);
                    data = data.replaceAll("\t", " ").trim();//把制表符、全角空格转成普通空格再trim
                    data = data.replaceAll("　", " ").trim();
                    if (data.endsWith(",")) data = data.substring(0, data.length() - 1).trim();//去掉结尾的逗号
                    if (data.toLowerCase().startsWith("create ") || data.toLowerCase().startsWith("primary ")) continue;
                    if (data.toLowerCase().startsWith("(")) {
                        data = data.substring(1).trim();//去掉开头的(
                    }

                    if (data.toLowerCase().endsWith(")"))
                        data = data.substring(0, data.length() - 1).trim();//去掉结尾的)
                    if (data.isEmpty()) continue;
                    int cp = data.indexOf(" ");
                    if (cp < 0) continue;

                    String colname = data.substring(0, cp).trim();
                    // Columns already present are left untouched, so this branch only adds columns
                    // and does not retype existing ones.
                    if (ds.col2Index(colname) >= 0) continue;
                    data = data.substring(cp).trim();
                    int p1 = data.indexOf(" ");
                    int p2 = data.indexOf("(");
                    // A delimiter that is absent or at position 0 is replaced by a large value, so
                    // Math.min picks the other one. For "varchar(50) not null" the space is at 11
                    // and "(" at 7, so the type name is "varchar" and the rest is "(50) not null".
                    if (p1 <= 0) p1 = 999999;
                    if (p2 <= 0) p2 = 999999;
                    int minP = Math.min(p1, p2);
                    if (minP < 0) continue;
                    String colType = data.substring(0, minP).trim();
                    // The declared type name is translated into the connected dialect's own type
                    // before the statement is built.
                    colType = da.getMappedDataType(colType);
                    data = data.substring(minP);

                    // 追加字段时去掉 not null
                    String data2 = FF.replaceAll(data, "(\\s)*not(\\s)+null", "  null");
                    if (!data.equals(data2)) {
                        addLog(ilog, log, "        ***特别注意：字段" + colname + "是 " + data + " 但现在追加字段，需要改成" + data2);
                    }
                    // The relaxed definition is used because rows already in the table would have
                    // no value for the new column. The example above yields "alter table T  add
                    // name <mapped type>(50)  null".
                    colType = colType + data2;
                    colType = FF.replaceAll(colType, "(\\s)+[(]", "(");
                    String sql = "alter table " + tablename + "  add " + colname + " " + colType;
                    addLog(ilog, log, "        系统检测到表" + tablename + "缺少字段" + colname + "，自动补上该字段：" + sql);
                    // A failed alter is shown in red on the sink and recorded, and the scan goes
                    // on with the next line.
                    String err = FF.SafeExecute(con, sql);
                    if (!err.isEmpty()) {
                        addLog(ilog, log, "<br><font color=red>" + err + "</font>");
                        initError("检测表", err);
                    }
                }

                // Every existing table is also given a nullable thisrowlastmodifydate column. The
                // result is not checked, so a failure because the column already exists does not
                // affect the run.
                FF.SafeExecute(con, "alter table " + tablename + "  add thisrowlastmodifydate  " + da.getMappedDataType("datetime") + " null", false);
            } else {
                addLog(ilog, log, "<br><span >准备创建：" + tablename + "</font>");

                String data = null;
                StringBuffer sb = new StringBuffer(1024);
                while ((data = br.readLine()) != null) {
                    FF.sleep(10);
                    data = data.trim();
                    if (data.startsWith("--") || data.startsWith("//")) continue;
                    int p = data.indexOf("--");
                    if (p >= 0) data = data.substring(0, p).trim();
                    data = data.replaceAll("\t", " ").trim();
                    data = data.replaceAll("　", " ").trim();

                    // The table name in the script is replaced by tablename, keeping any words
                    // before " table ". For example "create table foo (" becomes "create  table T
                    // ( " plus a newline.
                    if (data.toLowerCase().startsWith("create") && data.toLowerCase().indexOf(" table ") > 0) {
                        int tp = data.indexOf(" table ");
                        boolean endsWithK = data.trim().endsWith("(");
                        if (tp > 0) data = data.substring(0, tp) + "  table " + tablename + " ";
                        if (endsWithK) data = data + " ( \n";
                    }

                    // Create and primary key lines go into the statement as they are, without type
                    // mapping.
                    if (data.toLowerCase().startsWith("create ") || data.toLowerCase().startsWith("primary ")) {
                        sb.append(data).append(" ");
                        continue;
                    }
                    if (data.toLowerCase().startsWith("(")) {
                        data = data.substring(1).trim();//去掉开头的(
                        sb.append(" ( ");
                    }
                    if (data.isEmpty()) continue;
                    if (!isview) {

                        // A line with no space, such as a closing ")", is appended unchanged.
                        int cp = data.indexOf(" ");
                        if (cp < 0) {
                            sb.append(data);
                            continue;
                        }

                        String colname = data.substring(0, cp).trim();

                        data = data.substring(cp).trim();
                        int p1 = data.indexOf(" ");
                        int p2 = data.indexOf("(");
                        if (p1 <= 0) p1 = 999999;
                        if (p2 <= 0) p2 = 999999;
                        int minP = Math.min(p1, p2);
                        if (minP < 0) continue;
                        String colType = data.substring(0, minP).trim();
                        colType = da.getMappedDataType(colType);

                        data = data.substring(minP);
                        // Identity columns are rewritten per dialect. The keyword is removed on
                        // Oracle and PostgreSQL and becomes auto_increment on MySQL, where an
                        // auto_increment id mapped to numeric is declared int instead.
                        if (da.isOracle() || da.isPostgres()) {
                            data = FF.replaceAll(data, "IDENTITY", "");
                            data = FF.replaceAll(data, "identity", "");
                        }
                        if (da.isMySQL()) {
                            data = FF.replaceAll(data, "IDENTITY", "auto_increment");
                            data = FF.replaceAll(data, "identity", "auto_increment");
                            if (colname.equalsIgnoreCase("id") && data.indexOf("auto_increment") >= 0 && colType.equals("numeric"))
                                colType = "int";
                        }
                        // An id that is neither auto-increment, identity nor a character type
                        // takes its values from Sequence, so its sequences are seeded once the
                        // table exists.
                        if (colname.equalsIgnoreCase("id")) {
                            String t = data.toLowerCase();
                            String t2 = colType.toLowerCase();
                            if (t.indexOf("auto_increment") < 0 && t.indexOf("identity") < 0 && t2.indexOf("char") < 0)
                                needInitSequence = true;
                        }
                        colType = colType + data;
                        colType = FF.replaceAll(colType, "(\\s)+[(]", "(");
                        // Unlike the existing-table branch, the trailing comma stays in data here,
                        // so the column list keeps its separators.
                        sb.append(colname).append(" ").append(colType).append(" \n ");
                    } else {
                        // For a view, every remaining line is joined with spaces, so its SQL
                        // passes through unparsed.
                        sb.append(data).append(" ");
                    }
                }
                addLog(ilog, log, "<br><span >创建：" + tablename + "</font>");
                addLog(ilog, log, sb.toString());
                addLog(ilog, log, sb.toString());

                String err = FF.SafeExecute(con, sb.toString());
                if (!err.isEmpty()) {
                    addLog(ilog, log, "<br><font color=red>" + err + "</font>");
                    initError("创建表", err);
                }
            }
            // Seeds the table's id sequence from the current maximum id and its negative sequence
            // from the current minimum id.
            if (needInitSequence) {
                FF.log(" initSequence('', '" + tablename + ".id' , '  select max(id) from " + tablename + "');");
                Sequence.InitSequence(con, tablename + ".id", " select max(id) from " + tablename);
                Sequence.InitNegativeSequence(con, tablename + ".id", " select min(id) from " + tablename);
            }
        } catch (Exception e) {
            // A null message is printed as the word null so the class name still shows.
            String errorInfo = e.getMessage();
            if (errorInfo == null) errorInfo = "null";
            addLog(ilog, log, "<br><font color=red>" + e.getClass().getName() + errorInfo + "</font>");
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Borrows a connection from the pool named by dsn for the file-based variant and returns it in
     * finally.
     */
    public static void InitTable(String dsn, String path, final String tablename, String file_, Ilog ilog, org.slf4j.Logger log, boolean isview) {
        DBF dbf = DBF.getInstance();
        Connection con = null;
        try {
            con = dbf.getConnection(dsn);
            InitTable(con, path, tablename, file_, ilog, log, isview);
        } catch (Exception e) {
        } finally {
            dbf.releaseConnection(con);
        }
    }

    /**
     * Follows the same steps as the Reader variant, but reads the definition from path joined with
     * the last segment of file_, so any folder part of file_ is dropped. The existing-table branch
     * decodes the file with the charset DataStoreFactory.charsetDetect reports for it. The create
     * branch opens it with the platform default charset.
     */
    public static void InitTable(Connection con, String path, final String tablename, String file_, Ilog ilog, org.slf4j.Logger log, boolean isview) {
        String file = file_;
        if (file.lastIndexOf("/") >= 0)
            file = file.substring(file.lastIndexOf("/") + 1);
        if (file.lastIndexOf("\\") >= 0)
            file = file.substring(file.lastIndexOf("\\") + 1);

        DataAdapter da = DataStoreFactory.createDataAdapter(con);
        try {
            addLog(ilog, log, "检测表：" + tablename);
            boolean tableExists = FF.tableExists(con, tablename);
            boolean needInitSequence = false;
            if (tableExists) {
                if (isview) {
                    addLog(ilog, log, "        这是视图，不需要检测字段");
                    return;
                }
                DataStore ds = DataStoreFactory.newDataStore(con, "select * from " + tablename);
                {
                    if (ds.col2Index("id") >= 0 && (ds.getColumnProperty("id").getUniformDataType() == 1 ||
                            ds.getColumnProperty("id").getUniformDataType() == 2))
                        needInitSequence = true;
                }
                String fileName = path + File.separator + file;
                String charsetName = DataStoreFactory.charsetDetect(fileName);
                try (BufferedReader br = new BufferedReader(
                        new InputStreamReader(Files.newInputStream(Paths.get(fileName)), charsetName))) {
                    String data = null;
                    StringBuffer sb = new StringBuffer(1024);

                    while ((data = br.readLine()) != null) {
                        FF.sleep(10);
                        data = data.trim();
                        if (data.startsWith("--") || data.startsWith("//")) continue;
                        int p = data.indexOf("--");//判断是否有注释
                        if (p >= 0) data = data.substring(0, p);
                        data = data.replaceAll("\t", " ").trim();//把制表符、全角空格转成普通空格再trim
                        data = data.replaceAll("　", " ").trim();
                        if (data.endsWith(",")) data = data.substring(0, data.length() - 1).trim();//去掉结尾的逗号
                        if (data.toLowerCase().startsWith("create ") || data.toLowerCase().startsWith("primary ")) continue;
                        if (data.toLowerCase().startsWith("(")) {
                            data = data.substring(1).trim();//去掉开头的(
                        }

                        if (data.toLowerCase().endsWith(")"))
                            data = data.substring(0, data.length() - 1).trim();//去掉结尾的)
                        if (data.isEmpty()) continue;
                        int cp = data.indexOf(" ");
                        if (cp < 0) continue;

                        String colname = data.substring(0, cp).trim();
                        if (ds.col2Index(colname) >= 0) continue;
                        data = data.substring(cp).trim();
                        int p1 = data.indexOf(" ");
                        int p2 = data.indexOf("(");
                        if (p1 <= 0) p1 = 999999;
                        if (p2 <= 0) p2 = 999999;
                        int minP = Math.min(p1, p2);
                        if (minP < 0) continue;
                        String colType = data.substring(0, minP).trim();
                        colType = da.getMappedDataType(colType);
                        data = data.substring(minP);

                        // 追加字段时去掉 not null
                        String data2 = FF.replaceAll(data, "(\\s)*not(\\s)+null", "  null");
                        if (!data.equals(data2)) {
                            addLog(ilog, log, "        ***特别注意：字段" + colname + "是 " + data + " 但现在追加字段，需要改成" + data2);
                        }
                        colType = colType + data2;
                        colType = FF.replaceAll(colType, "(\\s)+[(]", "(");
                        String sql = "alter table " + tablename + "  add " + colname + " " + colType;
                        addLog(ilog, log, "        系统检测到表" + tablename + "缺少字段" + colname + "，自动补上该字段：" + sql);
                        String err = FF.SafeExecute(con, sql);
                        if (!err.isEmpty()) {
                            addLog(ilog, log, "<br><font color=red>" + err + "</font>");
                            initError("检测表", err);
                        }
                    }
                } catch (Exception e) {
                }

                FF.SafeExecute(con, "alter table " + tablename + "  add thisrowlastmodifydate  " + da.getMappedDataType("datetime") + " null", false);
            } else {
                addLog(ilog, log, "<br><span >准备创建：" + tablename + "</font>");
                String data = null;
                StringBuffer sb = new StringBuffer(1024);

                try (BufferedReader br = new BufferedReader(
                        new InputStreamReader(
                                Files.newInputStream(Paths.get(path + File.separator + file))))) {

                    while ((data = br.readLine()) != null) {
                        FF.sleep(10);
                        data = data.trim();
                        if (data.startsWith("--") || data.startsWith("//")) continue;
                        int p = data.indexOf("--");
                        if (p >= 0) data = data.substring(0, p).trim();
                        data = data.replaceAll("\t", " ").trim();
                        data = data.replaceAll("　", " ").trim();
                        if (data.toLowerCase().startsWith("create") && data.toLowerCase().indexOf(" table ") > 0) {
                            int tp = data.indexOf(" table ");
                            boolean endsWithK = data.trim().endsWith("(");
                            if (tp > 0) data = data.substring(0, tp) + "  table " + tablename + " ";
                            if (endsWithK) data = data + " ( \n";
                            // When the file name does not contain "tablename.", the create line is
                            // cut down to a plain "create table T", dropping any other words. For
                            // instance, a.sql read for table b turns "create temporary table a ("
                            // into "create table b  ( " and a newline.
                            if (file.toLowerCase().indexOf(tablename.toLowerCase() + ".") < 0) {
                                data = "create table " + tablename + " ";
                                if (endsWithK) data = data + " ( \n";

                            }
                        }

                        if (data.toLowerCase().startsWith("create ") || data.toLowerCase().startsWith("primary ")) {
                            sb.append(data).append(" ");
                            continue;
                        }
                        if (data.toLowerCase().startsWith("(")) {
                            data = data.substring(1).trim();
                            sb.append(" ( ");
                        }
                        if (data.isEmpty()) continue;
                        if (!isview) {

                            int cp = data.indexOf(" ");
                            if (cp < 0) {
                                sb.append(data);
                                continue;
                            }

                            String colname = data.substring(0, cp).trim();

                            data = data.substring(cp).trim();
                            int p1 = data.indexOf(" ");
                            int p2 = data.indexOf("(");
                            if (p1 <= 0) p1 = 999999;
                            if (p2 <= 0) p2 = 999999;
                            int minP = Math.min(p1, p2);
                            if (minP < 0) continue;
                            String colType = data.substring(0, minP).trim();
                            colType = da.getMappedDataType(colType);

                            data = data.substring(minP);
                            if (da.isOracle() || da.isPostgres()) {
                                data = FF.replaceAll(data, "IDENTITY", "");
                                data = FF.replaceAll(data, "identity", "");
                            }
                            if (da.isMySQL()) {
                                data = FF.replaceAll(data, "IDENTITY", "auto_increment");
                                data = FF.replaceAll(data, "identity", "auto_increment");

                                if (colname.equalsIgnoreCase("id") && data.indexOf("auto_increment") >= 0 && colType.equals("numeric"))
                                    colType = "int";
                            }
                            if (colname.equalsIgnoreCase("id")) {
                                String t = data.toLowerCase();
                                String t2 = colType.toLowerCase();
                                if (t.indexOf("auto_increment") < 0 && t.indexOf("identity") < 0 && t2.indexOf("char") < 0)
                                    needInitSequence = true;
                            }
                            colType = colType + data;
                            colType = FF.replaceAll(colType, "(\\s)+[(]", "(");
                            sb.append(colname).append(" ").append(colType).append(" \n ");
                        } else {
                            sb.append(data).append(" ");
                        }
                    }
                } catch (Exception e) {
                }

                addLog(ilog, log, "<br><span >创建：" + tablename + "</font>");
                addLog(ilog, log, sb.toString());
                addLog(ilog, log, sb.toString());


                String err = FF.SafeExecute(con, sb.toString());
                if (!err.isEmpty()) {
                    addLog(ilog, log, "<br><font color=red>" + err + "</font>");
                    initError("创建表", err);
                }
            }
            if (needInitSequence) {
                FF.log(" initSequence('', '" + tablename + ".id' , '  select max(id) from " + tablename + "');");
                Sequence.InitSequence(con, tablename + ".id", " select max(id) from " + tablename);
                Sequence.InitNegativeSequence(con, tablename + ".id", " select min(id) from " + tablename);
            }
        } catch (Exception e) {
            String errorInfo = e.getMessage();
            if (errorInfo == null) errorInfo = "null";
            addLog(ilog, log, "<br><font color=red>" + e.getClass().getName() + errorInfo + "</font>");
        }
    }

    /**
     * Skips files the dialect check rejects, then derives the index name from the file name by
     * dropping ".sql" and, for names starting with $, everything up to the first underscore:
     * "$tag_idx_user_name.sql" gives idx_user_name. The index is dropped before the file's SQL
     * runs, so each run recreates it.
     */
    public static void InitIndex(String con, String path, String file, Ilog ilog, org.slf4j.Logger log) {
        try {
            addLog(ilog, log, "检测索引：" + file);
            if (FF.isSQLFileForDialect(con, file) == false) {
                addLog(ilog, log, file + "不是当前数据库方言，忽略");
                return;
            } else {

                String indexName = file;
                indexName = FF.replaceAll(indexName, "[.]sql$", "");
                if (indexName.startsWith("$")) {
                    int p = indexName.indexOf("_");
                    indexName = indexName.substring(p + 1);
                }
                addLog(ilog, log, "先删除索引:" + indexName);
                FF.dropIndex(con, indexName);
            }
            // The whole file is one statement. It passes through removeInvalidCharOfSQL before it
            // runs, and a non-empty result is recorded with initError.
            String sql = FF.readFile(path + "/" + file);
            sql = FF.removeInvalidCharOfSQL(sql);
            addLog(ilog, log, "创建索引：" + sql);
            String err = FF.SafeExecute(con, sql, true);
            if (!err.isEmpty()) {
                initError("创建索引", err);
            }
        } catch (Exception e) {
            String errorInfo = e.getMessage();
            if (errorInfo == null) errorInfo = "null";
            addLog(ilog, log, "<br><font color=red>" + e.getClass().getName() + errorInfo + "</font>");
        }
    }

    /**
     * Runs the file's content on the pool named by con without further processing. The call's
     * result is not checked, so only exceptions reach the log.
     */
    public static void InitInitialize(String con, String path, String file, Ilog ilog, org.slf4j.Logger log) {
        try {
            addLog(ilog, log, "初始执行（请保持幂等性）：" + file);
            String sql = FF.readFile(path + "/" + file);
            FF.SafeExecute(con, sql, false);
        } catch (Exception e) {
            String errorInfo = e.getMessage();
            if (errorInfo == null) errorInfo = "null";
            addLog(ilog, log, "<br><font color=red>" + e.getClass().getName() + errorInfo + "</font>");
        }
    }

    /**
     * Stores the version from config/db/upgrade/main/ver.txt only when none is stored yet, and
     * seeds data only for the app named config. The corporation comes first because InitUser
     * stamps the default corporation id onto rows that lack one.
     */
    public void InitData(Ilog log) {
        int dbver = getDBVer("main");
        setDBVer(dbver, true);
        if (App.appName.equals("config")) {
            InitCorporation(log);
            InitUser(log);
            initData(log);
            InitApp(log);
        }
    }

    /**
     * 获取数据库当前版本，未设置时返回 -1
     */
    private int getCurrentDBVer() {
        Config cfg = new Config("app_config", "");
        cfg.enter("/系统配置/" + KEY_V);

        String key = App.getInstance().getVirtualHostName();

        return cfg.get(key, -1);
    }

    /**
     * With setWhenNull true an existing value is kept; with false it is overwritten.
     */
    private void setDBVer(int dbver, boolean setWhenNull) {
        Config cfg = new Config("app_config", "");
        cfg.enter("/系统配置/" + KEY_V);

        String key = App.getInstance().getVirtualHostName();
        if (setWhenNull) {
            if (cfg.get(key, "").isEmpty()) {
                cfg.set(key, String.valueOf(dbver));
            }
        } else {
            cfg.set(key, String.valueOf(dbver));
        }
    }

    /**
     * Checks the built-in accounts and the default role on the default pool. User 0 is forced to
     * the name admin with system-user flags on each run, while its showname and password are only
     * filled when blank. User 1, named sa, is created only when missing. Afterwards, every user
     * lacking the basic role is linked to it, and blank corporation ids in four tables get the
     * default corporation.
     */
    public void InitUser(Ilog log) {
        String con = "";

        //admin 用户自检
        DataStore ds = DataStoreFactory.newDataStore(con, "select * from app_user ");
        ds.retrieve("  id=0 ");
        if (ds.getRowCount() == 0) {
            // When no row 0 exists one is inserted, so the setValue calls on row 0 work in both
            // cases.
            ds.insertRow(0);
        }
        ds.setUpdateProperty("app_user", "id", "*", "id");
        ds.setValue(0, "id", 0L);
        ds.setValue(0, "name", "admin");
        if (ds.getString(0, "showname").trim().isEmpty())
            ds.setValue(0, "showname", "超级用户");
        if (ds.getString(0, "password").trim().isEmpty())
            ds.setValue(0, "password", FF.buildPWD("ADMIN_PASSWORD_PLACEHOLDER", 0));
        ds.setValue(0, "sysuser", 1L);
        ds.setValue(0, "clientcode", "*");
        ds.setValue(0, "name_firstchar", "a");
        ds.setValue(0, "showname_firstchar", "c");
        ds.setValue(0, "freezed", 0L);
        // The registration date of admin is reset to the current time on each run.
        ds.setValue(0, "registdate", new Date());
        ds.update(true);
        FF.log("系统用户自检：admin . " + ds.getErrorMessage());
        FF.log(ds.getError().getMessage());

        //sa 用户自检，不存在时创建
        ds.retrieve(" id=1 ");
        if (ds.getRowCount() == 0) {
            // Clears the admin row left in the buffer before the sa row is inserted.
            ds.reset();
            ds.insertRow(0);
            ds.setUpdateProperty("app_user", "id", "*", "id");
            ds.setValue(0, "id", 1L);
            ds.setValue(0, "name", "sa");
            if (ds.getString(0, "showname").trim().isEmpty())
                ds.setValue(0, "showname", "管理员");
            if (ds.getString(0, "password").trim().isEmpty())
                ds.setValue(0, "password", FF.buildPWD("SA_PASSWORD_PLACEHOLDER", 1));
            ds.setValue(0, "sysuser", 1L);
            ds.setValue(0, "developer", 1L);
            ds.setValue(0, "clientcode", "*");
            ds.setValue(0, "name_firstchar", "s");
            ds.setValue(0, "showname_firstchar", "g");
            ds.setValue(0, "freezed", 0L);
            ds.setValue(0, "registdate", new Date());
            ds.update(true);
            FF.log("系统用户自检：sa . " + ds.getErrorMessage());
        }

        String defaultRole = "基本角色";
        String defaultRoleId = "default";
        // 角色
        ds.setSelect("select  *  from app_role  where name='" + defaultRole + "'  ");
        ds.retrieve();
        ds.setUpdateProperty("app_role", "id", "*", "id");
        if (ds.getRowCount() == 0) {
            ds.insertRow(0);
            ds.setValue(0, "id", defaultRoleId);
            ds.setValue(0, "name", defaultRole);
            ds.setValue(0, "no", 1L);
            ds.setValue(0, "pid", "0");
            ds.setValue(0, "summary", "系统缺省的角色");
            ds.setValue(0, "nodetype", "leaf");
            ds.setValue(0, "value", "normal");
            ds.update(true);
            FF.log("系统基本角色自检： " + defaultRole + " . " + ds.getErrorMessage());
            ds.retrieve();
        }

        // The id is read back because an existing role of that name may carry an id other than
        // "default".
        defaultRoleId = ds.getString(0, "id");

        // 给尚未绑定基本角色的用户绑定基本角色
        ds = DataStoreFactory.newDataStore(con, " select * from  app_user_role");
        ds.setUpdateProperty("app_user_role", "id", "*", "id");
        // Lists users with no link row for the basic role. One link row with a new GUID id is
        // added per user, and all of them are saved by one update.
        DataStore tds = DataStoreFactory.newDataStore("", "select id from app_user where not exists ( select id from app_user_role where app_user_role.userid=app_user.id and app_user_role.roleid='" + defaultRoleId + "')");

        tds.retrieve();
        tds.setUpdateProperty("app_user_role", "id", "*", "id");
        for (int i = 0; i < tds.getRowCount(); i++) {
            int row = ds.insertRow(0);
            ds.setValue(row, "id", DataStoreFactory.newGUID());
            ds.setValue(row, "userid", tds.getInt(i, "id"));
            ds.setValue(row, "roleid", defaultRoleId);
        }
        ds.update(true);

        String corporationid = FF.getDefaultCorporationId();

        FF.log("升级没有企业信息的人员 ");
        // The same default corporation id fills blank corporationid in app_user, app_department,
        // app_favorite and app_user_role.
        String sql1 = "update app_user  set  corporationid ='" + corporationid + "' where  (corporationid is null or corporationid ='') ";
        FF.log(sql1);
        FF.SafeExecute(con, sql1);

        FF.log("升级没有企业信息的部门 ");
        sql1 = "update app_department  set  corporationid ='" + corporationid + "' where  (corporationid is null or corporationid ='') ";
        FF.log(sql1);
        FF.SafeExecute(con, sql1);

        FF.log("升级收藏夹");
        sql1 = " update app_favorite  set  corporationid ='" + corporationid + "'  where  ( corporationid is null or corporationid ='') ";
        FF.log(sql1);
        FF.SafeExecute(con, sql1);

        FF.log("升级用户角色");
        sql1 = " update app_user_role  set  corporationid ='" + corporationid + "'  where  ( corporationid is null or corporationid ='') ";
        FF.log(sql1);
        FF.SafeExecute(con, sql1);
        // Seeds the app_workerid.id sequence from its table's largest id.
        Sequence.InitSequence(con, "app_workerid.id", "select max(id) from app_workerid ");
    }

    /**
     * When no app exists, creates a leaf node named 默认应用 in app_app and attaches it to every
     * node-type corporation. Then each table in needAppIdTreeTables has null or dangling appid
     * values repointed to the first app id; the updates also run when apps already existed and
     * touch only such rows.
     */
    public void InitApp(Ilog log) {

        String firstAppId = FF.getFirstAppId();
        if (firstAppId.isEmpty()) {
            Config corp = new Config("app_app", "");
            corp.enter("默认应用", "leaf", "true");
            if (log != null)
                log.Tip("创建默认应用");
            firstAppId = FF.getFirstAppId();

            String sql = "select id ,name  from app_corporation where nodetype='node' ";
            JSONArray corps = FF.getJSONArrayFromSQL("", sql);

            for (int i = 0; i < corps.length(); i++) {
                FF.addDefaultApp2Corporation(corps.getJSONObject(i).getString("id", ""));
            }
        }

        for (int i = 0; i < needAppIdTreeTables.length; i++) {
            String table = needAppIdTreeTables[i];
            String sql = "update " + table + "  set appid='" + firstAppId + "' where appid is null or  appid not in (select id from app_app) ";
            FF.SafeExecute("", sql);
            if (log != null) {
                log.Tip(sql);
            }
        }
    }


    /**
     * Does nothing if a node-type corporation exists. Otherwise it creates one named 默认企业 and
     * fills value with 'true' on node rows where it is blank.
     */
    public void InitCorporation(Ilog log) {
        String id = FF.getStringFromSQL("", "select id   from app_corporation where nodetype='node' ");
        if (!id.isEmpty()) return;
        Config corp = new Config("app_corporation", "");
        corp.enter("默认企业", "node", "true");
        if (log != null)
            log.Tip("创建默认企业");
        String sql = "update app_corporation set value='true' where nodetype='node' and (value is null  or value='') ";
        FF.SafeExecute("", sql);
    }

    /**
     * After the three YAML files are merged, the config cache is reloaded so readers see the new
     * keys.
     */
    public void initData(Ilog log) {
        initYAMLData("app_config", log);
        initYAMLData("app_dbpool", log);
        initYAMLData("app_role", log);
        CacheConfig.reloadConfig();
    }

    /**
     * Looks for config/initdata/<table>.yaml and reads it as UTF-8; a missing file means nothing
     * to merge. The parsed top-level map is merged into a Config rooted at that table.
     */
    public void initYAMLData(String table, Ilog log) {
        String path = this.appRootPath + "/config/initdata";
        String file = path + "/" + table + ".yaml";

        if (!FF.fileExists(file)) return;

        String data = FF.ReadFile(file, "UTF-8");
        Yaml yaml = new Yaml();
        Map result = (Map) yaml.load(data);

        Config cfg = new Config(table, "");
        initConfigData(cfg, result);
    }

    /**
     * Merges a YAML map into the current node of cfg without overwriting anything. A scalar is
     * written only when its key is not yet a child, and a key starting with $ is stored without
     * that sign as a column node, so "$width: 80" becomes column width with value 80. A nested map
     * is entered, merged recursively and left with back, so enter and back must stay paired for
     * later keys to land at the right level.
     */
    public void initConfigData(Config cfg, Map map) {
        // Child keys are read once before the loop, so keys added during it are not rechecked.
        ArrayList<String> subkeys = cfg.subKeys();
        for (Object o : map.entrySet()) {
            Map.Entry entry = (Map.Entry) o;
            String key = (String) entry.getKey();
            Object value = entry.getValue();

            if (!(value instanceof Map)) {
                // $开头的键作为 column 节点
                String nodeType = "leaf";
                if (key.startsWith("$")) {
                    key = key.substring(1);
                    nodeType = "column";
                }
                if (!subkeys.contains(key))
                    cfg.set(key, value.toString(), nodeType);
            }

            if (value instanceof Map) {
                cfg.enter(key);
                initConfigData(cfg, (Map) value);
                cfg.back();
            }
        }
    }

    public int getDBVer() {
        return  getDBVer("main");
    }

    /**
     * Reads config/db/upgrade/<forWhat>/ver.txt and strips line breaks and spaces, so " 12\r\n"
     * yields 12.
     */
    public int getDBVer(String forWhat){
        String s = FF.ReadFile(this.appRootPath + "/config/db/upgrade/" + forWhat + "/ver.txt");
        // 去掉换行符和空格
        s = s.replaceAll("\\n", "");
        s = s.replaceAll("\\r", "");
        s = s.replaceAll(" ", "");
        int dbver = FF.String2Int(s);
        return dbver;
    }

    /**
     * 按版本号依次执行 config/db/upgrade 下的升级脚本
     */
    public void upgrade(Ilog log) {
        upgrade(dbpool, "main", log);
    }

    /**
     * Applies the upgrade folders between the stored version and the one in ver.txt for forWhat.
     * Main and user runs read and write the same stored key. When no version is stored, the file
     * version is stored and no scripts run; otherwise the stored value becomes the file version
     * once the loop ends. Any exception stops the run and leaves the stored version as it was.
     */
    public void upgrade(String con, String forWhat, Ilog log) {
        try {
            int curdbver = getCurrentDBVer();
            FF.log("当前系统数据库版本" + curdbver);
            int dbver = getDBVer(forWhat);

            if (curdbver == -1) {
                setDBVer(dbver, true);
                curdbver = dbver;
            }
            FF.log("当前软件版本" + dbver);
            // Versions are applied one by one: with a stored 5 and a file value of 7, folders 006
            // and 007 run in turn.
            for (int i = curdbver + 1; i <= dbver; i++) {
                // Folder names pad the number to three digits by keeping the last three
                // characters: 7 gives "007", and 12 gives "0012", cut to "012".
                String subPath = FF.right("00" + String.valueOf(i), 3);
                // 统计升级文件夹下有多少个文件
                File dir = new File(this.appRootPath + "/config/db/upgrade/" + forWhat + "/" + subPath);
                if (dir.exists()) {
                    String[] files = dir.list();

                    if (files != null) {
                        // Scripts are read as 1.sql, 2.sql and so on up to the number of entries
                        // in the folder. They therefore run in numeric order, and the folder
                        // should hold only these files.
                        for (int k = 1; k <= files.length; k++) {
                            FF.sleep(10);
                            String sql = FF.ReadFile(this.appRootPath + "/config/db/upgrade/" + forWhat + "/" + subPath + "/" + k + ".sql");
                            sql = FF.removeInvalidCharOfSQL(sql);
                            if (!sql.isEmpty()) {
                                sql = sql.trim();
                                // A "ref:" line names a user table to rebuild from its definition
                                // and is applied only in user runs.
                                if (sql.startsWith("ref:")) {//重建用户表
                                    String[] t = sql.split(":");
                                    String table = t[1].trim();
                                    if (forWhat.equals("user")) {
                                        FF.log("重建用户表：" + table);
                                        InitUserTables(this.dbpool, log, table);
                                    }
                                } else if (sql.startsWith("rebuildTable")) {
                                    int p = sql.lastIndexOf(" ");
                                    String table = sql.substring(p).trim();
                                    rebuildTable(this.dbpool, log, table, this.appRootPath);
                                } else {
                                    // Any other non-empty script is run as SQL on this.dbpool.
                                    FF.log(forWhat + "升级：" + sql);
                                    FF.SafeExecute(dbpool, sql);
                                }
                            }
                        }
                    }
                }
            }

            setDBVer(dbver, false);
        } catch (Exception e) {
            System.out.print("升级过程中出现错误：");
            FF.log(e.getMessage());
        }
    }

    /**
     * Rebuilds a table from its definition file while keeping its rows. The rows are exported to
     * XML under App.FileRoot/temp and copied into a backup table suffixed with the current time.
     * The table is then dropped, created again from config/db/table, and the XML is imported. The
     * export must happen before the drop because the import reads those files.
     */
    public static void rebuildTable(String con, Ilog ilog, String table, String appRootPath) {
        //1、导出原表数据
        String path = App.FileRoot;
        path = path + "/temp";
        FF.delTree(path);
        // The temp folder is wiped and recreated first, so only this table's export is present.
        FF.MkDirs(path);
        exportTable(path, con, table, 2000, ilog);

        //2、复制原表到带时间戳的备份表
        String t = FF.date2String(new Date(), "HHmmss");
        // The backup name carries the hour, minute and second, for example app_user_143005. select
        // into is the table-copy syntax of SQL Server and PostgreSQL.
        FF.SafeExecute(con, "select *  into   " + table + "_" + t + "   from " + table);
        //3、删除原表，按表定义的SQL文件重新创建
        FF.SafeExecute(con, "drop table " + table);
        // The drop is also tried with CASCADE so that dependent objects do not block it; whichever
        // form fails is ignored.
        FF.SafeExecute(con, "drop table " + table + "  CASCADE");
        String tablePath = appRootPath + "/config/db/table";
        InitTable(con, tablePath, table, table + ".sql", ilog, null, false);

        //4、向新表导入数据
        Import(path + "/" + table, con, table, ilog);
    }

    /**
     * Writes the table to XML under path/<table> in chunks of exportrowcountonce rows. The first
     * chunk goes to table.xml and later ones to table.1.xml, table.2.xml and so on, until a fetch
     * returns no rows. With 4500 rows and chunks of 2000, three files hold 2000, 2000 and 500
     * rows.
     */
    public static void exportTable(String path, String dsn, final String table, int exportrowcountonce, Ilog ilog) {
        DBF dbf = DBF.getInstance();
        Connection con = null;
        try {
            con = dbf.getConnection(dsn);

            FF.delTree(path + "/" + table);
            FF.MkDirs(path + "/" + table);


            String tip;
            tip = "正在备份表：" + table;
            if (ilog != null)
                ilog.Tip("<br><span>" + tip + "<span>&nbsp;<span id=progress></span>");

            DataStore ds = DataStoreFactory.newDataStore(con, "select * from " + table);

            int pc = exportrowcountonce;
            ds.setOnceRetrieveCount(pc);
            ds.setCloseResultsetAfterRetrieveOnce(false);
            ds.retrieve();
            int dbRowCount = ds.getDBRowCount();
            ds.saveAsXML(Encoding.FileName4ReadWrite(path + "/" + table + "/" + table + ".xml"));
            // PageCount is the chunk count rounded up: (4500 - 1) / 2000 + 1 = 3. The progress
            // after file i is (i + 1) * 100 / PageCount, so it shows 66% after table.1.xml and
            // 100% after table.2.xml.
            int PageCount = (dbRowCount - 1) / pc + 1;
            for (int i = 0; dbRowCount > 0; ) {
                // The buffer is emptied before each further fetch, so each file holds only that
                // chunk's rows.
                ds.clearBuffer();
                if (ds.retrieveOnceMore() == 0) {
                    break;
                }
                i++;
                String file = path + "/" + table + "/" + table + "." + i + ".xml";
                ds.saveAsXML(Encoding.FileName4ReadWrite(file));
                tip = "已完成" + (int) ((i + 1) * 100.0F / PageCount) + "%";
                if (ilog != null) {
                    ilog.Tip(tip);
                }
            }
            if (ilog != null) ilog.Tip("<font color=green>[✔]</font>");
        } catch (Exception e) {
        } finally {
            dbf.releaseConnection(con);
        }
    }

    /**
     * Loads every .xml file in path into the table, taking files in File.list order. The table
     * name is the part before the first dot, so "app_user.bak" targets app_user. Each file goes
     * into a reset buffer and is written with update on Oracle and importUpdate elsewhere.
     * Failures are shown on ilog, and the next file continues.
     */
    public static void Import(String path, String dsn, String table, Ilog ilog) {
        DBF dbf = DBF.getInstance();
        Connection con = null;
        try {
            con = dbf.getConnection(dsn);
            TimeMark tm = new TimeMark();
            // A separator is appended when missing, because file names are joined directly onto
            // path.
            if ((!path.endsWith("\\")) && (!path.endsWith("/"))) path = path + File.separator;
            String dbTable = table;
            int p = table.indexOf(".");
            if (p > 0) dbTable = table.substring(0, p);
            File subFile = new File(path);
            String[] files = subFile.list();
            if (files == null) files = new String[0];
            DataStore ds = DataStoreFactory.newDataStore(con, "select * from  " + dbTable);
            ds.setUpdatable(true);
            ds.setUpdateProperty(dbTable, "id", "*", "id");
            int totalCount = 0;
            for (int i = 0; i < files.length; i++) {
                String s = files[i];
                if (s.endsWith(".xml")) {
                    ds.reset();
                    ds.importXMLFile(path + s);
                    tm.stamp("读入数据" + ds.getRowCount() + "笔");
                    totalCount += ds.getRowCount();

                    if (ilog != null) {
                        ilog.Tip("<br><span> " + dbTable + "读入数据" + ds.getRowCount() + "笔，累计" + totalCount + "笔</span>");
                    }

                    if (DBFunction.isOracle(con)) {
                        if (!ds.update(true)) {
                            if (ilog != null) {
                                ilog.Tip("<font color=red>" + ds.getError().getMessage() + "</font>");
                            }
                        }
                    } else {
                        if (!ds.importUpdate()) {
                            if (ilog != null) {
                                ilog.Tip("<font color=red>" + ds.getError().getMessage() + "</font>");
                            }
                        }
                    }
                }
            }
            if (ilog != null) ilog.Tip("<font color=green>[ok]</font>");
            tm.stamp("完成");

        } catch (Exception e) {

        } finally {
            dbf.releaseConnection(con);
        }
    }

    /**
     * Runs each .sql file in config/optimize in name order, after converting it with the adapter's
     * toLocalSyntax for the connected database. An exception stops the remaining files.
     */
    public void execOptimize(Ilog log) {
        DBF dbf = DBF.getInstance();
        Connection con = null;
        try {
            String path = appRootPath + "/config/optimize";
            File subFile = new File(path);
            if (subFile == null) return;
            String[] files = subFile.list();
            if (files == null) return;
            Arrays.sort(files);
            for (int i = 0; i < files.length; i++) {
                String table = files[i];
                if (table.endsWith(".sql")) {
                    String sql = FF.ReadFile(path + "/" + files[i]);
                    con = dbf.getConnection();
                    DataAdapter da = DataStoreFactory.createDataAdapter(con);
                    sql = da.toLocalSyntax(sql);

                    addLog(log, null, "执行：" + sql + "<br>");
                    FF.SafeExecute(con, sql);
                }
            }
        } catch (Exception e) {
            FF.log(e.getMessage());
            addLog(log, null, "<br><font color=red>" + e.getMessage() + "</font>");
        } finally {
            dbf.releaseConnection(con);
        }

    }

    /**
     * Sends one message to FF.log, to ilog with a <br> prefix, and to log at info level; either
     * sink may be null.
     */
    public static void addLog(Ilog ilog, org.slf4j.Logger log, String s) {
        FF.log(s);
        if (ilog != null) ilog.Tip("<br>" + s);
        if (log != null) log.info(s);
    }

    /**
     * Prints whether replacing the full-width space changed a sample column line, and where one
     * remains (-1 when none does).
     */
    public static void main(String[] args) {
        String data = "tag2　varchar(255)  null , ";
        {
            String data2 = data.replaceAll("　", " ").trim();
            FF.log(data.equals(data2));
            FF.log(data2.indexOf("　"));
        }
    }
}
