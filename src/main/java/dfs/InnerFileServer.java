/*
 * Implements IFileServer on the local disk: each object is a file under
 * App.FileRoot/FileServer/<bucket>/<objectName>, with the bucket read from configuration for this
 * server index. Most methods strip a leading "/" from the object name and join it to that bucket
 * root, so listing, upload, download, delete, rename and existence checks all resolve to the same
 * paths. Upload avoids overwriting by adding a numeric suffix and returns a fileServer link that
 * download and FileShared later resolve back to the file.
 */
package dfs;

import config.CacheConfig;

import java.io.File;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import util.CnToSpell;
import util.DirCopyUtil;
import util.FF;

import webApp.App;

public class InnerFileServer implements IFileServer {
	/**
	 * Selects the configuration keys /文件服务/文件服务器.<index>/...; index 0 is treated specially by
	 * getBucketName.
	 */
	int serverIndex = 0;
	public InnerFileServer(int serverIndex) {
		this.serverIndex = serverIndex;
	}
	
	@Override
	public String getBucketName() {
		// Server 0 always uses this fixed bucket and never reads configuration; other indexes fall
		// back to "default".
		if (serverIndex==0) {
			return "autoDeleteAfterOneHour";
		}
		
		String t= CacheConfig.get("/文件服务/文件服务器."+this.serverIndex+"/inner_bucket", serverIndex==0?"autoDeleteAfterOneHour":"default");
		return t;
	}
	
	@Override
	public int getImageMaxWidthOrHeight() {
		String t= CacheConfig.get("/文件服务/文件服务器."+this.serverIndex+"/imageMaxWidthOrHeight", "4096");
		int ret = FF.String2Int(t);
		// A configured value that parses to 0 is replaced by 4096.
		if (ret == 0 ) {
			ret=4096;
		}
		return ret;
	}

	public String getAPPFileRoot() {
		return FF.pathJoin(App.FileRoot,"FileServer/");
	}
	
	@Override
	public JSONArray getFileList(String path) {
		String bucketName = getBucketName();
		JSONArray ret = new JSONArray();
		
		// Normalises the path to be relative with a trailing slash, so "/css" becomes "css/" and
		// can be prefixed onto each child's name.
		if (path.startsWith("/")) {
			path = path.substring(1);
		}
		if (!path.endsWith("/")) {
			path += "/";
		}

		String root = getAPPFileRoot();
		String fullPath = FF.pathJoin(FF.pathJoin(root, bucketName),path);

		FF.log(fullPath);
		File[] files = new File(fullPath).listFiles();
		List<File> list;
		// listFiles gives null when the directory is missing or not a directory, which yields an
		// empty result.
		if (files==null) {
			list = new ArrayList<>();
		} else {
			list = Arrays.asList(files);
		}
		

		
		FF.log("有"+list.size()+"个文件或目录 ，现在排序");

		// Directories sort before files; names within each group are compared in upper case.
		Collections.sort(list, new Comparator<File>() {
			@Override
			public int compare(File o1, File o2) {
				if (o1.isDirectory() && o2.isFile())
					return -1;
				if (o1.isFile() && o2.isDirectory())
					return 1;

				String name1 = o1.getName().toUpperCase();
				char c1 = name1.toCharArray()[0];
				String name11,name22;
				
				name11 = name11 = CnToSpell.getFullSpell(name1);
				
				// Names starting with a CJK character are replaced by "." plus their full
				// spelling, so they sort first; names starting with a symbol become "{" plus
				// spelling, sorting after letters; names starting with a letter or digit are
				// compared as they are.
				if (c1>='\u4E00'&&c1<='\u9FA5') {
					name1 = "."+name11;
				}else if (c1<'0') {
					name1 = "{"+name11;
				} else if (c1>'9'&&c1<'A') {
					//大括号的ASCII比Z大，排在字母之后
					name1 = "{"+name11;
				}
				
				String name2 = o2.getName().toUpperCase();
				char c2 = name2.toCharArray()[0];
				name22 = CnToSpell.getFullSpell(name2);
				if (c2>='\u4E00'&&c2<='\u9FA5') {
					name2 = "."+name22;
				}else if (c2<'0') {
					name2 = "{"+name22;
				} else if (c2>'9'&&c2<'A') {
					//大括号的ASCII比Z大，排在字母之后
					name2 = "{"+name22;
				}
				
				
				return name1.compareTo(name2);
			}
		});
		
		FF.log("排序完成");
		
		for (int i = 0; i < list.size(); i++) {
			File f = list.get(i);
			String extName = f.getName();
			FF.log(extName);
			// Only a dot after the first character counts, so "a.tar.gz" gives "gz" and ".env"
			// gives "".
			if (extName.indexOf(".") > 0) {
				extName = extName.substring(extName.lastIndexOf(".") + 1);
			} else {
				extName = "";
			}
			if (f.isDirectory()) {
				extName = "目录";
			}

			FF.log(extName);
			JSONObject one = new JSONObject();
			one.put("parentPath", fullPath);
			one.put("name", f.getName());
			one.put("type", extName);
			// fullName is relative to the bucket, while parentPath is the absolute directory on
			// disk.
			one.put("fullName", path+f.getName());
			one.put("isDir", f.isDirectory());

			one.put("lastModified",
					FF.get_yyyyMMdd_HHmm_FormatedDate(new Date(f.lastModified())));
			one.put("fileSize", fileSize(f));
			FF.log(one.toString());
			ret.put(one);
		}
		return ret;
	}

