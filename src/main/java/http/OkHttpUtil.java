package http;

import okhttp3.OkHttpClient;

public class OkHttpUtil {

	public static OkHttpClient getOkHttpClient() {
		return null;
	}
}
