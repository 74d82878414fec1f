package config;


public class CacheConfig {

	public static String get(String p0, String p1) {
		return null;
	}

	public static boolean get(String p0, boolean p1) {
		return false;
	}

	public static int get(String p0, int p1) {
		return 0;
	}

	public static void reloadConfig() {
		
	}
}
