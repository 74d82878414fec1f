/*
 * Servlet filter on every path that, when App.needURLFilter is on, runs checks in a fixed order:
 * an optional script test on GET query strings, a gate on /druid/ paths, resolution of /url share
 * links, a path-type test, the ignore list, the login test, and a permission lookup through
 * AppCache. A failure ends in a redirect to the tip page built by FF.buildTipInfoURL. For every
 * request that reaches the try, the finally block then forwards /api/ and /rest/ paths to runTask,
 * and passes other requests down the chain only while continueChain is true and nothing is
 * committed.
 */
package rbac;

import app.User;

import config.CacheConfig;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.annotation.WebFilter;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jun.db.core.DataStore;
import jun.db.impl.DataStoreFactory;

import org.json.JSONObject;

import util.AppCache;
import util.FF;
import util.TimeStamp;

import webApp.App;

import ralraTo.log.RPCLog;
import ralraTo.log.RPCLogPool;

@WebFilter(filterName = "URLFilter", urlPatterns = { "/*" })//拦截所有url
public class URLFilter implements Filter {
    // Read once at class load from the APP_XSS_FILTE VM property; only the text true, in any case,
    // turns the check on.
    public static boolean needXSSCheck=FF.getVMProperty("APP_XSS_FILTE", "false").equalsIgnoreCase("true");
    
    private static String contextPath=null;
    private static String TipURL=null;
     
	public void init(FilterConfig arg) throws ServletException {
	}
    
	// Each entry is matched as ".jsp" or ".htm" anywhere in the URI, so ".html" also counts.
	public static String[] mimeNeedCheck=new String[] {
	    	"jsp","htm"
	 };
	
	// Both exceptions are shared instances thrown from doFilter; only their messages are used, as
	// the tip text.
	public static Exception norightExceptSysUser=new Exception("仅管理员允许访问");
	public static Exception XSSException=new Exception("非法脚本注入");
	public static ArrayList<String> igonreURIList=new ArrayList<String>();
	static {
		igonreURIList.add("tipinfo.jsp");
		igonreURIList.add("helthcheck");
		igonreURIList.add("status");
		igonreURIList.add("login.jsp");
		igonreURIList.add("login");
		igonreURIList.add("tipinfo.jsp");
		igonreURIList.add("SSOLoginCallback");
		igonreURIList.add("RPCRouter");
		igonreURIList.add("share");
		igonreURIList.add("resource");
		igonreURIList.add("runTask");
		igonreURIList.add("websocket");
		igonreURIList.add("billedit");
		igonreURIList.add("m-billedit");
	}

	 // Compares only the last path segment, exactly, with the list. For example "/ctx/login" gives
	 // "login" and is skipped, while "/ctx/login/x" gives "x" and is checked.
	 public static boolean neednotFilter(String uri) {
		int index=uri.lastIndexOf("/");
		if(index>=0) {
			uri=uri.substring(index+1);
		}
		if (igonreURIList.contains(uri) ) {
			return true;
		}
		return false;
	  }

