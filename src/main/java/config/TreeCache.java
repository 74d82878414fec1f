package config;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;

import util.DBF;
import util.FF;

/** One config.Config tree table (id, pid, name, value) cached as full path -> value. */
class TreeCache {

	private final String table;
	private volatile HashMap<String, String> values = new HashMap<String, String>();

	TreeCache(String table) {
		this.table = table;
	}

	String get(String path, String defaultValue) {
		String v = values.get(path);
		return v == null ? defaultValue : v;
	}

	/** Keeps the old values when the table cannot be read. */
	void reload() {
		HashMap<String, String> t = loadTree(table);
		if (t != null)
			values = t;
	}

	/**
	 * Reads a config.Config tree table (id, pid, name, value) into path -> value; null when the table
	 * cannot be read.
	 */
	private static HashMap<String, String> loadTree(String table) {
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
