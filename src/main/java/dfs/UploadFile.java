/*
 * Chooses the file server implementation for an index from the app_config tree (read through
 * CacheConfig), and reads an image's format and size with ImageIO.
 */
package dfs;

import config.CacheConfig;

import java.io.File;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

/**
 * 文件服务器实例（按配置节点 /文件服务/文件服务器.n 的 type：inner、path、minio）及图片信息
 */
public class UploadFile {

	/**
	 * 0 号为临时文件的内部服务器；未配置的服务器返回 null。type 为空时按 minio_address、path_root 推断。
	 */
	public static IFileServer getInstance(int serverIndex) {
		if (serverIndex == 0) {
			return new InnerFileServer(0);
		}
		String node = "/文件服务/文件服务器." + serverIndex;
		// The server node itself must exist in the config tree; otherwise no server is returned.
		if (CacheConfig.get(node, (String) null) == null) {
			return null;
		}
		String type = CacheConfig.get(node + "/type", "").trim().toLowerCase();
		// Inference order: a non-empty minio_address means minio even if path_root is also set;
		// path_root alone means path; neither falls through to inner.
		if (type.isEmpty()) {
			if (!CacheConfig.get(node + "/minio_address", "").trim().isEmpty()) {
				type = "minio";
			} else if (!CacheConfig.get(node + "/path_root", "").trim().isEmpty()) {
				type = "path";
			}
		}
		if (type.equals("minio")) {
			return new MinioFileServer(serverIndex);
		}
		if (type.equals("path")) {
			return new PathFileServer(serverIndex);
		}
		// An unrecognised type also falls back to the inner server.
		return new InnerFileServer(serverIndex);
	}

	/**
	 * 图片类型（png、jpeg、gif、bmp…）和宽高；不能识别的文件得到空类型和 0 宽高
	 */
	public static ImageInfo getImageInfo(String file) throws Exception {
		ImageInfo ii = new ImageInfo();
		try (ImageInputStream input = ImageIO.createImageInputStream(new File(file))) {
			// createImageInputStream returns null when no stream provider can handle the file.
			if (input == null) {
				return ii;
			}
			Iterator<ImageReader> readers = ImageIO.getImageReaders(input);
			if (!readers.hasNext()) {
				return ii;
			}
			// Only the first matching reader is used, and width and height come from the first
			// image (index 0).
			ImageReader reader = readers.next();
			try {
				reader.setInput(input);
				ii.type = reader.getFormatName().toLowerCase();
				ii.width = reader.getWidth(0);
				ii.height = reader.getHeight(0);
			} finally {
				reader.dispose();
			}
		}
		return ii;
	}
}
