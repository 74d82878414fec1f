/*
 * Answers GET /healthcheck with the plain text "ok" for any request, so the endpoint only shows
 * that the web app is serving.
 */
package webApp;

import java.io.IOException;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** The health URL App registers in Eureka. */
@WebServlet(name = "healthcheck", urlPatterns = "/healthcheck")
public class HealthCheck extends HttpServlet {

	protected void doGet(HttpServletRequest req, HttpServletResponse res) throws IOException {
		res.setContentType("text/plain");
		res.getWriter().print("ok");
	}
}
