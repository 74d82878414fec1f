/*
 * Boots and tears down a servlet web application and registers it with Eureka as a singleton that
 * also acts as the instance's Eureka configuration. contextInitialized sets up the OS flags, paths
 * and three single-thread schedulers. A delayed task registers with Eureka. Polling tasks then
 * wait for that registration and for the log and config services before building database pools,
 * loading caches, connecting to zbus and calling the app's startup hook. Static volatile flags are
 * the state these threads share. Incoming zbus messages are routed to inner filters that reset
 * pools or reload caches, and contextDestroyed stops everything and exits the JVM.
 */
package webApp;

import app.DBInit;

import com.alibaba.druid.pool.DruidDataSource;
import com.alibaba.druid.pool.DruidDataSourceFactory;
import com.netflix.appinfo.ApplicationInfoManager;
import com.netflix.appinfo.EurekaInstanceConfig;
import com.netflix.appinfo.InstanceInfo;
import com.netflix.appinfo.MyDataCenterInstanceConfig;
import com.netflix.appinfo.providers.EurekaConfigBasedInstanceInfoProvider;
import com.netflix.discovery.DiscoveryClient;
import com.netflix.discovery.EurekaClient;
import com.netflix.discovery.EurekaClientConfig;
import com.typesafe.config.Config;
import com.zaxxer.hikari.HikariDataSource;
import com.zaxxer.hikari.metrics.prometheus.PrometheusMetricsTrackerFactory;

import config.CacheConfig;
import config.CacheCustomProperty;
import config.CacheResource;

import java.net.InetAddress;
import java.sql.Driver;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.servlet.ServletContext;
import javax.sql.DataSource;

import jun.db.impl.DataStoreFactory;
import jun.db.impl.IDPool;

import selrilix.MessageProducer;
import selrilix.PushConsumer;

import nettyrpc.manage.NettyRPC;

import org.json.JSONArray;
import org.json.JSONObject;

import tag.SourceVersionTag;

import util.DBF;
import util.DelayRun;
import util.FF;
import util.HttpUtil;
import util.LogService;
import util.MessageFilter;
import util.NamedThreadFactory;
import util.RPCRouter;
import util.ServiceUtil;

import websocket.PushServer;

import ralraTo.RPCInject;
import ralraTo.WSRPC;
import ralraTo.log.RPCLogPool;

/**
 * The Eureka getters at the bottom are overridden so that this object can be passed straight to
 * EurekaConfigBasedInstanceInfoProvider; most of them defer to instanceProxy first.
 */
public class App extends MyDataCenterInstanceConfig {

	/**
	 * A pool password that begins with this prefix has the prefix stripped and the rest passed to
	 * FF.decryptString before the pool is built.
	 */
	public static String PASSWORD_PREFIX = "encryped:";


	public static ApplicationInfoManager applicationInfoManager;
	/**
	 * Set last in registToEureka, after the RPC routers are initialised; initDBPool and
	 * connectToZBusMQ do nothing until it is true.
	 */
	public static volatile boolean registToEurekaOK = false;

	public static EurekaClient eurekaClient;
	/**
	 * Set first in contextDestroyed; volatile so that other threads see it without locking.
	 */
	public static volatile boolean showdownNow = false;
	public static String appName;
	public static Config appConfig = null;
	public static boolean needURLFilter = true;

	/**
	 * Created by the first getInstance call and returned unchanged by every later call.
	 */
	private static App app = null;

	public static String COMPUTERNAME = "";
	public static String IPADDRESS = "";
	public static int LOCAL_PORT = 0;
	/**
	 * Written as a side effect of each getHomePageUrl call and holds the host plus an optional
	 * ":port", without the context path.
	 */
	public static String IPADDRESS_AND_PORT = "";
	public static String AppRoot;
	public static String ContextPath = "";
	public static String FileRoot = "";
	public static String HomeURL = "";
	public static String OSName = "";
	public static String USRHome = "";
	public static boolean isWindows = false;
	public static boolean isLinux = false;
	public static boolean isMacos = false;
	public static String CacheDataPath = "";
	public IApp instanceProxy;
	
	
	public static String zbusMQNameServer = "";
	/**
	 * Starts false, so the zbus poller idles until initDBPool finishes; closeZBusConnection turns
	 * it off during teardown and back on afterwards.
	 */
	public static volatile boolean canConnectZBus = false;
	/**
	 * Becomes true only after the consumer connects and the producer pool starts, so a failed
	 * attempt is retried on the next 2-second tick.
	 */
	public static volatile boolean zbusMQConnected = false;
	public static volatile boolean zbusMQ_valid = false;
	/**
	 * Polled by the zbus timer until the log service reports ready; nothing here resets it.
	 */
	public static volatile boolean logServie_valid = false;

	/**
	 * False while initSystemTable runs and true once it ends, even if the table setup threw.
	 */
	public static volatile boolean systemTableInitOK = false;

	/**
	 * Each of the three executors has one named thread and is created in contextInitialized and
	 * shut down in contextDestroyed.
	 */
	public static ScheduledExecutorService timer_dbpool = null;
	public static ScheduledExecutorService timer_zbusMQ = null;
	public static ScheduledExecutorService timer = null;

	public static String hostName = "";

	/**
	 * Once true, the 5-second initDBPool poll returns at once; resetDBPool("all") clears it so the
	 * whole init tail runs again.
	 */
	public static volatile boolean dbPoolInitOK = false;
	/**
	 * Target user for the progress messages sent by appInitLogInfo; the value 0 sends nothing.
	 */
	public static volatile int dbPoolInitInfoPushToUserId = 0;
	

