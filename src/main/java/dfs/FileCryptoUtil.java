package dfs;

import java.io.FileInputStream;
import java.io.FileOutputStream;

public class FileCryptoUtil {

	public static void decryptedFile(FileInputStream p0, FileOutputStream p1, String p2) {
		
	}

	public static boolean fileIsEncrypted(String p0) {
		return false;
	}
}
