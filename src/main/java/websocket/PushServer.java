/*
 * Keeps a per-user set of open WebSocket sessions: onOpen resolves the path token to a user id and
 * adds the session, onClose and onError remove it, and sendMessage writes one JSON text to each
 * session of that user.
 */
package websocket;

import app.User;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.websocket.OnClose;
import javax.websocket.OnError;
import javax.websocket.OnOpen;
import javax.websocket.Session;
import javax.websocket.server.PathParam;
import javax.websocket.server.ServerEndpoint;

import org.json.JSONObject;

import util.FF;

/**
 * Push to users' pages: a page opens /websocket/push/{tokenid} with its login token, and
 * sendMessage(userid, topic, message) sends {topic, message} to every open session of that user.
 */
@ServerEndpoint("/websocket/push/{tokenid}")
public class PushServer {

	static ConcurrentHashMap<Integer, Set<Session>> userSessions = new ConcurrentHashMap<Integer, Set<Session>>();

	@OnOpen
	public void onOpen(Session session, @PathParam("tokenid") String tokenid) {
		int userid = User.getUserFromTokenId(tokenid).getId();
		// The id is stored on the session so onClose can find its set without the token.
		session.getUserProperties().put("userid", userid);
		userSessions.computeIfAbsent(userid, k -> ConcurrentHashMap.newKeySet()).add(session);
	}

	@OnClose
	public void onClose(Session session) {
		Object userid = session.getUserProperties().get("userid");
		if (userid != null && userSessions.containsKey(userid)) {
			// Only the session is removed; a user's empty set stays in the map.
			userSessions.get(userid).remove(session);
		}
	}

	@OnError
	public void onError(Session session, Throwable e) {
		FF.log("推送连接异常：" + e.getMessage());
		onClose(session);
	}

	public static void sendMessage(int userid, String topic, String message) {
		Set<Session> sessions = userSessions.get(userid);
		if (sessions == null) {
			return;
		}
		String text = new JSONObject().put("topic", topic).put("message", message).toString();
		for (Session session : sessions) {
			try {
				// Sends to one session are serialised, so two threads pushing to the same user
				// don't write to it at once; a failed send is logged and the loop goes on.
				synchronized (session) {
					session.getBasicRemote().sendText(text);
				}
			} catch (Exception e) {
				FF.log("推送消息失败：" + e.getMessage());
			}
		}
	}
}
