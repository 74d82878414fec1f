/*
 * Command-line probe that opens one image file and takes the first ImageIO reader for its format.
 * It prints the format name and the first frame's size, then dumps the metadata tree for each
 * metadata format the reader reports.
 */
package util;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.stream.ImageInputStream;

/**
 * 图片信息读取工具类
 */
public class ImageInfoReader {

    public static void main(String[] args) {
        // 替换为你的图片路径
        File imageFile = new File("/Users/demo/appFileRoot/FileServer/default/imgUploadTest/1201065961998952454~1.jpg");

        // try-with-resources closes the input stream whether reading succeeds or not.
        try (ImageInputStream input = ImageIO.createImageInputStream(imageFile)) {
            Iterator<ImageReader> readers = ImageIO.getImageReaders(input);

            // No registered reader recognises the bytes, so there is nothing to print.
            if (!readers.hasNext()) {
                System.out.println("无法识别图片格式");
                return;
            }

            ImageReader reader = readers.next();
            // The reader must have its input set before any size or metadata query.
            reader.setInput(input);

            // 获取图片格式
            String format = reader.getFormatName();

            // 获取图片尺寸
            int width = reader.getWidth(0);    // 0表示第一帧
            int height = reader.getHeight(0);

            System.out.println("图片类型: " + format.toUpperCase());
            System.out.println("图片尺寸: " + width + "x" + height);

            // 获取元数据（如果有）
            IIOMetadata metadata = reader.getImageMetadata(0);
            printMetadata(metadata);

            reader.dispose();

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // 打印元数据信息
    private static void printMetadata(IIOMetadata metadata) {
        System.out.println("\n==== 元数据信息 ====");

        // 遍历所有元数据格式
        String[] formats = metadata.getMetadataFormatNames();
        for (String format : formats) {
            System.out.println("\n元数据格式: " + format);
            try {
                // getAsTree throws IllegalArgumentException for a format it cannot produce, and
                // catching it per format lets the others still print.
                System.out.println(metadata.getAsTree(format));
            } catch (IllegalArgumentException e) {
                System.out.println("无法转换此格式的元数据");
            }
        }
    }
}
