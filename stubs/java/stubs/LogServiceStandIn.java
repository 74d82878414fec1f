/*
 * Acknowledges every RPC frame with success true and the echoed sequence number, whatever method
 * the frame names, and only prints the line without keeping it; any non-JSON text other than
 * "ping" throws in the handler and gets no reply.
 */
package stubs;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpServerCodec;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketServerProtocolHandler;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

import ralraTo.WSRPC;

/**
 * Stand-in for the "log" service (another service of the product, not in this tree): registers
 * in Eureka as "log", answers /healthcheck with ok and prints the lines that services send to
 * app.LogReceive.onLogReceive over /websocket/RPC.
 * Usage: LogServiceStandIn &lt;port&gt; [eurekaUrl]
 */
public class LogServiceStandIn {

	public static void main(String[] args) throws Exception {
		start(Integer.parseInt(args[0]), args.length > 1 ? args[1] : "http://127.0.0.1:8761/eureka/");
	}

	public static void start(int port, String eurekaUrl) throws Exception {
		new ServerBootstrap().group(new NioEventLoopGroup(1), new NioEventLoopGroup(2))
				.channel(NioServerSocketChannel.class).childHandler(new ChannelInitializer<SocketChannel>() {
					protected void initChannel(SocketChannel ch) {
						ch.pipeline().addLast(new HttpServerCodec(), new HttpObjectAggregator(1 << 20),
								new WebSocketServerProtocolHandler("/websocket/RPC", null, false, 1 << 20),
								new HealthCheck(), new Receiver());
					}
				}).bind("127.0.0.1", port).sync();
		EurekaRegistration.register(eurekaUrl, "log", "127.0.0.1", port,
				"http://127.0.0.1:" + port + "/healthcheck");
		System.out.println("log stand-in on 127.0.0.1:" + port);
	}

	static class HealthCheck extends SimpleChannelInboundHandler<FullHttpRequest> {
		protected void channelRead0(ChannelHandlerContext ctx, FullHttpRequest req) {
			boolean ok = req.uri().startsWith("/healthcheck");
			DefaultFullHttpResponse res = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1,
					ok ? HttpResponseStatus.OK : HttpResponseStatus.NOT_FOUND,
					Unpooled.copiedBuffer(ok ? "ok" : "", StandardCharsets.UTF_8));
			res.headers().set(HttpHeaderNames.CONTENT_LENGTH, res.content().readableBytes());
			ctx.writeAndFlush(res);
		}
	}

	static class Receiver extends SimpleChannelInboundHandler<TextWebSocketFrame> {
		protected void channelRead0(ChannelHandlerContext ctx, TextWebSocketFrame frame) {
			String text = frame.text();
			if (text.equals("ping")) {
				ctx.writeAndFlush(new TextWebSocketFrame("pong"));
				return;
			}
			JSONObject msg = new JSONObject(text);
			JSONObject param = msg.getJSONObject("param", new JSONObject());
			System.out.println("[" + param.getString("vipname", "") + " " + param.getString("address", "") + " "
					+ param.getString("time", "") + "] " + param.getString("message", ""));
			JSONObject ret = new JSONObject().put("success", true).put(WSRPC.KEY_RalraToSequenceNo,
					msg.getString(WSRPC.KEY_RalraToSequenceNo, ""));
			ctx.writeAndFlush(new TextWebSocketFrame(ret.toString()));
		}
	}
}
