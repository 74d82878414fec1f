/*
 * Wraps one platform's enterprise-chat API configuration so that users can log in, profiles can be
 * read and text messages can be sent, either by calling the qyapi/open endpoints directly or
 * through a relay when useProxy is set. Instances are cached per platform name in qywxInsts, and
 * each one holds its own access token with an expiry time, which every API method reuses through
 * getAccessToken. login runs the OAuth round trip: a first call returns a redirect URL, and a
 * second call, carrying code and state, resolves the remote user, binds that user to a row in
 * app_user (creating the user if needed) and hands the result to the supplied IPlatformLogin.
 */
package platform;

import appCache.UserAndDepartmentCache;

import java.net.URLEncoder;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jun.db.core.DataStore;
import jun.db.impl.DataStoreFactory;

import org.json.JSONObject;

import util.FF;
import util.RPCRouter;

public class QYWX implements IPlatform {
	
	/**
	 * Cache of instances keyed by platform name; getInstance fills it, and reset empties it so
	 * that the next lookup rebuilds each instance from the current PlatformConfig.
	 */
	public static ConcurrentHashMap<String, QYWX> qywxInsts = new ConcurrentHashMap<String, QYWX>();
	
	public static void reset() {
		qywxInsts.clear();
	}
	
	String platform = "";
	private volatile String g_access_token = "";
	/**
	 * Absolute time in epoch milliseconds after which the cached token is refetched; 0 forces a
	 * fetch on first use.
	 */
	private volatile long g_access_token_expire = 0;
	public volatile String agentid = "";
	public volatile String corpid = "";
	public volatile String corpsecret = "";
	public volatile boolean useProxy = false;
	public volatile String proxyAddress = "";
	
	private QYWX(String platform) {
		this.platform = platform;
		// With no config, every credential stays empty and the proxy address is not built.
		JSONObject cfg = PlatformConfig.getConfigForPlatform(platform);
		if ( cfg == null )
			return;
		agentid = cfg.getString("qywx_agentid", "");
		corpid = cfg.getString("qywx_corpid", "");
		corpsecret = cfg.getString("qywx_secret", "");
		useProxy = cfg.getBoolean("qywx_useproxy", false);
		proxyAddress = cfg.getString("qywx_proxyaddress", "");
		if ( ! proxyAddress.endsWith("/") ) {
			proxyAddress = proxyAddress + "/";
		}
		proxyAddress = proxyAddress +"QYWXProxy";
		
		// The prefix "encryped:" is 9 characters long, so substring(9) keeps only the stored
		// ciphertext, which is then passed to FF.decryptString.
		if ( corpsecret.startsWith("encryped:") ) {
			corpsecret = corpsecret.substring(9);
			corpsecret = FF.decryptString(corpsecret);
		}
		g_access_token = "";
		g_access_token_expire = 0;
	}
	
	/**
	 * The first request for a platform builds the instance from config; later requests return the
	 * same object, including its cached token.
	 */
	public static QYWX getInstance(String platform) {
		if ( qywxInsts.containsKey(platform) )
			return qywxInsts.get(platform);
		QYWX ins = new QYWX(platform);
		qywxInsts.put(platform, ins);
		return ins;
	}
	
	/**
	 * The action name goes in the query string and the parameters go in a JSON body; callers
	 * expect a reply envelope of success, message and data.
	 */
	public JSONObject proxy(String method, JSONObject param) throws Exception {
		String t = FF.postStringToURL(proxyAddress + "?action=" + method, param.toString(), "UTF-8", false);
		return new JSONObject(t);
	}

	@Override
	public JSONObject getUserInfoWithCode(String code) throws Exception {
		if ( useProxy ) {
			String accessToken = getAccessToken();
			JSONObject ret = proxy("getUserInfoWithCode"
					, new JSONObject().put("accessToken", accessToken).put("code", code));
			// With the proxy, a missing success flag counts as failure, and the proxy's message
			// becomes the exception text.
			if ( ! ret.getBoolean("success", false) )
				throw new Exception(ret.getString("message", ""));
			return ret.getJSONObject("data");
		}
		String OAUTH_GETUSERINFO_URL = "https://qyapi.weixin.qq.com/cgi-bin/auth/getuserinfo?access_token=%s&code=%s";
		String url = String.format(OAUTH_GETUSERINFO_URL, getAccessToken(), code);
		String ret = FF.getStringFromURL(url, "UTF-8");
		JSONObject j = new JSONObject(ret);
		// With a direct call, a missing errcode is read as 0, meaning success, and the whole
		// reply, including userid and user_ticket, is returned.
		if ( j.getInt("errcode",0) != 0 )
			throw new Exception(j.getString("errmsg", ""));
		return j; 
	}
	
