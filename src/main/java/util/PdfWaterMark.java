/*
 * Copies a PDF and draws semi-transparent text, rotated 45 degrees, tiled across every page.
 * Opacity, gap and density come from CacheConfig. Each page is cut into square tiles whose side is
 * the shorter page side divided by density. The font size is grown until the widest text line
 * fills a tile, and every line is drawn in every tile. Failures are logged, not thrown.
 */
package util;

import com.itextpdf.text.BaseColor;
import com.itextpdf.text.Element;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfGState;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfStamper;

import config.CacheConfig;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import webApp.App;

/**
 * 给PDF加水印
 */
public class PdfWaterMark {

    public static void addWaterMark(String srcPdfPath, String tarPdfPath,int offset,String WaterMarkContent) {
        float alpha = 0.1f;//水印透明度0~1，0完全透明
        try {
            // An unparsable opacity falls back to 0.1; a parsed one is clamped to 0..1.
            alpha = Float.valueOf( CacheConfig.get("/文件服务/PDF文件水印/concentration", "0.1"));
            alpha= Math.min(1f,Math.max(0f,alpha));
        }catch (Exception e) {
            alpha = 0.1f;
        }
        int gap = CacheConfig.get("/文件服务/PDF文件水印/gap",1);//水印稀疏程度，越大越稀疏
        int md =CacheConfig.get("/文件服务/PDF文件水印/density",4);//水印密集程度，越大越密集
        // Density is clamped to 1..20, so a tile side lies between the whole shorter side and one
        // twentieth of it.
        md = Math.max(1,Math.min(20,md));
        try(OutputStream os = Files.newOutputStream(Paths.get(tarPdfPath))) {
            PdfReader reader = new PdfReader(srcPdfPath);
            PdfStamper stamper = new PdfStamper(reader,os);
            PdfGState gs = new PdfGState();
            //读取水印字体
            String fontPath = App.AppRoot + "/HarmonyOS_Sans_SC_Regular.ttf";
            // Identity-H encoding lets any glyph in the font, Chinese text included, be shown.
            BaseFont font = BaseFont.createFont(fontPath, BaseFont.IDENTITY_H, false);
            gs.setFillOpacity(alpha);
            //根据文件页码循环添加水印
            int total = reader.getNumberOfPages() + 1;
            float xx=0;
            float yy=0;
            float waterMarkWidth = 0;
            float fontSize = 0;
            float delta = 0;
            String[] t = WaterMarkContent.split("[\\n]");
            for (int i = 1; i < total; i++) {
                //在内容上方加水印
                PdfContentByte content = stamper.getOverContent(i);
                float width =  reader.getPageSize(i).getWidth();
                float height = reader.getPageSize(i).getHeight();
                int rn,cn;
                // For A4 (595 x 842) with density 4, the tile side is 595/4 = 148.75. That gives
                // ceil(842/148.75) = 6 rows and ceil(595/148.75) = 4 columns.
                if (width < height) {
                    waterMarkWidth = width / md;
                }else {
                    waterMarkWidth = height / md;
                }
                //自适应字体大小
                fontSize = 1f;
                delta = 0.05f;
                // Pages under 100 points on a side start from a smaller size and grow in finer
                // steps.
                if (width < 100 || height < 100) {
                    fontSize = 0.05f;
                    delta = 0.01f;
                }

                for(;;){
                    float tw = 0;
                    for (int ti = 0; ti < t.length; ti++) {
                        // Text rotated 45 degrees spans its width divided by about 1.414
                        // horizontally. The gap term adds margin, so a larger gap gives smaller
                        // text and more space between copies.
                        float w =   (float) (font.getWidthPoint(t[ti], fontSize) / 1.414 + gap * 40 * delta);
                        tw =  Math.max(w,tw);
                    }
                    if (tw > waterMarkWidth) {
                        break;
                    }
                    fontSize += delta;
                    if (fontSize > 100) {
                        break;
                    }
                }
                // The loop stops one step past the fit, so one delta is taken back; the result
                // never drops below 0.5.
                fontSize -= delta;
                if (fontSize < 0.5f)fontSize = 0.5f;
                rn = (int) Math.ceil(height / waterMarkWidth);
                cn = (int) Math.ceil(width / waterMarkWidth);
                if(rn<1)rn=1;
                if(cn<1)cn=1;
                //设置水印透明度
                content.setGState(gs);
                //设置水印颜色
                content.setColorFill(BaseColor.DARK_GRAY);
                //设置水印字体及字号
                content.setFontAndSize(font, fontSize);
                //设置水印文字
                for (int row = 0; row < rn; row++) {         // 行数
                    for (int col = 0; col < cn; col++) {     // 列数
                        //水印位置距左边x，及距下边y
                        xx = col * waterMarkWidth + fontSize;
                        yy = offset + row * waterMarkWidth + fontSize;
                        for (int ti = 0; ti < t.length; ti++) {
                            String info = t[ti];
                            //开始写入水印. 不要用show text直接输
                            content.beginText();
                            // Each further line shifts right and down by fontSize*1.2/1.414, which
                            // is one line height perpendicular to the 45-degree text. offset moves
                            // the whole grid up.
                            content.showTextAligned(Element.ALIGN_LEFT, info, (int)xx + ti * (int)((fontSize*1.2) / 1.414), (int)yy - ti * (int)((fontSize*1.2) / 1.414), 45);
                            content.endText();
                        }
                    }
                }
            }
            // Closing the stamper writes the stamped pages to the stream before try-with-resources
            // closes it.
            stamper.close();
        } catch (Exception e) {
            FF.log("加水印异常："+FF.exceptionMessage(e));
        }
    }
    //测试用
    public static void main(String[] arg){
        String source = "/Users/demo/Downloads/Sheet1.pdf";
        String target = "/Users/demo/Downloads/Sheet1-a.pdf";
        App.AppRoot = "/Users/demo/IdeaProjects/project/out/artifacts/formEngine";
        PdfWaterMark pdfWaterMark=new PdfWaterMark();
        try {
            pdfWaterMark.addWaterMark(source,target,0,
                    "管理员 2022-12-01\n中在要要要要要要在在在大\n在在在在在大 在在在在在在在在在在在");
        } catch (Exception e) {
            FF.log(FF.exceptionMessage(e));
        }
    }
}
