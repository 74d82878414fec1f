/*
 * JSP body tag that turns its buffered body, a service name, into a root-relative URL: "log"
 * prints "/log", while "app" prints "/".
 */
package tag;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyTagSupport;

public class HomeURLTag extends BodyTagSupport {

	public int doStartTag() throws JspException {
		return EVAL_BODY_BUFFERED;
	}

	public int doEndTag() throws JspException {
		try {
			String service=getBodyContent().getString();			
			String url="/"+service;
			if(service.equals("app")) {
				url="/";
			}
			pageContext.getOut().print(url);
		} catch (Exception e) {
			// Errors are printed into the page instead of being thrown.
			try {
				pageContext.getOut().println(e.getMessage());
			} catch (Exception ee) {
			}
		}

		return SKIP_BODY;
	}

}
