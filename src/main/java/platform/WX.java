/*
 * Handles WeChat web login, binding a WeChat openid to a local user by mobile number, and sending
 * text messages, with one instance per platform key kept in a static map. A login request is
 * routed by which of code and mobile it carries. With neither, it returns the WeChat authorize
 * URL. With a code, it fetches the WeChat profile and either logs in a mapped user or returns an
 * encrypted info blob for a phone form. With a mobile plus that blob, it checks the SMS code and
 * binds or registers the user through app_user_map. The app-level access token is cached per
 * instance with its expiry and reused by profile lookups and message sending.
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

import util.AppCache;
import util.FF;
import util.RPCRouter;

/**
 * 微信平台：网页授权登录、手机号绑定用户与消息发送
 */
public class WX implements IPlatform{

	/**
	 * Keyed by platform code; after reset the next getInstance call rebuilds the instance from
	 * current platform config.
	 */
	public static ConcurrentHashMap<String, WX> wxInsts = new ConcurrentHashMap<String, WX>();
	public static void reset() {
		wxInsts.clear();
	}

	String platform = "";

	/**
	 * App-level token shared by getUserInfoWithOpenID(String) and sendMessage; the expiry is in
	 * epoch milliseconds and only getAccessToken refreshes both.
	 */
	private volatile String  g_access_token= "";
	private volatile long    g_access_token_expire=0;
	public volatile String appID="";
	public volatile String appSecret="";
	/**
	 * Reads appid and secret from platform config. If no config exists both stay empty, and 微信重定向
	 * then throws on the empty appID. A secret starting with the "encryped:" prefix has it
	 * stripped and the rest decrypted.
	 */
	private WX(String platform) {
		this.platform = platform;

		JSONObject cfg = PlatformConfig.getConfigForPlatform(platform);
		if(cfg == null)
			return ;
		appID = cfg.getString("wx_appid","");
		appSecret = cfg.getString("wx_secret","");
		if(appSecret.startsWith("encryped:"))
		{
			appSecret = appSecret.substring("encryped:".length());
			appSecret = FF.decryptString(appSecret);
		}


		g_access_token= "";
		g_access_token_expire=0;
	}
	/**
	 * Returns the cached instance for the platform, otherwise builds one from config and stores
	 * it.
	 */
	public static WX getInstance(String platform) {
		if (wxInsts.containsKey(platform))
			return wxInsts.get(platform);
		WX ins = new WX(platform);
		wxInsts.put(platform, ins);
		return ins;
	}

	/**
	 * Exchanges the one-time OAuth code for JSON holding openid and a user-scoped access_token; a
	 * WeChat error arrives as fields in that JSON rather than as an exception.
	 */
	@Override
	public JSONObject getUserInfoWithCode(String code) throws Exception
	{
		String url = "https://api.weixin.qq.com/sns/oauth2/access_token?appid="+this.appID+"&secret="+appSecret+"&code="+code+"&grant_type=authorization_code";
		String parm = FF.getStringFromURL(url, "UTF-8");
		// 换成json
		JSONObject js = new JSONObject(parm);
		return js;
	}

	/**
	 * Uses the app-level token from getAccessToken, unlike the overload below, which takes the
	 * OAuth token returned by getUserInfoWithCode.
	 */
	@Override
	public JSONObject getUserInfoWithOpenID(String openID ) throws Exception
	{
		JSONObject js = null;

		String url = "https://api.weixin.qq.com/sns/userinfo?access_token="+getAccessToken()+"&openid="+openID+"&lang=zh_CN";
		String parm = FF.getStringFromURL(url, "UTF-8");
		// 换成json
		js = new JSONObject(parm);
		return js;
	}

	public JSONObject getUserInfoWithOpenID(String openID, String access_token ) throws Exception
	{
		JSONObject js = null;

		String url = "https://api.weixin.qq.com/sns/userinfo?access_token="+access_token+"&openid="+openID+"&lang=zh_CN";
		String parm = FF.getStringFromURL(url, "UTF-8");
		// 换成json
		js = new JSONObject(parm);
		return js;
	}

