// Replacement for the jun.db library's ColumnProperty: metadata of one DataStore column.
package jun.db.core;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;

public class ColumnProperty {

	/** Uniform data types: 0 text, 1 integer, 2 decimal, 3 date/time, 4 boolean, 5 binary. */
	static final int TEXT = 0, INTEGER = 1, DECIMAL = 2, DATE = 3, BOOLEAN = 4, BINARY = 5;

	final String name;
	final int sqlType;
	private final String typeName;
	private final int precision;
	private final int scale;

	ColumnProperty(ResultSetMetaData md, int i) throws SQLException {
		name = md.getColumnLabel(i);
		sqlType = md.getColumnType(i);
		typeName = md.getColumnTypeName(i).toLowerCase();
		precision = md.getPrecision(i);
		scale = md.getScale(i);
	}

	/** No redefinition of the column type is kept: the type is built from name, precision and scale. */
	public String getColumnTypeRedefine() {
		return "";
	}

	public String getDataTypeName() {
		return typeName;
	}

	public int getPrecision() {
		return precision;
	}

	public int getScale() {
		return scale;
	}

	public int getUniformDataType() {
		switch (sqlType) {
		case Types.TINYINT: case Types.SMALLINT: case Types.INTEGER: case Types.BIGINT:
			return INTEGER;
		case Types.DECIMAL: case Types.NUMERIC: case Types.FLOAT: case Types.REAL: case Types.DOUBLE:
			return DECIMAL;
		case Types.DATE: case Types.TIME: case Types.TIMESTAMP: case Types.TIME_WITH_TIMEZONE:
		case Types.TIMESTAMP_WITH_TIMEZONE:
			return DATE;
		case Types.BIT: case Types.BOOLEAN:
			return BOOLEAN;
		case Types.BINARY: case Types.VARBINARY: case Types.LONGVARBINARY: case Types.BLOB:
			return BINARY;
		default:
			return TEXT;
		}
	}
}
