/*
 * Gatekeeper for pages that need a logged-in user. Each public check wraps an ILoginCheck rule and
 * passes it to loginCheck, which loads the User from the request and runs the rule. On success it
 * applies device binding and the password policy. On failure it either redirects to the SSO
 * /sso/login page, with Base32-encoded return addresses, or to a tip page. hadLogined is the SSO
 * side of that round trip: it hands a tokenid and a cached key to SSOLoginCallback. A session
 * counter caps repeated login redirects.
 */
package sso;

import app.User;

import appCache.UserAndDepartmentCache;

import config.CacheConfig;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jun.db.impl.DataStoreFactory;
import jun.db.util.Base32Coder;

import org.json.JSONObject;

import rbac.URLFilter;

import util.AppCache;
import util.DBF;
import util.DateTool;
import util.FF;
import util.Session;
import util.TimeStamp;

public class SSOLoginCheck {

	/**
	 * Sentinel returned by the rules. loginCheck tests for it with equals to choose the SSO
	 * redirect over a tip page, so rules must return this exact text.
	 */
	public static String UNLOGIN = "未登录";
	/**
	 * Session attribute name. It counts consecutive SSO login redirects and is reset to "0"
	 * whenever a check succeeds.
	 */
	public static String loginCheckLoopCount = "loginCheckLoopCount";

	/**
	 * Ids below zero mean not logged in. Id -10000 uses the user's name as the error text, and
	 * sysUserNeed additionally requires isSysUser.
	 */
	public static boolean loginCheck(HttpServletRequest request, HttpServletResponse response, boolean sysUserNeed) {
		return loginCheck(request, response, new ILoginCheck() {
			public String check(User user) {
				boolean logined = user.getId() >= 0;
				boolean isSysUser = user.isSysUser();
				String error = "";
				if (!logined) {
					if (user.getId() == -10000) { // userid = -10000 时以用户名作为错误信息
						return user.getName();
					}
					return UNLOGIN;
				} else {
					if (!sysUserNeed)
						return "";

					if (isSysUser)
						return "";
					else
						return "必须是拥有系统管理权限的人员";
				}

			}
		});
	}

	/**
	 * 缺省登陆处理，需要系统管理员或老板身份
	 */
	public static boolean sysUserOrGroupMasterLoginCheck(HttpServletRequest request, HttpServletResponse response) {
		return sysUserOrGroupMasterLoginCheck(request, response, "");
	}

	/**
	 * Passes system users and corporation masters. When orURL is non-empty, it also passes users
	 * for whom URLFilter.urlOnCommision returns empty or "needNotcheck".
	 */
	public static boolean sysUserOrGroupMasterLoginCheck(HttpServletRequest request, HttpServletResponse response,
			String orURL) {
		return loginCheck(request, response, new ILoginCheck() {
			public String check(User user) {
				boolean logined = user.getId() >= 0;
				boolean isSysUser = user.isSysUser();
				String error = "";
				if (!logined)
					return UNLOGIN;
				if (isSysUser)
					return "";

				if (user.isCorporationMaster())
					return "";

				if (!orURL.isEmpty()) {
					String urlCheck = URLFilter.urlOnCommision(user.getId(),
							FF.getCurrentCorporationIdForCurrenUser(request), orURL, FF.getClientIpAddr(request));
					if (urlCheck.isEmpty())
						return "";
					if (urlCheck.equals("needNotcheck")) {
						return "";
					}
				}
				return "必须是拥有系统管理权限或者是企业管理员或工作台中有“人员管理”菜单项";
			}
		});
	}

	/**
	 * The rule clears the token's cache entries and the session user, then always returns UNLOGIN,
	 * so this call always redirects to SSO login and returns false.
	 */
	public static boolean loginAgain(HttpServletRequest request, HttpServletResponse response) {
		return loginCheck(request, response, new ILoginCheck() {
			public String check(User user) {
				String tokenid = FF.getTokenIdFromRequest(request);
				Session.removeCache(tokenid);
				FF.setSessionValue(request, User.currentLoginedUser, null);
				Session.removeCache(tokenid + ":platform");
				return UNLOGIN;
			}
		});
	}

	/**
	 * Passes system users, users for whom Session.isArchitect holds, and corporation masters.
	 */
	public static boolean sysUserOrGroupMasterOrDeveloperLoginCheck(HttpServletRequest request,
			HttpServletResponse response) {
		return loginCheck(request, response, new ILoginCheck() {
			public String check(User user) {
				boolean logined = user.getId() >= 0;
				boolean isSysUser = user.isSysUser();
				String error = "";
				if (!logined)
					return UNLOGIN;
				if (isSysUser)
					return "";

				if (Session.isArchitect(user.getId()))
					return "";

				if (user.isCorporationMaster())
					return "";

				return "必须是拥有系统管理权限或者是部门管理员或者有开发角色的用户";
			}
		});
	}

