package util;

import java.io.File;

public class DirCopyUtil {

	public static void copy(File p0, File p1, boolean p2) {
		
	}
}
