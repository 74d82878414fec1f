// Replaces the missing util.DBF: registry of named DataSources, abstract pool names and (pool, corporation) maps.
package util;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.sql.DataSource;

import org.json.JSONArray;
import org.json.JSONObject;

import com.alibaba.druid.pool.DruidDataSource;
import com.zaxxer.hikari.HikariDataSource;

public class DBF {

	/** Name of the application owning the pools (set by App). */
	public static String name;

	private static final ConcurrentHashMap<String, DataSource> pools = new ConcurrentHashMap<>();
	private static final Set<String> abstractNames = ConcurrentHashMap.newKeySet();
	/** pool + "\n" + corporationid → pool instance name. */
	private static final ConcurrentHashMap<String, String> maps = new ConcurrentHashMap<>();
	private static final DBF instance = new DBF();

	public static DBF getInstance() {
		return instance;
	}

	private static String poolName(String dsn) {
		return dsn == null || dsn.trim().isEmpty() ? "default" : dsn.trim();
	}

	public static void addPool(String name, DataSource ds) throws Exception {
		pools.put(name, ds);
	}

	public static void remove(String name) throws Exception {
		pools.remove(name);
	}

	public static DataSource getDataSource(String name) throws Exception {
		return pools.get(poolName(name));
	}

	/** Names of the pools and of the abstract ("corporate") pool names. */
	public static ArrayList<String> getPoolNames() throws Exception {
		ArrayList<String> ret = new ArrayList<>(pools.keySet());
		for (String a : abstractNames)
			if (!ret.contains(a))
				ret.add(a);
		return ret;
	}

	public static int dbPoolCount() throws Exception {
		return pools.size();
	}

	public static void addAbstractPoolName(String name) throws Exception {
		abstractNames.add(name);
	}

	public static void removeAbstractPoolName(String name) throws Exception {
		abstractNames.remove(name);
	}

	public static void addMap(String pool, String corporationid, String poolInstance) {
		maps.put(pool + "\n" + corporationid, poolInstance);
	}

	/** "*" for either part removes every mapping on that side. */
	public static void removeMap(String pool, String corporationid) {
		for (String k : maps.keySet()) {
			int p = k.indexOf('\n');
			String kp = k.substring(0, p), kc = k.substring(p + 1);
			if ((pool.equals("*") || pool.equals(kp)) && (corporationid.equals("*") || corporationid.equals(kc)))
				maps.remove(k);
		}
	}

	/** The pool that serves dsn for the corporation: dsn itself, or the mapping of an abstract name ("" if none). */
	public static String getMapedName(String dsn, String corporationid) throws Exception {
		String n = poolName(dsn);
		if (!abstractNames.contains(n))
			return n;
		String m = maps.get(n + "\n" + (corporationid == null ? "" : corporationid));
		return m == null ? "" : m;
	}

	public Connection getConnection() throws Exception {
		return getConnection("");
	}

	public Connection getConnection(String dsn) throws Exception {
		return getConnection(dsn, "");
	}

	/** A connection of the pool, null when the name resolves to no pool. */
	public Connection getConnection(String dsn, String corporationid) throws Exception {
		String n = getMapedName(dsn, corporationid);
		DataSource ds = n.isEmpty() ? null : pools.get(n);
		if (ds == null) {
			FF.log("数据库连接池不存在：" + poolName(dsn) + (n.equals(poolName(dsn)) ? "" : " (企业 " + corporationid + ")"));
			return null;
		}
		return ds.getConnection();
	}

	public void releaseConnection(Connection con) {
		if (con == null)
			return;
		try {
			con.close();
		} catch (Exception e) {
		}
	}

	/** Per pool: name, type and, for Druid, the stacks of the connections held. */
	public static Object getPoolStackTrace() {
		JSONArray ret = new JSONArray();
		for (String n : pools.keySet()) {
			DataSource ds = pools.get(n);
			JSONObject one = new JSONObject().put("name", n);
			if (ds instanceof DruidDataSource) {
				DruidDataSource d = (DruidDataSource) ds;
				JSONArray st = new JSONArray();
				for (String s : d.getActiveConnectionStackTrace())
					st.put(s);
				one.put("type", "druid").put("active", d.getActiveCount()).put("stacktrace", st);
			} else {
				one.put("type", ds instanceof HikariDataSource ? "hikari" : ds.getClass().getName());
			}
			ret.put(one);
		}
		return ret;
	}

	public static void shutDown() {
		for (DataSource ds : pools.values()) {
			try {
				if (ds instanceof AutoCloseable)
					((AutoCloseable) ds).close();
			} catch (Exception e) {
			}
		}
		pools.clear();
		abstractNames.clear();
		maps.clear();
	}
}