	@Override
	@Deprecated
	public JSONObject getUserInfoWithOpenID(String openID) throws Exception {
		if ( useProxy ) {
			String accessToken = getAccessToken();
			JSONObject ret = proxy("getUserInfoWithOpenID"
					, new JSONObject().put("accessToken", accessToken).put("openID", openID));
			if ( ! ret.getBoolean("success", false) )
				throw new Exception(ret.getString("message", ""));
			return ret.getJSONObject("data");
		}
		String GET_USER_URL = "https://qyapi.weixin.qq.com/cgi-bin/user/get?access_token=%s&userid=%s";
		String url = String.format(GET_USER_URL, getAccessToken(), openID);
		String ret = FF.getStringFromURL(url, "UTF-8");
		JSONObject j = new JSONObject(ret);
		if ( j.getInt("errcode",0) != 0 )
			throw new Exception(j.getString("errmsg", ""));
		return j; 		
	}

	@Override
	public JSONObject getUserInfoWithUserTicket(String user_ticket) throws Exception {
		if ( useProxy ) {
			String accessToken = getAccessToken();
			JSONObject ret = proxy("getUserInfoWithUserTicket"
					, new JSONObject().put("accessToken", accessToken).put("user_ticket", user_ticket));
			if ( ! ret.getBoolean("success", false) )
				throw new Exception(ret.getString("message", ""));
			return ret.getJSONObject("data");
		}
		// The ticket from getUserInfoWithCode is posted in the JSON body, and the reply is
		// returned as parsed, without an errcode check.
		String GET_USER_URL = "https://qyapi.weixin.qq.com/cgi-bin/auth/getuserdetail?access_token=%s";
		String url = String.format(GET_USER_URL, getAccessToken());
		String ret = FF.postStringToURL(url, new JSONObject().put("user_ticket", user_ticket).toString(), "UTF-8", false);
		return new JSONObject(ret);
	}

	@Override
	public String getAccessToken() throws Exception {
		long now = System.currentTimeMillis();
		// Reuses the token only while it is both unexpired and non-empty.
		if (now < g_access_token_expire && (!g_access_token.isEmpty()))
			return g_access_token;
		
		if ( useProxy ) {
			JSONObject ret = proxy("getAccessToken"
					, new JSONObject().put("corpid", corpid).put("corpsecret", corpsecret));
			if ( ! ret.getBoolean("success", false) )
				throw new Exception(ret.getString("message", ""));
			ret = ret.getJSONObject("data", new JSONObject());
			g_access_token = ret.getString("access_token", "");
			// The expiry is set 100 seconds early, so with the default of 7200 the token is kept
			// for (7200 - 100) * 1000 = 7,100,000 ms.
			g_access_token_expire = now + (ret.getInt("expires_in", 7200) - 100) * 1000;
			return g_access_token;
		}		
		
		String ACCESS_TOKEN_URL = "https://qyapi.weixin.qq.com/cgi-bin/gettoken?corpid=%s&corpsecret=%s";
		String url = String.format(ACCESS_TOKEN_URL, corpid, corpsecret);
		JSONObject ret = new JSONObject(FF.getStringFromURL(url, "UTF-8"));
		if ( ret.getInt("errcode", 0) == 0 ) {
			g_access_token = ret.getString("access_token", "");
			g_access_token_expire = now + (ret.getInt("expires_in", 7200) - 100) * 1000;
			return g_access_token;
		} else {
			throw new Exception(" getAccessToken 失败：" + ret.getString("errmsg",""));
		}
	}

