package nettyrpc.server;


public class Server {

	public Server(int p0, int p1) {
	}

	public void start() {
		
	}

	public void stop() {
		
	}
}
