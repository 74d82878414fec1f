// Replacement for the jun.db library's Sequence: seeds named id sequences (table app_sequence) from the ids already used.
package jun.db.impl;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.slf4j.LoggerFactory;

import util.DBF;

public class Sequence {

	/** Raises the sequence name to the value of sql (e.g. select max(id) ...) if it is below it. */
	public static void InitSequence(Connection con, String name, String sql) {
		try {
			seed(con, name, sql, false);
		} catch (Exception e) {
			LoggerFactory.getLogger(Sequence.class).warn("InitSequence " + name + ": " + e.getMessage());
		}
	}

	public static void InitSequence(String dsn, String name, String sql) {
		Connection con = null;
		try {
			con = DBF.getInstance().getConnection(dsn);
			InitSequence(con, name, sql);
		} catch (Exception e) {
			LoggerFactory.getLogger(Sequence.class).warn("InitSequence " + name + ": " + e.getMessage());
		} finally {
			try {
				DBF.getInstance().releaseConnection(con);
			} catch (Exception e) {
				// nothing to release
			}
		}
	}

	/** The negative sequence (for negative ids) is lowered to the value of sql (e.g. select min(id) ...). */
	public static void InitNegativeSequence(Connection con, String name, String sql) throws SQLException {
		seed(con, name, sql, true);
	}

	private static void seed(Connection con, String name, String sql, boolean negative) throws SQLException {
		try (Statement st = con.createStatement()) {
			st.execute("create table if not exists app_sequence (name varchar(200) not null primary key,"
					+ " value bigint not null, negative bigint not null)");
		}
		long v = 0;
		try (PreparedStatement ps = con.prepareStatement(sql); ResultSet rs = ps.executeQuery()) {
			if (rs.next()) {
				BigDecimal d = rs.getBigDecimal(1);
				if (d != null)
					v = d.longValue();
			}
		}
		String col = negative ? "negative" : "value";
		Long old = null;
		try (PreparedStatement ps = con.prepareStatement("select " + col + " from app_sequence where name = ?")) {
			ps.setString(1, name);
			try (ResultSet rs = ps.executeQuery()) {
				if (rs.next())
					old = rs.getLong(1);
			}
		}
		if (old == null) {
			try (PreparedStatement ps = con.prepareStatement("insert into app_sequence (name, value, negative) values (?, ?, ?)")) {
				ps.setString(1, name);
				ps.setLong(2, negative ? 0 : Math.max(v, 0));
				ps.setLong(3, negative ? Math.min(v, 0) : 0);
				ps.executeUpdate();
			}
		} else if (negative ? v < old : v > old) {
			try (PreparedStatement ps = con.prepareStatement("update app_sequence set " + col + " = ? where name = ?")) {
				ps.setLong(1, v);
				ps.setString(2, name);
				ps.executeUpdate();
			}
		}
		if (!con.getAutoCommit())
			con.commit();
	}
}
