package util;

import org.json.JSONObject;

public class AppCache {

	public static String getCache(String p0) {
		return null;
	}

	public static String getCache(String p0, String p1) {
		return null;
	}

	public static void removeCache(String p0) {
		
	}

	public static void removeCacheMatch(String p0) {
		
	}

	public static void setCache(String p0, String p1) {
		
	}

	public static JSONObject urlOnCommision(int p0, String p1, String p2, String p3) {
		return null;
	}
}
