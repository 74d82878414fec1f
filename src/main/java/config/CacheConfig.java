package config;

import util.FF;

/**
 * Every node of the app_config tree by its full path ("/文件服务/文件服务器.1/path_root"), loaded by
 * reloadConfig().
 */
public class CacheConfig {

	private static final TreeCache tree = new TreeCache("app_config");

	public static String get(String path, String defaultValue) {
		return tree.get(path, defaultValue);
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
		tree.reload();
	}
}
