/*
 * Serves as a remote-call target. open records a marker in a JVM-wide static set and returns
 * App.HomeURL, so callers learn which instance answered. seen queries that set on whichever
 * instance the call reaches.
 */
package rpctest;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

import app.User;
import rpc.NeedRPCLog;
import util.RPCBase;
import webApp.App;

/** RPC target of the rpctest tests: open/seen need no login, who and flat do. */
public class Echo extends RPCBase {
	public static final Set<String> seen = ConcurrentHashMap.newKeySet();

	@Override
	public boolean mustLogin(String method, JSONObject param) {
		return !method.endsWith(".open") && !method.endsWith(".seen");
	}

	public JSONObject who(JSONObject p) {
		return new JSONObject().put("success", true).put("name", User.getUserFromRequest(request).getName())
				.put("addr", request.getRemoteAddr());
	}

	public JSONObject open(JSONObject p) throws Exception {
		seen.add(p.getString("marker", ""));
		// Sleeps for the given milliseconds, 0 if absent; the timeout test passes 3000 to outlast
		// its limit.
		Thread.sleep(p.getInt("sleep", 0));
		return new JSONObject().put("success", true).put("home", App.HomeURL);
	}

	public JSONObject seen(JSONObject p) {
		return new JSONObject().put("success", true).put("seen", seen.contains(p.getString("marker", "")));
	}

	@NeedRPCLog(comment = "flat")
	public JSONObject flat(JSONObject p) {
		return new JSONObject().put(RPCBase.flatReturn, "plain " + p.getString("x", ""));
	}
}
