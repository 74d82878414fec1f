/*
 * Returns an image stored as base64 text in a database row as a PNG attachment. The row is chosen
 * by the request's table and name parameters, with the table defaulting to app_document.
 */
package dfs;

import java.io.BufferedOutputStream;
import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jun.db.util.Base64Coder;

import util.FF;

@WebServlet(urlPatterns = "/imageForDoc", name = "imageForDoc")

public class ImageForDoc extends HttpServlet {
	/**
	 * The text after the last hyphen in the name parameter is read as the last-modified time; with
	 * no hyphen the whole name is parsed, and non-numeric text throws NumberFormatException.
	 */
	protected long getLastModified(HttpServletRequest req) {
		String fileName = FF.getStringFromRequest(req, "name", "");
		int p = fileName.lastIndexOf("-");
		fileName = fileName.substring(p + 1);
		return Long.valueOf(fileName);
	}

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		doPost(request, response);
	}

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {

		req.setCharacterEncoding("UTF-8");

		BufferedOutputStream bos = null;
		String table = FF.getStringFromRequest(req, "table", "app_document");
		String name = FF.getStringFromRequest(req, "name", "");

		// 表名只允许标识符字符，名称中的单引号转义
		if (!table.matches("[\\w.]+")) {
			table = "app_document";
		}
		String s = FF.getStringFromSQL("", "select value from " + table + " where name='" + name.replace("'", "''") + "'");

		// Data-URL text of the form data:image/png;base64,<payload> is cut down to the payload;
		// text without the marker is decoded as it stands.
		int p = s.indexOf("base64,");
		if (p > 0) {
			s = s.substring(p + 7);
		}
		try {

			byte[] b = Base64Coder.decode(s.toCharArray());

			bos = new BufferedOutputStream(res.getOutputStream());

			// The content type is always looked up for .png, whatever the stored image actually
			// is.
			String mimeType = req.getSession().getServletContext().getMimeType(".png");
			if (mimeType == null) {
				mimeType = "";
			}
			if (mimeType.isEmpty()) {
				mimeType = "APPLICATION/OCTET-STREAM";
			}
			res.setContentType(mimeType);

			// The raw name parameter goes into the attachment file name with .png appended.
			res.setHeader("Content-Disposition", "attachment; filename=\"" + name + ".png\"");

			bos.write(b, 0, b.length);
			bos.flush();
			bos.close();
			bos = null;

			res.setContentType("text/html; charset=UTF-8");
			res.getOutputStream().print("<img src=\"" + s + "\">");
		} finally {
			if (bos != null)
				bos.close();
		}
	}
}
