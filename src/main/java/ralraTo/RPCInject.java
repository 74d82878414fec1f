package ralraTo;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.json.JSONObject;

public class RPCInject {

	public static void afterRPC(String p0, String p1, String p2, JSONObject p3) {
		
	}

	public static JSONObject beforeRPC(String p0, String p1, String p2, JSONObject p3, HttpServletRequest p4, HttpServletResponse p5) {
		return null;
	}

	public static boolean injectAble(String p0, String p1, String p2, String p3) {
		return false;
	}

	public static void start() {
		
	}

	public static void stop() {
		
	}
}
