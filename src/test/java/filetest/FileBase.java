/*
 * Fixture for the file-server tests. setUp runs once: it starts TestServer, makes a temp folder,
 * sets the file-root and converter properties, writes five file servers under /文件服务 in app_config,
 * reloads CacheConfig, makes the minio bucket and logs in a plain user and an admin. The helpers
 * build PNG, PDF and Office inputs, extract PDF text and issue GETs that record status, headers
 * and body.
 */
package filetest;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.json.JSONObject;

import com.itextpdf.text.Document;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfWriter;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;

import config.CacheConfig;
import config.Config;
import io.minio.MinioClient;
import testutil.TestServer;
import webApp.App;

/** File servers 1 inner, 2 path, 3 minio (s3proxy at -Ds3.url), 4 inner with scripts/encryption, 5 inner with a white list. */
class FileBase {
	static final String S3 = System.getProperty("s3.url", "http://127.0.0.1:9000");
	static String base, user, admin;
	static Path dir, pathRoot;

	static synchronized void setUp() throws Exception {
		// base is set by the first call, so later calls return at once.
		if (base != null)
			return;
		base = TestServer.start();
		dir = Files.createTempDirectory("filetest");
		pathRoot = Files.createDirectories(dir.resolve("pathroot"));
		// The value lists two roots separated by ';', the second being pathRoot.
		System.setProperty("APP_FILE_ROOT_PATHS", "/nowhere/;" + pathRoot);
		System.setProperty("CAD_CONVERTER", new File("stubs/cad-converter/cad-converter.sh").getAbsolutePath());
		server(1, "type", "inner", "inner_bucket", "ft1");
		server(2, "type", "path", "path_root", pathRoot.toString());
		server(3, "type", "minio", "minio_address", S3, "minio_bucket", "ft3",
				"minio_access_key", System.getProperty("s3.access", "s3access"),
				"minio_access_secret", System.getProperty("s3.secret", "s3secret"));
		// Server 4's scripts decide by request parameter: deny=1 makes the check fail with the
		// message denied, and wm=1 asks for a red repeated watermark.
		server(4, "inner_bucket", "ft4", "neednotlogin", "true", "enabledonserver", "true",
				"scriptcodeonserver", "param.getString('deny','')=='1' ? {success:false,message:'denied'} : {success:true}",
				"imgscriptcodeonserver", "param.getString('wm','')=='1' ? {text:'水印WM',repeat:'auto',alpha:1,color:'#ff0000'} : null",
				"fileEncryptPwd", "k1", "viewByPDFjs", "true", "pdfautoaddwatermark", "false");
		server(5, "type", "inner", "inner_bucket", "ft5", "ipwhitelist", "127.0.0.1");
		// The config is reloaded so CacheConfig serves the servers just written.
		CacheConfig.reloadConfig();
		MinioClient mc = new MinioClient(S3, System.getProperty("s3.access", "s3access"), System.getProperty("s3.secret", "s3secret"));
		if (!mc.bucketExists("ft3"))
			mc.makeBucket("ft3"); // s3proxy has no bucket policies, so the bucket is made here
		// login returns a token that get sends as the tokenid cookie.
		user = TestServer.login(new JSONObject().put("id", 7).put("name", "zhang").put("showname", "张三"));
		admin = TestServer.login(new JSONObject().put("id", 1).put("name", "admin").put("showname", "管理员").put("sysuser", 1));
	}

	static void server(int n, String... kv) {
		Config c = new Config("app_config", "").enter("/文件服务/文件服务器." + n);
		// Arguments come in key, value pairs, e.g. server(5, "type", "inner") sets type=inner
		// under 文件服务器.5.
		for (int i = 0; i < kv.length; i += 2)
			c.set(kv[i], kv[i + 1]);
	}

	static Path png(String name, int w, int h) throws Exception {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(new Color(40, 120, 200));
		g.fillRect(0, 0, w, h);
		g.dispose();
		Path p = dir.resolve(name);
		ImageIO.write(img, "png", p.toFile());
		return p;
	}

	static Path pdf(String name, String text) throws Exception {
		Path p = dir.resolve(name);
		Document d = new Document();
		PdfWriter.getInstance(d, new FileOutputStream(p.toFile()));
		d.open();
		d.add(new Paragraph(text));
		d.close();
		return p;
	}

	/** an Office file made by LibreOffice from a text file (.txt -> docx, .csv -> xlsx) */
	static Path office(String src, String text, String to) throws Exception {
		Path s = Files.writeString(dir.resolve(src), text);
		// A private LibreOffice profile under the temp folder and a headless run convert the file
		// into dir, with the tool's output going to lo.log.
		Process p = new ProcessBuilder("soffice", "-env:UserInstallation=" + dir.resolve("lo").toUri(), "--headless",
				"--convert-to", to, "--outdir", dir.toString(), s.toString()).redirectErrorStream(true)
				.redirectOutput(dir.resolve("lo.log").toFile()).start();
		p.waitFor(120, TimeUnit.SECONDS);
		// The result keeps the source name with the new extension, e.g. a.csv converted to xlsx
		// gives a.xlsx.
		return dir.resolve(src.substring(0, src.lastIndexOf('.') + 1) + to);
	}

	static String pdfText(byte[] pdf) throws Exception {
		PdfReader r = new PdfReader(pdf);
		StringBuilder sb = new StringBuilder();
		// PDF pages are numbered from 1.
		for (int i = 1; i <= r.getNumberOfPages(); i++)
			sb.append(PdfTextExtractor.getTextFromPage(r, i));
		return sb.toString();
	}

	static class Res {
		int status;
		byte[] body;
		String type, location, disposition;
		long lastModified;

		String text() {
			return new String(body, java.nio.charset.StandardCharsets.UTF_8);
		}

		BufferedImage image() throws Exception {
			return ImageIO.read(new java.io.ByteArrayInputStream(body));
		}
	}

	static Res get(String path, String token, long ifModifiedSince) throws Exception {
		// Paths that don't start with http are taken relative to base.
		HttpURLConnection c = (HttpURLConnection) new URL(path.startsWith("http") ? path : base + path).openConnection();
		// Redirects are not followed, so tests can read the status and the Location header.
		c.setInstanceFollowRedirects(false);
		if (token != null)
			c.setRequestProperty("Cookie", "tokenid=" + token);
		if (ifModifiedSince > 0)
			c.setIfModifiedSince(ifModifiedSince);
		Res r = new Res();
		r.status = c.getResponseCode();
		r.type = c.getContentType();
		r.location = c.getHeaderField("Location");
		r.disposition = c.getHeaderField("Content-Disposition");
		r.lastModified = c.getLastModified();
		// Bodies of error statuses (400 and above) come from the error stream; when there is no
		// stream, the body is an empty array.
		InputStream in = r.status < 400 ? c.getInputStream() : c.getErrorStream();
		r.body = in == null ? new byte[0] : in.readAllBytes();
		return r;
	}

	static Res get(String path, String token) throws Exception {
		return get(path, token, 0);
	}

	static String fs(int server, String objectName, String more) throws Exception {
		// The object name is URL-encoded as UTF-8, while more is appended as it is, e.g. "&x=1".
		return "/fileServer?serverIndex=" + server + "&objectName=" + java.net.URLEncoder.encode(objectName, "UTF-8") + more;
	}

	static Path fileRoot() {
		return Paths.get(App.FileRoot);
	}
}
