package stubs;

import io.zbus.mq.MqServer;
import io.zbus.mq.MqServerConfig;

/**
 * Launcher for the real zbus server (io.zbus.mq.MqServer from the zbus jar) on 127.0.0.1, registered in
 * Eureka as service "zbus" so that FF.getZBusNameServer finds it.
 * Usage: ZbusLauncher &lt;port&gt; [eurekaUrl] [diskDir]
 */
public class ZbusLauncher {

	public static void main(String[] args) throws Exception {
		start(Integer.parseInt(args[0]), args.length > 1 ? args[1] : "http://127.0.0.1:8761/eureka/",
				args.length > 2 ? args[2] : System.getProperty("java.io.tmpdir") + "/zbus-" + args[0]);
	}

	public static MqServer start(int port, String eurekaUrl, String diskDir) throws Exception {
		MqServerConfig config = new MqServerConfig("127.0.0.1", port);
		config.setMqDiskDir(diskDir);
		MqServer server = new MqServer(config);
		server.start();
		EurekaRegistration.register(eurekaUrl, "zbus", "127.0.0.1", port, null);
		System.out.println("zbus on 127.0.0.1:" + port);
		return server;
	}
}
