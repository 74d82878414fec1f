package util;

import java.sql.Connection;
import java.util.ArrayList;
import javax.sql.DataSource;

public class DBF {

	public static String name;

	public static void addAbstractPoolName(String p0) {
		
	}

	public static void addMap(String p0, String p1, String p2) {
		
	}

	public static void addPool(String p0, DataSource p1) {
		
	}

	public static int dbPoolCount() {
		return 0;
	}

	public Connection getConnection() {
		return null;
	}

	public Connection getConnection(String p0) {
		return null;
	}

	public Connection getConnection(String p0, String p1) {
		return null;
	}

	public static DataSource getDataSource(String p0) {
		return null;
	}

	public static DBF getInstance() {
		return null;
	}

	public static String getMapedName(String p0, String p1) {
		return null;
	}

	public static ArrayList<String> getPoolNames() {
		return null;
	}

	public static Object getPoolStackTrace() {
		return null;
	}

	public void releaseConnection(Connection p0) {
		
	}

	public static void remove(String p0) {
		
	}

	public static void removeAbstractPoolName(String p0) {
		
	}

	public static void removeMap(String p0, String p1) {
		
	}

	public static void shutDown() {
		
	}
}