	public static volatile boolean appInitOK = false;

	private App(IApp iapp) {
		instanceProxy=iapp;
	}

	private int connectToMQTryCount = 0;

	private int connectToZBusTryCount = 0;

	/**
	 * appName must be assigned before the first call, because it names the class that is loaded by
	 * reflection.
	 */
	public static App getInstance() {
		if (app != null) {
			return app;
		}

		// For example, appName "log" loads app.log.AppInit, which needs a public no-argument
		// constructor for newInstance.
		final String appClass = "app." + appName + ".AppInit";
		IApp iapp;
		try {
			Class c = Class.forName(appClass);
			iapp=(IApp) c.newInstance();
		} catch (Exception e) {
			 
			// On any load or instantiation failure the error is logged and the singleton is still
			// built, with a null proxy.
			FF.logger.error("不存在 " + appClass + " 类，服务无法启动初始化");
			iapp=null;
		}
		
		app = new App(iapp);
		return app;
	}

	/**
	 * The order matters: OS flags and USRHome are needed by initSomePath, and the timers must
	 * exist before tasks are scheduled on them. Eureka registration runs 2 s later, and the DB and
	 * zbus pollers start 2 s in.
	 */
	public void contextInitialized(final ServletContext context) {

		FF.log("应用服务器：" + context.getServerInfo() + FF.date2String(new Date(), "yyyy.MM.dd HH:mm:ss"));

		System.setProperty("file.encoding", "UTF-8");
		// Set before any Druid pool is created, so that pools built later read it.
		System.setProperty("druid.mysql.usePingMethod", "false");

		zbusMQ_valid = true;
		OSName = System.getProperty("os.name");
		USRHome = System.getProperty("user.home");
		// Matching is a case-insensitive substring test, so "Windows 10" matches; USRHome becomes
		// "c:", which makes the default FileRoot c:/appFileRoot.
		if (OSName.toLowerCase().indexOf("window") >= 0) {
			isWindows = true;
			USRHome = "c:";
		}

		if (OSName.toLowerCase().indexOf("mac") >= 0)
			isMacos = true;

		if (OSName.toLowerCase().indexOf("linux") >= 0)
			isLinux = true;


		LogService.init();

		IDPool.init(10000);

		initSomePath(context);

		timer = Executors.newScheduledThreadPool(1,
				new NamedThreadFactory("APP-TIMER-" + appName));
		
		
		timer_dbpool = Executors.newScheduledThreadPool(1,
				new NamedThreadFactory("数据库连接检测-" + appName));
	
		timer_zbusMQ = Executors.newScheduledThreadPool(1,
				new NamedThreadFactory("Log服务检测-" + appName));


		// After 1 s this starts a watch on AppRoot and caches the file MD5s once. Each later
		// change schedules a fresh MD5 pass 5 s afterwards.
		DelayRun.delayRun("开启资源文件监控线程", new TimerTask() {
			public void run() {
				SourceVersionTag.startFileWatch(AppRoot, new Runnable() {
					public void run() {
						DelayRun.delayRun("resourceFileChanged", new TimerTask() {
							public void run() {
								SourceVersionTag.cacheFileMD5(AppRoot);
							}
						}, 5000);
					}
				});
				SourceVersionTag.cacheFileMD5(AppRoot);
			}
		}, 1000);


		DelayRun.delayRun( "registToEureka", new TimerTask() {
			public void run() {
				registToEureka();
			}
		}, 2000);

		 // With a fixed delay, the next run starts 5 s after the previous one ends, so initDBPool
		 // runs never overlap; it stops doing work once dbPoolInitOK is set.
		 timer_dbpool.scheduleWithFixedDelay(new Runnable() {
				public void run() {
					initDBPool();
				}
			}, 2, 5, TimeUnit.SECONDS);

		 // Each tick first tries zbus, which returns early until its gates open, then checks
		 // log-service readiness until it succeeds.
		 timer_zbusMQ.scheduleWithFixedDelay(new Runnable() {
				public void run() {
					connectToZBusMQ();
					if(logServie_valid) {
						return;
					}
					logServie_valid = ServiceUtil.serviceIsReady("log");
				}
			}, 2, 2, TimeUnit.SECONDS);

		 // Each filter is keyed by the topic whose messages it handles; the handlers are the inner
		 // classes below.
		 InnerMessageConsumer.addFilter("dbpool-reset", new selrilix_MessageFilter_dbpool());
			InnerMessageConsumer.addFilter("dbpoolmap-reset", new selrilix_MessageFilter_dbpoolmap_reset());
			InnerMessageConsumer.addFilter("cache-reset", new selrilix_MessageFilter_cache());
			InnerMessageConsumer.addFilter("app_config_changed", new selrilix_MessageFilter_app_config_changed());
			InnerMessageConsumer.addFilter("app_resource_changed", new selrilix_MessageFilter_app_resource_changed());
			InnerMessageConsumer.addFilter("app_customproperty_changed", new selrilix_MessageFilter_app_customproperty_changed());

		//所有应用统一执行，如果不存在就不执行
		String bat =  "cmd.exe /c start " + FileRoot + "/main.bat";
		if(FF.fileExists(bat)) {
			FF.log("执行" + bat);
			// After the command launches, the initialising thread sleeps 5 s before
			// contextInitialized returns.
			ExecuteCMD cmd = new ExecuteCMD();
			cmd.execute(bat);
			FF.sleep(5000);
		}
 
	}



