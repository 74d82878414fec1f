/*
 * Serves RPC calls over a WebSocket, with one instance per connection. Each instance joins partial
 * text frames into one message, answers "ping" with "pong", and otherwise parses the message as
 * JSON, runs the named method and sends the JSON result back. The static RPC overload either hands
 * the call to RPCRouter or, under another configured scheme, looks up and caches the reflected
 * method, runs optional before and after inject scripts, and logs calls whose method carries
 * NeedRPCLog. The two static maps are shared by all connections and fill on the first call of each
 * method.
 */
package ralraTo;

import config.CacheConfig;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.websocket.MessageHandler;
import javax.websocket.OnClose;
import javax.websocket.OnError;
import javax.websocket.OnOpen;
import javax.websocket.Session;
import javax.websocket.server.ServerEndpoint;

import org.json.JSONObject;
import org.mockito.Mockito;

import rpc.NeedRPCLog;

import util.FF;
import util.RPCBase;
import util.RPCClassBuilder;
import util.RPCRouter;
import util.TimeStamp;

import webApp.App;

@ServerEndpoint(value = "/websocket/RPC", configurator = ClientInfoConfigurator.class)
public class WSRPCServer {
	/**
	 * Keyed by "className.methodName" and holding the public method that takes one JSONObject, so
	 * the reflection lookup runs once per method.
	 */
	private static ConcurrentHashMap<String, Method> classMethodMap = new ConcurrentHashMap();

	/**
	 * Uses the same key, but has an entry only for methods annotated NeedRPCLog, with the
	 * annotation's comment as the value.
	 */
	private static ConcurrentHashMap<String, String> methodNeedLog = new ConcurrentHashMap();
	public String id;
	public Session session;
	/**
	 * Collects fragments until the last one arrives, then is replaced so the next message starts
	 * empty.
	 */
	private StringBuffer msgBuffer = new StringBuffer();

	@OnOpen
	public void onOpen(Session session) {
		this.session = session;
		FF.log("id=" + session.getId() + "  " + session.getRequestURI());
		session.addMessageHandler(new MessageHandler.Partial<String>() {
			@Override
			public void onMessage(String str, boolean isLast) {
				msgBuffer.append(str);
				if (isLast) {
					onWholeMessage(msgBuffer.toString());
					msgBuffer = new StringBuffer();
				}
			}
		});
	}

	@OnClose
	public void onClose() {

	}

	public void onWholeMessage(String message) {
		// 检测是不是ping，是则返回pong
		if (message.equals("ping")) {
			sendMessage("pong");
			return;
		}

		JSONObject ret = RPC(message);
		sendMessage(ret.toString());
	}

	/**
	 * 当一个socket在有通讯的时候出现异常时调用
	 * 
	 * @param e
	 * @throws Throwable
	 */
	@OnError
	public void onError(Throwable e) throws Throwable {

	}

	/**
	 * 服务器发送消息
	 * 
	 * @param msg
	 */
	public void sendMessage(String msg) {
		try {
			this.session.getBasicRemote().sendText(msg);
		} catch (IOException e) {
			FF.log(e.getMessage());

		}
	}

	private static JSONObject RPC(String content) {
		// Reads className, methodName, param, the encrypted token id, a remote-address field and a
		// sequence number; a missing string field becomes "".
		JSONObject json = new JSONObject(content);
		HttpServletRequest request = null;
		HttpServletResponse response = null;
		String className = json.getString("className", "");
		String methodName = json.getString("methodName", "");
		JSONObject param = json.getJSONObject("param", null);
		String encrypedTokenid = json.getString(FF.ENCRYPTED_TOKENID, "");
		// The Mockito mock request gives downstream code a remote address and a token header taken
		// from the message, and no cookies.
		request = Mockito.mock(HttpServletRequest.class);
		Mockito.when(request.getCookies()).thenReturn(null);
		Mockito.when(request.getRemoteAddr()).thenReturn(
				json.getString("${rpcRouteRemoteAddr}$", ""));
		Mockito.when(request.getHeader(FF.ENCRYPTED_TOKENID)).thenReturn(
				encrypedTokenid);
		JSONObject ret = RPC(className, methodName, param, request, response);
		// Echoes the caller's sequence number so the client can match this reply to its call.
		ret.put(WSRPC.KEY_RalraToSequenceNo,
				json.getString(WSRPC.KEY_RalraToSequenceNo, ""));
		return ret;
	}