	/**
	 * 缺省登陆处理，需要系统管理员或架构师身份
	 */
	public static boolean sysUserOrArchitectLoginCheck(HttpServletRequest request, HttpServletResponse response) {
		return loginCheck(request, response, new ILoginCheck() {
			public String check(User user) {
				boolean logined = user.getId() >= 0;
				boolean isSysUser = user.isSysUser();
				String error = "";
				if (!logined)
					return UNLOGIN;
				if (isSysUser)
					return "";

				if (Session.isArchitect(user.getId()))
					return "";

				return "必须是拥有系统管理权限或者有开发角色的用户";
			}
		});
	}

	/**
	 * 缺省登陆处理，需要系统管理员或开发者身份
	 */
	public static boolean sysUserOrDeveloperLoginCheck(HttpServletRequest request, HttpServletResponse response) {
		return loginCheck(request, response, new ILoginCheck() {
			public String check(User user) {
				boolean logined = user.getId() >= 0;
				boolean isSysUser = user.isSysUser();
				String error = "";
				if (!logined)
					return UNLOGIN;
				if (isSysUser)
					return "";

				if (user.isDeveloper())
					return "";

				return "必须是拥有系统管理权限或者有开发权限的用户";
			}
		});
	}

	/**
	 * Unlike the other developer check, system users are not let through here unless they are also
	 * developers.
	 */
	public static boolean developerLoginCheck(HttpServletRequest request, HttpServletResponse response) {
		return loginCheck(request, response, new ILoginCheck() {
			public String check(User user) {
				boolean logined = user.getId() >= 0;
				String error = "";
				if (!logined) {
					return UNLOGIN;
				}

				if (user.isDeveloper())
					return "";

				return "必须是拥有开发权限的用户";
			}
		});
	}

	/**
	 * 闭包实现回调检查
	 */
	public static boolean loginCheck(HttpServletRequest request, HttpServletResponse response, ILoginCheck check) {
		// Returns true only when the rule returns empty and the binding and password checks pass.
		// Every false path except an exception first sends a redirect, so callers should stop
		// writing the response. An exception is only logged and yields false with no redirect.
		TimeStamp tm = new TimeStamp(true);
		try {
			try {

				// The password-change page skips the expiry checks, so a user with an expired
				// password can still reach the page that fixes it.
				boolean forceDontExpireCheck = request.getRequestURI().indexOf("sys_user_changepwd") >= 0;

				User user = User.getUserFromRequest(request);
				tm.stamp("获取用户信息");
				boolean logined = user.getId() >= 0;
				boolean isSysUser = user.isSysUser();
				String error = check.check(user);
				if (error.isEmpty()) {

					String homeURL = request.getRequestURL().toString().substring(0,
							request.getRequestURL().length() - request.getRequestURI().length());

					if (CacheConfig.get("/登录管理/登录绑定", "false").equals("true")) {
						int userid = user.getId();
						String clientcode = user.lastloginclientcode;
						// The stored list has all whitespace removed and is split on commas: " A1,
						// * " becomes ["A1","*"], and "*" admits any client code.
						String t = FF.decryptString(AppCache.getCache(UserAndDepartmentCache.prefix_userid2clientcode + userid, ""));
						t = t.replaceAll("\\s", "");
						String[] ts = t.split(",");
						boolean isValidClientCode = false;
						for (int i = 0; i < ts.length; i++) {
							String s = ts[i].trim();
							if (s.equals(clientcode)||s.equals("*")) {
								isValidClientCode = true;
								break;
							}
						}
						if (!isValidClientCode) {
							String tipInfo = "";
							if (clientcode.isEmpty())
								tipInfo = "请在启动辅助登录程序后，再刷新本页面";
							tipInfo = user.getName() + "，您好，当前设备未做登录授权，禁止登录";
							response.sendRedirect(homeURL + "/" + FF.buildTipInfoURL(tipInfo));
							return false;
						}
					}


					// 检查密码期限相关
					if (!forceDontExpireCheck && CacheConfig.get("/安全/密码策略/enabled", "false").equals("true")) {
						int expireDays = CacheConfig.get("/安全/密码策略/expire", 60);
						Date d = user.getPWDModifiedDate();
						DateTool dt = new DateTool();
						// Passwords older than the configured number of days, 60 by default, are
						// sent to the change-password link.
						if (dt.daysBetween(new Date(), d) > expireDays) {
							String tipInfo = "";
							tipInfo = user.getShowName() + "，您好，密码已过期<br><br><br>"
									+ "<a class=\"btn btn-primary\" href=\"sso/sys_user_changepwd?relogin=true\">修改密码并重新登录</a>";
							response.sendRedirect(homeURL + "/" + FF.buildTipInfoURL(tipInfo));
							return false;
						}

						// 检查密码复杂度
						String pwdState = user.getPasswordState();
						// A non-empty password state is shown to the user as the reason the
						// password is too simple.
						if (!pwdState.equalsIgnoreCase("")) {
							String tipInfo = "";
							tipInfo = user.getShowName() + "，您好，您的密码过于简单，" + pwdState
									+ "<br><br><br><a class=\"btn btn-primary\" href=\"sso/sys_user_changepwd?relogin=true\">修改密码并重新登录</a>";
							response.sendRedirect(homeURL + "/" + FF.buildTipInfoURL(tipInfo));
							return false;
						}
					}

					FF.setSessionValue(request, loginCheckLoopCount, "0");
					return true;
				}

				// 优先取配置过的， 如果没有配置则是当前http协议 + IP
				String homeURL = request.getRequestURL().toString().substring(0,
						request.getRequestURL().length() - request.getRequestURI().length());
				String t = FF.getVMProperty("APP_HOME", "");
				if (!t.isEmpty()) {
					homeURL = t;
					FF.log("强制 homeURL=" + homeURL);
				}

				if (homeURL.endsWith("/"))
					homeURL = homeURL.substring(0, homeURL.length() - 1);
				String style = FF.getStringFromRequest(request, "style", "");

				String qs = request.getQueryString();
				if (qs == null)
					qs = "";
				// The original query is prefixed with "&" so it can be appended after the SSO
				// parameters.
				if (!qs.isEmpty()) {
					qs = "&" + qs;
				}
				// The SSO server gets this server's home URL and the full original URL, each
				// Base32-encoded, so it can send the browser back through SSOLoginCallback.
				if (error.equals(UNLOGIN)) { // 未登录时， 跳转
					error = URLEncoder.encode(error, "UTF-8");
					String selfServer = Base32Coder.encode(homeURL);

					String ssoLoginURL = homeURL + "/sso";
					
					String queryString = request.getQueryString();
					queryString = queryString == null ? "" : "?" + queryString;

					String backToURL = request.getRequestURL() + queryString;
					
					int loopCount = FF.String2Int(FF.getSessionValue(request, loginCheckLoopCount, "0").toString());
					// After 3000 redirects without a successful check, the counter resets and a
					// plain "please log in" tip page is shown instead of the SSO page.
					if (loopCount < 3000) {
						loopCount++;

						FF.setSessionValue(request ,loginCheckLoopCount, loopCount);

						backToURL = Base32Coder.encode(backToURL, "UTF-8");
						
						ssoLoginURL += "/login?backToServer=" + selfServer + "&backToURL=" + backToURL + "&error=" + error + qs;
						// 跳转到单点登录服务器上进行登录
					} else {
						FF.setSessionValue(request, loginCheckLoopCount, "0");
						ssoLoginURL = "/" + FF.buildTipInfoURL("请登录");
					}

					FF.log("没有登录，跳转到：" + ssoLoginURL);
					response.sendRedirect(ssoLoginURL);
				} else {
					// Any other rule message, such as a missing role, is shown on a tip page
					// instead of triggering a login.
					response.sendRedirect(homeURL + "/" + FF.buildTipInfoURL(error));
				}
			} catch (Exception e) {
				FF.log("SSOLoginChecked.mustLogined  error:" + e.getMessage());
			}
			return false;
		} finally {
			// The finally block stamps the timer on every exit path, including the early returns.
			tm.stamp("登录校验完成");
		}
	}

