/*
 * Serves JSON remote procedure calls sent by POST, running them in this application or forwarding
 * them to another registered service. doPost reads the body, the private dispatch parses class,
 * method, target service and parameter, and RPC runs a pooled RPCBase instance's public method
 * that takes a JSONObject. Public dispatch overloads let code make the same calls. Reflected
 * methods and their NeedRPCLog comments are cached in static maps shared by all requests. init
 * must run before isOneOfServers reaches its registry lookup, since that lookup uses the stored
 * EurekaClient.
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
import java.util.Date;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

import rpc.NeedRPCLog;

import webApp.App;

import ralraTo.RPCInject;
import ralraTo.WSRPC;
import ralraTo.log.RPCLog;
import ralraTo.log.RPCLogPool;

/***
 * 远程过程调用路由
 */
@WebServlet(name="RPCRouter",urlPatterns = {"/RPCRouter"})
public class RPCRouter  extends HttpServlet {

    static public String HomeURL = "";//平台类接在注册时的地址
    private static EurekaClient eurekaClient = null;
    private static String virtualHostName = "";//服务的名称
    private static String hostIPAddress = "";//这台主机的IP地址
    // Cache of reflected methods keyed by "className.methodName", filled on the first call of each
    // method.
    private static ConcurrentHashMap<String, Method> classMethodMap  = new ConcurrentHashMap<String, Method>();
    // Holds a NeedRPCLog comment for each cached method that has the annotation; a key here means
    // calls are logged.
    private static ConcurrentHashMap<String, String> methodNeedLog  = new ConcurrentHashMap<String, String>();
    private static final String flatReturn = "jun_only_return_flat_string";

    // Stores the registry client and host details in static fields, so they are shared by every
    // request.
    public static void init(String homeURL, EurekaClient client, String vipName, String hostIP) {
        HomeURL = homeURL;
        eurekaClient = client;
        virtualHostName = vipName;
        hostIPAddress = hostIP;
    }

    /****跟踪事件****/
    private void rpcTM(String info){
        FF.log(info);
    }

    private final String CONTENT_TYPE = "text/html;charset=UTF-8";
    protected void doPost(HttpServletRequest request,
            HttpServletResponse response) throws ServletException, IOException {
        // The body is read fully as UTF-8 text before parsing, so an unreadable stream gives a
        // shorter or empty string.
        String paramString = getStringFromServletInputStream(request.getInputStream());
        // The timeout is 20 * 60 = 1200 seconds.
        JSONObject ret = dispatch(paramString, request, response, 20 * 60);
        String retValue = "";
        try {
            response.setContentType(CONTENT_TYPE);
            response.setHeader("Pragma", "No-cache");
            response.setHeader("Cache-Control", "no-cache");
            response.setHeader("Expires", "0");
            response.setHeader("Access-Control-Allow-Origin", "*");
            response.setHeader("Access-Control-Allow-Methods", "*");
            response.setHeader("Access-Control-Max-Age", "36000");
            response.setHeader("Access-Control-Allow-Headers", "*");
            response.setHeader("Access-Control-Allow-Credentials", "true");
            if (request.getMethod().equals("OPTIONS")) {//options方法直接返回200
                response.setStatus(HttpServletResponse.SC_OK);
                return;
            }
            // If the result carries a string under RPCBase.flatReturn, that string alone is sent
            // as the body instead of the JSON.
            if(ret instanceof JSONObject){
                retValue = ret.getString(RPCBase.flatReturn, "");
            }
            if (retValue.isEmpty()) {
                retValue = ret.toString();
            }
        } catch (Exception e) {
            // A failure while writing headers or reading the result is turned into a failed JSON
            // reply with the exception message.
            ret.put("success", false);
            ret.put("message", e.getMessage());
            retValue = ret.toString();
        }
        response.getWriter().print(retValue);
    }

