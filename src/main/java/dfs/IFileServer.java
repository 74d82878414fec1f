/*
 * Contract for a file store addressed by object names within a bucket: upload, download to a local
 * path, listing, directory creation, delete, rename and existence checks. FileShared relies on
 * download returning a readable local file path.
 */
package dfs;

import org.json.JSONArray;
import org.json.JSONObject;

public interface IFileServer {
	public JSONObject upload(String path, String showName, String file) throws Exception;
	public String download(String objectName) throws Exception;
	
	/**
	 * 取目录文件列表
	 * @param path  /style1/wwwroot/css/
	 * @return 目录下的文件和子目录列表
	 */
	public JSONArray getFileList(String path);
	
	/**
	 * 创建目录
	 */
	public String mkdir(String catalog,String subPath); 
	
	public String getDownloadToLocalFileName(String objectName);
	
	public String getBucketName();
	
	public boolean delete(String objectName);
	
	public String rename(String objectName,String newName);
	
	public int getImageMaxWidthOrHeight();
	
	public boolean objectExists(String objectName);
	
	public String getDomain();
}