	@Override
	public JSONObject login(HttpServletRequest request, HttpServletResponse response, IPlatformLogin login) {
		// A first call with no code returns success together with backToURL; a failure at any step
		// lands in the catch below, which sets success to false and message.
		JSONObject ret = new JSONObject("{success:true}");
		try {
			String con = "";
			String code = FF.getStringFromRequest(request, "code", "");
			String state = FF.getStringFromRequest(request, "state", "");
			FF.log("login_qywx:  code=" + code);
			// No code, or a state other than the literal "state" sent in the authorize URL, means
			// the OAuth round trip has not happened yet.
			if ( code.isEmpty() || (!state.equals("state")) ) {
				String OAUTH_CODE_URL = "https://open.weixin.qq.com/connect/oauth2/authorize?appid=%s&redirect_uri=%s&response_type=code&scope=snsapi_privateinfo&state=state&agentid=" + agentid +"#wechat_redirect";				
			    // The callback is the current request URL with its query, so the provider
			    // redirects back here with code and state added.
			    String callbackUrl = request.getRequestURL().toString()+ "?"+ request.getQueryString();
			    FF.log(callbackUrl);
			    callbackUrl = URLEncoder.encode(callbackUrl, "utf-8");
			    if ( corpid.isEmpty() )
			    	throw new Exception("请先设置相关参数");
			    String weixinUrl = String.format(OAUTH_CODE_URL, corpid, callbackUrl);
			    FF.log("跳到企业微信oauth2校验页");
			    FF.log(weixinUrl);
			    ret.put("backToURL", weixinUrl);
			    return ret;
			}
			JSONObject wxUser = getUserInfoWithCode(code);
			FF.log(wxUser.toString());
			String qywxUserid = wxUser.getString("userid", "");
			String user_ticket = wxUser.getString("user_ticket", "");
			JSONObject wxUserInfo  = getUserInfoWithUserTicket(user_ticket);
			FF.log(wxUserInfo.toString());
			String mobile = wxUserInfo.getString("mobile", "");
			FF.log("mobile  = " + mobile);

			// Looks up an existing binding by platform and remote userid; single quotes are
			// doubled before the values are placed in the SQL text.
			DataStore dsMap = DataStoreFactory.newDataStore(con, "select * from app_user_map where  platform='" + platform.replace("'", "''") + "' and openid='" + qywxUserid.replace("'", "''") +"'");
			DataStore ds = DataStoreFactory.newDataStore(con, " select * from app_user ");
			dsMap.setUpdateProperty("app_user_map", "id", "*", "id");
			dsMap.retrieve();
			if ( dsMap.getRowCount() > 0 ) {
				int userid = dsMap.getInt(0, "userid");
				ds.retrieve(" id=" + userid);
				// If the bound user row is gone, the stale mapping is deleted, which leaves dsMap
				// empty so that the registration branch below runs.
				if ( ds.getRowCount() == 0 ) {
					dsMap.deleteRow(0);
					dsMap.update(true);
				}
			} else {
				// With no binding, the user is matched by mobile number, and the query is made
				// only when a mobile number is known.
				if ( !mobile.isEmpty() )
					ds.retrieve("mobile='" + mobile.replace("'", "''") + "'");
			}
			
			// Reached when there is no binding; a user found by mobile is bound as is, and
			// otherwise auto-registration is tried.
			if ( dsMap.getRowCount() == 0  ) {
				//regist
				String showname = qywxUserid;
				String email = wxUserInfo.getString("email", "");
				int userid = -9999;
				if (ds.getRowCount() > 0) {
					userid = ds.getInt(0, "id");
				} else {
	        		JSONObject cfg = PlatformConfig.getConfigForPlatform(platform);
					// Auto-registration needs qywx_autoregist in config, a user ticket and a
					// mobile number, and each missing one fails with its own message.
					if ( ! cfg.getBoolean("qywx_autoregist", false) )
						throw new Exception("请联系管理员为您注册用户，或将系统中的手机号设置成您的手机号以完成登录绑定。");
					if ( user_ticket.isEmpty() ) {
						throw new Exception("请先在手机上打开企业微信，并在工作台上进入本系统后，再扫码登录");
					}
					if ( mobile.isEmpty() ) {
						throw new Exception("请先在企业微信中设置手机号，再扫码登录");
					}
					// The configured roles string is passed through FF.encryptString with the
					// mobile number as the second argument before it goes to registration.
					String roles = FF.encryptString(cfg.getString("qywx_roles", ""), mobile);
					String corporationid = cfg.getString("qywx_corporationid", "");
					FF.log("自动注册新用户" + mobile);
					JSONObject regUserInfo = new JSONObject();
					regUserInfo.put("name", mobile);
					regUserInfo.put("code", qywxUserid);

					regUserInfo.put("showname", showname);
					regUserInfo.put("email", email);
					regUserInfo.put("password", DataStoreFactory.newGUID());	//使用随机串作为密码
					regUserInfo.put("mobile", mobile);
					regUserInfo.put("freezed", 0);
					regUserInfo.put("roles", roles);
					regUserInfo.put("corporationid", corporationid );
					
					// Registration goes through the sso.Register RPC; a missing success flag
					// counts as success, and a missing userid gives -1.
					JSONObject reg = RPCRouter.dispatch("sso", "sso.Register", "register", regUserInfo, request, response, false);
					if ( !reg.getBoolean("success", true) )
						throw new Exception("注册用户失败：" + reg.getString("message", ""));
					userid = reg.getInt("userid", -1);	
					// Reloads ds with the new user so that the login step below sees a row.
					ds.retrieve(" id= " + userid);
					UserAndDepartmentCache.syncWXPortrait(wxUserInfo.getString("avatar", ""), userid);
				}
				
				// Records the binding from this platform's remote userid to the local user id,
				// together with the profile fields, so that later logins take the first branch.
				dsMap.insertRow(0);
    			dsMap.setValue(0, "id", DataStoreFactory.newGUID());
    			dsMap.setValue(0, "userid", userid);
    			dsMap.setValue(0, "type", "qywx");
    			dsMap.setValue(0, "platform", platform);
    			dsMap.setValue(0, "openid", qywxUserid);
    			dsMap.setValue(0, "nickname", showname);
    			dsMap.setValue(0, "mobile", mobile);
    			dsMap.setValue(0, "email", email);
    			dsMap.setValue(0, "headimgurl", wxUserInfo.getString("avatar", ""));
    			dsMap.update(true);
			}

			// Only a resolved local user is logged in; otherwise ret keeps its earlier value.
			if ( ds.getRowCount() > 0 ) {  	//user exist
				int userid =ds.getInt(0, "id");
				String username = ds.getString(0, "name");
				String pass = ds.getString(0, "password");
				String backToServer = FF.getStringFromRequest(request, "backToServer", "");
				String backToURL = FF.getStringFromRequest(request, "backToURL", "");
				int freezed = ds.getInt(0, "freezed");
				if ( freezed == 1 )
					throw new Exception("用户已被冻结，请联系管理员");
				// Turning updates off before blanking password and salt keeps those values out of
				// userInfo without writing the change back to app_user.
				ds.setUpdatable(false);
				ds.setValue(0, "password", null);
				ds.setValue(0, "salt", null);
				JSONObject userInfo = ds.getJSON(0,false);
				userInfo.put("userInfoType", "local");

				ret = login.login(userInfo, request, response, backToServer, backToURL);
			}
		} catch (Exception e) {
			FF.log("企业微信登录异常: " + e.getMessage());
			ret.put("success", false);
			ret.put("message", e.getMessage());
		}
		return ret;
	}
	
