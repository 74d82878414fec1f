/*
 * Connects the application to DingTalk for one named platform configuration. getInstance keeps one
 * instance per platform key, and the constructor loads the app credentials from PlatformConfig.
 * getAccessToken caches a token that every user lookup and message send passes to the DingTalk
 * client. login(param, …) turns a ddCode into a DingTalk userid and mobile, then finds, binds or
 * auto-registers a local app_user through app_user_map. It then hands the user row, with password
 * and salt cleared, to the supplied IPlatformLogin; sendMessage sends a text notice to the openid
 * stored for a local user.
 */
package platform;

import appCache.UserAndDepartmentCache;

import com.dingtalk.api.DefaultDingTalkClient;
import com.dingtalk.api.DingTalkClient;
import com.dingtalk.api.request.OapiGettokenRequest;
import com.dingtalk.api.request.OapiMessageCorpconversationAsyncsendV2Request;
import com.dingtalk.api.request.OapiUserGetRequest;
import com.dingtalk.api.request.OapiUserGetuserinfoRequest;
import com.dingtalk.api.response.OapiGettokenResponse;
import com.dingtalk.api.response.OapiMessageCorpconversationAsyncsendV2Response;
import com.dingtalk.api.response.OapiUserGetResponse;
import com.dingtalk.api.response.OapiUserGetuserinfoResponse;

import java.sql.Connection;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jun.db.core.DataStore;
import jun.db.impl.DataStoreFactory;

import org.json.JSONObject;

import util.DBF;
import util.FF;
import util.RPCRouter;

public class DD implements IPlatform {

	@Override
	public String getAccessToken() throws Exception {
		// The token is reused while less than 7,100,000 ms (7,100 s) have passed since it was
		// fetched. For example, a token fetched at t is reused at t+7,000,000 but fetched again at
		// t+7,100,000; the isEmpty check forces a fetch after construction.
		long now=System.currentTimeMillis();
		if(now-g_access_token_born_date < 7100000 && !g_access_token.isEmpty())
			return g_access_token;
		DingTalkClient client = new DefaultDingTalkClient(this.getApiURL()+"gettoken");
		OapiGettokenRequest req = new OapiGettokenRequest();
		req.setAppkey(appKey);
		req.setAppsecret(appSecret);
		req.setHttpMethod("GET");
		OapiGettokenResponse rsp = client.execute(req);
		String s=rsp.getBody();
		JSONObject js= new JSONObject(s);
		// A body without errcode counts as success, and the token then defaults to an empty
		// string, so the next call fetches again.
		if(js.getInt("errcode",0)==0) {
			g_access_token = js.getString("access_token", "");
			g_access_token_born_date = System.currentTimeMillis();

			return g_access_token;
		}else
			throw new Exception(js.getString("errmsg", ""));
	}

	public static DD getInstance(String platform) {
		// Returns the cached instance for this platform key, or builds one from the current config
		// and stores it; reset empties the cache so the next call rebuilds.
		if(ddInsts.containsKey(platform))
			return ddInsts.get(platform);
		DD ins=new DD(platform);
		ddInsts.put(platform,ins);
		return ins;
	}

	public static void reset() {
		ddInsts.clear();
	}

	private DD(String platform) {
		this.platform=platform;
		JSONObject cfg= PlatformConfig.getConfigForPlatform(platform);
		// With no config for the platform, every credential field stays an empty string.
		if(cfg==null)
			return;
		agentid=cfg.getString("dd_agentid", "");
		corpid=cfg.getString("dd_corpid", "");
		appKey=cfg.getString("dd_appkey", "");
		appSecret=cfg.getString("dd_secret", "");
		corpid=cfg.getString("dd_corpid", "");
		// A secret stored with the "encryped:" prefix has the prefix stripped, and the rest is
		// passed through FF.decryptString before use.
		if(appSecret.startsWith("encryped:")) {
			appSecret=appSecret.substring("encryped:".length());
			appSecret= FF.decryptString(appSecret);
		}
		g_access_token = "";
		g_access_token_born_date = 0;
	}

	public static ConcurrentHashMap<String, DD> ddInsts=new ConcurrentHashMap<>();
	/**
	 * 钉钉的应用信息，从PlatformConfig中读取，实例按平台缓存
	 */
	public volatile String	agentid="";
	public volatile	String	corpid="";
	public volatile	String	appKey="";
	public volatile	String	appSecret="";

	private volatile String g_access_token = "";
	private volatile long g_access_token_born_date = 0;
	/**
	 * Platform key used to read PlatformConfig and written into app_user_map.platform when a
	 * binding is created.
	 */
	String platform="";