	/**
	 * 检测是否已经登录。
	 */
	public static boolean hadLogined(HttpServletRequest request, HttpServletResponse response) throws IOException {
		// Needs a backToURL parameter, a tokenid cookie and a user with a non-negative id;
		// otherwise it returns false without responding. backToURL is forwarded still encoded, and
		// the callback decodes it.
		String backToServer = FF.getStringFromRequest(request, "backToServer", "");
		String backToURL = FF.getStringFromRequest(request, "backToURL", "");

		// requet 中的参数是必须的
		if (backToURL.isEmpty())
			return false;

		String tokenid = FF.getCookie(request, "tokenid", "/", "");
		// 表示没有登录
		if (tokenid.isEmpty())
			return false;

		FF.log("似乎已登录，继续检查 ");

		User user = User.getUserFromTokenId(tokenid);
		if (user.getId() < 0)
			return false;

		// 认证通过
		String key = DataStoreFactory.newGUID();
		// The stored value "ok" does not start with "born", so SSOLoginCallback deletes the entry
		// on first use.
		Session.setCache(FF.encryptString(key), "ok");
		backToServer = new String(Base32Coder.decode(backToServer), "UTF-8");

		// No needkey field is written, so the callback treats it as false.
		JSONObject js = new JSONObject();
		js.put("token", tokenid);
		js.put("key", key);

		String loginToken = FF.encryptString(js.toString());
		FF.log("回跳到原地址");
		String url = backToServer + "/SSOLoginCallback?backToURL=" + backToURL + "&loginToken=" + loginToken;
		FF.log("原地址 " + url);
		response.sendRedirect(url);

		return true;
	}

	/**
	 * 连接池为空时，跳转到主数据库配置界面
	 */
	public static boolean dbpoolCheck(HttpServletRequest request, HttpServletResponse response) {
		try {
			// Returns true when DBF.dbPoolCount is non-zero. Otherwise it redirects to the main
			// database config page and returns false, and any exception also yields false.
			if (DBF.dbPoolCount() != 0) {
				return true;
			} else {
				String configURL = "/config/maindbConfig.jsp";
				response.sendRedirect(configURL);
			}
		} catch (Exception e) {
		}
		return false;
	}

}
