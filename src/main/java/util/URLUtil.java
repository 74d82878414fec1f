package util;

import java.util.LinkedHashMap;

public class URLUtil {

	public static String URLEncoder(String p0) {
		return null;
	}

	public static String getParameterStringOfURL(String p0) {
		return null;
	}

	public static LinkedHashMap<String,String> splitParameter(String p0) {
		return null;
	}
}
