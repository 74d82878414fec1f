/*
 * Regex fragments for optional whitespace and an unsigned decimal integer.
 */
package util;

public class REConst {
	public static String space = "\\s*";
	public static String integer="[0-9]+";
}
