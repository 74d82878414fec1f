/*
 * Recognises and decrypts files in the format described below. fileIsEncrypted only checks the
 * leading marker; decryptedFile checks it again, reads the IV and streams the decrypted remainder
 * into the output.
 */
package dfs;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * 加密文件格式：8 字节标记 "FCRYPT01" + 16 字节 IV + AES/CBC/PKCS5Padding 密文（密钥为口令 UTF-8 的 SHA-256）
 */
public class FileCryptoUtil {

	public static final byte[] MARK = "FCRYPT01".getBytes(StandardCharsets.US_ASCII);

	public static boolean fileIsEncrypted(String file) throws Exception {
		File f = new File(file);
		// A file shorter than the marker plus the 16-byte IV cannot be in this format, so it is
		// rejected without being opened.
		if (!f.isFile() || f.length() < MARK.length + 16) {
			return false;
		}
		byte[] head = new byte[MARK.length];
		try (DataInputStream in = new DataInputStream(new FileInputStream(f))) {
			in.readFully(head);
		}
		return Arrays.equals(head, MARK);
	}

	public static void decryptedFile(FileInputStream in, FileOutputStream out, String key) throws Exception {
		DataInputStream din = new DataInputStream(in);
		byte[] head = new byte[MARK.length];
		din.readFully(head);
		if (!Arrays.equals(head, MARK)) {
			throw new Exception("不是加密文件");
		}
		byte[] iv = new byte[16];
		din.readFully(iv);
		// SHA-256 of the passphrase gives 32 bytes, so the cipher runs AES with a 256-bit key.
		byte[] k = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(k, "AES"), new IvParameterSpec(iv));
		// Closing the cipher stream also closes din and the caller's input stream; the output is
		// only flushed and is left open.
		try (InputStream cin = new CipherInputStream(din, cipher)) {
			cin.transferTo(out);
		}
		out.flush();
	}
}
