/*
 * Sends RPC calls over websockets to instances of a named service found through the Eureka client
 * stored by init. dispatch builds one message from the class, method, parameters, encrypted token
 * id and caller address. It then either sends that message to every instance or tries instances in
 * rotating order until one accepts a connection. call borrows a WSRPCClient from a pool created
 * lazily per endpoint, stamps a new sequence number on the message and parses the reply. It
 * answers null only when no open connection could be had, which is what makes dispatch try the
 * next instance; shutdown closes every pool.
 */
package ralraTo;

import com.netflix.appinfo.InstanceInfo;
import com.netflix.discovery.EurekaClient;

import java.net.URI;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.pool2.impl.GenericObjectPool;
import org.apache.commons.pool2.impl.GenericObjectPoolConfig;
import org.json.JSONArray;
import org.json.JSONObject;

import rpc.RPC;

import util.FF;

import webApp.App;

/**
 * Websocket RPC client: finds the service's instances in Eureka and calls WSRPCServer on
 * ws://instance/websocket/RPC through a pool of WSRPCClient per endpoint.
 */
public class WSRPC extends RPC {

	/**
	 * Key under which each message carries its sequence number; WSRPCClient matches a reply to its
	 * waiting call by the same key.
	 */
	public static final String KEY_RalraToSequenceNo = "${RalraToSequenceNo}$";
	public static final int DEFAULT_TIMEOUT_SECOND = 60;

	/**
	 * Set by init; before that the lookup in dispatch throws inside its try, so the caller gets
	 * the cannot-locate error.
	 */
	private static EurekaClient eurekaClient = null;

	private static final AtomicLong seqNumGenerator = new AtomicLong(0);
	/**
	 * Shared counter choosing the first instance tried by each single call.
	 */
	private static final AtomicInteger nextInstance = new AtomicInteger(0);
	/**
	 * One pool per websocket endpoint URL, shared by all calls to that instance.
	 */
	private static final ConcurrentHashMap<String, GenericObjectPool<WSRPCClient>> pools = new ConcurrentHashMap<>();

	public static void init(String homeURL, EurekaClient client, String vipName, String hostIP) {
		eurekaClient = client;
	}

	public static JSONObject dispatch(String serviceName, String className, String methodName, JSONObject param,
			HttpServletRequest req, HttpServletResponse res, boolean broadcast) {
		return dispatch(serviceName, className, methodName, param, req, res, broadcast, DEFAULT_TIMEOUT_SECOND);
	}

	/**
	 * A single call goes to the next instance that accepts a connection. A broadcast calls every
	 * instance and answers {success: every call succeeded, results: [their replies]}.
	 */
	public static JSONObject dispatch(String serviceName, String className, String methodName, JSONObject param,
			HttpServletRequest req, HttpServletResponse res, boolean broadcast, int timeoutSecond) {
		List<InstanceInfo> instances = null;
		try {
			// Any lookup failure is handled like an empty instance list.
			instances = eurekaClient.getInstancesByVipAddress(serviceName, false);
		} catch (Exception e) {
		}
		if (instances == null || instances.isEmpty()) {
			return error("无法定位" + serviceName + "服务所在地址");
		}
		// The same JSONObject is sent to every instance in a broadcast; call overwrites its
		// sequence number before each send.
		JSONObject message = buildMessage(className, methodName, param, req);
		if (broadcast) {
			JSONArray results = new JSONArray();
			boolean success = true;
			for (InstanceInfo instance : instances) {
				String endpoint = endpointOf(instance);
				JSONObject one = call(endpoint, message, timeoutSecond);
				if (one == null) {
					// A broadcast target that accepts no connection still gets an entry in
					// results, counted as a failure.
					one = error("无法连接" + endpoint);
				}
				success = success && one.getBoolean("success", false);
				results.put(one);
			}
			// Example: with two instances where one times out, success is false and results holds
			// both replies.
			return new JSONObject().put("success", success).put("message", "").put("results", results);
		}
		// Masking the sign bit keeps start non-negative after the counter wraps: Integer.MIN_VALUE
		// & Integer.MAX_VALUE is 0.
		int start = nextInstance.getAndIncrement() & Integer.MAX_VALUE;
		for (int i = 0; i < instances.size(); i++) {
			// With three instances and start 7, the instances tried are 1, 2 and then 0.
			JSONObject ret = call(endpointOf(instances.get((start + i) % instances.size())), message, timeoutSecond);
			// Only a missing connection moves on; an error reply such as a timeout is returned
			// without trying another instance.
			if (ret != null) {
				return ret;
			}
		}
		return error("无法连接" + serviceName + "服务的任何实例");
	}

