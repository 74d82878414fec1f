/*
 * Lists, uploads, downloads and deletes files in a MinIO bucket for one numbered file server,
 * reading the endpoint, keys, bucket and public domain from CacheConfig under that server's index
 * on each call. Every operation builds its own MinioClient through getMinioClient. upload creates
 * the bucket with a public-read policy when it is missing, uses objectExists to pick a free object
 * name, and returns a JSON result whose URL comes from getDomain or, when no domain is set, from a
 * fileServer query link. download keeps local copies under the path from
 * getDownloadToLocalFileName and reuses a copy that already exists.
 */
package dfs;

import config.CacheConfig;

import http.OkHttpUtil;

import io.minio.MinioClient;
import io.minio.Result;
import io.minio.ServerSideEncryption;
import io.minio.messages.Item;

import java.io.File;
import java.net.URLEncoder;
import java.util.Map;

import okhttp3.OkHttpClient;

import org.json.JSONArray;
import org.json.JSONObject;

import util.FF;
import util.URLUtil;

import webApp.App;

public class MinioFileServer implements IFileServer {
	/**
	 * Index of the configured server, spliced into every config key; for example, index 2 reads
	 * /文件服务/文件服务器.2/minio_bucket.
	 */
	int serverIndex = 0;

	public MinioFileServer(int serverIndex) {
		this.serverIndex = serverIndex;
	}

	@Override
	public String getBucketName() {
		String bucketName = CacheConfig.get("/文件服务/文件服务器." + serverIndex + "/minio_bucket", "default");
		return bucketName;
	}

	@Override
	public int getImageMaxWidthOrHeight() {
		String t = CacheConfig.get("/文件服务/文件服务器." + serverIndex + "/imageMaxWidthOrHeight", "4096");
		int ret = FF.String2Int(t);
		// A zero from FF.String2Int is treated as unset, so a configured 0 also yields 4096.
		if (ret == 0) {
			ret = 4096;
		}
		return ret;
	}

	@Override
	public JSONArray getFileList(String path) {
		String endpoint = CacheConfig.get("/文件服务/文件服务器." + serverIndex + "/minio_address", "");
		String accessKey = CacheConfig.get("/文件服务/文件服务器." + serverIndex + "/minio_access_key", "");
		String secretKey = CacheConfig.get("/文件服务/文件服务器." + serverIndex + "/minio_access_secret", "");
		String bucketName = getBucketName();

		JSONArray ret = new JSONArray();
		// Listing is non-recursive under a prefix ending in a slash: path "docs" lists "docs/",
		// while an empty path gives "/", which becomes "" to list the bucket root.
		String fullPath = path + "/";
		if (fullPath.equals("/")) {
			fullPath = "";
		}
		try {
			MinioClient minioClient = getMinioClient(endpoint, accessKey, secretKey);
			java.lang.Iterable<Result<Item>> results = minioClient.listObjects(bucketName, fullPath, false);
			for (Result<Item> result : results) {
				Item item = result.get();

				String extName = item.objectName();
				// The extension is the text after the last dot, but only when a dot appears after
				// the first character: "a.tar.gz" gives "gz" and ".env" gives "".
				if (extName.indexOf(".") > 0) {
					extName = extName.substring(extName.lastIndexOf(".") + 1);
				} else {
					extName = "";
				}
				if (item.isDir()) {
					extName = "目录";
				}

				// Directory entries come back as prefixes like "docs/sub/", so the trailing slash
				// is trimmed and only the last segment is kept, giving "sub". File entries keep
				// their full object name.
				String name = item.objectName();
				if (name.endsWith("/")) {
					name = name.substring(0, name.length() - 1);
				}
				if (item.isDir()) {
					int p = name.lastIndexOf("/");
					if (p > 0) {
						name = name.substring(p + 1);
					}
				}

				JSONObject one = new JSONObject();
				one.put("parentPath", fullPath);
				one.put("name", name);
				one.put("type", extName);
				one.put("fullName", item.objectName());
				one.put("isDir", item.isDir());
				if (item.isDir()) {
					one.put("fileSize", "");
					one.put("lastModified", "");
				} else {
					one.put("fileSize", InnerFileServer.fileSize(item.objectSize()));
					one.put("lastModified", FF.get_yyyyMMdd_HHmm_FormatedDate(item.lastModified()));
				}
				FF.log(one.toString());
				ret.put(one);
			}
		} catch (Exception e) {
			System.err.print(e.getMessage());
		}
		return ret;
	}

