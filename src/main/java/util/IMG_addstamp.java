/*
 * Reads an image, copies it onto a new canvas, and draws the text twice in the bottom-right corner
 * at 80% opacity. The black copy goes first, then white on top. The result is written in the
 * format named by the output file's extension.
 */
package util;

import gdi.ALIGNMENT;
import gdi.Tools;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

/**
 * 图片盖章：在图片右下角写上文字（白字黑边），按输出文件扩展名保存
 */
public class IMG_addstamp {

	public static void addStamp(String file, String text, String tempPath, String out) throws Exception {
		BufferedImage src = ImageIO.read(new File(file));
		if (src == null) {
			throw new Exception("无法识别的图片：" + file);
		}
		String ext = FF.splitFileName(out)[2].toLowerCase();
		boolean jpg = ext.equals("jpg") || ext.equals("jpeg");
		int w = src.getWidth(), h = src.getHeight();
		// JPEG cannot hold alpha, so JPEG output gets an RGB canvas and other formats get ARGB.
		BufferedImage img = new BufferedImage(w, h, jpg ? BufferedImage.TYPE_INT_RGB : BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = img.createGraphics();
		try {
			g.drawImage(src, 0, 0, null);
			g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
			g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.8f));
			// Font size is one twentieth of the shorter side, at least 10, e.g. 800x600 gives 30
			// with a margin of 10.
			int fontSize = Math.max(10, Math.min(w, h) / 20);
			int m = Math.max(2, fontSize / 3);
			Rectangle rc = new Rectangle(m, m, w - 2 * m, h - 2 * m);
			// Drawing black one pixel down-right first leaves a dark edge around the white text.
			Tools.DrawString(g, new Rectangle(rc.x + 1, rc.y + 1, rc.width, rc.height), text, 0, null, Color.BLACK,
					Font.DIALOG, fontSize, true, false, false, ALIGNMENT.Right, ALIGNMENT.Bottom);
			Tools.DrawString(g, rc, text, 0, null, Color.WHITE, Font.DIALOG, fontSize, true, false, false,
					ALIGNMENT.Right, ALIGNMENT.Bottom);
		} finally {
			g.dispose();
		}
		FF.makeSurePathOfFileExists(out);
		// When ImageIO has no writer for the extension, write returns false and PNG data is
		// written to the same path.
		if (!ImageIO.write(img, jpg ? "jpg" : (ext.isEmpty() ? "png" : ext), new File(out))) {
			ImageIO.write(img, "png", new File(out));
		}
	}
}