	/**
	 * Not supported for this platform; returns null.
	 */
	@Override
	public JSONObject getUserInfoWithUserTicket(String user_ticket) throws Exception
	{
		return null;
	}

	@Override
	public String getAccessToken() throws Exception
	{
		long now = System.currentTimeMillis();
		// The cached token is reused only while it is non-empty and not yet expired.
		if(now < g_access_token_expire && !g_access_token.isEmpty())
			return g_access_token;

		String ACCESS_TOKEN_URL  ="https://api.weixin.qq.com/cgi-bin/token?grant_type=client_credential&appid=%s&secret=%s";
		String url = String.format(ACCESS_TOKEN_URL, appID, appSecret);
		JSONObject ret = new JSONObject(FF.getStringFromURL(url, "UTF-8") );
		if(ret.getInt("errcode", 0) == 0)
		{
			g_access_token = ret.getString("access_token", "");
			// Expires 100 s early so a token is not used at its edge: expires_in 7200 gives now +
			// 7,100,000 ms. A missing expires_in is treated as 7200.
			g_access_token_expire=now + (ret.getInt("expires_in", 7200)-100)*1000;
			return g_access_token;
		}
		else
		{
			// On error the token is not cached, so the next call tries again; callers receive an
			// empty string.
			FF.log(" getAccessToken 失败："+ret.getString("errmsg", ""));

			return "";
		}

	}

	