	@Override
	public JSONObject login(JSONObject param, HttpServletRequest request, HttpServletResponse response, IPlatformLogin login) {
		return null;
	}

	/**
	 * Returns an empty string on success and error text otherwise; errors from the token fetch or
	 * the HTTP call are caught, so this method does not throw.
	 */
	@Override
	public String sendMessage(int userid, String info, String platformCode) {
		String openID = UserAndDepartmentCache.getUserOpenIdInPlatform(platformCode, "qywx", userid);
		// The openID exists only after the user has logged in once through this platform code,
		// which creates the app_user_map row.
		if ( openID.isEmpty() ) {
			return "用户 “" + userid + "”尚未登录过" + platformCode + "尚未建立openID与用户的对应关系";
		}
		String qywxid = openID;
		try {
			String url = "https://qyapi.weixin.qq.com/cgi-bin/message/send?access_token=" + getAccessToken();
			JSONObject msgBody = new JSONObject();
			msgBody
				.put("touser",  qywxid)
				.put("msgtype",  "text")
				.put("agentid", FF.String2Int(this.agentid))
				.put("text", new JSONObject().put("content", info));

			// The HTTP helper returns a wrapper whose "response" field holds the raw reply text,
			// which is parsed again to read errcode.
			JSONObject ret = (JSONObject)FF.$httpPost(url, new JSONObject().put("body", msgBody).toString(), false);
			ret = new JSONObject(ret.getString("response", ""));
			if ( ret.getInt("errcode", 0) == 0 ) {
				return "";
			} else {
				return ret.getString("errmsg", "");
			}
		} catch (Exception e) {
			return FF.exceptionMessage(e);
		}
	}
}
