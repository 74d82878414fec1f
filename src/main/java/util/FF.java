package util;

import app.User;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;

public class FF {

	public static HttpServletRequest EHR;

	public static String ENCRYPTED_TOKENID;

	public static String ScriptEngineEmulateUser;

	public static org.slf4j.Logger logger;

	public static boolean zbusEnable;

	public static Object $httpPost(String p0, String p1, boolean p2) throws Exception {
		return null;
	}

	public static String MD5(String p0) {
		return null;
	}

	public static void MkDirs(String p0) {
		
	}

	public static String ReadFile(String p0) {
		return null;
	}

	public static String ReadFile(String p0, String p1) {
		return null;
	}

	public static String SafeExecute(Connection p0, String p1) {
		return null;
	}

	public static String SafeExecute(Connection p0, String p1, boolean p2) {
		return null;
	}

	public static String SafeExecute(String p0, ArrayList<String> p1, boolean p2) {
		return null;
	}

	public static String SafeExecute(String p0, String p1) {
		return null;
	}

	public static String SafeExecute(String p0, String p1, boolean p2) {
		return null;
	}

	public static void SaveToFile(String p0, String p1, boolean p2) {
		
	}

	public static Date String2Date(String p0) {
		return null;
	}

	public static int String2Int(String p0) {
		return 0;
	}

	public static long String2Long(String p0) {
		return 0;
	}

	public static void addDefaultApp2Corporation(String p0) {
		
	}

	public static String appendWhere(String p0, String p1, String p2) {
		return null;
	}

	public static String buildPWD(String p0, int p1) {
		return null;
	}

	public static int buildRandom(int p0) {
		return 0;
	}

	public static String buildTipInfoURL(String p0) {
		return null;
	}

	public static String date2String(Date p0, String p1) {
		return null;
	}

	public static String decryptString(String p0) {
		return null;
	}

	public static String decryptString(String p0, String p1) {
		return null;
	}

	public static void delTree(String p0) {
		
	}

	public static void delay(int p0) {
		
	}

	public static void deleteFile(String p0) {
		
	}

	public static boolean dirExists(String p0) {
		return false;
	}

	public static void dropIndex(String p0, String p1) {
		
	}

	public static String encryptString(String p0) {
		return null;
	}

	public static String encryptString(String p0, String p1) {
		return null;
	}

	public static String exceptionMessage(Throwable p0) {
		return null;
	}

	public static String executeShellCommand(String p0) {
		return null;
	}

	public static boolean fileExists(String p0) {
		return false;
	}

	public static String[] getAllIPAddress() {
		return null;
	}

	public static String getAppRealPath(ServletContext p0, String p1) {
		return null;
	}

	public static String getClientIpAddr(HttpServletRequest p0) {
		return null;
	}

	public static String getCookie(HttpServletRequest p0, String p1, String p2, String p3) {
		return null;
	}

	public static String getCurrentCorporationIdForCurrenUser(HttpServletRequest p0) {
		return null;
	}

	public static String getDefaultCorporationId() {
		return null;
	}

	public static String getFirstAppId() {
		return null;
	}

	public static String getHomeURL(HttpServletRequest p0) {
		return null;
	}

	public static int getIntFromMap(LinkedHashMap<String, String> p0, String p1, int p2) {
		return 0;
	}

	public static int getIntFromRequest(HttpServletRequest p0, String p1, int p2) {
		return 0;
	}

	public static String getIpAddr(HttpServletRequest p0) {
		return null;
	}

	public static JSONArray getJSONArrayFromSQL(String p0, String p1) {
		return null;
	}

	public static Object getSessionValue(HttpServletRequest p0, String p1, String p2) {
		return null;
	}

	public static Object getSessionValue(HttpServletRequest p0, String p1, Object p2) {
		return null;
	}

	public static String getStringFromMap(HashMap<String, String> p0, String p1, String p2) {
		return null;
	}

	public static String getStringFromMap(LinkedHashMap<String, String> p0, String p1, String p2) {
		return null;
	}

	public static String getStringFromRequest(HttpServletRequest p0, String p1, String p2) {
		return null;
	}

	public static String getStringFromSQL(Connection p0, String p1) {
		return null;
	}

	public static String getStringFromSQL(String p0, String p1) {
		return null;
	}

	public static String getStringFromURL(String p0, String p1) {
		return null;
	}

	public static String getTokenIdFromCookieString(String p0) {
		return null;
	}

	public static String getTokenIdFromRequest(HttpServletRequest p0) {
		return null;
	}

	public static int getTomcatPort() {
		return 0;
	}

	public static String getVMProperty(String p0, String p1) {
		return null;
	}

	public static int getVMProperty(String p0, int p1) {
		return 0;
	}

	public static String getZBusNameServer() {
		return null;
	}

	public static String get_yyyyMMddHHmmss_noDotFormatedString(Date p0) {
		return null;
	}

	public static String get_yyyyMMdd_Date(Date p0) {
		return null;
	}

	public static String get_yyyyMMdd_HHmm_FormatedDate(Date p0) {
		return null;
	}

	public static boolean ipInWhitelist(String p0, String p1) {
		return false;
	}

	public static boolean isHostConnectable(String p0, int p1) {
		return false;
	}

	public static boolean isSQLFileForDialect(String p0, String p1) {
		return false;
	}

	public static Map json2map(JSONObject p0, boolean p1) {
		return null;
	}

	public static void log(Object p0) {
		
	}

	public static void makeSurePathOfFileExists(String p0) {
		
	}

	public static String pathJoin(String p0, String p1) {
		return null;
	}

	public static String postStringToURL(String p0, String p1, String p2, boolean p3) {
		return null;
	}

	public static String readFile(String p0) {
		return null;
	}

	public static String removeInvalidCharOfSQL(String p0) {
		return null;
	}

	public static String replaceAll(String p0, String p1, String p2) {
		return null;
	}

	public static String right(String p0, int p1) {
		return null;
	}

	public static Object runScript(String p0, JSONObject p1, HttpServletRequest p2, HttpServletResponse p3) {
		return null;
	}

	public static Object runScript(String p0, String p1, HttpServletRequest p2, HttpServletResponse p3) {
		return null;
	}

	public static void setCookie(HttpServletResponse p0, String p1, String p2, String p3, int p4) {
		
	}

	public static void setHomeURL(String p0) {
		
	}

	public static void setSessionValue(HttpServletRequest p0, String p1, Object p2) {
		
	}

	public static void sleep(int p0) {
		
	}

	public static String[] splitFileName(String p0) {
		return null;
	}

	public static String stackTrace() {
		return null;
	}

	public static String stringInc(String p0) {
		return null;
	}

	public static boolean tableExists(Connection p0, String p1) {
		return false;
	}

	public static boolean tableExists(String p0, String p1) {
		return false;
	}
}
