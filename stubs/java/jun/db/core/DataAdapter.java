// Replacement for the jun.db library's DataAdapter: dialect helper for the connection's database (MySQL/MariaDB mapping).
package jun.db.core;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

public class DataAdapter {

	/** Generic type names of the table scripts and their MySQL/MariaDB types. */
	private static final Map<String, String> MYSQL_TYPES = new HashMap<>();
	static {
		String[][] m = { { "nvarchar", "varchar" }, { "varchar2", "varchar" }, { "nvarchar2", "varchar" },
				{ "nchar", "char" }, { "ntext", "longtext" }, { "text", "longtext" }, { "clob", "longtext" },
				{ "nclob", "longtext" }, { "number", "numeric" }, { "decimal", "numeric" }, { "integer", "int" },
				{ "int4", "int" }, { "int8", "bigint" }, { "smalldatetime", "datetime" }, { "timestamp", "datetime" },
				{ "image", "longblob" }, { "blob", "longblob" }, { "bytea", "longblob" }, { "float8", "double" } };
		for (String[] p : m)
			MYSQL_TYPES.put(p[0], p[1]);
	}

	private final String product;

	public DataAdapter(Connection con) {
		String p = "";
		try {
			p = con.getMetaData().getDatabaseProductName();
		} catch (Exception e) {
			// unknown database
		}
		product = p == null ? "" : p.toLowerCase();
	}

	public boolean isMySQL() {
		return product.contains("mysql") || product.contains("mariadb");
	}

	public boolean isOracle() {
		return product.contains("oracle");
	}

	public boolean isPostgres() {
		return product.contains("postgres");
	}

	/** The local type for a generic type name; names this dialect already knows come back in lower case. */
	public String getMappedDataType(String type) {
		if (!isMySQL() || type == null)
			return type;
		String t = type.trim().toLowerCase();
		return MYSQL_TYPES.getOrDefault(t, t);
	}

	/** The type text of an existing column in the form checkColType produces (e.g. varchar(50), numeric(18,2)). */
	public String assembleColumnType(String typeName, int precision, int scale, String redefine) {
		if (redefine != null && !redefine.trim().isEmpty())
			return redefine.trim();
		String t = typeName.toLowerCase();
		int sp = t.indexOf(' ');
		if (sp > 0)
			t = t.substring(0, sp);
		if (t.equals("decimal"))
			t = "numeric";
		if (t.equals("integer"))
			t = "int";
		if (t.endsWith("char") || t.endsWith("binary"))
			return t + "(" + precision + ")";
		if (t.equals("numeric"))
			return t + "(" + precision + "," + scale + ")";
		return t;
	}

	public String assembleAlterColumnSyntax(String table, String col, String type) {
		if (isMySQL())
			return "alter table " + table + " modify column " + col + " " + type;
		if (isPostgres())
			return "alter table " + table + " alter column " + col + " type " + type;
		if (isOracle())
			return "alter table " + table + " modify " + col + " " + type;
		return "alter table " + table + " alter column " + col + " " + type;
	}

	/** An empty value drops the default. */
	public String assembleSetColumnDefaultValueDefine(String table, String col, String value) {
		if (isOracle())
			return "alter table " + table + " modify " + col + " default " + (value.isEmpty() ? "null" : value);
		if (value == null || value.trim().isEmpty())
			return "alter table " + table + " alter column " + col + " drop default";
		return "alter table " + table + " alter column " + col + " set default " + value;
	}

	/** Column name (lower case) to its default as the database shows it; no default or NULL gives no entry. */
	public HashMap<String, String> getColumnsDefaultValueDefine(Connection con, String table) throws SQLException {
		HashMap<String, String> ret = new HashMap<>();
		try (PreparedStatement ps = con.prepareStatement("select column_name, column_default from information_schema.columns"
				+ " where table_schema = " + schema() + " and lower(table_name) = lower(?)")) {
			ps.setString(1, table);
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					String d = rs.getString(2);
					if (d != null && !d.equalsIgnoreCase("NULL"))
						ret.put(rs.getString(1).toLowerCase(), d);
				}
			}
		}
		return ret;
	}

	private String schema() {
		return isPostgres() ? "current_schema()" : "database()";
	}

	public String getColumnComment(Connection con, String table, String col) throws SQLException {
		try (PreparedStatement ps = con.prepareStatement("select column_comment from information_schema.columns"
				+ " where table_schema = " + schema() + " and lower(table_name) = lower(?) and lower(column_name) = lower(?)")) {
			ps.setString(1, table);
			ps.setString(2, col);
			try (ResultSet rs = ps.executeQuery()) {
				String c = rs.next() ? rs.getString(1) : null;
				return c == null ? "" : c;
			}
		}
	}

	/** MySQL needs the whole column definition again to change a comment; it is read from information_schema. */
	public void setCoumnComment(Connection con, String table, String col, String comment) throws SQLException {
		String literal = "'" + comment.replace("\\", "\\\\").replace("'", "''") + "'";
		String sql;
		if (isMySQL()) {
			try (PreparedStatement ps = con.prepareStatement("select column_type, is_nullable, column_default, extra"
					+ " from information_schema.columns where table_schema = database() and lower(table_name) = lower(?)"
					+ " and lower(column_name) = lower(?)")) {
				ps.setString(1, table);
				ps.setString(2, col);
				try (ResultSet rs = ps.executeQuery()) {
					if (!rs.next())
						throw new SQLException("column " + table + "." + col + " not found");
					StringBuilder sb = new StringBuilder("alter table " + table + " modify column " + col + " ");
					sb.append(rs.getString(1)).append("NO".equals(rs.getString(2)) ? " not null" : " null");
					String d = rs.getString(3);
					if (d != null)
						sb.append(" default ").append(d);
					sb.append(' ').append(rs.getString(4)).append(" comment ").append(literal);
					sql = sb.toString();
				}
			}
		} else
			sql = "comment on column " + table + "." + col + " is " + literal;
		try (Statement st = con.createStatement()) {
			st.execute(sql);
		}
	}

	/** Rewrites the SQL Server style functions the scripts use into this dialect. */
	public String toLocalSyntax(String sql) {
		if (!isMySQL() || sql == null)
			return sql;
		sql = sql.replaceAll("(?i)\\bgetdate\\s*\\(\\s*\\)", "now()");
		sql = sql.replaceAll("(?i)\\bisnull\\s*\\(", "ifnull(");
		sql = sql.replaceAll("(?i)\\blen\\s*\\(", "char_length(");
		return sql;
	}
}
