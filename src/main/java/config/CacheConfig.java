package config;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;

import util.DBF;
import util.FF;

/**
 * Every node of the app_config tree by its full path ("/文件服务/文件服务器.1/path_root"), loaded by
 * reloadConfig().
 */
public class CacheConfig {

	private static volatile HashMap<String, String> values = new HashMap<String, String>();

	public static String get(String path, String defaultValue) {
		String v = values.get(path);
		return v == null ? defaultValue : v;
	}

	public static boolean get(String path, boolean defaultValue) {
		String v = get(path, "").trim();
		return v.isEmpty() ? defaultValue : v.equals("true");
	}

	public static int get(String path, int defaultValue) {
		String v = get(path, "").trim();
		return v.isEmpty() ? defaultValue : FF.String2Int(v);
	}

	public static void reloadConfig() {
		HashMap<String, String> t = loadTree("app_config");
		if (t != null)
			values = t;
	}

	/**
	 * Reads a config.Config tree table (id, pid, name, value) into path -> value; null when the table
	 * cannot be read.
	 */
	static HashMap<String, String> loadTree(String table) {
		HashMap<String, String[]> rows = new HashMap<String, String[]>();
		DBF dbf = DBF.getInstance();
		Connection con = null;
		try {
			con = dbf.getConnection();
			try (Statement st = con.createStatement();
					ResultSet rs = st.executeQuery("select id, pid, name, value from " + table)) {
				while (rs.next()) {
					rows.put(rs.getString(1), new String[] { rs.getString(2), rs.getString(3), rs.getString(4) });
				}
			}
		} catch (Exception e) {
			FF.log(table + " 无法加载：" + FF.exceptionMessage(e));
			return null;
		} finally {
			dbf.releaseConnection(con);
		}
		HashMap<String, String> paths = new HashMap<String, String>();
		HashMap<String, String> ret = new HashMap<String, String>();
		for (String id : rows.keySet()) {
			String path = pathOf(id, rows, paths, 0);
			if (path != null) {
				String v = rows.get(id)[2];
				ret.put(path, v == null ? "" : v);
			}
		}
		return ret;
	}

	private static String pathOf(String id, HashMap<String, String[]> rows, HashMap<String, String> paths, int depth) {
		if (paths.containsKey(id))
			return paths.get(id);
		String[] row = rows.get(id);
		if (row == null || depth > 100)
			return null;
		String pid = row[0] == null ? "0" : row[0];
		String parent = pid.equals("0") ? "" : pathOf(pid, rows, paths, depth + 1);
		String path = parent == null ? null : parent + "/" + (row[1] == null ? "" : row[1].trim());
		paths.put(id, path);
		return path;
	}
}