	@Override
	public String mkdir(String path, String subPath) {
		// Returns a fixed message and changes nothing in the bucket.
		return "暂不支持";
	}

	@Override
	public String rename(String objectName, String newName) {
		return "暂不支持";
	}

	@Override
	public boolean objectExists(String objectName) {
		String endpoint = CacheConfig.get("/文件服务/文件服务器." + serverIndex + "/minio_address", "");
		String accessKey = CacheConfig.get("/文件服务/文件服务器." + serverIndex + "/minio_access_key", "");
		String secretKey = CacheConfig.get("/文件服务/文件服务器." + serverIndex + "/minio_access_secret", "");
		String bucketName = getBucketName();

		try {
			MinioClient minioClient = getMinioClient(endpoint, accessKey, secretKey);
			// statObject throws both when the object is absent and when the server call fails, so
			// both cases report false.
			minioClient.statObject(bucketName, objectName);
			return true;
		} catch (Throwable e) {
			return false;
		}
	}

	private MinioClient getMinioClient(String endpoint, String accessKey, String secretKey) throws Exception {
		int port = 0;
		boolean secure = endpoint == null || !endpoint.startsWith("http://");
		OkHttpClient httpClient = OkHttpUtil.getOkHttpClient();
		String region = null;
		MinioClient minioClient = new MinioClient(endpoint, port, accessKey, secretKey, region, secure, httpClient);
		return minioClient;
	}

	@Override
	public JSONObject upload(String objectName, String showName, String file) throws Exception {
		String bucketName = getBucketName();
		JSONObject ret = new JSONObject().put("success", true);
		// A leading slash is dropped, so "/a/b.png" is stored as object "a/b.png".
		if (objectName.startsWith("/")) {
			objectName = objectName.substring(1);
		}

		String endpoint = CacheConfig.get("/文件服务/文件服务器." + serverIndex + "/minio_address", "");
		String accessKey = CacheConfig.get("/文件服务/文件服务器." + serverIndex + "/minio_access_key", "");
		String secretKey = CacheConfig.get("/文件服务/文件服务器." + serverIndex + "/minio_access_secret", "");

		try {
			MinioClient minioClient = getMinioClient(endpoint, accessKey, secretKey);

			boolean found = minioClient.bucketExists(bucketName);
			if (!found) {
				// Only a newly created bucket gets the policy from getPublicReadPolicy, which
				// makes its objects readable anonymously. Existing buckets keep their policy.
				minioClient.makeBucket(bucketName);
				minioClient.setBucketPolicy(bucketName, getPublicReadPolicy(bucketName));
			}

			// A taken name gets a numbered suffix before its extension until a free one is found:
			// if "a/b.png" and "a/b-1.png" both exist, the upload goes to "a/b-2.png". Without an
			// interior dot, the suffix goes at the end.
			if (objectExists(objectName)) {
				String name0 = objectName;
				String extName = "";
				if (name0.indexOf(".") > 0) {
					int p = name0.lastIndexOf(".");
					name0 = name0.substring(0, p);
					extName = objectName.substring(p);
				}
				for (int i = 0;; i++) {
					objectName = name0 + "-" + (i + 1) + extName;
					if (!objectExists(objectName)) {
						break;
					}
					FF.log(objectName + "已存在， 系统自动重新生成一个文件名，避免覆盖");
				}
			}

			minioClient.putObject(bucketName, objectName, file, (Long) null, (Map) null, (ServerSideEncryption) null,
					(String) null);
			System.out.println("my-filename is uploaded to my-objectname successfully");
		} catch (Throwable e) {
			// Upload errors are reported through success and message rather than thrown, and the
			// URL below is still built for the chosen object name.
			FF.log(e);
			ret.put("success", false);
			ret.put("message", e.getMessage());
		}
		// With a domain "d" set, the URL becomes "d/bucket/a/b.png" and is then encoded by
		// URLUtil. With no domain, a relative fileServer link carries the bucket, object, display
		// name, server index and action=view.
		String dn = this.getDomain();
		String url = dn;
		if (!url.isEmpty()) {
			if (!url.endsWith("/")) {
				url += "/";
			}
			url += FF.pathJoin(bucketName, objectName); // http://domain/ bucketName/objectName
			url = URLUtil.URLEncoder(url);
		} else {
			File f = new File(file);
			String shortName = f.getName();
			// The display name is showName when it is given, otherwise the local file's name, and
			// it is URL-encoded as UTF-8.
			if (showName != null && !showName.isEmpty()) {
				shortName = showName;
			}
			shortName = URLEncoder.encode(shortName, "UTF-8");
			url = "fileServer?bucketName=" + bucketName + "&objectName=" + objectName + "&fileName=" + shortName + "&serverIndex=" + serverIndex + "&action=view";
		}
		ret.put("url", url);
		ret.put("url_img", url);
		ret.put("serverindex", serverIndex);
		ret.put("bucketname", getBucketName());
		ret.put("objectname", objectName);
		ret.put("filename", showName);
		return ret;
	}

