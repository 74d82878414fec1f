// Replaces the missing util.URLUtil: query-string helpers and URL encoding.
package util;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;

public class URLUtil {

	private static final String KEEP = "-_.~:/?#[]@!$&'()*+,;=%";

	/** Percent-encodes (UTF-8) every character of the URL that may not stand in a URL as it is. */
	public static String URLEncoder(String url) throws Exception {
		if (url == null)
			return "";
		StringBuilder sb = new StringBuilder();
		for (char c : url.toCharArray()) {
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || KEEP.indexOf(c) >= 0) {
				sb.append(c);
			} else {
				for (byte b : String.valueOf(c).getBytes(StandardCharsets.UTF_8))
					sb.append('%').append(String.format("%02X", b & 0xff));
			}
		}
		return sb.toString();
	}

	/** The text after "?" (without any "#..."), "" when there is none. */
	public static String getParameterStringOfURL(String url) throws Exception {
		if (url == null)
			return "";
		int p = url.indexOf('?');
		if (p < 0)
			return "";
		String q = url.substring(p + 1);
		int h = q.indexOf('#');
		return h >= 0 ? q.substring(0, h) : q;
	}

	/** "a=1&b=2" → {a:1, b:2} in order; values stay as written (not decoded). */
	public static LinkedHashMap<String, String> splitParameter(String params) throws Exception {
		LinkedHashMap<String, String> ret = new LinkedHashMap<>();
		if (params == null)
			return ret;
		for (String part : params.split("&")) {
			if (part.isEmpty())
				continue;
			int p = part.indexOf('=');
			if (p < 0)
				ret.put(part, "");
			else
				ret.put(part.substring(0, p), part.substring(p + 1));
		}
		return ret;
	}
}
