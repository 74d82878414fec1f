package config;

import java.util.HashMap;

/**
 * Every node of the app_customproperty tree by its full path, loaded by reloadConfig().
 */
public class CacheCustomProperty {

	private static volatile HashMap<String, String> values = new HashMap<String, String>();

	public static String get(String path, String defaultValue) {
		String v = values.get(path);
		return v == null ? defaultValue : v;
	}

	public static void reloadConfig() {
		HashMap<String, String> t = CacheConfig.loadTree("app_customproperty");
		if (t != null)
			values = t;
	}
}
