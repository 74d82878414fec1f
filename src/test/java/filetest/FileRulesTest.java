/*
 * Checks who the fileServer endpoint lets fetch a file, which server indexes exist, where the path
 * server writes, and the encrypted file format. The BeforeAll step uploads one 70x70 PNG to
 * servers 1, 4 and 5 under r/, and a second copy to server 1 under 网盘根目录/li/. Each test then
 * downloads these objects as the user, the admin or no login.
 */
package filetest;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import dfs.FileCryptoUtil;
import dfs.FileServer;
import dfs.PathFileServer;
import dfs.UploadFile;
import webApp.App;

/** Who may fetch a file, which servers exist, where the path server writes, and the encrypted file format. */
class FileRulesTest extends FileBase {
	static String t = "r" + System.currentTimeMillis();
	/**
	 * Bytes of the uploaded PNG, compared with every successful download.
	 */
	static byte[] png;

	@BeforeAll
	static void up() throws Exception {
		setUp();
		Path a = png(t + ".png", 70, 70);
		png = Files.readAllBytes(a);
		for (int n : new int[] { 1, 4, 5 })
			UploadFile.getInstance(n).upload("r/" + t + ".png", "", a.toString());
		UploadFile.getInstance(1).upload("网盘根目录/li/" + t + ".png", "", a.toString());
	}

	@Test
	void refusedPathsAndUsers() throws Exception {
		String o = "r/" + t + ".png";
		// A name with a "../" segment is refused with fixed text, even for a logged-in user.
		assertEquals("禁止访问", get(fs(1, "r/../r/" + t + ".png", "&action=download"), user).text());
		// Without a login, and with no valid sign, the download gets ERR_MUST_LOGIN instead of the
		// file.
		assertEquals(FileServer.ERR_MUST_LOGIN, get(fs(1, o, "&action=download"), null).text());
		assertEquals(FileServer.ERR_MUST_LOGIN, get(fs(1, o, "&action=download&sign=forged"), null).text(), "a forged sign");
		String disk = "网盘根目录/li/" + t + ".png";
		// A non-admin user is refused a file under 网盘根目录/li/, while the admin gets the bytes.
		assertTrue(get(fs(1, disk, "&action=download"), user).text().startsWith("禁止访问他人网盘"));
		assertArrayEquals(png, get(fs(1, disk, "&action=download"), admin).body, "an administrator may");
		// On server 4, deny=1 makes its permit script answer "denied" whether or not anyone is
		// logged in; without it an anonymous download succeeds.
		assertEquals("denied", get(fs(4, o, "&action=download&deny=1"), user).text(), "script permit");
		assertEquals("denied", get(fs(4, o, "&action=download&deny=1"), null).text(), "script permit without login");
		assertArrayEquals(png, get(fs(4, o, "&action=download"), null).body);
	}

	@Test
	void whiteListLetsStrangersIn() throws Exception {
		// Server 5 serves the file to a request with no login at all.
		assertArrayEquals(png, get(fs(5, "r/" + t + ".png", "&action=download"), null).body);
	}

	@Test
	void serversByConfigAndPathRoots() throws Exception {
		// An index with no configuration gives null from both UploadFile and FileServer.
		assertNull(UploadFile.getInstance(99), "not configured");
		assertNull(FileServer.getInstance(99));
		assertEquals("autoDeleteAfterOneHour", UploadFile.getInstance(0).getBucketName());
		assertEquals(pathRoot + "/", ((PathFileServer) UploadFile.getInstance(2)).getAPPFileRoot());
		String paths = System.getProperty("APP_FILE_ROOT_PATHS");
		// When APP_FILE_ROOT_PATHS does not list the configured root, server 2 falls back to
		// App.FileRoot + "/temp/". The finally block restores the property for later tests.
		try {
			System.setProperty("APP_FILE_ROOT_PATHS", "/nowhere/");
			assertEquals(App.FileRoot + "/temp/", ((PathFileServer) UploadFile.getInstance(2)).getAPPFileRoot(), "unlisted root");
		} finally {
			System.setProperty("APP_FILE_ROOT_PATHS", paths);
		}
	}

	/**
	 * Builds the encrypted layout: the 8-byte ASCII header FCRYPT01, a random 16-byte IV, then
	 * AES-CBC ciphertext with PKCS5 padding. The AES key is the 32-byte SHA-256 of the password's
	 * UTF-8 bytes. For a 100-byte input the ciphertext is padded to 112 bytes, giving 8 + 16 + 112
	 * = 136 bytes.
	 */
	static byte[] encrypt(byte[] plain, String key) throws Exception {
		byte[] iv = new byte[16];
		new java.security.SecureRandom().nextBytes(iv);
		Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
		c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8)), "AES"),
				new IvParameterSpec(iv));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write("FCRYPT01".getBytes(StandardCharsets.US_ASCII));
		out.write(iv);
		out.write(c.doFinal(plain));
		return out.toByteArray();
	}

	@Test
	void encryptedFilesAreServedPlain() throws Exception {
		Path enc = Files.write(dir.resolve("e" + t + ".png"), encrypt(png, "k1"));
		// The encrypted file must be recognised, and the plain PNG must not.
		assertTrue(FileCryptoUtil.fileIsEncrypted(enc.toString()));
		assertFalse(FileCryptoUtil.fileIsEncrypted(dir.resolve(t + ".png").toString()));
		UploadFile.getInstance(4).upload("r/e" + t + ".png", "", enc.toString());
		// The download matches the plain PNG only if server 4 decrypts with the same password, k1.
		assertArrayEquals(png, get(fs(4, "r/e" + t + ".png", "&action=download"), user).body, "decrypted with fileEncryptPwd");
		try (FileInputStream in = new FileInputStream(enc.toFile());
				FileOutputStream out = new FileOutputStream(dir.resolve("wrong.png").toFile())) {
			// Decrypting with a different password must throw instead of writing output silently.
			assertThrows(Exception.class, () -> FileCryptoUtil.decryptedFile(in, out, "wrong key"));
		}
	}
}
