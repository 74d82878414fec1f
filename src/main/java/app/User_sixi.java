/*
 * Resolves a user from an access token issued by an external identity service and maps it to a
 * local app_user row. getUserFromSiXi first reuses a recent entry from the Session cache keyed by
 * the token; otherwise it POSTs to a configured URL, reads the external id (sixiId), and gets the
 * local user's encrypted JSON from the "sixiId:" cache or from cacheSiXIUser, which finds or
 * registers the local row. The token entry is then refreshed with the current time, and with login
 * binding enabled the client code is written to app_user. Both methods log, then rethrow any
 * exception.
 */
package app;

import config.CacheConfig;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Date;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import jun.db.core.DataStore;
import jun.db.impl.DataStoreFactory;

import org.json.JSONObject;

import util.DBF;
import util.FF;
import util.RPCRouter;
import util.Session;

public class User_sixi {
	// param{access_token="",userInfoURL="",lastloginclientcode=""}
	public static User getUserFromSiXi(JSONObject param) throws Exception {
		// Expects param with access_token, userInfoURL (a config key name, default "url3") and
		// lastloginclientcode.
		String access_token = param.getString("access_token", "", true);
		String userInfoURL = param.getString("userInfoURL", "url3");
		String lastloginclientcode = param.getString("lastloginclientcode", "");
		
		User.debugLog("sixi登录检测：access_token = " + access_token);
		User.debugLog("sixi登录检测：userInfoURL = " + userInfoURL);
		User.debugLog("sixi登录检测：client_code = " + lastloginclientcode);
		// Cache lifetime in seconds comes from configuration and is parsed by FF.String2Int.
		int timeoutsecond=FF.String2Int(CacheConfig.get("/登录管理/使用定制登录校验/timeoutsecond", "").trim());

		String s1 = "";
		// 首先从本地缓存中获取，
		// timeoutsecond 秒之内数据有效，超过这个时间无效，需要重新校验当前用户是否有效。
		String t= Session.getCache(access_token, "");
		if (!t.isEmpty()) {
			String[] s=t.split(";");
			long lastTime=FF.String2Long(s[0]);
			long current=System.currentTimeMillis();
			// Example: stored 1000000 ms, now 1030000 ms, gives 30 s; with a 60 s timeout the
			// cached user is reused.
			if((current-lastTime)/1000<timeoutsecond) {
				User.debugLog("直接从缓存中取sixi用户信息");
				s1 = FF.decryptString(s[1]);
				JSONObject js = new JSONObject(s1);
				// Client code comes from the caller, not the cache; portrait date is "0" and
				// password state empty.
				User user = new User(js.getInt("id", -9999), js.getString("name", "未登录"), js.getString("showname", "未登录"),
						js.getInt("sysuser", 0), js.getInt("isgroupmaster", 0), js.getInt("departmentid", 0),
						js.getInt("isarchitect", 0), js.getInt("developer", 0), js.getString("mobile", ""),
						js.getString("code", ""), lastloginclientcode, "0", js.getString("pwdmodifieddate", ""), "");
				return user;
			}else {
				// A stale entry is dropped so a fresh remote check follows.
				Session.removeCache(access_token);
			}
			
		} 
		 
		// userInfoURL only names the config entry; the real address is read from configuration.
		String url = CacheConfig.get("/登录管理/使用定制登录校验/" + userInfoURL, "");
		User.debugLog("重新获取sixi用户信息 ，url=" + url);

		HttpURLConnection huconn = null;
		BufferedReader in = null;
		StringBuilder result = new StringBuilder();

		try {
			URL u = new URL(url);
			huconn = (HttpURLConnection) u.openConnection();
			if (huconn instanceof HttpsURLConnection) {
				// 如果 huconn 是 HttpsURLConnection 类型的实例，就可以安全地将其强制转换为 HttpsURLConnection
				// 类型
				((HttpsURLConnection) huconn).setSSLSocketFactory((SSLSocketFactory) SSLSocketFactory.getDefault());
				((HttpsURLConnection) huconn).setHostnameVerifier(new CustomizedHostnameVerifier());
			}

			huconn.setDoOutput(true);
			huconn.setDoInput(true);
			huconn.setRequestMethod("POST");
			// Only the "url3" endpoint takes a "bearer " prefix; other endpoints get the raw
			// token.
			if (userInfoURL.equals("url3")) {
				huconn.setRequestProperty("Authorization", "bearer " + access_token);
				User.debugLog("设置 Authorization=bearer " + access_token);
			} else {
				huconn.setRequestProperty("Authorization", access_token);
				User.debugLog("设置 Authorization=" + access_token);
			}

			// Sends an empty POST body; the token travels only in the Authorization header.
			OutputStreamWriter out = new OutputStreamWriter(huconn.getOutputStream(), "UTF-8");
			out.write("");
			out.flush();
			out.close();
			in = new BufferedReader(new InputStreamReader(huconn.getInputStream(), "UTF-8"));
			String line;
			while ((line = in.readLine()) != null) {
				result.append(line);
			}
			JSONObject userInfo = new JSONObject(result.toString());
			String sixiId = userInfo.getString("sixiId", "");

			// The external id may be at the top level or nested under "data"; both shapes are
			// accepted.
			if (sixiId.isEmpty()) {
				userInfo = userInfo.getJSONObject("data", null);
				if (userInfo != null) {
					sixiId = userInfo.getString("sixiId", "");
				}
			}

			if (userInfo != null) {
				userInfo.put("lastloginclientcode", lastloginclientcode);
			}
			
			// No external id means the token was not accepted, so the anonymous user is returned.
			if (sixiId.isEmpty()) {
				User.debugLog("没有sixiId ,直接返回未登录");
				return User.unLoginedUser;
			}
			// sixiId 在本地必须有对应的用户，没有缓存时先对照或注册本地用户并缓存。
			String sixeId2LocalInfo = Session.getCache("sixiId:" + sixiId, "");
			// The first lookup for a given sixiId builds the local record; later ones hit the
			// cache.
			if (sixeId2LocalInfo.isEmpty()) {
				User.debugLog("本地缓存中没有找到sixiId对应的用户信息，现在缓存它");
				sixeId2LocalInfo = cacheSiXIUser(userInfo);
			}

			// Stamps the current time so the next call within timeoutsecond takes the fast path.
			Session.setCache(access_token, System.currentTimeMillis()+";"+sixeId2LocalInfo);
			s1 = FF.decryptString(sixeId2LocalInfo);
			JSONObject js = new JSONObject(s1);

			// 记录最近一次登录的客户端代码，限制单点客户端。
			
			
			if (CacheConfig.get("/登录管理/登录绑定","false").equals("true")) {
				// The database is written only when the client code differs from the cached one,
				// avoiding an update on every request.
				if (!Session.getCache("lastloginclientcode:" + sixiId, "").equals(lastloginclientcode)) {
					FF.SafeExecute("", "update app_user set  lastloginclientcode='" + lastloginclientcode.replace("'", "''") + "' , "
							+ " lastlogintime='" + FF.date2String(new Date(), "yyyy.MM.dd HH:mm:ss") + "'  "
							+ " where   id=" + js.getInt("id", -9999));
					Session.setCache("lastloginclientcode:" + sixiId, lastloginclientcode);
				}
			}

			// Built the same way as the cached path above, so both paths return identical users.
			User user = new User(js.getInt("id", -9999), js.getString("name", "未登录"), js.getString("showname", "未登录"),
					js.getInt("sysuser", 0), js.getInt("isgroupmaster", 0), js.getInt("departmentid", 0),
					js.getInt("isarchitect", 0), js.getInt("developer", 0), js.getString("mobile", ""),
					js.getString("code", ""), lastloginclientcode, "0", js.getString("pwdmodifieddate", ""), "");

			return user;
		} catch (Exception e) {
			User.debugLog("异常：" + e.getMessage() + "。<br><h3>请重新扫码登录。</h3>");
			throw e;
		} finally {
			// Closes the reader and disconnects whichever resources were opened, even after an
			// exception.
			try {
				if (in != null)
					in.close();
			} catch (IOException e) {
			}

			if (huconn != null) {
				huconn.disconnect();
			}
		}
	}

