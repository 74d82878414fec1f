/*
 * Exercises the file jobs end to end on top of the shared setup in FileBase. Files go through the
 * storage backends picked by index with UploadFile.getInstance, and come back through HTTP
 * requests built by the get and fs helpers, either as the logged-in user or with no login. Share
 * links and stored images are seeded with direct SQL inserts, and the watermark and stamp
 * utilities are called directly. The timestamp t keeps every object name, folder and id unique per
 * run, and setUp must run once before any test.
 */
package filetest;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import dfs.DowneloadAndDelete;
import dfs.IFileServer;
import dfs.UploadFile;
import gdi.ImageWaterMark;
import jun.db.util.Base32Coder;
import util.FF;
import util.IMG_addstamp;
import util.PdfWaterMark;
import webApp.App;

/** The file jobs: storage backends, /fileServer actions, /share, /deleteAfterDownloaded, /imageForDoc, watermarks. */
class FileJobsTest extends FileBase {
	/**
	 * Millisecond timestamp as text; added to object names, folders and row ids so that repeated
	 * runs against the same storage and database don't collide.
	 */
	static String t = "" + System.currentTimeMillis();

	@BeforeAll
	static void up() throws Exception {
		setUp();
	}

	/**
	 * Opens a new JDBC connection from the DB_URL, DB_USER and DB_PASSWORD system properties on
	 * every call. It binds the varargs to parameters 1..n in order and runs a single update.
	 * Try-with-resources closes the statement and connection even when the update throws.
	 */
	static void sql(String sql, Object... v) throws Exception {
		try (Connection c = DriverManager.getConnection(System.getProperty("DB_URL"), System.getProperty("DB_USER"),
				System.getProperty("DB_PASSWORD")); PreparedStatement ps = c.prepareStatement(sql)) {
			for (int i = 0; i < v.length; i++)
				ps.setObject(i + 1, v[i]);
			ps.executeUpdate();
		}
	}

	@Test
	void storageThroughEachBackend() throws Exception {
		Path a = png("a" + t + ".png", 80, 60);
		// Servers 1 to 3 run the same upload, list, download and delete cycle; mkdir and rename
		// are checked only for servers 1 and 2.
		for (int n = 1; n <= 3; n++) {
			IFileServer f = UploadFile.getInstance(n);
			// o1 is the name the second upload of o is expected to get, with "-1" before the
			// extension: job1-<t>/a<t>.png becomes job1-<t>/a<t>-1.png.
			String d = "job" + n + "-" + t, o = d + "/a" + t + ".png", o1 = d + "/a" + t + "-1.png";
			assertTrue(f.upload(o, "图.png", a.toString()).getBoolean("success"), "server " + n);
			// A second upload to an existing name must report the renamed object in "objectname"
			// instead of replacing the first.
			JSONObject second = f.upload(o, "", a.toString());
			assertEquals(o1, second.getString("objectname", ""), "never overwrites");
			assertTrue(second.getString("url", "").contains("serverIndex=" + n));
			assertArrayEquals(Files.readAllBytes(a), Files.readAllBytes(Paths.get(f.download(o))));
			// Both uploads must be listed in d, the original and the "-1" copy.
			assertEquals(2, f.getFileList(d).length());
			if (n < 3) {
				// mkdir and rename report success with an empty string.
				assertEquals("", f.mkdir(d, "sub"));
				assertEquals("", f.rename(o1, "b.png"));
				assertTrue(f.objectExists(d + "/b.png") && !f.objectExists(o1));
				JSONArray list = f.getFileList(d);
				// The new folder must come at index 0 of the listing, ahead of the two files.
				assertEquals("sub", list.getJSONObject(0).getString("name", ""));
				assertTrue(list.getJSONObject(0).getBoolean("isDir"));
				// Points o1 at the renamed file so the delete below removes it; for server 3 o1
				// keeps the "-1" name.
				o1 = d + "/b.png";
			}
			assertTrue(f.delete(o1));
			assertFalse(f.objectExists(o1));
		}
		// Server 2 keeps each object as a file under pathRoot at the same relative path.
		assertTrue(Files.exists(pathRoot.resolve("job2-" + t + "/a" + t + ".png")), "path server writes under path_root");
	}

