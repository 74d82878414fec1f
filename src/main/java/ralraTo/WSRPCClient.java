package ralraTo;

import java.net.URI;

public class WSRPCClient {

	public WSRPCClient(URI p0, int p1) {
	}

	public void close() {
		
	}

	public boolean start() {
		return false;
	}
}
