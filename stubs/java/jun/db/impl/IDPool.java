package jun.db.impl;


public class IDPool {

	public static void init(int p0) {
		
	}

	public static void shutdown() {
		
	}
}