	@Override
	public JSONObject getUserInfoWithCode(String code) throws Exception {
		DingTalkClient client = new DefaultDingTalkClient(this.getApiURL()+"user/getuserinfo");
		OapiUserGetuserinfoRequest req = new OapiUserGetuserinfoRequest();
		req.setCode(code);
		req.setHttpMethod("GET");
		// The temporary login code is exchanged for the DingTalk userid, which login then passes
		// to getUserInfoWithOpenID.
		OapiUserGetuserinfoResponse rsp = client.execute(req, this.getAccessToken());
		JSONObject js= new JSONObject(rsp.getBody());
		return js;
	}

	@Override
	public JSONObject getUserInfoWithOpenID(String openID) throws Exception {
		DingTalkClient client = new DefaultDingTalkClient(this.getApiURL()+"user/get");
		OapiUserGetRequest req = new OapiUserGetRequest();
		req.setUserid(openID);
		req.setHttpMethod("GET");
		OapiUserGetResponse rsp = client.execute(req,this.getAccessToken());
		return new JSONObject(rsp.getBody());
	}

	@Override
	public JSONObject getUserInfoWithUserTicket(String userTicket) throws Exception {
		return null;
	}

	@Override
	public JSONObject login(JSONObject param,HttpServletRequest request, HttpServletResponse response,IPlatformLogin login ) {
		// This default stays the result only when no user row is loaded at the end; errors replace
		// it with success false and a message.
		JSONObject ret=new JSONObject("{success:true}");
		DBF dbf=DBF.getInstance();
		Connection con=null;
		try {
			String code=param.getString("ddCode","");
			JSONObject dd=this.getUserInfoWithCode(code);
			FF.log(dd.toString());
			if(dd.getInt("errcode",0)!=0)
				throw new Exception(dd.getString("errmsg",""));
			String ddUserid=dd.getString("userid","");
			JSONObject ddUserInfo=getUserInfoWithOpenID(ddUserid);
			String mobile=ddUserInfo.getString("mobile", "");
			FF.log("钉钉id："+ddUserid+" 手机号："+mobile);
			// The mobile number is the key for matching local users, so a DingTalk response
			// without one stops the login.
			if(mobile.isEmpty())
				throw new Exception("请在钉钉中开通“企业员工手机号信息”权限");
			con=dbf.getConnection();
			DataStore ds= DataStoreFactory.newDataStore(con," select * from app_user ");
			// Single quotes in the platform and userid are doubled so they stay inside the SQL
			// string literals.
			DataStore dsMap=DataStoreFactory.newDataStore(con,"select * from app_user_map where  platform='"+platform.replace("'","''")+"' and openid='"+ddUserid.replace("'","''")+"'");
			dsMap.setUpdateProperty("app_user_map","id","*","id");
			dsMap.retrieve();
			if(dsMap.getRowCount()>0) {
				int userid=dsMap.getInt(0,"userid");
				FF.log("已经关联到用户："+userid);
				ds.retrieve(" id="+userid);
				// The binding points to a deleted user, so it is removed. dsMap then has no rows
				// and ds is empty, so the block below re-binds by registering a new user rather
				// than searching by mobile.
				if(ds.getRowCount()==0) {
					dsMap.deleteRow(0);
					dsMap.update(true);
				}
			}else {
				// With no binding, users are matched by mobile; when several match, row 0 is used
				// below.
				ds.retrieve("mobile='"+mobile.replace("'","''")+"'");
				FF.log("尚未关联用户，通过手机号检索用户信息："+ds.getSelectLastRetrieved());
				FF.log("检索到用户信息条数："+ds.getRowCount());
			}
			if(dsMap.getRowCount()==0 ) {
				FF.log("现在关联用户");
				String showname=ddUserInfo.getString("name","");
				String email=ddUserInfo.getString("email","");
				int userid=-9999;
				if(ds.getRowCount()>0) {
					userid=ds.getInt(0,"id");
				}else {
					FF.log("创建新用户");
					JSONObject cfg= PlatformConfig.getConfigForPlatform(platform);
					// Auto-registration happens only when dd_autoregist is true; otherwise the
					// login fails with a message asking for manual registration.
					if(!cfg.getBoolean("dd_autoregist",false))
						throw new Exception("请联系管理员为您注册用户，或将系统中的手机号设置成您的手机号以完成登录绑定。");
					String roles=FF.encryptString(cfg.getString("dd_roles",""),mobile);
					String corporationid=cfg.getString("dd_corporationid","");
					FF.log("自动注册新用户"+mobile);
					JSONObject regUserInfo=new JSONObject();
                    // The new account's login name is the mobile, its code is the DingTalk userid
                    // and its password is a fresh GUID.
                    regUserInfo.put("name",mobile);
                    regUserInfo.put("code",ddUserid);
					regUserInfo.put("showname",showname);
					regUserInfo.put("email",email);
					regUserInfo.put("password", DataStoreFactory.newGUID());
					regUserInfo.put("mobile", mobile);
					regUserInfo.put("freezed",0);
					regUserInfo.put("roles",roles);
					regUserInfo.put("corporationid",corporationid);
					JSONObject reg= RPCRouter.dispatch("sso","sso.Register","register",regUserInfo,request,response,false);
					// A reply without a success flag counts as success, and a missing userid
					// becomes -1.
					if(!reg.getBoolean("success",true))
						throw new Exception("注册用户失败："+reg.getString("message",""));
					userid=reg.getInt("userid",-1);
					// Reloads ds so the final login step sees the newly registered row.
					ds.retrieve(" id= "+userid);
					UserAndDepartmentCache.syncWXPortrait(ddUserInfo.getString("avatar",""),userid);
				}
				// Records the binding from platform and DingTalk userid to the local user, so
				// later logins take the dsMap branch above.
				dsMap.insertRow(0);
				dsMap.setValue(0,"id",DataStoreFactory.newGUID());
				dsMap.setValue(0,"userid",userid);
				dsMap.setValue(0,"type","dd");
				dsMap.setValue(0,"platform",platform);
				dsMap.setValue(0,"openid",ddUserid);
				dsMap.setValue(0,"nickname",showname);
				dsMap.setValue(0,"mobile",mobile);
				dsMap.setValue(0,"email",email);
				dsMap.setValue(0,"headimgurl",ddUserInfo.getString("avatar",""));
				dsMap.update(true);
				FF.log("他建用户关联："+dsMap.getJSONRow(0,false));
			}
			if(ds.getRowCount()>0) {
				int uk=ds.getInt(0,"id");
				String name=ds.getString(0,"name");
				String password=ds.getString(0,"password");
				String backToServer = param.getString("backToServer", "");
				String backToURL = param.getString("backToURL", "");
				int freezed=ds.getInt(0,"freezed");
				if(freezed==1)
					throw new Exception("用户已被冻结，请联系管理员");
				// The row is made non-updatable before password and salt are nulled, so they are
				// dropped only from the JSON handed to the login callback.
				ds.setUpdatable(false);
				ds.setValue(0,"password",null);
				ds.setValue(0,"salt",null);
				JSONObject userInfo=ds.getJSON(0, false);
				userInfo.put("userInfoType","local");
				FF.log("最终登录用户："+userInfo.toString());
				ret=login.login(userInfo,request, response, backToServer, backToURL);
			}
		}catch (Exception e) {
			FF.log(" dd login error: "+e.getMessage());
			ret.put("success",false);
			ret.put("message",e.getMessage());
		}finally {
			// Runs on every path, including failures before a connection was taken, when con is
			// still null.
			dbf.releaseConnection(con);
		}
		return ret;
	}

