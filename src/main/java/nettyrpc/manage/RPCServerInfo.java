package nettyrpc.manage;


public class RPCServerInfo {

	public String host;

	public int port;

	public RPCServerInfo(String p0, int p1) {
	}
}
