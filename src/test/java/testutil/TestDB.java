package testutil;

import com.zaxxer.hikari.HikariDataSource;

import util.DBF;
import util.FF;

/** Registers DB_URL's database as the pool "default" for tests that run without the service. */
public class TestDB {
	public static HikariDataSource ds;

	public static synchronized void register() throws Exception {
		if (ds == null) {
			ds = new HikariDataSource();
			ds.setJdbcUrl(FF.getVMProperty("DB_URL", "jdbc:mariadb://127.0.0.1:3306/app"));
			ds.setUsername(FF.getVMProperty("DB_USER", "app"));
			ds.setPassword(FF.getVMProperty("DB_PASSWORD", "app"));
			ds.setMaximumPoolSize(4);
		}
		DBF.addPool("default", ds);
	}
}
