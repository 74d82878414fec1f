package appCache;


public class UserAndDepartmentCache {

	public static String prefix_userid2clientcode;

	public static String getUserCorproationInfo(int p0) {
		return null;
	}

	public static String getUserOpenIdInPlatform(String p0, String p1, int p2) {
		return null;
	}

	public static void rebuildOneUserDetailInfoCache(int p0) {
		
	}

	public static void syncWXPortrait(String p0, int p1) {
		
	}
}