	public void  doFilter(ServletRequest req, ServletResponse res,
			FilterChain chain) throws IOException, ServletException {
		TimeStamp tm=new TimeStamp(false);
		boolean continueChain = true;
		HttpServletRequest httpReq = (HttpServletRequest)req;
		HttpServletResponse httpRes = (HttpServletResponse)res;
		String uri = httpReq.getRequestURI();
		// With filtering off, only /druid/ paths still go through the checks. Everything else goes
		// straight down the chain and also skips the /api/ and /rest/ rewrite.
		if(!App.needURLFilter && uri.indexOf("/druid/")<0) {
			chain.doFilter(req, res);
			return;
		}
		
		String relativePath="";
		try {
			String method=httpReq.getMethod().toLowerCase();
			//XSS校验：GET请求参数中含<script>则拒绝
			if(needXSSCheck) {
			String queryString=httpReq.getQueryString();
			// The query string is lower-cased first, so any casing of the percent-encoded opening
			// script tag matches.
			if(queryString!=null && method.equals("get") && queryString.toLowerCase().indexOf("%3cscript%3e")>=0 ) {
				throw XSSException;
			}
			}
			//druid的访问必须拦截,用户访问必须是系统用户，或持有令牌才能访问
			if(uri.indexOf("/druid/")>=0) {
				User user=User.getUserFromRequest(httpReq);
				if(!user.isSysUser() && !FF.getStringFromRequest(httpReq, "token","").equals("<DRUID_ACCESS_TOKEN>")) {
					// Prefixes the tip URL built in the catch block with "../", so it resolves one
					// directory above the druid request.
					relativePath="../";
					throw norightExceptSysUser;
				}
			}
			//拦截处理/url?id的访问，系统地址共享
			if(uri.indexOf("/url")>=0) {
				String id=httpReq.getQueryString();
				if(id==null) {
					id="err";
				}
				// Only an optional minus sign and digits pass, and this value is concatenated into
				// the SQL, so the test must stay ahead of the query. "/url?42" gives id "42";
				// "/url" alone gives "err" and is rejected.
				if(!id.matches("-?\\d+")) {
					throw new Exception("非法的共享地址");
				}
				DataStore ds=DataStoreFactory.newDataStore("", "select * "
						+ " from app_urlshare where id="+id);
				ds.setUpdateProperty("app_urlshare", "id", "*", "id");
				ds.retrieve();
				if(ds.getRowCount()==0) {
					throw new Exception("非法的共享地址");
				}
				Date d1=new Date();
				Date d2=ds.getDate(0, "expirydate");
				int lc=ds.getInt(0, "limitcount");
				if(d2.getTime()<d1.getTime()) {//过期处理
					ds.deleteRow(0);
					ds.update(true);
					throw new Exception("共享地址已过期");
				}
				// A limitcount of -1 means unlimited. Otherwise the visit is counted first: with
				// limitcount 3 and visitedcount 3, the new count 4 exceeds the limit and the row
				// is deleted, while visitedcount 2 becomes 3 and is saved before the forward.
				if(lc!=-1) {//有次数限制
					int vc=ds.getInt(0, "visitedcount")+1;
					if(vc>lc) {
						ds.deleteRow(0);
						ds.update(true);
						throw new Exception("共享地址已达访问次数上限，禁止再访问");
					}
					ds.setValue(0, "visitedcount", vc);
					ds.update(true);
				}
				String jumpTo=ds.getString(0, "url");
				FF.log("重定向："+jumpTo);
				// The finally block still runs after this return, with continueChain still true.
				// Whether anything else happens is decided by the isCommitted test and the /api/
				// and /rest/ branches.
				httpReq.getRequestDispatcher(jumpTo).forward(httpReq, httpRes);  
				return;
			}
			//只校验jsp、htm及无扩展名的请求
			boolean needCheck=false;
			// Any dot in the URI turns on the extension test. A URI without a dot, such as a
			// route, is always checked, while one like "/ctx/a.css" is let through.
			if(uri.indexOf(".")>0){
				for(int i=0;i<mimeNeedCheck.length;i++) {
					if(uri.indexOf("."+mimeNeedCheck[i])>0) {
						needCheck=true;
						break;
					}
				}
			}else {
				needCheck=true;//其他特殊情况如路由
			}
			if(!needCheck) {
				// This return, like the ones below, only leaves the try: the finally block still
				// passes the request down the chain with continueChain true.
				return;//不需要校验的直接放行
			}
			//忽略列表中的URL不校验
			if(neednotFilter(uri)) {
				return;
			}
			
			User user=User.getUserFromRequest(httpReq);
			//未登录用户不校验
			if(user.getId()<0) {
				return;
			}
			
			String url=getShortURL(httpReq);
			//设置参数的编码格式，使得URL的输入或下载文件名等不会含有乱码
			if(method.equals("post")) {
				req.setCharacterEncoding("UTF-8");
				res.setContentType("text/html; charset=UTF-8");
			}

			//权限校验，不通过则跳转到提示页面，禁止后续URL执行
			String check=urlOnCommision(user.getId(),FF.getCurrentCorporationIdForCurrenUser(httpReq),url,
					FF.getClientIpAddr(httpReq));
			// The sentinel from urlOnCommision ends the checks without logging. An empty string
			// means allowed; any other text is the denial message.
			if(check.equals("needNotcheck")) {
				 return;
			}
			if(!check.isEmpty()) {//有提示信息则无权限
				// System users keep access to config_tree_main.jsp even when denied, and go on to
				// the logging step.
				if(uri.indexOf("config_tree_main.jsp")>=0 && user.isSysUser()){
					//系统用户可访问config_tree_main.jsp
				}else {
					String errorURL=FF.buildTipInfoURL(check);
					continueChain = false;
					httpRes.sendRedirect(errorURL);
					return;
				}
			}
			
			continueChain = true;
			tm.stamp("over");
			//按配置记录URL访问日志
			boolean needLog=CacheConfig.get("/日志/工作台URL访问日志/enabled", false);
			if(needLog) {
				RPCLogPool.push(new RPCLog(
					FF.getIpAddr(httpReq),"URL",url,new Date(),user.getShowName(),user.lastloginclientcode,user.getId(),"记录的是校验耗时，非打开耗时",tm.getCost()));
			}
		}catch (Exception e) {
			// Any exception, including the shared ones thrown above, is shown through its message
			// on the tip page. relativePath is empty except for the druid rejection.
			String errorURL=relativePath+FF.buildTipInfoURL(e.getMessage());
			continueChain = false;
			httpRes.sendRedirect(errorURL);
		}finally {
			//api和rest请求转发到runTask，其余按需继续过滤链
			if(uri.indexOf("/api/")>=0) {
				// This is reached only when filtering is on. For example, "/ctx/api/orders"
				// becomes "/ctx/runTask?task=orders".
				String newURL=uri.replaceAll("/api/","/runTask?task=");
				continueChain = false;
				httpReq.getRequestDispatcher(newURL).forward(httpReq, httpRes);
				return;
			}
			if(uri.indexOf("/rest/")>=0) {
				String newURL=uri.replaceAll("/rest/","/runTask?task=");
				continueChain = false;
				httpReq.getRequestDispatcher(newURL).forward(httpReq, httpRes);
				return;
			}
			// The commit test keeps a redirect or forward that was already sent from being
			// followed by the rest of the chain.
			if(chain!=null && continueChain && !httpRes.isCommitted()) {
				chain.doFilter(req, res);
			}
		}
	}
	
