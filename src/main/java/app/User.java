/*
 * Represents the logged-in user and resolves one per request from a token held in the shared
 * Session cache. getUserFromRequest reads the token, decrypts the cached JSON into a User, stores
 * it in the HTTP session for getUserFromLocalSession, and puts name, id and developer flag into
 * the logging MDC. Missing fields fall back to the unlogged defaults, with id -9999. Instance
 * methods read the user's corporation memberships from UserAndDepartmentCache to answer management
 * questions.
 */
package app;

import appCache.UserAndDepartmentCache;

import cache.CacheBuckeyConst;

import java.util.ArrayList;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;

import jun.db.core.DataStore;
import jun.db.impl.DataStoreFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.MDC;

import util.AppCache;
import util.FF;
import util.Session;

public class User {
	/**
	 * Key under which the resolved User is kept in the HTTP session.
	 */
	public static String currentLoginedUser="currentLoginedUser";
	private int id;
	private String name;
	private String showName;
	private String mobile;
	private String code;
	private int sysuser;
	private int isgroupmaster;
	private int isarchitect;
	private int departmentId;
	private int developer;
	public String lastloginclientcode;
	public String portraitLastModifyDate;//头像，上次修改时间
	private String pwdmodifieddate="";
	private String passwordState="";
	/**
	 * Shared placeholder for anonymous requests; callers test getId() > 0 to tell a real user from
	 * it.
	 */
	public static User unLoginedUser=new User(-9999,"未登录", "未登录",0, 0, 0,0,0,"","","","0","","");

	/**
	 * Parameter order differs from field order: department comes before isarchitect.
	 */
	public User(int id, String name, String showName, int sysuser, int isgroupmaster,int department, int isarchitect, int developer, String mobile,String code,String lastloginclientcode,String portraitLastModifyDate,String pwdmodifieddate,String passwordState) {
		this.id = id;
		this.name = name;
		this.showName = showName;
		this.sysuser = sysuser;
		this.isgroupmaster = isgroupmaster;
		this.developer = developer;
		this.departmentId=department;
		this.isarchitect= isarchitect;
		this.mobile=mobile;
		this.code=code;
		this.lastloginclientcode=lastloginclientcode;
		this.portraitLastModifyDate=portraitLastModifyDate;
		this.pwdmodifieddate=pwdmodifieddate;
		this.passwordState=passwordState;
	}

	public static void debugLog(String info) {

	}

	public static User getUserFromCookie(String cookie) {
		String tokenid = FF.getTokenIdFromCookieString(cookie);
		return getUserFromTokenId(tokenid);
	}
	
	/**
	 * Reads a JSON array of role ids cached per user and corporation, e.g. user 5 in corporation
	 * "c1" uses key USERID2ROLEIDS + "5:c1"; a miss yields an empty array.
	 */
	public static JSONArray getUserRoles(int userid,String corporationid) {
		String s=AppCache.getCache(CacheBuckeyConst.USERID2ROLEIDS+userid+":"+corporationid, "[]");
		JSONArray roles=new JSONArray(s);
		return roles;
	}
	
	/**
	 * Returns the placeholder user when the session holds nothing, so callers never get null.
	 */
	public static User getUserFromLocalSession(HttpServletRequest request) {
		Object obj=FF.getSessionValue(request,currentLoginedUser,null);
		if(obj==null) {
			return unLoginedUser;
		}
		
		return (User)obj;
		
	}

	
	/**
	 * The login loop counter is reset only for a real user (id > 0), but the session and MDC are
	 * updated even for the anonymous one.
	 */
	public static User getUserFromRequest(HttpServletRequest request) {
		String tokenid = FF.getTokenIdFromRequest(request);
		User user = getUserFromTokenId(tokenid);
		
		if (user.getId() > 0) {
			FF.setSessionValue(request, "loginCheckLoopCount", ""+0);
		}
		FF.setSessionValue(request,currentLoginedUser,user);
		MDC.put("currentUserName",user.getName());
		MDC.put("currentUserId",""+user.getId());
		MDC.put("isDeveloper",user.isDeveloper()?"true":"false");
		return user;
	}


