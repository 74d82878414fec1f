package websocket;


public class PushServer {

	public static void sendMessage(int p0, String p1, String p2) {
		
	}
}
