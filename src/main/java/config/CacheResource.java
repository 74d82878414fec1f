package config;

/**
 * Every node of the app_resource tree by its full path, loaded by reloadConfig().
 */
public class CacheResource {

	private static final TreeCache tree = new TreeCache("app_resource");

	public static String get(String path, String defaultValue) {
		return tree.get(path, defaultValue);
	}

	public static void reloadConfig() {
		tree.reload();
	}
}
