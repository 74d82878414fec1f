/*
 * Sends string requests over one Netty TCP connection and waits synchronously for each reply.
 * start builds the bootstrap and pipeline, then doConnect opens the channel; call must run only
 * after that, since it writes to the channel that doConnect's listener sets. Each call takes a
 * fresh sequence number, registers an RPCContext under it in no2ctx, writes a length-prefixed
 * frame and blocks on the context's semaphore until another thread releases it or the timeout
 * ends. ClientHandler receives this Client, which gives it access to no2ctx.
 */
package nettyrpc.client;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.LengthFieldBasedFrameDecoder;
import io.netty.handler.timeout.IdleStateHandler;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import nettyrpc.manage.RPCServerInfo;

import org.json.JSONObject;

import util.FF;

import webApp.App;

@SuppressWarnings("restriction")
public class Client {
	
	private NioEventLoopGroup workGroup;
	private Channel channel;
	private Bootstrap bootstrap;
	
	/**
	 * Seconds without reads or writes before the idle handler fires an all-idle event.
	 */
	public static final int IDLE = 10;
	/**
	 * Starts at 0 and each call takes the current value, so sequence numbers on one client are
	 * unique until the long wraps.
	 */
	AtomicLong seqNumGenerator = new AtomicLong(0);
	/**
	 * Pending calls by sequence number; an entry lives only from registration until call's finally
	 * block, so a reply that arrives after the timeout finds no context.
	 */
	ConcurrentHashMap<Long, RPCContext> no2ctx = new ConcurrentHashMap<>();
	public RPCServerInfo serverInfo;
	
	public Client(RPCServerInfo serverInfo, int threadCount) {
		this.serverInfo = serverInfo;
		// Each Client owns its own event loop group with threadCount threads.
		workGroup = new NioEventLoopGroup(threadCount);
	}
	
	public static void main(String[] args) throws Exception {
		
		Client client = new Client(new RPCServerInfo("127.0.0.1", 12345), 10);
		client.start();
		client.testSendData();
	}
	
	public void testSendData() throws Exception {
		
		long d1 = System.currentTimeMillis();
		
		int threadNum = 1;
		int requestNum = 1000;
		
		final Thread[] threads = new Thread[threadNum];
		
		for(int i=0; i<threadNum; i++) {
			
			final int ti = i;
			
			threads[i] = new Thread(new Runnable() {
				@Override
				public void run() {
					for(int j=0; j<1000; j++) {
						
						String content = "消息client msg " + ti + " ," + j;
						
						FF.log(call(content, 2));
					}
				}
			});
			
			threads[i].start();
		}// end for
		
		for(int i=0; i<threads.length; i++) {
			threads[i].join();
		}
		
		long d2 = System.currentTimeMillis();
		
		System.out.println(threadNum * 1000 / (d2-d1)  * 1000.0 );
	}
	
	public String call(String content, int timeOutSecond) {

		long no = getNextSequentNumber();
		
		RPCContext ctx = new RPCContext();
		// Registered before the frame is sent so the context can be found even if the reply comes
		// back at once.
		no2ctx.put(no, ctx);
		
		try {
			System.currentTimeMillis();
			byte[] bs = content.getBytes("UTF-8");
			
			// Frame layout is a 4-byte total length that counts itself, 1 type byte, an 8-byte
			// sequence number and the UTF-8 payload; a 10-byte payload gives a length of 4+1+8+10
			// = 23.
			ByteBuf buf = channel.alloc().buffer(4+1+8+bs.length);
			buf.writeInt(4+1+8+bs.length);
			buf.writeByte(3);//write msg protocol   
			
			buf.writeLong(no);
			buf.writeBytes(bs);
 
			// Takes the context's only permit now, so the timed acquire below can succeed only
			// after another thread releases it.
			ctx.semp.acquire();
			
			channel.writeAndFlush(buf);
			
			// On timeout a JSON error string is returned instead, so the failure has the same JSON
			// form as a reply.
			if(ctx.semp.tryAcquire(timeOutSecond, TimeUnit.SECONDS)) {
				
				return ctx.response;
				
			} else {
				
				return new JSONObject()
						.put("success", false)
						.put("message", "调用超时")
						.toString();				
			}
		}
		catch(Exception ex) {
			
			return new JSONObject()
					.put("success", false)
					.put("message", ex.getMessage())
					.toString();
			
		} finally {
			
			// Removing the entry on every exit path keeps no2ctx from growing with abandoned
			// calls.
			no2ctx.remove(no);
		}
	}
	

    /**
     * 获取下一个序列号
     */
    public long getNextSequentNumber() {
        // getAndAdd returns the value before incrementing, so the first number handed out is 0.
        return seqNumGenerator.getAndAdd(1);
    }	
    
    
	public boolean start() {
		
		try {
			
	        bootstrap = new Bootstrap();
	        
	        bootstrap
	        .group(workGroup)
	        .channel(NioSocketChannel.class)
	        .handler(new ChannelInitializer<SocketChannel>() {
				@Override
				protected void initChannel(SocketChannel socketChannel) throws Exception {
					
	                ChannelPipeline p = socketChannel.pipeline();
	                // All-idle timer: after IDLE seconds with no traffic in either direction, an
	                // idle-state event goes down the pipeline.
	                p.addLast(new IdleStateHandler(0, 0, IDLE));//每10秒钟触发userEventTrigger
	                // The length sits at offset 0 in 4 bytes; the -4 adjustment is needed because
	                // the length counts its own bytes, and 0 bytes are stripped so handlers see
	                // the full header.
	                p.addLast(new LengthFieldBasedFrameDecoder(1024 * 1024 * 2, 0, 4, -4, 0));//四个字节的长度。最大帧长度：2MB
	                
	                p.addLast(new ClientHandler(Client.this));
	                
				}
        	});
			
			return doConnect();
			
		}
		catch(Exception ex) {
			
			FF.log(ex);
			return false;
		}
	}
	
	public boolean doConnect() {
		
		try {
			
			// The permit is taken up front so tryAcquire below waits for the listener's release,
			// which happens only on a successful connect; a failed connect leaves the wait to run
			// out its 10 seconds.
			final Semaphore semp = new Semaphore(1);
			semp.acquire();
			
			ChannelFuture future = bootstrap.connect(serverInfo.host, serverInfo.port);
			
			future.addListener(new ChannelFutureListener() {
	            
				@Override
				public void operationComplete(ChannelFuture channelFuture) throws Exception {
					
	                if (channelFuture.isSuccess()) {
	                	
	                	// Assigned on an event loop thread; call and close both rely on this
	                	// field.
	                	channel = channelFuture.channel();
	                	
	                    System.out.println(App.appName + " Connect to " + serverInfo.toString() + " successfully!");
	                    
	                    semp.release(1);
	                }
	                else {
	                    FF.log(App.appName + "无法连接到" + serverInfo.toString());
	                }
	            }
	        });
			
			if(semp.tryAcquire(10, TimeUnit.SECONDS)) {
				return true;
			}
			else {
				FF.log(App.appName + "连接" + serverInfo.toString() + "超时，放弃");
				return false;
			}
	        
		}
		catch(Exception ex) {
			return false;
		}
	}	
	
	public void close() {
		// Requires a prior successful connect, since channel is only assigned in doConnect's
		// success listener.
		channel.close();
	}
}
