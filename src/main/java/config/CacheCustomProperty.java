package config;

/**
 * Every node of the app_customproperty tree by its full path, loaded by reloadConfig().
 */
public class CacheCustomProperty {

	private static final TreeCache tree = new TreeCache("app_customproperty");

	public static String get(String path, String defaultValue) {
		return tree.get(path, defaultValue);
	}

	public static void reloadConfig() {
		tree.reload();
	}
}