	public static JSONObject RPC(String className, String methodName,
			JSONObject param, HttpServletRequest request,
			HttpServletResponse response) {
		// The setting defaults to "HTTP", so the RPCRouter path is taken unless the scheme is
		// configured to something else.
		if (CacheConfig.get("/系统配置/RPC方案", "HTTP").equals("HTTP"))
			return RPCRouter.RPC(request, response, "", className, methodName,
					param);
		TimeStamp tm = new TimeStamp(false);
		JSONObject ret = null;
		long startTime = System.currentTimeMillis();
		RPCBase rpc = null;
		try {
			rpc = RPCBase.newInstance(className);
			tm.stamp("RPCRouter  forName 创建类实例 " + className);
			rpc.init(request, response);
			String methodFullName = className + "." + methodName;
			// 非法性校验，是否是公布接口，是否IP限定等通用校验
			String err = rpc.rightVerify(methodFullName, param);
			if (!err.isEmpty()) // 失败
				throw new Exception(err);
			Method method = classMethodMap.get(methodFullName);
			tm.stamp("RPCRouter  get Method  " + methodFullName);
			if (method == null) {
				Class cls = rpc.getClass();
				method = cls.getMethod(methodName, JSONObject.class);
				classMethodMap.put(methodFullName, method);
				Annotation[] annotations = method.getDeclaredAnnotations();
				for (Annotation annotation : annotations) {
					if (annotation instanceof NeedRPCLog) {
						methodNeedLog.put(methodFullName,
								((NeedRPCLog) annotation).comment());
						break;
					}
				}
				tm.stamp("RPCRouter  扫描注解 ");
			}
			// 在这里执行before脚本
			if (RPCInject.injectAble(App.appName, className, methodName, "before")) {
				ret = RPCInject.beforeRPC(App.appName,className, methodName, param, request,
						response);
				// A before script whose result lacks success true ends the call, and that result
				// becomes the reply; a null result lets the call go on.
				if (ret != null && !ret.getBoolean("success", false)) { // before失败
					tm.stamp(methodFullName + "执行前注入脚本返回:" + ret.toString()
							+ "  执行终止");
					return ret;
				}
			}
			ret = (JSONObject) method.invoke(rpc, param);
			tm.stamp("RPCRouter  执行调用完成  ");
			// A method that returns null is reported as success with an empty message.
			if (ret == null)
				ret = new JSONObject().put("success", true).put("message", "");
			// 在这里执行after脚本
			if (RPCInject.injectAble(App.appName, className, methodName, "after"))
				RPCInject.afterRPC(App.appName,className, methodName, param);
			tm.stamp("RPCRouter  记录日志 ，全部完成 ");
			if (methodNeedLog.containsKey(methodFullName))
				RPCRouter.RpcCallLog(request, methodFullName, param,
						methodNeedLog.get(methodFullName), tm.getCost());
		} catch (Exception e) {
			FF.log(e.getMessage());
			// Any failure, including a failed rightVerify or a missing method, becomes a reply
			// with success false and a message of the form "ExceptionClass:message".
			ret = new JSONObject().put("success", false).put("message",
					e.getClass().getName() + ":" + e.getMessage());
			return ret;
		} finally {
			// The RPC instance goes back to RPCClassBuilder on every exit, and the elapsed
			// milliseconds are added to the reply as rpcCallCost.
			RPCClassBuilder.returnObject(rpc);
			long endTime = System.currentTimeMillis();
			// 增加一个服务器消耗毫秒数
			ret.put("rpcCallCost", endTime - startTime);

		}
		return ret;
	}
}