	@Override
	public JSONObject login(HttpServletRequest request, HttpServletResponse response, IPlatformLogin login)
	{
		JSONObject ret = new JSONObject("{success:true}");

		try
		{
			 
			String code = FF.getStringFromRequest(request, "code", "");
			FF.getStringFromRequest(request, "state", "");
			String mobile = FF.getStringFromRequest(request, "mobile", "");

			// When both code and mobile are present, no branch matches and the plain
			// {success:true} is returned.
			if(code.isEmpty() && mobile.isEmpty())// 跳转到微信授权页
				return 微信重定向(request ,appID);

			
			if(!code.isEmpty() && mobile.isEmpty())
			{
				// 去微信服务器拿用户信息代码
				// 让用户输入手机号，后台注册此人后，绑定openid和用户id
				// 回到前端后，再次调本自定义登录函数，可设置手机号码成功
				return 微信code取用户信息后再次回前端设置手机号(request, response, login);
				
			}

			// Third step: info is the blob encrypted in the code step, so openid, profile and
			// return targets are restored from server-encrypted data rather than taken from plain
			// request fields.
			if(code.isEmpty() && !mobile.isEmpty())
			{
				// 前端回调的参数
				String data = FF.getStringFromRequest(request, "info", "");
				JSONObject wxUserInfo = new JSONObject( FF.decryptString(data));// 前端返回的信息
				String openID=wxUserInfo.getString("openid", "");
				String nickname=wxUserInfo.getString("nickname", "");
				String headimgurl=wxUserInfo.getString("headimgurl", "");
				// 如果是服务器段登录窗口
				String backToServer= wxUserInfo.getString("backToServer", "");
				String backToURL= wxUserInfo.getString("backToURL", "");
				String smsCode=FF.getStringFromRequest(request, "smscode", "");

				return 使用手机号绑定本在用户或新注册用户(request, response, login, openID, nickname, headimgurl, backToServer,
						backToURL, mobile, smsCode);

			}

		}
		catch(Exception e)
		{
			FF.log("  wx login error: "+e.getMessage());
			ret.put("success", false);
			ret.put("message", e.getMessage());
			
			return ret;
		}	
		return ret;
	}
	/**
	 * Builds the authorize URL with scope snsapi_userinfo and redirect_uri set to the current URL
	 * plus its query. The client follows backToURL, and WeChat returns to that URL with a code,
	 * which enters the second branch of login.
	 */
	public JSONObject 微信重定向(HttpServletRequest request, String appID ) throws Exception
	{
		JSONObject ret = new JSONObject("{success:true}");
		String OAUTH_CODE_URL = "https://open.weixin.qq.com/connect/oauth2/authorize?appid=%s&redirect_uri=%s&response_type=code&scope=snsapi_userinfo&state=state#wechat_redirect";
		String callbackUrl = request.getRequestURL().toString() + "?" + request.getQueryString();
		callbackUrl = URLEncoder.encode(callbackUrl, "utf-8");

		if(appID.isEmpty())
			throw new Exception("请先设置相关参数");
		String weixinUrl = String.format(OAUTH_CODE_URL, appID, callbackUrl);

		ret.put("backToURL", weixinUrl);
		
		return ret;	
	}
	/**
	 * Returns either a login result with needReg false, or needReg true plus encrypted info for
	 * the phone form.
	 */
	public JSONObject 微信code取用户信息后再次回前端设置手机号(HttpServletRequest request, HttpServletResponse response, IPlatformLogin login)
			throws Exception
	{
		JSONObject ret = new JSONObject("{success:true}");
		
		//  去微信服务器拿用户信息代码
		String code = FF.getStringFromRequest(request, "code","");
		JSONObject js = getUserInfoWithCode(code);
		String openID = js.getString("openid", "");
		String access_token = js.getString("access_token", "");
		JSONObject wxUserInfo =	getUserInfoWithOpenID(openID, access_token);

		String nickname=wxUserInfo.getString("nickname", "");
		String headimgurl=wxUserInfo.getString("headimgurl", "");
		// 如果是服务器段登录窗口
		String backToServer= FF.getStringFromRequest(request, "backToServer", "");
		String backToURL= FF.getStringFromRequest(request, "backToURL", "");

		// First lookup is by openid alone. When a mapped row has a mobile, the binding method is
		// called with a null smsCode, which skips the SMS check.
		DataStore dsMap = DataStoreFactory.newDataStore("","select * from app_user_map where "+"  openid='"+openID+"'");
		dsMap.retrieve();
		if(dsMap.getRowCount()>0) {// openID 在映射表中存在
			
			String mobile = dsMap.getString(0, "mobile");
			if(!mobile.isEmpty()) {
				使用手机号绑定本在用户或新注册用户(request, response, login, openID, nickname, headimgurl, backToServer, backToURL, mobile,null);
			}
			
				
			
		}
		


		// 先看本地库中有无此人信息
		
		DataStore ds = DataStoreFactory.newDataStore("", " select * from app_user ");
		
		// Looks for this platform's mapping. A mapping whose user no longer exists is deleted, so
		// the flow falls to needReg.
		dsMap.setUpdateProperty("app_user_map","id","*","id");
		dsMap.retrieve(" platform='" + platform + "' ");
		if (dsMap.getRowCount() > 0) {// 映射表中有
			int userid = dsMap.getInt(0, "userid");
			
			ds.retrieve(" id=" + userid);
			
			if (ds.getRowCount() == 0)// db中没有此用户
			{
				dsMap.deleteRow(0);
				dsMap.update(true);
			}
		}
		// ds holds rows only if the retrieve above found the mapped user.
		if (ds.getRowCount() > 0)// db中有
		{
			int id = ds.getInt(0, "id");
			String name = ds.getString(0, "name");
			String password = ds.getString(0, "password");
			int freezed = ds.getInt(0, "freezed");
			if (freezed == 1)
				throw new Exception("用户未开放，请联系管理员");

			// Updates are turned off before the password is blanked, so the blank only affects the
			// returned JSON.
			ds.setUpdatable(false);
			ds.setValue(0, "password", null);

			JSONObject userInfo = ds.getJSON(0, false);
			userInfo.put("userInfoType", "local");

			ret = login.login(userInfo, request, response, backToServer, backToURL);
			ret.put("needReg", false);
		}
		else {// db中没有此人
			ret.put("success", true);
			ret.put("needReg", true);
			ret.put("message", "输入手机号绑定或创建用户");
			ret.put("messageClass", "is-white");
			ret.put("nickname", nickname);
			ret.put("headimgurl", headimgurl);
			JSONObject info  =new JSONObject();
			info.put("backToServer", backToServer);
			info.put("backToURL", backToURL);
			info.put("nickname", nickname);
			info.put("headimgurl", headimgurl);
			info.put("openid", openID);

			// This encrypted info comes back as the "info" request parameter in the third login
			// step.
			ret.put("info",FF.encryptString(info.toString()) );

		}
		return ret;
	}
	/**
	 * A null smsCode skips SMS verification (used by the internal call); an empty one is rejected.
	 */
	public JSONObject 使用手机号绑定本在用户或新注册用户(HttpServletRequest request, HttpServletResponse response,
			IPlatformLogin login,
			String openID, String nickname, String headimgurl, String backToServer, String backToURL, String mobile,String smsCode) throws Exception
	{
		JSONObject ret = new JSONObject("{success:true}");
		try {
			if(smsCode!=null) {
				
				if(smsCode.isEmpty())
					throw new Exception("请输入验证码");
				String code = AppCache.getCache("SMS:wx:code:"+mobile,"");
				if(!smsCode.equals(code))
				{
					throw new Exception("验证码错误");
				}
				// Removing the cached code after a match makes each code single-use.
				AppCache.removeCache("SMS:wx:code:"+mobile);
			}
			
			DataStore dsMap = DataStoreFactory.newDataStore("",
					"select * from app_user_map where "+ " platform='" + platform + "'" +" and openid='"+openID+"'");
			DataStore ds = DataStoreFactory.newDataStore("", " select * from app_user ");
			ds.setUpdateProperty("app_user", "id", "*", "id");
			dsMap.setUpdateProperty("app_user_map", "id", "*", "id");
			dsMap.retrieve();

			// Same stale-mapping cleanup as in the code step.
			if (dsMap.getRowCount() > 0) {
				int userid = dsMap.getInt(0, "userid");
				
				ds.retrieve(" id=" + userid);
				
				if (ds.getRowCount() == 0)// db中没有此用户
				{
					dsMap.deleteRow(0);
					dsMap.update(true);
				}
			}
			
			if (dsMap.getRowCount() == 0) {//映射表中不存在，需要建立映射
				String showname =  nickname;
				String email = "";
				
				// 手机号来自请求参数，转义单引号
				ds.retrieve("mobile='" + mobile.replace("'", "''") + "'");
				// Placeholder only; both branches below overwrite it.
				int userid=-9999;
				if (ds.getRowCount() > 0) // 如果手机号用户存在
				{
					userid=  ds.getInt(0, "id");
					UserAndDepartmentCache.syncWXPortrait(  headimgurl,  userid);
				}
				else
				{// 不存在就去注册
					
					JSONObject cfg = PlatformConfig.getConfigForPlatform(platform);
					// Registration happens only when wx_autoregist is true in the platform config.
					if(!cfg.getBoolean("wx_autoregist", false))
						throw new Exception("系统已禁止自动注册用户，请联系管理员为您注册。");
					// Roles come from wx_roles, encrypted with the mobile as second argument.
					String roles = FF.encryptString(cfg.getString("wx_roles", ""), mobile);
					String corporationid= cfg.getString("wx_corporationid","");

					FF.log("自动注册新用户"+mobile);
					// 注册到本地系统
					// 调用rpcrouter
					JSONObject regUserInfo = new JSONObject();

					// The mobile becomes the login name, the openid the code, and a random GUID
					// the password.
					regUserInfo.put("name", mobile);
					regUserInfo.put("code", openID);
					regUserInfo.put("showname", showname);
					regUserInfo.put("email", email);
					regUserInfo.put("password", DataStoreFactory.newGUID());
					regUserInfo.put("mobile", mobile);
					regUserInfo.put("freezed", 0);
					regUserInfo.put("roles", roles);
					regUserInfo.put("wxopenid", openID);
					regUserInfo.put("corporationid", corporationid);
					

					// Registers through the RPC router's sso.Register. A reply without success
					// counts as success, and a reply without userid yields -1.
					JSONObject reg = RPCRouter.dispatch("sso", "sso.Register", "register", regUserInfo, request,
							response, false);

					if (!reg.getBoolean("success", true))
						throw new Exception("注册用户失败："+reg.getString("message", ""));
					userid = reg.getInt("userid", -1);
					ds.retrieve(" id= " + userid);
					UserAndDepartmentCache.syncWXPortrait(  headimgurl,  userid);
				}

				// New mapping row with a GUID id binding this platform's openid to the user.
				dsMap.insertRow(0);
				dsMap.setValue(0, "id", DataStoreFactory.newGUID());

				dsMap.setValue(0, "userid", userid);
				dsMap.setValue(0, "type", "wx");
				dsMap.setValue(0, "platform", platform);
				dsMap.setValue(0, "openid", openID);
				dsMap.setValue(0,"nickname",showname);
				dsMap.setValue(0,"mobile",mobile);
				dsMap.setValue(0,"email",email);
				dsMap.setValue(0, "headimgurl", headimgurl);
			

				dsMap.update(true);
				
				
			}
			
			// Here ds holds the user found through the mapping, found by mobile, or just
			// registered.
			if (ds.getRowCount() > 0)// db中有
			{
				int id = ds.getInt(0, "id");
				String name = ds.getString(0, "name");
				String password = ds.getString(0, "password");
				int freezed = ds.getInt(0, "freezed");
				if (freezed == 1)
					throw new Exception("用户未开放，请联系管理员");
				// The user row is saved only if isSaveNeeded reports a change, and the user's
				// cache entry is rebuilt after the save.
				ds.setValue(0, "wxopenid", openID);
				if(!mobile.isEmpty())
					ds.setValue(0, "mobile", mobile);
				if (ds.isSaveNeeded()) {
					ds.update(true);
					UserAndDepartmentCache.rebuildOneUserDetailInfoCache(id);
					
				}
				
				// Password and salt are stripped before building the login JSON, after any save
				// above.
				ds.setUpdatable(false);
				ds.setValue(0, "password", null);
				ds.setValue(0, "salt", null);

				JSONObject userInfo = ds.getJSON(0, false);
				userInfo.put("userInfoType", "local");

				ret = login.login(userInfo, request, response, backToServer, backToURL);
				
			}
			else//DB中没有
			{
				throw new Exception("系统已禁止自动注册用户，请联系管理员为您注册。");
			}
		
			return ret;	
			
		}
		catch(Exception er)
		{
			ret.put("success", true);
			ret.put("needReg", true);
			ret.put("message", er.getMessage());
			ret.put("messageClass", "is-warning");
			ret.put("mobile", mobile);
			ret.put("nickname", nickname);
			ret.put("headimgurl", headimgurl);
			JSONObject info  =new JSONObject();
			info.put("backToServer", backToServer);
			info.put("backToURL", backToURL);
			info.put("nickname", nickname);
			info.put("headimgurl", headimgurl);
			info.put("openid", openID);

			ret.put("info",FF.encryptString(info.toString()) );
			return ret;	
		}

	}

