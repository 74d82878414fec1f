/*
 * Servlet that receives the SSO redirect built by SSOLoginCheck.hadLogined and turns its
 * loginToken into a local tokenid cookie. It reads the token's key, runs the key through
 * FF.encryptString, and looks up the result in Session's cache, the same form hadLogined stores it
 * under. A "born" entry expires after a configured time; any other entry is removed on first use.
 * The browser is then sent to the Base32-decoded backToURL, but only if isLocalURL accepts it.
 */
package sso;

import config.CacheConfig;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jun.db.util.Base32Coder;

import org.json.JSONObject;

import util.FF;
import util.Session;

@WebServlet(name="SSOLoginCallback" , urlPatterns = "/SSOLoginCallback")
public class SSOLoginCallback extends HttpServlet{

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		doGet(request,response);
	}
	
	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		String loginToken = FF.getStringFromRequest(request, "loginToken", "");
		if (loginToken.isEmpty())
			return;
		
		loginToken = FF.decryptString(loginToken);
		JSONObject js = new JSONObject(loginToken);
		// Missing fields fall back to defaults, so a token without needkey never takes the
		// rejection branch below.
		String tokenid = js.getString("token","");
		String key = js.getString("key","");
		boolean needKey = js.getBoolean("needkey",false);
		key = FF.encryptString(key);
		String keyState = Session.getCache(key, "");
		if (needKey && keyState.isEmpty()){
			response.sendRedirect( FF.buildTipInfoURL("loginToken可能已过期，请重新登录") );
			return;
		}
		
		// 判断是否过期
		if (keyState.startsWith("born")){
			// Example: a 7200 s setting gives 7,200,000 ms, so an entry born at 1,000,000 expires
			// once the clock passes 8,200,000.
			long timeout = CacheConfig.get("/登录管理/第三方隐式登录/timeoutsecond", 7200)*1000;
			long born = FF.String2Long(keyState.substring(4));
			boolean expiration = System.currentTimeMillis() > born + timeout;
			if (expiration){
				Session.removeCache(key);
				response.sendRedirect( FF.buildTipInfoURL("loginToken 已过期，请重新申请token") );
				return;
			}
		}else{
			// Removing non-"born" entries makes such a key work only once.
			Session.removeCache(key);
		}
		
		FF.setCookie(response, "tokenid", "/",  tokenid ,-1);
		
		String backToURL = FF.getStringFromRequest(request, "backToURL", "");
		backToURL = new String(Base32Coder.decode(backToURL),"UTF-8");
		FF.log("back to url :"+backToURL);
		if (!isLocalURL(request, backToURL)) {
			response.sendRedirect( FF.buildTipInfoURL("backToURL 无效") );
			return;
		}
		response.sendRedirect(backToURL);
				
	}

	/**
	 * Accepts a root-relative path such as "/a/b" but not "//host/x", which has an authority. An
	 * absolute URL must be http or https, and its host must match either the request's server name
	 * or the host of the APP_HOME property. Unparseable input is rejected.
	 */
	private static boolean isLocalURL(HttpServletRequest request, String url) {
		try {
			URI uri = new URI(url);
			String scheme = uri.getScheme();
			String host = uri.getHost();
			if (scheme == null && host == null && uri.getRawAuthority() == null)
				return url.startsWith("/") && !url.startsWith("//");
			if (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme))
				return false;
			if (host == null)
				return false;
			if (host.equalsIgnoreCase(request.getServerName()))
				return true;
			String appHome = FF.getVMProperty("APP_HOME", "");
			return !appHome.isEmpty() && host.equalsIgnoreCase(new URI(appHome).getHost());
		} catch (URISyntaxException e) {
			return false;
		}
	}
}