	@Test
	void fileServerDownloadViewAndWatermarks() throws Exception {
		Path a = png("v" + t + ".png", 200, 150);
		byte[] plain = Files.readAllBytes(a);
		UploadFile.getInstance(1).upload("v/v" + t + ".png", "", a.toString());
		// The download action must return the stored bytes unchanged, with an attachment
		// disposition and a PNG content type.
		Res r = get(fs(1, "v/v" + t + ".png", "&fileName=v.png&action=download"), user);
		assertArrayEquals(plain, r.body);
		assertTrue(r.type.startsWith("image/png"), r.type);
		assertTrue(r.disposition.startsWith("attachment"));

		// Forcing the watermark on view must keep the width at 200. It must change more than 30
		// pixels in the 100x20 box at x 100..199, y 130..149, and none in the top half.
		r = get(fs(1, "v/v" + t + ".png", "&fileName=v.png&action=view&imageForceWatermark=true"), user);
		BufferedImage img = r.image();
		assertEquals(200, img.getWidth());
		assertTrue(changed(img, 100, 130, 100, 20) > 30, "stamp at the bottom right");
		assertEquals(0, changed(img, 0, 0, 200, 100));

		// Server 4 returns the image untouched on view, and watermarks it only when wm=1 is
		// passed; then more than 50 strongly red pixels must appear.
		UploadFile.getInstance(4).upload("v/v" + t + ".png", "", a.toString());
		assertArrayEquals(plain, get(fs(4, "v/v" + t + ".png", "&fileName=v.png&action=view"), user).body);
		img = get(fs(4, "v/v" + t + ".png", "&fileName=v.png&action=view&wm=1"), user).image();
		assertTrue(countRed(img) > 50, "watermark from the image script");

		UploadFile.getInstance(1).upload("v/p" + t + ".pdf", "", pdf("p.pdf", "original text").toString());
		r = get(fs(1, "v/p" + t + ".pdf", "&fileName=p.pdf&action=view"), user);
		assertTrue(r.type.startsWith("application/pdf"), r.type);
		// The watermark date is compared on its first seven characters only, so time passing
		// during the request does not break the match.
		String text = pdfText(r.body);
		assertTrue(text.contains("original text") && text.contains("张三 " + FF.get_yyyyMMdd_HHmm_FormatedDate(new java.util.Date()).substring(0, 7)),
				"PDF watermark with the user's name and time: " + text);

		Files.writeString(dir.resolve("once.txt"), "once");
		// The "deleteafterdownloaded" marker in the object name is what the test expects to make
		// the server remove the file after one download.
		String once = "v/x-deleteafterdownloaded-" + t + ".txt";
		UploadFile.getInstance(1).upload(once, "", dir.resolve("once.txt").toString());
		assertEquals("once", get(fs(1, once, "&fileName=once.txt&action=download"), user).text());
		// Polls up to 50 times at 100 ms (about 5 s), because the removal happens only after the
		// body is sent.
		for (int i = 0; i < 50 && UploadFile.getInstance(1).objectExists(once); i++)
			Thread.sleep(100); // deleted after the response is sent
		assertFalse(UploadFile.getInstance(1).objectExists(once), "one-time file deleted");

		// An anonymous view on server 4 must still succeed and report a Last-Modified time.
		Res lm = get(fs(4, "v/v" + t + ".png", "&fileName=v.png&action=view"), null);
		assertTrue(lm.lastModified > 0, "cacheable without login");
		// Asking again with a time one second after that Last-Modified must give 304 Not Modified.
		assertEquals(304, get(fs(4, "v/v" + t + ".png", "&fileName=v.png&action=view"), null, lm.lastModified + 1000).status);
	}

