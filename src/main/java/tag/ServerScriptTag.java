/*
 * JSP body tag that passes its buffered body as script source to FF.runScript, together with the
 * id attribute and the current request and response, and prints any non-null result into the page.
 */
package tag;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyTagSupport;

import util.FF;

public class ServerScriptTag extends BodyTagSupport {

	public String id;

	public void setId(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

	/**
	 * Buffering lets doEndTag read the whole body as one string.
	 */
	public int doStartTag() throws JspException {
		return EVAL_BODY_BUFFERED;
	}

	public int doEndTag() throws JspException {
		try {
			String source = getBodyContent().getString();
			Object ret = FF.runScript(id, source, (HttpServletRequest) ((HttpServletRequest) pageContext.getRequest()),
					(HttpServletResponse) ((HttpServletResponse) pageContext.getResponse()));
			if (ret != null) {
				pageContext.getOut().print(ret.toString());
			}
		} catch (Exception e) {
			try {
				pageContext.getOut().println(e.getMessage());
			} catch (Exception ee) {
			}
		}

		return SKIP_BODY;
	}

}