	public static User getUserFromTokenId(String tokenid) {
		// A token equal to FF.ScriptEngineEmulateUser yields a synthetic admin (id 0, sysuser and
		// architect set) whose password date is today.
		if(tokenid.equalsIgnoreCase(FF.ScriptEngineEmulateUser)) {
			return new User(0,"admin","系统",1,0,0,1,0,"","","*","0",FF.get_yyyyMMdd_Date(new Date())   ,""); 
		}
	

		String s = "";
		if (!tokenid.isEmpty()) {
			s = Session.getCache(tokenid,"");
			s = FF.decryptString(s);
		}

		JSONObject js=new JSONObject(s);
		js.getString("userInfoType","local");
		//写本地 最近登录日期
		AppCache.setCache("lastActiveDate:"+js.getInt("id", -9999), FF.get_yyyyMMddHHmmss_noDotFormatedString(new Date()));
		
		User user=new User(js.getInt("id", -9999)  , js.getString("name", "未登录")  , js.getString("showname", "未登录" ),
				js.getInt("sysuser", 0)  , js.getInt("isgroupmaster", 0) , js.getInt("departmentid", 0), 
				js.getInt("isarchitect", 0),js.getInt("developer", 0) ,js.getString("mobile", ""),js.getString("code", ""),
				js.getString("lastloginclientcode", "") ,js.getString("portraitlastupdate", "") ,
				js.getString("pwdmodifieddate", "") ,  js.getString("passwordState", "") 
				);

		return user;
	}

	
 
	
	public String  getPasswordState() {
		return this.passwordState;
	}

	/**
	 * Empty or unparsable dates fall back to 2000.01.01, so the result is never null.
	 */
	public Date  getPWDModifiedDate() {
		String t= this.pwdmodifieddate;
		if(t.isEmpty()){
			t="2000.01.01";
		}
		Date d=FF.String2Date(t);
		if(d==null){
			d=FF.String2Date("2000.01.01");
		}
		return d;
	}

	
	public int getId() {
		return id;
	}
	public String getName() {
		return name;
	}
	public String getCode() {
		return code;
	}
	
	public String getShowName() {
		return showName;
	}
	public String getMobile() {
		return mobile;
	}
	public boolean isSysUser() {
		return sysuser == 1;
	}
	public boolean isGroupMaster() {
		return isgroupmaster == 1;
	}
	
	
	public int getDepartmentId() {
		return departmentId;
	}

	
	public boolean isArchitect() {
		return isarchitect == 1;
	}
	
	public boolean isDeveloper() {
		return developer == 1;
	}
	
	/**
	 * With a null corporation id, any membership counts as master regardless of station; otherwise
	 * the user must be listed in that corporation with station "manager".
	 */
	public boolean isCorporationMaster(String corporationid) {
		JSONArray ja=new JSONArray(UserAndDepartmentCache.getUserCorproationInfo(this.id));
		if(corporationid==null && ja.length()>0) return true;
		for (int i = 0; i < ja.length(); i++) {
			if(ja.getJSONObject(i).getString("id", "").equals(corporationid) && ja.getJSONObject(i).getString("station", "").equals("manager")) return true;
		}
		return false;
	}
	public boolean isCorporationMaster() {
		return isCorporationMaster(null);
	}
	
	/**
	 * Collects every corporation id the user belongs to; the station field is not checked here.
	 */
	public ArrayList<String> managedCorporations(){
		ArrayList<String> ret=new ArrayList<String>();
		JSONArray ja=new JSONArray(UserAndDepartmentCache.getUserCorproationInfo(this.id));
		for (int i = 0; i < ja.length(); i++) {
			String corpid=ja.getJSONObject(i).getString("id", "");
			ret.add(corpid);
		}
		return ret;
	}
	
	/**
	 * True as soon as the other user belongs to any corporation in this user's list.
	 */
	public boolean isCorporationMasterOfSomeone(int userid) {
		ArrayList<String> corps=this.managedCorporations();
		JSONArray ja=new JSONArray(UserAndDepartmentCache.getUserCorproationInfo( userid));
		for (int i = 0; i < ja.length(); i++) {
			String corpid=ja.getJSONObject(i).getString("id", "");
			if(corps.contains(corpid)) return true;
		}
		return false;
	}
	
	/**
	 * When no row matches, an empty row is inserted so row 0 always exists and a blank record is
	 * returned instead of failing.
	 */
	public static JSONObject getUserInfoById(int userId) {
		DataStore ds = DataStoreFactory.newDataStore("", "select * from app_user where id=" + userId);
		ds.retrieve();
		if (ds.getRowCount() == 0) {
			ds.insertRow(0);
		}
		return ds.getJSON(0, false);
	}
}
