/*
 * Base netty handler for the RPC frames described below. channelRead0 answers PING with PONG and
 * passes data frames to the subclass's handleData, and userEventTriggered routes idle events to
 * three overridable hooks that do nothing by default.
 */
package nettyrpc.common;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.timeout.IdleStateEvent;

/**
 * Frames are [int length counting itself][byte protocol]...; protocol 3 is data and goes to
 * handleData, PING/PONG heartbeat frames are answered or dropped here. Idle events go to the hooks.
 */
public abstract class CustomHeartbeatHandler extends SimpleChannelInboundHandler<ByteBuf> {

	public static final byte PING_MSG = 1;
	public static final byte PONG_MSG = 2;
	public static final byte CUSTOM_MSG = 3;

	protected String name;

	public CustomHeartbeatHandler(String name) {
		this.name = name;
	}

	@Override
	protected void channelRead0(ChannelHandlerContext ctx, ByteBuf buf) throws Exception {
		// A frame too short to hold its length and protocol byte is ignored.
		if (buf.readableBytes() < 4 + 1) {
			return;
		}
		// getByte does not move readerIndex, so handleData receives the frame from its start,
		// length and protocol included.
		byte protocol = buf.getByte(buf.readerIndex() + 4);
		// PONG frames and unknown protocols are dropped silently.
		if (protocol == PING_MSG) {
			sendHeartbeat(ctx, PONG_MSG);
		} else if (protocol == CUSTOM_MSG) {
			handleData(ctx, buf);
		}
	}

	protected void sendHeartbeat(ChannelHandlerContext ctx, byte protocol) {
		ByteBuf buf = ctx.alloc().buffer(4 + 1);
		// A heartbeat is exactly 5 bytes, and its length field (5) counts itself.
		buf.writeInt(4 + 1);
		buf.writeByte(protocol);
		ctx.writeAndFlush(buf);
	}

	protected abstract void handleData(ChannelHandlerContext ctx, ByteBuf buf);

	@Override
	public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
		// Events other than idle events continue down the pipeline.
		if (!(evt instanceof IdleStateEvent)) {
			super.userEventTriggered(ctx, evt);
			return;
		}
		switch (((IdleStateEvent) evt).state()) {
		case READER_IDLE:
			handleReaderIdle(ctx);
			break;
		case WRITER_IDLE:
			handleWriterIdle(ctx);
			break;
		// This branch receives ALL_IDLE events.
		default:
			handleAllIdle(ctx);
		}
	}

	protected void handleReaderIdle(ChannelHandlerContext ctx) {
	}

	protected void handleWriterIdle(ChannelHandlerContext ctx) {
	}

	protected void handleAllIdle(ChannelHandlerContext ctx) {
	}
}
