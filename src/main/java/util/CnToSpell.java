package util;


public class CnToSpell {

	public static String getFirstSpell(String p0) {
		return null;
	}

	public static String getFullSpell(String p0) {
		return null;
	}
}