	/**
	 * Login from a JSON parameter is not supported here; returns null.
	 */
	@Override
	public JSONObject login(JSONObject param, HttpServletRequest request, HttpServletResponse response,
			IPlatformLogin login) {
		return null;
	}

	/**
	 * Finds the user's openid for platformCode under type wx. With none, it returns an explanatory
	 * message without calling WeChat.
	 */
	@Override
	public String sendMessage(int userid, String info,String platformCode) {
		String openID =UserAndDepartmentCache.getUserOpenIdInPlatform( platformCode,"wx", userid);
		
		if(openID.isEmpty())
			return "用户 “"+userid +"”尚未登录过"+ platformCode+"尚未建立openID与用户的对应关系";

		try {
			String access_token = getAccessToken();
			String url = "https://api.weixin.qq.com/cgi-bin/message/custom/send?access_token="+access_token;
			JSONObject data = new JSONObject();
			data.put("touser", openID);
			data.put("Content", info);
			data.put("msgtype", "text");
			JSONObject text = new JSONObject();
			text.put("content", info);
			data.put("text",text);
			// Returns WeChat's errmsg, or an empty string if it is absent. Failures return the
			// exception message instead of throwing.
			JSONObject ret = new JSONObject( FF.postStringToURL(url, data.toString(),"UTF-8",false));
			return ret.getString("errmsg", "");
		}
		catch(Exception e)
		{
			return FF.exceptionMessage(e);
		}

		
	}



}
