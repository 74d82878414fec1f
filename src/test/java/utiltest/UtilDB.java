package utiltest;

import com.zaxxer.hikari.HikariDataSource;

import util.DBF;
import util.FF;

/** Registers database app_b (or DB_URL's database) as the pool "default" for these tests. */
class UtilDB {
	static HikariDataSource ds;

	static synchronized void register() throws Exception {
		if (ds == null) {
			ds = new HikariDataSource();
			ds.setJdbcUrl(FF.getVMProperty("DB_URL", "jdbc:mariadb://127.0.0.1:3306/app_b"));
			ds.setUsername(FF.getVMProperty("DB_USER", "app"));
			ds.setPassword(FF.getVMProperty("DB_PASSWORD", "app"));
			ds.setMaximumPoolSize(4);
		}
		DBF.addPool("default", ds);
	}
}
