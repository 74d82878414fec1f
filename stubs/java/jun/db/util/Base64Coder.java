package jun.db.util;


public class Base64Coder {

	public static byte[] decode(char[] p0) {
		return null;
	}
}
