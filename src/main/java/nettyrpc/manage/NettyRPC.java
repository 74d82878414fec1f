/*
 * Static registry that finds service instances through a Eureka client, keeps one connected Client
 * per server address and one Server per local port, and forwards JSON method calls. init must run
 * first, since every lookup uses the stored eurekaClient. dispatch resolves one instance, or all
 * of them for a broadcast. dispatchToService wraps the call in a className/methodName/param
 * envelope and sends it through a cached or newly started Client. shutdown closes every cached
 * client and stops every server.
 */
package nettyrpc.manage;

import com.netflix.appinfo.InstanceInfo;
import com.netflix.discovery.EurekaClient;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import nettyrpc.client.Client;
import nettyrpc.server.Server;

import org.json.JSONObject;

import rpc.RPC;

import util.FF;

import webApp.App;

public class NettyRPC extends RPC {

	/**
	 * Keyed by RPCServerInfo.toString(), so two infos with the same text share one connection.
	 */
	private static ConcurrentHashMap<String, Client> rpcClientMap = new ConcurrentHashMap<String, Client>();
	private static ConcurrentHashMap<Integer, Server> rpcServerMap = new ConcurrentHashMap<Integer, Server>();
	
	private static String HomeURL = "";
	private static EurekaClient eurekaClient=null;
	private static String virtualHostName = "";
	private static String hostIPAddress = "";
	
	public static void init(String homeURL, EurekaClient client, String vipName, String hostIP) {
		
		HomeURL = homeURL;
		eurekaClient = client;
		virtualHostName = vipName;
		hostIPAddress = hostIP;
	}
	
	/**
	 * Instance metadata key whose value is used as the RPC port, rather than the port registered
	 * with Eureka.
	 */
	public static final String S_NETTY_RPC_PORT = "netty-rpc-port";
	 
	public static ArrayList<RPCServerInfo> getAllRPCServerInfoForService(String serviceName) throws Exception {
		
		ArrayList<RPCServerInfo> ret = new ArrayList<>();
		
		String vipAddress = serviceName;
		// The false argument asks Eureka for non-secure instances.
		List<InstanceInfo> serverInfoList = eurekaClient.getInstancesByVipAddress(vipAddress, false);
	  	
	  	//findTargetHostsList
	  	for(InstanceInfo nextServerInfo: serverInfoList){  //找出目标服务器
	  		
	  		String ip = nextServerInfo.getIPAddr();
	  		
	  		int port = FF.String2Int(nextServerInfo.getMetadata().get(S_NETTY_RPC_PORT));
	  		
	  		ret.add(new RPCServerInfo(ip, port));
	  	}
	  	
	  	return ret;
	}
	
	public static RPCServerInfo getRPCServerInfoForService(String serviceName) throws Exception {
		
		String vipAddress = serviceName;
		InstanceInfo nextServerInfo = null;
		
		int tryCount = 0;
		
		while(true) {
			
			try {
				// Exceptions from Eureka are ignored and count as a failed attempt.
				nextServerInfo = eurekaClient.getNextServerFromEureka(vipAddress, false);
			}
			catch(Exception ex) {}
			
			tryCount++;
			// At most 800 attempts 50 ms apart, so an unavailable service is given up after
			// roughly 40 seconds.
			if(tryCount>800) {
		  		return null;
			}
			
	  		if(nextServerInfo!=null) break;
	  		
		  	FF.sleep(50);
		}

  		String ip = nextServerInfo.getIPAddr();
  		
  		int port = FF.String2Int(nextServerInfo.getMetadata().get(S_NETTY_RPC_PORT));
  		
  		return new RPCServerInfo(ip, port);
	}	
	
	public static void startServer(int port) {
		
		// A port that already has a Server is left alone, so repeated calls start only one server
		// per port.
		if(rpcServerMap.containsKey(port)) {
			return;
		}
		
		int threadCount = 10;//core
		Server server = new Server(port, threadCount);
		rpcServerMap.put(port, server);
		
		server.start();
	}
	
	public static JSONObject dispatch(String serviceName, String className, String methodName, JSONObject param, HttpServletRequest req, HttpServletResponse res) {
		// Defaults to a single instance and a 60-second timeout.
		return dispatch(serviceName, className, methodName, param, req, res, false, 60);
	}
	
	public static JSONObject dispatch(String serviceName, String className, String methodName, JSONObject param, HttpServletRequest req, HttpServletResponse res, boolean broadcast, int timeoutSecond) {

		try {
			
			if(broadcast) {
				
				// Broadcast sends to each instance in turn, waiting for each reply before the
				// next, and discards the replies; the caller gets null.
				ArrayList<RPCServerInfo> serverList = getAllRPCServerInfoForService(serviceName);
				
				for(RPCServerInfo serverInfo: serverList) {
					
					dispatchToService(serverInfo, className, methodName, param, req, res, timeoutSecond);
				}
				
				return null;
			}
			else {
				
				RPCServerInfo serverInfo = getRPCServerInfoForService(serviceName);
				
				if(serverInfo==null) {
					return new JSONObject()
							.put("success", false)
							.put("message", "无法定位" + serviceName + "服务所在地址");
				}
				
				return dispatchToService(serverInfo, className, methodName, param, req, res, timeoutSecond);
			}
		}
		catch(Exception ex) {
			// Any exception, including a failed lookup, yields null rather than an error object.
			return null;
		}
	}

	private static JSONObject dispatchToService(RPCServerInfo serverInfo, String className, String methodName, JSONObject param, HttpServletRequest req, HttpServletResponse res, int timeoutSecond) {
		
		Client client = findRPCClient(serverInfo);
		
		if(client==null) {
			
			return new JSONObject()
					.put("success", false)
					.put("message", "无法连接"+serverInfo.toString());
		}
			
		// Adds this host's address under a reserved key to the caller's own param object before it
		// is serialized.
		param.put("${rpcRouteRemoteAddr}$", App.IPADDRESS);
		
		JSONObject j = new JSONObject();
		j.put("className", className);
		j.put("methodName", methodName);
		j.put("param", param);
		
		String ret = client.call(j.toString(), timeoutSecond);
		
		// Either the reply text or call's own JSON error string is parsed into the returned
		// object.
		return new JSONObject(ret);
	}
	
	private static Client findRPCClient(RPCServerInfo serverInfo) {
		
		if(rpcClientMap.containsKey(serverInfo.toString())) {
			return rpcClientMap.get(serverInfo.toString());
		}
		
		int threadCount = 10;//core

		Client client = new Client(serverInfo, threadCount);

		// A client is cached only after it connects, so a failed start is retried on the next
		// lookup.
		if(client.start()) {
			rpcClientMap.put(serverInfo.toString(), client);
			return client;
		}
		
		return null;
	}
	
	public static void removeClient(Client client) {
		
		// Only drops the cache entry; the client's channel is not closed here.
		rpcClientMap.remove(client.serverInfo.toString());
	}
	
	public static void shutdown() {
		
		//close all rpcClient
		for(Iterator<Client> it = rpcClientMap.values().iterator(); it.hasNext(); ) {
			
			Client client = it.next();
			
			client.close();
		}
		
		// Cleared after closing so that later lookups build new clients.
		rpcClientMap.clear();
		
		
		//close all rpcServer
		for(Iterator<Server> it = rpcServerMap.values().iterator(); it.hasNext(); ) {
			
			Server server = it.next();
			
			server.stop();
		}
		
		rpcServerMap.clear();
	}
}
