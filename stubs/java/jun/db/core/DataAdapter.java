package jun.db.core;

import java.sql.Connection;
import java.util.HashMap;

public class DataAdapter {

	public String assembleAlterColumnSyntax(String p0, String p1, String p2) {
		return null;
	}

	public String assembleColumnType(String p0, int p1, int p2, String p3) {
		return null;
	}

	public String assembleSetColumnDefaultValueDefine(String p0, String p1, String p2) {
		return null;
	}

	public String getColumnComment(Connection p0, String p1, String p2) {
		return null;
	}

	public HashMap<String,String> getColumnsDefaultValueDefine(Connection p0, String p1) {
		return null;
	}

	public String getMappedDataType(String p0) {
		return null;
	}

	public boolean isMySQL() {
		return false;
	}

	public boolean isOracle() {
		return false;
	}

	public boolean isPostgres() {
		return false;
	}

	public void setCoumnComment(Connection p0, String p1, String p2, String p3) {
		
	}

	public String toLocalSyntax(String p0) {
		return null;
	}
}
