/*
 * Static dispatch entry points taking a service, class and method name, JSON parameters and the
 * servlet request and response, with optional broadcast and timeout arguments; all three overloads
 * ignore their arguments and return null.
 */
package rpc;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class RPC {

	/**
	 * 本函数为空实现
	 */
	public static JSONObject dispatch(String serviceName,String className, String methodName, JSONObject param, HttpServletRequest request,
			HttpServletResponse response,boolean broadcast,int timeoutSecond){
		return null;
	}

	public static JSONObject dispatch(String serviceName,String className, String methodName, JSONObject param, HttpServletRequest request,
			HttpServletResponse response,boolean broadcast){
		// Callers receive null here as well, so any use of the result must handle null.
		return null;
	}
	
	public static JSONObject dispatch(String serviceName,String className, String methodName, JSONObject param, HttpServletRequest request,
							   HttpServletResponse response){
		return null;
	}
}
