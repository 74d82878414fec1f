/*
 * Draws text watermarks onto an image file and writes the result as PNG data to a destination
 * path. addWaterMark runs a JSON array of configs in sequence. It picks tiled placement when
 * repeat is auto and single placement otherwise, and each output becomes the next step's input.
 * Single placement resolves a target rectangle from left/top/right/bottom/width/height settings
 * through getBounds and parseSize, then hands layout to Tools.DrawString. Tiled placement sizes a
 * font to fit a grid cell and draws rotated copies across the image. createImage renders one
 * rotated string onto a square transparent canvas saved under a generated name.
 */
package gdi;

import dfs.ImageInfo;
import dfs.UploadFile;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Transparency;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.imageio.ImageIO;

import jun.db.impl.DataStoreFactory;

import org.json.JSONArray;
import org.json.JSONObject;

import util.FF;

@SuppressWarnings("unused")
public class ImageWaterMark{	
	/**
	 * Runs a tiled pass, then a single placement using the same config plus position and alignment
	 * keys. The gutter and rotate keys are still present but addWaterMarkOnce never reads them.
	 */
	public static void main(String[] args) throws Exception {		
		JSONObject config = new JSONObject();
		config.put("text","水印测试abc123");
		config.put("color","#ffffff");
		config.put("alpha",0.9);
		config.put("gutter",50);
		config.put("rotate",-45);
		addWaterMarkRepeat("/Users/demo/Downloads/蒙娜丽莎.png", "/Users/demo/Downloads/aaa/x/pz7-w.jpg", config);
		
		config.put("left",0);
		config.put("top",-50);
		config.put("width",-20);
		config.put("height",30);
		config.put("hAlign",1);
		config.put("vAlign",1);
		config.put("fontSize",30);
		addWaterMarkOnce("/Users/demo/Downloads/蒙娜丽莎.png", "/Users/demo/Downloads/aaa/x/pz7-w2.jpg", config);
	}
	/**
	 * Stops at the first config that returns false, leaving the earlier steps' output at destFile.
	 * An empty array returns true without touching any file.
	 */
	public static boolean addWaterMark(String sourceFile, String destFile, JSONArray configs) throws Exception {
		for (int i=0;i<configs.length();i++) {
			JSONObject config = configs.getJSONObject(i);
			// Any value other than auto (case-insensitive) selects single placement, including the
			// missing-key default none.
			String repeat = config.getString("repeat","none");
			if (repeat.equalsIgnoreCase("auto")) {
				if (!addWaterMarkRepeat(sourceFile, destFile, config)) {
					return false;
				}
			} else {
				if (!addWaterMarkOnce(sourceFile, destFile, config)) {
					return false;
				}
			}
			// After the first step destFile is both read and overwritten, so the watermarks
			// accumulate on one file.
			sourceFile = destFile;
		}
		return true;
	}
	/**
	 * Returns false without writing when text is empty or either image side is below minSize
	 * (default 64). Otherwise it returns whether destFile exists after the write.
	 */
	public static boolean addWaterMarkOnce(String sourceFile,String destFile,JSONObject config) throws Exception {
		String extName = FF.splitFileName(destFile)[2];
		if (extName.equalsIgnoreCase("png")) extName = "jpg";
		
		int minSize = config.getInt("minSize",64);
		String WaterMarkContent = config.getString("text","");
		if (WaterMarkContent.isEmpty()) return false;
		ImageInfo ii = UploadFile.getImageInfo(sourceFile);
		BufferedImage image = javax.imageio.ImageIO.read(new File(sourceFile));
		
		int width = ii.width;
		int height = ii.height;
		
		if (ii.width<minSize) return false;
		if (ii.height<minSize) return false;
		
		float alpha = (float)config.getDouble("alpha",0.1);		
		String color = config.getString("color","#000000");
		Color c = Tools.Hex2Color(color);
		// Alpha is clamped to 0..1 before AlphaComposite.getInstance, which throws for values
		// outside that range.
		alpha = Math.min(1,Math.max(0, alpha));

		// With no position keys the rectangle stays 0,0,0,0.
		Rectangle rc = getBounds(width,height,config);
		
		String fontName = config.getString("fontName","宋体");
		// Font size comes straight from config (default 9); unlike the tiled path, nothing scales
		// it to the rectangle.
		int fontSize = config.getInt("fontSize",9);
		
		BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);					
		// // 得到Graphics2D 对象
		Graphics2D graphics = (Graphics2D) img.getGraphics();
		// The first graphics only supplies a device configuration for a translucent compatible
		// image; it is then disposed and replaced by one that draws into that image.
		img = graphics.getDeviceConfiguration().createCompatibleImage(width, height, Transparency.TRANSLUCENT);
		graphics.dispose();
		graphics = img.createGraphics();
		// Source pixels are drawn before the composite is set, so they are copied unblended and
		// the text lands on top.
		graphics.drawImage(image,0,0,width, height, null);
		graphics.setFont(new Font(fontName,Font.BOLD, fontSize)); // 字体、字型、字号
		