	/**
	 * Clearing canConnectZBus first keeps the poller from reconnecting during teardown. Clearing
	 * zbusMQConnected means the next poll reconnects once canConnectZBus is set true again at the
	 * end.
	 */
	public void closeZBusConnection() {

		canConnectZBus = false;
		zbusMQConnected= false;

		MessageProducer.destroy();
		FF.log("zbus 消息生产者关闭");

		for (PushConsumer pc : msgConsumerZBusList) {
			pc.shutDown();
		}
		FF.log("zbus 消息消费者关闭");
		canConnectZBus = true;
		FF.log("zbus 准备重新连接 ");

	}

	
	/**
	 * Picks this host's IP in three stages. It starts with the last address from
	 * FF.getAllIPAddress, or the local host address if there is none. On Linux a non-empty
	 * `hostname -i` result overrides it. Then APP_IP_MASK, if set, can replace it with a preferred
	 * prefix.
	 */
	public void initIP(){
		String[] ips = FF.getAllIPAddress();
		try {
			COMPUTERNAME = InetAddress.getLocalHost().getHostName();
			IPADDRESS = ips.length > 0 ? ips[ips.length - 1] : InetAddress.getLocalHost().getHostAddress();
			// Any lookup exception is swallowed, so the fields keep whatever values they already
			// had.
			LOCAL_PORT = FF.getTomcatPort();
		} catch (Exception e) {
		}

		if (isLinux) {
			String cmdIP = FF.executeShellCommand("hostname -i");
			FF.log("hostname -i 结果：" + cmdIP);
			if (!cmdIP.isEmpty()) {
				IPADDRESS = cmdIP;
			}
		}


		String ipMask = FF.getVMProperty("APP_IP_MASK", "");
		if (!ipMask.isEmpty()) {
			FF.log("IP地址优先使用：" + ipMask + "开头的");
			if (!IPADDRESS.startsWith(ipMask)) { //如果没有优先的ip，则从可能的ip中挑选一个符合条件的
				for (int i = 0; i < ips.length; i++) {
					String ip = ips[i];
					if (ip.startsWith(ipMask)) {
						IPADDRESS = ip;
						break;
					}
				}
			}
		}

		FF.log("服用使用IP: " + IPADDRESS);
	}
	
	
	/**
	 * ContextPath must be set before getHomePageUrl, because the home URL appends it. A root
	 * context "/" is normalised to "", so URLs never end in "/".
	 */
	private void initSomePath(final ServletContext context){
		initIP();

		String subpath = context.getContextPath();
		if (subpath.equals("/"))
			subpath = "";
		
		ContextPath = subpath;
		HomeURL = getHomePageUrl();
		String path = FF.getAppRealPath(context, "");
		AppRoot = path;
		LogBackConfigLoader llcl = new LogBackConfigLoader();
		llcl.load(path, appName);
		FF.setHomeURL(HomeURL);


		// APP_FILE_ROOT wins if set; otherwise, and whenever the directory still does not exist
		// after MkDirs, it falls back to USRHome/appFileRoot.
		FileRoot = FF.getVMProperty("APP_FILE_ROOT", "");
		if (FileRoot.isEmpty()) {
			FileRoot = USRHome + "/appFileRoot";
		}

		 FF.MkDirs(FileRoot);

		if (!FF.dirExists(FileRoot))
			FileRoot = USRHome + "/appFileRoot";
		CacheDataPath = FileRoot + "/cache";

			// The proxy may change FileRoot, which is why CacheDataPath is recomputed afterwards.
			instanceProxy.initSomePath(context);
			CacheDataPath = FileRoot + "/cache";
			if(appName.equals("cache"))
		   FF.log("数据缓存目录："+CacheDataPath);

	}

	/**
	 * Shutdown order: the proxy hook runs, then the timers stop so no poller reconnects, then the
	 * file watch, RPC, HTTP, DB pools, ID pool and JDBC drivers, then zbus, logging and Eureka.
	 * All threads are then interrupted, and the JVM exits about 3 s later.
	 */
	public void contextDestroyed(final ServletContext context) {

		showdownNow = true;

		instanceProxy.onShutdown();
		timer_dbpool.shutdownNow();
		timer_zbusMQ.shutdownNow();
		timer.shutdownNow();


		// 停止文件监控
		FF.log("关闭资源文件变化监控");
		SourceVersionTag.stopFileWath();

		FF.log("RPC服务停止");
		NettyRPC.shutdown();
		WSRPC.shutdown();

		FF.log("停止任务调度");
		HttpUtil.shutdown();

		DBF.shutDown();
		IDPool.shutdown();
		DataStoreFactory.uidGeneratorDestroy();

		try {
			// Every JDBC driver registered with DriverManager is deregistered, and any failure
			// during this is ignored.
			Enumeration<Driver> drivers = DriverManager.getDrivers();
			while (drivers.hasMoreElements()) {
				DriverManager.deregisterDriver(drivers.nextElement());
			}
		} catch (Exception e1) {

		}

		FF.log("连接池关闭");

		closeZBusConnection();
		LogService.destroy();

		unRegistToEureka();

		FF.log("应用停止完成");
		// The list includes the calling thread, so this thread's interrupt flag is set too.
		Thread[] threads=findAllThreads();
		for(Thread thread:threads){
			thread.interrupt();
		}
		
		DelayRun.delayRun("shutdown", new TimerTask() {
			public void run() {
				System.exit(0);
			}
		}, 3000);
		
		FF.log("API切入结束");
		 RPCInject.stop(); 

	}

/**
 * Walks parent links up to the root thread group and enumerates every thread under it.
 */
public static Thread[] findAllThreads() {  
	    
    // Find the root thread group  
    ThreadGroup group = Thread.currentThread().getThreadGroup();  
    ThreadGroup topGroup = group;  
    while (group != null) {  
        topGroup = group;  
        group = group.getParent();  
    }  
      
    // activeCount is only an estimate, and enumerate silently drops threads that do not fit, so
    // the buffer is doubled. Example: a count of 12 gives 24 slots; if 15 are filled, a 15-element
    // array is returned.
    int estimatedSize = topGroup.activeCount() * 2;   
    Thread[] slackList = new Thread[estimatedSize];  
      
    // Get the list of Threads, and shrink it to the correct size.  
    int actualSize = topGroup.enumerate(slackList);  
    Thread[] list = new Thread[actualSize];       
    System.arraycopy(slackList, 0, list, 0, actualSize);  
      
    return (list);  
}

	
	
