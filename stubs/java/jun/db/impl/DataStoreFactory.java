package jun.db.impl;

import java.sql.Connection;
import jun.db.core.DataAdapter;
import jun.db.core.DataStore;

public class DataStoreFactory {

	public static String charsetDetect(String p0) {
		return null;
	}

	public static DataAdapter createDataAdapter(Connection p0) {
		return null;
	}

	public static DataStore newDataStore(Connection p0, String p1) {
		return null;
	}

	public static DataStore newDataStore(String p0, String p1) {
		return null;
	}

	public static String newGUID() {
		return null;
	}

	public static String newLongID2String() {
		return null;
	}

	public static void setUidGeneratorWorkerId(int p0) {
		
	}

	public static void uidGeneratorDestroy() {
		
	}
}
