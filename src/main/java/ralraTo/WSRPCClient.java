/*
 * Wraps one websocket session to an RPC endpoint and turns its asynchronous messages into blocking
 * calls. start connects with this object as the annotated endpoint and schedules its ping on the
 * shared daemon pinger thread. call registers a future under the sequence number in waiting,
 * sends, and blocks until onMessage completes it or the timeout passes. onMessage joins partial
 * frames, treats every complete message as a sign of life and hands JSON replies to the matching
 * future, while onClose fails every pending call. start must run before call, which throws when
 * the session is missing or closed.
 */
package ralraTo;

import java.io.IOException;
import java.net.URI;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.websocket.ClientEndpoint;
import javax.websocket.CloseReason;
import javax.websocket.ContainerProvider;
import javax.websocket.OnClose;
import javax.websocket.OnMessage;
import javax.websocket.Session;
import javax.websocket.WebSocketContainer;

import org.json.JSONObject;

/**
 * One websocket connection to a service's /websocket/RPC (see WSRPCServer). call() sends a message
 * and waits for the reply carrying the same WSRPC.KEY_RalraToSequenceNo; "ping" is sent every
 * PING_SECONDS and a connection that has answered no "pong" for three rounds is closed.
 */
@ClientEndpoint
public class WSRPCClient {

	public static final int PING_SECONDS = 30;

	private static WebSocketContainer container;
	private static final ScheduledThreadPoolExecutor pinger = new ScheduledThreadPoolExecutor(1, r -> {
		Thread t = new Thread(r, "WSRPC-ping");
		t.setDaemon(true);
		return t;
	});
	static {
		// Cancelled ping tasks of closed clients leave the queue at once, and the single thread
		// ends after two idle ping periods.
		pinger.setRemoveOnCancelPolicy(true);
		pinger.setKeepAliveTime(PING_SECONDS * 2, TimeUnit.SECONDS);
		pinger.allowCoreThreadTimeOut(true);
	}

	private URI endpointURI;
	private int no;
	private volatile Session session;
	/**
	 * Time of the last complete message of any kind, written by the websocket thread and read by
	 * the ping thread.
	 */
	private volatile long lastPong;
	private ScheduledFuture<?> pingTask;
	private StringBuilder msgBuffer = new StringBuilder();
	private final ConcurrentHashMap<String, CompletableFuture<String>> waiting = new ConcurrentHashMap<>();

	public WSRPCClient(URI endpointURI, int no) {
		this.endpointURI = endpointURI;
		this.no = no;
	}

	private static synchronized WebSocketContainer getContainer() {
		if (container == null) {
			container = ContainerProvider.getWebSocketContainer();
		}
		return container;
	}

	public boolean start() throws Exception {
		session = getContainer().connectToServer(this, endpointURI);
		// Starting the clock at connect keeps the first ping check from closing a fresh
		// connection.
		lastPong = System.currentTimeMillis();
		pingTask = pinger.scheduleWithFixedDelay(this::ping, PING_SECONDS, PING_SECONDS, TimeUnit.SECONDS);
		return session.isOpen();
	}

	public boolean isOpen() {
		return session != null && session.isOpen();
	}

	private void ping() {
		try {
			// 90000 ms: with no message since time 0, the checks at 30, 60 and 90 seconds still
			// ping and the one at 120 seconds closes.
			if (System.currentTimeMillis() - lastPong > PING_SECONDS * 3000L) {
				close();
			} else {
				send("ping");
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Synchronized because the ping thread and callers may send on the same basic remote at once.
	 */
	private synchronized void send(String message) throws IOException {
		session.getBasicRemote().sendText(message);
	}

	/** Sends message (which carries sequenceNo) and returns the reply text; throws on timeout or close. */
	public String call(String sequenceNo, String message, int timeoutSecond) throws Exception {
		CompletableFuture<String> reply = new CompletableFuture<>();
		// Registered before sending so a reply arriving at once finds its future.
		waiting.put(sequenceNo, reply);
		try {
			if (!isOpen()) {
				throw new IOException("连接已关闭：" + endpointURI);
			}
			send(message);
			return reply.get(timeoutSecond, TimeUnit.SECONDS);
		} finally {
			// Removed even on timeout, so a late reply is dropped by onMessage.
			waiting.remove(sequenceNo);
		}
	}

	@OnMessage
	public void onMessage(String part, boolean isLast) {
		// Text may arrive in parts; only the last part completes the message.
		msgBuffer.append(part);
		if (!isLast) {
			return;
		}
		String message = msgBuffer.toString();
		msgBuffer = new StringBuilder();
		lastPong = System.currentTimeMillis();
		if (message.equals("pong")) {
			return;
		}
		try {
			// Replies that are not JSON, or whose sequence number has no waiting call, are
			// ignored.
			CompletableFuture<String> reply = waiting.get(new JSONObject(message).getString(WSRPC.KEY_RalraToSequenceNo, ""));
			if (reply != null) {
				reply.complete(message);
			}
		} catch (Exception e) {
		}
	}

	@OnClose
	public void onClose(Session s, CloseReason reason) {
		if (pingTask != null) {
			pingTask.cancel(false);
		}
		// Pending calls fail at once instead of waiting out their timeout.
		for (CompletableFuture<String> reply : waiting.values()) {
			reply.completeExceptionally(new IOException("连接已关闭：" + endpointURI + " " + reason.getReasonPhrase()));
		}
	}

	public void close() throws Exception {
		if (pingTask != null) {
			pingTask.cancel(false);
		}
		if (isOpen()) {
			session.close();
		}
	}

	@Override
	public String toString() {
		return endpointURI + "#" + no;
	}
}