	/**
	 * Builds an S3-style bucket policy that lets any principal perform s3:GetObject on every
	 * object in the bucket.
	 */
	private static String getPublicReadPolicy(String bucketName) {
		JSONObject statement = new JSONObject();
		statement.put("Effect", "Allow");
		statement.put("Principal", new JSONObject().put("AWS", new JSONArray().put("*")));
		statement.put("Action", new JSONArray().put("s3:GetObject"));
		statement.put("Resource", new JSONArray().put("arn:aws:s3:::" + bucketName + "/*"));
		JSONObject policy = new JSONObject();
		policy.put("Version", "2012-10-17");
		policy.put("Statement", new JSONArray().put(statement));
		return policy.toString();
	}

	@Override
	public String getDownloadToLocalFileName(String objectName) {
		String bucketName = this.getBucketName();
		String t = objectName;
		// Only the last path segment is kept, so "a/b/c.png" maps to
		// FileRoot/FileServer/autoDeleteAfterOneHour/c.png. Objects with the same base name in
		// different folders therefore share one local file.
		int p = t.lastIndexOf("/");
		if (p > 0) {
			t = t.substring(p + 1);
		}
		String toFile = App.FileRoot + "/FileServer/autoDeleteAfterOneHour/" + t;
		return toFile;
	}

	@Override
	public String download(String objectName) throws Exception {
		String bucketName = getBucketName();
		if (objectName.startsWith("/")) {
			objectName = objectName.substring(1);
		}

		String endpoint = CacheConfig.get("/文件服务/文件服务器." + serverIndex + "/minio_address", "");
		String accessKey = CacheConfig.get("/文件服务/文件服务器." + serverIndex + "/minio_access_key", "");
		String secretKey = CacheConfig.get("/文件服务/文件服务器." + serverIndex + "/minio_access_secret", "");

		String toFile = this.getDownloadToLocalFileName(objectName);
		FF.makeSurePathOfFileExists(toFile);
		// An existing local copy is returned without contacting MinIO, so a changed object is not
		// fetched again while that copy remains.
		if (FF.fileExists(toFile)) {
			return toFile;
		}
		try {
			MinioClient minioClient = getMinioClient(endpoint, accessKey, secretKey);

			minioClient.statObject(bucketName, objectName); // 检查对象是否存在。
			minioClient.getObject(bucketName, objectName, toFile);
			return toFile;
		} catch (Exception e) {
			// Errors are logged and rethrown to the caller, whereas delete turns them into false.
			FF.log(e);
			throw e;
		}
	}

	@Override
	public boolean delete(String objectName) {
		String bucketName = getBucketName();
		if (objectName.startsWith("/")) {
			objectName = objectName.substring(1);
		}

		String endpoint = CacheConfig.get("/文件服务/文件服务器." + serverIndex + "/minio_address", "");
		String accessKey = CacheConfig.get("/文件服务/文件服务器." + serverIndex + "/minio_access_key", "");
		String secretKey = CacheConfig.get("/文件服务/文件服务器." + serverIndex + "/minio_access_secret", "");

		try {
			MinioClient minioClient = getMinioClient(endpoint, accessKey, secretKey);

			minioClient.statObject(bucketName, objectName); // 检查对象是否存在。
			minioClient.removeObject(bucketName, objectName);
			return true;
		} catch (Exception e) {
			// A missing object or any client error is logged and reported as false instead of
			// being thrown.
			FF.log(e);
			return false;
		}
	}

	@Override
	public String getDomain() {
		String d = CacheConfig.get("/文件服务/文件服务器." + serverIndex + "/minio_dn", "");
		// Whitespace is trimmed, so a blank setting counts as no domain and upload falls back to
		// the fileServer link.
		d = d.trim();
		return d;
	}
}
