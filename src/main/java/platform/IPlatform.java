/*
 * Contract that each messaging-platform integration implements: user lookups by code, openid or
 * ticket, access tokens, two login entry points that finish through an IPlatformLogin callback,
 * and sending text to a local user id.
 */
package platform;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public interface IPlatform {
	JSONObject getUserInfoWithCode(String code) throws Exception;
	JSONObject getUserInfoWithOpenID(String openID) throws Exception;
	JSONObject getUserInfoWithUserTicket(String userTicket) throws Exception;
	String getAccessToken() throws Exception;
	JSONObject login(HttpServletRequest request, HttpServletResponse response,IPlatformLogin login );
	JSONObject login(JSONObject param,HttpServletRequest request, HttpServletResponse response,IPlatformLogin login );
	String sendMessage(int userid,String info,String platformCode);
}