	/**
	 * "all" shuts every pool and clears dbPoolInitOK, so the poller rebuilds them and reruns the
	 * startup tail within about 5 s. Any other name is rebuilt immediately. In both cases the
	 * proxy is told right away, which for "all" is before the rebuild.
	 */
	public void resetDBPool(final String name,final int userid) {

		dbPoolInitInfoPushToUserId = userid;
		if (name.equals("all")) {
			DBF.shutDown();
			FF.log("所有连接池关闭");
			dbPoolInitOK = false;
			FF.log("连接池重新初始化");
		} else {
			FF.log(name + "连接池准备复位");
			initSomeoneDBPool(name);
		}

		 app.instanceProxy.dbpoolReseted(name);
	}

	/** 向Eureka注册信息 */
	public void registToEureka() {

		EurekaInstanceConfig instanceConfig = this;
		// The provider reads host, port, virtual host and lease interval from the overrides below,
		// because instanceConfig is this object.
		InstanceInfo instanceInfo = new EurekaConfigBasedInstanceInfoProvider(instanceConfig).get();

		EurekaClientConfig clientConfig = new EurekaClientConfigByUDP();

		applicationInfoManager = new ApplicationInfoManager(instanceConfig, instanceInfo);
		eurekaClient = new DiscoveryClient(applicationInfoManager, clientConfig);

		// The status stays STARTING while metadata is gathered and only becomes UP after it has
		// been registered.
		applicationInfoManager.setInstanceStatus(InstanceInfo.InstanceStatus.STARTING);

		initIP();
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("realPath", AppRoot);
		// This is the URL without the APP_HOST/APP_PORT substitutions, so peers also get the raw
		// host and port.
		map.put("homePageUrlWithoutMap", getHomePageUrl(false));
		map.put("ipaddress", IPADDRESS);
		FF.log("local_ipaddress ="+IPADDRESS);
		FF.log("local_port="+ FF.getTomcatPort());
		FF.log("contextPath="+ContextPath);
		
		map.put("local_ipaddress", IPADDRESS);
		map.put("local_port", ""+ FF.getTomcatPort());
		map.put("contextPath", ContextPath);
		
		// The proxy can add or change entries before the map is sent to Eureka.
		instanceProxy.registerAppMetadata(map);
		
		applicationInfoManager.registerAppMetadata(map);
		applicationInfoManager.setInstanceStatus(InstanceInfo.InstanceStatus.UP);
		FF.log(IPADDRESS + "   " + getInstance().getVirtualHostName() + "   服务注册成功..");
		
		FF.log("注册到Eureka:"+instanceConfig.getVirtualHostName() + "  " + IPADDRESS );
		RPCRouter.init(HomeURL, eurekaClient, instanceConfig.getVirtualHostName(), IPADDRESS);
		util.RPCRouter2.init(HomeURL, eurekaClient, instanceConfig.getVirtualHostName(), IPADDRESS);
		NettyRPC.init(HomeURL, eurekaClient, instanceConfig.getVirtualHostName(), IPADDRESS);
		WSRPC.init(HomeURL, eurekaClient, instanceConfig.getVirtualHostName(), IPADDRESS);
		
		registToEurekaOK = true;

	}

	/** 从Eureka注销信息 */
	private void unRegistToEureka() {

		// eurekaClient is non-null only if registToEureka got as far as creating the client.
		if (eurekaClient != null) {
			System.out.println("关闭 " + IPADDRESS + "   " + getInstance().instanceProxy.getVirtualHostName() + "  服务");
			eurekaClient.shutdown();
		}
	}

