/*
 * Replaces the running logback configuration with the file WEB-INF/logback.xml, exposing the app
 * name as a context property.
 */
package webApp;

import java.io.File;

import org.slf4j.LoggerFactory;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.joran.JoranConfigurator;

/** Configures logback from WEB-INF/logback.xml under the app root; the file may use ${appName}. */
public class LogBackConfigLoader {

	public void load(String appRoot, String appName) {
		File f = new File(appRoot, "WEB-INF/logback.xml");
		// When there is no file, the current logging setup stays in place.
		if (!f.exists()) {
			return;
		}
		LoggerContext lc = (LoggerContext) LoggerFactory.getILoggerFactory();
		try {
			JoranConfigurator configurator = new JoranConfigurator();
			configurator.setContext(lc);
			lc.reset();
			// The property is put after reset so that it is present while the file is parsed.
			lc.putProperty("appName", appName);
			configurator.doConfigure(f);
		} catch (Exception e) {
			System.out.println("logback 配置失败：" + e.getMessage());
		}
	}
}
