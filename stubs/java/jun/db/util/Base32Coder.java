package jun.db.util;


public class Base32Coder {

	public static byte[] decode(String p0) {
		return null;
	}

	public static String encode(String p0) {
		return null;
	}

	public static String encode(String p0, String p1) {
		return null;
	}
}