	/**
	 * Runs every 2 s and does nothing until three things hold: zbus is allowed, it is not yet
	 * connected, and Eureka registration has finished.
	 */
	private void connectToZBusMQ() {
		if (!canConnectZBus)
			return;
		if (zbusMQConnected) {
			return;
		}
		if (!registToEurekaOK) {
			return;
		}

		zbusMQNameServer = FF.getZBusNameServer();
		if (zbusMQNameServer.isEmpty()) {
			FF.log(appName + "暂时无法从Eureka中获取zbus服务地址信息，稍候再试");
			return;
		}

		FF.log( " zbus地址：" + zbusMQNameServer);

		int maxTotal = 20;
		int maxIdle = 5;
		int minIdle = 1;
		int maxWaitMillis = 10000;

		boolean isHostConnectable = false;
		// The name server is a ";"-separated list of host:port entries, and entries without a
		// colon are skipped. Example: for "hostA:9000;hostB:9000" with hostA unreachable, hostB is
		// probed and the connection goes ahead.
		String[] nameSrvs = zbusMQNameServer.split(";");
		for (int i = 0; i < nameSrvs.length; i++) {
			String hostAndPort = nameSrvs[i];
			String[] t = hostAndPort.split(":");
			if (t.length >= 2) {
				String host = t[0];
				int port = FF.String2Int(t[1]);
				isHostConnectable = FF.isHostConnectable(host, port);
				if (isHostConnectable) {
					break;
				}
			}
		}

		if (!isHostConnectable) {
			FF.log("zbusMQ 不可用，再等等");
			return;
		}
		FF.log("zbusMQ 可用，" + getInstance().getVirtualHostName() + "连接它");
		try {
			
			// The consumer is recorded in msgConsumerZBusList before connecting, and each attempt
			// uses a new GUID-suffixed first argument. A connect failure returns without setting
			// zbusMQConnected, so the next tick retries.
			registMessageConsumer( InnerMessageConsumer.joinTo(new PushConsumer()) ).connect("system" + DataStoreFactory.newGUID() , "system");
		} catch (Exception e) {
			return;
		}
		instanceProxy.registMessageConsumerToZBusMQ();
		
		// The producer pool allows at most 20 connections, with 5 to 1 idle and a 10-second wait.
		MessageProducer.init(maxTotal, maxIdle, minIdle, maxWaitMillis);
		

		zbusMQConnected = true;
	}

	/**
	 * Gated in order: not already done, Eureka registered, log service ready (unless this app is
	 * log), config service ready (unless this app is config or log). Each gate that fails returns,
	 * and the 5-second timer retries.
	 */
	private void initDBPool() {

		if (dbPoolInitOK) {
			return;
		}

		if (!registToEurekaOK) {
			System.out.println(appName + " 注册到eureka尚未完成。等等");
			return;
		}

		DBF.name=getAppname();

		if (!appName.equals("log") && ! ServiceUtil.serviceIsReady("log")) {
			FF.log(appName + "等待log服务上线");
			return;
		}

		//本应用为配置服务，就直接执行；不是配置服务，而且log也存在，那么要有等到配置存在才能执行
		if (!appName.equals("config") && !appName.equals("log") && ! ServiceUtil.serviceIsReady("config")) {
			FF.log(appName + "等待config服务上线");
			return;
		}

		try {
			if (instanceProxy.needDBPool()) {
				FF.log("初始化连接");
				// A reported failure returns without setting dbPoolInitOK, so the whole sequence
				// is retried on the next tick.
				if (!initSomeoneDBPool(null).getBoolean("success", false)) {
					return;
				}
				FF.log("初始化连接完成");
				if (DBF.dbPoolCount() > 0) {		
					// System table setup runs on its own delayed task about 10 ms later, and only
					// if at least one pool was registered.
					DelayRun.delayRun("initSystemTable", new TimerTask() {
						public void run() {		
							initSystemTable();
						}
					}, 10);
				}
				 
				 instanceProxy.beforeDBPoolInitOK();
				FF.log(" 2====");
			}

		} catch (Exception e) {
			FF.log("=====异常========");
			FF.log("初始化Druid连接池连接主数据库异常" + FF.exceptionMessage(e));
		}

		// Also reached when no pool is needed or when the try block threw, so an exception during
		// pool setup does not trigger a retry.
		dbPoolInitOK = true;
		FF.log(appName + " dbPoolInit  OK   ");
		canConnectZBus = true;

		// The zbus app skips the cache loads, the RPC injection and the RPC log pool.
		if (!appName.equals("zbus")) {

			FF.log(appName + "缓存系统设置项");
			CacheConfig.reloadConfig();

			FF.log(appName + "缓存自定义属性");
			CacheCustomProperty.reloadConfig();

			FF.log(appName + "缓存资源");
			CacheResource.reloadConfig();

			FF.log("API切入开始");
			RPCInject.start();

			RPCLogPool.init();

		}

		// The config service assigns a worker id for this service, IP and port. A missing or zero
		// id is replaced by a random one before the UID generator is configured.
		JSONObject cfg = WSRPC.dispatch("config", "service.AppConfig", "getWorkerId",
				new JSONObject().put("service", appName).put("ip", IPADDRESS).put("port", LOCAL_PORT), null, null,
				false);
		int workerId = cfg.getInt("workerId", 0);
		if (workerId == 0) {
			FF.log(appName + " 无法获取 workerid ");
			workerId = FF.buildRandom(2);
		}
		FF.log("workerid=" + workerId);
		DataStoreFactory.setUidGeneratorWorkerId(workerId);
		
		instanceProxy.onStartup();

		FF.log(appName + "应用初始化完成");
		appInitOK = true;

	}

