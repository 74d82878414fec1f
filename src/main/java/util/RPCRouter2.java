/*
 * Receives JSON calls over HTTP POST at /RPCRouter2 and either runs them in this process or
 * forwards them to another instance of a named service found through Eureka. A request body names
 * a class, a method and a parameter object. With an empty service name, RPC creates the class,
 * verifies access through RPCBase, and invokes the method by reflection. Otherwise
 * dispatchToService picks one healthy instance, or every instance when broadcasting, and POSTs the
 * call to its /RPCRouter. The static init supplies the home URL and Eureka client that forwarding
 * and isOneOfServers read, and two static maps cache method lookups across threads.
 */
package util;

import app.User;

import com.netflix.appinfo.InstanceInfo;
import com.netflix.discovery.EurekaClient;
import com.netflix.discovery.shared.Application;

import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jun.db.impl.DataStoreFactory;

import org.apache.http.HttpEntity;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

import rpc.NeedRPCLog;

import webApp.App;

//用于集群服务
@WebServlet(name = "RPCRouter2", urlPatterns = { "/RPCRouter2" })
public class RPCRouter2 extends HttpServlet {
	// Compared case-insensitively with a target's home page URL; a match makes dispatchToService
	// run the call in-process instead of over HTTP.
	private static String HomeURL = "";
	// Read only by isOneOfServers, to walk every registered instance.
	private static EurekaClient eurekaClient = null;
	private static String virtualHostName = "";
	private static String hostIPAddress = "";
	
	// Static, so the values are shared by every servlet instance and by the static dispatch
	// methods.
	public static void init(String homeURL, EurekaClient eurekaclient, String virtualhostname, String hostipaddress){
		HomeURL = homeURL;
		eurekaClient = eurekaclient;
		virtualHostName = virtualhostname;
		hostIPAddress = hostipaddress;
	}
	// Keyed by "className.methodName"; holds the public method that takes a single JSONObject.
	// Concurrent lookups may both miss and both store the same method, which is harmless.
	private static ConcurrentHashMap<String, Method> classMethodMap = new ConcurrentHashMap<>();
	// A key is present only when the cached method carries NeedRPCLog, and it is filled only on
	// the first lookup of that method.
	private static ConcurrentHashMap<String, Boolean> methodNeedLog = new ConcurrentHashMap<>();

	private static final String flatReturn = "jun_only_return_flat_string";// 存在此键，且键值为字符串时，服务端只返回此字符串
	private final String CONTENT_TYPE = "text/html;charset=UTF-8";
	private static int socketTimeout = 60000;
	private static int connectTimeout = 60000;
	private static int connectionRequestTimeout = 60000;
	// Pool limits applied to every HttpClient that dispatchToService builds.
	private static int maxConnTotal = 200;
	private static int maxConnPerRoute = 100;

