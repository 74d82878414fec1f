/*
 * Serves the file behind a share link: the raw query string is taken as a row id in app_urlshare,
 * the row is checked against its expiry date and visit limit, and the file it points to is
 * streamed back as an attachment. The row's url field is parsed for the file-server index and
 * object name, and IFileServer.download turns these into a local path. Expired or exhausted shares
 * are deleted as they are rejected.
 */
package dfs;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Date;
import java.util.LinkedHashMap;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jun.db.core.DataStore;
import jun.db.impl.DataStoreFactory;

import util.FF;
import util.URLUtil;

import webApp.App;

/**
 * 基于文件服务器之上的一个应用，文件分享
 */
@WebServlet(urlPatterns = "/share", name = "share")
public class FileShared extends HttpServlet {

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// GET and POST are handled identically.
		doPost(request, response);
	}

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
		req.setCharacterEncoding("UTF-8");
		res.setHeader("Access-Control-Allow-Origin", "*"); // 响应头设置
		res.setHeader("Access-Control-Allow-Methods", "*"); // *号表示 允许所有请求方法，包括：POST,GET,OPTIONS,DELETE 等等
		res.setHeader("Access-Control-Max-Age", "36000"); // 允许浏览器在36000秒的时间内，对于同一个Ajax跨域请求，不再发送产品预检请求，而是直接发送真实请求
		res.setHeader("Access-Control-Allow-Headers", "*"); // *，表示允许所有请求头
		res.setHeader("Access-Control-Allow-Credentials", "false"); // 不允许携带凭证

		// Every failure below ends in the outer catch, which only logs the message, so the client
		// receives an empty body rather than an error text.
		try (BufferedOutputStream bos = new BufferedOutputStream(res.getOutputStream())) {
			res.setContentType("text/html;charset = UTF-8");
			res.setCharacterEncoding("UTF-8");
			// The whole query string is the id, so share?42 gives "42"; with no query string "err"
			// is used, which then fails the digit check.
			String id = req.getQueryString();
			if (id == null) {
				id = "err";
			}
			// id 直接拼入SQL，只接受数字
			if (!id.matches("-?\\d+")) {
				throw new Exception("非法的共享地址");
			}
			DataStore ds = DataStoreFactory.newDataStore("", "select *  from app_urlshare where id=" + id);
			ds.setUpdateProperty("app_urlshare", "id", "*", "id");
			ds.retrieve();
			if (ds.getRowCount() == 0) {
				throw new Exception("非法的共享地址");
			}

			Date d1 = new Date();
			Date d2 = ds.getDate(0, "expirydate");
			int lc = ds.getInt(0, "limitcount");
			// An expired row is deleted during this request, so later requests for the same id
			// fail the row-count check instead.
			if (d2.getTime() < d1.getTime()) {
				ds.deleteRow(0);
				ds.update(true);
				throw new Exception("共享地址已过期");
			}
			// A limitcount of -1 means unlimited visits and no counting. Otherwise the new count
			// is saved before the file is looked up: with limitcount 3 and visitedcount 2 this
			// visit stores 3 and is served, and the next computes 4 > 3 and deletes the row.
			if (lc != -1) {
				int vc = ds.getInt(0, "visitedcount") + 1;
				if (vc > lc) {
					ds.deleteRow(0);
					ds.update(true);
					throw new Exception("共享地址已达访问次数上限，禁止再访问");
				}
				ds.setValue(0, "visitedcount", vc);
				ds.update(true);
			}

			// The stored url's query carries fileName, serverIndex and objectName; missing keys
			// default to a generated id as the name, server 1 and an empty object name.
			String jumpTo = ds.getString(0, "url");

			String params = URLUtil.getParameterStringOfURL(jumpTo);
			LinkedHashMap<String, String> p1 = URLUtil.splitParameter(params);
			String fileName = URLDecoder.decode(FF.getStringFromMap(p1, "fileName", DataStoreFactory.newLongID2String()),
					"utf-8");
			String tempPath = App.FileRoot + "/FileServer/temp";
			FF.MkDirs(tempPath);

			int serverIndex = FF.getIntFromMap(p1, "serverIndex", 1);

			String objectName = FF.getStringFromMap(p1, "objectName", "");
			IFileServer fs = FileServer.getInstance(serverIndex);
			if (fs == null) {
				throw new Exception("serverIndex不合法");
			}
			String fullName = fs.download(objectName);

			if (!FF.fileExists(fullName)) {
				throw new Exception("文件不存在");
			}

			String extName = "";
			// p > 0 ignores a leading dot, so a name like .profile has no extension and is sent as
			// octet-stream.
			int p = fileName.lastIndexOf(".");
			if (p > 0) {
				extName = fileName.substring(p);
			}
			String mimeType = req.getSession().getServletContext().getMimeType(extName);
			if (mimeType == null) {
				mimeType = "";
			}
			if (mimeType.isEmpty()) {
				mimeType = "APPLICATION/OCTET-STREAM";
			}

			res.setContentType(mimeType);
			// Encoding keeps non-ASCII names intact in the header; URLEncoder turns spaces into
			// '+'.
			fileName = URLEncoder.encode(fileName, "UTF-8");
			res.setHeader("Content-Disposition", "attachment; filename=\"" + fileName + "\"");
			try (BufferedInputStream bis = new BufferedInputStream(Files.newInputStream(Paths.get(fullName)))) {
				// Copies in 32 KB chunks until read returns -1 at end of file.
				int once = 32768;
				byte[] buffer = new byte[once];
				int actually = 0;
				while (true) {
					actually = bis.read(buffer);
					if (actually <= 0) {
						break;
					}
					bos.write(buffer, 0, actually);
				}
				bis.close();
				bos.flush();
				bos.close();
				FF.log("下载文件完成");
			} catch (Exception ex) {
				FF.log(FF.exceptionMessage(ex));
			}
		} catch (Exception e) {
			FF.log("下载异常：" + e.getMessage());
		}

	}

}