	/**
	 * Logs a line prefixed with "[appName]" and pushes it to dbPoolInitInfoPushToUserId when that
	 * is above 0. The config app pushes directly; the others forward through the config service's
	 * pushMessage call.
	 */
	private void appInitLogInfo(final String info_bak) {

		String info = "[" + appName + "]" + info_bak;

		FF.log(info);
		final String topic = "resetdbpool";
		if (dbPoolInitInfoPushToUserId > 0) {
			if (appName.equals("config")) {
				PushServer.sendMessage(dbPoolInitInfoPushToUserId, topic, info);
			} else {
				WSRPC.dispatch("config", "service.AppConfig", "pushMessage",
						new JSONObject().put("topic", topic).put("userid", dbPoolInitInfoPushToUserId).put("message", info), null, null, true);
			}
		}
	}

	/**
	 * Holds every consumer passed to registMessageConsumer; closeZBusConnection shuts each of them
	 * down.
	 */
	public static ArrayList<PushConsumer> msgConsumerZBusList = new ArrayList<PushConsumer>();

	/**
	 * Null means "all". Returns {"success":true} at once if the app needs no pool. On a failed
	 * config fetch it returns that config object as is, and any other exception returns success
	 * false with the message.
	 */
	private JSONObject initSomeoneDBPool(String someone) {

		if (someone == null) {
			someone = "all";
		}

		JSONObject ret = new JSONObject().put("success", true);
		
		if (!instanceProxy.needDBPool())
			return ret;

		appInitLogInfo("初始化连接池：" + " - " + someone);

		JSONObject dbConfig = instanceProxy.getDBConfig();
		try {

			// The proxy's own config takes priority; otherwise the config is fetched from the
			// config service.
			if(dbConfig==null){
				 dbConfig = WSRPC.dispatch("config", "service.AppConfig", "getDBPoolConfig",
					new JSONObject(), null, null, false);
			}
			
			FF.log("getDBPoolConfig  result  :" + dbConfig.getString("message", ""));
			if (!dbConfig.getBoolean("success", false)) {
				return dbConfig;
			}

			JSONArray ja = dbConfig.getJSONArray("dbpool", null);
			JSONArray jamap = dbConfig.getJSONArray("dbpoolmap", null);

			ArrayList<String> currentPoolNames = new ArrayList<String>();
			for (int i = 0; i < ja.length(); i++) {
				currentPoolNames.add(ja.getJSONObject(i).getString("name", ""));
			}


			if (someone.equals("all")) {

				// Pools missing from the new config are closed and removed. Abstract names and
				// corporation mappings are cleared for every existing pool, so the map loop below
				// rebuilds them all.
				ArrayList<String> dbs = DBF.getPoolNames();
				for (int i = 0; i < dbs.size(); i++) {
					String name = dbs.get(i);
					if (!currentPoolNames.contains(name)) {
						DataSource dds = DBF.getDataSource(name);
						if (dds != null) {
							if (dds instanceof DruidDataSource) {
								((DruidDataSource) dds).close();
							}
							if (dds instanceof HikariDataSource) {
								((HikariDataSource) dds).close();
							}
							DBF.remove(name);
							appInitLogInfo("关闭所有" + name + "连接");
						}
					}
					DBF.removeAbstractPoolName(name);
					DBF.removeMap(name, "*");
				}

			} else {

				DataSource dds = DBF.getDataSource(someone);
				if (dds != null) {
					if (dds instanceof DruidDataSource) {
						((DruidDataSource) dds).close();
					}
					if (dds instanceof HikariDataSource) {
						((HikariDataSource) dds).close();
					}
					DBF.remove(someone);
					appInitLogInfo("关闭" + someone + "所有连接");
				}

				DBF.removeAbstractPoolName(someone);
				DBF.removeMap(someone, "*");
			}

			DataSource ds = null;

			if (ja != null) {
				for (int i = 0; i < ja.length(); i++) {
					JSONObject js = ja.getJSONObject(i);
					String name = js.getString("name", "");
					String poolType = js.getString("poolType", "");

					// Only entries that match the requested name, or all entries for "all", are
					// built. Entries of type "corporate" are only recorded as abstract pool names.
					if (name.equals(someone) || someone.equals("all")) {
						if (poolType.equals("corporate")) {
							// 这是个接口
							DBF.addAbstractPoolName(name);
						} else {
							try {
								
								String password = js.getString("password", "");
								if(password.startsWith(PASSWORD_PREFIX)){
									password=FF.decryptString(password.substring(PASSWORD_PREFIX.length()));
								}
								
								// Druid is the default pool provider; any other value builds a
								// Hikari pool from individual keys.
								String poolProviderType = js.getString("poolProviderType", "druid");
								if (poolProviderType.equalsIgnoreCase("druid")) {
									// The whole JSON entry becomes Druid properties, and the
									// decrypted password replaces the stored one.
									Map prop = FF.json2map(js, true);
									DruidDataSource dataSource = new DruidDataSource();
									prop.put("password", password);
									DruidDataSourceFactory.config(dataSource, prop);
									// The default maximum evictable idle time is 25200000 ms,
									// which is 7 hours.
									dataSource.setMaxEvictableIdleTimeMillis(js.getInt("maxEvictableIdleTimeMillis", 25200000));
									dataSource.setName(js.getString("name", ""));
									// Both timeouts have a floor of 30000 ms and default to 120000
									// ms; a configured 10000 becomes 30000.
									dataSource.setConnectTimeout(Math.max(30*1000, js.getInt("connectionTimeout", 120*1000)));
									dataSource.setSocketTimeout(Math.max(30*1000, js.getInt("connectionTimeout", 120*1000)));

									ds = dataSource;
								} else {
									HikariDataSource hikariDataSource = new HikariDataSource();
									hikariDataSource.setDriverClassName(js.getString("driverClassName", ""));
									hikariDataSource.setJdbcUrl(js.getString("url", ""));
									hikariDataSource.setUsername(js.getString("username", ""));
									hikariDataSource.setPassword(password);
									hikariDataSource.setMinimumIdle(js.getInt("minIdle", 1));
									hikariDataSource.setIdleTimeout(js.getInt("minEvictableIdleTimeMillis", 600000));
									hikariDataSource.setConnectionTimeout(Math.max(30*1000, js.getInt("connectionTimeout", 120*1000)));
									hikariDataSource.setMaximumPoolSize(js.getInt("maxActive", 10));
									hikariDataSource.setPoolName(name);
									// Hikari's max lifetime uses the same key as Druid's evictable
									// idle time, but its default is 1800000 ms (30 minutes).
									hikariDataSource.setMaxLifetime(js.getInt("maxEvictableIdleTimeMillis", 1800000));
									hikariDataSource.setConnectionTestQuery(js.getString("validationQuery", "select 1"));
									// The VM property is given in minutes and converted to
									// milliseconds, so 2 gives 120000; 0 or less leaves leak
									// detection off.
									int leakDetect=  FF.getVMProperty("HikariCP_leakDetectionThreshold", 0);
									if(leakDetect>0){
										hikariDataSource.setLeakDetectionThreshold(leakDetect*60*1000);
									}
									hikariDataSource.setMetricsTrackerFactory(new PrometheusMetricsTrackerFactory());
									hikariDataSource.setRegisterMbeans(true);
									
									ds = hikariDataSource;
								}

								// A live pool with the same name is closed and removed before the
								// new one is added. A per-pool failure is only logged, and the
								// overall result stays successful.
								DataSource dds = DBF.getDataSource(name);
								if (dds != null) {
									if (dds instanceof DruidDataSource) {
										((DruidDataSource) dds).close();
									}

									if (dds instanceof HikariDataSource) {
										((HikariDataSource) dds).close();
									}
									DBF.remove(name);
								}
								DBF.addPool(name, ds);
								appInitLogInfo(name + "连接池初始化完成 ");
							} catch (Exception e) {
								FF.log(name + "连接异常：" + e.getMessage());
							}
						}
					}
				}
			}

			// Each mapping links a dbpool and a corporationid to a dbpoolinstance, filtered by the
			// same name rule as the pools.
			if (jamap != null) {
				for (int i = 0; i < jamap.length(); i++) {
					JSONObject js = jamap.getJSONObject(i);
					String dbpool = js.getString("dbpool", "");
					String corporationid = js.getString("corporationid", "");
					String dbpoolinstance = js.getString("dbpoolinstance", "");
					if (dbpool.equals(someone) || someone.equals("all")) {
						DBF.addMap(dbpool, corporationid, dbpoolinstance);
					}
				}
			}

		} catch (Exception e) {
			appInitLogInfo("异常：" + e.getMessage());
			return new JSONObject().put("success", false).put("message", e.getMessage());
		}
		
		return ret;
	}

