package gdi;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;

public class Tools {

	public static void DrawString(Graphics2D p0, Rectangle p1, String p2, int p3, Object p4, Color p5, String p6, int p7, boolean p8, boolean p9, boolean p10, int p11, int p12) {
		
	}

	public static Color Hex2Color(String p0) {
		return null;
	}

	public static Rectangle getStringBounds(Graphics2D p0, String p1, String p2, int p3, boolean p4, boolean p5, boolean p6) {
		return null;
	}
}
