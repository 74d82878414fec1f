package webApp;

import java.util.HashMap;

import javax.servlet.ServletContext;

import org.json.JSONObject;

/**
 * The service's own part of the start, loaded by App as app.&lt;appName&gt;.AppInit. null or 0
 * from a getter means "use App's default".
 */
public interface IApp {

	void initSomePath(ServletContext context);

	void registerAppMetadata(HashMap<String, String> metadata);

	boolean needDBPool();

	JSONObject getDBConfig();

	void beforeDBPoolInitOK();

	void afterInitSystemTable();

	void onStartup();

	void onShutdown();

	void onReset();

	void dbpoolReseted(String name);

	void app_config_changed(JSONObject msg);

	void registMessageConsumerToZBusMQ();

	String getHostName(boolean refresh);

	int getNonSecurePort();

	String getVirtualHostName();

	String getAppname();
}
