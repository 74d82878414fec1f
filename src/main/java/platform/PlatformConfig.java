package platform;

import org.json.JSONObject;

public class PlatformConfig {

	public static JSONObject getConfigForPlatform(String p0) {
		return null;
	}
}
