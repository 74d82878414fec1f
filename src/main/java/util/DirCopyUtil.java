// Replaces the missing util.DirCopyUtil: copies a file or a folder tree.
package util;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class DirCopyUtil {

	/** Copies src (file or folder) to dst; existing files are replaced only when overwrite. */
	public static void copy(File src, File dst, boolean overwrite) throws Exception {
		if (src.isDirectory()) {
			dst.mkdirs();
			File[] fs = src.listFiles();
			if (fs != null)
				for (File f : fs)
					copy(f, new File(dst, f.getName()), overwrite);
			return;
		}
		if (dst.exists() && !overwrite)
			return;
		File p = dst.getAbsoluteFile().getParentFile();
		if (p != null)
			p.mkdirs();
		Files.copy(src.toPath(), dst.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}
}
