/*
 * Hands out one CloseableHttpClient per key string. Every client is built on one shared pooled
 * connection manager and one request config, whose timeouts and pool limits come from VM
 * properties at class load. Clients are cached in a concurrent map behind a double-checked lock,
 * so each key is built once. shutdown sets a flag that makes later lookups return null, closes
 * each cached client and empties the map.
 */
package util;

import java.nio.charset.CodingErrorAction;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.Consts;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.config.ConnectionConfig;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.ssl.SSLContextBuilder;

public class HttpUtil {

	/**
	 * Volatile, so every calling thread sees shutdown at once.
	 */
	public static volatile boolean shutdowned=false;

	// 连接管理器
	private static PoolingHttpClientConnectionManager cm = new PoolingHttpClientConnectionManager();

	private static SSLContextBuilder sslContextBuilder;

	private static RequestConfig config;
	static {
		// Without properties: 5000 ms to connect, 300000 ms socket timeout, 5000 ms to lease a
		// connection, 200 pooled connections in total and 50 per route.
		int connectTimeout = FF.getVMProperty("HTTPCLIENT_CONNECTION_TIMEOUT", 5000);
		int socketTimeout = FF.getVMProperty("HTTPCLIENT_SOCKET_TIMEOUT", 300000);
		int connectionRequestTimeout = FF.getVMProperty("HTTPCLIENT_CONNECTION_REQUEST_TIMEOUT", 5000);
		int maxTotal = FF.getVMProperty("HTTPCLIENT_POOL_MAXTOTAL", 200);
		int maxPerRoute = FF.getVMProperty("HTTPCLIENT_POOL_MAX_PER_ROUTE", 50);
		// 设置最大连接数
		cm.setMaxTotal(maxTotal);
		// 设置每个主机的并发数
		cm.setDefaultMaxPerRoute(maxPerRoute);
		ConnectionConfig.custom().setMalformedInputAction(CodingErrorAction.IGNORE)
				.setUnmappableInputAction(CodingErrorAction.IGNORE).setCharset(Consts.UTF_8).build();
		// 配置请求的超时设置
		config = RequestConfig.custom().setConnectTimeout(connectTimeout).setSocketTimeout(socketTimeout).setConnectionRequestTimeout(connectionRequestTimeout).build();

		sslContextBuilder = new SSLContextBuilder();
	}

	private static ConcurrentHashMap<String, CloseableHttpClient> httpClientMap = new ConcurrentHashMap<String, CloseableHttpClient>();

	public static CloseableHttpClient getHttpClient(String homeURL) {
		if(shutdowned) {
			return null;
		}
		// The fast path reads the map without locking; the check is repeated under the class lock
		// so two threads cannot build clients for the same key.
		if(httpClientMap.containsKey(homeURL)) {
			return httpClientMap.get(homeURL);
		}else {
			synchronized (HttpUtil.class) {
				if(httpClientMap.containsKey(homeURL)) {
					return httpClientMap.get(homeURL);
				}else {
					try {
						// All clients share cm, so the pool limits apply across every key
						// together, not per key.
						CloseableHttpClient httpClient = HttpClients.custom().setSSLContext(sslContextBuilder.build())
								.setConnectionManager(cm).setDefaultRequestConfig(config).build();
						httpClientMap.put(homeURL, httpClient);
						return httpClient;
					} catch (Exception e) {
						FF.log("初始化 getHttpClient异常" + e.getMessage());
					}
					// A failed build caches nothing, so the next call for that key tries again.
					return null;
				}
			}
		}
	}
	
	public static void shutdown() {
		shutdowned=true;
		Iterator<CloseableHttpClient> it = httpClientMap.values().iterator();
		while(it.hasNext()) {
			try {
				// Close errors are ignored so each remaining client still gets closed.
				it.next().close();
			} catch (Exception e) {
			}
		}
		httpClientMap.clear();
	}

}