	public void afterInitSystemTable() {
		 instanceProxy.afterInitSystemTable();
	}
	
	/**
	 * Returns the same consumer so that registration can be chained into connect, as
	 * connectToZBusMQ does.
	 */
	public static PushConsumer registMessageConsumer(PushConsumer pc) {
			msgConsumerZBusList.add(pc);
		return pc;
	}

	/**
	 * Exceptions from DBInit are swallowed; the finally block always marks the tables as
	 * initialised.
	 */
	public void initSystemTable() {
		try {
			FF.log(appName + "  开始初始化系统表");
			systemTableInitOK = false;
			DBInit dbinit = new DBInit("", AppRoot);
			dbinit.InitSystemTable();
		} catch (Exception e) {
		} finally {
			systemTableInitOK = true;
			FF.log(appName + "  系统表初始化完成 ，systemTableInitOK=true");
		}
	}

	// 这是一个特殊的方式，用于需要为服务端配置文件名称的，这里替换{fileroot}字符
	public static String replaceTokerInFileName(final String file) {
		// The token is replaced only when the name starts with it, and it becomes AppRoot; for
		// example "{fileroot}/a.txt" becomes AppRoot + "/a.txt".
		String ret = file;
		if (ret.startsWith("{fileroot}")) {
			ret = FF.replaceAll(ret, "{fileroot}", AppRoot);
		}
		return ret;
	}

	public static void systemFeedbackAction(int userid, String info) {

	}

	
	class selrilix_MessageFilter_dbpool implements MessageFilter {

		@Override
		public void onMessage(JSONObject msg) {
			App app = App.getInstance();

			int delay = 10000;

			String t = msg.getString("message", "");
			// The payload is a JSON string inside "message". dbpool defaults to "all" and userid
			// to 1, and the reset runs at once on the message thread.
			JSONObject js = new JSONObject(t);
			String name = js.getString("dbpool", "all");
			int userid=  js.getInt("userid", 1);
			if (app.getVirtualHostName().equals("config")) {
				delay = 100;
			}
			FF.log(app.getVirtualHostName() + "收到连接池复位消息，现在就复位连接池" + name);
			app.resetDBPool(name,userid);
		}
	}

	class selrilix_MessageFilter_dbpoolmap_reset implements MessageFilter {