	private static JSONObject buildMessage(String className, String methodName, JSONObject param, HttpServletRequest req) {
		// Calls made without a request report this server's own address.
		String remoteAddr = req == null ? null : req.getRemoteAddr();
		return new JSONObject()
				.put("className", className)
				.put("methodName", methodName)
				.put("param", param)
				.put(FF.ENCRYPTED_TOKENID, FF.encryptString(FF.getTokenIdFromRequest(req)))
				.put("${rpcRouteRemoteAddr}$", remoteAddr == null ? App.IPADDRESS : remoteAddr);
	}

	private static String endpointOf(InstanceInfo instance) {
		String home = instance.getHomePageUrl();
		if (home.endsWith("/")) {
			home = home.substring(0, home.length() - 1);
		}
		return home.replaceFirst("^http", "ws") + "/websocket/RPC";
	}

	/** null when no connection to endpoint can be had. */
	private static JSONObject call(String endpoint, JSONObject message, int timeoutSecond) {
		String seq = "" + seqNumGenerator.getAndIncrement();
		GenericObjectPool<WSRPCClient> pool = null;
		WSRPCClient client = null;
		try {
			pool = getPool(endpoint);
			// Pooled clients whose session has closed are invalidated and another is borrowed
			// until an open one is found; a borrow failure or timeout leaves through the catch
			// with null.
			while (client == null || !client.isOpen()) {
				if (client != null) {
					pool.invalidateObject(client);
				}
				client = pool.borrowObject(Duration.ofSeconds(timeoutSecond));
			}
		} catch (Exception e) {
			return null;
		}
		try {
			String reply = client.call(seq, message.put(KEY_RalraToSequenceNo, seq).toString(), timeoutSecond);
			// A client goes back to the pool only after a complete reply.
			pool.returnObject(client);
			return new JSONObject(reply);
		} catch (Exception e) {
			try {
				// A client that failed mid-call is discarded rather than reused.
				pool.invalidateObject(client);
			} catch (Exception e1) {
			}
			return error(e instanceof TimeoutException ? "调用超时" : endpoint + " " + FF.exceptionMessage(e));
		}
	}

	private static GenericObjectPool<WSRPCClient> getPool(String endpoint) throws Exception {
		GenericObjectPool<WSRPCClient> pool = pools.get(endpoint);
		if (pool == null) {
			GenericObjectPoolConfig<WSRPCClient> config = new GenericObjectPoolConfig<>();
			// At most 50 connections per endpoint, of which 10 may stay idle.
			config.setMaxTotal(50);
			config.setMaxIdle(10);
			config.setJmxEnabled(false);
			pool = new GenericObjectPool<>(new WSRPCClientFactory(new URI(endpoint)), config);
			// When two threads build a pool for the same endpoint at once, the loser closes its
			// own and uses the one already stored.
			GenericObjectPool<WSRPCClient> old = pools.putIfAbsent(endpoint, pool);
			if (old != null) {
				pool.close();
				pool = old;
			}
		}
		return pool;
	}

	private static JSONObject error(String message) {
		return new JSONObject().put("success", false).put("message", message);
	}

	public static void shutdown() {
		for (GenericObjectPool<WSRPCClient> pool : pools.values()) {
			pool.close();
		}
		// Later calls build fresh pools on demand.
		pools.clear();
	}
}
