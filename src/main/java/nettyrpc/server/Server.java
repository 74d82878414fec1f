/*
 * Runs the netty RPC listener. The constructor creates a one-thread boss group and a worker group
 * of threadCount threads. start binds the port and gives each connection an idle detector, a
 * length-field frame decoder and a ServerHandler; stop closes the channel and shuts both groups
 * down. A failed bind calls stop, which leaves both groups shut down.
 */
package nettyrpc.server;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.LengthFieldBasedFrameDecoder;
import io.netty.handler.timeout.IdleStateHandler;

import nettyrpc.client.Client;

import util.FF;

import webApp.App;

/**
 * Netty RPC server: the frame format and pipeline of nettyrpc.client.Client, with a ServerHandler
 * per connection. Binds the address registered in Eureka (setting eureka.ipAddress).
 */
public class Server {

	// The client pings after Client.IDLE seconds without traffic; three missed pings close the channel.
	public static final int READER_IDLE = Client.IDLE * 3;

	private int port;
	private NioEventLoopGroup bossGroup;
	private NioEventLoopGroup workGroup;
	private Channel channel;

	public Server(int port, int threadCount) {
		this.port = port;
		bossGroup = new NioEventLoopGroup(1);
		workGroup = new NioEventLoopGroup(threadCount);
	}

	public void start() {
		try {
			ServerBootstrap bootstrap = new ServerBootstrap();
			bootstrap.group(bossGroup, workGroup)
			.channel(NioServerSocketChannel.class)
			.childHandler(new ChannelInitializer<SocketChannel>() {
				@Override
				protected void initChannel(SocketChannel socketChannel) throws Exception {
					ChannelPipeline p = socketChannel.pipeline();
					// Only reader idleness is watched; writer and all-idle timeouts are 0, which
					// disables them.
					p.addLast(new IdleStateHandler(READER_IDLE, 0, 0));
					// Max frame 2 MiB, length field at offset 0 and 4 bytes long. The -4
					// adjustment is there because the length counts its own bytes, and nothing is
					// stripped, so handlers see the length and protocol bytes. Example: a
					// heartbeat with length 5 has 1 byte after the field. Longer frames fail with
					// a TooLongFrameException.
					p.addLast(new LengthFieldBasedFrameDecoder(1024 * 1024 * 2, 0, 4, -4, 0));
					p.addLast(new ServerHandler());
				}
			});
			// Without eureka.ipAddress the server binds to loopback only.
			String host = FF.getVMProperty("eureka.ipAddress", "127.0.0.1");
			// sync blocks until the bind completes and rethrows a bind failure into the catch
			// below.
			channel = bootstrap.bind(host, port).sync().channel();
			FF.log(App.appName + " netty RPC server listening on " + host + ":" + port);
		} catch (Exception ex) {
			FF.log(App.appName + " netty RPC server cannot start on port " + port + ": " + ex.getMessage());
			stop();
		}
	}

	public void stop() {
		if (channel != null) {
			channel.close();
		}
		bossGroup.shutdownGracefully();
		workGroup.shutdownGracefully();
	}
}