	// 将返回的用户与本地用户对照并缓存，最后返回加密后的用户信息
	public static String cacheSiXIUser(JSONObject param) throws Exception {
		// Matches the external id against app_user.code and registers a new user through the "sso"
		// RPC when no row matches. Returns the encrypted user JSON, also cached under
		// "sixiId:<id>".
		DBF dbf = DBF.getInstance();
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			con = dbf.getConnection();
			String sixiId = param.getString("sixiId", "", true);

			// Rows with a negative id are deleted before the lookup.
			FF.SafeExecute(con, "delete from app_user where id<0");
			DataStore ds = DataStoreFactory.newDataStore(con, "select * from app_user  ");
			ds.retrieve(" code='" + sixiId.replace("'", "''") + "'    ");

			if (ds.getRowCount() == 0) {
				// 找不到用户，则自动注册，并且获得userid
				User.debugLog("自动注册新用户" + sixiId);
				JSONObject regUserInfo = new JSONObject();
				regUserInfo.put("name", "");
				regUserInfo.put("code", param.getString("sixiId", "", true));
				regUserInfo.put("showname", param.getString("userName", "", true));
				regUserInfo.put("email", param.getString("email", "", true));
				regUserInfo.put("password", DataStoreFactory.newGUID());
				regUserInfo.put("mobile", param.getString("mobile", "", true));
				regUserInfo.put("freezed", 0);

				JSONObject ret = RPCRouter.dispatch("sso", "sso.Register", "register", regUserInfo, null, null, false);
				// A failed registration is only logged; the missing userid then defaults to -9999,
				// the retrieve finds nothing, and the check below throws.
				if (!ret.getBoolean("success", true)) {
					User.debugLog("注册用户失败：" + ret.getString("message", ""));
				}
				int userid = ret.getInt("userid", -9999);
				ds.retrieve("id=" + userid);
				User.debugLog(" new user info : " + ds.getJSONRow(0, true));
			}

			if (ds.getRowCount() == 0) {
				throw new Exception("自动创建用户失败");
			}

			// The raw external profile is kept under "moreinfo" beside the local columns before
			// encryption.
			JSONObject userInfo = ds.getJSON(0, false);
			userInfo.put("moreinfo", param.toString());
			userInfo.put("sixiId", sixiId);
			String s1 = userInfo.toString();
			s1 = FF.encryptString(s1);

			Session.setCache("sixiId:" + sixiId, s1);

			return s1;
		} catch (Exception e) {
			User.debugLog(FF.exceptionMessage(e));
			throw e;
		} finally {
			// Returns the pooled connection on every path, success or failure.
			dbf.releaseConnection(con);
		}
	}

}
