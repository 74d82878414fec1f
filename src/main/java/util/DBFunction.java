// Replaces the missing util.DBFunction: dialect checks from the connection's metadata.
package util;

import java.sql.Connection;

public class DBFunction {

	private static String product(Connection con) {
		try {
			return con.getMetaData().getDatabaseProductName().toLowerCase();
		} catch (Exception e) {
			return "";
		}
	}

	/** Name of the string-length function in the connection's dialect. */
	public static String dbf_len(Connection con) {
		return isSqlServer(con) ? "len" : "length";
	}

	public static boolean isMySQL(Connection con) {
		String p = product(con);
		return p.contains("mysql") || p.contains("mariadb");
	}

	public static boolean isOracle(Connection con) {
		return product(con).contains("oracle");
	}

	public static boolean isSqlServer(Connection con) {
		return product(con).contains("sql server");
	}
}
