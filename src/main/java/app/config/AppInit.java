/*
 * Plugs the "config" service into the webApp.IApp lifecycle. registerAppMetadata starts the netty
 * RPC server and publishes its port, and getDBConfig describes a single MariaDB pool built from VM
 * properties. The other hooks do nothing.
 */
package app.config;

import java.util.HashMap;

import javax.servlet.ServletContext;

import org.json.JSONArray;
import org.json.JSONObject;

import nettyrpc.manage.NettyRPC;
import util.FF;
import webApp.IApp;

/**
 * The example service "config": its main pool comes from the settings DB_URL, DB_USER and
 * DB_PASSWORD, and it serves netty RPC on NETTY_PORT.
 */
public class AppInit implements IApp {

	public void initSomePath(ServletContext context) {
	}

	public void registerAppMetadata(HashMap<String, String> metadata) {
		int port = FF.getVMProperty("NETTY_PORT", 0);
		// NETTY_PORT defaults to 0, so without the setting (or with a negative value) no RPC
		// server starts and no port is added to the metadata.
		if (port > 0) {
			NettyRPC.startServer(port);
			metadata.put(NettyRPC.S_NETTY_RPC_PORT, "" + port);
		}
	}

	public boolean needDBPool() {
		return true;
	}

	public JSONObject getDBConfig() {
		JSONObject pool = new JSONObject().put("name", "default")
				.put("url", FF.getVMProperty("DB_URL", "jdbc:mariadb://127.0.0.1:3306/app"))
				.put("username", FF.getVMProperty("DB_USER", "app"))
				.put("password", FF.getVMProperty("DB_PASSWORD", ""))
				.put("driverClassName", "org.mariadb.jdbc.Driver")
				.put("validationQuery", "select 1");
		// The reply has success=true, a one-element dbpool array holding the pool above, and an
		// empty dbpoolmap array.
		return new JSONObject().put("success", true).put("dbpool", new JSONArray().put(pool))
				.put("dbpoolmap", new JSONArray());
	}

	public void beforeDBPoolInitOK() {
	}

	public void afterInitSystemTable() {
	}

	public void onStartup() {
	}

	public void onShutdown() {
	}

	public void onReset() {
	}

	public void dbpoolReseted(String name) {
	}

	public void app_config_changed(JSONObject msg) {
	}

	public void registMessageConsumerToZBusMQ() {
	}

	public String getHostName(boolean refresh) {
		return null;
	}

	public int getNonSecurePort() {
		return 0;
	}

	public String getVirtualHostName() {
		return "config";
	}

	public String getAppname() {
		return null;
	}
}