	@Override
	public JSONObject login(HttpServletRequest request, HttpServletResponse response, IPlatformLogin login) {
	    return null;
	}

	@Override
	public String sendMessage( int userid,String info, String platformCode) {
		String openID= UserAndDepartmentCache.getUserOpenIdInPlatform(platformCode,"dd",userid);
		// Failures come back as readable text rather than exceptions, so callers get a string
		// whether the send worked or not.
		if(openID.isEmpty())
			return "用户 “"+userid+"”尚未登录过"+platformCode+"尚未建立openID与用户的对应关系";
		try {
			DingTalkClient client = new DefaultDingTalkClient("https://oapi.dingtalk.com/topapi/message/corpconversation/asyncsend_v2");
			OapiMessageCorpconversationAsyncsendV2Request request = new OapiMessageCorpconversationAsyncsendV2Request();
			String dingding_userid=openID;
			if(dingding_userid.isEmpty())
				return userid+"没有绑定dingding";
			request.setUseridList(dingding_userid);
			request.setAgentId(FF.String2Long(this.agentid));
			// Limits delivery to the single listed DingTalk user id.
			request.setToAllUser(false);
			OapiMessageCorpconversationAsyncsendV2Request.Msg msg = new OapiMessageCorpconversationAsyncsendV2Request.Msg();
			msg.setMsgtype("text");
			msg.setText(new OapiMessageCorpconversationAsyncsendV2Request.Text());
			msg.getText().setContent(info);
			request.setMsg(msg);
			String accessToken=this.getAccessToken();
			OapiMessageCorpconversationAsyncsendV2Response response = client.execute(request, accessToken);
			// Returns DingTalk's raw response body; errors reported inside it are not checked
			// here.
			return response.getBody();
		}catch (Exception e) {
			return e.getMessage();
		}
	}

	public String getApiURL() {
		String apiURL=PlatformConfig.getConfigForPlatform(platform).getString("APIURL","https://oapi.dingtalk.com/").trim();
		// Appending a trailing slash lets callers concatenate paths directly: a base ending in
		// "api" becomes "api/", then "api/gettoken".
		if(!apiURL.endsWith("/"))
			apiURL+="/";
		return apiURL;
	}
}
