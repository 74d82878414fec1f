package jun.db.core;


public class ColumnProperty {

	public String getColumnTypeRedefine() {
		return null;
	}

	public String getDataTypeName() {
		return null;
	}

	public int getPrecision() {
		return 0;
	}

	public int getScale() {
		return 0;
	}

	public int getUniformDataType() {
		return 0;
	}
}