    protected void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        response.setContentType(CONTENT_TYPE);
        response.getWriter().write("仅能以Post方式调用");
    }

    /********本地执行远程用户的调用***********************/
    public static JSONObject RPC(HttpServletRequest req, HttpServletResponse res,  String serviceName, String className, String methodName, JSONObject param) {
        // Timestamps are taken before the try so the finally block can add the total cost even
        // when the call fails or returns early.
        TimeStamp tm = new TimeStamp(false);
        long startTime=System.currentTimeMillis();//获取开始时间
        JSONObject ret = null;
        RPCBase rpc1 = null;
        try {
            // Instances come from RPCClassBuilder and are handed back in the finally block, so
            // each path returns the object it took.
            rpc1=RPCClassBuilder.newInstance(className);
            rpc1.init(req,res);
            tm.stamp("RPCRouter  forName 创建类实例 " + className);
            String methodFullName = className+"."+methodName;
            // rightVerify returns an empty string to allow the call; any other text becomes the
            // error message of the reply.
            String err=rpc1.rightVerify(methodFullName,param);
            if (!err.isEmpty()) {
                throw new Exception(err);
            }
            Method m = classMethodMap.get(methodFullName);
            tm.stamp("RPCRouter  get Method  " + methodFullName);
            if (m == null) {
                Class c = rpc1.getClass();
                // Only a public method with exactly one JSONObject parameter is found; otherwise
                // the exception is caught below and reported as success false.
                m = c.getMethod(methodName, JSONObject.class);
                classMethodMap.put(methodFullName, m);

                /*如果方法前有NeedRPCLog注解，则需要保存日志*/
                for (Annotation annotation : m.getDeclaredAnnotations()) {
                    // The annotation is only scanned on a cache miss, so whether a method is
                    // logged is decided by its first call.
                    if (annotation instanceof NeedRPCLog) {
                        methodNeedLog.put(methodFullName, ((NeedRPCLog)annotation).comment());
                        break;
                    }
                }
                tm.stamp("RPCRouter  扫描注解 ");
            }
            if(RPCInject.injectAble(App.appName,className,methodName,"before")){
                ret = RPCInject.beforeRPC(App.appName,className,methodName,param,req,res);
                if (ret != null) {
                    // A before-script reply whose success is false or missing stops the call and
                    // is returned as is; a null reply lets it go on.
                    if (!ret.getBoolean("success", false)) {
                        tm.stamp(methodFullName + "执行前注入脚本返回:" + ret.toString() + "  执行终止");
                        return ret;
                    }
                }
            }
            // The target must return a JSONObject or null; any other type fails the cast and ends
            // in the catch block.
            ret = (JSONObject) m.invoke(rpc1,param);
            tm.stamp("RPCRouter  执行调用完成  ");
            // A method that returns null is reported as a plain success with an empty message.
            if(ret==null){
                ret = new JSONObject();
                ret.put("success",true);
                ret.put("message","");
            }
            if(RPCInject.injectAble(App.appName,className,methodName,"after")){
                RPCInject.afterRPC(App.appName,className,methodName,param);
            }
            tm.stamp("全部完成 ");
            if (methodNeedLog.containsKey(methodFullName)) {
                RpcCallLog(req, methodFullName, param, methodNeedLog.get(methodFullName), tm.getCost());
            }
        }catch (Exception e){
            FF.log(e.getMessage());
            // Every error, from lookup, permission check, invocation or logging, becomes a reply
            // with success false and the exception's message.
            ret = new JSONObject();
            ret.put("success",false);
            ret.put("message",e.getMessage());
        } finally {
            RPCClassBuilder.returnObject(rpc1);
            long endTime=System.currentTimeMillis(); //获取结束时间
            // These two fields are added to every reply, including early returns and errors, e.g.
            // a start at 1000 ms and end at 1250 ms gives rpcCallCost 250.
            ret.put("rpcCallTimestamp",endTime);
            ret.put("rpcCallCost",endTime-startTime);
        }
        return ret;
    }

    /******程序代码调用************************************************************************************************/
    public static JSONObject dispatch(String serviceName,String className,String methodName,JSONObject param,HttpServletRequest req, HttpServletResponse res,boolean broadcast) throws ServletException, IOException
    {
        // Uses the same 1200-second default timeout as doPost.
        return dispatch(serviceName, className, methodName, param, req, res, broadcast, 20 * 60);
    }

    public static JSONObject dispatch(String serviceName,String className,String methodName,JSONObject param,HttpServletRequest req, HttpServletResponse res,boolean broadcast,int timeoutSecond) throws ServletException, IOException
    {
        // Only an empty service name runs locally here; any other name, even this application's
        // own, goes through WSRPC.
        if(serviceName.isEmpty()){
            return RPC(req,res, serviceName, className, methodName, param);
        }
        JSONObject p = new JSONObject();
        p.put("classname",className);
        p.put("methodname",methodName);
        p.put("parameter",param);
        String paramString = p.toString();
        return dispatchToService(req, res, paramString,serviceName, className, methodName, param, broadcast,  timeoutSecond);
    }

    private static JSONObject dispatch(String paramString,HttpServletRequest req, HttpServletResponse res,int timeoutSecond) throws ServletException, IOException {
        JSONObject param = null;
        JSONObject ret = null;
        JSONObject p = new JSONObject(paramString);
        String serviceName = p.getString("$servicename","").trim();//要访问的服务的名称
        String className = p.getString("classname","").trim();
        String methodName = p.getString("methodname","").trim();
        boolean $callInJava = p.getBoolean("$callInJava",false);
        // A missing parameter object is replaced by an empty one, so called methods never receive
        // null.
        param = p.getJSONObject("parameter",null);
        if(param==null){
            param = new JSONObject();
        }
        // The service name is compared without case, so "APP" and "app" both run locally when
        // App.appName is either.
        if(serviceName.isEmpty()||serviceName.equalsIgnoreCase(App.appName)){
            ret = RPC(req,res, serviceName, className, methodName, param);
            ret.put("$callInJava",$callInJava);
            return ret;
        }

        // Requests parsed from the body are never broadcast.
        ret = dispatchToService(req, res, paramString,serviceName, className, methodName, param, false, timeoutSecond);
        ret.put("$callInJava",$callInJava);
        return ret;
    }

    private static JSONObject dispatchToService(HttpServletRequest req, HttpServletResponse res,String paramString,String serviceName,String className,String methodName,JSONObject param,boolean broadcast,int timeoutSecond){
        return WSRPC.dispatch(serviceName,className,methodName,param,req,res,broadcast,timeoutSecond);
    }
    // Reads in 1024-char chunks, e.g. 2500 chars come in reads of 1024, 1024 and 452; read errors
    // are ignored and the text read so far is returned.
    public static String getStringFromServletInputStream(ServletInputStream sis) {
        StringBuilder sb = new StringBuilder();
        InputStreamReader reader = null;
        try {
            reader = new InputStreamReader(sis, "UTF-8");
            char[] buff = new char[1024];
            int length = 0;
            while ((length = reader.read((buff))) != -1) {
                String s = new String(buff, 0, length);
                sb.append(s);
            }
        } catch (Exception e) {

        } finally {
            // If the reader was never created, close throws here and the inner catch absorbs it.
            try {
                reader.close();
            } catch (Exception e) {
            }
        }
        return sb.toString();
    }


    // The parameter text is passed to FF.log on every call; it is only pushed to RPCLogPool when
    // RPCLogPool.needSave is true.
    public static void RpcCallLog(HttpServletRequest request,String fullfuncname,JSONObject param,String comment,long cost) throws Exception {
        String ps = param.toString();
        // Long parameters are cut to 1000 characters plus "......", so a 1500-character string
        // becomes 1006 characters.
        if(ps.length()>1000){
            ps = ps.substring(0,1000)+"......";
        }
        FF.log("RPC:" + fullfuncname + "/" + ps);
        if(!RPCLogPool.needSave){
            return;
        }
        User user =  User.getUserFromRequest(request);
        RPCLogPool.push(new RPCLog(FF.getIpAddr(request), App.appName + "/" + fullfuncname, ps,new Date(), user.getShowName(),user.lastloginclientcode, user.getId(), comment,cost));
    }

    // Computed once when the class loads, so addresses added later are not seen.
    private static String[] localIPs = FF.getAllIPAddress();
    // Matching is exact string equality: an empty value, IPv4 loopback, the long IPv6 loopback
    // form, "localhost", a local address or any instance known to the registry counts as a server.
    public static boolean isOneOfServers(String ip) {
        if (ip.isEmpty()) {
            return true;
        }
        if (ip.equals("127.0.0.1")) {
            return true;
        }
        if (ip.equals("0:0:0:0:0:0:0:1")) {
            return true;
        }
        if (ip.equals("localhost")) {
            return true;
        }
        for(int i=0;i<localIPs.length;i++){
            if(localIPs[i].equals(ip)){
                return true;
            }
        }
        // Walks every instance of every registered application, so cost grows with the size of the
        // registry.
        List<Application> apps = eurekaClient.getApplications().getRegisteredApplications();
        for(int i=0;i<apps.size();i++){
            Application one = apps.get(i);
            List<InstanceInfo> infos = one.getInstances();
            for(int j=0;j<infos.size();j++){
                InstanceInfo info = infos.get(j);
                if(info.getIPAddr().equals(ip)){
                    return true;
                }
            }
        }
        return false;
    }


}