	// Forwarded calls from a POST get a 300-second timeout. If the result holds a non-empty string
	// under the flat-return key, that raw string is written instead of the JSON; for example
	// {"success":true,key:"OK"} yields the body OK.
	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		String paramString = getStringFromServletInputStream(request.getInputStream());
		JSONObject ret = dispatch(paramString, request, response, 300);
		String retValue = "";
		try {
			response.setContentType(CONTENT_TYPE);
			if (ret instanceof JSONObject)
				retValue = ret.getString(RPCBase.flatReturn,"");
			if (retValue.isEmpty())
				retValue = ret.toString();
		} catch (Exception e) {
			ret.put("success", false);
			ret.put("message", e.getMessage());
			retValue = ret.toString();
		}
		response.getWriter().print(retValue);
	}


	// GET never dispatches; it only writes a fixed notice.
	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		response.setContentType(CONTENT_TYPE);
		response.getWriter().write("仅能以Post方式调用");
	}

	// A new instance is created for each call through the no-arg constructor, so per-request state
	// set by init is never shared. The class must extend RPCBase; a cast failure, a missing method
	// or an exception from the method becomes a failure JSON instead of propagating.
	private static JSONObject RPC( HttpServletRequest req,  HttpServletResponse res,
			String serviceName, String className, String methodName, JSONObject param) {
			//无论哪个服务，首先检验
		JSONObject ret = null;
		Object rpc = null;
		try {
			rpc = Class.forName(className).newInstance();
			((RPCBase)rpc).init(req, res);
			
			String methodFullName = className + "." + methodName;
			// rightVerify returns an empty string to allow the call; any other text aborts before
			// the method is looked up or invoked and becomes the failure message.
			String err = ((RPCBase)rpc).rightVerify(methodFullName, param);
			if (!err.isEmpty()) {
				throw new Exception(err);
			}

			// 方法使用缓存
			Method method = classMethodMap.get(methodFullName);
			if (method == null) {
				Class cls = rpc.getClass();
				// getMethod finds only public methods, including inherited ones, whose single
				// parameter is JSONObject.
				method = cls.getMethod(methodName, JSONObject.class);
				classMethodMap.put(methodFullName, method);
				
				// RPCLog 使用缓存
				for (Annotation annotation : method.getDeclaredAnnotations()) {
					if (annotation instanceof NeedRPCLog) {
						methodNeedLog.put(methodFullName, true);
						break;
					}
				}
			}
			
			
			// An exception thrown inside the target method arrives wrapped in an
			// InvocationTargetException.
			ret = (JSONObject) method.invoke(rpc, param);
			// A method that returns null is reported as a success with an empty message.
			if(ret == null){
				ret= new JSONObject();
				ret.put("success", true);
				ret.put("message", "");
			}
			// Logging happens only after a successful invoke; if RpcCallLog throws, the catch
			// replaces the method's result with a failure.
			if (methodNeedLog.containsKey(methodFullName)) {
				RpcCallLog(req,className, methodName,param,"");
			}
		} catch (Exception e) {
			FF.log(e.getMessage());
			ret = new JSONObject();
			ret.put("success", false);
			ret.put("message", e.getMessage());
		} finally {
			// Every result, success or failure, gets the completion time in epoch milliseconds.
			ret.put("rpcCallTimestamp", System.currentTimeMillis());
		}
		return ret;
	}

	// Same as the overload below with a 300-second timeout.
	public static JSONObject dispatch(String serviceName,String className, String methodName,
			JSONObject param,HttpServletRequest req,
			HttpServletResponse res,boolean broadcast) throws ServletException, IOException {
		return dispatch(serviceName, className, methodName, param,req,res, broadcast,300);
	}

	// Entry point for server-side code. An empty serviceName runs locally and ignores broadcast
	// and timeout. Otherwise the arguments are wrapped in the same envelope doPost reads and
	// forwarded. serviceName must not be null.
	public static JSONObject dispatch(String serviceName,String className, String methodName,
			JSONObject param,HttpServletRequest req, HttpServletResponse res,
			boolean broadcast, int timeoutSecond) throws ServletException, IOException {

		if (serviceName.isEmpty()){
			return RPC(req,res,serviceName,className,methodName,param);
		}
		
		JSONObject wrapper = new JSONObject();
		wrapper.put("classname", className);
		wrapper.put("methodname", methodName);
		wrapper.put("parameter", param);
		String paramString = wrapper.toString();
		return dispatchToService(req,res,paramString,
				serviceName,className, methodName,param,broadcast, timeoutSecond);
  	}	
	
	// Parses a raw POST body. A missing "parameter" becomes an empty object. For example
	// {"$servicename":"order","classname":"a.B","methodname":"c"} is forwarded to "order" without
	// broadcasting.
	private static JSONObject dispatch(String paramString,
			HttpServletRequest req, HttpServletResponse res , int timeoutSecond) throws ServletException, IOException {
		JSONObject param = null;
		JSONObject ret = null;

		JSONObject p = new JSONObject(paramString);
		String serviceName = p.getString("$servicename", "").trim();
		String className = p.getString("classname", "").trim();
		String methodName = p.getString("methodname", "").trim();
		param = p.getJSONObject("parameter", null);
		if (param == null)
			param = new JSONObject();
		
		if (!serviceName.isEmpty()) {
			// The original body string is forwarded unchanged; the service-name key is rewritten
			// later in dispatchToService.
			ret = dispatchToService(req, res, paramString, serviceName, className, methodName, param, false, timeoutSecond);
			return ret;
		}

		return RPC(req, res, serviceName, className, methodName, param);
	}

	// With broadcast, the call goes to each registered home URL in turn, individual results are
	// discarded, and null is returned. Without broadcast, one healthy instance is chosen. Lookup
	// exceptions become a failure JSON.
	private static JSONObject dispatchToService(HttpServletRequest req, HttpServletResponse res,
			String paramString, String serviceName, String className, String methodName, JSONObject param, boolean broadcast, int timeoutSecond) {
			
		try {
			if (broadcast) {
				ArrayList<String> serviceHomePageURLs = ServiceUtil.getAllHomeURLForService(serviceName);
				for (String serviceHomePageURL : serviceHomePageURLs)
					dispatchToService(req, res, paramString, serviceName, className, methodName, param, serviceHomePageURL,
							timeoutSecond);
		
				return null;
			} else {
				String serviceHomePageURL = ServiceUtil.getHomeURLForService(serviceName);
				return dispatchToService(req, res, paramString, serviceName, className, methodName, param, serviceHomePageURL,
						timeoutSecond);
            }
		}catch (Exception e) {
			return new JSONObject().put("success", false).put("message", e.getMessage());
		}
    }

	// Renaming "$servicename" (the [$] class matches a literal dollar) makes the receiving router
	// see an empty service name, so it runs the call locally rather than forwarding it again.
	public static JSONObject dispatchToService(HttpServletRequest req, HttpServletResponse res, String paramString,
				String serviceName, String className,
				String methodName, JSONObject param, String serviceHomePageURL, int timeoutSecond) {
		CloseableHttpClient httpClient = null;
		CloseableHttpResponse response = null;
		HttpPost post = null;
		JSONObject ret = null;
 

		try {
			//教训，这一句话排在try之外的话，当eureka服务器发生故障时候，导致post.releaseConnection()的时候出现异常，
			//将直接导致dispatchToService方法向WEB服务的调用者抛出异常，进而导致毫无原因的webapp级别的500错误。
			paramString = FF.replaceAll(paramString,"[$]servicename","_servicename");
			
			//本服务调用,适用于广播程序
			if (serviceHomePageURL.equalsIgnoreCase(HomeURL)){
				return RPC(req,res,serviceName,className,methodName,param);
			}
	
			// 定义HttpClient
			RequestConfig config = RequestConfig.custom().setSocketTimeout(timeoutSecond*1000)
					.setConnectTimeout(timeoutSecond*1000).setConnectionRequestTimeout(timeoutSecond*1000).build();
			
			// https 跨服务调用
			httpClient = HttpClients.custom() 
				.setDefaultRequestConfig(config)
				.setMaxConnTotal(maxConnTotal)
				.setMaxConnPerRoute(maxConnPerRoute).build();

			// A fresh GUID in the query makes every request URL distinct.
			String url =serviceHomePageURL+"/RPCRouter?timestamp="+DataStoreFactory.newGUID();

			post = new HttpPost(url);
			RequestConfig requestConfig = RequestConfig.custom().setConnectTimeout(timeoutSecond*1000)
					.setConnectionRequestTimeout(timeoutSecond*1000).setSocketTimeout(timeoutSecond*1000).build();
			post.setConfig(requestConfig);

			post.setHeader("Content-Type", "text/html; charset=UTF-8");
			post.setHeader("charset", "UTF-8");

			// An incoming request passes on the caller's token, encrypted, and the caller's
			// address. Server-originated calls send the literal "server" and this host's address
			// instead.
			if (req!=null) {
				String tokenId = FF.getTokenIdFromRequest(req);
				post.setHeader(FF.ENCRYPTED_TOKENID, FF.encryptString(tokenId));
				post.setHeader("rpcRouteRemoteAddr", req.getRemoteAddr());
			}else{
				post.setHeader(FF.ENCRYPTED_TOKENID, "server");
				post.setHeader("rpcRouteRemoteAddr", App.IPADDRESS);
			}
			// 构建POST请求体
			StringEntity myEntity = new StringEntity(paramString, "UTF-8");
			post.setEntity(myEntity);
			response = httpClient.execute(post);
			HttpEntity resultEntity = response.getEntity();
			// A body that is not JSON throws here and ends as a failure result; a missing entity
			// gives a failure naming the URL.
			if (resultEntity != null) {
				String responseText = EntityUtils.toString(resultEntity, "UTF-8");
				ret = new JSONObject(responseText);
			}else{
				ret = new JSONObject();
				ret.put("success", false).put("message",url+"返回null");
			}
			
		}catch (Exception e) {
			ret = new JSONObject();
			ret.put("success", false).put("message", e.getMessage());
		}finally {
			try {
				if (response != null)
					response.close();
			} catch (Exception e) {
			}
			try {
				if (post != null)
					post.releaseConnection();
			} catch (Exception e) {
			}
			try {
				// 关闭HttpClient
				if (httpClient != null)
					httpClient.close();
			} catch (Exception e) {
			}
		}
		return ret;
	}



	// Reads the whole stream as UTF-8 in 1024-char chunks. A read error is swallowed and whatever
	// was read so far, possibly empty, is returned.
	public static String getStringFromServletInputStream(ServletInputStream sis) {
		StringBuilder sb = new StringBuilder();
		InputStreamReader reader = null;
		char[] buff = new char[1024];
		int length = 0;
		try {
			reader = new InputStreamReader(sis, "UTF-8");
			while ((length = reader.read(buff)) != -1) {
				String s = new String(buff, 0, length);
				sb.append(s);
			}
		} catch (Exception e) {
		} finally {
			try {
				reader.close();
			} catch (Exception e) {
			}
		}
		return sb.toString();
	}


	// The parameter text is cut to 100 characters plus "...", so a 250-character parameter logs as
	// 103 characters. request must be non-null.
	static void RpcCallLog(HttpServletRequest request, String classname, String funcname, JSONObject param ,Object sessionID) throws Exception{
		String ps = param.toString();
		if (ps.length()>100)
			ps = ps.substring(0, 100)+"...";
		
		FF.log("RPC:" + request.getRemoteAddr()+"/"+ classname + "." + funcname+"/"+ps+"/"+User.getUserFromRequest(request).getName());
	}

	// Computed once at class load.
	static private String[] localIPs = FF.getAllIPAddress();
	
	// 跨服务调用，用户请求从一个服务到达另一个服务，应该过滤这种情况
	// 后者只该接受来自前者的请求！两者必须存在信任关系！
	// 这里即检测这种信任关系！调用方即前者，被调用方即后者！
	public static boolean isOneOfServers(String ip) {
		if (ip.isEmpty())
			return true;
		if (ip.equals("127.0.0.1"))
			return true;

		if (ip.equals("0:0:0:0:0:0:0:1"))
			return true;
		
		if (ip.equals("localhost"))
			return true;
		// 检查传递的ip是否为本服务的ip！！
		for (int i = 0; i < localIPs.length; i++) {
			if (localIPs[i].equals(ip))
				return true;
		}
		// Reached only when no local match was found; it needs the client from init, and it scans
		// every instance on each call.
		List<Application> apps = eurekaClient.getApplications().getRegisteredApplications();
		for (int i = 0; i < apps.size(); i++) {
			Application one = apps.get(i);
			List<InstanceInfo> infos = one.getInstances();
			for (int j = 0; j < infos.size(); j++) {
				InstanceInfo info = infos.get(j);
				if (info.getIPAddr().equals(ip))
					return true;
			}
		}
		
		return false;
	}
}