	public static String fileSize(File f) {
		
		double fl = f.length();
		if (f.isDirectory() ) {
			return "";
		}
		DecimalFormat df = new DecimalFormat("###,###,###.0");
		DecimalFormat df2 = new DecimalFormat("###,###,###");
		String size;
		// fl is a double here, so 512 bytes prints as "512.0字节"; 1536 gives "1.5KB".
		if (fl < 1024) {
			size = fl + "字节";
		} else if (fl < (1024 * 1024)) {
			size = df.format(fl / 1024) + "KB";
		} else  {
			size = df.format(fl / (1024 * 1024)) + "MB";
		} 
		
		return size;
	} 
	
	/**
	 * Same thresholds as the File version but without the decimal on small sizes: 512 gives
	 * "512字节", 3145728 gives "3.0MB".
	 */
	public static String fileSize(long fl) {
		DecimalFormat df = new DecimalFormat("###,###,###.0");
		DecimalFormat df2 = new DecimalFormat("###,###,###");
		String size;
		if (fl < 1024) {
			size = fl + "字节";
		} else if (fl < (1024 * 1024)) {
			size = df.format(fl / 1024.0) + "KB";
		} else  {
			size = df.format(fl / (1024.0 * 1024)) + "MB";
		} 
		
		return size;
	} 
	
	@Override
	public String mkdir(String path, String subPath) {
		String bucketName = getBucketName();
		JSONArray ret = new JSONArray();
		
		if (path.startsWith("/")) {
			path = path.substring(1);
		}
		if (!path.endsWith("/")) {
			path += "/";
		}

		String root = getAPPFileRoot();
		// Creates bucket/path/subPath and always returns "".
		String fullPath = FF.pathJoin(FF.pathJoin(root, bucketName),FF.pathJoin(path, subPath));
		FF.MkDirs(fullPath);
		return "";
	}
	
