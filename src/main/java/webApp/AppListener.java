package webApp;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.annotation.WebListener;

import util.FF;

/** Starts and stops the service with its host: the service name comes from the setting APP_NAME. */
@WebListener
public class AppListener implements ServletContextListener {

	public void contextInitialized(ServletContextEvent sce) {
		App.appName = FF.getVMProperty("APP_NAME", "config");
		App.getInstance().contextInitialized(sce.getServletContext());
	}

	public void contextDestroyed(ServletContextEvent sce) {
		App.getInstance().contextDestroyed(sce.getServletContext());
	}
}