	/** pixels in the area that are no longer the test images' blue (40,120,200) */
	static int changed(BufferedImage img, int x0, int y0, int w, int h) {
		// Counts pixels whose blue channel (the low 8 bits of the ARGB value) differs from 200 by
		// more than 60. An untouched pixel (blue 200) gives 0 and black text (blue 0) counts, but
		// white (blue 255) differs by only 55 and is not counted.
		int n = 0;
		for (int x = x0; x < x0 + w; x++)
			for (int y = y0; y < y0 + h; y++)
				n += Math.abs((img.getRGB(x, y) & 255) - 200) > 60 ? 1 : 0;
		return n;
	}

	/**
	 * Counts pixels with red above 200 and green below 80, ignoring blue. Pure #ff0000 counts; the
	 * test images' blue (40,120,200) never does, because its red is only 40.
	 */
	static int countRed(BufferedImage img) {
		int n = 0;
		for (int x = 0; x < img.getWidth(); x++)
			for (int y = 0; y < img.getHeight(); y++) {
				int c = img.getRGB(x, y);
				n += ((c >> 16) & 255) > 200 && ((c >> 8) & 255) < 80 ? 1 : 0;
			}
		return n;
	}

	@Test
	void officeAndCadViews() throws Exception {
		// Office files go to server 3; viewing them is expected to return a PDF conversion.
		IFileServer f = UploadFile.getInstance(3);
		f.upload("o/d" + t + ".docx", "", office("d.txt", "hello docx", "docx").toString());
		f.upload("o/s" + t + ".xlsx", "", office("s.csv", "cell42,7", "xlsx").toString());
		Res r = get(fs(3, "o/d" + t + ".docx", "&fileName=d.docx&action=view"), user);
		assertTrue(r.type.startsWith("application/pdf"), r.type);
		// The converted file is named after the original with ".pdf" appended.
		assertTrue(r.disposition.contains("d.docx.pdf"));
		assertTrue(pdfText(r.body).contains("hello docx"));
		assertTrue(pdfText(get(fs(3, "o/s" + t + ".xlsx", "&fileName=s.xlsx&action=view"), user).body).contains("cell42"));

		// The file holds only a six-byte header, enough for the server to treat it as a drawing.
		Files.write(dir.resolve("plan.dwg"), new byte[] { 'A', 'C', '1', '0', '3', '2' });
		UploadFile.getInstance(1).upload("o/plan" + t + ".dwg", "", dir.resolve("plan.dwg").toString());
		// Viewing a .dwg on server 1 must redirect (302) to /viewSVG, with the real target
		// Base32-encoded after "url=".
		r = get(fs(1, "o/plan" + t + ".dwg", "&fileName=plan.dwg&action=view"), user);
		assertEquals(302, r.status);
		assertTrue(r.location.startsWith(base + "/viewSVG?url="));
		// Decodes everything after "url=" back to the UTF-8 target address, which must ask for the
		// raw viewer.
		String target = new String(Base32Coder.decode(r.location.substring(r.location.indexOf("url=") + 4)), StandardCharsets.UTF_8);
		assertTrue(target.endsWith("&viewer=raw"));
		r = get(target, user);
		assertTrue(r.type.startsWith("image/svg+xml"), r.type);
		assertTrue(r.text().contains("<svg") && r.text().contains("plan" + t + ".dwg"));
		// Adding viewas=pdf to the same target must return a PDF instead of SVG.
		r = get(target + "&viewas=pdf", user);
		assertTrue(pdfText(r.body).contains("CAD stand-in"));

		UploadFile.getInstance(4).upload("o/p" + t + ".pdf", "", pdf("p4.pdf", "four").toString());
		// On server 4 a PDF view redirects to the pdf.js viewer instead of streaming the file.
		r = get(fs(4, "o/p" + t + ".pdf", "&fileName=p.pdf&action=view"), user);
		assertTrue(r.location.startsWith(base + "/pdf.js/web/viewPDF?url="), "viewByPDFjs");
		// Both viewer pages, including /viewSVG with the arbitrary url value ABC, must redirect
		// once more and then serve an HTML page containing base32Decode.
		for (String page : new String[] { r.location, base + "/viewSVG?url=ABC" }) {
			Res p = get(page, user);
			assertEquals(302, p.status);
			p = get(p.location, user);
			assertEquals(200, p.status);
			assertTrue(p.type.startsWith("text/html") && p.text().contains("base32Decode"));
		}
	}

