package util;


public class Session {

	public static String getCache(String p0, String p1) {
		return null;
	}

	public static boolean isArchitect(int p0) {
		return false;
	}

	public static void removeCache(String p0) {
		
	}

	public static void setCache(String p0, String p1) {
		
	}
}
