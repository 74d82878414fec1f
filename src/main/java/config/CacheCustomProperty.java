package config;


public class CacheCustomProperty {

	public static void reloadConfig() {
		
	}
}