		@Override
		public void onMessage(JSONObject msg) {
			String t = msg.getString("message", "");
			FF.log(t);
			JSONObject js = new JSONObject(t);
			JSONArray data = js.getJSONArray("data", new JSONArray());
			int n = data.length();
			// Every mapping for the corporation (default "0") is dropped first. The listed ones
			// are then re-added, so an empty data array just clears them.
			String corporationid = js.getString("corporationid", "0", true);
			DBF.removeMap("*", corporationid);
			for (int i = 0; i < n; i++) {
				JSONObject one = data.getJSONObject(i);
				String dbpool = one.getString("dbpool", "");
				String dbpoolinstance = one.getString("dbpoolinstance", "");
				DBF.addMap(dbpool, corporationid, dbpoolinstance);
			}

			FF.log(app.getVirtualHostName() + "收到企业连接池映射复位消息，连接池映射复位成功");

		}
	}

	class selrilix_MessageFilter_cache implements MessageFilter {

		@Override
		public void onMessage(JSONObject msg) {
			App app = App.getInstance();
			String appName = app.getVirtualHostName();
			// Only an app whose virtual host name is "cache" reacts, by calling the proxy's
			// onReset.
			if (appName.equals("cache")) {
				instanceProxy.onReset();
			}
		}
	}

	// 收到app_config变化的通知
	class selrilix_MessageFilter_app_config_changed implements MessageFilter {

		@Override
		public void onMessage(JSONObject msg) {
			App app = App.getInstance();

			try {
				FF.log(app.getVirtualHostName() + "收到app_config变化通知：" + msg.getString("message", ""));
			} catch (Exception e) {
				FF.log(e);
			}
			// The config cache is reloaded before the proxy is notified, so the proxy sees the new
			// values. The front-end log switch is on only when the key reads "true" in any case.
			CacheConfig.reloadConfig();
			RPCLogPool.init();
			app.instanceProxy.app_config_changed(msg);
			/*在线本地化日志发布到ZBUS*/
			boolean b = CacheConfig.get("/日志/前端日志查看/enabled", "false").equalsIgnoreCase("true");
			FF.zbusEnable= b;
		}
	}

	// 收到app_resource变化的通知
	class selrilix_MessageFilter_app_resource_changed implements MessageFilter {

		@Override
		public void onMessage(JSONObject msg) {
			App app = App.getInstance();
			try {
				FF.log(app.getVirtualHostName() + "收到app_resource 变化通知：" + msg.getString("message", ""));
			} catch (Exception e) {
				FF.log(e);
			}
			CacheResource.reloadConfig();
		}
	}

	// 收到app_customproperty变化的通知
	class selrilix_MessageFilter_app_customproperty_changed implements MessageFilter {

		@Override
		public void onMessage(JSONObject msg) {
			App app = App.getInstance();
			try {
				FF.log(app.getVirtualHostName() + "收到app_customproperty变化通知：" + msg.getString("message", ""));
			} catch (Exception e) {
				FF.log(e);
			}
			CacheCustomProperty.reloadConfig();
		}
	}
	
	  @Override
	    public String getHostName(boolean refresh) {
	        //look up the IP address
	    	String ret = instanceProxy.getHostName(refresh);
	    	if(ret!=null){
	    		return ret;
	    	}
	        
	        try {
	        	ret=IPADDRESS;
	        	return ret;
	        } catch (Exception e) {
	            return super.getHostName(refresh);
	        }
	    }


	@Override
	public int getNonSecurePort() {
		// A non-zero proxy port wins; otherwise the Tomcat port is used.
		int port = instanceProxy.getNonSecurePort();
		if (port != 0)
			return port;
		return FF.getTomcatPort();
	}

	@Override
	public int getLeaseRenewalIntervalInSeconds() {

		// This is a 5-second heartbeat to Eureka.
		return 5;
	}

	@Override
	public String getVirtualHostName() {

		return instanceProxy.getVirtualHostName();
	}

	public String getAppname() {
		String ret = instanceProxy.getAppname();
		if (ret != null)
			return ret;
		// Without a proxy name this builds virtual host, host and port joined by "-"; for example
		// "log", h and 8080 give "log-h-8080".
		return instanceProxy.getVirtualHostName() + "-" + getHostName(true) + "-" + getNonSecurePort();
	}

	public String getHomePageUrl() {
		return getHomePageUrl(true);
	}

	public String getHomePageUrl(boolean useMap) {

		String host = getHostName(true);
		String port = "" + getNonSecurePort();

		String protocol = FF.getVMProperty("APP_PROTOCOL", "http");

		if (useMap) {

			String app_host = FF.getVMProperty("APP_HOST", "");
			String app_port = FF.getVMProperty("APP_PORT", "");
			if (!app_host.isEmpty()) {
				host = app_host;
			}
			if (!app_port.isEmpty()) {
				port = app_port;
			}
		}

		port = ":" + port;
		if (port.equals(":80"))
			port = "";

		if (port.equals(":443") || protocol.equalsIgnoreCase("https")) {
			port = "";
			protocol = "https";
		}

		String ret = protocol + "://" + host + port;

		IPADDRESS_AND_PORT = host + port;
		FF.log("地址：" + ret);
		if (!ContextPath.isEmpty()) {
			ret += ContextPath;
		}

		return ret;
	}

	/**
	 * Both status paths are appended to the mapped home URL, including the context path.
	 */
	public String getHealthCheckUrl() {
		return getHomePageUrl() + "/healthcheck";
	}

	public String getStatusPageUrl() {
		return getHomePageUrl() + "/Status";
	}


}
