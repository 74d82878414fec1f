/*
 * Walks app_config from the root (pid "0") down to /第三方平台/<platform>, one name per level, then
 * returns that node's children ordered by innerorder as a JSON object of name to value.
 */
package platform;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.json.JSONObject;

import util.DBF;
import util.FF;

/**
 * A platform's settings: the children of the app_config node "/第三方平台/&lt;platform&gt;" as name -> value.
 */
public class PlatformConfig {

	private static final String ROOT = "第三方平台";

	public static JSONObject getConfigForPlatform(String platform) {
		DBF dbf = DBF.getInstance();
		Connection con = null;
		try {
			con = dbf.getConnection();
			String id = "0";
			for (String name : new String[] { ROOT, platform }) {
				try (PreparedStatement ps = con.prepareStatement("select id from app_config where pid=? and name=?")) {
					ps.setString(1, id);
					ps.setString(2, name);
					try (ResultSet rs = ps.executeQuery()) {
						// A missing level ends the walk with null. If several nodes share a name
						// under one parent, the first returned row is followed.
						if (!rs.next())
							return null;
						id = rs.getString(1);
					}
				}
			}
			JSONObject ret = new JSONObject();
			try (PreparedStatement ps = con.prepareStatement("select name, value from app_config where pid=? order by innerorder")) {
				ps.setString(1, id);
				try (ResultSet rs = ps.executeQuery()) {
					while (rs.next()) {
						String v = rs.getString(2);
						// A null value becomes "", and a later child with a duplicate name
						// overwrites an earlier one.
						ret.put(rs.getString(1), v == null ? "" : v);
					}
				}
			}
			// A node with no children also gives null, the same result as a missing node or a
			// database failure.
			return ret.length() == 0 ? null : ret;
		} catch (Exception e) {
			FF.log(FF.exceptionMessage(e));
			return null;
		} finally {
			dbf.releaseConnection(con);
		}
	}
}