	// Lazily set to "/tipinfo.jsp"; the catch returns the same value.
	public static String getTipURL() {
		try {
			if(TipURL==null) {
				TipURL="/tipinfo.jsp";
			}
			return TipURL;
		}catch (Exception e) {
			return "/tipinfo.jsp";
		}
	}
	
	// Builds the servlet path without its leading slash, plus the query string; this is the form
	// urlOnCommision checks. Servlet path "/page.jsp" with query "a=1" gives "page.jsp?a=1", and
	// with no query gives "page.jsp".
	public static String getShortURL(HttpServletRequest httpReq) {
		if(contextPath==null) {
			contextPath=httpReq.getContextPath()+"/";
		}
		String qs=httpReq.getQueryString();
		String s=httpReq.getRequestURI();
		s=httpReq.getServletPath();
		if(s.startsWith("/")) {
			s=s.substring(1);
		}
		if(qs==null) {
			qs="";
		}
		if(!qs.isEmpty())
		{
			qs="?"+qs;
		}
		String url=s+qs;
		return url;
	}
	
	// Same query handling as getShortURL, but keeps the scheme, host, port and full path from
	// getRequestURL.
	public static String getFullURL(HttpServletRequest httpReq) {
		String url = httpReq.getRequestURL().toString();//带协议、主机和端口的完整地址
		String qs=httpReq.getQueryString();
		if(qs==null) {
			qs="";
		}
		if(!qs.isEmpty())
		{
			qs="?"+qs;
		}
		return url+qs;
	}
	
	public static String urlOnCommision(int userid,String corporationid,String url
			,String ip) {
		long d1=System.currentTimeMillis();
		
		JSONObject js=AppCache.urlOnCommision(userid,corporationid, url,ip);
		
		long d2=System.currentTimeMillis();
		FF.log(url+" 对 userid="+userid+"的权限校验耗时："+(d2-d1)+" ms ");
		
		// Missing keys default to no commision, whitelist passed and check needed, so a result
		// without commision is a denial.
		boolean b1=js.getBoolean("commision", false);
		boolean b2=js.getBoolean("whitelistCheckPass", true);
		boolean b3=js.getBoolean("needNotCheck", false);
		// needNotCheck wins over both other flags.
		if(b3) {//此URL不需要任何校验
			 return "needNotcheck";
		}
		if(!b1 || !b2) {
			String ret="";
			if(!b1) {
				ret="您无此权限";
			}
			// When both flags fail, this assignment runs last, so the message with the trailing
			// full stop is returned. Either way the text is non-empty, which doFilter treats as
			// denied.
			if(!b2) {
				ret="您无此权限。";
			}
			FF.log(ret);
			return ret;
		}
		return "";
	}
	
	public void destroy() {
	}
}
