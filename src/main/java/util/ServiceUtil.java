/*
 * Resolves a service name to instances through App.eurekaClient. An instance counts as healthy
 * only when its health-check URL returns exactly "ok". Because it is also an RPCBase whose
 * mustLogin returns false for every method, getServiceHomeURL can be called through the router as
 * an RPC method.
 */
package util;

import com.netflix.appinfo.InstanceInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import webApp.App;

public class ServiceUtil extends RPCBase {
	public static final String COMMON_SERVICE_PORT = "common_service_port";
	public static final String COMMON_SERVICE_HOST = "common_service_host";

	@Override
	public boolean mustLogin(String method, JSONObject param) {
		return false;
	}
	
	
	//todo 如何实现自动从多个中选择最优地址
	//或者暴露eureka服务，增加一个接口getAllServerForService
	//查出所有服务，不要在此做判定
	public static ArrayList<ServiceInfo> getAllServerInfoForService(String serviceName){
		ArrayList<ServiceInfo> ret = new ArrayList<>();
		try{
			String vipAddress = serviceName;
			List<InstanceInfo> serverInfoList = App.eurekaClient.
					getInstancesByVipAddress(vipAddress, false);
			InstanceInfo nextServerInfo = null;
			
			for (InstanceInfo nextServerInfo_:serverInfoList){
				nextServerInfo = nextServerInfo_;
				String healthCheckURL = nextServerInfo.getHealthCheckUrl();
				if (!FF.getStringFromURL(healthCheckURL, "UTF-8").equals("ok")) {
					FF.log("服务：" + healthCheckURL + "似乎无法访问。继续找下一个可用的服务器");
					continue;
				}
				
				String ip = nextServerInfo.getMetadata().get(COMMON_SERVICE_HOST);
				int port = FF.String2Int(nextServerInfo.getMetadata().get(COMMON_SERVICE_PORT));
				ret.add(new ServiceInfo(ip, port));
			}
		}catch(Exception e) {
			//a bit hard coding!
			FF.log("getAllServerInfoForService中发生异常："+e.getMessage());
			ret.add(new ServiceInfo("localhost", 8080));
		}
		return ret;
	}
	/**
	 * No health check is made: every registered instance's home page URL is returned, and lookup
	 * exceptions propagate to the caller.
	 */
	public static ArrayList<String> getAllHomeURLForService(String serviceName) throws Exception {
		ArrayList<String> urls = new ArrayList<>();
		String vipAddress = serviceName;
			List<InstanceInfo> serverInfoList = App.eurekaClient.
					getInstancesByVipAddress(vipAddress, false);
			InstanceInfo nextServerInfo = null;
			for (InstanceInfo nextServerInfo_:serverInfoList){
					nextServerInfo = nextServerInfo_;
					String healthCheckURL = nextServerInfo.getHealthCheckUrl();
					String serviceHomePageURL = nextServerInfo.getHomePageUrl();
					urls.add(serviceHomePageURL);
			}

		return urls;

	}

	//todo 如何实现自动从多个中选择最优地址
	//或者暴露eureka服务，增加一个接口getAllServerForService
	//查出所有服务，不要在此做判定
	public static String getHomeURLForService(String serviceName) throws Exception {
		String vipAddress = serviceName;
		InstanceInfo nextServerInfo = null;
		while (true) {
			try {
				nextServerInfo = App.eurekaClient.
						getNextServerFromEureka(vipAddress, false);
			} catch (Exception e) {
				throw new Exception("无法获取服务" + serviceName);
			}

			if (nextServerInfo == null)
				throw new Exception(serviceName + "不存在");

			String healthCheckURL = nextServerInfo.getHealthCheckUrl();
			if (FF.getStringFromURL(healthCheckURL, "UTF-8").equals("ok"))
				break;
			FF.log("服务：" + healthCheckURL + "似乎无法访问。继续找下一个可用的服务器");
			nextServerInfo = null;
		}
		
		if (nextServerInfo==null)
			throw new Exception("无法获取提供正常服务的"+ serviceName);

		String serviceHomePageURL = nextServerInfo.getHomePageUrl();
		return serviceHomePageURL;
	}
	
	
	/**
	 * Any lookup failure yields false.
	 */
	public static boolean serviceIsReady(String service) {
		try{
			String url = getHomeURLForService(service);
			return !url.isEmpty();
		}catch(Exception e) {
			return false;
		}
	}

	/**
	 * success stays true even on failure, where "value" carries the error text instead of a URL.
	 */
	public JSONObject getServiceHomeURL(JSONObject param) {

		JSONObject ret = new JSONObject("{success:true}");
		String service = param.getString("service","");
		try {
			ret.put("value", getHomeURLForService(service));
		}catch(Exception e) {
			ret.put("value", e.getMessage());
		}
		return ret;

	}

}
