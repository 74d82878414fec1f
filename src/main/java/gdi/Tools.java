/*
 * Drawing helpers on a Graphics2D. A hex parser builds Colors, and a shared font builder turns
 * name, size, style and underline into a Font used both to measure text and to draw it aligned,
 * optionally rotated, inside a rectangle.
 */
package gdi;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.font.TextAttribute;
import java.awt.geom.AffineTransform;
import java.util.HashMap;
import java.util.Map;

/**
 * 绘图工具：颜色转换、在矩形内按对齐方式写字、文字尺寸
 */
public class Tools {

	/**
	 * "#RGB"、"#RRGGBB" 或 "#RRGGBBAA"（# 可省略）
	 */
	public static Color Hex2Color(String hex) throws Exception {
		String h = hex.trim();
		if (h.startsWith("#")) {
			h = h.substring(1);
		}
		if (h.length() == 3) {
			// Short form doubles each digit: "#abc" becomes "aabbcc".
			h = "" + h.charAt(0) + h.charAt(0) + h.charAt(1) + h.charAt(1) + h.charAt(2) + h.charAt(2);
		}
		if (h.length() != 6 && h.length() != 8) {
			throw new Exception("颜色格式不正确：" + hex);
		}
		int r = Integer.parseInt(h.substring(0, 2), 16);
		int g = Integer.parseInt(h.substring(2, 4), 16);
		int b = Integer.parseInt(h.substring(4, 6), 16);
		// Without an alpha pair the colour is opaque (255). Example: "#FF000080" gives red with
		// alpha 128. Non-hex digits make parseInt throw NumberFormatException.
		int a = h.length() == 8 ? Integer.parseInt(h.substring(6, 8), 16) : 255;
		return new Color(r, g, b, a);
	}

	private static Font getFont(String fontName, int fontSize, boolean bold, boolean italic, boolean underline) {
		Font font = new Font(fontName, (bold ? Font.BOLD : 0) | (italic ? Font.ITALIC : 0), fontSize);
		if (underline) {
			Map<TextAttribute, Object> attrs = new HashMap<>();
			attrs.put(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON);
			// Underline is not a style flag, so it is added by deriving the font with a text
			// attribute.
			font = font.deriveFont(attrs);
		}
		return font;
	}

	public static Rectangle getStringBounds(Graphics2D g, String text, String fontName, int fontSize, boolean bold,
			boolean italic, boolean underline) throws Exception {
		FontMetrics fm = g.getFontMetrics(getFont(fontName, fontSize, bold, italic, underline));
		// The rectangle sits at the origin: its width is the advance width, its height the font's
		// line height, and rotation is not taken into account.
		return new Rectangle(0, 0, fm.stringWidth(text), fm.getHeight());
	}

	/**
	 * 在矩形 rc 内写字：hAlign 为 ALIGNMENT.Left/Right/Center，vAlign 为 ALIGNMENT.Top/Bottom/Center（Auto 按左、上）；
	 * rotate 为绕文字起点旋转的角度，bgColor 不为空时先填充矩形。
	 */
	public static void DrawString(Graphics2D g, Rectangle rc, String text, int rotate, Color bgColor, Color color,
			String fontName, int fontSize, boolean bold, boolean italic, boolean underline, int hAlign, int vAlign)
			throws Exception {
		if (bgColor != null) {
			g.setColor(bgColor);
			g.fill(rc);
		}
		Font font = getFont(fontName, fontSize, bold, italic, underline);
		g.setFont(font);
		g.setColor(color);
		FontMetrics fm = g.getFontMetrics(font);
		int w = fm.stringWidth(text);
		int x = rc.x;
		if (hAlign == ALIGNMENT.Right) {
			// Example: rc.x=10, width 100, text 40 wide gives x=70 for Right and 40 for Center.
			// Text wider than rc starts left of the rectangle.
			x = rc.x + rc.width - w;
		} else if (hAlign == ALIGNMENT.Center) {
			x = rc.x + (rc.width - w) / 2;
		}
		// y is the baseline, so Top puts the ascent just below rc.y and Bottom leaves room for the
		// descent.
		int y = rc.y + fm.getAscent();
		if (vAlign == ALIGNMENT.Bottom) {
			y = rc.y + rc.height - fm.getDescent();
		} else if (vAlign == ALIGNMENT.Center) {
			// Example: rc.y=0, height 30, font height 16, ascent 12 gives (30-16)/2+12 = 19.
			y = rc.y + (rc.height - fm.getHeight()) / 2 + fm.getAscent();
		}
		AffineTransform old = g.getTransform();
		if (rotate != 0) {
			g.rotate(Math.toRadians(rotate), x, y);
		}
		g.drawString(text, x, y);
		// The transform is restored so the rotation does not leak into later drawing; the font and
		// colour set above stay on g.
		g.setTransform(old);
	}
}
