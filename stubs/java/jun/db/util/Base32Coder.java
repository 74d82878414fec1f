// Replacement for the jun.db library's Base32Coder: RFC 4648 Base32 of text (URL parameters between SSO pages).
package jun.db.util;

import java.io.ByteArrayOutputStream;

public class Base32Coder {

	private static final String ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";

	/** Lenient: ignores padding and case; other characters are an error. */
	public static byte[] decode(String s) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int buffer = 0, bits = 0;
		for (char c : s.toCharArray()) {
			if (c == '=' || Character.isWhitespace(c))
				continue;
			int v = ALPHABET.indexOf(Character.toUpperCase(c));
			if (v < 0)
				throw new IllegalArgumentException("not Base32: " + c);
			buffer = (buffer << 5) | v;
			bits += 5;
			if (bits >= 8) {
				bits -= 8;
				out.write((buffer >> bits) & 0xFF);
			}
		}
		return out.toByteArray();
	}

	/** The UTF-8 bytes of s in Base32. */
	public static String encode(String s) throws Exception {
		return encode(s, "UTF-8");
	}

	public static String encode(String s, String charset) throws Exception {
		byte[] b = s.getBytes(charset);
		StringBuilder sb = new StringBuilder();
		int buffer = 0, bits = 0;
		for (byte x : b) {
			buffer = (buffer << 8) | (x & 0xFF);
			bits += 8;
			while (bits >= 5) {
				bits -= 5;
				sb.append(ALPHABET.charAt((buffer >> bits) & 31));
			}
		}
		if (bits > 0)
			sb.append(ALPHABET.charAt((buffer << (5 - bits)) & 31));
		while (sb.length() % 8 != 0)
			sb.append('=');
		return sb.toString();
	}
}
