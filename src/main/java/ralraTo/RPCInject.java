package ralraTo;

import config.CacheConfig;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

import util.FF;

/**
 * Scripts run before and after an RPC method, configured in app_config as
 * "/API切入/<app>/<class>/<method>/before" and ".../after". A before script whose result is a JSON
 * object without success:true stops the call; any other result lets it go on.
 */
public class RPCInject {

	private static volatile boolean started = false;

	private static String getScript(String app, String className, String methodName, String when) {
		return CacheConfig.get("/API切入/" + app + "/" + className + "/" + methodName + "/" + when, "").trim();
	}

	public static boolean injectAble(String app, String className, String methodName, String when) throws Exception {
		return started && !getScript(app, className, methodName, when).isEmpty();
	}

	public static JSONObject beforeRPC(String app, String className, String methodName, JSONObject param,
			HttpServletRequest request, HttpServletResponse response) throws Exception {
		Object ret = FF.runScript(getScript(app, className, methodName, "before"), param, request, response);
		if (ret instanceof JSONObject) {
			return (JSONObject) ret;
		}
		String t = ret == null ? "" : ret.toString().trim();
		return t.startsWith("{") ? new JSONObject(t) : null;
	}

	public static void afterRPC(String app, String className, String methodName, JSONObject param) throws Exception {
		FF.runScript(getScript(app, className, methodName, "after"), param, null, null);
	}

	public static void start() {
		started = true;
	}

	public static void stop() {
		started = false;
	}
}
