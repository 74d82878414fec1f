package util;

import org.json.JSONArray;
import org.json.JSONObject;

import cache.CacheBuckeyConst;
import cache.ICache;
import cache.LocalCache;

/**
 * The cache centre as seen by this service, kept in-process in a LocalCache (shared with Session).
 */
public class AppCache {

	static final ICache cache = new LocalCache();

	/** Seconds a urlOnCommision result is reused. */
	static final int URL_COMMISION_QUICKCACHE_SECONDS = 60;

	public static String getCache(String key) {
		return cache.get(key, null);
	}

	public static String getCache(String key, String defaultValue) {
		return cache.get(key, defaultValue);
	}

	public static void removeCache(String key) {
		cache.remove(key);
	}

	public static void removeCacheMatch(String prefix) {
		cache.removeMatch(prefix);
	}

	public static void setCache(String key, String value) {
		cache.put(key, value);
	}

	/**
	 * The url's id comes from URL2ID+url, else BASE_URL2ID+url without its query. No id: needNotCheck.
	 * Otherwise commision when one of the user's roles in the corporation has ROLERIGHT+roleid+":"+id.
	 */
	public static JSONObject urlOnCommision(int userid, String corporationid, String url, String ip) {
		String quickKey = ICache.prefix_urlOnCommision_quickCache + userid + ":" + corporationid + ":" + url;
		String quick = cache.get(quickKey, null);
		if (quick != null)
			return new JSONObject(quick);

		JSONObject ret = new JSONObject();
		String id = cache.get(CacheBuckeyConst.URL2ID + url, "");
		if (id.isEmpty()) {
			int p = url.indexOf("?");
			String baseURL = p >= 0 ? url.substring(0, p) : url;
			id = cache.get(CacheBuckeyConst.BASE_URL2ID + baseURL, "");
		}
		if (id.isEmpty()) {
			ret.put("needNotCheck", true);
		} else {
			boolean commision = false;
			JSONArray roles = new JSONArray(cache.get(CacheBuckeyConst.USERID2ROLEIDS + userid + ":" + corporationid, "[]"));
			for (String roleid : roles.getArrayList()) {
				if (cache.exists(CacheBuckeyConst.ROLERIGHT + roleid + ":" + id)) {
					commision = true;
					break;
				}
			}
			ret.put("commision", commision);
		}
		cache.put(quickKey, URL_COMMISION_QUICKCACHE_SECONDS, ret.toString());
		return ret;
	}
}
