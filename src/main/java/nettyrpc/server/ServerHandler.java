/*
 * Server-side frame handler that decodes a request, runs the named method by reflection and writes
 * the result back. handleData skips the 4-byte length and the type byte, then reads the sequence
 * number and the UTF-8 JSON and passes the JSON to RPC. The reply uses the same frame layout and
 * sequence number, so the caller can match it. RPC accepts only RPCBase subclasses and asks the
 * instance's rightVerify to approve the call. It then invokes a public method that takes one
 * JSONObject and returns a JSON object with the result or the error, plus the call's cost.
 */
package nettyrpc.server;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;

import java.lang.reflect.Method;
import java.util.concurrent.ConcurrentHashMap;

import nettyrpc.common.CustomHeartbeatHandler;

import org.json.JSONObject;

import util.FF;
import util.RPCBase;

import webApp.App;

public class ServerHandler extends CustomHeartbeatHandler {
	
	/**
	 * Shared across connections; it caches the Method found for each className.methodName, so
	 * getMethod runs once per pair.
	 */
	private static ConcurrentHashMap<String, Method> classMethodMap = new ConcurrentHashMap<>();
	private static final String flatReturn = "jun_only_return_flat_string";
	private final String CONTENT_TYPE = "text/html;charset=UTF-8";
	
	public ServerHandler() {
		
		super("server");
	}
	
    @Override
    protected void handleData(ChannelHandlerContext channelHandlerContext, ByteBuf buf) {
    	
    	// Frames shorter than the 13-byte header are dropped without a reply.
    	if(buf.readableBytes() < (4+1)+8) {
    		return;
    	}
    	
    	byte[] data = new byte[buf.readableBytes()-(4+1)-8];
    	
    	buf.skipBytes(4+1);
    	long no = buf.readLong();  //read long
        buf.readBytes(data);
   
        try {
        	String content = new String(data, "UTF-8");
        	
        	String ret = RPC(content).toString();
        	
	        byte[] bs = ret.getBytes("UTF-8");
	        
	        ByteBuf responseBuf = channelHandlerContext.alloc().buffer(4 + 1 + 8 + bs.length);
	        responseBuf.writeInt(4 + 1 + 8 + bs.length);
	        responseBuf.writeByte(3);//write msg protocol  
	        
	        // Echoing the request's sequence number lets the client pair this reply with its
	        // waiting call.
	        responseBuf.writeLong(no);
	        responseBuf.writeBytes(bs);
	        
	        channelHandlerContext.writeAndFlush(responseBuf);  
	    }
	    catch(Exception ex) {
	    	
	    }
    }
    
    @Override
	protected void handleReaderIdle(ChannelHandlerContext ctx) {
		super.handleReaderIdle(ctx);
		FF.log(App.appName + " client " + ctx.channel().remoteAddress().toString() + " reader timeout, close it---");
		// Closes the connection after a reader-idle event instead of only logging it.
		ctx.close();
	}

    
    //============ RPC
	private static JSONObject RPC(String content) {
		
		long d1 = System.currentTimeMillis();
		JSONObject ret = null;
		Object rpc = null;
		try {
			
			JSONObject p = new JSONObject(content);
			
			String className = p.getString("className", "");
			String methodName = p.getString("methodName", "");
			JSONObject param = p.getJSONObject("param", null);
			
			//只实例化RPCBase子类，避免远端指定任意类
			Class<?> rpcClass = Class.forName(className, false, ServerHandler.class.getClassLoader());
			// forName above does not run static initializers, so a rejected class is neither
			// initialized nor constructed.
			if(!RPCBase.class.isAssignableFrom(rpcClass)) {
				throw new ClassCastException(className);
			}
			rpc = rpcClass.newInstance();
			((RPCBase)rpc).init(null, null);
			
			
			String methodFullName = className + "." + methodName;
			
			//rpc权限校验
			String err = ((RPCBase)rpc).rightVerify(methodFullName, param);
			// rightVerify signals approval with an empty string; any other text becomes the error
			// message.
			if(!err.isEmpty()) {
				throw new Exception(err);
			}
			
			Method m = classMethodMap.get(methodFullName);
			
			if(m==null) {
				Class c = rpc.getClass();
				// Only a public method with a single JSONObject parameter qualifies, inherited
				// ones included.
				m = c.getMethod(methodName, JSONObject.class);
				classMethodMap.put(methodFullName, m);
			}
			
			ret = (JSONObject) m.invoke(rpc, new Object[]{param});
			
			if(ret==null) {
				// A method that returns null is reported as a plain success.
				ret = new JSONObject().put("success", Boolean.valueOf(true)).put("message", "");
			}
			
			//记录接口调用日志
			RpcCallLog(className, methodName, param, "");
		}
		catch(Exception ex) {
			
			FF.log(ex.getMessage());
			
			ret = new JSONObject()
					.put("success", Boolean.valueOf(false))
					.put("message", ex.getClass().getName() + ":" + ex.getMessage());
			
			// The finally block still runs after this return and adds rpcCallCost to the error
			// object too.
			return ret;
		}
		finally {
			
			long d2 = System.currentTimeMillis();
			// Elapsed milliseconds, covering parsing, verification, method lookup and the call
			// itself.
			ret.put("rpcCallCost", d2-d1);
		}
		
		return ret;
	}
	
	static void RpcCallLog(String classname, String funcname, JSONObject param, Object sessionID) throws Exception {
		
	}
}
