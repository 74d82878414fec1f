package nettyrpc.common;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;

public abstract class CustomHeartbeatHandler extends SimpleChannelInboundHandler<ByteBuf> {

	public CustomHeartbeatHandler(String name) {
	}

	@Override
	protected void channelRead0(ChannelHandlerContext ctx, ByteBuf buf) throws Exception {
		handleData(ctx, buf);
	}

	protected abstract void handleData(ChannelHandlerContext ctx, ByteBuf buf);

	protected void handleReaderIdle(ChannelHandlerContext ctx) {
	}
}