	@Test
	void shareLinkServedThenRefused() throws Exception {
		Files.writeString(dir.resolve("s.txt"), "shared");
		UploadFile.getInstance(1).upload("s/s" + t + ".txt", "", dir.resolve("s.txt").toString());
		// Takes the id from the current milliseconds modulo 1,000,000,000 so it stays under nine
		// digits and differs between runs; id2 is the next number.
		long id = System.currentTimeMillis() % 1000000000L, id2 = id + 1;
		String url = "fileServer?serverIndex=1&objectName=s/s" + t + ".txt&fileName=s.txt";
		// The first link expires in one hour (3,600,000 ms) with a visit limit of 1 and no visits
		// yet, so exactly one visit may be served.
		sql("insert into app_urlshare(id,url,expirydate,limitcount,visitedcount) values(?,?,?,?,?)", id, url,
				new Timestamp(System.currentTimeMillis() + 3600000), 1, 0);
		// The second link expired one second ago, with a limit of -1.
		sql("insert into app_urlshare(id,url,expirydate,limitcount,visitedcount) values(?,?,?,?,?)", id2, url,
				new Timestamp(System.currentTimeMillis() - 1000), -1, 0);
		Res r = get("/share?" + id, null);
		assertEquals("shared", r.text());
		assertTrue(r.disposition.contains("s.txt"));
		// The second visit to id goes past its limit of 1 and must get an empty body.
		assertEquals("", get("/share?" + id, null).text(), "visit limit reached");
		assertEquals("", get("/share?" + id2, null).text(), "expired");
		// Visiting the expired link must also remove its row from app_urlshare.
		assertEquals("", FF.getStringFromSQL("", "select id from app_urlshare where id=" + id2), "expired link deleted");
	}

	@Test
	void deleteAfterDownloadedOnlyInsideTheTempFolder() throws Exception {
		// Only files inside this temp folder under App.FileRoot may be served and removed by
		// /deleteAfterDownloaded.
		String tmp = App.FileRoot + "/FileServer/autoDeleteAfterOneHour/";
		FF.MkDirs(tmp);
		Path in = Files.writeString(Paths.get(tmp + "dl" + t + ".txt"), "one hour");
		Path out = Files.writeString(dir.resolve("keep.txt"), "keep");
		String pwd = DowneloadAndDelete.pwd;
		// Both the download name and the source path travel encrypted with DowneloadAndDelete.pwd;
		// the file inside the temp folder is returned and then removed.
		Res r = get("/deleteAfterDownloaded?filename=" + FF.encryptString("r.txt", pwd) + "&sourcename="
				+ FF.encryptString(in.toString(), pwd), null);
		assertEquals("one hour", r.text());
		assertFalse(Files.exists(in));
		// Two refused sources: an absolute path outside the temp folder, and a path that starts
		// inside it but climbs out with ../../. Both must give an empty body, and keep.txt must
		// survive.
		for (String s : new String[] { out.toString(), tmp + "../../" + dir.relativize(out) }) {
			r = get("/deleteAfterDownloaded?filename=" + FF.encryptString("k.txt", pwd) + "&sourcename=" + FF.encryptString(s, pwd), null);
			assertEquals("", r.text());
		}
		assertTrue(Files.exists(out));
	}

