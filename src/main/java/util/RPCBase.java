/*
 * Base for classes whose methods are called remotely. rightVerify runs a fixed chain of checks
 * before a method may execute, and subclasses shape that chain by overriding the hook methods; by
 * default those hooks only require login. init binds the current request and response, and clear
 * drops them. newInstance and returnObject hand instances to and from RPCClassBuilder.
 */
package util;

import app.User;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

/**
 * 可以被RPC调用的 class 的基类，实现一些基本的安全性验证
 * 被调用的class自身可以接收登录用户和请求，根据两者进行安全性验证
 */
public class RPCBase extends Throwable{
    public static String flatReturn = "jun_only_return_flat_string";
    public HttpServletRequest request;
    public HttpServletResponse response;
    public String className = "";

    public static RPCBase newInstance(String className) throws Exception {
        return RPCClassBuilder.newInstance(className);
    }

    //尽可能的利用这种方式构造远程过程调用实例，可以适当的控制实例个数
    public static void returnObject(RPCBase obj){
        RPCClassBuilder.returnObject(obj);
    }

    public void init(HttpServletRequest req, HttpServletResponse res){
        request = req;
        response =res;
    }

    public void clear(){
        request = null;
        response = null;
    }

    /**
     * 验证提交，如果权限不足，不能执行method
     * 返回值：是否有错误，正确“”，错误：错误信息
     */
    final public String rightVerify(String method, JSONObject param){
        if(method.indexOf("removeLocalFormCache")>=0){
            int i = 1;
        }
        // A method that must run on one of the servers passes at once, skipping every later check.
        if(this.mustCalledOnOneOfServers(method, param))
            return "";
        //需要登录的方法，验证登录用户及其权限
        if(this.mustLogin(method, param)){
            if(request==null)
                return method + "必须是登录后才能执行，但是被执行时 request =null ";
            //正常登录，必须取登录用户
            User user = User.getUserFromRequest(request);
            // A negative user id means no one is logged in; a short stack trace is logged before
            // the call is refused.
            if(user.getId()<0) {
                this.stackTrace();
                return method + "必须是登录后才能执行";
            }
            if(mustBeSysUser(method, param) && !user.isSysUser())
                return method + "必须是有系统管理权限的人员才能执行";
            if(this.mustBeGroupMaster(method, param) && !user.isGroupMaster())
                return method + "必须是部门管理员才能执行";
        }
        //调用者验证，二次验证
        String err = this.verify(method, param);
        // A non-empty message from verify counts as an error and is returned prefixed with the
        // method name.
        if(!err.isEmpty())
            return method +err;
        //验证下脚本是否授权
        if(this.canVerifyByScript(method, param) ){
            if(!this.rightVerifyByScript(method, param))
                return method +"在系统脚本中被控制为不允许执行";
        }
        //并非所有方法都能被调用，有些方法只能初始化后访问。
        boolean b = this.methodRightVerify(method, param);
        if(!b)
            return "method 被脚本控制了权限";
        // An empty string means every check passed; any other value is the refusal message.
        return "";
    }

    /**
     * Because the class extends Throwable, printStackTrace reports the stack recorded when this
     * instance was constructed, not the current call. The loop logs at most the first six lines of
     * that trace.
     */
    public void stackTrace(){
        try {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            PrintStream pw = new PrintStream(b);
            this.printStackTrace(pw);
            StringTokenizer stk = new StringTokenizer(b.toString(), "\n");
            int n = 0;
            while (stk.hasMoreElements()) {
                String t = stk.nextToken();
                if (!t.startsWith("\tat")) ;
                n++;
                if (n > 0)
                    FF.log(t);
                if (n > 5)
                    break;
            }
        }catch (Exception e){
        }
    }

    public boolean mustLogin(String method, JSONObject param){
        return true;//默认都要登录
    }
    //该方法需要系统管理员权限，具体在 rightVerify 中验证
    public boolean mustBeSysUser(String method, JSONObject param){
        return false;
    }
    //该方法需要部门管理员权限，具体在 rightVerify 中验证
    public boolean mustBeGroupMaster(String method, JSONObject param){
        return false;
    }

    public String verify(String method, JSONObject param){
        return "";
    }

    public boolean canVerifyByScript(String method, JSONObject param){
        return false;
    }

    public boolean mustCalledOnOneOfServers(String method, JSONObject param){
        return false;
    }

    /**
     * 通过脚本任务 runTask 验证权限，返回 "false" 时不允许执行
     */
    private boolean rightVerifyByScript(String method, JSONObject param){
        try{
            JSONObject req = new JSONObject();
            // The caller's address, host, user and port go to the script task along with the
            // method name and its parameters.
            req.put("remoteAddr", request.getRemoteAddr());
            req.put("remoteHost", request.getRemoteHost());
            req.put("remoteUser", request.getRemoteUser());
            req.put("remotePort", request.getRemotePort());
            JSONObject p = new JSONObject();
            p.put("task", method);
            p.put("data", param);
            p.put("request", req);
            JSONObject ret = RPCRouter.dispatch("script", "script.rpcTask", "runTask", p, request, response, false);
            // Only a returnValue of false, in any letter case, denies the call; a missing value or
            // anything else allows it.
            String b = ret.getString("returnValue", "");
            if(!b.equalsIgnoreCase("false"))
                return true;
            else
                return false;
        }catch (Exception e){
            return true;//无法验证就给了权限
        }

    }

    /**
     * 某些方法有上下关联，init必须在某些访问操作后调用
     * @param method
     * @param param
     */
    public boolean methodRightVerify(String method, JSONObject param){
        return true;
    }
}
