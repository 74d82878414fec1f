/*
 * Lazily builds one OkHttpClient (15 s connect, 5 min read and write timeouts) and hands that same
 * instance to every caller.
 */
package http;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

/**
 * 共享的 okhttp3 客户端（连接池和线程池只建一份）
 */
public class OkHttpUtil {

	private static volatile OkHttpClient client = null;

	public static OkHttpClient getOkHttpClient() throws Exception {
		// Double-checked locking on a volatile field ensures only one client is ever built.
		if (client == null) {
			synchronized (OkHttpUtil.class) {
				if (client == null) {
					client = new OkHttpClient.Builder().connectTimeout(15, TimeUnit.SECONDS)
							.readTimeout(5, TimeUnit.MINUTES).writeTimeout(5, TimeUnit.MINUTES).build();
				}
			}
		}
		return client;
	}
}
