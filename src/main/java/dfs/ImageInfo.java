package dfs;

public class ImageInfo {

	/**
	 * 图像类型jpg png bmp gif
	 */
	public String type = "未知";
	/**
	 * 宽
	 */
	public int width = 0;
	/**
	 * 高
	 */
	public int height = 0;
	public ImageInfo() {
		type = "";
		width = 0;
		height = 0;
	}

}
