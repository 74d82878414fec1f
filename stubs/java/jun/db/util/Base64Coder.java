// Replacement for the jun.db library's Base64Coder: standard Base64 decoding.
package jun.db.util;

import java.util.Base64;

public class Base64Coder {

	/** Line breaks and other characters outside the alphabet are skipped. */
	public static byte[] decode(char[] s) {
		return Base64.getMimeDecoder().decode(new String(s));
	}
}