	@Test
	void imageForDocServesTheStoredPng() throws Exception {
		byte[] png = Files.readAllBytes(png("doc.png", 20, 10));
		String name = "logo-" + t;
		// The value is stored as a data URL; the endpoint must return the decoded PNG bytes with
		// an image/png type.
		sql("insert into app_document(id,name,value) values(?,?,?)", "d" + t, name,
				"data:image/png;base64," + Base64.getEncoder().encodeToString(png));
		Res r = get("/imageForDoc?name=" + name, null);
		assertTrue(r.type.startsWith("image/png"), r.type);
		assertArrayEquals(png, r.body);
	}

	@Test
	void watermarksAndStamp() throws Exception {
		Path src = png("w.png", 300, 200), dst = dir.resolve("w-out.png");
		// Box at left 10, top 10, width 50% (150 px of the 300 px image) and height 40, in opaque
		// red at font size 30.
		JSONObject once = new JSONObject().put("text", "ABC水印").put("left", "10").put("top", "10").put("width", "50%")
				.put("height", "40").put("color", "#ff0000").put("alpha", 1).put("fontSize", 30);
		assertTrue(ImageWaterMark.addWaterMark(src.toString(), dst.toString(), new JSONArray().put(once)));
		BufferedImage img = javax.imageio.ImageIO.read(dst.toFile());
		// The red must fall inside that 150x40 box, and nothing red may appear from y 60 to the
		// bottom.
		assertTrue(countRed(img.getSubimage(10, 10, 150, 40)) > 30);
		assertEquals(0, countRed(img.getSubimage(0, 60, 300, 140)), "only inside the rectangle");

		JSONObject repeat = new JSONObject().put("text", "REPEAT").put("repeat", "AUTO").put("color", "#ff0000").put("alpha", 1);
		// The array is applied in order: first the tiled "AUTO" text, then the boxed one. More
		// than 100 red pixels must show in the lower area the boxed mark never reaches.
		assertTrue(ImageWaterMark.addWaterMark(src.toString(), dst.toString(), new JSONArray().put(repeat).put(once)));
		assertTrue(countRed(javax.imageio.ImageIO.read(dst.toFile()).getSubimage(0, 60, 300, 140)) > 100, "tiled over the image");

		Path small = png("small.png", 40, 40), none = dir.resolve("none.png");
		// Applying the same box to a 40x40 image returns false, and a repeat with empty text
		// returns false as well. Neither call may create the output file.
		assertFalse(ImageWaterMark.addWaterMarkOnce(small.toString(), none.toString(), once));
		assertFalse(ImageWaterMark.addWaterMarkRepeat(src.toString(), none.toString(), new JSONObject().put("text", "")));
		assertFalse(Files.exists(none));

		// createImage returns the path of the image it writes; here it must be 100 px wide, as
		// requested.
		String made = ImageWaterMark.createImage("章", dir.toString(), "Dialog", 20, 1f, 100, 45);
		assertEquals(100, javax.imageio.ImageIO.read(new java.io.File(made)).getWidth());

		Path pdfOut = dir.resolve("wm.pdf");
		// The watermark text, CJK characters included, must be extractable from the written PDF.
		PdfWaterMark.addWaterMark(pdf("in.pdf", "body").toString(), pdfOut.toString(), 0, "机密 secret 2");
		String wm = pdfText(Files.readAllBytes(pdfOut));
		assertTrue(wm.contains("机密 secret 2"), wm);

		Path jpg = dir.resolve("stamp.jpg");
		// The stamp is written as a JPEG of the same 300 px width, with the text in the 150x30 box
		// at the bottom right (x 150..299, y 170..199).
		IMG_addstamp.addStamp(src.toString(), "STAMP 张三", dir.toString(), jpg.toString());
		BufferedImage st = javax.imageio.ImageIO.read(jpg.toFile());
		assertEquals(300, st.getWidth());
		assertTrue(changed(st, 150, 170, 150, 30) > 50, "text in the bottom right corner");
	}
}