		AlphaComposite ac = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha);
		graphics.setComposite(ac);
		graphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		graphics.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
		graphics.setRenderingHint(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_QUALITY);
		graphics.setColor(c);

		// Codes come from ALIGNMENT; the defaults are Left and Top.
		int h_align = config.getInt("hAlign",ALIGNMENT.Left);
		int v_align = config.getInt("vAlign",ALIGNMENT.Top);
									
		Tools.DrawString(graphics,rc,WaterMarkContent,0,null,c,fontName,fontSize,false,false,false,h_align,v_align);
			
		try (BufferedOutputStream bos = new BufferedOutputStream(Files.newOutputStream(Paths.get(destFile)))) {
			// Output is always PNG-encoded regardless of destFile's extension. An exception here
			// is caught, so the return value then reflects only whether destFile exists.
			javax.imageio.ImageIO.write(img, "png", bos);
			bos.flush();
			bos.close();
		} catch (Exception ignored) {
		} finally {
			graphics.dispose();
		}
		return FF.fileExists(destFile);
	}

	
	/**
	 * Converts a size string to pixels: px is stripped, a trailing % becomes a percentage of len
	 * capped at 100, and anything else is parsed as an integer. With len 800, 25% gives 200, 150%
	 * gives 800, and -20 stays -20. Non-numeric text throws NumberFormatException.
	 */
	private static int parseSize(int len,String def) {
		def = def.trim().toLowerCase();
		def = FF.replaceAll(def,"px","");		
		if (def.endsWith("%")) {
			return (int)(len*Math.min(100.0, Double.parseDouble(def.substring(0,def.length()-1)))/100.0);
		} else {
			return Integer.parseInt(def);
		}
	}
	/**
	 * Each axis is resolved from pairs of settings checked in a fixed order, so with three keys
	 * present the later pair wins. For x, right+width overrides left+right, which overrides
	 * left+width. Example: image width 1000, left 100, right 50 gives x 100 and width 850.
	 */
	private static Rectangle getBounds(int imgWidth,int imgHeighth,JSONObject config) {
		Rectangle tc = new Rectangle(0,0,0,0);
		String l,t,r,b,w,h;
		l = config.getString("left","");
		t = config.getString("top","");
		r = config.getString("right","");
		b = config.getString("bottom","");
		w = config.getString("width","");
		h = config.getString("height","");
		
		if (!l.isEmpty() && !w.isEmpty()) {
			tc.x = parseSize(imgWidth,l);
			tc.width = parseSize(imgWidth,w);
		}
		if (!l.isEmpty() && !r.isEmpty()) {
			// left,right
			tc.x = parseSize(imgWidth,l);
			int n = parseSize(imgWidth,r);
			tc.width = imgWidth-tc.x-n;
		}
		if (!w.isEmpty() && !r.isEmpty()) {
			// right,width
			int n = parseSize(imgWidth,r);
			tc.width = parseSize(imgWidth,w);
			// Right is measured from the image's right edge: image 1000, width 200, right 50 gives
			// x 750.
			tc.x = imgWidth-tc.width-n;
		}
		if (!t.isEmpty() && !h.isEmpty()) {
			// top,height
			tc.y = parseSize(imgHeighth,t);
			tc.height = parseSize(imgHeighth,h);
		}
		if (!t.isEmpty() && !b.isEmpty()) {
			// top,bottom
			tc.y = parseSize(imgHeighth,t);
			int n = parseSize(imgHeighth,b);
			tc.height = imgHeighth-tc.y-n;
		}
		if (!h.isEmpty() && !b.isEmpty()) {
			// bottom,height
			int n = parseSize(imgHeighth,b);
			tc.height = parseSize(imgHeighth,h);
			// Same as for x: image height 600, height 100, bottom 30 gives y 470.
			tc.y = imgHeighth-tc.height-n;
		}
		return tc;
	}
	/**
	 * Tiles the text in a grid of square cells, each the shorter image side divided by density
	 * (clamped to 1..20, default 4). Returns false on empty text or an image smaller than minSize.
	 */
	public static boolean addWaterMarkRepeat(String sourceFile, String destFile,JSONObject config) throws Exception {
		String extName = FF.splitFileName(destFile)[2];
		if (extName.equalsIgnoreCase("png")) extName = "jpg";
		
		String WaterMarkContent = config.getString("text","");
		if (WaterMarkContent.isEmpty()) return false;

		int minSize = config.getInt("minSize",64);
		
		ImageInfo ii = UploadFile.getImageInfo(sourceFile);
		BufferedImage image = javax.imageio.ImageIO.read(new File(sourceFile));
		
		int width = ii.width;
		int height = ii.height;
		
		if (ii.width<minSize) return false;
		if (ii.height<minSize) return false;
		
		float alpha = (float)config.getDouble("alpha",0.1);
		int gutter = config.getInt("gutter",20);
		
		String color = config.getString("color","#000000");
		Color c = Tools.Hex2Color(color);
		alpha = Math.min(1,Math.max(0, alpha));
		
		int md = config.getInt("density",4);
		md = Math.max(1, Math.min(20, md));
		
		String fontName = config.getString("fontName","宋体");

		// tile size is based on the shorter side of the image
		float waterMarkWidth;
		if (width<height) {
			// Integer division happens before the float assignment, so side 500 with density 3
			// gives 166.0, not 166.67.
			waterMarkWidth = (width/md);
		} else {
			waterMarkWidth = (height/md);
		}			
		BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);					
		// // 得到Graphics2D 对象
		Graphics2D graphics = (Graphics2D) img.getGraphics();
		img = graphics.getDeviceConfiguration().createCompatibleImage(width, height, Transparency.TRANSLUCENT);
		graphics.dispose();
		graphics = img.createGraphics();
		graphics.drawImage(image,0,0,width, height, null);
		
		int delta = 1;
		int fontSize = 9;
		int rotate = config.getInt("rotate",0);
		
		double theta = Math.toRadians(rotate);					
		// Grows the font from 9 in steps of 1 until the text's horizontal extent plus gutter
		// exceeds the cell, then steps back one size. The final size lies between 9 and 100.
		// Example: cell 250, gutter 20, rotate -45: the loop ends at the first size whose
		// width*0.707+20 is over 250.
		do {
			int strWidth = Tools.getStringBounds(graphics,WaterMarkContent,fontName, 
					fontSize, false,false,false).width;
			
			// The cosine of the angle reduces the measured width to its horizontal extent; with
			// rotate 0 the full width counts.
			strWidth = (int)(strWidth*Math.cos(theta)+gutter);
			if (strWidth>waterMarkWidth) break;
			fontSize+=delta;
		} while (fontSize<=100);				
		fontSize-=delta;
		if (fontSize<9) fontSize = 9;
									
		// Counts round up so tiles cover the whole image: height 1000 over a 250 cell gives 4
		// rows, and 1001 gives 5.
		int rn = (int)Math.ceil(height/waterMarkWidth);
		int cn = (int)Math.ceil(width/waterMarkWidth);
		
		if (rn<1) rn = 1;
		if (cn<1) cn = 1;
		
		graphics.setFont(new Font(fontName,Font.BOLD, fontSize)); // 字体、字型、字号
		AlphaComposite ac = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha);
		graphics.setComposite(ac);
		graphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		graphics.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
		graphics.setRenderingHint(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_QUALITY);
		graphics.setColor(c);
		
		// Each tile rotates about its own drawing point. Restoring the saved transform after every
		// tile keeps the rotations from compounding.
		AffineTransform originalTransform = graphics.getTransform();			
		int row, col, x, y;
		for (row = 0; row < rn; row++) {
			for (col = 0; col < cn; col++) {
				// The drawing point sits fontSize in from the cell's left edge, and row+1 puts the
				// first baseline one cell down. Example: cell 250, font 30, row 0, col 1 gives x
				// 280, y 280.
				x = (int)(col*waterMarkWidth+fontSize);
				y = (int)((row + 1) * waterMarkWidth+fontSize);
				graphics.rotate(theta, x, y);
				graphics.drawString(WaterMarkContent, x, y);
				graphics.setTransform(originalTransform);
			}
		}
		
		try (BufferedOutputStream bos = new BufferedOutputStream(Files.newOutputStream(Paths.get(destFile)))) {
			javax.imageio.ImageIO.write(img, "png", bos);
			bos.flush();
			bos.close();
		} catch (Exception ignored) {
		} finally {
			graphics.dispose();
		}
		return FF.fileExists(destFile);
	}
	
	/**
	 * Draws info in dark gray onto a transparent size-by-size square at the given alpha, which
	 * must lie in 0..1 or getInstance throws. Saves it as a PNG named by a new GUID under
	 * tempPath.
	 */
	public static String createImage(String info,String tempPath,String fontName, int fontSize, float alpha,int size,int rotate) {
		int w = size, h = size;
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);					
		// // 得到Graphics2D 对象
		Graphics2D graphics = (Graphics2D) img.getGraphics();
		img = graphics.getDeviceConfiguration().createCompatibleImage(w, h, Transparency.TRANSLUCENT);
		graphics.dispose();
		graphics = img.createGraphics();
		graphics.setColor(Color.darkGray);
		AlphaComposite ac = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha);
		graphics.setComposite(ac);
		graphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		graphics.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
		graphics.setRenderingHint(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_QUALITY);
		graphics.setFont(new Font(fontName,Font.BOLD, fontSize)); // 字体、字型、字号
		// Rotation pivots on the top-left origin, and the point (-w/2, h) is given in the rotated
		// coordinates. Degrees become radians as rotate/180*PI, so 45 gives -0.785.
		graphics.rotate(-(rotate*1.0/180.0)*Math.PI);
		graphics.drawString(info, -w/2, h);
		String fileName = FF.pathJoin(tempPath,DataStoreFactory.newGUID()+".png");

		try (BufferedOutputStream bos = new BufferedOutputStream(Files.newOutputStream(Paths.get(fileName)))) {
			javax.imageio.ImageIO.write(img, "png", bos);
			bos.flush();
			bos.close();
		} catch (Exception ignored) {
		} finally {
			graphics.dispose();
		}
		// The path is built before writing, so it is returned whether or not the file was written.
		return fileName;
	}
}
