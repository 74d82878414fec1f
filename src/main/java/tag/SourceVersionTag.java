package tag;


public class SourceVersionTag {

	public static void cacheFileMD5(String p0) {
		
	}

	public static void startFileWatch(String p0, Runnable p1) {
		
	}

	public static void stopFileWath() {
		
	}
}
