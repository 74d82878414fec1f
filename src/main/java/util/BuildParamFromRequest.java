// Replaces the missing util.BuildParamFromRequest: a request's parameters (and JSON body) as a JSONObject.
package util;

import java.io.BufferedReader;
import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class BuildParamFromRequest {

	/** Parameters (first value each), then the fields of a JSON request body; base adds to a given JSONObject. */
	public static JSONObject buildParam(HttpServletRequest req, Object base) throws Exception {
		JSONObject ret = base instanceof JSONObject ? (JSONObject) base : new JSONObject();
		if (req == null)
			return ret;
		Enumeration<String> names = req.getParameterNames();
		while (names != null && names.hasMoreElements()) {
			String n = names.nextElement();
			String v = req.getParameter(n);
			ret.put(n, v == null ? "" : v);
		}
		String ct = req.getContentType();
		if (ct != null && ct.toLowerCase().contains("json")) {
			StringBuilder sb = new StringBuilder();
			BufferedReader r = req.getReader();
			String line;
			while (r != null && (line = r.readLine()) != null)
				sb.append(line).append('\n');
			String body = sb.toString().trim();
			if (body.startsWith("{")) {
				JSONObject js = new JSONObject(body);
				for (String k : js.keySet())
					ret.put(k, js.opt(k));
			}
		}
		return ret;
	}
}
