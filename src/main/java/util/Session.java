/*
 * Reads, writes and removes session values in the shared AppCache under the session key prefix,
 * and checks a user's architect flag in app_user.
 */
package util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import cache.CacheBuckeyConst;

/**
 * Session values, kept in the AppCache store under CacheBuckeyConst.PREFIX_SESSION.
 */
public class Session {

	public static String getCache(String key, String defaultValue) {
		return AppCache.cache.get(CacheBuckeyConst.PREFIX_SESSION + key, defaultValue);
	}

	public static boolean isArchitect(int userid) {
		DBF dbf = DBF.getInstance();
		Connection con = null;
		try {
			con = dbf.getConnection();
			try (PreparedStatement ps = con.prepareStatement("select isarchitect from app_user where id=?")) {
				ps.setInt(1, userid);
				try (ResultSet rs = ps.executeQuery()) {
					// True only when a row exists and isarchitect is 1; a missing user gives
					// false, and any error is logged and also gives false.
					return rs.next() && rs.getInt(1) == 1;
				}
			}
		} catch (Exception e) {
			FF.log(FF.exceptionMessage(e));
			return false;
		} finally {
			dbf.releaseConnection(con);
		}
	}

	public static void removeCache(String key) {
		AppCache.cache.remove(CacheBuckeyConst.PREFIX_SESSION + key);
	}

	public static void setCache(String key, String value) {
		AppCache.cache.put(CacheBuckeyConst.PREFIX_SESSION + key, value);
	}
}
