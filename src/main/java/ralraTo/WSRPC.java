package ralraTo;

import com.netflix.discovery.EurekaClient;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.json.JSONObject;

public class WSRPC {

	public static String KEY_RalraToSequenceNo;

	public static JSONObject dispatch(String p0, String p1, String p2, JSONObject p3, HttpServletRequest p4, HttpServletResponse p5, boolean p6, int p7) {
		return null;
	}

	public static JSONObject dispatch(String p0, String p1, String p2, JSONObject p3, HttpServletRequest p4, Object p5, boolean p6) {
		return null;
	}

	public static JSONObject dispatch(String p0, String p1, String p2, JSONObject p3, Object p4, Object p5, boolean p6) {
		return null;
	}

	public static void init(String p0, EurekaClient p1, String p2, String p3) {
		
	}

	public static void shutdown() {
		
	}
}
