package util;


public class IMG_addstamp {

	public static void addStamp(String p0, String p1, String p2, String p3) {
		
	}
}
