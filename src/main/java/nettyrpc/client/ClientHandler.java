package nettyrpc.client;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;

import java.nio.charset.StandardCharsets;

import nettyrpc.common.CustomHeartbeatHandler;
import nettyrpc.manage.NettyRPC;

/**
 * Client side of a netty RPC connection: hands each reply to the call waiting on its sequence
 * number, pings when the channel is idle and drops the client from NettyRPC when it closes.
 */
public class ClientHandler extends CustomHeartbeatHandler {

	private Client client;

	public ClientHandler(Client client) {
		super("client");
		this.client = client;
	}

	@Override
	protected void handleData(ChannelHandlerContext ctx, ByteBuf buf) {
		if (buf.readableBytes() < (4 + 1) + 8) {
			return;
		}
		buf.skipBytes(4 + 1);
		long no = buf.readLong();
		RPCContext rpcContext = client.no2ctx.get(no);
		if (rpcContext == null) {
			return;
		}
		rpcContext.response = buf.toString(StandardCharsets.UTF_8);
		rpcContext.semp.release();
	}

	@Override
	protected void handleAllIdle(ChannelHandlerContext ctx) {
		sendHeartbeat(ctx, PING_MSG);
	}

	@Override
	public void channelInactive(ChannelHandlerContext ctx) throws Exception {
		NettyRPC.removeClient(client);
		super.channelInactive(ctx);
	}
}
