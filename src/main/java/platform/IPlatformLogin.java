/*
 * Final login step: receives the matched local user JSON and the backToServer and backToURL
 * targets, and returns the result JSON.
 */
package platform;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public interface IPlatformLogin {
	JSONObject login(JSONObject userInfo, HttpServletRequest request, HttpServletResponse response, String backToServer, String backToURL) throws Exception;
}
