package util;

import javax.servlet.http.HttpServletRequest;
import org.json.JSONObject;

public class BuildParamFromRequest {

	public static JSONObject buildParam(HttpServletRequest p0, Object p1) {
		return null;
	}
}
