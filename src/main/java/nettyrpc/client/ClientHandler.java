package nettyrpc.client;


public class ClientHandler extends nettyrpc.common.CustomHeartbeatHandler {

	public ClientHandler(Client p0) {
		super("client");
	}

	@Override
	protected void handleData(io.netty.channel.ChannelHandlerContext ctx, io.netty.buffer.ByteBuf buf) {
	}
}
