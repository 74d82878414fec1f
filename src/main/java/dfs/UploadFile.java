package dfs;


public class UploadFile {

	public static ImageInfo getImageInfo(String p0) {
		return null;
	}

	public static IFileServer getInstance(int p0) {
		return null;
	}
}
