package util;


public class NamedThreadFactory implements java.util.concurrent.ThreadFactory {

	public Thread newThread(Runnable r) {
		return new Thread(r);
	}

	public NamedThreadFactory(String p0) {
	}
}
