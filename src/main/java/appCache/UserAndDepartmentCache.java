/*
 * Serves user data from app_user and related tables. A static initializer loads every user's
 * client code into AppCache under prefix_userid2clientcode, and rebuildOneUserDetailInfoCache
 * refreshes or drops one user's entry. The other methods query on demand: corporation memberships
 * with a station, a platform openid, and a portrait download that writes a file and then stamps
 * the user row. Each method takes a connection from DBF and releases it in finally. Failures are
 * logged and swallowed, so callers get an empty or partial result rather than an exception.
 */
package appCache;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import util.AppCache;
import util.DBF;
import util.FF;
import webApp.App;

/**
 * Users' corporations, platform openids, client-code bindings (in AppCache) and portraits.
 */
public class UserAndDepartmentCache {

	/** AppCache key prefix + userid: the user's app_user.clientcode, encrypted with FF.encryptString. */
	public static String prefix_userid2clientcode = "userid2clientcode:";

	static {
		// Runs once, when the class is loaded. If the query fails partway, the entries already set
		// stay in AppCache.
		DBF dbf = DBF.getInstance();
		Connection con = null;
		try {
			con = dbf.getConnection();
			try (Statement st = con.createStatement(); ResultSet rs = st.executeQuery("select id, clientcode from app_user")) {
				while (rs.next())
					setClientCode(rs.getInt(1), rs.getString(2));
			}
		} catch (Exception e) {
			FF.log("用户客户端绑定缓存失败：" + FF.exceptionMessage(e));
		} finally {
			dbf.releaseConnection(con);
		}
	}

	private static void setClientCode(int userid, String clientcode) {
		// A null clientcode is stored as an encrypted empty string, so a user with no code still
		// has an entry; only a user absent from app_user has none.
		AppCache.setCache(prefix_userid2clientcode + userid, FF.encryptString(clientcode == null ? "" : clientcode));
	}

	/**
	 * [{id, station}]: the user's app_user.corporationid and the corporations of the user's roles;
	 * station is "manager" where one of the user's roles there has value 'manager', else "normal".
	 */
	public static String getUserCorproationInfo(int userid) {
		// Insertion order is kept: the app_user corporation comes first, then role corporations in
		// query order.
		LinkedHashMap<String, String> corps = new LinkedHashMap<String, String>();
		DBF dbf = DBF.getInstance();
		Connection con = null;
		try {
			con = dbf.getConnection();
			try (PreparedStatement ps = con.prepareStatement("select corporationid from app_user where id=?")) {
				ps.setInt(1, userid);
				try (ResultSet rs = ps.executeQuery()) {
					if (rs.next() && rs.getString(1) != null && !rs.getString(1).isEmpty())
						corps.put(rs.getString(1), "normal");
				}
			}
			// The left join yields a null value for roles with no app_role row, and such roles
			// count as "normal".
			try (PreparedStatement ps = con.prepareStatement("select ur.corporationid, r.value from app_user_role ur"
					+ " left join app_role r on r.id=ur.roleid where ur.userid=?")) {
				ps.setInt(1, userid);
				try (ResultSet rs = ps.executeQuery()) {
					while (rs.next()) {
						String corp = rs.getString(1);
						if (corp == null || corp.isEmpty())
							continue;
						// "manager" always overwrites, while putIfAbsent keeps "normal" from
						// downgrading it. Example: corporationid A with roles (A, manager), (B,
						// clerk) and (B, manager) gives [{A, manager}, {B, manager}].
						if ("manager".equals(rs.getString(2)))
							corps.put(corp, "manager");
						else
							corps.putIfAbsent(corp, "normal");
					}
				}
			}
		} catch (Exception e) {
			FF.log(FF.exceptionMessage(e));
		} finally {
			dbf.releaseConnection(con);
		}
		// Also reached after a failure, so corporations gathered before the exception are still
		// returned.
		JSONArray ret = new JSONArray();
		for (String corp : corps.keySet())
			ret.put(new JSONObject().put("id", corp).put("station", corps.get(corp)));
		return ret.toString();
	}

	/** The openid of the user in app_user_map for the platform and its type (dd, qywx, wx); "" when none. */
	public static String getUserOpenIdInPlatform(String platform, String type, int userid) {
		DBF dbf = DBF.getInstance();
		Connection con = null;
		try {
			con = dbf.getConnection();
			try (PreparedStatement ps = con
					.prepareStatement("select openid from app_user_map where platform=? and type=? and userid=?")) {
				ps.setString(1, platform);
				ps.setString(2, type);
				ps.setInt(3, userid);
				try (ResultSet rs = ps.executeQuery()) {
					// When several rows match, only the first is used.
					String openid = rs.next() ? rs.getString(1) : null;
					return openid == null ? "" : openid;
				}
			}
		} catch (Exception e) {
			FF.log(FF.exceptionMessage(e));
			return "";
		} finally {
			dbf.releaseConnection(con);
		}
	}

	public static void rebuildOneUserDetailInfoCache(int userid) {
		DBF dbf = DBF.getInstance();
		Connection con = null;
		try {
			con = dbf.getConnection();
			try (PreparedStatement ps = con.prepareStatement("select clientcode from app_user where id=?")) {
				ps.setInt(1, userid);
				try (ResultSet rs = ps.executeQuery()) {
					// A user who no longer exists loses the cache entry instead of keeping a stale
					// one.
					if (rs.next())
						setClientCode(userid, rs.getString(1));
					else
						AppCache.removeCache(prefix_userid2clientcode + userid);
				}
			}
		} catch (Exception e) {
			FF.log(FF.exceptionMessage(e));
		} finally {
			dbf.releaseConnection(con);
		}
	}

	/** The portrait file of a user. */
	private static String portraitFile(int userid) {
		return App.FileRoot + "/portrait/" + userid + ".jpg";
	}

	/** Fetches the image at url into FileRoot/portrait/&lt;userid&gt;.jpg and stamps app_user.portraitlastupdate. */
	public static void syncWXPortrait(String url, int userid) {
		// Only negative ids are rejected, so userid 0 is processed.
		if (url == null || url.trim().isEmpty() || userid < 0)
			return;
		DBF dbf = DBF.getInstance();
		Connection con = null;
		HttpURLConnection http = null;
		try {
			http = (HttpURLConnection) new URL(url.trim()).openConnection();
			http.setConnectTimeout(10000);
			http.setReadTimeout(30000);
			if (http.getResponseCode() != 200)
				throw new Exception(url + " : HTTP " + http.getResponseCode());
			File file = new File(portraitFile(userid));
			file.getParentFile().mkdirs();
			// The image is written to a ".tmp" sibling and then moved into place, so the portrait
			// path never holds a half-written download.
			File temp = new File(file.getPath() + ".tmp");
			try (InputStream in = http.getInputStream()) {
				Files.copy(in, temp.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
			Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);

			// The connection is taken only after the file is in place, so portraitlastupdate
			// changes only when the download succeeded.
			con = dbf.getConnection();
			try (PreparedStatement ps = con.prepareStatement("update app_user set portraitlastupdate=? where id=?")) {
				// The stamp is the current epoch milliseconds, stored as a string.
				ps.setString(1, String.valueOf(System.currentTimeMillis()));
				ps.setInt(2, userid);
				ps.executeUpdate();
			}
		} catch (Exception e) {
			FF.log("同步头像失败：" + FF.exceptionMessage(e));
		} finally {
			if (http != null)
				http.disconnect();
			dbf.releaseConnection(con);
		}
	}
}