	@Override
	public JSONObject upload(String objectName, String showName, String file) throws Exception {
		String bucketName = getBucketName();
		JSONObject ret = new JSONObject().put("success", true);
		if (objectName.startsWith("/")) {
			objectName = objectName.substring(1);
		}

		String root = getAPPFileRoot();
		String toFile = FF.pathJoin(FF.pathJoin(root, bucketName),objectName);
		
		// The parent directory is taken up to the last "/", so the joined path must use forward
		// slashes.
		String toPath = toFile.substring(0,toFile.lastIndexOf("/"));
		
		FF.MkDirs(toPath);
		File f = new File(file);
		// When the source already is the target file, no copy or renaming happens.
		if (!file.equalsIgnoreCase(toFile)) {
			// Tries name-1, name-2 and so on before the extension until a free name is found: if
			// a/b.txt and a/b-1.txt exist, the object is stored as a/b-2.txt.
			if (objectExists(objectName)) {
				String name0 = objectName;
				String extName = "";
				if (name0.indexOf(".") > 0) {
					int p = name0.lastIndexOf(".");
					name0 = name0.substring(0, p);
					extName = objectName.substring(p);
				}
				int i = 0;
				do {
					i++;
					objectName = name0 + "-" + i + extName;
					if (!objectExists(objectName)) {
						
						toFile = FF.pathJoin(FF.pathJoin(root, bucketName),objectName);
						break;
					}
					FF.log(toPath+"/"+objectName+"已存在， 系统自动重新生成一个文件名，避免覆盖");
				} while (true);
			}
			DirCopyUtil.copy(f, new File(toFile),true);
		}

		String shortName = f.getName();
		if (showName != null && !showName.isEmpty()) {
			shortName = showName;
		}
		
		shortName = URLEncoder.encode(shortName, "UTF-8");
		
		// The link carries the final object name, which may include the added suffix, and the
		// URL-encoded display name; url and url_img are the same link.
		String url = "fileServer?bucketName="+bucketName+"&objectName="+objectName+"&fileName="+ shortName + "&serverIndex="+this.serverIndex+"&action=view";

		ret.put("url",url);
		ret.put("url_img", url);

		ret.put("serverindex", serverIndex);
		ret.put("bucketname", getBucketName());
		ret.put("objectname", objectName);
		// This is the showName argument as passed, which may be null or empty.
		ret.put("filename", showName);
		return ret;
	}
	 

	@Override
	public String download(String objectName) throws Exception {
		String bucketName = getBucketName();
		// Unlike getDownloadToLocalFileName, this fails when the file is absent.
		String toFile = this.getDownloadToLocalFileName(objectName);

		if (!FF.fileExists(toFile)) {
			throw new Exception("文件不存在");
 
		}

		return toFile;
	}

	@Override
	public String getDownloadToLocalFileName(String objectName) {
		String bucketName = getBucketName();
		if (objectName.startsWith("/")) {
			objectName = objectName.substring(1);
		}
		String toFile = FF.pathJoin(FF.pathJoin(getAPPFileRoot(), bucketName),objectName);
		return toFile;
	}

	@Override
	public boolean delete(String objectName) {
		String bucketName = getBucketName();
		if (objectName.startsWith("/")) {
			objectName = objectName.substring(1);
		}

		String root = getAPPFileRoot();
		String path = FF.pathJoin(root, bucketName);
		String sourceFile = FF.pathJoin(path,objectName);


		// Returns true both when the file was already absent and after deleteFile is called.
		if (!FF.fileExists(sourceFile)) {
			return true;
		}
		FF.deleteFile(sourceFile); 
		return true;
	}

	@Override
	public String rename(String objectName, String newName) {
		String bucketName = getBucketName();
		if (objectName.startsWith("/")) {
			objectName = objectName.substring(1);
		}

		String root = getAPPFileRoot();
		String path = FF.pathJoin(root, bucketName);
		
		String sourceFile = FF.pathJoin(path,objectName);
		// newName replaces only the last path segment, so the file stays in its directory; ""
		// means success, otherwise a message is returned.
		String destFile = sourceFile.substring(0, sourceFile.lastIndexOf("/")+1);
		destFile = destFile + newName;
		
		if (!FF.fileExists(sourceFile)) {
			return "文件不存在";
		}
		File f = new File(sourceFile);
		
		if (f.renameTo( new File(destFile))) {
			return "";
		}
		
		return "重命名失败";
	}

	@Override
	public boolean objectExists(String objectName) {
		String bucketName = getBucketName();
		if (objectName.startsWith("/")) {
			objectName = objectName.substring(1);
		}

		String root = getAPPFileRoot();
		String path = FF.pathJoin(root, bucketName);
		String sourceFile = FF.pathJoin(path,objectName);

		return FF.fileExists(sourceFile);
	}

	@Override
	public String getDomain() {
		// No domain is used for local storage, so the empty string is returned.
		return "";
	}

}
