package config;


public class CacheResource {

	public static void reloadConfig() {
		
	}
}
