package nettyrpc.manage;

/**
 * Address of a netty RPC server; toString() "host:port" is the client-map key.
 */
public class RPCServerInfo {

	public String host;

	public int port;

	public RPCServerInfo(String host, int port) {
		this.host = host;
		this.port = port;
	}

	@Override
	public String toString() {
		return host + ":" + port;
	}
}
