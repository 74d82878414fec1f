package util;

import java.sql.Connection;

public class DBFunction {

	public static String dbf_len(Connection p0) {
		return null;
	}

	public static boolean isMySQL(Connection p0) {
		return false;
	}

	public static boolean isOracle(Connection p0) {
		return false;
	}

	public static boolean isSqlServer(Connection p0) {
		return false;
	}
}
