/*
 * Declares the string prefixes that cache keys are built from. Each field is public, static and
 * not final, so any code can reassign it.
 */
package cache;

public class CacheBuckeyConst
{
public static String PREFIX_CorporationApps="CorporationApps:";
	/**Purpose: url2id
	Value: String
	*/
	public static String URL2ID="url2id:";
	public static String BASE_URL2ID="baseurl2id:";
	public static String USERID2ROLEIDS="userid2roleids:";
	public static String ROLERIGHT="roleright:";
	/**工作空间ID转换为config表的id
	Type: String
	*/
	public static String PREFIX_ID2Config="WorkspaceId2Config:";
	public static String PREFIX_DDLB="ddlb:";
	public static String PREFIX_SESSION="session:";
	
}
