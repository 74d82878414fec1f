/*
 * Serves files from a local directory configured per server index, building on InnerFileServer and
 * overriding the root folder and the bucket name.
 */
package dfs;

import config.CacheConfig;

import util.FF;

import webApp.App;

public class PathFileServer extends InnerFileServer {
	public PathFileServer(int serverIndex) {
		super(serverIndex);
	}

	@Override
	public String getAPPFileRoot() {
		// The configured root is used only if it matches an entry of the semicolon-separated
		// APP_FILE_ROOT_PATHS property, ignoring case and a trailing slash; otherwise
		// App.FileRoot/temp/ is used.
		String t = CacheConfig.get("/文件服务/文件服务器." + serverIndex + "/path_root", "/temp");
		if (!t.endsWith("/") && !t.endsWith("\\")) {
			t += "/";
		}
		String s = FF.getVMProperty("APP_FILE_ROOT_PATHS", "");
		String[] roots = s.split(";");
		for (int i = 0; i < roots.length; i++) {
			if (roots[i].equalsIgnoreCase(t) || (roots[i] + "/").equalsIgnoreCase(t)) { // t已经补上了/了
				return t;
			}
		}
		FF.log("由于 " + t + " 不在环境变量 APP_FILE_ROOT_PATHS中，所以 " + t + "禁止访问，强制重定向到" + App.FileRoot + "/temp/");
		return App.FileRoot + "/temp/";
	}

	@Override
	public String getBucketName() {
		return "";
	}
}
